package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.internal.view.CallButton;

import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuestLinkTest {

    private GuestCallFixture guest;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        guest = GuestCallFixture.start();
    }

    @After
    public void tearDown() {
        guest.stop();
    }

    static void dump(android.view.View v, String indent) {
        System.out.println("VIEW " + indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " shown=" + v.isShown() + " " + v.getWidth() + "x" + v.getHeight()
            + (v instanceof com.lanmezo.universal.internal.view.CallButtonImageView ? " " + ((com.lanmezo.universal.internal.view.CallButtonImageView) v).getType() : ""));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void directLinkCallsTheAgent() throws Exception {
        guest.startDirectCall(GuestCallFixture.DIRECT_LINK);
        System.out.println("FRONT " + guest.host.front() + " screens " + guest.screens);
        System.out.println("NOTIF " + guest.notification(1));
        String cr = guest.caseReportId("ref-direct");
        System.out.println("CR " + cr + " " + guest.backend.caseReportStates(cr));
        dump(guest.host.front().getWindow().getDecorView(), "");
        guest.tap(CallButton.HANGUP);
        guest.expect("the scenario ENDED", () -> guest.scenario() == null);
        System.out.println("FRONT " + guest.host.front() + " screens " + guest.screens);
        System.out.println("NOTIF " + guest.notification(1));
        System.out.println("CR " + cr + " " + guest.backend.caseReportStates(cr) + " " + guest.backend.caseReport(cr));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println(guest.backend.calls());
    }
}
