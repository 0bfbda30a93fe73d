/*
 * Places a direct call from the guest side. execute sends the serialized CallPayload, prefixed
 * with "@DIRECT_REQUEST@", to the recipient through sendPayload. The remote side answers with
 * out-of-band data, where the decline marker cancels the step and the accept marker needs no
 * action. When the call rings, the call options are applied.
 */
package com.lanmezo.universal.scenario.callstep;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.model.CallPayload;

import java.util.Arrays;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class DirectCallStep extends CallStep {

    /**
     * Matched against the whole out-of-band payload byte for byte; getBytes uses the platform
     * default charset.
     */
    private static final byte[] acceptMarker = "@DIRECT_ACCEPT@".getBytes();
    private static final byte[] declineMarker = "@DIRECT_DECLINE@".getBytes();

    private final String recipient;

    private DirectCallStep(CallSession session, String recipient) {
        super(session);
        this.recipient = recipient;
    }

    /**
     * The case id is preferred and the call URI is the fallback. When both are empty it returns
     * null, and ConnectStep then cancels.
     */
    public static DirectCallStep create(CallSession session) {
        String uri = session.config.getCaseId();
        if (TextUtils.isEmpty(uri)) {
            uri = session.config.getCallUri();
        }
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        return new DirectCallStep(session, uri);
    }

    @Override
    protected void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
        super.onUnhandledOutOfBand(event);

        byte[] data = event.getData();
        // Only an exact match counts; any other data has already been passed to the superclass
        // handler.
        if (Arrays.equals(data, acceptMarker)) {
            // accept marker needs no action here
        } else if (Arrays.equals(data, declineMarker)) {
            UniversalSdk.getLogger().info("Remote user declined direct call");
            cancel();
        }
    }

    @Subscribe
    @Override
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.getStatus()) {
            // Call options are applied at RINGING; other statuses only reach the superclass
            // handler.
            case RINGING:
                applyCallOptions(event.getCall());
                break;
        }
    }

    @Override
    protected void execute() {
        Log.d("DirectCallStep", "execute() called");

        CallPayload payload = new CallPayload(UniversalSdk.getContext(), getInfo());
        sendPayload(recipient, "@DIRECT_REQUEST@" + payload.serialize());
    }
}
