/*
 * Draws a stroked arc that spins and stretches as an endless progress indicator. The Builder
 * gathers the paint, padding and durations, and the constructor turns them into a fixed inset and
 * one AnimatorSet. That set drives setStartAngle, setEndAngle and setRotation by property name,
 * and each setter invalidates the drawable. draw() then reads all three values to place the arc
 * inside a square that onBoundsChange centres in the bounds. start() and stop() control only that
 * set.
 */
package com.lanmezo.universal.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.lanmezo.universal.Attrs;

@Keep
public class IndeterminateDrawable extends Drawable implements Animatable {
    /**
     * This half pixel is added beyond half the stroke width, so the anti-aliased edge of the
     * stroke also stays inside the bounds.
     */
    private static final float EXTRA_PADDING_SAFE_ZONE = 0.5F;

    private final Paint paint;
    private final RectF drawingBounds = new RectF();
    /**
     * This inset is applied on every side and is computed once in the constructor, so a later
     * stroke-width change on the shared paint does not update it.
     */
    private final float padding;
    private final Animator animator;

    /**
     * All three values are in degrees: startAngle runs from 0 to 359, endAngle from 0 to 360 and
     * rotation from 0 to 719, each set by the animators.
     */
    private float startAngle;
    private float endAngle;
    private float rotation;

    @Override public void draw(Canvas canvas) {
        // The arc is offset by the slow rotation, and its length is the gap between the two sweep
        // angles. Halfway through a sweep cycle the start interpolator gives 0.85 (about 305°) and
        // the end interpolator gives 0.1 (36°), so the sweep is -269°.
        final float startAngle = this.rotation + this.startAngle;
        final float sweepAngle = this.endAngle - this.startAngle;
        canvas.drawArc(this.drawingBounds, startAngle, sweepAngle, false, this.paint);
    }


    /**
     * Only the arc's pixels are painted and the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public boolean isRunning() {
        return this.animator.isRunning();
    }

    /**
     * The image view uses this rather than isRunning to decide whether to call start() or stop().
     */
    public boolean isStarted() {
        return this.animator.isStarted();
    }

    /**
     * Fits a centred square into the bounds. For example, with bounds of 200x100 and a padding of
     * 4.5, the horizontal inset is 50 + 4.5 and the vertical inset is 4.5, which leaves a 91x91
     * square.
     */
    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        this.drawingBounds.set(bounds);

        final float width = bounds.width();
        final float height = bounds.height();

        // At most one of these is non-zero: the longer side loses half the difference on each end.
        final float horizontalPadding = Math.max(0F, (width - height) / 2F);
        final float verticalPadding = Math.max(0F, (height - width) / 2F);
        this.drawingBounds.inset(horizontalPadding + padding, verticalPadding + padding);
    }

    @Override public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    public void setEndAngle(float endAngle) {
        this.endAngle = endAngle;
        this.invalidateSelf();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        this.invalidateSelf();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        this.invalidateSelf();
    }

    @Override
    public void start() {
        // Repeated calls from the view leave a cycle that is already started alone instead of
        // starting it again.
        if (!this.animator.isStarted()) {
            this.animator.start();
        }
    }

    @Override
    public void stop() {
        if (this.animator.isStarted()) {
            // end() assigns each property its end value before stopping, so the setters run and
            // invalidate the drawable once more.
            this.animator.end();
        }
    }

    /**
     * For example, an 8px stroke with no extra padding gives 0 + 4 + 0.5 = 4.5px of inset.
     */
    private IndeterminateDrawable(Builder builder) {
        this.paint = builder.paint;
        // Keep the whole stroke inside the bounds
        this.padding = builder.extraPadding + (this.paint.getStrokeWidth() / 2F) + EXTRA_PADDING_SAFE_ZONE;
        // The animator targets this instance, but none of the setters run until start() is called.
        this.animator = IndeterminateAnimators.createAnimator(this, builder);
    }

    /**
     * The defaults are a 4dp round-capped stroke in the theme accent colour, a 1333ms sweep cycle
     * and a 6665ms rotation cycle.
     */
    public static class Builder {
        private final DisplayMetrics displayMetrics;
        private final Paint paint;
        private float extraPadding = 0F;
        private int sweepDuration = 1333;
        private int rotationDuration = 6665;

        public Builder(Context context) {
            this.displayMetrics = context.getResources().getDisplayMetrics();
            // The drawable takes this same Paint object, so calling a Builder setter after build()
            // changes the drawable's colour or stroke but not its padding.
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, this.displayMetrics));

            final TypedValue typedValue = new TypedValue();
            // References are resolved. If the theme has no value for the attribute, the colour
            // falls back to black.
            final int color = context.getTheme().resolveAttribute(Attrs.colorAccent, typedValue, true) ? typedValue.data : Color.BLACK;
            this.paint.setColor(color);
        }

        public Builder setSweepDuration(int sweepDuration) {
            this.sweepDuration = sweepDuration;
            return this;
        }

        public Builder setColor(int color) {
            this.paint.setColor(color);
            return this;
        }

        public Builder setPaddingDp(int paddingDp) {
            // The dp variant converts with the display density; setPadding takes pixels. Both
            // write the same field, so the last call wins.
            this.extraPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, this.displayMetrics);
            return this;
        }

        public Builder setRotationDuration(int rotationDuration) {
            this.rotationDuration = rotationDuration;
            return this;
        }

        public Builder setStrokeWidthDp(int strokeDp) {
            this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeDp, this.displayMetrics));
            return this;
        }

        public Builder setPadding(float padding) {
            this.extraPadding = padding;
            return this;
        }

        public Builder setStrokeWidth(float strokeWidth) {
            this.paint.setStrokeWidth(strokeWidth);
            return this;
        }

        public IndeterminateDrawable build() {
            return new IndeterminateDrawable(this);
        }
    }

    /**
     * Both angle animators share the sweep duration and start together, so the start and end
     * angles stay in phase while rotation runs on its own cycle.
     */
    private final static class IndeterminateAnimators {
        private static Interpolator createEndInterpolator() {
            final Path path = new Path();
            // The straight segment to (0.5, 0.1) makes the end angle lag through the first half of
            // the cycle before the curve catches it up to 1.
            path.lineTo(0.5F, 0.1F);
            path.cubicTo(
                    0.7F, 0.15F,
                    0.6F, 0.75F,
                    1F, 1F
            );
            return PathInterpolatorCompat.create(path);
        }

        static Animator createAnimator(IndeterminateDrawable drawable, Builder builder) {
            final AnimatorSet animator = new AnimatorSet();
            animator.playTogether(
                    createStartAngleAnimator(drawable, builder),
                    createEndAngleAnimator(drawable, builder),
                    createRotationAnimator(drawable, builder)
            );
            return animator;
        }

        private static Animator createStartAngleAnimator(IndeterminateDrawable drawable, Builder builder) {
            // The name "startAngle" resolves to setStartAngle on the drawable.
            ObjectAnimator animator = ObjectAnimator.ofFloat(drawable, "startAngle", new float[] {
                    0F, 359F
            });
            animator.setDuration(builder.sweepDuration);
            // With infinite RESTART repeats, each cycle jumps back to 0.
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setInterpolator(createStartInterpolator());
            return animator;
        }

        private static Animator createEndAngleAnimator(IndeterminateDrawable drawable, Builder builder) {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(drawable, "endAngle", new float[] {
                    0F, 360F
            });
            animator.setDuration(builder.sweepDuration);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setInterpolator(createEndInterpolator());
            return animator;
        }

        private static Animator createRotationAnimator(IndeterminateDrawable drawable, Builder builder) {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(drawable, "rotation", new float[] {
                    0F, 719F
            });
            animator.setDuration(builder.rotationDuration);
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            // Linear timing gives a steady turn of about two revolutions per rotation cycle.
            animator.setInterpolator(new LinearInterpolator());
            return animator;
        }

        private static Interpolator createStartInterpolator() {
            final Path path = new Path();
            // The curve brings the start angle to 0.85 of its range by the halfway point, and the
            // straight line then covers the last 0.15.
            path.cubicTo(
                    0.3F, 0F,
                    0.1F, 0.75F,
                    0.5F, 0.85F
            );
            path.lineTo(1F, 1F);
            return PathInterpolatorCompat.create(path);
        }
    }
}
