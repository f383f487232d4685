package com.calvilio.union.ad.vo;

import java.io.Serializable;

/**
 * 音乐广告信息（订单只持有它，未读取成员）
 */
public class AdMusicInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
