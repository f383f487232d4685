/*
 * Plain holder for one reported action, with public fields for its ad, flow, order, result and
 * duration.
 */
package com.calvilio.union.ad.report;

/**
 * 一次上报的事件
 */
public class ActionEvent {
    public String action;
    public String channelAdId;
    public String adFlowId;
    public int adContentType;
    public int channelAdType;
    public String adOrderId;
    public int actionResult;
    public int actionDuration;
}
