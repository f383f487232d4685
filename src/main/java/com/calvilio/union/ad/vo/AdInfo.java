/*
 * Payload of an ad-list reply: the request's flow ID and its order list, filled by Gson through
 * the private fields and read through getters only.
 */
package com.calvilio.union.ad.vo;

import java.util.List;

/**
 * 广告列表：一次请求的流水号与订单
 */
public class AdInfo {
    private String flowId;
    private List<AdOrderInfo> adOrderInfos;

    public String getFlowId() { return flowId; }
    public List<AdOrderInfo> getAdOrderInfos() { return adOrderInfos; }

    @Override
    public String toString() {
        return "AdInfo{flowId=" + flowId + ", adOrderInfos=" + adOrderInfos + "}";
    }
}
