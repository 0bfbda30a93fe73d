/*
 * Routes posted events to annotated listener methods by reflection, and each call runs later on an
 * Android looper. register scans the listener's class once, caching the result per class, for
 * methods marked with Subscribe, and files one Subscription per method under that method's
 * parameter type. post looks up the subscriptions for the event's exact runtime class and queues
 * one pooled EventPost message per subscription to the main or background handler. The handler
 * invokes the method, recycles the holder and reposts failures as SubscriberExceptionEvent, while
 * events nobody subscribes to are rewrapped as DeadEvent.
 */
package net.midanex.sdk.eventbus;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.SynchronizedPool;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.SubscriberExceptionEvent;

public final class EventBus {
    private static final LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.EVENT_BUS);

    /**
     * Shared by every bus instance and keyed by the listener's runtime class, so a class is
     * scanned by reflection once; it is filled under the static lock of findSubscriberMethods.
     */
    private static final Map<Class<?>, Set<Method>> subscriberMethodCache = Collections.<Class<?>, Set<Method>>synchronizedMap(new HashMap<Class<?>, Set<Method>>());

    /**
     * Membership uses the listener's equals and hashCode, so registering an equal listener again
     * is refused with a warning.
     */
    private final Set<Object> registered = Collections.synchronizedSet(new HashSet<>());
    private final Map<Object, Set<Method>> subscriptionsByListener = Collections.<Object, Set<Method>>synchronizedMap(new HashMap<>());
    /**
     * Subscriptions per exact event class, kept in registration order by LinkedHashSet; sets are
     * created lazily by getSubscriptions and stay mapped even when emptied.
     */
    private final Map<Class<?>, Set<Subscription>> subscriptionsByEvent = Collections.<Class<?>, Set<Subscription>>synchronizedMap(new HashMap<>());
    private final DispatchHandler mainHandler;
    private final DispatchHandler backgroundHandler;

    /**
     * Main-mode deliveries run on the looper passed in, and each bus starts its own background
     * thread here.
     */
    public EventBus(Looper mainLooper) {
        mainHandler = new DispatchHandler(mainLooper);
        backgroundHandler = createHandler(Subscribe.ThreadMode.BACKGROUND);
    }

    /**
     * Returns the cached set when present; otherwise walks getMethods, which includes inherited
     * public methods, keeps those annotated with Subscribe, validates each and caches the result.
     * An invalid method throws before anything is cached, so registration fails as a whole and a
     * later attempt scans again. Bridge methods are skipped so the synthetic copy of a generic or
     * covariant override is not subscribed a second time.
     */
    private static synchronized Set<Method> findSubscriberMethods(Object listener) throws IllegalArgumentException {
        final Class<?> listenerClass = listener.getClass();

        Set<Method> subscriberMethods = subscriberMethodCache.get(listenerClass);
        if (subscriberMethods != null) {
            return subscriberMethods;
        }

        subscriberMethods = Collections.synchronizedSet(new HashSet<>());

        for (final Method method : listenerClass.getMethods()) {

            if (!method.isAnnotationPresent(Subscribe.class) || method.isBridge()) {
                continue;
            }
            String methodString = method.toString();
            if (method.getParameterTypes().length != 1) {
                throw new IllegalArgumentException("@Event methods must have exactly one argument: " + methodString);
            }
            // Modifier.isAbstract is also true for interface types, so interface and abstract
            // parameters are rejected; post matches on the event's concrete class and could never
            // reach them.
            if (Modifier.isAbstract(method.getParameterTypes()[0].getModifiers())) {
                throw new IllegalArgumentException("@Event methods parameter must be a concrete subclass of Event: " + methodString);
            }
            if (!Modifier.isPublic(method.getModifiers())) {
                throw new IllegalArgumentException("@Event methods must be declared as public: " + methodString);
            }
            // Both void and boolean return types pass; a returned value is ignored by
            // Subscription.invoke.
            if (!void.class.equals(method.getReturnType()) && !boolean.class.equals(method.getReturnType())) {
                throw new IllegalArgumentException("@Event methods return type must be void: " + methodString);
            }

            // Public methods of non-public listener classes (anonymous or package-private) are
            // only invocable from this package once made accessible.
            method.setAccessible(true);
            subscriberMethods.add(method);
        }

        subscriberMethodCache.put(listenerClass, subscriberMethods);
        return subscriberMethods;
    }

    /**
     * Builds the header line of a post's debug tree, such as post(<class>@<hex hash>), and for a
     * DeadEvent also names the wrapped payload's class and hash.
     */
    private static StringBuilder describePost(Object event) {
        StringBuilder sb = new StringBuilder("" + '\u250c');
        sb.append('\u2500');
        sb.append("post(").append(event.getClass().getName());
        if (event instanceof DeadEvent) {
            Object payload = ((DeadEvent) event).getEvent();
            sb.append("<").append(payload.getClass().getName()).append("@").append(Integer.toHexString(payload.hashCode())).append(">");
        }
        sb.append("@").append(Integer.toHexString(event.hashCode())).append(')');
        return sb;
    }

    /**
     * Builds a debug tree headed by describeRegistration, then files one Subscription per
     * subscriber method. With three methods count runs 1 to 3, and only the third line gets the
     * closing corner glyph. A listener with no annotated methods is still recorded, so a later
     * unregister succeeds.
     */
    public synchronized <T> void register(final T listener) {
        if (listener == null) throw new NullPointerException("[listener] must not be null");

        StringBuilder sb = describeRegistration(listener, true);

        if (registered.contains(listener)) {
            if (log.isWarnEnabled()) {
                appendFooter(sb, "already registered");
                log.warn(sb.toString());
            }
            return;
        }

        // Validation happens before registered is updated, so an IllegalArgumentException leaves
        // the bus unchanged.
        final Set<Method> methods = findSubscriberMethods(listener);
        registered.add(listener);
        subscriptionsByListener.put(listener, methods);

        int count = 0;
        int last = methods.size();
        for (Method m : methods) {
            ++count;
            final Class<?> eventType = m.getParameterTypes()[0];
            if (log.isDebugEnabled()) {
                appendMethodLine(sb, count == last, m, eventType);
            }
            addSubscription(eventType, listener, m);
        }

        if (log.isDebugEnabled()) {
            if (methods.isEmpty()) {
                appendNoSubscriberLine(sb);
            }
            log.debug(sb.toString());
        }
    }

    /**
     * Mirror of register: each Subscription is removed by building an equal one from the same
     * listener and method, which matches because equality and hash depend on subscriber equality,
     * the method and its thread mode.
     */
    public synchronized <T> void unregister(final T listener) {
        if (listener == null) throw new NullPointerException("[listener] must not be null");

        StringBuilder sb = describeRegistration(listener, false);

        if (!registered.contains(listener)) {
            if (log.isWarnEnabled()) {
                appendFooter(sb, "not registered yet");
                log.warn(sb.toString());
            }
            return;
        }
        final Set<Method> methods = findSubscriberMethods(listener);
        registered.remove(listener);
        subscriptionsByListener.remove(listener);

        int count = 0;
        int last = methods.size();
        for (Method m : methods) {
            ++count;
            final Class<?> eventType = m.getParameterTypes()[0];
            if (log.isDebugEnabled()) {
                appendMethodLine(sb, count == last, m, eventType);
            }
            removeSubscription(eventType, listener, m);
        }

        if (log.isDebugEnabled()) {
            if (methods.isEmpty()) {
                appendNoSubscriberLine(sb);
            }
            log.debug(sb.toString());
        }
    }

    /**
     * BACKGROUND starts a HandlerThread named event-bus-bg, and getLooper blocks until that looper
     * is prepared, so the handler is usable on return; any other mode falls back to the process
     * main looper.
     */
    private DispatchHandler createHandler(Subscribe.ThreadMode threadMode) {
        DispatchHandler handler;
        switch (threadMode) {
            case BACKGROUND:
                HandlerThread backgroundThread = new HandlerThread("event-bus-bg");
                backgroundThread.start();
                handler = new DispatchHandler(backgroundThread.getLooper());
                break;
            default:
                handler = new DispatchHandler(Looper.getMainLooper());
                break;
        }
        return handler;
    }

    /**
     * Never calls subscribers directly: each subscription gets its own Message carrying a pooled
     * EventPost, so post returns before any subscriber runs, even on the main thread. Subscribers
     * to a supertype of the event's class are not reached.
     */
    public synchronized <T> void post(final T event) {
        if (event == null) throw new NullPointerException("[event] must not be null");
        final Class<?> eventClass = event.getClass();
        if (Modifier.isAbstract(eventClass.getModifiers())) {
            throw new IllegalArgumentException("[event] must be a concrete subclass of Event");
        }

        // The tree is built only with debug logging on, and a null sb doubles as that flag below.
        StringBuilder sb = log.isDebugEnabled() ? describePost(event) : null;

        // For a class never seen, getSubscriptions stores a new empty set, so even an unsubscribed
        // class gains a map entry.
        final Set<Subscription> subscriptions = getSubscriptions(eventClass);
        synchronized (subscriptions) {
            if (subscriptions.isEmpty()) {
                // The eventClass is not tracked, this is a 'dead event', either a generic DeadEvent, or an event specific one.
                if (event instanceof DeadEvent) {
                    if (sb != null) {
                        appendStatusLine(sb, "Dead event ignored!");
                        log.debug(sb.toString());
                    }
                } else if (event instanceof SubscriberExceptionEvent && (((SubscriberExceptionEvent) event).getCausingEvent() instanceof DeadEvent)) {
                    if (sb != null) {
                        appendStatusLine(sb, "Dead event Exception thrown!");
                        log.debug(sb.toString());
                    }
                } else {
                    if (sb != null) {
                        appendStatusLine(sb, "Dead event detected!");
                        log.debug(sb.toString());
                    }
                    // Rewrapping happens only when something subscribes to DeadEvent. The nested
                    // post re-enters the bus lock on this thread, which synchronized allows, and a
                    // DeadEvent without subscribers lands in the first branch, so it does not wrap
                    // again.
                    if (!getSubscriptions(DeadEvent.class).isEmpty()) {
                        post(new DeadEvent(event));
                    }
                }
                return;
            }

            int count = 0;
            int last = subscriptions.size();
            for (Subscription s : subscriptions) {
                ++count;
                if (sb != null) {
                    appendSubscriberLine(sb, count == last, s);
                }

                // setAsynchronous, public from API 22, lets the message pass synchronization
                // barriers on the looper, so deliveries are not held behind one.
                Message msg = Message.obtain();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    msg.setAsynchronous(true);
                }
                // The holder stamps the post time for formatDelivery and goes back to its pool in
                // handleMessage after dispatch.
                msg.obj = EventPost.obtain(s, event);
                switch (s.threadMode) {
                    case BACKGROUND:
                        msg.setTarget(backgroundHandler);
                        break;
                    default:
                        msg.setTarget(mainHandler);
                        break;
                }
                // Messages to one handler are queued in subscription order, which is registration
                // order.
                msg.sendToTarget();
            }
        }
        if (sb != null) {
            log.debug(sb.toString());
        }
    }

    /**
     * Removing an absent Subscription leaves the set unchanged, and an emptied set stays mapped.
     */
    private synchronized void removeSubscription(Class<?> eventClass, Object listener, Method m) {
        final Set<Subscription> subscriptions = getSubscriptions(eventClass);
        synchronized (subscriptions) {
            subscriptions.remove(new Subscription(listener, m));
        }
    }

    /**
     * Closes a debug tree with a corner glyph and the reason, used by the already-registered and
     * not-registered warnings.
     */
    private static void appendFooter(StringBuilder sb, String end) {
        sb.append('\n').append('\u2514').append('\u2500').append('\u2500');
        sb.append(end);
    }

    /**
     * Returns the live set, not a copy; callers that change or iterate it also lock on the set.
     */
    private synchronized Set<Subscription> getSubscriptions(Class<?> eventClass) {
        Set<Subscription> subscriptions = subscriptionsByEvent.get(eventClass);
        if (subscriptions == null) {
            subscriptions = new LinkedHashSet<>();
            subscriptionsByEvent.put(eventClass, subscriptions);
        }
        return subscriptions;
    }

    private synchronized void addSubscription(Class<?> eventClass, Object listener, Method m) {
        final Set<Subscription> subscriptions = getSubscriptions(eventClass);
        synchronized (subscriptions) {
            subscriptions.add(new Subscription(listener, m));
        }
    }

    private static StringBuilder describeRegistration(Object listener, boolean isRegister) {
        return new StringBuilder("" + '\u250c')
                .append('\u2500')
                .append(isRegister ? "register(" : "unregister(")
                .append(listener.toString())
                .append(")");
    }

    /**
     * One tree branch per subscriber method: a tee glyph for inner lines and a corner for the
     * last, then method name and event class.
     */
    private static void appendMethodLine(StringBuilder sb, boolean last, Method m, Class<?> eventType) {
        sb.append('\n')
                .append(last ? '\u2514' : '\u251c')
                .append('\u2500').append('\u2500')
                .append(m.getName()).append('(').append(eventType.getName()).append(')');
    }

    /**
     * Reads the weak reference once; a collected subscriber prints as null.
     */
    private static void appendSubscriberLine(StringBuilder sb, boolean last, Subscription s) {
        Object subscriber = s.subscriberRef.get();
        sb.append('\n')
                .append(last ? '\u2514' : '\u251c')
                .append('\u2500').append('\u2500')
                .append(subscriber != null ? subscriber.getClass().getSimpleName() : "null")
                .append(".").append(s.method.getName()).append("()");
    }

    private static void appendNoSubscriberLine(StringBuilder sb) {
        sb.append('\n')
                .append('\u2514')
                .append('\u2500').append('\u2500')
                .append("No @Event annotated method found");
    }

    private static void appendStatusLine(StringBuilder sb, String message) {
        sb.append('\n')
                .append('\u2514')
                .append('\u2500')
                .append(message);
    }

    /**
     * One-line delivery trace with subscriber, method, event class and hash, thread mode and the
     * time since EventPost.obtain; a holder obtained at 10000 ms elapsed and dispatched at 10016
     * ms shows [16ms].
     */
    private String formatDelivery(EventPost post, Subscription subscription, Object event) {
        Object subscriber = subscription.subscriberRef.get();
        return String.format(
                Locale.getDefault(),
                "" + '\u2709' + '\u2192' + " %s.%s(%s@%s) [%s] [%dms]",
                subscriber != null ? subscriber.getClass().getSimpleName() : "null",
                subscription.method.getName(),
                event.getClass().getSimpleName(),
                Integer.toHexString(event.hashCode()),
                subscription.threadMode,
                (SystemClock.elapsedRealtime() - post.postedAt)
        );
    }

    /**
     * Message payload pairing one subscription with its event, drawn from a SynchronizedPool sized
     * 20.
     */
    private static final class EventPost {
        private static final SynchronizedPool<EventPost> POOL = new SynchronizedPool<>(20);
        private Subscription subscription;
        private Object event;
        private long postedAt;

        private EventPost(Subscription subscription, Object event, long postedAt) {
            this.subscription = subscription;
            this.event = event;
            this.postedAt = postedAt;
        }

        /**
         * Reuses a pooled holder when pop returns one and allocates otherwise; postedAt marks
         * queueing time, not dispatch.
         */
        static EventPost obtain(Subscription subscription, Object event) {
            final long now = SystemClock.elapsedRealtime();
            EventPost p = POOL.pop();
            if (p != null) {
                p.subscription = subscription;
                p.event = event;
                p.postedAt = now;
                return p;
            }
            return new EventPost(subscription, event, now);
        }

        /**
         * Fields are cleared so a pooled holder keeps no event or subscriber reachable. They are
         * cleared before the push, so another thread that pops the holder keeps what it sets.
         */
        void recycle() {
            this.subscription = null;
            this.event = null;
            this.postedAt = 0;
            POOL.push(this);
        }
    }

    /**
     * Binds one subscriber method to its listener, held through a WeakReference, with the thread
     * mode read from the method's Subscribe annotation.
     */
    private static final class Subscription {
        private final WeakReference<Object> subscriberRef;
        private final Method method;
        private final Subscribe.ThreadMode threadMode;
        /**
         * Computed once from the subscriber's hashCode, the method and the thread mode, so it
         * stays stable for set lookups after the reference clears.
         */
        private final int hash;

        Subscription(Object subscriber, Method method) {
            this.subscriberRef = new WeakReference<>(subscriber);
            this.method = method;
            this.threadMode = method.getAnnotation(Subscribe.class).thread();
            this.hash = ((subscriber.hashCode() * 31) + method.hashCode()) * 31 + threadMode.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || ((Subscription.class != obj.getClass()))) {
                return false;
            }
            Subscription s = ((Subscription) obj);
            // A cleared reference on this side makes the comparison false, leaving identity as the
            // only match.
            final Object subscriber = subscriberRef.get();
            return subscriber != null && subscriber.equals(s.subscriberRef.get()) &&
                    method.equals(s.method) &&
                    threadMode == s.threadMode;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * Logs an error and returns without calling when the subscriber has been collected;
         * exceptions from the method arrive wrapped in InvocationTargetException.
         */
        void invoke(Object event) throws InvocationTargetException, IllegalAccessException {
            final Object subscriber = subscriberRef.get();
            if (subscriber == null) {
                log.error("Unable to invoke [%s], the target was GC'ed...", method.toGenericString());
                return;
            }
            method.invoke(subscriber, event);
        }
    }

    /**
     * Non-static so dispatch can post failures back through the enclosing bus.
     */
    private final class DispatchHandler extends Handler {

        private DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Object obj = msg.obj;
            // Only EventPost payloads are handled, and the holder is recycled once dispatch
            // returns normally, including after a subscriber exception that dispatch caught.
            if (obj instanceof EventPost) {
                final EventPost post = (EventPost) obj;
                dispatch(post);
                post.recycle();
            }
        }

        private void dispatch(final EventPost post) {
            final Object event = post.event;
            final Subscription subscription = post.subscription;
            // Skips a holder whose fields were already cleared by recycle.
            if (event == null || subscription == null) {
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug(formatDelivery(post, subscription, event));
            }
            try {
                subscription.invoke(event);
            } catch (Exception e) {
                // getCause unwraps an InvocationTargetException to the subscriber's own exception;
                // for other exceptions it may be null.
                log.error("Exception detected while invoking the Event receiver method!", e.getCause());
                // A failure while handling a SubscriberExceptionEvent is only logged, so a failing
                // exception subscriber cannot start a repost loop.
                if (event instanceof SubscriberExceptionEvent) {
                    log.info("ExceptionEvent throws an Error, do not re-create an ExceptionEvent...");
                } else {
                    // Goes through the synchronized post, so this handler thread takes the bus
                    // lock; the new event is queued, not handled inline.
                    EventBus.this.post(new SubscriberExceptionEvent(e, event, subscription.method, subscription.subscriberRef.get()));
                }
            }
        }

    }
}
