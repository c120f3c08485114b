/*
 * Robolectric tests for the start screen and PictureGalleryActivity. They cover the order of
 * device and bundled pictures, history markers, album filtering, the storage permission, the
 * history dialog, the camera flow and closing. Rows are put into the database with insert and
 * device pictures with picture, both before the gallery is built. MediaStoreProvider answers the
 * gallery's media queries, and WithPictureInNoAlbum adds one row with no album. Most checks read
 * the grid through its adapter's FileInfo paths, and a tap on a cell opens either the game or the
 * history dialog.
 */
package com.pelmerio.mypicturepuzzle;

import static com.pelmerio.mypicturepuzzle.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import com.pelmerio.globallib.util.StringUtils;
import com.pelmerio.mypicturepuzzle.stubs.MediaStoreProvider;
import com.pelmerio.mypicturepuzzle.widget.FrameDialog;
import com.pelmerio.mypicturepuzzle.widget.PictureGalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureGalleryActivityTest {
    /**
     * A bundled nature picture is this stem plus its number plus ".png".
     */
    private static final String NATURE = PictureGalleryActivity.ASSET_PREFIX + "pictures/nature/nature_";

    /**
     * The paths the grid's adapter holds, in display order.
     */
    private static List<String> paths(Activity gallery) {
        GridView gridView = gallery.findViewById(R.id.GridView);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
            paths.add(((PictureGalleryAdapter.FileInfo) gridView.getAdapter().getItem(i)).path);
        }
        return paths;
    }

    /**
     * getChildAt counts only laid-out children, so the position is offset by the first visible
     * one; returns the activity the tap started, or null if none.
     */
    private static Intent tap(Activity gallery, int position) {
        GridView gridView = gallery.findViewById(R.id.GridView);
        Screens.tap(gridView.getChildAt(position - gridView.getFirstVisiblePosition()));
        return shadowOf(gallery).getNextStartedActivity();
    }

    /** The media store with a picture in no album before the others. */
    public static class WithPictureInNoAlbum extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The row fills the requested columns in order with a path, 0 and null; the album test
            // counts it under All images only.
            MatrixCursor loose = new MatrixCursor(projection);
            loose.addRow(new Object[]{"/loose.png", 0, null});
            // The loose row comes before the provider's own rows.
            return new MergeCursor(new Cursor[]{loose, super.query(uri, projection, selection, selectionArgs, sortOrder)});
        }
    }

    @Test
    public void startScreenOpensTheDevicesAndTheBundledGallery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.BTPictureGallery).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureGalleryActivity.class.getName(), intent.getComponent().getClassName());
        // The device button's tag names the device source.
        assertEquals("picture_gallery", intent.getStringExtra("image_source"));
        main.findViewById(R.id.BTNature).performClick();
        // Bundled categories are named "assets-" plus the category.
        assertEquals("assets-nature", shadowOf(main).getNextStartedActivity().getStringExtra("image_source"));
        assertEquals("Nature", text(main, R.id.BTNature));
    }

    @Test
    public void devicePicturesShowNewestFirstWithThumbnailsLoadedOverThePlaceholder() throws Exception {
        // newer has the larger time, so it is expected first.
        String older = picture("Camera", "older.png", 1_000_000_000_000L);
        String newer = picture("Camera", "newer.png", 1_100_000_000_000L);
        List<Runnable> loads = new ArrayList<>();
        // Thumbnail tasks are queued here instead of being run, so the placeholder can be checked
        // before any thumbnail loads.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<PictureGalleryActivity> controller = galleryController("picture_gallery", true).create().start();
        PictureGalleryActivity gallery = controller.get();
        // The progress bar shows after create and start, before resume.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.ProgressBar).getVisibility());
        controller.resume().visible();
        waitForPictures(gallery);
        assertEquals(List.of(newer, older), paths(gallery));
        assertEquals(View.GONE, gallery.findViewById(R.id.ProgressBar).getVisibility());

        GridView gridView = gallery.findViewById(R.id.GridView);
        // A fresh cell for position 0, still showing the placeholder.
        ImageView thumbnail = gridView.getAdapter().getView(0, null, gridView).findViewById(R.id.ImageView);
        assertEquals(R.drawable.no_picture, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        // A copy is iterated, so loads queued while running do not disturb the loop.
        for (Runnable load : new ArrayList<>(loads)) load.run();
        idle(100);
        // Thumbnails come out 256 pixels high.
        assertEquals(256, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void noPicturesFoundWhenTheStorageHasNone() throws Exception {
        PictureGalleryActivity gallery = gallery("picture_gallery", true);
        assertEquals("No pictures found", text(gallery, R.id.TVEmptyGridView));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.TVEmptyGridView).getVisibility());
    }

    @Test
    public void picturesWithASavedOrSolvedGameComeFirstWithTheMarker() throws Exception {
        // A saved game for picture 1 and a solve for picture 2, keyed as the activity keys them.
        insert("game_progress", "image_key", StringUtils.md5(NATURE + "1.png"), "pieces", "[]", "grid_size", 3,
                "difficulty", "easy", "rotation", 0, "effect", "NONE", "time", 0);
        insert("solved_puzzle", "image_key", StringUtils.md5(NATURE + "2.png"), "difficulty", "easy", "number_pieces", 9, "total_time", "01:00");
        PictureGalleryActivity gallery = gallery("assets-nature", true);
        // Pictures with history come first, 2 before 1, then the rest; without history the bundled
        // order is 3, 2, 1.
        assertEquals(List.of(NATURE + "2.png", NATURE + "1.png", NATURE + "3.png"), paths(gallery));
        GridView gridView = gallery.findViewById(R.id.GridView);
        int[] markers = new int[3];
        for (int i = 0; i < 3; i++) {
            markers[i] = gridView.getAdapter().getView(i, null, gridView).findViewById(R.id.IVPictureMarker).getVisibility();
        }
        // The marker shows on exactly the two pictures with history.
        assertArrayEquals(new int[]{View.VISIBLE, View.VISIBLE, View.GONE}, markers);
    }

    @Test
    public void albumsCountTheirPicturesAndTheCheckedOneFiltersTheGrid() throws Exception {
        // Three device pictures in two albums, plus the loose row of WithPictureInNoAlbum: four in
        // all.
        String camera = picture("Camera", "a.png", 1_000_000_000_000L);
        picture("Holiday", "b.png", 1_100_000_000_000L);
        picture("Holiday", "c.png", 1_200_000_000_000L);
        ActivityController<PictureGalleryActivity> controller = galleryController("picture_gallery", true);
        // Registered after the controller is built but before setup, so the gallery's queries go
        // to this provider.
        Robolectric.setupContentProvider(WithPictureInNoAlbum.class, "media");
        PictureGalleryActivity gallery = controller.setup().get();
        waitForPictures(gallery);
        gallery.findViewById(R.id.BTAlbums).performClick();
        // The popup menu is a private field, read by reflection.
        Field field = PictureGalleryActivity.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        Menu menu = ((PopupMenu) field.get(gallery)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        // All images counts every picture, the loose one included, while each album counts only
        // its own.
        assertEquals(List.of("All images (4)", "Holiday (2)", "Camera (1)"), titles);
        assertTrue(menu.getItem(0).isChecked());

        // Picking Camera reloads the grid with its one picture.
        menu.performIdentifierAction(menu.getItem(2).getItemId(), 0);
        waitForPictures(gallery);
        assertEquals(List.of(camera), paths(gallery));
        gallery.findViewById(R.id.BTAlbums).performClick();
        // The check moves to the picked album, and its title keeps the count.
        assertTrue(menu.getItem(2).isChecked());
        assertFalse(menu.getItem(0).isChecked());
        assertEquals("Camera (1)", menu.getItem(2).getTitle().toString());

        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        waitForPictures(gallery);
        // Picking All images brings back all four.
        assertEquals(4, paths(gallery).size());
    }

    @Test
    public void bundledCategoryShowsItsTitleAndPicturesByTheDigitsInTheirNames() throws Exception {
        PictureGalleryActivity gallery = gallery("assets-nature", true);
        assertEquals("Nature", text(gallery, R.id.TVSubtitle));
        // Albums apply only to device pictures, so the button is hidden here.
        assertEquals(View.GONE, gallery.findViewById(R.id.BTAlbums).getVisibility());
        // The order follows the digits in the names, highest first.
        assertEquals(List.of(NATURE + "3.png", NATURE + "2.png", NATURE + "1.png"), paths(gallery));
    }

    @Test
    public void storagePermissionIsAskedForAndItsAnswerFollowed() throws Exception {
        // Without permissions a bundled gallery still loads and asks for none.
        PictureGalleryActivity bundled = gallery("assets-nature", false);
        waitForPictures(bundled);
        assertEquals(3, paths(bundled).size());
        assertNull(shadowOf(bundled).getLastRequestedPermission());

        String camera = picture("Camera", "a.png", 1_000_000_000_000L);
        PictureGalleryActivity gallery = gallery("picture_gallery", false);
        // The device gallery asks for storage access under its own request code.
        assertEquals(PictureGalleryActivity.PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE, shadowOf(gallery).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both denied: a toast explains, and the grid gets no adapter.
        gallery.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Without the storage permission your pictures can't be shown", ShadowToast.getTextOfLatestToast());
        assertNull(((GridView) gallery.findViewById(R.id.GridView)).getAdapter());

        // Reading is enough, as where writing is never granted.
        gallery.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Reading alone being granted is enough to load the device pictures.
        waitForPictures(gallery);
        assertEquals(List.of(camera), paths(gallery));
    }

    @Test
    public void aPictureWithNoHistoryStartsTheGame() throws Exception {
        PictureGalleryActivity gallery = gallery("assets-nature", true);
        // Position 0 is picture 3, which has no history, so the game starts at once.
        Intent intent = tap(gallery, 0);
        assertEquals(GameStageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NATURE + "3.png", intent.getStringExtra("filename"));
        // A new game carries no continue extra.
        assertFalse(intent.hasExtra("continue"));
        assertFalse(((FrameDialog) gallery.findViewById(R.id.FDGameHistory)).isShown());
    }

    @Test
    public void aPictureWithHistoryOpensTheHistoryDialog() throws Exception {
        // Picture 2 has one medium solve only; picture 1 has a saved game only.
        insert("solved_puzzle", "image_key", StringUtils.md5(NATURE + "2.png"), "difficulty", "medium", "number_pieces", 25, "total_time", "02:05");
        insert("game_progress", "image_key", StringUtils.md5(NATURE + "1.png"), "pieces", "[]", "grid_size", 3,
                "difficulty", "easy", "rotation", 0, "effect", "NONE", "time", 0);
        PictureGalleryActivity gallery = gallery("assets-nature", true);
        FrameDialog dialog = gallery.findViewById(R.id.FDGameHistory);
        // Before use the dialog is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, dialog.getVisibility());

        // Position 0 is picture 2: no game starts, the dialog opens without Continue, and Play
        // reads "Play again".
        assertNull(tap(gallery, 0));
        assertTrue(dialog.isShown());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.BTContinue).getVisibility());
        assertEquals("Play again", text(gallery, R.id.BTPlay));
        ListView list = gallery.findViewById(R.id.LVGameHistory);
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the difficulty's label for its stored name, so medium shows as Medium.
        assertEquals(List.of("Medium", "25", "02:05"), List.of(text(row, R.id.TVDifficulty), text(row, R.id.TVNoPieces), text(row, R.id.TVTotalTime)));
        // Switching the dialog to a preloader and back to its own content keeps the same list
        // view.
        dialog.show("Wait", FrameDialog.ContentType.PRELOADER);
        dialog.show();
        assertSame(list, dialog.findViewById(R.id.LVGameHistory));

        // Back closes the dialog instead of the gallery, and the overlay tagged fdViewOverlay goes
        // GONE.
        gallery.onBackPressed();
        idle(1000);
        assertEquals(View.INVISIBLE, dialog.getVisibility());
        View overlay = ((View) dialog.getParent()).findViewWithTag("fdViewOverlay");
        assertEquals(View.GONE, overlay.getVisibility());

        // Position 1 is picture 1, with a saved game and no solves: Continue shows, Play reads
        // "Restart", and the empty text stands in for the empty history list.
        tap(gallery, 1);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.BTContinue).getVisibility());
        assertEquals("Restart", text(gallery, R.id.BTPlay));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.TVEmptyListView).getVisibility());
        idle(1000);
        // Tapping the overlay closes the dialog as well.
        Screens.tap(overlay);
        idle(1000);
        assertFalse(dialog.isShown());
        assertEquals(View.GONE, overlay.getVisibility());

        tap(gallery, 1);
        // Continue starts the game with the continue extra set.
        gallery.findViewById(R.id.BTContinue).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(NATURE + "1.png", intent.getStringExtra("filename"));
        assertTrue(intent.getBooleanExtra("continue", false));
    }

    @Test
    public void playInTheHistoryDialogStartsANewGame() throws Exception {
        insert("solved_puzzle", "image_key", StringUtils.md5(NATURE + "3.png"), "difficulty", "easy", "number_pieces", 9, "total_time", "00:30");
        PictureGalleryActivity gallery = gallery("assets-nature", true);
        tap(gallery, 0);
        // Play starts a new game even when the picture has history.
        gallery.findViewById(R.id.BTPlay).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(NATURE + "3.png", intent.getStringExtra("filename"));
        assertFalse(intent.hasExtra("continue"));
    }

    @Test
    public void takePictureHandsTheCameraAFileAndPlaysThePhoto() throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // A camera activity is registered for the capture intent, so the button finds one to
        // start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
        ActivityController<PictureGalleryActivity> controller = galleryController("picture_gallery", true).setup();
        PictureGalleryActivity gallery = controller.get();
        gallery.findViewById(R.id.BTTakePicture).performClick();
        Intent request = shadowOf(gallery).getNextStartedActivity();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the app's FileProvider.
        assertEquals("com.pelmerio.mypicturepuzzle.fileprovider", output.getAuthority());
        // The file made for the photo is expected to be the only one in that folder.
        File photo = gallery.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles()[0];

        // The gallery may be made anew while the camera is in front.
        gallery = controller.recreate().get();
        waitForPictures(gallery);
        // The result carries no data, so the path must survive the recreate; the photo must be
        // scanned into the media store and opened as the game.
        shadowOf(gallery).callOnActivityResult(PictureGalleryActivity.TAKE_PICTURE_REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        Intent game = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GameStageActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), game.getStringExtra("filename"));
    }

    @Test
    public void backClosesTheGallery() throws Exception {
        PictureGalleryActivity gallery = gallery("assets-nature", true);
        // The back button finishes the gallery.
        gallery.findViewById(R.id.BTBack).performClick();
        assertTrue(gallery.isFinishing());
    }
}
