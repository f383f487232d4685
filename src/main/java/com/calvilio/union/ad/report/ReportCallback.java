/*
 * Adapts the xUtils request callback to ActionReporter: success text goes to onReported and errors
 * go to onReportFailed, while cancellation and completion do nothing.
 */
package com.calvilio.union.ad.report;

import org.xutils.common.Callback;

/**
 * 上报请求的回调，把结果交给 ActionReporter
 */
public class ReportCallback implements Callback.CommonCallback<String> {
    private final ActionReporter reporter;

    public ReportCallback(ActionReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onSuccess(String result) {
        reporter.onReported(result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // The isOnCallback flag is ignored, so every error reaches the reporter the same way.
        reporter.onReportFailed(ex);
    }

    @Override
    public void onCancelled(CancelledException cex) {
    }

    @Override
    public void onFinished() {
    }
}
