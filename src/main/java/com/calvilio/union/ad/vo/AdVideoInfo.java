package com.calvilio.union.ad.vo;

import java.io.Serializable;

/**
 * 视频广告信息（订单只持有它，未读取成员）
 */
public class AdVideoInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
