package com.calvilio.union.ad.activity;

import android.app.Dialog;

import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.views.CommomDialog;
import com.calvilio.union.ad.vo.AdOrderInfo;

/**
 * Listener for the network dialog, shown on a mobile network while the apk is not ready. Confirm
 * starts the ad with mobile download allowed and dismisses; the negative button starts it to wait
 * for Wi-Fi (the dialog closes itself); cancel only dismisses.
 */
final class InterstitialActivity$4 implements CommomDialog.OnCloseListener {

    final InterstitialActivity activity;

    final AdOrderInfo info;

    InterstitialActivity$4(InterstitialActivity activity, AdOrderInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(Dialog dialog, boolean confirm) {
        AdOrderManager.getInstance().startAd(info, confirm);
        if (confirm) {
            activity.networkDialog.dismiss();
        }
        if (activity.adOrders != null && activity.adOrders.size() == 1) {
            activity.finish();
        }
    }

    @Override
    public final void onClickCancel() {
        activity.networkDialog.dismiss();
    }
}
