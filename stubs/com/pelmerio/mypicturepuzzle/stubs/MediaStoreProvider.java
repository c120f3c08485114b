/*
 * Answers each query by walking external storage, ignoring the uri, selection and arguments the
 * real media store filters by; only path, modification time and folder columns are filled, others
 * null.
 */
package com.pelmerio.mypicturepuzzle.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the device's media store, which is the host's and which Robolectric does not
 * serve: it answers a query of the pictures with the image files found under the external
 * storage, in the columns and order asked. Register it for the authority "media".
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String IMAGE_FILE = "(?i).+\\.(jpe?g|png|gif|bmp|webp)";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), rows);
        // Only a column name and an optional desc are read, not a full SQL ORDER BY.
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<HashMap<String, Object>> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (HashMap<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private void collect(File folder, List<HashMap<String, Object>> rows) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, rows);
            } else if (file.getName().matches(IMAGE_FILE)) {
                HashMap<String, Object> row = new HashMap<>();
                row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
                row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
                rows.add(row);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
