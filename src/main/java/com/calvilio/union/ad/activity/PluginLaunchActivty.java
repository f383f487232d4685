/*
 * Launch screen for one ad order: it reads the order id and display data from intent extras or
 * from the data URI's query string, shows a title and icon, and hands the order to AdOrderManager
 * to start. The order is taken from the local queue when present and requested over the network
 * otherwise, and both paths end in activeAdOrder, which for app ads checks install state and
 * network type before starting. Progress arrives through an install-status listener registered in
 * onCreate and filtered by order id. A network listener, held only between onResume and onPause,
 * drives the order loading and re-runs it when connectivity returns. Back and onStop close the
 * screen only after status 5; before that, the screen finishes itself only on a load failure or a
 * dialog choice.
 */
package com.calvilio.union.ad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.response.Response;
import com.calvilio.union.ad.shortcut.ApkIconLoader;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PluginLaunchActivty extends Activity {

    /**
     * Set only by status 5 for this screen's order; until then exit() does nothing, so back
     * presses and onStop leave the screen open.
     */
    private boolean isStart;

    /**
     * Marks the order for auto-start and hands it to startAd. An app ad (type 1) whose app is
     * neither installed nor has a ready APK needs a download, so the network decides: no
     * connection shows the no-network dialog, a non-Wi-Fi connection shows the download prompt
     * whose confirm button starts the ad, and Wi-Fi clears any prompt and starts at once. Other ad
     * types, and apps already installed or downloaded, start directly.
     */
    private void activeAdOrder() {
        mAdOrderInfo.setIsAutoStart(1);
        if (mAdOrderInfo.getAdType() == 1){
            AdAppInfo adAppInfo = mAdOrderInfo.getAdAppInfo();
            if (adAppInfo == null) {
                // Without app info nothing can be checked or installed, so the screen reports the
                // failure and closes.
                Toast.makeText(PluginLaunchActivty.this, R.string.union_ad_app_load_data_fail, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (!AdAppManager.getInstance().isInstalled(adAppInfo.getPackageName(),mAdOrderInfo.getInstallType()) &&
                    !AdAppManager.getInstance().isApkReady(adAppInfo)) {
                if(!NetWorkManager.getInstance().isNetworkConnected()){
                    showNoNetworkTip();
                    return;
                }else if(!NetWorkManager.getInstance().isWifiConnected()){
                    // The return skips startAd here; the confirm button of the prompt starts the
                    // ad instead.
                    showDownloadTip();
                    return;
                }else{
                    // A prompt left from an earlier mobile-data check is removed before starting
                    // on Wi-Fi.
                    hideDownloadTip();
                }
            }
        }
        AdOrderManager.getInstance().startAd(mAdOrderInfo, true);
    }

    @Override
    public void onBackPressed() {
        // Back goes only through exit(), so it is ignored until status 5 has set isStart.
        exit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt here because onPause nulls it; the listener is registered on every resume and
        // removed on every pause.
        if (mNetWorkChangeListener == null) {
            mNetWorkChangeListener = new NetWorkChangeCallback();
        }
        NetWorkManager.getInstance().addNetWorkChangeListener(mNetWorkChangeListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground closes the screen only after status 5; before that exit() returns
        // without acting.
        exit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 清理网络变化监听
        if (mNetWorkChangeListener != null) {
            NetWorkManager.getInstance().removeNetWorkChangeListener(mNetWorkChangeListener);
            mNetWorkChangeListener = null;
        }
    }

    @Override
    protected void onDestroy() {
        // 取消网络请求
        if (mCancelable != null && !mCancelable.isCancelled()) {
            mCancelable.cancel();
        }
        hideNoNetworkTip();
        hideDownloadTip();
        // Screens that finish before status 5 never reach exit(), so the listener goes here.
        AdAppManager.getInstance().statusListeners.remove(mAdAppStatusListener);
        super.onDestroy();
    }

    /**
     * 退出，退出是应该根据是否自己启动的apk进行清理数据
     */
    private void exit() {
        // Cancelling the request and removing the status listener before finish() stops their
        // callbacks from updating a finished screen.
        if (isStart) {
            // 取消网络请求
            if (mCancelable != null && !mCancelable.isCancelled()) {
                mCancelable.cancel();
            }
            // 清理应用安装状态监听
            if (mAdAppStatusListener != null) {
                AdAppManager.getInstance().statusListeners.remove(mAdAppStatusListener);
                mAdAppStatusListener = null;
            }

            finish();
        }
    }

    /**
     * Intents without a scheme carry the fields as extras; intents with a scheme carry them as
     * query parameters of the data URI, so a query of adorderid=42&adtype=3 gives mAdOrderId "42"
     * and mChannelAdType 3. Absent values stay null, and a scheme intent with no data leaves every
     * field unset.
     */
    private void handleIntent(Intent intent) {
        if (TextUtils.isEmpty(intent.getScheme())) {
            mAdId = intent.getStringExtra("adid");
            mAdFlowId = intent.getStringExtra("adflowid");
            mShortCutIcon = intent.getStringExtra("shortcuticon");
            mAdOrderId = intent.getStringExtra("adorderid");
            mAdOrderTitle = intent.getStringExtra("adordertitle");
            mChannelAdType = intent.getIntExtra("adtype", 0);
            LogUtil.d("handleIntent: adid=" + mAdId + ";adflowid=" + mAdFlowId + ";mShortCutIcon=" + mShortCutIcon
                    + ";mAdOrderId=" + mAdOrderId + ";mAdOrderTitle:" + mAdOrderTitle + ";mChannelAdType"
                    + mChannelAdType);
        }else {
            Uri data = intent.getData();
            LogUtil.d("dataString:" + intent.getDataString());
            if (data != null) {
                mAdId = data.getQueryParameter("adid");
                mAdFlowId = data.getQueryParameter("adflowid");
                mShortCutIcon = data.getQueryParameter("shortcuticon");
                mAdOrderId = data.getQueryParameter("adorderid");
                mAdOrderTitle = data.getQueryParameter("adordertitle");
                // A missing or non-numeric adtype defaults to 0, as the adtype extra does.
                try {
                    mChannelAdType = Integer.parseInt(data.getQueryParameter("adtype"));
                } catch (NumberFormatException e) {
                    mChannelAdType = 0;
                }
                LogUtil.d("handleIntent: adid=" + mAdId + ";adflowid=" + mAdFlowId + ";mShortCutIcon=" + mShortCutIcon
                        + ";mAdOrderId=" + mAdOrderId + ";mAdOrderTitle:" + mAdOrderTitle + ";mChannelAdType"
                        + mChannelAdType);
            }
        }
        // The status listener is registered whatever the intent held; with a null mAdOrderId it
        // drops every event.
        if (mAdAppStatusListener == null) {
            mAdAppStatusListener = new AdStatusHandler();
        }
        AdAppManager.getInstance().addListener(mAdAppStatusListener);
    }

    /**
     * Runs from the network listener and is the only caller of initAdOrderInfo, so loading the
     * order starts from a connectivity callback. While the progress bar is visible, meaning a
     * download has reported status 2, nothing is restarted; a lost connection shows the no-network
     * dialog at any stage.
     */
    private void handleNetWorkChanged() {
        // 检查网络
        if(NetWorkManager.getInstance().isNetworkConnected()){     //网络已恢复
            hideNoNetworkTip();
            if(!isLoading()){
                // 更新下载Dialog的状态
                if(NetWorkManager.getInstance().isWifiConnected()){
                    // Only Wi-Fi clears the download prompt here; on mobile data activeAdOrder
                    // shows it again.
                    hideDownloadTip();
                }
                // 重新启动
                initAdOrderInfo();
            }
        }else{
            showNoNetworkTip();
        }
    }

    /**
     * A null order, which comes from a non-zero response code or a request error, closes the
     * screen with a toast. Otherwise the order is stored first so initViewData can read its APK
     * icon, then the channel id, type and flow id from the intent are attached and the order is
     * queued with addOrder before activeAdOrder runs.
     */
    private void handleRequestAdOrderInfo(AdOrderInfo adOrderInfo) {
        if (adOrderInfo == null) {
            Toast.makeText(PluginLaunchActivty.this, R.string.union_ad_load_data_fail, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mAdOrderInfo = adOrderInfo;
            initViewData();
            adOrderInfo.setChannelAdId(mAdId);
            adOrderInfo.setChannelAdType(mChannelAdType);
            adOrderInfo.setFlowId(mAdFlowId);
            AdOrderManager.getInstance().addOrder(adOrderInfo);
            activeAdOrder();
        }
    }

    /**
     * The field is nulled even when the dialog was not showing, so the next showDownloadTip builds
     * a fresh dialog.
     */
    private void hideDownloadTip(){
        if(mDownloadTipDialog != null){
            if(mDownloadTipDialog.isShowing()){
                mDownloadTipDialog.dismiss();
                mDownloadTipDialog.cancel();
            }
        }
        mDownloadTipDialog = null;
    }

    /**
     * Nulled in every case, like the download prompt, so showNoNetworkTip rebuilds the dialog next
     * time.
     */
    private void hideNoNetworkTip() {
        if (mNoNetworkDialog != null) {
            if (mNoNetworkDialog.isShowing()) {
                mNoNetworkDialog.dismiss();
                mNoNetworkDialog.cancel();
            }
        }
        mNoNetworkDialog = null;
    }

    private void initAdOrderInfo() {
        // 检测当前AdOrder是否已加入队列，若已加入则为本地数据，否则请求广告数据
        mAdOrderInfo = AdOrderManager.getInstance().findOrderById(mAdOrderId);
        if (mAdOrderInfo != null) {
            activeAdOrder();
        }else {
            requestAdAppInfo(mAdOrderId);
        }
    }

    private void initView() {
        setContentView(R.layout.activity_plugin_launch);

        mAppIconIv = (ImageView) findViewById(R.id.app_icon_iv);
        mAppNameTv = (TextView) findViewById(R.id.app_name_tv);
        mAppLoadProgressBar = (ProgressBar) findViewById(R.id.app_load_pb);
        mAppProgressBarNumber = (TextView) findViewById(R.id.app_progress_number);
    }

    /**
     * Resets progress to 0 and hides the bar, which also makes isLoading() false. An icon URL from
     * the intent is bound through xUtils; without one the icon is read from the order's APK, which
     * needs mAdOrderInfo, so the call from onCreate leaves the icon unset when no URL was given.
     */
    private void initViewData() {
        mAppLoadProgressBar.setProgress(0);
        mAppLoadProgressBar.setVisibility(View.GONE);
        mAppProgressBarNumber.setText("");
        mAppLoadProgressBar.setVisibility(View.GONE);
        mAppNameTv.setText(mAdOrderTitle);
        if (TextUtils.isEmpty(mShortCutIcon)) {
            if (mAdOrderInfo != null && mAdOrderInfo.getAdAppInfo() != null) {
                String apkPath = AdAppManager.getInstance().getApkPath(mAdOrderInfo.getAdAppInfo());
                Drawable drawable = ApkIconLoader.loadIcon(this, apkPath);
                if (drawable != null) {
                    mAppIconIv.setImageDrawable(drawable);
                }
            }
        } else {
            x.image().bind(mAppIconIv, mShortCutIcon);
        }
    }

    /**
     * True from the first status 2 event until initViewData hides the bar again.
     */
    private boolean isLoading(){
        return mAppLoadProgressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * 根据广告订单ID，请求当前订单数据
     *
     * @param orderId 广告订单ID
     */
    private void requestAdAppInfo(String orderId) {
        // The returned handle is kept so exit() and onDestroy can cancel the request. Only code 0
        // counts as success; any other code and any error are treated as a missing order and close
        // the screen.
        mCancelable = AdOrderManager.getInstance().requestAdAppInfo(PluginLaunchActivty.this, orderId, new Callback.CommonCallback<Response<AdOrderInfo>>() {
            @Override
            public void onSuccess(Response<AdOrderInfo> result) {
                if (result.code == 0) {
                    handleRequestAdOrderInfo(result.data);
                }else {
                    handleRequestAdOrderInfo(null);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                handleRequestAdOrderInfo(null);
            }

            // A cancelled request changes nothing on screen.
            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Built once and reused while the field holds it. The positive button carries the cancel label
     * and closes the screen; the negative carries the confirm label and calls startAd directly,
     * without the Wi-Fi check in activeAdOrder.
     */
    private void showDownloadTip(){
        if(mDownloadTipDialog == null){
            mDownloadTipDialog = new AlertDialog.Builder(this).create();
            mDownloadTipDialog.setTitle(R.string.union_ad_tip_title);
            mDownloadTipDialog.setMessage(getString(R.string.union_ad_update_appdata_tip_msg));
            mDownloadTipDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.union_ad_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                    finish();
                }
            });
            mDownloadTipDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.union_ad_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                    // 重新启动
                    AdOrderManager.getInstance().startAd(mAdOrderInfo,true);
                }
            });
            mDownloadTipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back on the dialog closes the whole screen; returning false leaves the
                    // dialog's own key handling in place.
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        finish();
                    }
                    return false;
                }
            });
        }
        if (!mDownloadTipDialog.isShowing()) {
            mDownloadTipDialog.show();
        }
    }

    /**
     * Laid out like the download prompt: the positive button exits, while the negative opens
     * wireless settings and keeps this screen, so on return onResume registers the network
     * listener again.
     */
    private void showNoNetworkTip(){
        if(mNoNetworkDialog == null){
            mNoNetworkDialog = new AlertDialog.Builder(this).create();
            mNoNetworkDialog.setTitle(R.string.union_ad_tip_title);
            mNoNetworkDialog.setMessage(getString(R.string.union_ad_nonetwrok_tip_msg));
            mNoNetworkDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.union_ad_exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                    finish();
                }
            });
            mNoNetworkDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.union_ad_setting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                    toNetworkSetting();
                }
            });
            mNoNetworkDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        finish();
                    }
                    return false;
                }
            });
        }
        if (!mNoNetworkDialog.isShowing()) {
            mNoNetworkDialog.show();
        }
    }

    private void toNetworkSetting(){
        startActivity(new Intent(Settings
                .ACTION_WIRELESS_SETTINGS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before handleIntent registers the status listener that writes to them,
        // and before initViewData fills in the intent's title and icon.
        initView();
        handleIntent(getIntent());
        initViewData();

    }

    /**
     * Pending order request; cancelled by exit() and onDestroy.
     */
    private Callback.Cancelable mCancelable;
    private ImageView mAppIconIv;
    private TextView mAppNameTv;
    private ProgressBar mAppLoadProgressBar;
    private TextView mAppProgressBarNumber;
    private String mAdId;
    private String mAdFlowId;
    private String mShortCutIcon;
    private String mAdOrderId;
    private String mAdOrderTitle;
    /**
     * 0 when the value is absent or, for URI input, not a number.
     */
    private int mChannelAdType;
    /**
     * Null until found in the queue or returned by the request.
     */
    private AdOrderInfo mAdOrderInfo;
    /**
     * Both listeners are created lazily and nulled when unregistered, which is how onResume and
     * handleIntent know to rebuild them.
     */
    private AdStatusHandler mAdAppStatusListener;
    private NetWorkChangeCallback mNetWorkChangeListener;
    /**
     * Created on first show and nulled by the matching hide method.
     */
    private AlertDialog mNoNetworkDialog;
    private AlertDialog mDownloadTipDialog;

    /**
     * Events for other orders are dropped by comparing mAdOrderId with the app's order id. Status
     * 2 shows the bar with the progress value and a label formatted from it, status 3 switches the
     * label to a starting message, and status 5 enables exit(); other statuses are ignored.
     */
    private final class AdStatusHandler implements AdAppManager.InstallStatusListener {
        @Override
        public void onStatusChanged(AdAppInfo adAppInfo, int status, int progress) {
            String adOrderId = adAppInfo.getAdOrderId();
            if (mAdOrderId == null || !mAdOrderId.equals(adOrderId)) {
                return;
            }
            switch (status) {
                case 2:
                    mAppProgressBarNumber.setVisibility(View.VISIBLE);
                    mAppLoadProgressBar.setVisibility(View.VISIBLE);
                    mAppLoadProgressBar.setProgress(progress);
                    mAppProgressBarNumber.setText(getString(R.string.union_ad_update_app_data, progress));
                    break;
                case 3:
                    mAppProgressBarNumber.setText(R.string.union_ad_starting);
                    break;
                case 5:
                    isStart = true;
                    break;
            }
        }
    }

    /**
     * Every connectivity change, whatever its type, is re-evaluated through handleNetWorkChanged.
     */
    private final class NetWorkChangeCallback implements NetWorkManager.NetworkChangeListener {
        @Override
        public void onNetWorkChanged(int networkConnectType) {
            handleNetWorkChanged();
        }
    }
}
