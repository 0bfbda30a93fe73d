package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.eventbus.EventBus;
import net.midanex.sdk.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bus the whole app posts on: delivery by exact class, on the main looper or the background
 * thread, to listeners of any visibility, until they unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    static class Ping {
    }

    static class LoudPing extends Ping {
    }

    // Package-private, like the app's anonymous and nested listeners outside the bus package.
    static class Listener {
        final List<Object> received = new ArrayList<>();
        Thread mainThread;
        final CountDownLatch background = new CountDownLatch(1);
        Thread backgroundThread;

        @Subscribe
        public void onPing(Ping ping) {
            received.add(ping);
            mainThread = Thread.currentThread();
        }

        @Subscribe(thread = Subscribe.ThreadMode.BACKGROUND)
        public void onLoudPing(LoudPing ping) {
            backgroundThread = Thread.currentThread();
            background.countDown();
        }
    }

    private final EventBus bus = new EventBus(Looper.getMainLooper());

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliversEachEventToTheExactClassOnItsThread() throws InterruptedException {
        Listener listener = new Listener();
        bus.register(listener);

        Ping ping = new Ping();
        bus.post(ping);
        bus.post(new LoudPing());
        // Delivery is asynchronous: nothing arrives before the main looper runs.
        assertTrue(listener.received.isEmpty());
        idleMain();

        // The LoudPing did not reach the Ping subscriber, although it is a Ping.
        assertEquals(1, listener.received.size());
        assertSame(ping, listener.received.get(0));
        assertSame(Looper.getMainLooper().getThread(), listener.mainThread);

        assertTrue(listener.background.await(5, TimeUnit.SECONDS));
        assertEquals("event-bus-bg", listener.backgroundThread.getName());
    }

    @Test
    public void anonymousListenerReceivesUntilUnregistered() {
        final List<Ping> received = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void onPing(Ping ping) {
                received.add(ping);
            }
        };
        bus.register(listener);
        bus.post(new Ping());
        idleMain();
        assertEquals(1, received.size());

        bus.unregister(listener);
        bus.post(new Ping());
        idleMain();
        assertEquals(1, received.size());
    }
}
