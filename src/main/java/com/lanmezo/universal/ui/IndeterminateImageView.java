/*
 * Shows an animated arc drawable as this view's image and runs its animation only while the view
 * is attached and VISIBLE. The constructors build the drawable from XML attributes. Attach,
 * visibility changes and drawable replacement all pass through one start/stop check, and detach
 * always stops it. fadeIn and fadeOut animate alpha and switch visibility, so a fade-out also
 * stops the animation when it finishes.
 */
package com.lanmezo.universal.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import com.lanmezo.universal.Styleables;

public class IndeterminateImageView extends AppCompatImageView {
    /**
     * This Rect is reused on every size change instead of allocating a new one.
     */
    private final Rect bounds = new Rect();
    private IndeterminateDrawable indeterminateDrawable;

    public IndeterminateImageView(Context context) {
        super(context);
        this.applyAttributes(null, 0);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        // In edit mode no drawable is set, and the field stays null, which the null checks
        // elsewhere allow for.
        if (this.isInEditMode()) {
            return;
        }
        // Each attribute is copied only when it is present, so the Builder's defaults cover the
        // rest.
        final TypedArray array = this.getContext().obtainStyledAttributes(attrs, Styleables.universal_IndeterminateImageView,
                defStyleAttr, 0);
        final IndeterminateDrawable.Builder builder = new IndeterminateDrawable.Builder(this.getContext());
        if (array.hasValue(Styleables.universal_IndeterminateImageView_indeterminate_color)) {
            builder.setColor(array.getColor(Styleables.universal_IndeterminateImageView_indeterminate_color, Color.BLACK));
        }
        if (array.hasValue(Styleables.universal_IndeterminateImageView_indeterminate_padding)) {
            // Padding is rounded to whole pixels, while stroke width keeps its fractional value.
            builder.setPadding(array.getDimensionPixelSize(Styleables.universal_IndeterminateImageView_indeterminate_padding, 0));
        }
        if (array.hasValue(Styleables.universal_IndeterminateImageView_indeterminate_strokeWidth)) {
            builder.setStrokeWidth(array.getDimension(Styleables.universal_IndeterminateImageView_indeterminate_strokeWidth, 0F));
        }
        if (array.hasValue(Styleables.universal_IndeterminateImageView_indeterminate_rotationDuration)) {
            builder.setRotationDuration(array.getInt(Styleables.universal_IndeterminateImageView_indeterminate_rotationDuration, 0));
        }
        if (array.hasValue(Styleables.universal_IndeterminateImageView_indeterminate_sweepDuration)) {
            builder.setSweepDuration(array.getInt(Styleables.universal_IndeterminateImageView_indeterminate_sweepDuration, 0));
        }
        // The values are already copied into the builder, so the array can be recycled before
        // build().
        array.recycle();
        this.setIndeterminateDrawable(builder.build());
    }

    /**
     * Called from attach, setVisibility and setIndeterminateDrawable. It checks only this view's
     * own visibility.
     */
    private void updateAnimationState() {
        if (this.indeterminateDrawable == null) {
            return;
        }
        final boolean attachedToWindow = ViewCompat.isAttachedToWindow(this);
        final int visibility = this.getVisibility();
        // The check reads isStarted, so a drawable that is already started is never started twice.
        if (!this.indeterminateDrawable.isStarted()) {
            if (attachedToWindow && (visibility == View.VISIBLE)) {
                this.indeterminateDrawable.start();
            }
        } else if (!attachedToWindow || (visibility != View.VISIBLE)) {
            this.indeterminateDrawable.stop();
        }
    }

    public IndeterminateDrawable getIndeterminateDrawable() {
        return this.indeterminateDrawable;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.updateAnimationState();
    }

    /**
     * The view still counts as attached while this runs, so the drawable is stopped here; the
     * next attach starts it again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.indeterminateDrawable != null) {
            this.indeterminateDrawable.stop();
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.bounds.set(0, 0, w, h);
        if (this.indeterminateDrawable != null) {
            // Recomputes the drawable's square from the view's full size, ignoring the view's
            // padding.
            this.indeterminateDrawable.onBoundsChange(this.bounds);
        }
    }

    public void setIndeterminateDrawable(IndeterminateDrawable indeterminateDrawable) {
        // The image is set before the animation can start, so the drawable's invalidations reach
        // this view.
        this.setImageDrawable(indeterminateDrawable);
        this.indeterminateDrawable = indeterminateDrawable;
        this.updateAnimationState();
    }

    @Override public void setVisibility(int visibility) {
        // super runs first, so the check below sees the new visibility.
        super.setVisibility(visibility);
        this.updateAnimationState();
    }

    public IndeterminateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyAttributes(attrs, 0);
    }

    public IndeterminateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.applyAttributes(attrs, defStyleAttr);
    }

    /**
     * A hidden view is shown from alpha 0. setListener(null) clears the listener fadeOut left on
     * the view's shared animator, so a fade-out still running (the view still VISIBLE) does not
     * hide the view when it ends; the alpha goes back up from where it is.
     */
    public void fadeIn() {
        if (this.getVisibility() != View.VISIBLE) {
            this.setAlpha(0F);
            this.setVisibility(View.VISIBLE);
        }
        // The alpha animates from its current value, whether that is 0 after hiding or part-way
        // through a fade-out.
        this.animate()
                .alpha(1F)
                .setListener(null);
    }

    public void fadeOut(boolean hide) {
        int wantedVisibility = hide ? View.GONE : View.INVISIBLE;
        // The call returns early only when the view already has the target visibility. A fade-out
        // still running keeps the view VISIBLE, so a second call restarts the fade.
        if (this.getVisibility() == wantedVisibility) {
            return;
        }
        this.animate()
                .alpha(0F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Setting visibility at the end goes through the override above, which
                        // stops the drawable.
                        setVisibility(hide ? View.GONE : View.INVISIBLE);
                    }
                });
    }
}
