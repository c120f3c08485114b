/*
 * Robolectric tests that drive GameStageActivity through its buttons and board with the Screens
 * helpers (stage, play, drag, tap and others), and read the app's database directly to check what
 * moves and a solve write. They cover the setup choices, the in-game buttons, saving after every
 * move and continuing, finishing the puzzle, and a picture that cannot be decoded.
 */
package com.pelmerio.mypicturepuzzle;

import static com.pelmerio.mypicturepuzzle.Screens.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmerio.globallib.database.SQLiteUtils;
import com.pelmerio.globallib.util.StringUtils;
import com.pelmerio.imageeffects.ImageEffects;
import com.pelmerio.mypicturepuzzle.database.SQLiteHelper;
import com.pelmerio.mypicturepuzzle.widget.FrameDialog;
import com.pelmerio.mypicturepuzzle.widget.ImageEffectsLayout;
import com.pelmerio.mypicturepuzzle.widget.PuzzleBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStageActivityTest {

    /**
     * Reads the whole table through its own connection and closes it, as the activity does.
     */
    private static ArrayList<HashMap<String, String>> rows(String table) {
        SQLiteDatabase db = SQLiteHelper.getDatabase(RuntimeEnvironment.getApplication());
        ArrayList<HashMap<String, String>> rows = SQLiteUtils.query("select * from " + table, db, null);
        db.close();
        return rows;
    }

    @Test
    public void newGameShowsThePictureAndPlaysWithTheChosenSettings() throws Exception {
        GameStageActivity stage = stage(PICTURE, false);
        PuzzleBoard board = stage.findViewById(R.id.PuzzleBoard);
        assertEquals(PuzzleBoard.State.NONE, board.getState());
        Bitmap shown = board.toBitmap();
        // Before play the board shows the whole picture unrotated, expected here at a 4:3 ratio
        // within 0.02.
        assertEquals(4 / 3f, shown.getWidth() / (float) shown.getHeight(), 0.02);

        // One tap moves from easy to medium.
        tap(stage.findViewById(R.id.BTDifficulty));
        assertEquals("Medium", text(stage, R.id.BTDifficulty));
        tap(stage.findViewById(R.id.BTRotate));
        // After a quarter turn the picture is taller than it is wide.
        assertTrue(board.getPictureBitmap().getWidth() < board.getPictureBitmap().getHeight());

        ImageEffectsLayout effects = stage.findViewById(R.id.IELEffects);
        tap(stage.findViewById(R.id.BTEffects));
        // The panel's row is filled in later; this waits until it holds one child per effect, so
        // the child index below equals the effect's ordinal.
        waitFor(() -> ((android.view.ViewGroup) effects.getChildAt(0)).getChildCount() == ImageEffects.Effect.values().length);
        tap(((android.view.ViewGroup) effects.getChildAt(0)).getChildAt(ImageEffects.Effect.GRAYSCALE.ordinal()));
        assertEquals(ImageEffects.Effect.GRAYSCALE, board.getImageEffect());
        int pixel = board.getPictureBitmap().getPixel(10, 10);
        // Grayscale makes red and blue equal.
        assertEquals(Color.red(pixel), Color.blue(pixel));

        play(stage);
        assertEquals(PuzzleBoard.State.PLAYING, board.getState());
        // Medium is 5 by 5.
        assertEquals(25, board.getPieceCount());
        assertEquals(View.VISIBLE, stage.findViewById(R.id.LLPlaying).getVisibility());
        PuzzleBoard.Piece piece = board.getPieces()[board.getPieces().length - 1];
        // Dropping within a few pixels of its origin snaps the piece onto it.
        drag(board, piece, piece.originX + 5, piece.originY - 5);
        assertTrue(piece.solved);
        assertEquals(piece.originX, piece.x, 0);
    }

    @Test
    public void hintSolvesOnePieceAndPictureAndOutlinesSwitch() throws Exception {
        GameStageActivity stage = stage(PICTURE, false);
        PuzzleBoard board = play(stage);
        tap(stage.findViewById(R.id.BTHint));
        // Time is allowed to pass before the solved pieces are counted.
        idle(2000);
        assertEquals(1, board.getSolvedCount());

        Bitmap before = board.toBitmap();
        // Each of the two buttons must change the drawing, and a second tap must bring it back
        // exactly.
        for (int id : new int[]{R.id.BTPreview, R.id.BTGuide}) {
            tap(stage.findViewById(id));
            idle(100);
            assertFalse(before.sameAs(board.toBitmap()));
            tap(stage.findViewById(id));
            idle(100);
            assertTrue(before.sameAs(board.toBitmap()));
        }
    }

    @Test
    public void everyMoveIsSavedAndContinueBringsTheGameBack() throws Exception {
        GameStageActivity stage = stage(PICTURE, false);
        tap(stage.findViewById(R.id.BTRotate));
        PuzzleBoard board = play(stage);
        PuzzleBoard.Piece piece = board.getPieces()[board.getPieces().length - 1];
        // Any move saves a row, even one to an arbitrary spot.
        drag(board, piece, 3, 4);
        HashMap<String, String> saved = rows("game_progress").get(0);
        assertEquals(StringUtils.md5(PICTURE), saved.get("image_key"));
        // Easy with one quarter turn: 3 pieces a side, rotation 90.
        assertEquals("3", saved.get("grid_size"));
        assertEquals("easy", saved.get("difficulty"));
        assertEquals("90", saved.get("rotation"));
        piece = board.getPieces()[0];
        drag(board, piece, piece.originX, piece.originY);
        // A second move replaces the row instead of adding one.
        assertEquals(1, rows("game_progress").size());
        stage.finish();

        GameStageActivity again = stage(PICTURE, true);
        PuzzleBoard restored = again.findViewById(R.id.PuzzleBoard);
        assertEquals(PuzzleBoard.State.PLAYING, restored.getState());
        assertEquals(90, restored.getImageRotation());
        assertEquals(View.VISIBLE, again.findViewById(R.id.LLPlaying).getVisibility());
        assertEquals(board.getPieces().length, restored.getPieces().length);
        for (int i = 0; i < board.getPieces().length; i++) {
            assertEquals(board.getPieces()[i].number, restored.getPieces()[i].number);
            // Positions are compared within one pixel.
            assertEquals(board.getPieces()[i].x, restored.getPieces()[i].x, 1);
            assertEquals(board.getPieces()[i].y, restored.getPieces()[i].y, 1);
            assertEquals(board.getPieces()[i].solved, restored.getPieces()[i].solved);
        }
    }

    @Test
    public void theLastPieceRecordsTheSolvedGameAndDropsTheSavedOne() throws Exception {
        String photo = picture("Camera", "photo.png", 0);
        GameStageActivity stage = stage(photo, false);
        PuzzleBoard board = play(stage);
        solveAll(board);
        assertEquals(PuzzleBoard.State.FINISHED, board.getState());
        assertTrue(rows("game_progress").isEmpty());
        HashMap<String, String> solved = rows("solved_puzzle").get(0);
        assertEquals(StringUtils.md5(photo), solved.get("image_key"));
        assertEquals("easy", solved.get("difficulty"));
        // Easy is 3 by 3, so 9 pieces.
        assertEquals("9", solved.get("number_pieces"));
        assertTrue(solved.get("total_time").matches("\\d\\d:\\d\\d"));

        FrameDialog message = stage.findViewById(R.id.FDMessage);
        assertTrue(message.isShown());
        ViewGroup buttons = (ViewGroup) message.getChildAt(1);
        assertEquals("Solved in " + solved.get("total_time") + "!", ((TextView) message.getChildAt(0)).getText().toString());
        // Time is allowed to pass before the dialog's button is tapped.
        idle(1000);
        tap(buttons.getChildAt(0));
        assertTrue(stage.isFinishing());
    }

    @Test
    public void aPictureThatCannotBeOpenedIsToldAndClosesTheStage() throws Exception {
        // No file exists at this path, so loading fails and the alert is shown.
        GameStageActivity stage = stage("/no/such/picture.jpg", false);
        FrameDialog message = stage.findViewById(R.id.FDMessage);
        assertEquals("This picture can't be opened", ((TextView) message.getChildAt(0)).getText().toString());
        tap(((ViewGroup) message.getChildAt(1)).getChildAt(0));
        assertTrue(stage.isFinishing());
    }
}
