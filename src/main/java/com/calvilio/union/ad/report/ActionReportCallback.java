/*
 * Callback for order actions that takes all its behaviour from ReportCallback and passes results
 * to the given reporter.
 */
package com.calvilio.union.ad.report;

/**
 * 订单事件上报的回调，与 ReportCallback 同一实现
 */
public class ActionReportCallback extends ReportCallback {

    public ActionReportCallback(ActionReporter reporter) {
        super(reporter);
    }
}
