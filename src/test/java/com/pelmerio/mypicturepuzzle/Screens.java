package com.pelmerio.mypicturepuzzle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.mypicturepuzzle.database.SQLiteHelper;
import com.pelmerio.mypicturepuzzle.stubs.MediaStoreProvider;
import com.pelmerio.mypicturepuzzle.widget.PuzzleBoard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the screens started as the app starts them, touches, and the database. */
final class Screens {
    static final String PICTURE = PictureGalleryActivity.ASSET_PREFIX + "pictures/nature/nature_1.png";

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the screen's background work has done what is asked. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The gallery of image_source, with the media store stand-in and, if granted, the storage permissions. */
    static ActivityController<PictureGalleryActivity> galleryController(String source, boolean granted) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(PictureGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PictureGalleryActivity.class).putExtra("image_source", source));
    }

    /** The gallery started and, if granted, with its pictures loaded. */
    static PictureGalleryActivity gallery(String source, boolean granted) throws InterruptedException {
        PictureGalleryActivity gallery = galleryController(source, granted).setup().get();
        if (granted) {
            waitForPictures(gallery);
        }
        return gallery;
    }

    /** Waits until the gallery's loading has given the grid its pictures. */
    static void waitForPictures(PictureGalleryActivity gallery) throws InterruptedException {
        waitFor(() -> gallery.<android.widget.GridView>findViewById(R.id.GridView).getAdapter() != null);
    }

    /** The game stage of a picture, once the picture has loaded or the stage has said it can't. */
    static GameStageActivity stage(String filename, boolean resume) throws InterruptedException {
        GameStageActivity stage = start(GameStageActivity.class, new Intent().putExtra("filename", filename).putExtra("continue", resume));
        PuzzleBoard board = stage.findViewById(R.id.PuzzleBoard);
        ViewGroup message = stage.findViewById(R.id.FDMessage);
        waitFor(() -> board.getState() != PuzzleBoard.State.LOADING || message.getChildAt(1) instanceof LinearLayout);
        idle(1000);
        return stage;
    }

    /** A picture file in the device's storage, in the album of its folder. */
    static String picture(String album, String name, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), album + "/" + name);
        file.getParentFile().mkdirs();
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("pictures/nature/nature_2.png"), file.toPath());
        file.setLastModified(modified);
        return file.getAbsolutePath();
    }

    static void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        SQLiteDatabase db = SQLiteHelper.getDatabase(RuntimeEnvironment.getApplication());
        db.insert(table, null, values);
        db.close();
    }

    /** A touch at (x, y) of the view, sent through its window at the view's place there, as a finger's. */
    static void touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap at the view's middle. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        idle(500);
    }

    /** Drags the piece by touch from a point on its body to where that point lies with the piece at (x, y). */
    static void drag(PuzzleBoard board, PuzzleBoard.Piece piece, float x, float y) {
        float touchX = piece.x + 1, touchY = piece.y + 1;
        touch(board, MotionEvent.ACTION_DOWN, touchX, touchY);
        touch(board, MotionEvent.ACTION_MOVE, x + 1, y + 1);
        touch(board, MotionEvent.ACTION_UP, x + 1, y + 1);
    }

    /** Drags the top piece home until none is left. */
    static void solveAll(PuzzleBoard board) {
        while (board.getState() == PuzzleBoard.State.PLAYING) {
            PuzzleBoard.Piece top = board.getPieces()[board.getPieces().length - 1];
            drag(board, top, top.originX, top.originY);
        }
    }

    static PuzzleBoard play(GameStageActivity stage) {
        tap(stage.findViewById(R.id.BTPlay));
        idle(PuzzleBoard.PLAY_DELAY + 1000);
        return stage.findViewById(R.id.PuzzleBoard);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
