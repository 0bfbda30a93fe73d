/*
 * Main-thread completion of the hardware stage; ignored if the stage is no longer current,
 * otherwise completes it and advances.
 */
package com.lanmezo.extras.qos;

class HardwareTaskFinish implements Runnable {

    final HardwareTask task;

    HardwareTaskFinish(HardwareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.service.isCurrentStage(task.check)) return;
        task.service.completeStage(task.check);
        task.service.advance();
    }

}
