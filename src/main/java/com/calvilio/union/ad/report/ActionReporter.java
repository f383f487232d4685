/*
 * Single shared receiver that logs report outcomes: successes at debug level with the server's
 * text, failures at error level with the throwable's message.
 */
package com.calvilio.union.ad.report;

import org.xutils.common.util.LogUtil;

/**
 * 事件上报结果的接收者
 */
public final class ActionReporter {
    private static final ActionReporter INSTANCE = new ActionReporter();

    private ActionReporter() {
    }

    public static ActionReporter getInstance() {
        return INSTANCE;
    }

    void onReported(String result) {
        LogUtil.d("report success:" + result);
    }

    void onReportFailed(Throwable ex) {
        // A null throwable is logged as "report error:null" rather than throwing.
        LogUtil.e("report error:" + (ex == null ? null : ex.getMessage()));
    }
}
