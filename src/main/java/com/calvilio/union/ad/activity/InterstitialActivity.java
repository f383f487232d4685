/*
 * Shows a swipeable carousel of interstitial ad images, one per AdOrderInfo passed in the intent,
 * and turns a tap into launching, installing or downloading the advertised app, or into starting a
 * non-app ad. Downloads go through requestDownload, which starts at once on network types 1 or 2.
 * On types 3 to 5 it starts only when the apk is ready, and otherwise asks first in a dialog and
 * registers a network listener. The current page and order list are saved in onSaveInstanceState
 * and read back in onCreate. When exactly one order is shown, starting it closes the activity.
 */
package com.calvilio.union.ad.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.shortcut.StorageUtil;
import com.calvilio.union.ad.views.CommomDialog;
import com.calvilio.union.ad.views.cycleviewpager.CycleViewPager;
import com.calvilio.union.ad.views.cycleviewpager.ViewFactory;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InterstitialActivity extends Activity {
    private String adId;                                    // 广告ID
    NetworkChangeHandler networkHandler;                          // 网络改变监听器
    CommomDialog networkDialog;                                   // 网络改变提示框
    CommomDialog confirmDialog;                                   // 下载提示框
    List<AdOrderInfo> adOrders;                                   // 广告指令信息
    
    /**
     * With more than one icon this holds N+2 views, the last icon, all N icons, then the first
     * icon, as wrap-around pages; icons A, B, C give C, A, B, C, A.
     */
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    private CycleViewPager cycleViewPager;
    private ImageView cancelButton;
    private boolean autoCycle = true;
    private int position = 0;                               // 当前位置，主要用于横竖屏切换时
    /**
     * Set on every handled tap, whether the ad is an app or another type.
     */
    private boolean adClicked;                              // 是否触发了广告
    private CycleViewPager.ImageCycleViewListener imageCycleListener = new CycleViewPager.ImageCycleViewListener() {

        @Override
        public final void onImageClick(final AdOrderInfo info, int position, View imageView) {
            // Taps are handled only while isCycle() is true; onCreate turns cycle mode on only for
            // more than one icon.
            if (cycleViewPager.isCycle()) {
                autoCycle = true;
                // Every handled tap first records handle status 1008 on the order, before any
                // launch, install or download.
                AdOrderManager.getInstance().updateHandleStatus(info, 1008);
                // Ad type 1 is handled as an app ad. Any other type skips the install checks and
                // goes straight to startAd.
                if (info.getAdType() == 1) {
                    adClicked = true;
                    String pkgName = info.getAdAppInfo().getPackageName();
                    // An installed app is launched right away. Otherwise install type 1 goes to
                    // the download flow, and other install types first look for an apk already on
                    // disk.
                    if (AdAppManager.getInstance().isInstalled(pkgName, info.getInstallType())) {

                        // 如果安装了，则直接按照选择的启动方式启动
                        AdAppManager.getInstance().launchApp(info.getAdAppInfo(), info.getInstallType());
                        if (adOrders != null && adOrders.size() == 1) {
                            finish();
                        }
                    } else {
                        if (info.getInstallType() == 1) { // 直接启动下载安装流程
                            requestDownload(info);
                        } else {
                            if (StorageUtil.fileExists(AdAppManager.getInstance().getApkPath(info.getAdAppInfo()))) {
                                // 存在APK则直接提示安装
                                Toast.makeText(InterstitialActivity.this, getResources().getString(R.string.union_ad_loadingdown) + info.getAdAppInfo().getName(), Toast.LENGTH_SHORT).show();
                                AdAppManager.getInstance().installApk(info.getAdAppInfo(), info.getInstallType());
                            } else {
                                // The confirm dialog appears only on network types 1 or 2. On
                                // other types, or with no network, requestDownload does its own
                                // prompting or toast, so no dialog is stacked on another.
                                if (isDirectDownloadAllowed()) {
                                    String confirmTipStr = getResources().getString(R.string.union_ad_confirm_download, info.getAdAppInfo().getName());
                                    confirmDialog = new CommomDialog(InterstitialActivity.this, R.style.dialog, confirmTipStr, new ConfirmDownloadListener(info));
                                    confirmDialog.setPositiveButton(getResources().getString(R.string.union_ad_confirm));
                                    confirmDialog.setNegativeButton(getResources().getString(R.string.union_ad_cancel));
                                    confirmDialog.setTitle(getString(R.string.union_ad_tip_title));
                                    confirmDialog.show();
                                } else {
                                    requestDownload(info);
                                }
                            }
                        }
                    }
                } else {
                    adClicked = true;
                    // Non-app ads are flagged to auto start before startAd is called, with mobile
                    // download left off.
                    info.setIsAutoStart(1);
                    AdOrderManager.getInstance().startAd(info, false);
                    if (adOrders != null && adOrders.size() == 1) {
                        finish();
                    }
                }
            }
        }

        @Override
        public void onImageSelected(AdOrderInfo info, int position, View imageView) {
            // Each page that becomes selected adds its order to AdOrderManager.
            AdOrderManager.getInstance().addOrder(info);
        }
    };

    // 根据当前网络类型直接开始广告，或先弹出网络提示框
    void requestDownload(AdOrderInfo info) {
        // Types 1 and 2 start the ad at once with mobile download off. Types 3 to 5 start it only
        // if the apk is ready, and otherwise show the network dialog; any other type does nothing.
        // For example, type 4 with no apk yet registers the listener and shows the dialog.
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            switch (NetWorkManager.getInstance().networkType) {
                case 1:
                case 2:
                    AdOrderManager.getInstance().startAd(info, false);
                    if (adOrders != null && adOrders.size() == 1) {
                        finish();
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (AdAppManager.getInstance().isApkReady(info.getAdAppInfo())) {
                        AdOrderManager.getInstance().startAd(info, false);
                        if (adOrders != null && adOrders.size() == 1) {
                            finish();
                        }
                    } else {
                        // One handler instance is kept and reused across repeated requests;
                        // onDestroy removes it from NetWorkManager.
                        if (networkHandler == null) {
                            networkHandler = new NetworkChangeHandler();
                        }
                        NetWorkManager.getInstance().addNetWorkChangeListener(networkHandler);
                        networkDialog = new CommomDialog(this, R.style.dialog, getResources().getString(R.string.union_ad_network_hint), new NetworkDialogListener(info));
                        networkDialog.setTitle(getResources().getString(R.string.union_ad_tip_title));
                        networkDialog.show();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same types as requestDownload's immediate branch: only a connected network of type
     * 1 or 2 returns true.
     */
    public static boolean isDirectDownloadAllowed() {
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            switch (NetWorkManager.getInstance().networkType) {
                case 1:
                case 2:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial);
        cancelButton = (ImageView) findViewById(R.id.interstiaial_activity_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adId = getIntent().getStringExtra("mAdId");
        // Saved state, when present, replaces the intent's list and supplies the restored page
        // position.
        adOrders = (List<AdOrderInfo>) getIntent().getSerializableExtra("AdOrderInfo");
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("Position");
            adOrders = (List<AdOrderInfo>) savedInstanceState.getSerializable("AdOrderInfo");
        }
        // With no orders nothing is built and cycleViewPager stays null, which onSaveInstanceState
        // checks before reading the page.
        if (adOrders != null && adOrders.size() > 0) {
            List<AdOrderInfo> adOrderInfos = adOrders;
            String[] icons = null;
            String[] horizontalIcons = null;
            if (adOrderInfos != null && adOrderInfos.size() > 0) {
                icons = new String[adOrderInfos.size()];
                horizontalIcons = new String[adOrderInfos.size()];
                // Both arrays are indexed like adOrders, so entry i is the portrait or landscape
                // image of order i.
                for (int i = 0; i < adOrderInfos.size(); i++) {
                    icons[i] = adOrderInfos.get(i).getAdIcon();
                    horizontalIcons[i] = adOrderInfos.get(i).getmAdHorizontalIcon();
                }
            }
            cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
            //根据横竖屏选择素材
            int orientation = getResources().getConfiguration().orientation;
            // Landscape swaps in the horizontal icons; portrait keeps the regular ones.
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    icons = horizontalIcons;
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    break;
                default:
                    icons = null;
                    break;
            }
            // The extra first and last views give the pager its wrap-around pages; with one icon
            // only that single view is added.
            if (icons.length > 1) {
                imageViews.add(ViewFactory.getImageView(this, icons[icons.length - 1]));
            }
            for (int i = 0; i < adOrders.size(); i++) {
                imageViews.add(ViewFactory.getImageView(this, icons[i]));
            }
            if (icons.length > 1) {
                imageViews.add(ViewFactory.getImageView(this, icons[0]));
            }
            if (icons.length > 1) {
                cycleViewPager.setCycle(true);
            }
            cycleViewPager.setData(imageViews, adOrders, imageCycleListener, position - 1);
            cycleViewPager.setWheel(true);
            cycleViewPager.setTime(5000);
            cycleViewPager.setIndicatorCenter();
        }
    }

    @Override
    protected void onDestroy() {
        // The network handler added by requestDownload holds this activity.
        NetWorkManager.getInstance().removeNetWorkChangeListener(networkHandler);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page and list are saved so onCreate can rebuild the pager after recreation,
        // such as a screen rotation. Without orders there is no pager and no page to keep.
        if (cycleViewPager != null) {
            outState.putInt("Position", cycleViewPager.getCurrentPostion());
        }
        outState.putSerializable("AdOrderInfo", (Serializable) adOrders);
    }

    /**
     * Dismisses the network dialog when the connection changes to type 1 or 2, without starting
     * the ad. On loss of connection it shows a toast.
     */
    private final class NetworkChangeHandler implements NetWorkManager.NetworkChangeListener {

        @Override
        public void onNetWorkChanged(int curNetworkType) {
            if (NetWorkManager.getInstance().isNetworkConnected()) {
                switch (curNetworkType) {
                    case 1:
                    case 2:
                        if (networkDialog != null) {
                            networkDialog.dismiss();
                            networkDialog = null;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                Toast.makeText(InterstitialActivity.this, getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Confirm runs requestDownload for the chosen order and then dismisses the dialog; cancel only
     * dismisses it.
     */
    private final class ConfirmDownloadListener implements CommomDialog.OnCloseListener {

        final AdOrderInfo info;

        ConfirmDownloadListener(AdOrderInfo info) {
            this.info = info;
        }

        @Override
        public final void onClick(Dialog dialog, boolean confirm) {
            if (confirm) {
                requestDownload(info);
                confirmDialog.dismiss();
            }
        }

        @Override
        public final void onClickCancel() {
            confirmDialog.dismiss();
        }
    }

    /**
     * Listener for the network dialog, shown on a mobile network while the apk is not ready. Confirm
     * starts the ad with mobile download allowed and dismisses; the negative button starts it to wait
     * for Wi-Fi (the dialog closes itself); cancel only dismisses.
     */
    private final class NetworkDialogListener implements CommomDialog.OnCloseListener {

        final AdOrderInfo info;

        NetworkDialogListener(AdOrderInfo info) {
            this.info = info;
        }

        @Override
        public final void onClick(Dialog dialog, boolean confirm) {
            AdOrderManager.getInstance().startAd(info, confirm);
            if (confirm) {
                networkDialog.dismiss();
            }
            // Whichever choice is made, a single-order interstitial closes after the ad is
            // started.
            if (adOrders != null && adOrders.size() == 1) {
                finish();
            }
        }

        @Override
        public final void onClickCancel() {
            networkDialog.dismiss();
        }
    }
}
