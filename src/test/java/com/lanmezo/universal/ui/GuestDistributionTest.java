/*
 * Runs a guest's call from start to end for four kinds of link: pincode, ACD queue, ACD request
 * and conference invitation. The fixture plays the agent, the backend and the RTCC engine. Each
 * test opens its link, grants the permissions asked for, drives the agent's side through
 * RtccEngine until the call is up, then ends it through agentHangsUp. agentHangsUp checks the
 * common ending: the scenario is gone, the end reason is REMOTE, the backend has the case report's
 * states and reason, the notification is gone and no activity is left in front. agentAccepts
 * covers the meeting-point variants, which end as conference calls.
 */
package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.CallActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.midanex.sdk.Call;
import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A guest's call from a link for each other distribution of the use cases: pincode, ACD queue,
 * ACD request and conference attendee, each run to its end by the agent's side.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestDistributionTest {

    private GuestCallFixture guest;

    @Before
    public void setUp() throws Exception {
        guest = GuestCallFixture.start();
    }

    @After
    public void tearDown() {
        guest.stop();
    }

    /** The agent's side hangs up: the scenario ends, the backend hears the remote end, the notification goes. */
    private void agentHangsUp(String caseReport) throws Exception {
        // Direct calls report guest states and remoteHangup as the reason; the invitation test
        // passes attendee states and a null reason instead.
        agentHangsUp(caseReport, "guest-connected", "call-started", "call-terminated", "remoteHangup");
    }

    private void agentHangsUp(String caseReport, String connected, String started, String ended, String reason) throws Exception {
        RtccEngine.hangUp();
        guest.expect("the scenario ENDED", () -> guest.scenario() == null);
        // Only the first call report is checked, because each test makes one call.
        assertEquals(Call.EndReason.REMOTE, guest.callReports.events.get(0).getResult());
        // The end's report reaches the backend on its own thread, after the scenario has ended.
        guest.expect(ended + " reported last", () -> {
            List<String> reported = guest.backend.caseReportStates(caseReport);
            // The test waits until the end state is the last one reported, not merely present in
            // the list.
            return !reported.isEmpty() && ended.equals(reported.get(reported.size() - 1));
        });
        List<String> states = guest.backend.caseReportStates(caseReport);
        // The earlier states are checked only for presence, not for order.
        assertTrue(states.toString(), states.containsAll(Arrays.asList(connected, started)));
        assertEquals(reason, guest.backend.caseReport(caseReport).get("reason"));
        assertNull(guest.notification(1));
        // Activities close asynchronously, so the test polls until none is in front.
        assertTrue(guest.await(() -> guest.host.front() == null));
    }

    /** The agent accepts the guest on its meeting point as soon as the guest's join request reaches it. */
    private void agentAccepts(String meetingPoint) throws Exception {
        guest.agentAccepts(meetingPoint);
        guest.callScreen();
        // A call joined through a meeting point is a conference.
        assertTrue(guest.call().isConference());
    }

    @Test
    public void pincodeLinkCallsTheAgentOnTheBackendsWord() throws Exception {
        // The backend is given the agent's host-connected report on cr-pin-1 before the link is
        // opened.
        guest.agentReports("cr-pin-1", "host-connected");
        guest.open("https://app.service.example/mobile/ref-code?pin=123456");
        guest.answerPermissions(true);
        guest.expect("the pincode call", () -> guest.call() != null);
        String caseReport = guest.caseReportId("ref-code");
        // The SIPOK@@ message that the app sends carries the case report id of the ref-code link.
        assertTrue(GuestCallFixture.sentText("SIPOK@@").contains("\"caseReportId\":\"" + caseReport + "\""));
        Map<String, Object> pincodeCall = guest.backend.pincodeCalls().values().iterator().next();
        assertEquals("123456", pincodeCall.get("pincode"));
        // The backend's pincode record holds the pin from the link, with call as the next action.
        assertEquals("call", pincodeCall.get("next-action"));

        RtccEngine.answer(true);
        // The call must be ACTIVE before the call screen is checked.
        guest.awaitActive();
        guest.callScreen();
        // The screens the guest passed through, in order, from the link's receiver to the call.
        assertEquals(Arrays.asList("UniversalDeeplinkReceiver", "UniversalLoadingActivity", "PermissionsActivity",
                "CallActivity"), guest.screens);
        agentHangsUp(caseReport);
    }

    @Test
    public void queueLinkShowsThePositionThenCalls() throws Exception {
        RtccEngine.acdQueue(1);
        guest.open("https://app.service.example/mobile/ref-acd");
        guest.answerPermissions(true);
        // After acdQueue(1), the first queue message is formatted with 2 and 2. Each moveAcdQueue
        // step advances it, first to 1 and 1, then to the ready message.
        String second = guest.app.getString(R.string.universal_acd_message_queue, 2, 2);
        guest.expect("the queue position", () -> guest.host.screenTexts().contains(second));
        RtccEngine.moveAcdQueue(GuestCallFixture.AGENT);
        String first = guest.app.getString(R.string.universal_acd_message_queue, 1, 1);
        guest.expect("the next position", () -> guest.host.screenTexts().contains(first));
        RtccEngine.moveAcdQueue(GuestCallFixture.AGENT);
        String ready = guest.app.getString(R.string.universal_acd_message_ready);
        guest.expect("the agent ready", () -> guest.host.screenTexts().contains(ready));

        // The agent calls in only once the guest sees the ready message.
        RtccEngine.call(GuestCallFixture.AGENT, true);
        guest.awaitActive();
        guest.callScreen();
        agentHangsUp(guest.caseReportId("ref-acd"));
    }

    @Test
    public void queueRequestLinkJoinsTheAgentsMeetingPoint() throws Exception {
        guest.open("https://app.service.example/mobile/ref-acd-request");
        guest.answerPermissions(true);
        // The agent request's wait time is shown as 00:30 in the estimated-wait message.
        String wait = guest.app.getString(R.string.universal_acd_message_estimated_wait_time, "00:30");
        guest.expect("the agent request", () -> guest.host.screenTexts().contains(wait));
        String caseReport = guest.caseReportId("ref-acd-request");
        // The backend's agent request links the queue partner, a waiting_time status and the
        // guest's case report.
        Map<String, Object> request = guest.backend.agentRequests().values().iterator().next();
        assertEquals("queue-1", request.get("partner"));
        assertEquals("waiting_time", request.get("status"));
        assertEquals(caseReport, request.get("case"));

        String meetingPoint = "mpacd1000000000000000000000000";
        // The agent hosts the meeting point, then sends the guest a CALL_REQUEST naming it, which
        // the guest joins in agentAccepts.
        RtccEngine.hostMeetingPoint(meetingPoint, GuestCallFixture.AGENT, "Agent One");
        RtccEngine.sendMessage(GuestCallFixture.AGENT, 7, "@CALL_REQUEST@{\"mpi\":\"" + meetingPoint + "\"}");
        agentAccepts(meetingPoint);
        agentHangsUp(caseReport);
    }

    @Test
    public void invitationLinkJoinsTheConference() throws Exception {
        guest.startInvitationCall();
        // The invitation is fetched from the backend, which answers with status 200.
        assertEquals(200, guest.backend.calls("GET", "v1.7/external/conferenceInvitations/1").get(0).status);
        guest.callScreen();
        assertTrue(guest.call().isConference());
        // The attendee reports on the conference's case report.
        assertNull(guest.caseReportId("ref-invitation"));
        // consent-accepted is reported on the conference's case report, because the invitation
        // link has none of its own.
        assertTrue(guest.backend.caseReportStates("cr-conf-1").contains("consent-accepted"));
        // Attendees report that they left, with no reason.
        agentHangsUp("cr-conf-1", "attendee-connected", "attendee-joined", "attendee-left", null);
    }
}
