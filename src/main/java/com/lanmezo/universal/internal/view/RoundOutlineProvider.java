/*
 * Gives a view an outline shaped as a rounded rectangle over its full bounds. The corner radius is
 * read in pixels from a dimension resource on every outline request.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanmezo.universal.Dimens;

class RoundOutlineProvider extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        Context context = view.getContext();
        int radius = context.getResources().getDimensionPixelSize(Dimens.universal_thumbnail_radius);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
