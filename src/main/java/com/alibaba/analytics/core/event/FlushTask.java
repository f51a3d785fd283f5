/*
 * Schedules a background flush through ThreadManager and returns at once.
 */
package com.alibaba.analytics.core.event;

import util.ThreadManager;

public class FlushTask extends BaseTask {
    public FlushTask() {
    }

    @Override
    public void execute() {
        try {
            // The cache is flushed, records are sent, and status "0" is reported, in that order,
            // on the submitted thread.
            ThreadManager.getInstance().submit(new Runnable() {
                public void run() {
                    flushCache();
                    sendRecords();
                    BaseTask.reportStatus("0");
                }
            });
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }
}
