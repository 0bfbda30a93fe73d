/*
 * Background body of the camera stage: probes camera capabilities into the check between two 555
 * ms sleeps, then posts completion to the service's main-thread handler.
 */
package com.lanmezo.extras.qos;

import android.os.SystemClock;

class CameraTask implements Runnable {

    final AuditService service;
    final CameraCheck check;

    CameraTask(AuditService service, CameraCheck check) {
        this.service = service;
        this.check = check;
    }

    @Override
    public void run() {
        SystemClock.sleep(555);
        CameraCheck.probeCapabilities(service.getApplicationContext(), check);
        SystemClock.sleep(555);
        service.handler.post(new CameraTaskFinish(this));
    }

}
