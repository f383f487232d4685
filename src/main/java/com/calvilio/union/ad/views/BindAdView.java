/*
 * Shows a single bind-install offer as a pre-checked checkbox and requests one at most once every
 * five days per ad id. loadAd checks the stored timestamp, then requests type-1 orders through
 * AdOrderManager. initData picks the first order whose id and app id are not already among the
 * manager's orders and whose app is not installed, registers it, inflates the layout, stores the
 * timestamp and starts a 5-second countdown that hides the root. When the checkbox leaves the
 * window, a checked box starts the order and an unchecked one removes it. The Handler countdown
 * restarts on check, stops on uncheck and is dropped when the window goes GONE, which also removes
 * the root view.
 */
package com.calvilio.union.ad.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.response.Response;
import com.calvilio.union.ad.shortcut.PrefsHelper;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

/**
 * 绑定安装
 */
public class BindAdView extends AdView {
    /**
     * Key prefix; the ad id is appended, so each ad id keeps its own load timestamp.
     */
    private static final String BIND_AD_KEY = "bind_ad";
    /**
     * 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which still fits in int arithmetic before widening
     * to long.
     */
    private static final long BIND_AD_INTERVAL_TIME = 5 * 24 * 60 * 60 * 1000;//5天内只加载一次
    /**
     * In-flight list request, cancelled in onDetachedFromWindow so a late reply does not inflate
     * into a detached view.
     */
    private Callback.Cancelable mRequestCancelable;
    /**
     * Created lazily by startCountdown and set to null when the window goes GONE.
     */
    private Handler mHandler;
    /**
     * Null until initData inflates the layout; onWindowVisibilityChanged treats null as nothing
     * shown.
     */
    private View mRootView;
    private CheckBox mBindCB;
    /**
     * Set only when initData finds an order, which is what isShow reports.
     */
    private AdOrderInfo mBindAdOrderInfo;

    public BindAdView(Context context) {
        super(context);
    }

    public BindAdView(Context context, String adId) {
        super(context, adId);
    }

    public BindAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getType() {
        // Sent with the request and stamped on the chosen order as its channel ad type.
        return 1;
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public boolean isShow() {
        return mBindAdOrderInfo != null;
    }

    @Override
    public void loadAd() {
        loadAd(mAdId);
    }

    @Override
    public void loadAd(String adId) {
        this.mAdId = adId;
        // Within the five-day window nothing is requested and the view stays empty.
        if (isCanLoadNewAd()) {
            mRequestCancelable = AdOrderManager.getInstance().requestAdList(getContext(), adId, getType(), new Callback.CommonCallback<Response<AdInfo>>() {

                @Override
                public void onSuccess(Response<AdInfo> result) {
                    LogUtil.d("onSuccess" + result.data);
                    if (result.code == 0 && result.data != null) {
                        // A nonzero code or missing data leaves the view empty and stores no
                        // timestamp.
                        initData(result.data);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.e("onError" + ex.getMessage());
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogUtil.d("onCancelled");
                }

                @Override
                public void onFinished() {
                    LogUtil.d("onFinished");
                }
            });
        }
    }

    private void initData(AdInfo adInfo) {
        LogUtil.d("initData:" + adInfo);
        if (adInfo == null) return;
        List<AdOrderInfo> adOrderList = adInfo.getAdOrderInfos();
        final AdOrderInfo showAdOrderInfo = getShowAdAppInfo(adOrderList);
        if (showAdOrderInfo == null) return;
        // The channel fields and flow id are set before addOrder, so the manager holds the order
        // with them filled in.
        showAdOrderInfo.setChannelAdId(mAdId);
        showAdOrderInfo.setChannelAdType(getType());
        showAdOrderInfo.setFlowId(adInfo.getFlowId());
        mBindAdOrderInfo = showAdOrderInfo;
        AdOrderManager.getInstance().addOrder(showAdOrderInfo);
        inflate(getContext(), R.layout.bindad_view, this);
        mRootView = findViewById(R.id.bindad_root);
        mBindCB = (CheckBox) findViewById(R.id.bind_checkBox);
        mBindCB.setText(showAdOrderInfo.getAdOrderTitle());
        // The listener is set before setChecked(true), so the initial check already runs
        // startCountdown.
        mBindCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d("onCheckedChanged:" + isChecked);
                if (isChecked) {
                    startCountdown();
                } else {
                    stopCountdown();
                }
            }
        });
        mBindCB.setChecked(true);
        mBindCB.setButtonDrawable(R.drawable.ad_checkbox_bg);
        // Start or remove is decided only when the checkbox leaves the window, from its checked
        // state at that moment.
        mBindCB.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (mBindCB.isChecked()) {
                    AdOrderManager.getInstance().startAd(showAdOrderInfo, false);
                } else {
                    AdOrderManager.getInstance().removeOrder(showAdOrderInfo); //本地移除使用
                }
            }

            @Override
            public void onViewAttachedToWindow(View v) {

            }
        });
        LogUtil.d("addActiveAdOrder:" + BIND_AD_KEY + mAdId + ";time=" + System.currentTimeMillis());
        Context context = getContext();
        // The timestamp is written only after an order was chosen, so an ad id that found nothing
        // can be requested again on the next loadAd.
        String key = BIND_AD_KEY + mAdId;
        long value = System.currentTimeMillis();
        SharedPreferences.Editor editor = PrefsHelper.getEditor(context);
        if (editor != null) {
            editor.putLong(key, value);
            editor.commit();
        }
        startCountdown();
    }

    private AdOrderInfo getShowAdAppInfo(List<AdOrderInfo> adOrderList) {
        // A null or empty list yields no order.
        if (adOrderList == null || adOrderList.size() <= 0) return null;
        for (AdOrderInfo adOrder : adOrderList) {
            boolean isSameAd = false;
            List<AdOrderInfo> allAdInfos = AdOrderManager.getInstance().adOrders;
            for (AdOrderInfo adInfo : allAdInfos) {
                // The same order id, or the same app id checked below, as an order the manager
                // already holds rules this order out.
                if (adInfo.getAdOrderId().equals(adOrder.getAdOrderId())) {
                    isSameAd = true;
                    break;
                }
                AdAppInfo adAppInfo = adInfo.getAdAppInfo();
                AdAppInfo orderAdAppInfo = adOrder.getAdAppInfo();
                // App ids are compared only when both orders carry app info.
                if (adAppInfo == null || orderAdAppInfo == null) continue;
                if (adAppInfo.getAppId().equals(orderAdAppInfo.getAppId())) {
                    isSameAd = true;
                    break;
                }
            }
            AdAppInfo adAppInfo = adOrder.getAdAppInfo();
            // An order without app info has no package to install, so it is skipped too.
            if (isSameAd || adAppInfo == null) continue;
            // The order's own install type is passed to the installed check.
            boolean isInstalled = AdAppManager.getInstance().isInstalled(adAppInfo.getPackageName(), adOrder.getInstallType());
            if (!isInstalled) {
                return adOrder;
            }
        }
        return null;
    }

    private boolean isCanLoadNewAd() {
        Context context = getContext();
        String key = BIND_AD_KEY + mAdId;
        long value = 0;
        SharedPreferences sp = PrefsHelper.getPrefs(context);
        if (sp != null) {
            value = sp.getLong(key, 0);
        }
        LogUtil.d("isCanLoadNewAd:" + BIND_AD_KEY + mAdId + ";time=" + value);
        // Example: a stored 0 loads; a time stored 1,000 ms ago does not; once 432,000,000 ms have
        // passed, it loads again.
        return value <= 0 || System.currentTimeMillis() - value >= BIND_AD_INTERVAL_TIME;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        LogUtil.d("onWindowVisibilityChanged:" + visibility);
        // Only GONE removes the offer; INVISIBLE leaves it. Pending timers are cleared first so
        // the hide runnable never touches a removed root.
        if (mRootView != null && visibility == View.GONE) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            LogUtil.d("removeView:" + mRootView);
            // Removing the root also detaches the checkbox if it is attached, which runs its
            // start-or-remove decision.
            removeView(mRootView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.d("onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.d("onDetachedFromWindow");
        // Cancelled before super so the request stops while the view is still being torn down.
        if (mRequestCancelable != null) {
            mRequestCancelable.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void startCountdown() {
        LogUtil.d("startCountdown");
        if (mHandler == null) mHandler = new Handler();
        // Any earlier timer is cleared, so re-checking the box restarts the full 5 seconds.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // mRootView is set here, since the countdown only starts after initData inflates
                // it; INVISIBLE keeps the layout space.
                mRootView.setVisibility(View.INVISIBLE);
            }
        }, 5000);
    }

    private void stopCountdown() {
        LogUtil.d("stopCountdown");
        // The handler may not exist yet if the box is unchecked before any countdown started.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }
}
