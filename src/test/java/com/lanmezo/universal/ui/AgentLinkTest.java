package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import host.AndroidHost;
import host.RestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgentLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RestBackend backend;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        backend = RestBackend.start();
        RestBackend.pointAppAt(app, backend.baseUrl());
        host = new AndroidHost().startProcess();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void open(String link) throws Exception {
        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    private boolean awaitToast(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            host.idle();
            if (text.equals(ShadowToast.getTextOfLatestToast())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void registrationLinkStoresTheAgent() throws Exception {
        open("https://app.service.example/register/agent-temp-1");
        assertTrue(awaitToast(app.getString(com.lanmezo.universal.R.string.universal_agent_registration_success)));
        SharedPreferences prefs = app.getSharedPreferences("universal_agent_2", 0);
        System.out.println(prefs.getAll());
        assertNotNull(prefs.getString("identity", null));
    }
}
