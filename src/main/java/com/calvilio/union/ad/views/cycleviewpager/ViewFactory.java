/*
 * Creates a page ImageView and gives it to the xUtils image loader, which fills it from the URL
 * asynchronously.
 */
package com.calvilio.union.ad.views.cycleviewpager;

import android.content.Context;
import android.widget.ImageView;

import org.xutils.x;

/**
 * 轮播页面的 ImageView 工厂
 */
public class ViewFactory {

    /**
     * 新建一个 ImageView 并加载显示 url 的图片
     */
    public static ImageView getImageView(Context context, String url) {
        ImageView imageView = new ImageView(context);
        x.image().bind(imageView, url);
        return imageView;
    }
}
