package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * One button of a CallButtonBar: shows its type's drawable, tinted by a colour state list that
 * follows the enabled and activated states.
 */
public class CallButtonImageView extends ImageView {

    private CallButton type;
    private ColorStateList tint;

    public CallButtonImageView(Context context) {
        super(context);
    }

    public CallButtonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallButtonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CallButton getType() {
        return type;
    }

    public void setType(CallButton type) {
        this.type = type;
        setImageResource(type.drawable);
        setContentDescription(type.key);
    }

    /**
     * Null removes the tint, so the drawable keeps its own colours.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    private void applyTint() {
        if (tint == null) {
            clearColorFilter();
        } else {
            int color = tint.getColorForState(getDrawableState(), tint.getDefaultColor());
            setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }
}
