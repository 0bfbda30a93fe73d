/*
 * Drives a guest's conference call in Robolectric through GuestCallFixture. A second expert joins
 * the conference's meeting point and is admitted, and the test waits for that expert's thumbnail
 * to appear in the strip. It then checks that the call's first remote participant is the agent,
 * wired to the main consumer view. Last, it sends one video frame and waits until both the
 * thumbnail and its strip are visible.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailView;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.ParticipantConsumer;
import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The call screen of an attendee's conference (the seeded invitation): the agent's video in the
 * main view, the other participants in the thumbnail strip.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallScreenTest {

    private GuestCallFixture guest;

    /**
     * Each test gets a newly started fixture, which tearDown stops again.
     */
    @Before
    public void setUp() throws Exception {
        guest = GuestCallFixture.start();
    }

    @After
    public void tearDown() {
        guest.stop();
    }

    @Test
    public void otherParticipantsShowInTheThumbnailStrip() throws Exception {
        Call call = guest.startInvitationCall();
        CallActivity screen = guest.callScreen();

        RtccEngine.joinMeetingPoint(GuestCallFixture.CONFERENCE, "expert2", "Expert Two");
        RtccEngine.admitOnMeetingPoint(GuestCallFixture.CONFERENCE, "expert2");
        // The strip is the first child of the thumbnails container, and the cast relies on that
        // layout. It is fetched before any thumbnail exists, so the check below reads its live
        // child count.
        ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.universal_call_thumbnails)).getChildAt(0);
        // The join and the admission show up on the screen through the fixture, so the count is
        // awaited rather than asserted at once.
        guest.expect("a thumbnail", () -> strip.getChildCount() == 1);
        MyVideoConsumerThumbnailView thumbnail = (MyVideoConsumerThumbnailView) strip.getChildAt(0);
        assertEquals("expert2", thumbnail.participant().getUid());

        // The first remote participant, the agent, fills the main view.
        ParticipantConsumer consumer = screen.findViewById(R.id.universal_call_consumer);
        Participant first = call.getQualityMonitor().getFirstParticipant();
        assertEquals(GuestCallFixture.AGENT, first.getUid());
        // This compares identity, not equality: the first participant must feed the very consumer
        // view found on the screen.
        assertTrue(first.getVideoConsumer() == consumer);

        // The participants' video shows: the strip too.
        RtccEngine.sendVideoFrame(64, 48, 0xFF00FF00);
        // Both conditions must hold together: the thumbnail and the container it sits in.
        guest.expect("the thumbnail shown", () -> thumbnail.getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.universal_call_thumbnails).getVisibility() == View.VISIBLE);
    }
}
