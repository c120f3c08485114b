/*
 * Runs one puzzle game for a picture. onCreate wires the board, the effects panel and the message
 * dialog, then posts load so that it runs after layout. load applies any saved game's grid,
 * rotation and effect on the UI thread, decodes the picture on a worker thread, and hands the
 * result back to onLoaded on the UI thread. onLoaded either leaves the picture whole for setup, or
 * restores the pieces and resumes the clock. Each move rewrites the picture's single game_progress
 * row; the last solved piece adds a solved_puzzle row and deletes that saved row. startTime is
 * shared by startPlaying, onPieceMoved and onAllPiecesSolved.
 */
package com.pelmerio.mypicturepuzzle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.globallib.database.SQLiteUtils;
import com.pelmerio.globallib.util.StringUtils;
import com.pelmerio.imageeffects.ImageEffects;
import com.pelmerio.mypicturepuzzle.database.SQLiteHelper;
import com.pelmerio.mypicturepuzzle.widget.FrameDialog;
import com.pelmerio.mypicturepuzzle.widget.ImageEffectsLayout;
import com.pelmerio.mypicturepuzzle.widget.PuzzleBoard;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Plays the picture given as the extra "filename" (a file path, or an asset as
 * file:/android_asset/...). Before play the picture shows whole and the player picks the
 * difficulty, rotation and effect; every move is saved in game_progress under the picture's key,
 * and the extra "continue" brings that game back. A solved puzzle is recorded in solved_puzzle.
 */
public class GameStageActivity extends AppCompatActivity implements PuzzleBoard.OnPieceSolvedListener, PuzzleBoard.OnPieceMovedListener {
    /**
     * The difficulties; solved_puzzle.difficulty stores the name of one of these strings.
     */
    private static final int[] DIFFICULTIES = {R.string.easy, R.string.medium, R.string.hard};
    /**
     * The pieces across and down for each difficulty.
     */
    private static final int[] GRID_SIZES = {3, 5, 7};

    private PuzzleBoard puzzleBoard;
    private ImageEffectsLayout imageEffectsLayout;
    private FrameDialog frameDialog;
    private String filename;
    private String imageKey;
    /**
     * Index into both DIFFICULTIES and GRID_SIZES; 0, easy, unless a continued game names another.
     */
    private int difficulty = 0;
    /**
     * Wall-clock milliseconds, set back by the time already played, so that now minus startTime is
     * always the total playing time.
     */
    private long startTime;
    /**
     * Toggled by the preview button and pushed to the board on each toggle; it is never read back
     * from the board.
     */
    private boolean showPreviewImage = false;

    /**
     * Shared by the cannot-open alert and the solved alert: a click on either closes the stage.
     */
    private final FrameDialog.OnClickListener finishOnClick = new FrameDialog.OnClickListener() {
        @Override
        public boolean onClick(int target) {
            finish();
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.game_stage);

        puzzleBoard = findViewById(R.id.PuzzleBoard);
        imageEffectsLayout = findViewById(R.id.IELEffects);
        frameDialog = findViewById(R.id.FDMessage);
        filename = getIntent().getStringExtra("filename");
        // The MD5 of the path is the key in both tables, so the same path always finds the same
        // saved game and the same history.
        imageKey = StringUtils.md5(filename);

        // Stays LOADING until onLoaded succeeds; onBTPlayClick refuses to start in any state but
        // NONE, so Play does nothing while decoding or after a failure.
        puzzleBoard.setState(PuzzleBoard.State.LOADING);
        puzzleBoard.setOnPieceSolvedListener(this);
        puzzleBoard.setOnPieceMovedListener(this);
        // Each effect change re-renders the picture bitmap with the new effect.
        imageEffectsLayout.setOnChangeListener(new ImageEffectsLayout.OnChangeListener() {
            @Override
            public void onChange(ImageEffects.Effect oldEffect, ImageEffects.Effect newEffect) {
                puzzleBoard.setImageEffect(newEffect);
                puzzleBoard.updatePictureBitmap();
            }
        });
        // setSource needs the board's size, so the picture loads once the board is laid out.
        puzzleBoard.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    private void load() {
        HashMap<String, String> savedGame = null;
        // With continue set but no row found, nothing is preset and the game starts as a new one.
        if (getIntent().getBooleanExtra("continue", false)) {
            SQLiteDatabase db = SQLiteHelper.getDatabase(this);
            ArrayList<HashMap<String, String>> rows = SQLiteUtils.query("select * from game_progress where image_key = ?", db, new String[]{imageKey});
            db.close();
            if (!rows.isEmpty()) {
                savedGame = rows.get(0);
                // Maps the stored resource entry name back to its index, e.g. "medium" gives 1; an
                // unknown name leaves difficulty at 0.
                for (int i = 0; i < DIFFICULTIES.length; i++) {
                    if (difficultyName(i).equals(savedGame.get("difficulty"))) {
                        difficulty = i;
                    }
                }
                // The grid is square, so one stored size sets both directions.
                int gridSize = Integer.parseInt(savedGame.get("grid_size"));
                puzzleBoard.setHorizontalPieces(gridSize);
                puzzleBoard.setVerticalPieces(gridSize);
                puzzleBoard.setImageRotation(Integer.parseInt(savedGame.get("rotation")));
                puzzleBoard.setImageEffect(ImageEffects.Effect.valueOf(savedGame.get("effect")));
                imageEffectsLayout.setCurrentEffect(puzzleBoard.getImageEffect());
            }
        }
        // The preloader stays up until onLoaded hides it or replaces it with the error alert.
        frameDialog.show(getString(R.string.loading), FrameDialog.ContentType.PRELOADER);

        // The row is copied to a final local so the worker's inner class can pass it on.
        final HashMap<String, String> game = savedGame;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs off the UI thread; only the boolean result and the saved row go
                // back to the UI thread through runOnUiThread.
                final boolean loaded = puzzleBoard.setSource(filename);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(loaded, game);
                    }
                });
            }
        }).start();
    }

    /**
     * The name of the difficulty's string, as game_progress and solved_puzzle store it.
     */
    private String difficultyName(int index) {
        return getResources().getResourceEntryName(DIFFICULTIES[index]);
    }

    private void onLoaded(boolean loaded, HashMap<String, String> savedGame) {
        // On failure the board stays LOADING, and the only way on is the alert, whose click
        // finishes the activity.
        if (!loaded) {
            frameDialog.setOnClickListener(finishOnClick);
            frameDialog.show(getString(R.string.msg_cannot_open_picture), FrameDialog.ContentType.MSG_ALERT);
            return;
        }
        frameDialog.hide();
        // New game: state NONE enables Play, and the effects panel gets the decoded picture for
        // its previews.
        if (savedGame == null) {
            puzzleBoard.setState(PuzzleBoard.State.NONE);
            puzzleBoard.invalidate();
            imageEffectsLayout.setPreviewImage(puzzleBoard.getPictureBitmap());
            return;
        }
        try {
            // Stored pieces that are not valid JSON are rethrown as an IllegalStateException.
            puzzleBoard.restore(new JSONArray(savedGame.get("pieces")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The saved elapsed time becomes the clock's offset, so a continued game keeps counting
        // from where it stopped.
        startPlaying(Long.parseLong(savedGame.get("time")));
    }

    private void startPlaying(long timeSoFar) {
        // E.g. 90000 ms already played puts startTime 90 seconds in the past.
        startTime = System.currentTimeMillis() - timeSoFar;
        findViewById(R.id.LLSetup).setVisibility(View.GONE);
        findViewById(R.id.LLPlaying).setVisibility(View.VISIBLE);
    }

    public void onBTDifficultyClick(View view) {
        // Cycles 0, 1, 2, 0; only the button text changes here, and the grid size is applied in
        // onBTPlayClick.
        difficulty = (difficulty + 1) % DIFFICULTIES.length;
        ((Button) view).setText(DIFFICULTIES[difficulty]);
    }

    public void onBTRotateClick(View view) {
        // Quarter turns that wrap at 360: 270 plus 90 gives 0.
        puzzleBoard.setImageRotation((puzzleBoard.getImageRotation() + 90) % 360);
        puzzleBoard.updatePictureBitmap();
    }

    public void onBTEffectsClick(View view) {
        imageEffectsLayout.show();
    }

    public void onBTPlayClick(View view) {
        // Only once the picture has loaded and before play.
        if (puzzleBoard.getState() != PuzzleBoard.State.NONE) return;
        imageEffectsLayout.hide();
        // Index 1 gives a 5 by 5 board, 25 pieces.
        puzzleBoard.setHorizontalPieces(GRID_SIZES[difficulty]);
        puzzleBoard.setVerticalPieces(GRID_SIZES[difficulty]);
        puzzleBoard.play();
        // A new game starts its clock at zero.
        startPlaying(0);
    }

    public void onBTHintClick(View view) {
        puzzleBoard.randomSolve();
    }

    public void onBTPreviewClick(View view) {
        showPreviewImage = !showPreviewImage;
        puzzleBoard.setShowPreviewImage(showPreviewImage);
    }

    public void onBTGuideClick(View view) {
        puzzleBoard.setShowPieceGuide(!puzzleBoard.isShowPieceGuide());
        puzzleBoard.invalidate();
    }

    @Override
    public void onPieceMoved(PuzzleBoard.Piece piece) {
        // The last move has recorded the solved game and dropped the saved one.
        if (puzzleBoard.getState() == PuzzleBoard.State.FINISHED) return;
        // replace works on image_key, the primary key, so each move overwrites the picture's one
        // saved row instead of adding another.
        ContentValues values = new ContentValues();
        values.put("image_key", imageKey);
        values.put("pieces", puzzleBoard.toJSONArray().toString());
        // Only the horizontal count is stored, since the grid is square.
        values.put("grid_size", puzzleBoard.getHorizontalPieces());
        values.put("difficulty", difficultyName(difficulty));
        values.put("rotation", puzzleBoard.getImageRotation());
        values.put("effect", puzzleBoard.getImageEffect().name());
        // Elapsed milliseconds so far; startPlaying subtracts this again on continue.
        values.put("time", System.currentTimeMillis() - startTime);
        SQLiteDatabase db = SQLiteHelper.getDatabase(this);
        db.replace("game_progress", null, values);
        db.close();
    }

    @Override
    public void onPieceSolved(PuzzleBoard.Piece piece) {
    }

    @Override
    public void onAllPiecesSolved() {
        // Whole seconds shown as minutes:seconds, e.g. 125 s gives "02:05"; minutes over 99 print
        // in full, so 6000 s gives "100:00".
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        String totalTime = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        ContentValues values = new ContentValues();
        values.put("image_key", imageKey);
        values.put("difficulty", difficultyName(difficulty));
        values.put("number_pieces", puzzleBoard.getPieceCount());
        values.put("total_time", totalTime);
        SQLiteDatabase db = SQLiteHelper.getDatabase(this);
        // insert, not replace, so every solve adds a history row; deleting the saved row stops the
        // picture from having a game to continue.
        db.insert("solved_puzzle", null, values);
        db.delete("game_progress", "image_key = ?", new String[]{imageKey});
        db.close();
        // The solved alert closes the stage on click, like the error alert.
        frameDialog.setOnClickListener(finishOnClick);
        frameDialog.show(getString(R.string.msg_puzzle_solved, totalTime), FrameDialog.ContentType.MSG_ALERT);
    }
}
