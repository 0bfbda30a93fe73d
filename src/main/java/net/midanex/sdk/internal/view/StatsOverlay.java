/*
 * Paints a monospace text overlay of video statistics onto a canvas: a label for the view, a
 * frames-per-second line with a moving glyph, scene, source and transfer sizes, and participant
 * details. Callers set sizes and the participant, count frames as they arrive and call draw on
 * each pass. draw recomputes the rate at most once per second and lays out lines top to bottom,
 * each one text size lower. attachTo sets the paint and the text size used for placement, and
 * start and setVisible gate what draw shows.
 */
package net.midanex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.camera.ViewUtils;

public class StatsOverlay {
    /**
     * Thirty glyphs, the second half mirroring the first, so indexing by frameCount modulo the
     * length sweeps the indicator up and back one step per counted frame; frame 31 shows index 1.
     */
    private static final char[] SPINNER_FRAMES = {
            '\u2581',
            '\u2582',
            '\u2583',
            '\u2584',
            '\u2585',
            '\u2586',
            '\u2587',
            '\u2588',
            '\u2589',
            '\u258a',
            '\u258b',
            '\u258c',
            '\u258d',
            '\u258e',
            '\u258f',
            '\u258f',
            '\u258e',
            '\u258d',
            '\u258c',
            '\u258b',
            '\u258a',
            '\u2589',
            '\u2588',
            '\u2587',
            '\u2586',
            '\u2585',
            '\u2584',
            '\u2583',
            '\u2582',
            '\u2581'
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the fps text; 20 is also the size of the char array draw copies into, so the fps text
     * plus the spinner must fit in 20 chars.
     */
    private final TextBuffer buffer = new TextBuffer(20);
    private String label;
    private float textSize;
    private boolean visible;
    private boolean active;
    private long lastSampleMs;
    /**
     * Running total since reset, used only to pick the spinner glyph and never cleared by
     * updateFps.
     */
    private int frameCount;
    /**
     * Frames in the current rate window, cleared each time updateFps samples.
     */
    private long framesSinceSample;
    private long keyFrames;
    private String srcText = null;
    private String sceneText = null;
    private String transferText = null;
    private String pidText;
    private String uidText;
    private Participant participant;

    public void attachTo(View view) {
        label = ViewUtils.describeView(view);
        // 10sp in pixels for this display, also used by draw as left margin and line pitch.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, view.getResources().getDisplayMetrics());
        paint.setColor(Color.GREEN);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }


    public boolean isVisible() {
        return visible;
    }


    public void stop() {
        active = false;
    }

    /**
     * Clears counters, captions and participant but keeps visible, active, label and paint, so a
     * visible overlay still shows its label.
     */
    public void reset() {
        frameCount = 0;
        framesSinceSample = 0;
        keyFrames = 0;
        lastSampleMs = 0;
        srcText = null;
        sceneText = null;
        transferText = null;
        buffer.clear();
        participant = null;
        uidText = null;
        pidText = null;
    }

    public void countFrame() {
        ++frameCount;
        ++framesSinceSample;
    }

    /**
     * Every recorded frame counts toward fps, and key frames also count toward the bracketed
     * key-frame rate.
     */
    public void recordFrame(boolean isKey) {
        countFrame();
        if (isKey) {
            ++keyFrames;
        }
    }

    public void setSceneSize(int width, int height) {
        sceneText = "scn: " + width + "x" + height;
    }

    public void setSourceSize(int width, int height) {
        srcText = "src: " + width + "x" + height;
    }

    public void setTransferSize(int width, int height, boolean send) {
        transferText = (send ? "snd" : "rcv") + ": " + width + "x" + height;
    }

    public void setParticipant(Call call, Participant participant) {
        this.participant = participant;
        final String uid = participant.getUid();
        // A null uid leaves uidText null, so draw skips that line.
        uidText = uid != null ? ("uid: " + uid) : null;
        pidText = "pid: " + participant.getParticipantId();
    }

    public void start() {
        active = true;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    /**
     * Line n is drawn at y = n × textSize with x = textSize, so with a 30px size the label sits at
     * y 30 and the fps line at 60, and absent captions close up the gap. Not visible draws
     * nothing, and inactive draws only the label.
     */
    public synchronized void draw(Canvas canvas) {
        if (!visible) return;

        int nextLine = 0;

        if (label != null) {
            canvas.drawText(label, textSize, ++nextLine * textSize, paint);
        }

        if (!active) return;

        updateFps();

        // updateMark saves the fps text length and is 0 until the first sample, so no fps line
        // shows before then. The spinner is appended, copied and drawn, then restore cuts back to
        // the mark so glyphs never pile up in the buffer.
        if (buffer.updateMark() > 0) {
            buffer.text.append(' ').append(SPINNER_FRAMES[frameCount % SPINNER_FRAMES.length]);
            buffer.text.getChars(0, buffer.text.length(), buffer.chars, 0);
            canvas.drawText(buffer.chars, 0, buffer.text.length(), textSize, ++nextLine * textSize, paint);
            buffer.restore();
        }

        if (sceneText != null) {
            canvas.drawText(sceneText, textSize, ++nextLine * textSize, paint);
        }

        if (srcText != null) {
            canvas.drawText(srcText, textSize, ++nextLine * textSize, paint);
        }

        if (transferText != null) {
            canvas.drawText(transferText, textSize, ++nextLine * textSize, paint);
        }

        // Read once into a local so the null check and the later calls use the same participant.
        final Participant p = participant;
        if (p == null) return;

        if (pidText != null) {
            canvas.drawText(pidText, textSize, ++nextLine * textSize, paint);
        }

        if (uidText != null) {
            canvas.drawText(uidText, textSize, ++nextLine * textSize, paint);
        }
        final String displayName = p.getDisplayName();
        if (displayName != null) {
            canvas.drawText(displayName, textSize, ++nextLine * textSize, paint);
        }

        if (!p.isSendingVideo()) {
            canvas.drawText("no video", textSize, ++nextLine * textSize, paint);
        }

    }

    /**
     * Samples only when more than 1000 ms have passed since the last sample and rebuilds the text
     * from that window; 45 frames over 1500 ms gives round(45000 / 1500) = 30, and 3 key frames
     * show as [2].
     */
    private void updateFps() {
        final long sampleMs = SystemClock.elapsedRealtime();
        final long deltaMs = sampleMs - lastSampleMs;
        if (deltaMs > 1000) {
            buffer.clear();
            buffer.text.append("fps: ").append(Math.round(1000f * framesSinceSample / deltaMs));
            if (keyFrames > 0) {
                buffer.text.append(" [").append(Math.round(1000f * keyFrames / deltaMs)).append("]");
            }
            framesSinceSample = 0;
            keyFrames = 0;
            lastSampleMs = sampleMs;
        }
    }

    /**
     * A StringBuilder plus a fixed char array, so drawText takes chars without building a String
     * each frame; mark records where the fps text ends.
     */
    private static class TextBuffer {
        final StringBuilder text;
        final char[] chars;
        private int mark;

        private TextBuffer(int capacity) {
            text = new StringBuilder(capacity);
            chars = new char[capacity];
        }

        void clear() {
            text.setLength(0);
        }

        void restore() {
            text.setLength(mark);
        }

        int updateMark() {
            return mark = text.length();
        }
    }

    public void onCallChanged(Call call) {

    }
}
