/*
 * Routes Firebase Cloud Messaging traffic into the app by keeping the current registration token
 * in private shared preferences and turning incoming data messages into typed objects posted on
 * the Rtcc event bus. FcmListenerService hands new tokens to onTokenRefreshed and received
 * messages to dispatchMessage. The token store posts an FcmTokenUpdateEvent only when the stored
 * value actually changes. Each data key is looked up in a table of message classes, and its value
 * is parsed as JSON into that class. clear() wipes the stored token first and then deletes the
 * Firebase instance ID off the calling thread.
 */
package com.lanmezo.universal.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.call.JsonHelper;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.CodeCreated;
import com.lanmezo.universal.fcm.messages.CodeDestroyed;
import com.lanmezo.universal.fcm.messages.CodeResent;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.preferences.PreferenceValue;
import com.lanmezo.universal.util.LazyValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.eventbus.EventBus;

public class FcmDispatcher {
    private static final LeveledLogger logger = LeveledLogger.getLogger("FCM");

    private final Context context;

    /**
     * Maps a data-message key to the class its JSON value is parsed into; dispatchMessage skips
     * any key that is not in this table. The table is filled by create() rather than at
     * construction.
     */
    private LazyValue<Map<String, Class<?>>> messageTypes = new LazyValue<Map<String, Class<?>>>() {

        @Override
        protected Map<String, Class<?>> create() {
            final Map<String, Class<?>> map = new HashMap<>();
            map.put("ping", Ping.class);
            map.put("test", Test.class);
            map.put("guest-ready", GuestReady.class);
            map.put("agent-unregistered", AgentUnregistered.class);
            map.put("pincode-created", CodeCreated.class);
            map.put("pincode-resent", CodeResent.class);
            map.put("pincode-destroyed", CodeDestroyed.class);
            return map;
        }
    };
    /**
     * Wraps the "token" entry of the "universal_fcm" preferences file, reached through the
     * application context. set() reads the old value before writing so it can decide whether to
     * announce the change.
     */
    private final LazyValue<PreferenceValue> tokenStore = new LazyValue<PreferenceValue>() {
        @Override
        protected PreferenceValue create() {
            return new PreferenceValue(context.getApplicationContext().getSharedPreferences("universal_fcm", Context.MODE_PRIVATE), "token") {
                @Override
                public void set(final String value) {
                    final String previousToken = get();
                    super.set(value);
                    // TextUtils.equals treats two nulls as equal, so clearing an already empty
                    // token posts nothing. A change such as "a" to "b", or "a" to null, posts
                    // FcmTokenUpdateEvent carrying the new value.
                    if (!TextUtils.equals(previousToken, value)) {
                        Rtcc.instance().bus().post(new FcmTokenUpdateEvent(value));
                    }
                }
            };
        }
    };

    public FcmDispatcher(final Context context) {
        this.context = context;
    }

    public String getToken() {
        return tokenStore.get().get();
    }

    /**
     * Only the log wording depends on the old value: empty or missing means the token was fetched
     * for the first time, otherwise it was refreshed. The old value must be read before set(),
     * which overwrites it.
     */
    void onTokenRefreshed(final String token) {
        final String previousToken = getToken();
        final String action = TextUtils.isEmpty(previousToken) ? "fetched" : "refreshed";
        logger.debug("Token has been automatically %s", action);
        tokenStore.get().set(token);
    }

    /**
     * Posts the raw RemoteMessage first, then one typed object per recognised data key, so a
     * message with both "ping" and "test" keys yields three posts. Unknown keys are ignored. A
     * parse exception for one key is logged, and a null result is dropped, without stopping the
     * remaining keys.
     */
    void dispatchMessage(RemoteMessage remoteMessage) {
        logger.info("onMessageReceived(%s) @ %d", remoteMessage, remoteMessage.getSentTime());
        final EventBus bus = Rtcc.instance().bus();
        bus.post(remoteMessage);
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            logger.debug("[%s]", entry.getKey());
            final Class<?> messageType = messageTypes.get().get(entry.getKey());
            if (messageType == null) {
                continue;
            }
            try {
                final Object message = JsonHelper.adapterFor(messageType).fromJson(entry.getValue());
                if (message != null) {
                    bus.post(message);
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Clears the stored token synchronously, which posts an update event if a token was stored. It
     * then deletes the instance ID on AsyncTask's executor because deleteInstanceId blocks on
     * network I/O; an IOException there is only logged.
     */
    public void clear() {
        logger.debug("clear()");
        tokenStore.get().set(null);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        });
    }

}
