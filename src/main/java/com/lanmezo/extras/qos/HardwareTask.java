/*
 * Background body of the hardware stage: collects device data into the check between two 555 ms
 * sleeps, then posts completion to the service's main-thread handler.
 */
package com.lanmezo.extras.qos;

import android.os.SystemClock;

class HardwareTask implements Runnable {

    final AuditService service;
    final DeviceCheck check;

    HardwareTask(AuditService service, DeviceCheck check) {
        this.service = service;
        this.check = check;
    }

    @Override
    public void run() {
        SystemClock.sleep(555);
        DeviceCheck.collect(service.getApplicationContext(), check);
        SystemClock.sleep(555);
        service.handler.post(new HardwareTaskFinish(this));
    }

}
