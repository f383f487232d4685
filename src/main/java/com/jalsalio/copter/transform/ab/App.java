/*
 * Hooks an ad SDK into the application lifecycle and offers a static call that schedules one
 * interstitial load six seconds later on a shared handler; a new call cancels any pending one.
 */
package com.jalsalio.copter.transform.ab;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.jalsalio.copter.transform.ab.utils.AppUtils;
import com.calvilio.union.ad.UnionAdSDK;
import com.calvilio.union.ad.misc.UnionInterstitial;

public class App extends Application {

    private static Handler mUiHandler;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        UnionAdSDK.onAppAttachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化广告SDK
        UnionAdSDK.onAppCreate(this);
    }

    /**
     * 展示插屏广告
     */
    public static void showIAdView(Context context) {
        if (mUiHandler == null) {
            // Created lazily on first use, so it binds to that caller's looper, normally the UI
            // thread.
            mUiHandler = new Handler();
        }
        // Clearing queued tasks means calls made in quick succession produce a single load, timed
        // from the last call.
        mUiHandler.removeCallbacksAndMessages(null);
        mUiHandler.postDelayed(new ShowInterstitialRunnable(context), 6000);
    }

    /**
     * 展示插屏广告的任务
     */
    public static class ShowInterstitialRunnable implements Runnable {

        private Context mContext;

        public ShowInterstitialRunnable(Context context) {
            // Holding the application context keeps the delayed task from retaining the caller,
            // such as an Activity.
            this.mContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            String interstitialId = AppUtils.getIAdId(mContext);
            UnionInterstitial unionInterstitial = new UnionInterstitial(mContext);
            unionInterstitial.loadAd(interstitialId,  null);
        }
    }

}
