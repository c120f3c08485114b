/*
 * Shows a panel that slides down from above its parent, over a dimming overlay, holding either an
 * inflated custom layout or a built message: a spinner, text, or text with one or two buttons.
 * show builds the content, sets shown and makes the view visible, then posts the slide-in and
 * overlay fade-in so they use the measured height; hide clears shown and posts the reverse
 * animations. OnHiddenListener reads the shared shown flag when a hiding animation ends, so a show
 * called during a hide keeps the dialog on screen. Button clicks pass TARGET_POSITIVE or
 * TARGET_NEGATIVE to a one-shot OnClickListener, whose true return keeps the dialog open.
 */
package com.pelmerio.mypicturepuzzle.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.mypicturepuzzle.R;

public class FrameDialog extends LinearLayout {

    public static final int TARGET_POSITIVE = 1;
    public static final int TARGET_NEGATIVE = -1;

    public enum ContentType {
        CUSTOM,
        PRELOADER,
        MSG_ALERT,
        MSG_CONFIRM
    }

    public interface OnClickListener {
        /**
         * Return true to keep the dialog shown after the click; false lets the button hide it.
         */
        boolean onClick(int target);
    }

    private Context context;
    /**
     * True from show until hide; read by isShown, toggleShow and OnHiddenListener.
     */
    private boolean shown = false;
    private boolean showIcon = true;
    private boolean hideOnTouchOut = false;
    private int layoutResId = 0;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * Cleared after the first button click it handles, so it must be set again before each message
     * that needs one.
     */
    private OnClickListener onClickListener;
    /**
     * Dimming view shared by the dialogs in one FrameLayout parent; found or created on show, or
     * given through setViewOverlay.
     */
    private View vOverlay;
    private TextView textView;
    /**
     * Row holding the buttons, emptied and refilled on each alert or confirm.
     */
    private LinearLayout linearLayout;
    private Button positiveButton;
    private Button negativeButton;
    private ProgressBar progressBar;
    private View contentView;

    public FrameDialog(Context context) {
        super(context);
        this.context = context;
        init(null);
    }

    public FrameDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public FrameDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        textView = new TextView(new ContextThemeWrapper(context, R.style.FrameDialogSmallText), null, 0);

        linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(HORIZONTAL);

        // Out of view until shown.
        setVisibility(INVISIBLE);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameDialog);

            // The custom layout; 0 means none, and then createContentView inflates nothing.
            layoutResId = a.getResourceId(R.styleable.FrameDialog_fdContentLayout, 0);

            // Defaults to true, which inflates the custom layout right away.
            if (a.getBoolean(R.styleable.FrameDialog_fdCreateContent, true)) {
                createContentView();
            }

            a.recycle();
        }
    }

    public boolean isHideOnTouchOut() {
        return this.hideOnTouchOut;
    }

    public void setHideOnTouchOut(boolean hideOnTouchOut) {
        this.hideOnTouchOut = hideOnTouchOut;
    }

    public OnClickListener getOnClickListener() {
        return this.onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setViewOverlay(View vOverlay) {
        this.vOverlay = vOverlay;
    }

    public String getPositiveButtonText() {
        return this.positiveButtonText;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public String getNegativeButtonText() {
        return this.negativeButtonText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public boolean isShowIcon() {
        return this.showIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    /**
     * Expects vOverlay to be set by setViewOverlay or createViewOverlay; fades it from clear to
     * 60% opacity over 450 ms and holds that.
     */
    public void showViewOverlay() {
        AlphaAnimation animation = new AlphaAnimation(0, 0.6f);
        animation.setFillAfter(true);
        animation.setDuration(450);

        this.vOverlay.setVisibility(VISIBLE);
        this.vOverlay.startAnimation(animation);
    }

    public void hideViewOverlay() {
        AlphaAnimation animation = new AlphaAnimation(0.6f, 0);
        // Fill-after keeps the overlay faded out until the listener takes it out of view.
        animation.setFillAfter(true);
        animation.setDuration(400);
        // The listener sets the overlay GONE once the 400 ms fade ends, unless the dialog was
        // shown again meanwhile.
        animation.setAnimationListener(new OnHiddenListener(this.vOverlay, GONE));

        this.vOverlay.startAnimation(animation);
    }

    /**
     * Does nothing once an overlay is known or when the parent is not a FrameLayout; otherwise it
     * reuses a sibling tagged fdViewOverlay, so dialogs sharing a parent share one overlay.
     */
    private void createViewOverlay() {
        if (this.vOverlay != null) return;

        ViewParent viewParent = this.getParent();
        if (!(viewParent instanceof FrameLayout)) return;

        FrameLayout frameLayout = (FrameLayout) viewParent;

        this.vOverlay = frameLayout.findViewWithTag("fdViewOverlay");
        if (this.vOverlay != null) return;

        this.vOverlay = new View(new ContextThemeWrapper(this.context, R.style.FrameDialogOverlay), null, 0);
        // Being clickable, the overlay catches touches that miss the dialog; they hide it only
        // when hideOnTouchOut is set.
        this.vOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hideOnTouchOut) {
                    hide();
                }
            }
        });
        this.vOverlay.setTag("fdViewOverlay");

        // A FrameLayout draws later children on top, so inserting at the first FrameDialog's index
        // puts the overlay under every dialog but over the views before them; this dialog is
        // itself a child, so the loop finds one.
        int index = 0;

        // Place the overlay directly below the first dialog in the parent
        while (index < frameLayout.getChildCount()) {
            if (frameLayout.getChildAt(index) instanceof FrameDialog) {
                frameLayout.addView(this.vOverlay, index);
                break;
            }

            ++index;
        }
    }

    public boolean isShown() {
        return this.shown;
    }

    public void toggleShow() {
        if (this.shown) this.hide();
        else this.show();
    }

    /**
     * Inflates at most once and only with a layout id; later calls return the cached view, put
     * back in place of a message shown meanwhile.
     */
    public View createContentView() {
        if (this.contentView == null && layoutResId != 0) {
            this.contentView = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        }
        if (this.contentView != null && this.contentView.getParent() == null) {
            this.removeAllViews();

            this.addView(this.contentView);
        }

        return this.contentView;
    }

    /**
     * text is read only for non-custom types, which is why show() can pass null with CUSTOM.
     */
    public void show(String text, ContentType contentType) {
        this.createViewOverlay();

        if (contentType == ContentType.CUSTOM) {
            this.createContentView();
        } else {
            // Message types rebuild the children from scratch, dropping the custom view until
            // createContentView adds it back.
            this.removeAllViews();

            int preloaderSize = (int) this.context.getResources().getDimension(R.dimen.preloader_spinner_size);
            // Stays 0 for PRELOADER, which clears the top icon when showIcon is set.
            int icon = 0;

            if (contentType == ContentType.PRELOADER) {
                // The spinner is built once and reused by later preloader messages.
                if (this.progressBar == null) {
                    this.progressBar = new ProgressBar(this.context);
                    this.progressBar.setIndeterminate(true);

                    Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.progress_bar_indeterminate);
                    this.progressBar.setIndeterminateDrawable(drawable);
                }

                this.addView(this.progressBar, new LayoutParams(preloaderSize, preloaderSize));

                ((AnimationDrawable) this.progressBar.getIndeterminateDrawable()).start();
            }

            // Treated as HTML only when both angle brackets appear: "<b>Done</b>" is parsed, while
            // "a > b" is set as plain text.
            if (text.contains("<") && text.contains(">")) {
                this.textView.setText(Html.fromHtml(text));
            } else {
                this.textView.setText(text);
            }
            this.addView(this.textView);

            if (contentType == ContentType.MSG_ALERT || contentType == ContentType.MSG_CONFIRM) {
                if (this.positiveButton == null) {
                    this.positiveButton = new Button(new ContextThemeWrapper(this.context, R.style.FrameDialogButton2), null, 0);
                }
                this.positiveButton.setText(this.positiveButtonText != null ? this.positiveButtonText : this.context.getString(R.string.ok));
                // The listener field is read at click time, so one set after show still applies,
                // and this click consumes it.
                this.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean preventHide = false;

                        if (onClickListener != null) {
                            preventHide = onClickListener.onClick(TARGET_POSITIVE);

                            onClickListener = null;
                        }

                        if (!preventHide) {
                            hide();
                        }
                    }
                });

                // Emptied first because the same row and buttons are reused between messages;
                // otherwise a negative button from an earlier confirm would stay next to an
                // alert's button.
                this.linearLayout.removeAllViews();
                this.linearLayout.addView(this.positiveButton);

                if (contentType == ContentType.MSG_CONFIRM) {
                    icon = R.drawable.question;

                    if (this.negativeButton == null) {
                        this.negativeButton = new Button(new ContextThemeWrapper(this.context, R.style.FrameDialogButton2), null, 0);
                    }
                    this.negativeButton.setText(this.negativeButtonText != null ? this.negativeButtonText : this.context.getString(R.string.cancel));
                    this.negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean preventHide = false;

                            if (onClickListener != null) {
                                preventHide = onClickListener.onClick(TARGET_NEGATIVE);

                                onClickListener = null;
                            }

                            if (!preventHide) {
                                hide();
                            }
                        }
                    });

                    this.linearLayout.addView(this.negativeButton);
                } else {
                    icon = R.drawable.warning;
                }

                this.addView(this.linearLayout);
            }

            // A 0 icon removes the top drawable; when showIcon is false the drawable from an
            // earlier show is left as it was.
            if (this.showIcon) {
                this.textView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            }
        }

        // Set before the posted animation, so a hide animation still running finds shown true at
        // its end and leaves the dialog visible.
        this.shown = true;
        setVisibility(VISIBLE);

        // Posted so layout has run and getHeight reflects the new content.
        this.post(new Runnable() {
            @Override
            public void run() {
                // Offset that starts the panel fully above the parent's top: with height 300 and
                // top 40 it starts 340 px up and slides to 1 px below its place in 350 ms.
                int dialogHeight = getHeight() + getTop();

                showViewOverlay();

                TranslateAnimation animation = new TranslateAnimation(1f, 0f, -dialogHeight, 1f);
                animation.setFillAfter(true);
                animation.setDuration(350);

                startAnimation(animation);
            }
        });
    }

    /**
     * Shows the custom layout only.
     */
    public void show() {
        this.show(null, ContentType.CUSTOM);
    }

    /**
     * Takes the view out of view when a hiding animation ends, unless the dialog was shown again,
     * and drops the animation, which would otherwise keep a hidden view taking touches.
     */
    private class OnHiddenListener implements Animation.AnimationListener {
        private final View view;
        private final int visibility;

        OnHiddenListener(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!shown) {
                view.setVisibility(visibility);
                view.clearAnimation();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /**
     * shown is cleared at once, so isShown and toggleShow report hidden while the slide-out still
     * plays.
     */
    public void hide() {
        this.shown = false;

        this.post(new Runnable() {
            @Override
            public void run() {
                int dialogHeight = getHeight() + getTop();

                hideViewOverlay();

                // Reverse of the show slide: the panel ends dialogHeight above its place, and the
                // listener then makes it INVISIBLE unless shown again.
                TranslateAnimation animation = new TranslateAnimation(1f, 0f, 1f, -dialogHeight);
                animation.setFillAfter(true);
                animation.setDuration(350);
                animation.setAnimationListener(new OnHiddenListener(FrameDialog.this, INVISIBLE));

                startAnimation(animation);
            }
        });
    }
}
