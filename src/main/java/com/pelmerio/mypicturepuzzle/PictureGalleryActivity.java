/*
 * Shows a grid of pictures from either the device's media store or a bundled asset folder, and
 * starts GameStageActivity for the chosen one. onCreate reads the "image_source" extra and wires
 * grid clicks. onStart reloads the keys of pictures with saved progress or solved puzzles from the
 * database, then calls loadAsync, which runs load on a worker thread to build the adapter (and, on
 * the first media-store load, the album list) and installs it on the UI thread. Pictures with a
 * known key open a history dialog first; the others go straight to the game after an interstitial
 * ad. The grid's clickable flag blocks a second start until onStart re-enables it.
 */
package com.pelmerio.mypicturepuzzle;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelmerio.globallib.database.SQLiteUtils;
import com.pelmerio.globallib.util.InterstitialAdManager;
import com.pelmerio.globallib.util.StringUtils;
import com.pelmerio.mypicturepuzzle.database.SQLiteHelper;
import com.pelmerio.mypicturepuzzle.util.Album;
import com.pelmerio.mypicturepuzzle.util.BitmapCache;
import com.pelmerio.mypicturepuzzle.widget.FrameDialog;
import com.pelmerio.mypicturepuzzle.widget.PictureGalleryAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Layout buttons call the public onBT…Click methods, and the adapter can reach the key lists and
 * bitmap cache through the public getters.
 */
public class PictureGalleryActivity extends AppCompatActivity {
    /**
     * Either "picture_gallery", which reads the media store, or "assets-<category>", which lists a
     * bundled asset folder; any other value loads an empty grid.
     */
    private String imageSource;
    /**
     * Image keys with a row in game_progress; refilled on every onStart.
     */
    private final ArrayList<String> gameProgressImageKeys = new ArrayList<>();
    /**
     * Image keys with at least one row in solved_puzzle, without duplicates; refilled on every
     * onStart.
     */
    private final ArrayList<String> solvedPuzzleImageKeys = new ArrayList<>();
    /**
     * File the camera writes to, read back in onActivityResult; empty when no capture file exists.
     */
    private String currentPicturePath = "";
    private BitmapCache bitmapCache;
    private PopupMenu popupMenu;
    private GridView gridView;
    /**
     * Stays null until the first media-store load completes; after that it is never rebuilt, so
     * counts reflect that first load.
     */
    private ArrayList<Album> albums;
    private PictureGalleryAdapter adapter;
    /**
     * 0 means no album filter; otherwise it is the hashCode of a bucket name, the same value used
     * as the album's menu item id.
     */
    private int currentAlbumID = 0;

    private InterstitialAdManager interstitialAdManager;

    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    public static final int TAKE_PICTURE_REQUEST_CODE = 2;
    /**
     * Prefixed to asset paths so bundled pictures travel as a single path string in FileInfo and
     * in the "filename" extra.
     */
    public static final String ASSET_PREFIX = "file:/android_asset/";

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.picture_gallery);

        interstitialAdManager = new InterstitialAdManager(this, R.string.admob_unit_id_interstitial);
        interstitialAdManager.load();

        // The extra must be present: a null value would fail at the startsWith call below.
        imageSource = getIntent().getStringExtra("image_source");
        if (instance != null) {
            currentPicturePath = instance.getString("current_picture_path", "");
        }
        if (imageSource.startsWith("assets-")) {
            // Takes the text after the first hyphen, e.g. "assets-animals" gives "animals", which
            // selects the string resource "animals_picture" as the subtitle.
            String category = imageSource.split("\\-")[1];
            int resourceId = getResources().getIdentifier(category + "_picture", "string", getPackageName());
            TextView TVSubtitle = this.findViewById(R.id.TVSubtitle);
            TVSubtitle.setText(resourceId);
            // Albums exist only for media-store pictures, so the album button is hidden for
            // bundled ones.
            this.findViewById(R.id.BTAlbums).setVisibility(View.GONE);
        }
        bitmapCache = new BitmapCache(this);
        gridView = this.findViewById(R.id.GridView);
        gridView.setEmptyView(this.findViewById(R.id.TVEmptyGridView));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A click that arrives after a start is already under way is ignored.
                if (!gridView.isClickable()) return;
                PictureGalleryAdapter.FileInfo item = (PictureGalleryAdapter.FileInfo)adapterView.getItemAtPosition(position);
                if (gameProgressImageKeys.contains(item.hash) || solvedPuzzleImageKeys.contains(item.hash)) {
                    showFrameDialog(item.path);
                } else {
                    // Disabled before the ad so repeated taps cannot start the game twice; onStart
                    // re-enables it on return.
                    gridView.setClickable(false);
                    // The game starts once the ad closes, whether or not it was watched.
                    interstitialAdManager.show("picture_gallery", 3, new InterstitialAdManager.OnAdCloseListener() {
                        @Override
                        public void onAdClose(boolean adWatched) {
                            Intent intent = new Intent(PictureGalleryActivity.this, GameStageActivity.class);
                            intent.putExtra("filename", item.path);
                            startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true only when a permission request has just been issued, meaning the caller must
     * wait for onRequestPermissionsResult; false means loading can proceed now. Below Lollipop it
     * never asks.
     */
    private boolean requestAppPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (hasWriteExternalStoragePermission() && hasReadExternalStoragePermission()) {
            return false;
        }
        // The order of this array matters: onRequestPermissionsResult reads READ_EXTERNAL_STORAGE
        // at index 1.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        return true;
    }

    private boolean hasWriteExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Only the second result, READ_EXTERNAL_STORAGE, decides whether loading runs: reading
            // is all that loading needs.
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                loadAsync();
            } else {
                Toast.makeText(this, R.string.msg_permission_denied_read_external_storage, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to this screen, undoing the lock set before starting a game.
        gridView.setClickable(true);

        // Loading pictures that have a saved game in progress.
        gameProgressImageKeys.clear();
        SQLiteDatabase db = SQLiteHelper.getDatabase(this);
        Cursor cursor = db.rawQuery("select image_key from game_progress", null);
        while (cursor.moveToNext()) {
            gameProgressImageKeys.add(cursor.getString(cursor.getColumnIndex("image_key")));
        }
        cursor.close();
        // Loading pictures whose puzzle has been solved.
        solvedPuzzleImageKeys.clear();
        // distinct because one picture can have several solved_puzzle rows, one per finished game,
        // as the history dialog lists.
        cursor = db.rawQuery("select distinct image_key from solved_puzzle", null);
        while (cursor.moveToNext()) {
            solvedPuzzleImageKeys.add(cursor.getString(cursor.getColumnIndex("image_key")));
        }
        cursor.close();
        // The database is opened per use and closed here once both lists are filled.
        db.close();

        // Bundled pictures need no storage permission. Otherwise requestAppPermissions returns
        // true only when a permission request is pending; loading then starts from
        // onRequestPermissionsResult instead of here.
        if (imageSource.startsWith("assets-") || !requestAppPermissions()) {
            loadAsync();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the history dialog first; only a second back leaves the activity.
        FrameDialog frameDialog = findViewById(R.id.FDGameHistory);
        if (frameDialog.isShown()) {
            frameDialog.hide();
            return;
        }
        super.onBackPressed();
    }

    private void showFrameDialog(final String filename) {
        // The key is the MD5 of the path, so it matches the key lists only if they were stored
        // with the same hash of the same path string.
        String imageKey = StringUtils.md5(filename);
        Button BTPlay = findViewById(R.id.BTPlay);
        Button BTContinue = findViewById(R.id.BTContinue);
        // With saved progress both Continue and a Restart button are offered; otherwise only Play
        // Again.
        if (gameProgressImageKeys.contains(imageKey)) {
            BTContinue.setVisibility(View.VISIBLE);
            BTPlay.setText(R.string.restart);
        } else {
            BTContinue.setVisibility(View.GONE);
            BTPlay.setText(R.string.play_again);
        }
        SQLiteDatabase db = SQLiteHelper.getDatabase(this);
        ListView listView = findViewById(R.id.LVGameHistory);
        listView.setEmptyView(findViewById(R.id.TVEmptyListView));
        // One row per solved game of this picture; an empty result shows TVEmptyListView instead.
        ArrayList<HashMap<String, String>> list = SQLiteUtils.query("select * from solved_puzzle where image_key = ?", db, new String[]{imageKey});
        for (HashMap<String, String> item : list) {
            // The stored difficulty value is replaced by its display string before binding.
            item.put("difficulty", StringUtils.getString(this, item.get("difficulty")));
        }
        final SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.game_history_list_item,
                new String[]{"difficulty", "number_pieces", "total_time"},
                new int[]{R.id.TVDifficulty, R.id.TVNoPieces, R.id.TVTotalTime});
        // SQLiteUtils.query has already returned the rows as maps, so the adapter no longer needs
        // the database.
        db.close();
        listView.setAdapter(adapter);

        final FrameDialog frameDialog = findViewById(R.id.FDGameHistory);
        frameDialog.setHideOnTouchOut(true);
        // One intent is shared by both buttons; Continue adds "continue"=true before running the
        // same callback.
        final Intent intent = new Intent(this, GameStageActivity.class);
        intent.putExtra("filename", filename);

        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                // Same one-shot guard as the grid click, so a double tap or a later grid tap
                // cannot launch a second game.
                if (!gridView.isClickable()) return;
                gridView.setClickable(false);
                frameDialog.hide();
                interstitialAdManager.show("picture_gallery", 3, new InterstitialAdManager.OnAdCloseListener() {
                    @Override
                    public void onAdClose(boolean adWatched) {
                        startActivity(intent);
                    }
                });
            }
        };
        BTPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.run();
            }
        });
        BTContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("continue", true);
                callback.run();
            }
        });
        frameDialog.show();
    }

    /**
     * Clears the grid and its empty-view text before loading so the "no pictures" message does not
     * flash while the list is being built.
     */
    private void loadAsync() {
        final ProgressBar progressBar = findViewById(R.id.ProgressBar);
        ((AnimationDrawable)progressBar.getIndeterminateDrawable()).start();
        progressBar.setVisibility(View.VISIBLE);
        final TextView textView = findViewById(R.id.TVEmptyGridView);
        textView.setText("");
        gridView.setAdapter(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; load assigns the adapter field, which the UI-thread
                // block reads only after load has returned.
                load();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((AnimationDrawable)progressBar.getIndeterminateDrawable()).stop();
                        progressBar.setVisibility(View.GONE);
                        gridView.setAdapter(adapter);
                        // Set only now, so the empty view says "no pictures found" only when the
                        // finished list is really empty.
                        textView.setText(R.string.no_pictures_found);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the FileInfo list for the current source and album filter, and on the first
     * media-store run also the album list, then replaces the adapter field.
     */
    private void load() {
        ArrayList<PictureGalleryAdapter.FileInfo> data = new ArrayList<>();
        if (imageSource.equals("picture_gallery")) {
            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };
            // Newest pictures first, by modification time.
            Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            boolean loadAlbums = false;
            Album anyAlbum = null;
            ArrayList<Album> loadedAlbums = null;
            // Albums and their counts are built only on the first load, which runs unfiltered
            // because currentAlbumID starts at 0; later loads for one album reuse that list, so
            // the menu keeps the full counts. The list is handed to the field only when complete,
            // so the album menu never reads it while it is being filled.
            if (albums == null) {
                loadAlbums = true;
                loadedAlbums = new ArrayList<>();
                anyAlbum = new Album(getString(R.string.all_images));
                loadedAlbums.add(anyAlbum);
            }
            while (cursor.moveToNext()) {
                String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Skip images outside the selected album; an image with no bucket is in no album.
                if (currentAlbumID != 0 && (bucketName == null || bucketName.hashCode() != currentAlbumID)) continue;
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String dateModified = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                // DATE_MODIFIED is read as a string and parsed into the FileInfo timestamp.
                data.add(new PictureGalleryAdapter.FileInfo(path, Long.parseLong(dateModified)));
                if (loadAlbums) {
                    boolean albumExists = false;
                    // Linear search by name; when found, that album's count goes up by one.
                    for (Album album : loadedAlbums) {
                        if (album.name.equals(bucketName)) {
                            albumExists = true;
                            album.setCount(album.getCount() + 1);
                            break;
                        }
                    }
                    // An image with no bucket name creates no album but is still counted in "all
                    // images".
                    if (!albumExists && bucketName != null) {
                        Album album = new Album(bucketName);
                        album.setCount(1);
                        loadedAlbums.add(album);
                    }
                    // Every image also counts towards the "all images" album.
                    anyAlbum.setCount(anyAlbum.getCount() + 1);
                }
            }
            cursor.close();
            if (loadAlbums) {
                albums = loadedAlbums;
            }
        } else if (imageSource.startsWith("assets-")) {
            try {
                String category = imageSource.split("\\-")[1];
                String[] files = this.getAssets().list("pictures/" + category);
                for (String file : files) {
                    String filename = ASSET_PREFIX + "pictures/" + category + "/" + file;
                    // Keeps only the digits of the file name as its timestamp, e.g. "pic12.jpg"
                    // gives 12; each asset name must contain at least one digit.
                    long timestamp = Long.parseLong(file.replaceAll("[^0-9]+", ""));
                    data.add(new PictureGalleryAdapter.FileInfo(filename, timestamp));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Created even for an empty list, so the grid always gets an adapter after a load.
        adapter = new PictureGalleryAdapter(this, data);
    }

    /**
     * Returns the live list, not a copy, so readers see the refill done in each onStart.
     */
    public ArrayList<String> getGameProgressImageKeys() {
        return this.gameProgressImageKeys;
    }

    public ArrayList<String> getSolvedPuzzleImageKeys() {
        return this.solvedPuzzleImageKeys;
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Launches the camera with a fresh output file under the app's external pictures directory;
     * onActivityResult then starts a game with that file.
     */
    public void onBTTakePictureClick(View view) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Reset first so a path from an earlier capture is never reused.
        currentPicturePath = "";
        // Nothing happens when no app on the device handles image capture.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File targetDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File photoFile = null;
            try {
                // The timestamp pattern only prefixes the name; createTempFile adds a unique
                // suffix and ".jpg".
                photoFile = File.createTempFile(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg", targetDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photoFile != null) {
                String authority = "com.pelmerio.mypicturepuzzle.fileprovider";
                // The camera app receives a content URI rather than a file path; the authority
                // must match a FileProvider declared for this app.
                Uri photoURI = FileProvider.getUriForFile(this, authority, photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                currentPicturePath = photoFile.getAbsolutePath();
            }
            this.startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
        }
    }

    /**
     * The popup is created once, anchored to the view of the first click, and refilled from albums
     * on every open.
     */
    public void onBTShowAlbumClick(View view) {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int order = menuItem.getOrder();
                    menuItem.setChecked(true);
                    // Order 0 is the "all images" entry and clears the filter; any other entry
                    // uses its id, the album name's hashCode, which load compares with bucket
                    // names.
                    currentAlbumID = order > 0 ? menuItem.getItemId() : 0;
                    loadAsync();
                    return true;
                }
            });
        }
        if (albums != null) {
            Menu menu = popupMenu.getMenu();
            // Rebuilt every time so the labels show the current album counts.
            menu.clear();
            for (int i = 0; i < albums.size(); i++) {
                Album album = albums.get(i);
                menu.add(Menu.NONE, album.name.hashCode(), i, album.name + " (" + album.getCount() + ")");
            }
            // Exclusive checking, so at most one album appears selected.
            menu.setGroupCheckable(Menu.NONE, true, true);
            // The "all images" item is checked initially.
            menu.getItem(0).setChecked(true);
        }
        // Check the item of the currently selected album.
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // Item ids are album name hash codes, so this marks the album that load is filtering
            // on.
            if (menuItem.getItemId() == currentAlbumID) {
                menuItem.setChecked(true);
                break;
            }
        }
        popupMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == TAKE_PICTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            // Registers the new photo with the media store so it shows up in the gallery on later
            // loads.
            MediaScannerConnection.scanFile(this, new String[]{currentPicturePath}, null, null);
            Intent stageIntent = new Intent(this, GameStageActivity.class);
            stageIntent.putExtra("filename", currentPicturePath);
            this.startActivity(stageIntent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for onActivityResult, in case the activity is recreated while the camera is open.
        outState.putString("current_picture_path", currentPicturePath);
    }

    /**
     * Click handler for the back button in the layout; it simply finishes the activity.
     */
    public void onBTBackClick(View view) {
        this.finish();
    }
}
