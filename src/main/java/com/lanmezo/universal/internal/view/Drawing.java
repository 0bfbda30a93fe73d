package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanmezo.universal.call.CallSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote side's annotations over the shared web page: a pointer and freehand strokes, in
 * view pixels. The engine thread adds to it while the UI thread draws it, so every access holds
 * the lock.
 */
public class Drawing {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pointerRadius;
    private final List<Path> strokes = new ArrayList<>();
    private Path stroke;
    private PointF pointer;

    public Drawing(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        pointerRadius = 8 * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4 * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        pointerPaint.setStyle(Paint.Style.FILL);
        configure(CallSession.Role.GUEST);
    }

    /**
     * The remote party draws in its role's colour: the agent's (seen by a guest or attendee) in
     * red, the guest's (seen by the agent) in blue.
     */
    public synchronized void configure(CallSession.Role localRole) {
        int color = localRole == CallSession.Role.HOST ? Color.BLUE : Color.RED;
        strokePaint.setColor(color);
        pointerPaint.setColor(color);
    }

    public synchronized void erase() {
        strokes.clear();
        stroke = null;
        pointer = null;
    }

    public synchronized void performRemotePointer(float x, float y) {
        pointer = new PointF(x, y);
    }

    /**
     * Starts a stroke, or continues the current one, at the given point.
     */
    public synchronized void performRemoteDraw(float x, float y) {
        if (stroke == null) {
            stroke = new Path();
            stroke.moveTo(x, y);
            strokes.add(stroke);
        } else {
            stroke.lineTo(x, y);
        }
        pointer = new PointF(x, y);
    }

    /**
     * Ends the current stroke at the given point.
     */
    public synchronized void performRemoteDrop(float x, float y) {
        if (stroke != null) {
            stroke.lineTo(x, y);
            stroke = null;
        }
        pointer = null;
    }

    /**
     * Point coordinates depend on the view size, so a resize drops the annotations.
     */
    public synchronized void onSizeChanged(int width, int height) {
        erase();
    }

    public synchronized void draw(Canvas canvas) {
        for (Path path : strokes) {
            canvas.drawPath(path, strokePaint);
        }
        if (pointer != null) {
            canvas.drawCircle(pointer.x, pointer.y, pointerRadius, pointerPaint);
        }
    }
}
