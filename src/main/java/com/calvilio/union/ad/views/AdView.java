/*
 * Abstract FrameLayout base for ad views that holds the ad slot ID their loading uses. The ID
 * comes either from the two-argument constructor or from the unionAdId layout attribute.
 * Subclasses supply the ad type, the two load calls and the shown state.
 */
package com.calvilio.union.ad.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calvilio.union.ad.R;

/**
 * 广告视图基类：子类把自己的布局加载到本视图中。广告位ID可由构造参数或布局属性 unionAdId 给出。
 */
public abstract class AdView extends FrameLayout {
    // 广告位ID
    protected String mAdId;

    public AdView(Context context) {
        super(context);
        init(context, null);
    }

    public AdView(Context context, String adId) {
        super(context);
        // Here init gets no attributes, so mAdId comes only from the argument assigned after it.
        init(context, null);
        mAdId = adId;
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 读取布局中的 AdView 属性
     */
    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdView);
            mAdId = a.getString(R.styleable.AdView_unionAdId);
            // The TypedArray is recycled right after the single read, as the styled-attribute API
            // requires.
            a.recycle();
        }
    }

    /**
     * 请求广告列表时使用的广告类型
     */
    public abstract int getType();

    public abstract void loadAd();

    public abstract void loadAd(String adId);

    /**
     * 广告是否已展示
     */
    public abstract boolean isShow();
}
