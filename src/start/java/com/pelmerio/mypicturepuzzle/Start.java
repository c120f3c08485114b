package com.pelmerio.mypicturepuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.mypicturepuzzle.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Stream;

/**
 * Starts the app in Robolectric, the Android host here: the manifest's launcher activity, with the
 * media store stand-in of stubs/ registered and the storage permissions granted. It is no test and
 * asserts nothing.
 * -Dpictures=DIR copies DIR, with its folders (the albums), into the device's storage;
 * -Dtaps=ID,ID,... taps the shown views of those id names, or else with those texts, one after
 * another (GridView:N taps the grid's picture N), each at its middle through the window as a finger
 * does, following the screens that open and close; then the texts on the screen are printed
 * and the screen is written as a PNG to -Dpng (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String pictures = System.getProperty("pictures", "");
        if (!pictures.isEmpty()) {
            Path from = Paths.get(pictures);
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    Path to = Environment.getExternalStorageDirectory().toPath().resolve(from.relativize(file).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(open(launch));
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            Activity activity = screens.peek().get();
            if (tap.startsWith("GridView:")) {
                GridView gridView = activity.findViewById(R.id.GridView);
                int position = Integer.parseInt(tap.substring("GridView:".length()));
                Screens.tap(gridView.getChildAt(position - gridView.getFirstVisiblePosition()));
            } else {
                View view = find(activity.getWindow().getDecorView(), app.getResources().getIdentifier(tap, "id", app.getPackageName()), tap);
                if (view == null) throw new IllegalArgumentException("Nothing to tap on the screen is " + tap);
                Screens.tap(view);
            }
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (activity.isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
            if (next != null && next.getComponent() != null) {
                screens.peek().pause().stop();
                screens.push(open(next));
            }
            settle();
        }

        Activity activity = screens.peek().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Robolectric draws no frames, so the views' drawing time stays 0 and animations would be
        // drawn as at their start: the screen is drawn as at this moment.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /**
     * Lets background loading finish and runs what the screen has posted, animations included.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The shown view of that id, or else with that text.
     */
    private static View find(View view, int id, String text) {
        if (!view.isShown()) return null;
        if (id != 0 && view.getId() == id || view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((AdapterView<?>) view).getAdapter().getCount() + " items");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
