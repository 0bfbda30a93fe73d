package net.midanex.sdk;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;

/**
 * Video state for one call, despite its name. Sending (started) and receiving (active) are tracked
 * separately, as in ScreenshareModule: the engine switches them through CallController, and the
 * participant list switches receiving. A bound VideoProducer pushes its frames into the call's
 * VideoSink; received frames come from the call's video fetcher, which runs only while receiving.
 * Once release() has run, every entry point is a no-op.
 */
public class AudioControl {
    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.VIDEO);

    private final Rtcc rtcc;
    private final Call call;
    private final FrameFetcher fetcher;
    private volatile boolean released;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Local pause: the producer is stopped while the engine keeps the video channel open.
     */
    private volatile boolean paused;
    /**
     * Weak, like the screen-share producer: the caller keeps the producer alive.
     */
    private WeakReference<VideoProducer> producer = new WeakReference<>(null);

    AudioControl(Rtcc rtcc, Call call, FrameFetcher fetcher) {
        this.rtcc = rtcc;
        this.call = call;
        this.fetcher = fetcher;
    }

    private void postState() {
        rtcc.bus.post(new VideoEvent(call, started.get() && !paused, active.get()));
    }

    /**
     * A profile change from the engine: the code is the VideoProfile ordinal. Unknown codes only
     * log.
     */
    void setVideoProfile(int code) {
        if (released) {
            return;
        }
        VideoProfile[] profiles = VideoProfile.values();
        if (code < 0 || code >= profiles.length) {
            LOG.warn("Unknown video profile [%d]", code);
            return;
        }
        call.getParameters().setVideoProfile(profiles[code]);
        rtcc.bus.post(new VideoProfileEvent(call, profiles[code]));
    }

    /**
     * Local video sending on or off. Only a real change reaches the producer and posts an event.
     */
    synchronized void onStarted(boolean on) {
        if (released || !started.compareAndSet(!on, on)) {
            return;
        }
        VideoProducer producer = this.producer.get();
        if (producer != null && !paused) {
            if (on) {
                producer.onStart();
            } else if (producer.isStarted()) {
                producer.onStop();
            }
        }
        postState();
    }

    /**
     * Remote video receiving on or off: runs the call's video fetcher while on. In a one-to-one
     * call the remote party gets no participant updates, so its sending flag (which starts and
     * stops its consumer, and lets the fetcher deliver its frames) follows this state.
     */
    synchronized void setActive(boolean on) {
        if (released || !active.compareAndSet(!on, on)) {
            return;
        }
        if (on) {
            fetcher.startVideoFetch();
        } else {
            fetcher.stopVideoFetch();
        }
        Participant remote = call.getParticipant();
        if (remote != null) {
            remote.update(remote.displayName, remote.deafened, remote.muted, remote.admin, on, false, remote.isLocked());
        }
        postState();
    }

    void onRestarted(boolean on) {
        setActive(on);
        onStarted(on);
    }

    public boolean isStarted() {
        return started.get();
    }

    public boolean isActive() {
        return active.get();
    }

    public boolean isVideoPaused() {
        return paused;
    }

    /**
     * True while a bound producer is started, i.e. the camera is capturing.
     */
    public boolean isCapturing() {
        VideoProducer producer = this.producer.get();
        return producer != null && producer.isStarted();
    }

    public VideoProducer getVideoProducer() {
        return producer.get();
    }

    /**
     * Binds a producer to the call's VideoSink, replacing and unbinding any previous one. Null
     * just unbinds the current one. A producer bound while sending is on starts at once.
     */
    public synchronized void setVideoProducer(VideoProducer producer) {
        LOG.debug("producer(%s)", String.valueOf(producer));
        if (released || this.producer.get() == producer) {
            return;
        }
        resetProducer();
        if (producer == null) {
            return;
        }
        producer.onBind(call, call.videoSink);
        if (started.get() && !paused) {
            producer.onStart();
        }
        this.producer = new WeakReference<>(producer);
    }

    /**
     * Stops the producer if started, then unbinds it.
     */
    public synchronized void resetProducer() {
        VideoProducer producer = this.producer.get();
        if (producer != null) {
            if (producer.isStarted()) {
                producer.onStop();
            }
            producer.onUnbind();
            this.producer.clear();
        }
    }

    public synchronized void pauseVideo() {
        if (released || paused) {
            return;
        }
        paused = true;
        VideoProducer producer = this.producer.get();
        if (producer != null && producer.isStarted()) {
            producer.onStop();
        }
        postState();
    }

    public synchronized void resumeVideo() {
        if (released || !paused) {
            return;
        }
        paused = false;
        VideoProducer producer = this.producer.get();
        if (producer != null && started.get()) {
            producer.onStart();
        }
        postState();
    }

    /**
     * Asks the engine to send local video again, for example after a screen share; sending turns
     * on when the engine confirms it.
     */
    public void restartVideo() {
        if (released || call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }
        paused = false;
        call.driver.sendCallControl(Call.CallControl.STARTVIDEO, call.id);
    }

    synchronized void release() {
        released = true;
        resetProducer();
    }

    /**
     * The engine's profile codes are the ordinals.
     */
    public enum VideoProfile {
        QVGA(320, 240),
        VGA(640, 480),
        WVGA(800, 480),
        HD_720(1280, 720);

        public final int width;
        public final int height;

        VideoProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A device camera. FRONT and BACK (also named REAR) are null on a device without such a
     * camera. Instances for the same camera id are shared, so they compare by identity.
     */
    public static class CameraSource implements Parcelable {
        public static final CameraSource FRONT = find(Camera.CameraInfo.CAMERA_FACING_FRONT);
        public static final CameraSource BACK = find(Camera.CameraInfo.CAMERA_FACING_BACK);
        public static final CameraSource REAR = BACK;
        /**
         * The camera a call uses unless its parameters name one; null falls back to the first
         * camera.
         */
        public static CameraSource preferred = FRONT;

        public final int cameraId;
        public final int facing;
        /**
         * Sensor orientation in degrees.
         */
        public final int orientation;

        private CameraSource(int cameraId, int facing, int orientation) {
            this.cameraId = cameraId;
            this.facing = facing;
            this.orientation = orientation;
        }

        private static CameraSource find(int facing) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) {
                    return new CameraSource(id, info.facing, info.orientation);
                }
            }
            return null;
        }

        private static CameraSource of(int cameraId, int facing, int orientation) {
            if (FRONT != null && FRONT.cameraId == cameraId) {
                return FRONT;
            } else if (BACK != null && BACK.cameraId == cameraId) {
                return BACK;
            }
            return new CameraSource(cameraId, facing, orientation);
        }

        /**
         * The camera with the lowest id, or null when the device has none.
         */
        public static CameraSource firstAvailable() {
            if (Camera.getNumberOfCameras() == 0) {
                return null;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            return of(0, info.facing, info.orientation);
        }

        public static CameraSource getDefault() {
            return preferred != null ? preferred : firstAvailable();
        }

        public boolean isAvailable() {
            return cameraId < Camera.getNumberOfCameras();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(cameraId);
            dest.writeInt(facing);
            dest.writeInt(orientation);
        }

        public static final Creator<CameraSource> CREATOR = new Creator<CameraSource>() {
            @Override
            public CameraSource createFromParcel(Parcel in) {
                return of(in.readInt(), in.readInt(), in.readInt());
            }

            @Override
            public CameraSource[] newArray(int size) {
                return new CameraSource[size];
            }
        };

        @Override
        public String toString() {
            return "CameraSource{id=" + cameraId + ", facing=" + facing + ", orientation=" + orientation + '}';
        }
    }
}
