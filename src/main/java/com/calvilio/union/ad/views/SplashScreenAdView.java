/*
 * Shows a splash-screen ad inside this view. It requests an ad list for a space, picks one order
 * and binds its image, and only shows the ad once that image has loaded. A handler-driven tick
 * gives the request and the image about three seconds before the host is told to finish; after
 * that, the skip text's own countdown ends the display. A tap either launches or downloads an app,
 * or starts a server ad, through AdOrderManager, sometimes via confirm and network dialogs that
 * pause and resume the skip countdown. The host hears about pauses and endings through
 * ISplashScreenAdListener, and detaching stops timers, cancels the request and drops the order
 * unless it was clicked.
 */
package com.calvilio.union.ad.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.response.Response;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.lang.ref.WeakReference;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 功能：开屏广告
 */
public class SplashScreenAdView extends AdView {
    //广告加载超时秒数
    private static final int TIME_OUT_SECONDS = 3;
    /**
     * Number of ticks already scheduled by startCountdown. It is static, so all instances share
     * it, and each loadAd resets it to 0.
     */
    private static int nowSeconds = 0;
    /**
     * MSG_CONTINUE_COUNT drives the one-second tick loop, while UIHandler treats MSG_EXIT as an
     * immediate timeout.
     */
    private static final int MSG_EXIT = 1000;
    private static final int MSG_CONTINUE_COUNT = 1001;
    private View mRootView;
    private ImageView mImageAd;
    //计时 显示文字
    private ShowTimeTextView mShowTimeTv;
    //是否可点击
    private boolean isClick = true;
    //是否需要显示计时
    private boolean isShowTimeTv = true;

    /**
     * Created by netWorkDialog; handleNetWorkChanged dismisses and clears it once a suitable
     * connection returns.
     */
    private CommomDialog mNetworkDialog;
    private NetWorkChangeListener mNetWorkChangeListener;
    /**
     * The single order chosen in initData, which every click, dialog and cleanup path acts on. It
     * stays null if the response held no usable orders.
     */
    private AdOrderInfo mAdOrderInfo;
    /**
     * Handle of the ad-list request, cancelled in onDetachedFromWindow.
     */
    private Callback.Cancelable mRequestCancelable;
    //用于页面退出时给回调
    private ISplashScreenAdListener mListener;
    //用于页面退出时判断。默认false(直接退出)
    private boolean isActive;
    /**
     * Created lazily in loadAd and set to null by both the timeout and the image success paths, so
     * a later loadAd builds a fresh one.
     */
    private UIHandler mUiHandler;
    //获取数据成功 显示成功前调用页面退出，广告页面移除内存
    private boolean isFinish = false;

    //普通下载 下载APK确认提示
    private CommomDialog mConfirmDownloadDialog;

    public SplashScreenAdView(Context context) {
        super(context);
    }

    public SplashScreenAdView(Context context, String adSpaceId) {
        super(context, adSpaceId);
    }

    public SplashScreenAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public int getType() {
        // Passed as the ad type to requestAdList and stamped on the chosen order through
        // setChannelAdType.
        return 7;
    }

    @Override
    public void loadAd() {
        // Reuses mAdId, the space id field inherited from AdView.
        this.loadAd(mAdId);
    }

    @Override
    public void loadAd(String adSpaceId) {
        this.mAdId = adSpaceId;
        // Resetting here restarts the timeout window for this request, even if another instance
        // had been counting.
        nowSeconds = 0;
        if (mUiHandler == null) {
            mUiHandler = new UIHandler(this);
        }
        // The clock starts before the request, so the three seconds cover both the network request
        // and the image download. Only onAdImageLoadSuccess stops it early.
        startCountdown();
        mRequestCancelable = AdOrderManager.getInstance().requestAdList(getContext(), adSpaceId, getType(), new Callback.CommonCallback<Response<AdInfo>>() {
            @Override
            public void onSuccess(Response<AdInfo> result) {
                LogUtil.d("onSuccess" + result.data);
                // A non-zero code or null data is ignored here, so no view is inflated and the
                // splash ends only through the timeout.
                if (result.code == 0 && result.data != null) {
                    initData(result.data);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("onError" + ex.getMessage());
                // A failed or cancelled request ends the splash at once instead of waiting for the
                // timeout.
                if (mListener != null) {
                    mListener.onFinishShow();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.d("onCancelled");
                if (mListener != null) {
                    mListener.onFinishShow();
                }
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * 请求广告图片超时 直接退出
     */
    private void onAdImageLoadTimeOut() {
        // Clearing every queued message and dropping the handler stops the tick loop; then the
        // host is told to finish.
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
        if (mListener != null) {
            mListener.onFinishShow();
        }
    }

    /**
     * 广告图片加载成功后 去掉图片加载请求计时
     */
    private void onAdImageLoadSuccess() {
        // The same teardown as the timeout but without notifying the host, so the ad stays up and
        // the skip countdown takes over.
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
    }

    private void initData(AdInfo adInfo) {
        LogUtil.d("initData:" + adInfo);
        if (adInfo == null) {
            return;
        }
        List<AdOrderInfo> adOrderInfoList = adInfo.getAdOrderInfos();
        // Prefers the first order whose app is not installed. If all are installed it falls back
        // to the first order, and a null or empty list leaves nothing to show.
        AdOrderInfo adOrderInfo = getShowAdAppInfo(adOrderInfoList);
        if (adOrderInfo == null && adOrderInfoList != null && adOrderInfoList.size() > 0) {
            adOrderInfo = adOrderInfoList.get(0);
        }
        if (adOrderInfo != null) {
            // Stamps the space id, type and flow id onto the order so later AdOrderManager calls
            // can tie status reports to this request.
            adOrderInfo.setChannelAdId(mAdId);
            adOrderInfo.setChannelAdType(getType());
            adOrderInfo.setFlowId(adInfo.getFlowId());
            mAdOrderInfo = adOrderInfo;
            //初始化控件
            LayoutInflater.from(getContext()).inflate(R.layout.splashscreenad_view, this);
            mRootView = findViewById(R.id.openfullscreen_rootview);
            mImageAd = (ImageView) findViewById(R.id.image_ad);
            mShowTimeTv = (ShowTimeTextView) findViewById(R.id.skip_view);
            x.image().bind(mImageAd, adOrderInfo.getAdIcon(), new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable drawable) {
                    // finish() may have run while the image was loading; a late result must not
                    // touch the view or register an order.
                    if (isFinish) {
                        //页面已经退出，并且移出了内存 什么都不做
                        return;
                    }
                    onAdImageLoadSuccess();
                    //加载成功 显示广告
                    mRootView.setVisibility(VISIBLE);
                    // The order is registered only once the ad is actually shown. The error and
                    // cancel callbacks remove it unless the user has already clicked.
                    AdOrderManager.getInstance().addOrder(mAdOrderInfo);
                    if (isShowTimeTv) {
                        // Starts a 5-second skip countdown; when it runs out, showTimeFinish below
                        // is called.
                        mShowTimeTv.setTime(5, getContext().getString(R.string.click_to_skip));
                        mShowTimeTv.beginRun();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (!isActive && mAdOrderInfo != null) {
                        AdOrderManager.getInstance().removeOrder(mAdOrderInfo);
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (!isActive && mAdOrderInfo != null) {
                        AdOrderManager.getInstance().removeOrder(mAdOrderInfo);
                    }
                }

                @Override
                public void onFinished() {

                }
            });
            mImageAd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isClick blocks repeated taps. It is set back to true only when the user
                    // declines the download dialog.
                    if (isClick) {
                        isClick = false;
                        // Records status 1008 for the tap before branching on the ad type.
                        AdOrderManager.getInstance().updateHandleStatus(mAdOrderInfo, 1008);
                        if (mAdOrderInfo.getAdType() == 1) {
                            //app型广告
                            isActive = true;
                            String packageName = mAdOrderInfo.getAdAppInfo().getPackageName();
                            // An installed app is launched directly. Otherwise install type 0 asks
                            // the user first, and any other install type goes through
                            // activeAdOrder's network check.
                            if (AdAppManager.getInstance().isInstalled(packageName, mAdOrderInfo.getInstallType())) {
                                //app已安装，直接启动
                                AdAppManager.getInstance().launchApp(mAdOrderInfo.getAdAppInfo(), mAdOrderInfo.getInstallType());
                            } else {
                                //app未安装。普通下载需用户确认
                                //其他下载方式校验网络后开始广告
                                if (mAdOrderInfo.getInstallType() == 0) {
                                    if (isShowTimeTv) {
                                        // Pausing keeps the splash from ending while the
                                        // confirmation dialog is open; declining resumes it.
                                        mShowTimeTv.pauseRun();
                                    }
                                    //普通安装，需要提示用户确认安装
                                    confirmDownloadDialog(mAdOrderInfo.getAdAppInfo().getName());
                                } else {
                                    activeAdOrder();
                                }
                            }
                        } else {
                            isActive = true;
                            //server型广告
                            //如果是自动跳转参数自动跳转广告为true
                            mAdOrderInfo.setIsAutoStart(1);
                            // Server ads are flagged to auto-start and started with confirm set to
                            // false.
                            AdOrderManager.getInstance().startAd(mAdOrderInfo, false);
                        }
                    }
                }
            });
            if (isShowTimeTv) {
                // When the skip countdown runs out, the host is told to finish.
                mShowTimeTv.setShowTimeCallbacks(new ShowTimeTextView.ShowTimeCallbacks() {
                    @Override
                    public void showTimeFinish() {
                        if (mListener != null) {
                            mListener.onFinishShow();
                        }
                    }
                });

                mShowTimeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops the countdown, ends the splash and records status 1009 for the
                        // skip.
                        mShowTimeTv.stopRun();
                        if (mListener != null) {
                            mListener.onFinishShow();
                        }
                        if (mAdOrderInfo != null) {
                            AdOrderManager.getInstance().updateHandleStatus(mAdOrderInfo, 1009);
                        }
                    }
                });
            } else {
                // With the skip text hidden there is no countdown. The dialog paths therefore call
                // onFinishShow directly where they would otherwise resume the timer.
                mShowTimeTv.setVisibility(GONE);
            }
        }
    }

    private AdOrderInfo getShowAdAppInfo(List<AdOrderInfo> adOrderInfos) {
        // Checks each order with isInstalled, using that order's own install type, and returns the
        // first one not installed; it returns null if none qualify or the list is null or empty.
        if (adOrderInfos != null && adOrderInfos.size() > 0) {
            for (AdOrderInfo adOrderInfo : adOrderInfos) {
                AdAppInfo adAppInfo = adOrderInfo.getAdAppInfo();
                if (!AdAppManager.getInstance().isInstalled(adAppInfo.getPackageName(), adOrderInfo.getInstallType())) {
                    return adOrderInfo;
                }
            }
        }
        return null;
    }

    private void confirmDownloadDialog(String appName) {
        mConfirmDownloadDialog = new CommomDialog(getContext(), R.style.dialog, getContext().getResources().getString(R.string.union_ad_confirm_download, appName),
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // Confirming starts the order through activeAdOrder. Declining re-enables
                        // taps and resumes the countdown.
                        if (confirm) {
                            activeAdOrder();
                            mConfirmDownloadDialog.dismiss();
                        } else {
                            isClick = true;
                            if (isShowTimeTv) {
                                mShowTimeTv.beginRun();
                            }
                        }
                    }

                    @Override
                    public void onClickCancel() {
                        // Cancelling only dismisses the dialog; isClick stays false and the
                        // countdown stays paused.
                        mConfirmDownloadDialog.dismiss();
                    }
                });
        mConfirmDownloadDialog.setPositiveButton(getResources().getString(R.string.union_ad_confirm));
        mConfirmDownloadDialog.setNegativeButton(getResources().getString(R.string.union_ad_cancel));
        mConfirmDownloadDialog.setTitle(getContext().getResources().getString(R.string.union_ad_tip_title));
        mConfirmDownloadDialog.show();
    }

    private void registerNetWork() {
        // Keeps one listener instance, so repeated dialogs register the same object.
        if (mNetWorkChangeListener == null) {
            mNetWorkChangeListener = new NetWorkChangeListener();
        }
        NetWorkManager.getInstance().addNetWorkChangeListener(mNetWorkChangeListener);
    }

    private void startCountdown() {
        // Each call schedules the next tick one second later until three ticks have run. For
        // example, loadAd at 0 s sets the count to 1, ticks at 1 s and 2 s raise it to 3, and the
        // tick at 3 s calls onAdImageLoadTimeOut.
        if (nowSeconds < TIME_OUT_SECONDS) {
            mUiHandler.sendEmptyMessageDelayed(MSG_CONTINUE_COUNT, 1000);
            nowSeconds++;
        } else {
            onAdImageLoadTimeOut();
        }
    }

    private void unregisterNetWork() {
        //注销网络监听
        if (mNetWorkChangeListener != null) {
            // Setting the field to null after removal lets registerNetWork create and add a fresh
            // listener next time.
            NetWorkManager.getInstance().removeNetWorkChangeListener(mNetWorkChangeListener);
            mNetWorkChangeListener = null;
        }
    }

    private void netWorkDialog() {
        // Tells the host the splash is paused and pauses the countdown while the user decides. The
        // registered network listener can close this dialog if connectivity returns.
        if (mListener != null) {
            mListener.onStopShow();
        }
        if (isShowTimeTv) {
            mShowTimeTv.pauseRun();
        }
        registerNetWork();
        mNetworkDialog = new CommomDialog(getContext(), R.style.dialog, getContext().getResources().getString(R.string.union_ad_network_hint),
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // Both dialog buttons arrive here, with confirm passed on to startAd.
                        // Without a connection the dialog stays open and a toast is shown instead.
                        if (NetWorkManager.getInstance().isNetworkConnected()) {
                            //如果网络可用  开始广告
                            AdOrderManager.getInstance().startAd(mAdOrderInfo, confirm);
                            dialog.dismiss();

                            if (isShowTimeTv) {
                                mShowTimeTv.beginRun();
                            } else {
                                if (mListener != null) {
                                    mListener.onFinishShow();
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onClickCancel() {
                        // Cancelling resumes the countdown, or ends the splash when no countdown
                        // is shown.
                        mNetworkDialog.dismiss();
                        if (isShowTimeTv) {
                            mShowTimeTv.beginRun();
                        } else {
                            if (mListener != null) {
                                mListener.onFinishShow();
                            }
                        }
                    }
                });
        mNetworkDialog.setTitle(getContext().getResources().getString(R.string.union_ad_tip_title));
        mNetworkDialog.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.d("onAttachedToWindow");
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        LogUtil.d("onWindowVisibilityChanged:" + visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.d("onDetachedFromWindow");
        // Teardown order matters: stop the skip timer, cancel the pending request, clear the
        // listener so later callbacks that check mListener do nothing, remove an unclicked order,
        // then stop listening for network changes.
        if (mShowTimeTv != null) {
            mShowTimeTv.stopRun();
        }
        if (mRequestCancelable != null) {
            mRequestCancelable.cancel();
        }
        if (mListener != null) {
            mListener = null;
        }
        if (!isActive && mAdOrderInfo != null) {
            AdOrderManager.getInstance().removeOrder(mAdOrderInfo);
        }
        unregisterNetWork();
        super.onDetachedFromWindow();
    }

    /**
     * 页面退出，置为退出状态
     */
    public void finish() {
        // Only sets the flag that the image success callback checks; it does not cancel the
        // request or the timers.
        this.isFinish = true;
    }

    public void finishShowAd() {
        // Clears the stored request handle, so a later detach has nothing to cancel, and tells the
        // host to finish.
        if (mRequestCancelable != null) {
            mRequestCancelable = null;
        }
        if (mListener != null) {
            mListener.onFinishShow();
        }
    }

    @Override
    public boolean isShow() {
        // True only after the ad image has loaded and the root has been made visible.
        return mRootView != null && mRootView.getVisibility() == VISIBLE;
    }

    private static class UIHandler extends Handler {
        /**
         * Holds the view weakly so a queued delayed tick does not keep a detached view reachable;
         * messages that arrive after the view is gone are dropped.
         */
        private WeakReference<SplashScreenAdView> mRef;

        public UIHandler(SplashScreenAdView view) {
            mRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mRef.get() == null) {
                return;
            }
            // MSG_EXIT ends the splash at once, and MSG_CONTINUE_COUNT advances the countdown.
            if (msg.what == MSG_EXIT) {
                mRef.get().onAdImageLoadTimeOut();
            } else if (msg.what == MSG_CONTINUE_COUNT) {
                mRef.get().startCountdown();
            }
        }
    }

    public void setSplashScreenAdListener(ISplashScreenAdListener splashScreenAdListener) {
        this.mListener = splashScreenAdListener;
    }

    private void handleNetWorkChanged(int state) {
        // Acts only while connected and only for states 1 and 2, closing the network dialog and
        // resuming the countdown. It does not start the ad itself.
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            switch (state) {
                case 1:
                case 2:
                    if (mNetworkDialog != null) {
                        mNetworkDialog.dismiss();
                        mNetworkDialog = null;
                    }
                    if (isShowTimeTv) {
                        mShowTimeTv.beginRun();
                    }
                    break;
                default:
                    break;
            }

        } else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
        }
    }

    private class NetWorkChangeListener implements NetWorkManager.NetworkChangeListener {
        @Override
        public void onNetWorkChanged(int state) {
            handleNetWorkChanged(state);
        }
    }

    private void activeAdOrder() {
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            // Network types 1 and 2 start the ad immediately. Types 3 to 5 start it only if the
            // APK is already ready and otherwise ask through netWorkDialog; any other type does
            // nothing.
            switch (NetWorkManager.getInstance().networkType) {
                case 1:
                case 2:
                    //网络可用
                    AdOrderManager.getInstance().startAd(mAdOrderInfo, false);
                    break;
                case 3:
                case 4:
                case 5:
                    if (AdAppManager.getInstance().isApkReady(mAdOrderInfo.getAdAppInfo())) {
                        //安装包已准备好 直接开始
                        AdOrderManager.getInstance().startAd(mAdOrderInfo, false);
                    } else {
                        //安装包未准备好 提示是否开始下载
                        netWorkDialog();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isShowTimeTv() {
        return isShowTimeTv;
    }

    /**
     * Read in initData to decide whether the skip text is wired up or hidden, and later by each
     * pause, resume and dialog path.
     */
    public void setShowTimeTv(boolean showTimeTv) {
        isShowTimeTv = showTimeTv;
    }

    /**
     * onStopShow is called when the network dialog pauses the splash. onFinishShow is called
     * whenever the splash should end: a failed or cancelled request, the timeout, the countdown
     * ending, a skip, finishShowAd, or a dialog path without a timer.
     */
    public interface ISplashScreenAdListener {
        void onStopShow();

        void onFinishShow();
    }
}
