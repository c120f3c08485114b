/*
 * Opens the game stage on a bundled picture through the Screens helpers and drives its widgets as
 * a user would: the message dialog, the effects strip and the puzzle board. Each test clicks or
 * drags views, idles the main looper so delayed animations and posted work run, then checks the
 * views, the drawn bitmaps, the listener calls and the board's state. Native graphics mode is what
 * makes the pixel reads and bitmap sizes real.
 */
package com.pelmerio.mypicturepuzzle;

import static com.pelmerio.mypicturepuzzle.Screens.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmerio.imageeffects.ImageEffects;
import com.pelmerio.mypicturepuzzle.widget.FrameDialog;
import com.pelmerio.mypicturepuzzle.widget.ImageEffectsLayout;
import com.pelmerio.mypicturepuzzle.widget.PuzzleBoard;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** The widgets in the game stage, where the app uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * In the message modes the dialog's child 0 holds the text and child 1 the row of buttons, so
     * index picks a button in that row.
     */
    private static String button(FrameDialog dialog, int index) {
        return ((TextView) ((ViewGroup) dialog.getChildAt(1)).getChildAt(index)).getText().toString();
    }

    private static void click(FrameDialog dialog, int index) {
        ((ViewGroup) dialog.getChildAt(1)).getChildAt(index).performClick();
    }

    @Test
    public void frameDialogButtonsTellTheListenerWhichMayKeepItShown() throws Exception {
        GameStageActivity stage = stage(PICTURE, false);
        FrameDialog dialog = stage.findViewById(R.id.FDMessage);
        List<Integer> targets = new ArrayList<>();
        // Per the assertions, the cancel click reaches the listener and, as add returned true,
        // leaves the dialog shown; the OK click then hides it while the list stays at one entry.
        dialog.setOnClickListener((FrameDialog.OnClickListener) targets::add);
        dialog.show("Sure?", FrameDialog.ContentType.MSG_CONFIRM);
        assertEquals("Sure?", ((TextView) dialog.getChildAt(0)).getText().toString());
        assertEquals("OK Cancel", button(dialog, 0) + " " + button(dialog, 1));
        click(dialog, 1);
        assertEquals(List.of(FrameDialog.TARGET_NEGATIVE), targets);
        assertTrue(dialog.isShown());
        click(dialog, 0);
        assertEquals(1, targets.size());
        assertFalse(dialog.isShown());

        // This listener returns false after recording, so the alert's only button both reports
        // TARGET_POSITIVE and lets the dialog hide.
        dialog.setOnClickListener((FrameDialog.OnClickListener) target -> !targets.add(target));
        dialog.show("Done", FrameDialog.ContentType.MSG_ALERT);
        assertEquals(1, ((ViewGroup) dialog.getChildAt(1)).getChildCount());
        click(dialog, 0);
        assertEquals(List.of(FrameDialog.TARGET_NEGATIVE, FrameDialog.TARGET_POSITIVE), targets);
        assertFalse(dialog.isShown());

        // The preloader mode lays the dialog out differently: child 0 is a spinner with a running
        // animation and child 1 holds the text.
        dialog.show("Wait", FrameDialog.ContentType.PRELOADER);
        ProgressBar preloader = (ProgressBar) dialog.getChildAt(0);
        assertTrue(((AnimationDrawable) preloader.getIndeterminateDrawable()).isRunning());
        assertEquals("Wait", ((TextView) dialog.getChildAt(1)).getText().toString());
    }

    @Test
    public void frameDialogsShareOneOverlayThatHidesThemOnlyWhenAsked() throws Exception {
        GameStageActivity stage = stage(PICTURE, false);
        FrameDialog dialog = stage.findViewById(R.id.FDMessage);
        FrameLayout parent = (FrameLayout) dialog.getParent();
        FrameDialog second = new FrameDialog(stage);
        parent.addView(second);
        dialog.show("One", FrameDialog.ContentType.MSG_ALERT);
        second.show("Two", FrameDialog.ContentType.MSG_ALERT);
        idle(1000);
        // Both dialogs share one overlay, found by its tag. It sits directly below the first
        // dialog, while the second dialog, added last, stays the topmost child.
        View overlay = parent.findViewWithTag("fdViewOverlay");
        assertEquals(parent.indexOfChild(dialog) - 1, parent.indexOfChild(overlay));
        assertEquals(parent.getChildCount() - 1, parent.indexOfChild(second));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A tap on the overlay leaves the dialog up until hide-on-touch-out is set; the idle lets
        // the hide animation end before the visibility check.
        overlay.performClick();
        assertTrue(dialog.isShown());
        dialog.setHideOnTouchOut(true);
        overlay.performClick();
        idle(1000);
        assertFalse(dialog.isShown());
        assertEquals(View.INVISIBLE, dialog.getVisibility());
    }

    @Test
    public void effectsStripPreviewsEachEffectAndTellsTheChange() throws Exception {
        // Makes AsyncTask work run inline on the calling thread, so the previews are ready after a
        // short idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GameStageActivity stage = stage(PICTURE, false);
        ImageEffectsLayout strip = stage.findViewById(R.id.IELEffects);
        ViewGroup previews = (ViewGroup) strip.getChildAt(0);
        List<String> changes = new ArrayList<>();
        strip.setOnChangeListener((oldEffect, newEffect) -> changes.add(oldEffect + ">" + newEffect));
        strip.show();
        assertEquals(View.VISIBLE, strip.getVisibility());
        idle(100);
        assertEquals(ImageEffects.Effect.values().length, previews.getChildCount());
        Bitmap none = ((BitmapDrawable) ((ImageView) previews.getChildAt(0).findViewById(R.id.ImageView)).getDrawable()).getBitmap();
        Bitmap negative = ((BitmapDrawable) ((ImageView) previews.getChildAt(3).findViewById(R.id.ImageView)).getDrawable()).getBitmap();
        assertEquals(192, none.getWidth());
        assertEquals(192, none.getHeight());
        // Preview 3 is the negative effect, so XOR-ing the RGB of the same pixel should give about
        // 0xffffff, for example 0x123456 ^ 0xedcba9. The ints are compared as doubles, so the
        // 0x030303 tolerance applies to the packed number.
        assertEquals(0xffffff, (none.getPixel(100, 5) ^ negative.getPixel(100, 5)) & 0xffffff, 0x030303);
        // The selected preview's background is the primary colour and the others get transparent
        // white 0x00ffffff.
        assertEquals(stage.getColor(R.color.colorPrimary), ((ColorDrawable) previews.getChildAt(0).getBackground()).getColor());
        assertEquals(0x00ffffff, ((ColorDrawable) previews.getChildAt(3).getBackground()).getColor());

        // The click reports the change from NONE to NEGATIVE and, once the animation has run,
        // leaves the strip GONE.
        previews.getChildAt(3).performClick();
        assertEquals(List.of("NONE>NEGATIVE"), changes);
        idle(1000);
        assertEquals(View.GONE, strip.getVisibility());
        strip.show();
        assertEquals(stage.getColor(R.color.colorPrimary), ((ColorDrawable) previews.getChildAt(3).getBackground()).getColor());
        // Calling show on a strip that is already shown hides it again, as the GONE check after
        // the idle asserts.
        strip.show();
        idle(1000);
        assertEquals(View.GONE, strip.getVisibility());

        // A strip built in code, not from the stage's layout, renders its previews 96 px wide
        // instead of 192.
        ImageEffectsLayout bundled = new ImageEffectsLayout(stage);
        ((ViewGroup) strip.getParent()).addView(bundled);
        bundled.show();
        idle(100);
        ViewGroup bundledPreviews = (ViewGroup) bundled.getChildAt(0);
        assertEquals(96, ((BitmapDrawable) ((ImageView) bundledPreviews.getChildAt(0).findViewById(R.id.ImageView)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void boardDrawsThePictureAreaAndSavesAndRestoresItsPieces() throws Exception {
        GameStageActivity stage = stage(PICTURE, false);
        PuzzleBoard board = stage.findViewById(R.id.PuzzleBoard);
        Bitmap picture = board.getPictureBitmap();
        Bitmap drawn = board.toBitmap();
        // The drawn height follows the picture's aspect ratio within 2 px; for example, a drawn
        // width of 600 for an 800x600 picture expects 450.
        assertEquals(drawn.getWidth() * picture.getHeight() / (float) picture.getWidth(), drawn.getHeight(), 2);
        int expected = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 5);
        int actual = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 5);
        // The 0xf0f0f0 mask drops the low 4 bits of each channel, so small differences from
        // scaling still match.
        assertEquals(expected & 0xf0f0f0, actual & 0xf0f0f0);

        play(stage);
        PuzzleBoard.Piece piece = board.getPieces()[board.getPieces().length - 1];
        drag(board, piece, piece.originX, piece.originY);
        JSONArray saved = board.toJSONArray();
        // One saved entry per piece of the 3x3 board.
        assertEquals(9, saved.length());
        float x = board.getPieces()[8].x;
        drag(board, board.getPieces()[8], 0, 0);
        // Restoring brings piece 8 back from where the drag left it. The piece solved before
        // saving is now at index 0, still solved and no longer draggable.
        board.restore(saved);
        assertEquals(x, board.getPieces()[8].x, 0);
        assertTrue(board.getPieces()[0].solved);
        assertFalse(board.getPieces()[0].draggable);
        assertEquals(PuzzleBoard.State.PLAYING, board.getState());
    }

    @Test
    public void piecesSnapHomeOnlyNearItAndTheTouchedOneIsDrawnOnTop() throws Exception {
        GameStageActivity stage = stage(PICTURE, false);
        PuzzleBoard board = stage.findViewById(R.id.PuzzleBoard);
        stage.findViewById(R.id.BTPlay).performClick();
        // A stall as the scatter starts: its first frame comes well after its end, and still lands every piece.
        board.postDelayed(() -> LockSupport.parkNanos(1_000_000_000L), PuzzleBoard.PLAY_DELAY);
        idle(PuzzleBoard.PLAY_DELAY + 100);
        // After the stall each piece sits exactly on its scatter target.
        for (PuzzleBoard.Piece scattered : board.getPieces()) {
            assertEquals(scattered.animateX, scattered.x, 0.01);
        }
        List<Integer> solvedEvents = new ArrayList<>();
        int[] finished = {0};
        board.setOnPieceSolvedListener(new PuzzleBoard.OnPieceSolvedListener() {
            public void onAllPiecesSolved() {
                finished[0]++;
            }

            public void onPieceSolved(PuzzleBoard.Piece piece) {
                solvedEvents.add(piece.number);
            }
        });
        // A piece below others, touched where none of them covers it, comes on top.
        PuzzleBoard.Piece[] pieces = board.getPieces();
        // One third of the drawn board is one piece's size on a 3x3 board, and later array entries
        // are drawn above earlier ones.
        float width = board.toBitmap().getWidth() / 3f, height = board.toBitmap().getHeight() / 3f;
        PuzzleBoard.Piece piece = null;
        // Searches downward from index 7 for a piece whose drag point (x+1, y+1) lies inside no
        // piece above it.
        for (int i = 7; i >= 0 && piece == null; i--) {
            piece = pieces[i];
            for (int j = i + 1; j < 9; j++) {
                PuzzleBoard.Piece q = pieces[j];
                if (q.x < piece.x + 1 && piece.x + 1 < q.x + width && q.y < piece.y + 1 && piece.y + 1 < q.y + height) piece = null;
                if (piece == null) break;
            }
        }
        // 60 px moves the piece too far from home to snap, toward the inside so it stays on the
        // board: right for the left column, left otherwise.
        float dx = piece.hIndex == 0 ? 60 : -60;
        drag(board, piece, piece.originX + dx, piece.originY);
        assertSame(piece, pieces[8]);
        assertFalse(piece.solved);
        assertEquals(piece.originX + dx, piece.x, 0);
        // Dropping 10 px off in each direction (dx / 6 is 10) is close enough to snap. The piece
        // then lands exactly home and moves to index 0, below the others.
        drag(board, piece, piece.originX - dx / 6, piece.originY + 10);
        assertTrue(piece.solved);
        assertEquals(piece.originY, piece.y, 0);
        assertSame(piece, pieces[0]);
        assertEquals(List.of(piece.number), solvedEvents);

        solveAll(board);
        assertEquals(PuzzleBoard.State.FINISHED, board.getState());
        assertEquals(1, finished[0]);
        assertEquals(9, solvedEvents.size());
        // A finished board ignores touches, so onTouchEvent returns false.
        assertFalse(board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
