/*
 * Draws a green monospace debug overlay onto a canvas, with one text line per row. The rows are a
 * view description, a sampled fps figure with a flagged-frame rate and a cycling bar glyph, scene,
 * source and media sizes, and participant details. Callers feed frame counters and preformatted
 * size strings through the setters. draw renders nothing unless the overlay is enabled, and only
 * the view name unless markUpdated has been called since the last clearUpdated. setup supplies the
 * text size, which also serves as the row height and the left margin.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

public class StatsOverlay {

    private boolean enabled;
    private boolean updated;
    private Participant participant;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String viewName;
    private float textSize;
    private String uidLine;
    private String pidLine;
    private int frameCount;
    private long framesSinceSample;
    private long flaggedFrames;
    private long lastSampleTime;
    /**
     * Holds the latest "fps: N" text between samples, so each draw reuses it until updateFps
     * rewrites it.
     */
    private final TextBuffer textBuffer = new TextBuffer(20);
    private String sourceSizeLine = null;
    private String sceneSizeLine = null;
    private String mediaSizeLine = null;

    /**
     * mark stores the current length, so draw can append a one-draw suffix that restore then cuts
     * off again.
     */
    private static class TextBuffer {
        final StringBuilder builder;
        final char[] chars;
        private int length;

        void clear() {
            builder.setLength(0);
        }

        void restore() {
            builder.setLength(length);
        }

        int mark() {
            return length = builder.length();
        }

        private TextBuffer(int capacity) {
            this.builder = new StringBuilder(capacity);
            this.chars = new char[capacity];
        }
    }

    /**
     * Rewrites the fps text only after more than 1000 ms. For example, 45 frames over 1500 ms
     * gives round(1000*45/1500) = 30, and 3 flagged frames add " [2]". While lastSampleTime is 0,
     * elapsed spans all time since boot, so the first figure is near zero.
     */
    private void updateFps() {
        long time = SystemClock.elapsedRealtime();
        long elapsed = time - lastSampleTime;
        if (elapsed > 1000) {
            textBuffer.clear();
            textBuffer.builder.append("fps: ").append(Math.round(1000F * framesSinceSample / elapsed));
            if (flaggedFrames > 0) {
                textBuffer.builder.append(" [").append(Math.round(1000F * flaggedFrames / elapsed)).append("]");
            }
            framesSinceSample = 0;
            flaggedFrames = 0;
            lastSampleTime = time;
        }
    }

    /**
     * Thirty glyphs rise, sweep through the left blocks and mirror back. They are indexed by
     * frameCount modulo 30, so the glyph changes once per counted frame.
     */
    private static final char[] barGlyphs = {
            '\u2581', // LOWER ONE EIGHTH BLOCK
            '\u2582', // LOWER ONE QUARTER BLOCK
            '\u2583', // LOWER THREE EIGHTHS BLOCK
            '\u2584', // LOWER HALF BLOCK
            '\u2585', // LOWER FIVE EIGHTHS BLOCK
            '\u2586', // LOWER THREE QUARTERS BLOCK
            '\u2587', // LOWER SEVEN EIGHTHS BLOCK
            '\u2588', // FULL BLOCK
            '\u2589', // LEFT SEVEN EIGHTHS BLOCK
            '\u258a', // LEFT THREE QUARTERS BLOCK
            '\u258b', // LEFT FIVE EIGHTHS BLOCK
            '\u258c', // LEFT HALF BLOCK
            '\u258d', // LEFT THREE EIGHTHS BLOCK
            '\u258e', // LEFT ONE QUARTER BLOCK
            '\u258f', // LEFT ONE EIGHTH BLOCK
            '\u258f', // LEFT ONE EIGHTH BLOCK
            '\u258e', // LEFT ONE QUARTER BLOCK
            '\u258d', //  LEFT THREE EIGHTHS BLOCK
            '\u258c', // LEFT HALF BLOCK
            '\u258b', // LEFT FIVE EIGHTHS BLOCK
            '\u258a', // LEFT THREE QUARTERS BLOCK
            '\u2589', // LEFT SEVEN EIGHTHS BLOCK
            '\u2588', // FULL BLOCK
            '\u2587', // LOWER SEVEN EIGHTHS BLOCK
            '\u2586', // LOWER THREE QUARTERS BLOCK
            '\u2585', // LOWER FIVE EIGHTHS BLOCK
            '\u2584', // LOWER HALF BLOCK
            '\u2583', // LOWER THREE EIGHTHS BLOCK
            '\u2582', // LOWER ONE QUARTER BLOCK
            '\u2581', // LOWER ONE EIGHTH BLOCK
    };

    public void onCall(Call call) {
    }

    public void setup(View view) {
        viewName = net.midanex.sdk.camera.ViewUtils.describeView(view);
        // 10sp converted to pixels for the current display density.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10F, view.getResources().getDisplayMetrics());
        paint.setColor(Color.GREEN);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clearUpdated() {
        updated = false;
    }

    /**
     * Leaves enabled, updated, viewName, textSize and the paint untouched.
     */
    public void reset() {
        frameCount = 0;
        framesSinceSample = 0;
        flaggedFrames = 0;
        lastSampleTime = 0;
        sourceSizeLine = null;
        sceneSizeLine = null;
        mediaSizeLine = null;
        textBuffer.clear();
        participant = null;
        uidLine = null;
        pidLine = null;
    }

    /**
     * frameCount drives the bar glyph, and framesSinceSample is cleared at each fps sample.
     */
    public void countFrame() {
        ++frameCount;
        ++framesSinceSample;
    }

    public void setSceneSize(int width, int height) {
        sceneSizeLine = "scn: " + width + "x" + height;
    }

    /**
     * A flagged frame also counts as a normal frame, so the bracketed rate is a subset of the fps.
     */
    public void countFlaggedFrame(boolean flagged) {
        countFrame();
        if (flagged) {
            flaggedFrames++;
        }
    }

    /**
     * The call argument is not used here. uidLine becomes null when the participant has no uid.
     */
    public void setParticipant(Call call, Participant participant) {
        this.participant = participant;
        String uid = participant.getUid();
        uidLine = uid != null ? "uid: " + uid : null;
        pidLine = "pid: " + participant.getParticipantId();
    }

    public void markUpdated() {
        updated = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSourceSize(int width, int height) {
        sourceSizeLine = "src: " + width + "x" + height;
    }

    /**
     * For example, 640, 360, true produces "snd: 640x360".
     */
    public void setMediaSize(int width, int height, boolean outbound) {
        mediaSizeLine = (outbound ? "snd" : "rcv") + ": " + width + "x" + height;
    }

    /**
     * Row n has its baseline at n*textSize and its left edge at x = textSize. With textSize 30,
     * the rows sit at y = 30, 60, 90.
     */
    public synchronized void draw(Canvas canvas) {
        if (!enabled) return;
        int lineNumber = 0;
        if (viewName != null) {
            canvas.drawText(viewName, textSize, ++lineNumber * textSize, paint);
        }
        // When not updated, the fps is not sampled, so the counters keep growing until the next
        // updated draw.
        if (!updated) return;
        updateFps();
        // A positive mark means fps text exists. The space and glyph are appended only for this
        // draw, and restore removes them.
        if (textBuffer.mark() > 0) {
            textBuffer.builder.append(' ').append(barGlyphs[frameCount % barGlyphs.length]);
            // Copies the text into the reusable char array for the char[] drawText overload.
            textBuffer.builder.getChars(0, textBuffer.builder.length(), textBuffer.chars, 0);
            canvas.drawText(textBuffer.chars, 0, textBuffer.builder.length(), textSize, ++lineNumber * textSize, paint);
            textBuffer.restore();
        }
        if (sceneSizeLine != null) {
            canvas.drawText(sceneSizeLine, textSize, ++lineNumber * textSize, paint);
        }
        if (sourceSizeLine != null) {
            canvas.drawText(sourceSizeLine, textSize, ++lineNumber * textSize, paint);
        }
        if (mediaSizeLine != null) {
            canvas.drawText(mediaSizeLine, textSize, ++lineNumber * textSize, paint);
        }

        Participant participant = this.participant;
        // The participant rows appear only after setParticipant. They are pid, optional uid,
        // display name and a "no video" marker.
        if (participant == null) return;
        if (pidLine != null) {
            canvas.drawText(pidLine, textSize, ++lineNumber * textSize, paint);
        }

        if (uidLine != null) {
            canvas.drawText(uidLine, textSize, ++lineNumber * textSize, paint);
        }

        String displayName = participant.getDisplayName();
        if (displayName != null) {
            canvas.drawText(displayName, textSize, ++lineNumber * textSize, paint);
        }
        if (!participant.isSendingVideo()) {
            canvas.drawText("no video", textSize, ++lineNumber * textSize, paint);
        }
    }
}
