/*
 * Feeds gallery cells for a list of picture files, ordered by highest index first, with pictures
 * that have saved progress or a solved puzzle moved ahead. Both the sort and getView match
 * pictures by an MD5 of each path against key lists from PictureGalleryActivity, the latter to
 * show a marker. getView recycles cells, cancels any thumbnail load still tied to a reused
 * ImageView and starts a BitmapWorkerTask that uses the activity's bitmap cache.
 */
package com.pelmerio.mypicturepuzzle.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.globallib.util.StringUtils;
import com.pelmerio.mypicturepuzzle.PictureGalleryActivity;
import com.pelmerio.mypicturepuzzle.R;
import com.pelmerio.mypicturepuzzle.util.BitmapWorkerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PictureGalleryAdapter extends BaseAdapter {
    private final ArrayList<FileInfo> data;
    private final PictureGalleryActivity activity;
    private final LayoutInflater inflater;

    public static class FileInfo {
        public final String path;
        /**
         * MD5 of the path, the key looked up in the activity's progress and solved lists.
         */
        public final String hash;
        public final long index;
        public FileInfo(String path, long index) {
            this.path = path;
            this.index = index;
            this.hash = StringUtils.md5(path);
        }
    }

    public PictureGalleryAdapter(PictureGalleryActivity activity, ArrayList<FileInfo> data) {
        this.inflater = LayoutInflater.from(activity);

        // The caller's list is kept and sorted in place, not copied.
        this.data = data;
        this.activity = activity;

        this.sortData();
    }

    private void sortData()
    {
        Collections.sort(this.data, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo pImage1, FileInfo pImage2) {
                // Descending by index: indexes 5, 9, 2 come out as 9, 5, 2.
                return Long.compare(pImage2.index, pImage1.index);
            }
        });

        final ArrayList<String> gameProgressImageKeys = this.activity.getGameProgressImageKeys();
        final ArrayList<String> solvedPuzzleImageKeys = this.activity.getSolvedPuzzleImageKeys();

        // Pictures with saved progress or a solved puzzle come first
        if (gameProgressImageKeys.size() > 0 || solvedPuzzleImageKeys.size() > 0) {
            // Collections.sort is stable, so this second pass keeps the index order inside each
            // group: 9 unmarked with 5 and 2 marked becomes 5, 2, 9.
            Collections.sort(this.data, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo pImage1, FileInfo pImage2) {
                    int i1 = gameProgressImageKeys.contains(pImage1.hash) || solvedPuzzleImageKeys.contains(pImage1.hash) ? 1 : 0;
                    int i2 = gameProgressImageKeys.contains(pImage2.hash) || solvedPuzzleImageKeys.contains(pImage2.hash) ? 1 : 0;

                    return Integer.compare(i2, i1);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids follow the sorted order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ImageView imageView;

        if(convertView == null) {
            v = this.inflater.inflate(R.layout.picture_gallery_item, parent, false);

            imageView = v.findViewById(R.id.ImageView);
            // The cell's tag holds its ImageView, and the ImageView's own tag holds the task
            // loading into it.
            v.setTag(imageView);
        } else {
            v = convertView;

            imageView = (ImageView) v.getTag();
        }

        // A recycled ImageView may still have a load for an earlier position; cancelling it keeps
        // that bitmap from landing in this cell.
        if (imageView.getTag() != null) {
            ((BitmapWorkerTask) imageView.getTag()).cancel(true);

            imageView.setTag(null);
        }

        FileInfo fileInfo = this.data.get(position);

        // Placeholder shown until the new task delivers the thumbnail.
        imageView.setImageResource(R.drawable.no_picture);

        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imageView, this.activity.getBitmapCache());
        imageView.setTag(bitmapWorkerTask);

        bitmapWorkerTask.execute(fileInfo.path);

        ArrayList<String> gameProgressImageKeys = this.activity.getGameProgressImageKeys();
        ArrayList<String> solvedPuzzleImageKeys = this.activity.getSolvedPuzzleImageKeys();

        View ivPictureMarker = v.findViewById(R.id.IVPictureMarker);

        if (gameProgressImageKeys.contains(fileInfo.hash) || solvedPuzzleImageKeys.contains(fileInfo.hash))
            ivPictureMarker.setVisibility(View.VISIBLE);
        else
            ivPictureMarker.setVisibility(View.GONE);

        return v;
    }
}
