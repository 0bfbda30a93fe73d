package com.lanmezo.universal.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lanmezo.universal.UniversalSdk;

/**
 * Exported activity that hands its incoming intent to the SDK and finishes immediately.
 */
public class UniversalDeeplinkReceiver extends Activity {

    /**
     * Finishing in onCreate means the activity never shows; all work happens in
     * UniversalSdk.handleIntent.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UniversalSdk.getLogger().debug("UniversalDeeplinkReceiver.onCreate()");
        UniversalSdk.handleIntent(this.getIntent());
        this.finish();
    }
}
