/*
 * Fetches ad orders for an interstitial page by page, keeps up to TOTAL_SHOW_AD_COUNT usable ones,
 * pre-caches one image and then opens InterstitialActivity with the kept orders. loadAd resets
 * mCurrentOrder and starts loadCycleAd at page 1. Each successful page is passed through
 * filterApps, which appends to the shared mCurrentOrder, and paging goes on while pages come back
 * full and the cap is not met. prepareForLaunch then builds urlsList, and cacheImages tries its
 * URLs in order until one loads, which triggers launch. mCurrentOrder and urlsList are shared
 * across these asynchronous callbacks, so a second loadAd during a load replaces the list the
 * first one is filling.
 */
package com.calvilio.union.ad.misc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvilio.union.ad.activity.InterstitialActivity;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.config.AppConfig;
import com.calvilio.union.ad.config.RequestUrlConfig;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.response.Response;
import com.calvilio.union.ad.shortcut.DeviceInfo;
import com.calvilio.union.ad.vo.AdInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class UnionInterstitial {
    /**
     * Cap on orders gathered across all pages: paging stops once mCurrentOrder reaches it, and
     * filterApps never adds past it.
     */
    private static final int TOTAL_SHOW_AD_COUNT = 3;
    private List<AdOrderInfo> mCurrentOrder;
    private Context mContext;
    /**
     * Image URLs, two per order in list order (icon, then horizontal icon), walked by index in
     * cacheImages.
     */
    private  ArrayList<String> urlsList;
    private PrepareCallback mPrepareCallback;

    public interface PrepareCallback{
        //有准备时的回调
    }

    public  UnionInterstitial(Context context){
        mContext = context;
    }
    /**
     * 加载广告
     * 向服务器请求广告
     *
     */
    public void loadAd(String adId,PrepareCallback prepareCallback) {
        this.mPrepareCallback = prepareCallback;
        // A fresh list on each call, so orders from an earlier load are not carried over; every
        // load starts with channel type 5 at page 1.
        mCurrentOrder = new ArrayList<AdOrderInfo>();
        loadCycleAd(adId,5, 1);
    }

    /**
     * 递归地从服务器请求广告
     */
    private void loadCycleAd(final String channelAdId, final int channelAdType, final int currentPage) {
        AdOrderManager adOrderManager = AdOrderManager.getInstance();

        Callback.CommonCallback<Response<AdInfo>> callback = new Callback.CommonCallback<Response<AdInfo>>() {
            @Override
            public void onSuccess(Response<AdInfo> result) {
                LogUtil.d("onSuccess"+result.data);
                // Only code 0 with data counts as a page; anything else ends paging here.
                if (result.code == 0&&result.data!=null) {
                    AdInfo adInfo = result.data;
                    // The size is read before filtering, so a page counts as full when the server
                    // sent 10 entries, however many of them are kept.
                    int totalListSize = adInfo.getAdOrderInfos().size();
                    List<AdOrderInfo> adOrderInfos = adInfo.getAdOrderInfos();
                    filterApps(adOrderInfos, TOTAL_SHOW_AD_COUNT); //过滤不需要的app
                    // Example: page 1 returns 10 orders, 8 of them type 1 with the app installed,
                    // so 2 are kept; 2 < 3 and the page is full, so page 2 is requested. Page 2
                    // returns 4 and 1 is kept, giving 3 orders, so paging ends and the 3 are
                    // prepared.
                    if (mCurrentOrder.size() < TOTAL_SHOW_AD_COUNT && totalListSize == 10) {
                        //当前页满10个,但是可用订单数量不满足TOTAL_SHOW_AD_COUNT
                        //再次请求下一页数据
                        loadCycleAd(channelAdId, channelAdType, currentPage + 1);
                    } else {
                        //如果可用订单数量已满足TOTAL_SHOW_AD_COUNT,则跳出请求;
                        //或者已经访问结束整个广告列表
                        prepareForLaunch(mCurrentOrder);
                    }

                } else {
                    // A failed first page leaves the list empty and nothing is shown; a failed
                    // later page still shows what earlier pages kept.
                    if (mCurrentOrder.size() > 0) {
                        prepareForLaunch(mCurrentOrder);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("onError"+ex.getMessage());
                // As with a failed page above, what earlier pages gathered is still shown.
                if (mCurrentOrder.size() > 0) {
                    prepareForLaunch(mCurrentOrder);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.d("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        };
        // Missing ids end the load before any request. The error goes to the same callback, which
        // logs it and shows only what earlier pages gathered.
        if (TextUtils.isEmpty(AppConfig.sAppId) || TextUtils.isEmpty(AppConfig.sCpId)) {
            Toast.makeText(mContext, "appid or cpid 没有配置或配置错误，请检查AndroidManifeast.xml", Toast.LENGTH_LONG).show();
            callback.onError(new Throwable("appid or cpid 没有配置或配置错误"), false);
            return;
        }
        // When the manager refuses this type, no request is sent and no callback runs, so the load
        // ends with nothing shown.
        if (adOrderManager.canShowOrder(channelAdType)) {
            RequestParams params = new RequestParams();
            params.setUri(RequestUrlConfig.URL_GET_ADLIST);
            params.addBodyParameter("channelAppId", AppConfig.sAppId);
            params.addBodyParameter("channelAdId", channelAdId);
            params.addBodyParameter("channelAdType", String.valueOf(channelAdType));
            params.addBodyParameter("channelDevId", AppConfig.sCpId);
            params.addBodyParameter("mac", DeviceInfo.getWifiMac(mContext));
            params.addBodyParameter("deviceId", DeviceInfo.getAndroidId(mContext));
            params.addBodyParameter("channelPkg", adOrderManager.context.getPackageName());
            params.addBodyParameter("pageNum", String.valueOf(currentPage));
            // Must match the 10 that onSuccess compares against to decide whether another page
            // exists.
            params.addBodyParameter("pageSize", "10"); //分页
            x.http().post(params, callback);
        }
    }

    /**
     * Appends entries of adOrderInfos to mCurrentOrder until it holds maxCount. Type 2 is taken as
     * is, and type 1 only when its package is not installed. Reaching the cap on any type stops the
     * scan of this page.
     */
    private void filterApps(List<AdOrderInfo> adOrderInfos, int maxCount) {
        int i =0;
        while (i<adOrderInfos.size()) {
            AdOrderInfo adOrderInfo = adOrderInfos.get(i);
            if (adOrderInfo.getAdType() == 2) {
                if (mCurrentOrder.size()<maxCount) {
                    mCurrentOrder.add(adOrderInfo);
                } else {
                    break;
                }
            } else if (adOrderInfo.getAdType() == 1) {
                if (!AdAppManager.getInstance().isInstalled(adOrderInfo.getAdAppInfo().getPackageName(), 0)) {
                    if (mCurrentOrder.size()<maxCount) {
                        mCurrentOrder.add(adOrderInfo);
                    } else {
                        break;
                    }
                }
            } else {
                if (mCurrentOrder.size()<maxCount) {
                    mCurrentOrder.add(adOrderInfo);
                } else {
                    break;
                }
            }
            i++;
        }
    }

    private void prepareForLaunch(List<AdOrderInfo> adOrderInfos) {
        //缓存图片
        urlsList = new ArrayList<>();
        // Two URLs per order, so 1 order gives 2 URLs and 3 orders give 6.
        for (int i = 0; i < adOrderInfos.size(); i++) {
            urlsList.add(adOrderInfos.get(i).getAdIcon());
            urlsList.add(adOrderInfos.get(i).getmAdHorizontalIcon());
        }

        // True whenever at least one order was kept; an empty list starts no caching and no
        // launch.
        if (urlsList.size() > 1) {
            cacheImages(0);
        }

    }

    private void cacheImages(final int index) {
        ImageOptions imageOptions = ImageOptions.DEFAULT;
        x.image().loadFile(urlsList.get(index), imageOptions, new Callback.CacheCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // The first image that loads opens the activity with the whole mCurrentOrder,
                // which is the same list prepareForLaunch received; later URLs are not fetched.
                launch(mContext, mCurrentOrder);
            }

            @Override
            public boolean onCache(File result) {
                return false;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure the next URL is tried. Example: with 6 URLs all failing, index 5
                // gives newIndex 6, which is not below 6, so caching stops and no activity opens.
                int newIndex = index + 1;
                if (index <= urlsList.size() - 1) {
                    if (newIndex < urlsList.size()) {
                        cacheImages(newIndex);
                    }
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void launch(Context context,List<AdOrderInfo> adOrderInfos) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The cast holds because mCurrentOrder is an ArrayList; its AdOrderInfo elements must be
        // Serializable as well for the extra to be written.
        intent.putExtra("AdOrderInfo", (Serializable) adOrderInfos);
        context.startActivity(intent);
    }
}
