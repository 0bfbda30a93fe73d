/*
 * Connects the current user to Rtcc with an identity that depends on role and call distribution,
 * then chooses the call step that follows. onRun checks AR availability and binds the service.
 * onServiceBound builds the user options and calls connect. Registration and status events both
 * lead into connectIfReady, which moves on only when Rtcc is CONNECTED and the user is REGISTERED,
 * so whichever event arrives second triggers the move. cancel disconnects Rtcc in every non-idle
 * status and fails the step only once the status is IDLE. Event subscriptions start in onAttach
 * and end in onUnbind.
 */
package com.lanmezo.universal.scenario.callstep;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.report.ReportDispatcher;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.ActivityUtils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.Checks;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Connects the user to Rtcc and moves on to the call step once registered.
 */
public class ConnectStep extends Step implements Step.StepInfoProvider {

    /**
     * Shared by the user builders and createNextStep; applyCommonOptions also writes a generated
     * link code back into its config.
     */
    private final CallSession session;

    /**
     * Package-private so that PermissionsStep can create it once permissions are in place.
     */
    ConnectStep(CallSession session) {
        this.session = session;
    }

    /**
     * Host identity is an internal user keyed by app id and guest-ready token; the resolved link
     * travels in the "uid" extra.
     */
    private static User.InternalUser.InternalUserBuilder newHostUserBuilder(CallSession session, Context context) {
        User.InternalUser.InternalUserBuilder builder = User.internalUserBuilder(session.getAppId(), session.getGuestReadyToken());
        builder.getExtras().putString("uid", session.resolveLink());
        applyCommonOptions(builder, session, context);
        return builder;
    }

    /**
     * PIN user keyed by app id and the configured host code; chosen for non-host, non-attendee
     * roles under CODE distribution.
     */
    private static User.PinUser.PinUserBuilder newCodeUserBuilder(CallSession session, Context context) {
        User.PinUser.PinUserBuilder builder = User.pinUserBuilder(session.getAppId(), session.config.getHostCode());
        applyCommonOptions(builder, session, context);
        return builder;
    }

    /**
     * Selection order: ATTENDEE always gets an external user before distribution is looked at.
     * DIRECT and CODE give HOST an internal user, DIRECT gives others an external user and CODE
     * gives others a PIN user. ACD gives every remaining role an external user. A null
     * distribution throws, and onServiceBound catches that and cancels.
     */
    private static User.UserBuilder<?, ?> createConnectOptions(CallSession session, Context context) {
        Usecase.CallDistribution distribution = session.usecase.getCallDistribution();
        if (distribution == null) {
            throw new NullPointerException("Call Distribution is null");
        }

        CallSession.Role role = session.config.getRole();
        if (role == CallSession.Role.ATTENDEE) {
            return newExternalUserBuilder(session, context);
        }

        switch (distribution) {
            case DIRECT:
                return role == CallSession.Role.HOST ? newHostUserBuilder(session, context) : newExternalUserBuilder(session, context);
            case CODE:
                return role == CallSession.Role.HOST ? newHostUserBuilder(session, context) : newCodeUserBuilder(session, context);
            case ACD:
                return newExternalUserBuilder(session, context);
            default:
                throw new AssertionError("Invalid configuration mode to create a user: " + distribution);
        }
    }

    /**
     * GUEST maps DIRECT, CODE and ACD to their guest call steps, HOST accepts only CODE and throws
     * for any other distribution, and ATTENDEE ignores distribution. A null result (null
     * distribution, or a factory that finds its required config empty) makes connectIfReady
     * cancel.
     */
    private Step createNextStep() {
        CallSession.Role role = session.config.getRole();
        Usecase.CallDistribution distribution = session.usecase.getCallDistribution();
        if (distribution == null) {
            return null;
        }
        switch (role) {
            case GUEST:
                switch (distribution) {
                    case DIRECT:
                        return DirectCallStep.create(session);
                    case CODE:
                        return GuestPincodeCallStep.create(session);
                    case ACD:
                        return MeetingPointStep.create(session);
                }
                // A GUEST distribution not matched above reaches the final null return.
                break;
            case HOST:
                switch (distribution) {
                    case CODE:
                        return HostPincodeCallStep.create(session);
                    default:
                        throw new UnsupportedOperationException(distribution + " ~ " + session.config.getRole());
                }
            case ATTENDEE:
                return AttendeeCallStep.create(session);
        }
        return null;
    }

    /**
     * Synchronized because both the registration handler and the status handler call it. The
     * ACTIVE check makes any call that arrives after the step has left ACTIVE do nothing.
     */
    private synchronized void connectIfReady() {
        if (!hasState(Step.StepState.ACTIVE)) {
            return;
        }

        Rtcc rtcc = Rtcc.instance();
        User user = rtcc.user();
        if (rtcc.status() == Rtcc.Status.CONNECTED && user != null
                && user.getRegistrationState() == User.RegistrationState.REGISTERED) {

            // The dead-party timeout is set on the connected Rtcc before the next step is created,
            // so the call step runs with it already applied.
            rtcc.utils().setDeadPartyTimeout(session.config.resolveTimeout());
            ReportDispatcher.reportQualityChange(session, user);

            Step nextStep = createNextStep();
            if (nextStep == null) {
                cancel();
            } else {
                succeed(nextStep);
            }
            return;
        }

        // Only one of the two conditions holds so far; the event for the other one calls this
        // method again.
        UniversalSdk.getLogger().debug("Wait for full CONNECTED/REGISTERED rtcc: %s user: %s",
                rtcc.status(),
                user != null ? user.getRegistrationState() : null);
    }

    @Override
    public void onServiceBound(ScenarioService service) {
        super.onServiceBound(service);

        if (!checkNetwork()) {
            cancel();
            return;
        }

        // Declared outside the try so the error log can print it; it is still null when
        // createConnectOptions itself threw.
        User.UserBuilder<?, ?> builder = null;
        try {
            builder = createConnectOptions(session, UniversalSdk.getContext());
            Rtcc.instance().connect(builder);
        } catch (Exception e) {
            e.printStackTrace();
            UniversalSdk.getLogger().error("Unable to connect this user: " + builder);
            cancel();
        }
    }

    @Override
    public CallSession getInfo() {
        return session;
    }

    @Override
    protected void cancel() {
        Rtcc rtcc = Rtcc.instance();
        // Only IDLE ends the step here. Every other status only disconnects, and onRtccError calls
        // cancel again for DISCONNECTED once the status is IDLE, which then unbinds and fails.
        switch (rtcc.status()) {
            case IDLE:
                unbindService();
                failWith();
                break;
            case CONNECTING:
                rtcc.disconnect();
                break;
            case CONNECTED:
            case NETWORK_LOST:
                rtcc.disconnect();
                break;
            case DISCONNECTING:
                rtcc.disconnect();
                break;
        }
    }

    @Override
    public void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    @Override
    protected void onUnbind() {
        UniversalSdk.unregister(this);
    }

    @Override
    protected void onRun() {
        // The AR availability check runs before binding; the connect itself waits for
        // onServiceBound.
        UniversalSdk.getArBridge().checkArCoreAvailability();
        bindService();
    }

    @Subscribe
    public void onRegistrationEvent(RegistrationEvent event) {
        // Other registration states are ignored; an unregistered user keeps the step waiting.
        if (event.getState() == User.RegistrationState.REGISTERED) {
            connectIfReady();
        }
    }

    @Subscribe
    public void onRtccError(Rtcc.Error error) {
        // DISCONNECTED is the normal result of this step's own disconnect calls, so it is handled
        // without showing an error.
        if (error != Rtcc.Error.DISCONNECTED) {
            showError(error);
        }
        // For these three errors, an Rtcc that is not yet IDLE is disconnected first and the step
        // waits for the next event. An IDLE Rtcc cancels at once, and cancel fails the step. Any
        // other error is only shown.
        switch (error) {
            case BAD_CREDENTIALS:
            case NETWORK_ERROR:
            case DISCONNECTED:
                if (Rtcc.instance().status() != Rtcc.Status.IDLE) {
                    Rtcc.instance().disconnect();
                    break;
                }
                cancel();
                break;
        }
    }

    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        // Only CONNECTED matters; connectIfReady still waits if registration has not finished.
        switch (status) {
            case CONNECTED:
                connectIfReady();
                break;
        }
    }

    @Override
    protected void onAttach(Scenario scenario) {
        UniversalSdk.register(this);
    }

    private static User.ExternalUser.ExternalUserBuilder newExternalUserBuilder(CallSession session, Context context) {
        User.ExternalUser.ExternalUserBuilder builder = User.externalUserBuilder(session.getAppId(), session.resolveLink());
        applyCommonOptions(builder, session, context);
        return builder;
    }

    /**
     * Every user type gets the session user id as secondary name and the resolved display name. An
     * empty link code is generated once and stored in the config, so later builders and steps
     * reuse the same value. Only external and PIN builders take it as a suffix; the internal host
     * user gets none. The same builder is returned so callers keep its concrete type.
     */
    private static <U extends User.UserBuilder<?, ?>> U applyCommonOptions(U builder, CallSession session, Context context) {
        builder.setSecondaryName(session.getUserId());
        builder.setDisplayName(resolveDisplayName(session, context));
        if (TextUtils.isEmpty(session.config.getLinkCode())) {
            session.config.setLinkCode(Checks.orGenerated(null));
        }
        String linkCode = session.config.getLinkCode();
        if (builder instanceof User.ExternalUser.ExternalUserBuilder) {
            ((User.ExternalUser.ExternalUserBuilder) builder).setSuffix(linkCode);
        } else if (builder instanceof User.PinUser.PinUserBuilder) {
            ((User.PinUser.PinUserBuilder) builder).setSuffix(linkCode);
        }
        return builder;
    }

    /**
     * Precedence: agent profile name for HOST, then the reference, then an empty name for CODE
     * distribution, else the app's name. A HOST without a profile falls through to the
     * later rules.
     */
    private static String resolveDisplayName(CallSession session, Context context) {
        if (session.config.getRole() == CallSession.Role.HOST) {
            // use name of agent profile for HOST
            AgentProfile profile = UniversalSdk.getAgentManager().getAgent();
            if (profile != null) {
                return profile.getName();
            }
        }

        String reference = session.getReference();
        if (!TextUtils.isEmpty(reference)) {
            return reference;
        }

        // Don't set the app name on pincode call
        if (session.usecase.getCallDistribution() == Usecase.CallDistribution.CODE) {
            return "";
        }

        return ActivityUtils.getAppName(context);
    }

}
