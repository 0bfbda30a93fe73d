package net.midanex.sdk.internal.view;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The worker thread of a video producer, running while the producer is started: its jobs run in
 * order, from the one that opens the source to the one that closes it.
 */
public final class ProducerThread {

    private final String name;
    private volatile boolean running;
    private HandlerThread thread;
    private Handler handler;

    public ProducerThread(String name) {
        this.name = name;
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts the thread with its first job, unless it runs already. */
    public synchronized void start(Runnable first) {
        if (running) {
            return;
        }
        running = true;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(first);
    }

    /** Runs the last job, then ends the thread, if it runs. */
    public synchronized void stop(Runnable last) {
        if (!running) {
            return;
        }
        running = false;
        handler.post(last);
        thread.quitSafely();
        thread = null;
        handler = null;
    }

    /** Runs the job after the delay, while the thread runs. */
    public synchronized void post(Runnable job, long delayMs) {
        if (handler != null) {
            handler.postDelayed(job, delayMs);
        }
    }
}
