/*
 * Cycles a view's background through decoded bitmaps with animated switches. The builder methods
 * set the drawables, animations and interval before start(), which installs this Drawable as the
 * background and listens for attach and detach. Attaching posts run() on the view, and each run
 * advances the index, arms both animations with one start time and posts itself again. draw()
 * paints the previous and current bitmaps through their animations until both finish, then drops
 * the previous one. Bitmaps are decoded once per resource and kept in a static cache bounded by
 * byte size.
 */
package evlevo.fancybg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Shows drawables one after another as a view's background, behind its content: every interval the
 * next one comes in with the in-animation while the last one leaves with the out-animation. It runs
 * while the view is attached to a window and stops when the view detaches. Decoded bitmaps are shared
 * by all screens through one FancyCache.
 */
public final class FancyBackground extends Drawable implements Runnable, View.OnAttachStateChangeListener {

    /**
     * The shared cache's budget is one sixteenth of the VM's maximum heap, in bytes; a 256 MB heap
     * gives 16 MB.
     */
    private static final FancyCache CACHE = new LruFancyCache((int) (Runtime.getRuntime().maxMemory() / 16));

    private final View view;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Transformation transformation = new Transformation();
    /**
     * Empty until set() is called; start() does nothing while it stays empty.
     */
    private int[] drawables = new int[0];
    private Animation inAnimation, outAnimation;
    private long interval;
    /**
     * Position of current in drawables. It starts at 0, the drawable that start() shows first.
     */
    private int index;
    private Bitmap current, previous;
    /**
     * True from a switch until both animations report they have ended. While it is false, draw
     * paints only current, with no transformation.
     */
    private boolean switching;

    private FancyBackground(View view) {
        this.view = view;
    }

    public static FancyBackground on(View view) {
        return new FancyBackground(view);
    }

    public FancyBackground set(int... drawableIds) {
        drawables = drawableIds;
        return this;
    }

    public FancyBackground inAnimation(int animId) {
        inAnimation = AnimationUtils.loadAnimation(view.getContext(), animId);
        return this;
    }

    public FancyBackground outAnimation(int animId) {
        outAnimation = AnimationUtils.loadAnimation(view.getContext(), animId);
        return this;
    }

    public FancyBackground interval(long millis) {
        interval = millis;
        return this;
    }

    public FancyBackground start() {
        // With no drawables, the view's background is left as it was and nothing is scheduled.
        if (drawables.length == 0) {
            return this;
        }
        current = bitmap(drawables[0]);
        view.setBackground(this);
        view.addOnAttachStateChangeListener(this);
        // A view that is already attached gets no further attach callback, so the first switch is
        // scheduled here.
        if (view.isAttachedToWindow()) {
            onViewAttachedToWindow(view);
        }
        return this;
    }

    /** Switches to the next drawable. */
    @Override
    public void run() {
        // Wraps to 0 after the last drawable; with three drawables the order is 0, 1, 2, 0.
        index = (index + 1) % drawables.length;
        previous = current;
        current = bitmap(drawables[index]);
        // Both animations share one start time, so the outgoing and incoming layers move in step.
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (outAnimation != null) {
            outAnimation.setStartTime(now);
        }
        if (inAnimation != null) {
            inAnimation.setStartTime(now);
        }
        switching = true;
        invalidateSelf();
        // Posts itself again, so switches continue every interval until a detach removes the
        // callback.
        view.postDelayed(this, interval);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Removing first keeps a repeated attach from queueing a second chain of switches.
        view.removeCallbacks(this);
        // A single drawable never switches, so nothing is posted.
        if (drawables.length > 1) {
            view.postDelayed(this, interval);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        view.removeCallbacks(this);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!switching) {
            drawLayer(canvas, current, null, 0);
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The non-short-circuit | makes the current layer draw even after the previous layer
        // reports that it has finished.
        switching = drawLayer(canvas, previous, outAnimation, now) | drawLayer(canvas, current, inAnimation, now);
        if (switching) {
            invalidateSelf();
        } else {
            // Once the switch is over, the old bitmap is held only by the cache.
            previous = null;
        }
    }

    /** Draws a bitmap over the bounds as the animation has it now; true while the animation runs. */
    private boolean drawLayer(Canvas canvas, Bitmap bitmap, Animation animation, long now) {
        if (bitmap == null) {
            return false;
        }
        boolean running = false;
        // Clearing resets the transformation to identity and full alpha, so a layer without an
        // animation draws untransformed and opaque.
        transformation.clear();
        if (animation != null) {
            if (!animation.isInitialized()) {
                // Initialized on the first draw, when the drawable's bounds and the view's size
                // are known.
                animation.initialize(getBounds().width(), getBounds().height(), view.getWidth(), view.getHeight());
            }
            running = animation.getTransformation(now, transformation);
        }
        int save = canvas.save();
        canvas.concat(transformation.getMatrix());
        // An animation alpha of 0.5 gives a paint alpha of 127.
        paint.setAlpha((int) (255 * transformation.getAlpha()));
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
        canvas.restoreToCount(save);
        return running;
    }

    private Bitmap bitmap(int drawableId) {
        Bitmap bitmap = CACHE.get(drawableId);
        if (bitmap == null) {
            // A failed decode returns null, which is not cached, so the next call decodes again.
            bitmap = BitmapFactory.decodeResource(view.getResources(), drawableId);
            if (bitmap != null) {
                CACHE.put(drawableId, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** The bitmaps by drawable id, bounded by their size in bytes. */
    private static final class LruFancyCache implements FancyCache {

        private final LruCache<Integer, Bitmap> cache;

        LruFancyCache(int maxBytes) {
            cache = new LruCache<Integer, Bitmap>(maxBytes) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    // Entries are weighed in bytes to match the byte budget given as maxSize.
                    return value.getByteCount();
                }
            };
        }

        @Override
        public int getSize() {
            return cache.size();
        }

        @Override
        public int getMaxSize() {
            return cache.maxSize();
        }

        @Override
        public void clear() {
            cache.evictAll();
        }

        @Override
        public boolean put(int resId, Bitmap bitmap) {
            // A bitmap bigger than the whole budget is not stored, and put reports false.
            if (bitmap.getByteCount() > getMaxSize()) {
                return false;
            }
            cache.put(resId, bitmap);
            return true;
        }

        @Override
        public Bitmap get(int resId) {
            return cache.get(resId);
        }
    }
}
