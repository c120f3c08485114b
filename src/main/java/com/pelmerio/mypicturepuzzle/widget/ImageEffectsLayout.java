/*
 * Shows a horizontal strip of effect thumbnails that slides in and out and lets the user pick one
 * effect. On the first show, or the first show after a new preview image, show starts
 * LoadImageEffectsTask, which applies every ImageEffects.Effect to the preview image, or to a
 * bundled picture when none is set, off the UI thread and posts each thumbnail into container.
 * Clicking a thumbnail makes its effect currentEffect, notifies the OnChangeListener with the old
 * and new effect, moves the highlight and hides the strip. The loaded and visible flags decide
 * whether show rebuilds the strip, hides it or just refreshes the highlight.
 */
package com.pelmerio.mypicturepuzzle.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.globallib.util.BitmapUtils;
import com.pelmerio.imageeffects.ImageEffects;
import com.pelmerio.mypicturepuzzle.R;

public class ImageEffectsLayout extends HorizontalScrollView {

    private static final short PREVIEW_IMAGE_SIZE = 192;

    public interface OnChangeListener {
        void onChange(ImageEffects.Effect oldEffect, ImageEffects.Effect newEffect);
    }

    private Context context;
    private Bitmap previewImage;
    private LinearLayout container;
    private OnChangeListener onChangeListener;
    /**
     * False until a strip is started for the current preview image; both setPreviewImage overloads
     * reset it to force a rebuild on the next show.
     */
    private boolean loaded = false;
    /**
     * Slide state, set true by show and false by hide as their animations start.
     */
    private boolean visible = false;
    private LoadImageEffectsTask loadImageEffectsTask;
    private ImageEffects.Effect currentEffect = ImageEffects.Effect.NONE;

    public ImageEffectsLayout(Context context) {
        super(context);
        init(context);
    }

    public ImageEffectsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageEffectsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ImageEffectsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private class LoadImageEffectsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Bitmap baseImage;

            // Without a preview image a bundled drawable is the source, so the strip can be built
            // before any picture is chosen.
            if (previewImage != null)
                baseImage = BitmapUtils.cropCenter(previewImage);
            else
                baseImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_image_effect);

            ImageEffects.Effect[] effects = ImageEffects.Effect.values();

            LayoutInflater inflater = LayoutInflater.from(context);

            for (final ImageEffects.Effect effect : effects) {
                // Inflated with no parent; the posted runnable attaches it to container.
                final View v = inflater.inflate(R.layout.image_effects_preview, null);

                // This local shadows the field and holds the thumbnail with this effect applied.
                final Bitmap previewImage = ImageEffects.apply(context, baseImage, effect);

                // Views must be attached on the UI thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A task replaced by a newer one adds nothing more.
                        if (isCancelled())
                            return;

                        v.setClickable(true);
                        // setSelectedImageEffect compares this tag to currentEffect to pick the
                        // highlighted thumbnail.
                        v.setTag(effect);
                        v.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ImageEffects.Effect oldEffect = currentEffect;
                                currentEffect = effect;

                                if (onChangeListener != null)
                                    onChangeListener.onChange(oldEffect, currentEffect);

                                setSelectedImageEffect();

                                hide();
                            }
                        });

                        ImageView imageView = v.findViewById(R.id.ImageView);
                        imageView.setImageBitmap(previewImage);

                        container.addView(v);
                    }
                });
            }

            return null;
        }

        /**
         * Runs on the UI thread and highlights currentEffect among the thumbnails added so far.
         */
        @Override
        protected void onPostExecute(Void result) {
            setSelectedImageEffect();
        }
    }

    private void init(Context context) {
        this.context = context;

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);

        setVisibility(View.GONE);
        // ARGB value: black at alpha 0x99, about 60% opaque, behind the thumbnails.
        setBackgroundColor(0x99000000);
        addView(container);
    }

    /**
     * Returns at once when already hidden; visible is cleared before the slide-out starts, and the
     * strip becomes GONE when that animation ends.
     */
    public void hide() {
        if (!this.visible)
            return;

        this.visible = false;

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.image_effects_menu_slide_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        startAnimation(animation);
    }

    /**
     * Acts as a toggle: a call while visible hides the strip instead.
     */
    public void show() {
        if (this.visible) {
            this.hide();
            return;
        }

        setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.image_effects_menu_slide_in);

        startAnimation(animation);

        if (!this.loaded) {
            // cancel(false) lets a running task finish its loop, but its posted runnables see
            // isCancelled and add nothing, so the emptied container gets only the new task's
            // thumbnails.
            if (this.loadImageEffectsTask != null)
                this.loadImageEffectsTask.cancel(false);
            this.container.removeAllViews();

            this.loadImageEffectsTask = new LoadImageEffectsTask();
            this.loadImageEffectsTask.execute();
        } else {
            setSelectedImageEffect();
        }

        // Set before the task finishes, so showing again while it runs does not start another one.
        this.loaded = true;
        this.visible = true;
    }

    /**
     * Tags are enum constants, so == identifies the chosen thumbnail; it gets the colorPrimary
     * border and the rest a transparent one.
     */
    private void setSelectedImageEffect() {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View v = this.container.getChildAt(i);

            if (v.getTag() == this.currentEffect)
                v.findViewById(R.id.RLImageBorder).setBackgroundResource(R.color.colorPrimary);
            else
                v.findViewById(R.id.RLImageBorder).setBackgroundColor(0x00ffffff);
        }
    }

    public Bitmap getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(Bitmap previewImage) {
        // A null bitmap is ignored and the previous source is kept.
        if (previewImage == null)
            return;

        this.previewImage = BitmapUtils.getScaledBitmap(previewImage, 0, PREVIEW_IMAGE_SIZE);

        this.loaded = false;
    }

    public void setPreviewImage(String filePath) {
        this.previewImage = BitmapUtils.getBitmap(filePath, 0, PREVIEW_IMAGE_SIZE);

        this.loaded = false;
    }

    public OnChangeListener getOnChangeListener() {
        return onChangeListener;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public ImageEffects.Effect getCurrentEffect() {
        return currentEffect;
    }

    /**
     * Only stores the effect; the highlight follows on the next show of a built strip or the next
     * click.
     */
    public void setCurrentEffect(ImageEffects.Effect currentEffect) {
        this.currentEffect = currentEffect;
    }
}
