/*
 * Collects finger strokes into one Path: onTouchEvent extends it from touch events, onDraw paints
 * it with the shared Paint, and getBitmap draws the same path onto a fresh white bitmap. The
 * signed flag turns true only after a move, up or cancel event adds a line, and clear resets both
 * the path and the flag. A Listener, if set, hears when a stroke begins, when one ends, and when
 * the pad is cleared.
 */
package com.lanmezo.universal.internal.proposition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the guest signs on with a finger. Strokes are kept as one path; getBitmap draws them on
 * white in a new bitmap that the caller owns.
 */
public class SignatureView extends View {

    public interface Listener {
        void onSignatureStarted();

        void onSignatureFinished();
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    /**
     * True once a stroke has added a segment; a lone ACTION_DOWN only moves the path's pen and
     * leaves it false.
     */
    private boolean signed;

    public SignatureView(Context context) {
        super(context);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels: on a screen of density 2.0 the stroke is 6 pixels
        // wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public boolean hasSignature() {
        return signed;
    }

    public void clear() {
        path.reset();
        signed = false;
        invalidate();
        if (listener != null) {
            // Clearing also fires onSignatureFinished, and hasSignature now returns false for a
            // listener that checks it.
            listener.onSignatureFinished();
        }
    }

    /**
     * A copy of the signature at the view's size, on a white background.
     */
    public Bitmap getBitmap() {
        // Math.max keeps the bitmap at least 1x1, because createBitmap throws on a zero width or
        // height, as before the view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on a disabled pad leaves the path untouched and does not take the
        // gesture.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                if (listener != null) {
                    listener.onSignatureStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                signed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                signed = true;
                if (listener != null) {
                    listener.onSignatureFinished();
                }
                break;
            default:
                // Any other action, such as a second finger going down, is not consumed and leaves
                // the path unchanged.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
