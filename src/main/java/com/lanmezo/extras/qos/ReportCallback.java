/*
 * Result of sending the report: success stores the returned link and completes the report stage,
 * failure aborts that stage and the whole audit.
 */
package com.lanmezo.extras.qos;

import com.lanmezo.universal.quality.QualityReporter;

class ReportCallback implements QualityReporter.Callback {

    final ReportTask task;

    ReportCallback(ReportTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String link) {
        // Stored before the current-stage check, so the link is kept even if the stage has already
        // ended.
        task.check.reportUrl = link;
        if (!task.service.isCurrentStage(task.check)) return;
        task.service.completeStage(task.check);
        task.service.advance();
    }

    @Override
    public void onFailure() {
        if (!task.service.isCurrentStage(task.check)) return;
        task.service.abortStage(task.check);
        task.service.abort();
    }

}
