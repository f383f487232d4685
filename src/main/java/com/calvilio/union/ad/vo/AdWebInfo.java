/*
 * Serializable web ad detail that holds the page URL of an order, with accessors.
 */
package com.calvilio.union.ad.vo;

import java.io.Serializable;

/**
 * 网页广告信息
 */
public class AdWebInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String webUrl;

    public String getWebUrl() { return webUrl; }
    public void setWebUrl(String webUrl) { this.webUrl = webUrl; }
}
