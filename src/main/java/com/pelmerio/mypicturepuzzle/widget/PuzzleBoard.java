/*
 * Turns a loaded picture into a jigsaw puzzle that the user solves by dragging pieces inside this
 * view. setSource loads the picture, and updatePictureBitmap fits it, centred, into pictureRect.
 * play calls buildPieces to cut that rectangle into a grid of pieces with random tabs, each
 * rendered once into its own bitmap, then AnimationPieces scatters them. Touches drag the topmost
 * draggable piece; on release checkPiecePosition snaps it home if it is close enough, and reindex
 * reorders drawing and detects completion. The state field gates drawing and input, and restore
 * and toJSONArray save and reload the pieces as JSON.
 */
package com.pelmerio.mypicturepuzzle.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.pelmerio.globallib.util.BitmapUtils;
import com.pelmerio.imageeffects.ImageEffects;
import com.pelmerio.mypicturepuzzle.PictureGalleryActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleBoard extends View {

    /**
     * Passed as the height argument, with 0 as the width argument, whenever makePictureBitmap
     * loads the source picture.
     */
    public static final short PICTURE_BITMAP_SIZE = 640;
    public static final int FRAME_BACKGROUND_COLOR = 0x88aa3f05;
    public static final int PIECE_STROKE_COLOR = 0xffa53a05;
    /**
     * Milliseconds that play() shows the assembled picture before the pieces scatter.
     */
    public static final int PLAY_DELAY = 900;

    private String source;
    private Paint paint;
    private RectF pictureRect;
    private RectF rect;
    private Path path;

    /**
     * Grid size; set both before play() or restore(), which size the pieces array and the cell
     * geometry from them.
     */
    private int horizontalPieces = 4;
    private int verticalPieces = 4;
    private float viewWidth;
    private float viewHeight;
    /**
     * Size of one grid cell without tabs; also the hit box in getPieceByPoint and the drag clamp
     * in onTouchEvent.
     */
    private float pieceWidth;
    private float pieceHeight;
    /**
     * One dp in pixels; each piece bitmap is this much larger than its cell and tabs so the
     * outline fits.
     */
    private float pieceStrokeSize;
    /**
     * After reindex the array is sorted by sortIndex, so drawing in array order paints the last
     * element on top.
     */
    private Piece[] pieces;

    /**
     * The loaded picture before rotation and effect; updatePictureBitmap always starts again from
     * it, so repeated calls do not stack rotations or effects.
     */
    private Bitmap originPictureBitmap;
    private Bitmap pictureBitmap;

    /**
     * Depth of a tab: a quarter of the cell width and height.
     */
    private float extraWidth;
    private float extraHeight;

    private EmbossMaskFilter embossMaskfilter;
    private View.OnTouchListener onTouchListener;
    private OnPieceSolvedListener onPieceSolvedListener;
    private OnPieceMovedListener onPieceMovedListener;

    /**
     * Snap tolerance, one third of the larger cell side: for 150x120 cells it is 50, so a piece
     * dropped within 50 px of its home on both axes snaps in.
     */
    private float gap;

    private int imageRotation = 0;
    private ImageEffects.Effect imageEffect = ImageEffects.Effect.NONE;

    public enum State {
        NONE,
        LOADING,
        ANIMATING,
        PLAYING,
        FINISHED
    }

    /**
     * NONE shows the plain picture, LOADING draws nothing, and touches are handled only in
     * PLAYING.
     */
    private State state;

    public PuzzleBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // These flags are declared further down but set here so both toggles start off.
        this.showPreviewImage = false;
        this.showPieceGuide = false;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pictureRect = new RectF();
        this.rect = new RectF();
        this.path = new Path();
        this.state = State.NONE;

        // Stroke width and emboss blur radius come from dp values, so they keep the same physical
        // size at any screen density.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.pieceStrokeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        // The emboss takes light direction (1,1,1), ambient 0.7, specular 3 and a 2 dp blur, which
        // gives each piece a raised edge.
        this.embossMaskfilter = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.7f, 3, radius);
    }

    public PuzzleBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleBoard(Context context) {
        this(context, null);
    }

    /**
     * Reads the current view size, so it only works after layout; it returns false while width or
     * height is 0 or when the picture cannot be loaded.
     */
    public boolean setSource(String src) {
        this.source = src;
        viewWidth = getWidth();
        viewHeight = getHeight();
        return makePictureBitmap();
    }

    public Bitmap getPictureBitmap() {
        return this.pictureBitmap;
    }

    public OnPieceSolvedListener getOnPieceSolvedListener() {
        return onPieceSolvedListener;
    }

    public void setOnPieceSolvedListener(OnPieceSolvedListener onPieceSolvedListener) {
        this.onPieceSolvedListener = onPieceSolvedListener;
    }

    public OnPieceMovedListener getOnPieceMovedListener() {
        return onPieceMovedListener;
    }

    public void setOnPieceMovedListener(OnPieceMovedListener onPieceMovedListener) {
        this.onPieceMovedListener = onPieceMovedListener;
    }

    /**
     * Renders the whole view into an RGB_565 bitmap, which has no alpha, then crops it to
     * pictureRect, so the result holds only the puzzle area.
     */
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        draw(new Canvas(bitmap));
        return Bitmap.createBitmap(bitmap,
                (int) pictureRect.left,
                (int) pictureRect.top,
                (int) pictureRect.width(),
                (int) pictureRect.height()
        );
    }

    /**
     * Works only in PLAYING. It picks a random unsolved piece and sets ANIMATING so touches are
     * ignored. reindex raises the piece on top, and after 500 ms the piece glides home. With no
     * unsolved pieces nothing changes.
     */
    public void randomSolve() {
        if (state != State.PLAYING) {
            return;
        }
        ArrayList<Piece> unsolvedPieces = new ArrayList<>();
        for (Piece piece : pieces) {
            if (piece.solved == false) {
                unsolvedPieces.add(piece);
            }
        }
        if (unsolvedPieces.size() > 0) {
            state = State.ANIMATING;
            // The int cast floors random*size into 0..size-1; for example, with 3 unsolved pieces
            // and a random value of 0.7 it picks index 2.
            currentPiece = unsolvedPieces.get((int) (Math.random() * unsolvedPieces.size()));
            reindex();
            invalidate();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    postOnAnimation(new AnimationRandomSolve());
                }
            }, 500);
        }
    }

    /**
     * Moves currentPiece from where it was at construction to its home over 450 ms, one step per
     * animation frame.
     */
    private class AnimationRandomSolve implements Runnable {

        private long startTime;
        private float startX;
        private float startY;
        private final DecelerateInterpolator interpolator;

        public AnimationRandomSolve() {
            this.startTime = 0;
            this.interpolator = new DecelerateInterpolator();
            // Without a piece there is nothing to move, so the board goes back to PLAYING.
            if (currentPiece == null) {
                state = State.PLAYING;
            } else {
                startX = currentPiece.x;
                startY = currentPiece.y;
                startTime = System.currentTimeMillis();
            }
        }

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            final float DURATION = 450;
            // The elapsed fraction is clamped to 1; at 225 ms it is 0.5, which the default
            // decelerate curve 1-(1-t)^2 turns into 0.75 of the distance.
            float value = Math.min(1, (time - startTime) / DURATION);
            float output = interpolator.getInterpolation(value);
            currentPiece.x = startX + ((currentPiece.originX - startX) * output);
            currentPiece.y = startY + ((currentPiece.originY - startY) * output);
            invalidate();
            // Reposts itself while time remains; the last frame sets the exact home position so
            // float steps leave no offset.
            if (time - startTime <= DURATION) {
                postOnAnimation(this);
            } else {
                currentPiece.x = currentPiece.originX;
                currentPiece.y = currentPiece.originY;
                // A solved piece can no longer be dragged, and reindex gives it sortIndex -1 so it
                // draws beneath the unsolved pieces.
                currentPiece.solved = true;
                currentPiece.draggable = false;
                state = State.PLAYING;
                if (onPieceSolvedListener != null) {
                    onPieceSolvedListener.onPieceSolved(currentPiece);
                }
                // reindex may switch state to FINISHED when this was the last piece, which
                // overrides the PLAYING set above.
                reindex();
                invalidate();
                if (onPieceMovedListener != null) {
                    onPieceMovedListener.onPieceMoved(currentPiece);
                }
            }
        }
    }

    /**
     * Writes a closed outline into the shared path field, clockwise from the cell's top-left
     * corner (x,y). On each inner edge a value of 1 bulges outward by extraWidth or extraHeight
     * and 0 indents inward; edges on the border of the grid stay straight. Each call overwrites
     * path, so use it before the next call.
     */
    private void createPiecePath(Piece piece, float x, float y) {
        // GuideX and GuideY: Separate the sides into parts to draw the lines easily
        final float GuideX = pieceWidth / 2;
        // The tab starts and ends at Guide plus or minus half the tab size: for a 160 px cell with
        // extraWidth 40, the top tab spans x+60 to x+100 and, when up is 1, peaks at y-40.
        final float GuideY = pieceHeight / 2;
        final float GuideExJoin = extraWidth / 2;
        final float GuideEyJoin = extraHeight / 2;

        path.reset();
        path.moveTo(x, y);
        // Top edge: only rows below the first get a tab.
        if (piece.vIndex != 0) {
            path.lineTo(x + GuideX - GuideExJoin, y);
            if (piece.up == 1) {
                path.quadTo(x + extraWidth, y - extraHeight, x + GuideX, y - extraHeight);
                path.quadTo(x + pieceWidth - extraWidth, y - extraHeight, x + GuideX + GuideExJoin, y);
            } else {
                path.quadTo(x + extraWidth, y + extraHeight, x + GuideX, y + extraHeight);
                path.quadTo(x + pieceWidth - extraWidth, y + extraHeight, x + GuideX + GuideExJoin, y);
            }
        }

        // Side top right
        path.lineTo(x + pieceWidth, y);
        // Right edge: only columns before the last get a tab.
        if (piece.hIndex < horizontalPieces - 1) {
            path.lineTo(x + pieceWidth, y + GuideY - GuideEyJoin);
            if (piece.right == 1) {
                path.quadTo(x + pieceWidth + extraWidth, y + extraHeight, x + pieceWidth + extraWidth, y + GuideY);
                path.quadTo(x + pieceWidth + extraWidth, y + pieceHeight - extraHeight, x + pieceWidth, y + GuideY + GuideEyJoin);
            } else {
                path.quadTo(x + pieceWidth - extraWidth, y + extraHeight, x + pieceWidth - extraWidth, y + GuideY);
                path.quadTo(x + pieceWidth - extraWidth, y + pieceHeight - extraHeight, x + pieceWidth, y + GuideY + GuideEyJoin);
            }
        }

        // Side bottom right
        path.lineTo(x + pieceWidth, y + pieceHeight);
        // Bottom edge: only rows above the last get a tab.
        if (piece.vIndex != verticalPieces - 1) {
            path.lineTo(x + GuideX + GuideExJoin, y + pieceHeight);
            if (piece.down == 1) {
                path.quadTo(x + pieceWidth - extraWidth, y + pieceHeight + extraHeight, x + GuideX, y + pieceHeight + extraHeight);
                path.quadTo(x + extraWidth, y + pieceHeight + extraHeight, x + GuideX - GuideExJoin, y + pieceHeight);
            } else {
                path.quadTo(x + pieceWidth - extraWidth, y + pieceHeight - extraHeight, x + GuideX, y + pieceHeight - extraHeight);
                path.quadTo(x + extraWidth, y + pieceHeight - extraHeight, x + GuideX - GuideExJoin, y + pieceHeight);
            }
        }

        // Side bottom left
        path.lineTo(x, y + pieceHeight);
        // Left edge: only columns after the first get a tab.
        if (piece.hIndex != 0) {
            path.lineTo(x, y + GuideY + GuideEyJoin);
            if (piece.left == 1) {
                path.quadTo(x - extraWidth, y + pieceHeight - extraHeight, x - extraWidth, y + GuideY);
                path.quadTo(x - extraWidth, y + extraHeight, x, y + GuideY - GuideEyJoin);
            } else {
                path.quadTo(x + extraWidth, y + pieceHeight - extraHeight, x + extraWidth, y + GuideY);
                path.quadTo(x + extraWidth, y + extraHeight, x, y + GuideY - GuideEyJoin);
            }
        }

        path.close();
    }

    /**
     * In hint mode it strokes the outline at the home position, and only when the guide is on.
     * Otherwise it draws the cached bitmap.
     */
    private void drawPiece(Piece piece, Canvas canvas, boolean hintMode) {
        if (hintMode) {
            if (this.showPieceGuide) {
                createPiecePath(piece, piece.originX, piece.originY);
                paint.setStrokeWidth(pieceStrokeSize);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(PIECE_STROKE_COLOR);
                canvas.drawPath(path, paint);
            }
        } else {
            // The bitmap has a margin for the stroke and any left or top tab, so subtracting the
            // offsets puts the cell corner at (x,y).
            canvas.drawBitmap(piece.bitmap, piece.x - piece.offsetX, piece.y - piece.offsetY, null);
        }
    }

    /**
     * Draws the frame behind the pieces: a faint preview or a fill colour, then hint outlines and
     * a border at twice the stroke width.
     */
    public void drawBackgroundImage(Canvas canvas) {
        rect.set(pictureRect.left, pictureRect.top, pictureRect.left + pictureRect.width(), pictureRect.top + pictureRect.height());
        if (this.showPreviewImage) {
            // 102 of 255 is about 40% opacity; afterwards the shared paint is reset to full
            // opacity for later drawing.
            paint.setAlpha(102);
            canvas.drawBitmap(pictureBitmap, null, pictureRect, paint);
            paint.setAlpha(255);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(FRAME_BACKGROUND_COLOR);
            canvas.drawRect(rect, paint);
        }
        for (Piece piece : pieces) {
            drawPiece(piece, canvas, true);
        }
        paint.setStyle(Paint.Style.STROKE);
        // The border is twice the stroke width; the stroke width is then reset so later uses of
        // the shared paint start at one stroke.
        paint.setStrokeWidth(pieceStrokeSize * 2);
        paint.setColor(PIECE_STROKE_COLOR);
        canvas.drawRect(rect, paint);
        paint.setStrokeWidth(pieceStrokeSize);
    }

    private boolean showPreviewImage;

    /**
     * Uses postInvalidate, so it may be called off the UI thread; setShowPieceGuide below does not
     * redraw and shows its change at the next draw.
     */
    public void setShowPreviewImage(boolean show) {
        this.showPreviewImage = show;
        postInvalidate();
    }

    private boolean showPieceGuide;

    public boolean isShowPieceGuide() {
        return showPieceGuide;
    }

    public void setShowPieceGuide(boolean show) {
        this.showPieceGuide = show;
    }

    /**
     * Scatters every piece from its home to a random spot over 450 ms, then sets PLAYING so
     * dragging can start.
     */
    private class AnimationPieces implements Runnable {

        private long startTime;
        private final DecelerateInterpolator interpolator;
        public final static float DURATION = 450;

        public AnimationPieces() {
            this.startTime = 0;
            this.interpolator = new DecelerateInterpolator();
            for (Piece piece : pieces) {
                // Targets are floored values in [0, view size minus cell size), so the cell area
                // stays inside the view; for viewWidth 1080 and pieceWidth 200, x ranges over
                // 0..879.
                piece.animateX = (float) Math.floor(Math.random() * (viewWidth - pieceWidth));
                piece.animateY = (float) Math.floor(Math.random() * (viewHeight - pieceHeight));
            }
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            long elapsedTime = time - startTime;
            float value = Math.min(1, elapsedTime / DURATION);
            float output = this.interpolator.getInterpolation(value);
            for (Piece piece : pieces) {
                piece.x = piece.originX + ((piece.animateX - piece.originX) * output);
                piece.y = piece.originY + ((piece.animateY - piece.originY) * output);
            }
            invalidate();
            // Keeps posting frames until the duration has passed; the frame after it leaves output
            // at 1, so every piece ends at its target.
            if (elapsedTime <= DURATION) {
                postOnAnimation(this);
            } else {
                state = State.PLAYING;
            }
        }
    }

    /**
     * Needs pictureRect from updatePictureBitmap. It shows the pieces at home for PLAY_DELAY ms,
     * then starts the scatter; state stays ANIMATING until that ends.
     */
    public void play() {
        state = State.ANIMATING;
        buildPieces();
        invalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                postOnAnimation(new AnimationPieces());
            }
        }, PLAY_DELAY);
    }

    /**
     * Recomputes cell geometry from the current pictureRect and grid, then rebuilds each piece
     * from the saved absolute positions and regenerates its bitmap from the current picture. So
     * setSource must already have loaded the picture at the same view size and grid.
     */
    public void restore(JSONArray piecesArray) {
        pieceWidth = pictureRect.width() / horizontalPieces;
        pieceHeight = pictureRect.height() / verticalPieces;
        gap = Math.max(pieceWidth, pieceHeight) / 3;
        extraWidth = pieceWidth / 4;
        extraHeight = pieceHeight / 4;
        pieces = new Piece[horizontalPieces * verticalPieces];
        // Each object is parsed in its own try, so an error in one is printed and the loop moves
        // on to the next; keys match Piece.toJSONObject.
        for (int i = 0; i < piecesArray.length(); i++) {
            try {
                JSONObject pieceObj = piecesArray.getJSONObject(i);
                Piece piece = new Piece();
                piece.width = (float) pieceObj.getDouble("width");
                piece.height = (float) pieceObj.getDouble("height");
                piece.x = (float) pieceObj.getDouble("x");
                piece.y = (float) pieceObj.getDouble("y");
                piece.originX = (float) pieceObj.getDouble("originX");
                piece.originY = (float) pieceObj.getDouble("originY");
                piece.offsetX = (float) pieceObj.getDouble("offsetX");
                piece.offsetY = (float) pieceObj.getDouble("offsetY");
                piece.hIndex = pieceObj.getInt("hIndex");
                piece.vIndex = pieceObj.getInt("vIndex");
                piece.number = pieceObj.getInt("number");
                piece.sortIndex = pieceObj.getInt("sortIndex");
                piece.right = pieceObj.getInt("right");
                piece.down = pieceObj.getInt("down");
                piece.left = pieceObj.getInt("left");
                piece.up = pieceObj.getInt("up");
                piece.solved = pieceObj.getBoolean("solved");
                piece.draggable = pieceObj.getBoolean("draggable");
                createPieceBitmap(piece);
                pieces[i] = piece;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A restored board goes straight to PLAYING with no scatter animation.
        state = State.PLAYING;
        postInvalidate();
    }

    /**
     * Computed from the grid settings, not from the pieces array.
     */
    public int getPieceCount() {
        return horizontalPieces * verticalPieces;
    }

    public Piece[] getPieces() {
        return pieces;
    }

    /**
     * Writes pieces in current array order, which is draw order after reindex, along with each
     * sortIndex.
     */
    public JSONArray toJSONArray() {
        JSONArray piecesArray = new JSONArray();
        for (Piece piece : pieces) {
            piecesArray.put(piece.toJSONObject());
        }
        return piecesArray;
    }

    public int getSolvedCount() {
        int solved = 0;
        for (Piece piece : pieces) {
            if (piece.solved) {
                solved++;
            }
        }
        return solved;
    }

    /**
     * Lets callers set LOADING to suppress drawing, or any other state, without side effects.
     */
    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;

    }

    public int getHorizontalPieces() {
        return horizontalPieces;
    }

    public void setHorizontalPieces(int horizontalPieces) {
        this.horizontalPieces = horizontalPieces;
    }

    public int getVerticalPieces() {
        return verticalPieces;
    }

    public void setVerticalPieces(int verticalPieces) {
        this.verticalPieces = verticalPieces;
    }

    public int getImageRotation() {
        return imageRotation;
    }

    /**
     * Stored only; it is applied, negated, the next time updatePictureBitmap runs.
     */
    public void setImageRotation(int rotation) {
        imageRotation = rotation;
    }

    public ImageEffects.Effect getImageEffect() {
        return imageEffect;
    }

    public void setImageEffect(ImageEffects.Effect imageEffect) {
        this.imageEffect = imageEffect;
    }

    /**
     * Shares the view's lock with onDraw, so the two cannot run at once on this view. It does
     * nothing before a picture is loaded. It does not rebuild existing piece bitmaps; buildPieces
     * or restore must run after it for the pieces to change.
     */
    public synchronized void updatePictureBitmap() {
        if (originPictureBitmap != null) {
            pictureBitmap = originPictureBitmap;
            if (imageRotation != 0) {
                int width = originPictureBitmap.getWidth();
                int height = pictureBitmap.getHeight();
                pictureBitmap = BitmapUtils.rotateImage(pictureBitmap, -imageRotation);
                // Se for paisagem, faz um corte reescalando a imagem
                if (width > height) {
                    // Only when the unrotated picture is wider than tall, the rotated image is
                    // rescaled with the original height as the height argument.
                    pictureBitmap = BitmapUtils.getScaledBitmap(pictureBitmap, 0, height);
                }
            }
            // A null or NONE effect leaves the picture unchanged.
            if (this.imageEffect != null && this.imageEffect != ImageEffects.Effect.NONE) {
                pictureBitmap = ImageEffects.apply(getContext(), pictureBitmap, this.imageEffect);
            }
            Resources resources = getResources();
            // The 10 dp margin keeps the picture from touching the view edges.
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            int[] scale;
            // symWidth is the width the picture would have if scaled to the full view height; for
            // a 1080x1600 view and a 640x480 picture it is about 2133, too wide, so the width
            // limit is passed instead.
            int oldWidth = pictureBitmap.getWidth();
            int oldHeight = pictureBitmap.getHeight();
            // Calculate the proportional width of the image in the view
            float symWidth = Math.round((viewHeight / oldHeight) * oldWidth);
            // if the image is bigger than the view, scale on the width, else scale on the height
            if (symWidth > (viewWidth - margin)) {
                scale = BitmapUtils.getScaledSize(oldWidth, oldHeight, (int) (viewWidth - margin), 0);
            } else {
                scale = BitmapUtils.getScaledSize(oldWidth, oldHeight, 0, (int) (viewHeight - margin));
            }
            // Centres the scaled picture: for a 1080 px view and a 1050 px wide picture, left is
            // 15.
            float left = (viewWidth - scale[0]) / 2;
            float top = (viewHeight - scale[1]) / 2;
            pictureRect.set(left, top, left + scale[0], top + scale[1]);
            postInvalidate();
        }
    }

    /**
     * Loads the source from assets when it has the asset prefix, and from a file path otherwise.
     * It keeps the result as originPictureBitmap, then fits it with updatePictureBitmap.
     */
    private boolean makePictureBitmap() {
        if (viewWidth == 0 || viewHeight == 0) {
            return false;
        }
        // If the picture is an asset, resample the asset image
        if (source.startsWith(PictureGalleryActivity.ASSET_PREFIX)) {
            // The prefix is stripped so the rest is used as the asset path.
            pictureBitmap = BitmapUtils.getScaledBitmap(getContext(),
                    source.replace(PictureGalleryActivity.ASSET_PREFIX, ""), 0, PICTURE_BITMAP_SIZE);
        } else {
            pictureBitmap = BitmapUtils.getScaledBitmap(source, 0, PICTURE_BITMAP_SIZE);
        }
        if (pictureBitmap == null) {
            return false;
        }
        // Saved before updatePictureBitmap replaces pictureBitmap with the rotated or filtered
        // copy.
        originPictureBitmap = pictureBitmap;
        updatePictureBitmap();
        return true;
    }

    /**
     * Paints one piece into its own bitmap: the outline is filled with the matching part of the
     * picture, embossed, then stroked.
     */
    private void createPieceBitmap(Piece piece) {
        piece.bitmap = Bitmap.createBitmap(
                (int) (piece.width + pieceStrokeSize),
                (int) (piece.height + pieceStrokeSize),
                Bitmap.Config.ARGB_8888
        );
        Canvas c = new Canvas(piece.bitmap);
        createPiecePath(piece, piece.offsetX, piece.offsetY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // CLAMP stretches edge pixels where a border piece's path reaches past the picture.
        BitmapShader shader = new BitmapShader(pictureBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Scales the picture to pictureRect size; the bitmap has its own coordinates, so
        // pictureRect.left and top play no part.
        matrix.setScale(pictureRect.width() / pictureBitmap.getWidth(), pictureRect.height() / pictureBitmap.getHeight());
        // Shifts the picture so the cell's corner falls at the offset; for pieceWidth 150, hIndex
        // 2 and offsetX 38.5, x is -261.5, so picture column 300 lands at bitmap x 38.5.
        float x = -(pieceWidth * piece.hIndex - piece.offsetX);
        float y = -(pieceHeight * piece.vIndex - piece.offsetY);
        matrix.postTranslate(x, y);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The emboss applies only to the fill; it and the shader are cleared so the outline is a
        // plain stroke.
        paint.setMaskFilter(embossMaskfilter);
        c.drawPath(path, paint);
        paint.setMaskFilter(null);
        paint.setShader(null);
        // The stroke is centred on the path, which is why the bitmap has a half-stroke offset and
        // one extra stroke of size.
        paint.setStrokeWidth(pieceStrokeSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(PIECE_STROKE_COLOR);
        c.drawPath(path, paint);
    }

    /**
     * Builds the pieces at their home positions in column-major order, so number is
     * column*verticalPieces + row + 1; in a 4x4 grid, column 1 row 2 is number 7.
     */
    public void buildPieces() {
        pieceWidth = pictureRect.width() / horizontalPieces;
        pieceHeight = pictureRect.height() / verticalPieces;
        gap = Math.max(pieceWidth, pieceHeight) / 3;
        // Half the stroke rounded, so the outline is not clipped at the bitmap edge; a 3 px stroke
        // gives 2.
        int offset = Math.round(pieceStrokeSize / 2);
        extraWidth = pieceWidth / 4;
        extraHeight = pieceHeight / 4;
        float pWidth, pHeight, x, y;
        int piecePosition = 0;
        pieces = new Piece[horizontalPieces * verticalPieces];
        // Indexed [column][row] so each piece can read the neighbours above and to the left.
        Piece[][] matrixPieces = new Piece[horizontalPieces][verticalPieces];
        for (int i = 0; i < horizontalPieces; i++) {
            for (int j = 0; j < verticalPieces; j++) {
                Piece piece = new Piece();
                x = pictureRect.left + (pieceWidth * i);
                y = pictureRect.top + (pieceHeight * j);
                piece.x = x;
                piece.y = y;
                piece.originX = x;
                piece.originY = y;
                piece.hIndex = i;
                piece.vIndex = j;
                piece.number = piecePosition + 1;
                piece.sortIndex = piecePosition;
                // Right and down tabs are random 0 or 1; up and left take the opposite of the
                // neighbour's matching edge, so a bulge always meets an indent. Those neighbours
                // exist because the loops reach lower indices first.
                piece.right = (int) Math.floor(Math.random() * 2);
                piece.down = (int) Math.floor(Math.random() * 2);
                if (j > 0) {
                    piece.up = (matrixPieces[i][j - 1].down == 0) ? 1 : 0;
                }
                if (i > 0) {
                    piece.left = (matrixPieces[i - 1][j].right == 0) ? 1 : 0;
                }
                matrixPieces[i][j] = piece;
                // The bitmap is the cell plus offset, plus extraWidth or extraHeight for each edge
                // that bulges outward.
                pWidth = pieceWidth + offset;
                pHeight = pieceHeight + offset;
                if (i < horizontalPieces - 1 && piece.right == 1) {
                    pWidth += extraWidth;
                }
                if (j < verticalPieces - 1 && piece.down == 1) {
                    pHeight += extraHeight;
                }
                // A bulge on the left or top pushes the drawing origin in by the tab size, so the
                // tab is not cut off.
                if (i > 0 && piece.left == 1) {
                    piece.offsetX = offset + extraWidth;
                    pWidth += extraWidth;
                }
                if (j > 0 && piece.up == 1) {
                    piece.offsetY = offset + extraHeight;
                    pHeight += extraHeight;
                }
                // Pieces without that bulge still have the constructor's 0 and get only the
                // half-stroke offset.
                if (piece.offsetX == 0) {
                    piece.offsetX = offset;
                }
                if (piece.offsetY == 0) {
                    piece.offsetY = offset;
                }
                // Pieces are stored as they are built, so sortIndex starts as the position in the
                // array.
                piece.width = pWidth;
                piece.height = pHeight;
                createPieceBitmap(piece);
                pieces[piecePosition] = piece;
                piecePosition++;
            }
        }
        invalidate();
    }

    /**
     * Exceptions while drawing are printed instead of thrown.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // LOADING draws nothing; NONE shows only the fitted picture, and the other states draw the
        // frame and then every piece in array order.
        if (state == State.LOADING) {
            return;
        }
        try {
            if (state == State.NONE) {
                if (pictureBitmap != null) {
                    canvas.drawBitmap(pictureBitmap, null, pictureRect, null);
                }
            } else {
                drawBackgroundImage(canvas);
                for (Piece piece : pieces) {
                    drawPiece(piece, canvas, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans from the end of the array, so the piece drawn on top wins; the hit box is the cell
     * rectangle at (x,y), with tabs excluded and strict bounds, and the result is null when
     * nothing is hit.
     */
    private Piece getPieceByPoint(float touchX, float touchY) {
        Piece selectedPiece = null;
        for (int i = pieces.length - 1; i >= 0; i--) {
            Piece piece = pieces[i];
            // For example, a piece at x=100 with pieceWidth 150 is hit for touches with 100 <
            // touchX < 250.
            if (touchX > piece.x && touchX < piece.x + pieceWidth && touchY > piece.y && touchY < piece.y + pieceHeight) {
                selectedPiece = piece;
                break;
            }
        }
        return selectedPiece;
    }

    /**
     * Drag state: currentPiece is the piece being dragged or auto-solved; startX and startY are
     * its position and prevTouchX and prevTouchY the finger position at ACTION_DOWN.
     */
    private boolean isTouchDown;
    private Piece currentPiece;
    private float startX;
    private float startY;
    private float prevTouchX;
    private float prevTouchY;

    /**
     * First, when a solved listener is set and every piece is solved, it switches to FINISHED and
     * reports completion. Then, if there is a current piece, solved pieces get -1, other pieces
     * count up in their current order, and an unsolved current piece gets a higher index than all
     * of them, so sorting puts it last and on top.
     */
    private void reindex() {
        if (onPieceSolvedListener != null) {
            if (getSolvedCount() >= pieces.length) {
                state = State.FINISHED;
                onPieceSolvedListener.onAllPiecesSolved();
            }
        }
        if (currentPiece == null) {
            return;
        }
        // Ordena a lista de peças ativas conforme a prioridade do campo 'sortIndex'
        // A peça que ficará por cima ficará por último
        int index = 0;
        // For example, with solved S, then A, B and current C: S is -1, A is 0, B is 1 and C is 3,
        // and the order becomes S, A, B, C.
        for (Piece piece : pieces) {
            if (piece.solved) {
                piece.sortIndex = -1;
            } else if (piece != currentPiece) {
                piece.sortIndex = index++;
            }
        }
        // Se a peça atual não estiver resolvida coloca ela por último
        if (!currentPiece.solved) {
            // The pre-increment skips one value, which does not matter because only the order
            // counts.
            currentPiece.sortIndex = ++index;
        }
        // Sorts in place with Piece.compareTo, in ascending sortIndex.
        Arrays.sort(pieces);
    }

    /**
     * Bounds are inclusive on both axes; a snapped piece is fixed in place, reported to the solved
     * listener and reordered.
     */
    private void checkPiecePosition(Piece piece) {
        // Verifica se a peça foi posicionada dentro da área GAP,
        // e posiciona ela no lugar correto
        if (piece.x >= piece.originX - gap &&
                piece.x <= piece.originX + gap &&
                piece.y >= piece.originY - gap &&
                piece.y <= piece.originY + gap) {
            // Setting the exact home position leaves no gap from the drop point.
            piece.x = piece.originX;
            piece.y = piece.originY;
            piece.draggable = false;
            piece.solved = true;
            if (onPieceSolvedListener != null) {
                onPieceSolvedListener.onPieceSolved(piece);
            }
            reindex();
        }
    }

    /**
     * Keeps the listener for onTouchEvent instead of registering it with View, so it is called for
     * every event, even outside PLAYING, and its return value is ignored.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        onTouchListener = l;
    }

    /**
     * The external listener sees each event first; the board then handles the event itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchListener != null) {
            onTouchListener.onTouch(this, event);
        }
        // Returning false on ACTION_DOWN means View sends no more events of that gesture, so none
        // arrive during animations.
        if (state != State.PLAYING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                prevTouchX = event.getX();
                prevTouchY = event.getY();
                // Only draggable pieces start a drag; solved pieces are not draggable, so touches
                // on them are ignored.
                currentPiece = getPieceByPoint(prevTouchX, prevTouchY);
                if (currentPiece != null && currentPiece.draggable) {
                    reindex();
                    startX = currentPiece.x;
                    startY = currentPiece.y;
                    isTouchDown = true;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The new position is the start position plus the finger's travel since
                // ACTION_DOWN, clamped to [0, view size minus cell size]. From start 100 with a
                // touch at 300, moving to 250 gives 50, and moving to 50 gives -150, clamped to 0.
                if (isTouchDown) {
                    float move;
                    // Calcula o quanto foi deslocado e soma ao valor inicial
                    move = startX + (event.getX() - prevTouchX);
                    if (move < 0) {
                        move = 0;
                    }
                    float newX = move > viewWidth - pieceWidth ?
                            viewWidth - pieceWidth : move;
                    move = startY + (event.getY() - prevTouchY);
                    if (move < 0) {
                        move = 0;
                    }
                    float newY = move > viewHeight - pieceHeight ?
                            viewHeight - pieceHeight : move;
                    currentPiece.x = newX;
                    currentPiece.y = newY;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Fall-through
            case MotionEvent.ACTION_CANCEL:
                // Fall-through
            case MotionEvent.ACTION_POINTER_UP: {
                // When a drag ends, the piece is snap-tested and the move listener is told,
                // whether or not it snapped.
                if (currentPiece != null && isTouchDown) {
                    checkPiecePosition(currentPiece);
                    invalidate();
                    if (onPieceMovedListener != null) {
                        onPieceMovedListener.onPieceMoved(currentPiece);
                    }
                }
                // Cleared for every release type, so the next ACTION_DOWN starts a new drag.
                isTouchDown = false;
                currentPiece = null;
                break;
            }
        }
        return true;
    }

    /**
     * One piece, with public mutable fields shared with the listeners: x and y move, originX and
     * originY are fixed home coordinates, and bitmap is the pre-rendered image.
     */
    public class Piece implements Comparable<Piece> {

        // (x, y) => actual position
        // (originX, originY) => solved position
        // (animateX, animateY) => position to animation
        public float width;
        public float height;
        public float x;
        public float y;
        public float originX;
        public float originY;
        public float animateX;
        public float animateY;
        public int hIndex;
        public int vIndex;
        public boolean solved;
        // shape
        public int right;
        public int down;
        public int left;
        public int up;
        // serves to differentiate a piece
        public int number;
        public Bitmap bitmap;
        public int sortIndex;
        // Offset for rendering pictureBitmap in bitmap
        public float offsetX;
        public float offsetY;
        public boolean draggable;

        public Piece() {
            width = 0;
            height = 0;
            x = 0;
            y = 0;
            originX = 0;
            originY = 0;
            animateX = 0;
            animateY = 0;
            solved = false;
            right = 0;
            down = 0;
            left = 0;
            up = 0;
            number = 0;
            sortIndex = 0;
            draggable = true;
        }

        /**
         * Ascending by sortIndex, so Arrays.sort puts solved pieces (-1) first and the raised
         * piece last.
         */
        @Override
        public int compareTo(Piece another) {
            return this.sortIndex - another.sortIndex;
        }

        /**
         * Writes every field except bitmap and the animation targets; restore rebuilds the bitmap
         * from the picture. A failing put is printed and the partly filled object is still
         * returned.
         */
        public JSONObject toJSONObject() {
            JSONObject pieceObj = new JSONObject();
            try {
                pieceObj.put("width", this.width);
                pieceObj.put("height", this.height);
                pieceObj.put("x", this.x);
                pieceObj.put("y", this.y);
                pieceObj.put("offsetX", this.offsetX);
                pieceObj.put("offsetY", this.offsetY);
                pieceObj.put("originX", this.originX);
                pieceObj.put("originY", this.originY);
                pieceObj.put("hIndex", this.hIndex);
                pieceObj.put("vIndex", this.vIndex);
                pieceObj.put("right", this.right);
                pieceObj.put("down", this.down);
                pieceObj.put("left", this.left);
                pieceObj.put("up", this.up);
                pieceObj.put("number", this.number);
                pieceObj.put("sortIndex", this.sortIndex);
                pieceObj.put("draggable", this.draggable);
                pieceObj.put("solved", this.solved);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pieceObj;
        }
    }

    /**
     * onPieceSolved fires for each piece that snaps or is auto-solved; onAllPiecesSolved fires
     * from reindex when the solved count reaches the number of pieces.
     */
    public interface OnPieceSolvedListener {
        void onAllPiecesSolved();

        void onPieceSolved(Piece piece);
    }

    /**
     * Called after a drag ends and after an auto-solve finishes, with the moved piece.
     */
    public interface OnPieceMovedListener {
        void onPieceMoved(Piece piece);
    }
}
