package com.calvilio.union.ad.activity;

import android.app.Dialog;

import com.calvilio.union.ad.views.CommomDialog;
import com.calvilio.union.ad.vo.AdOrderInfo;

/**
 * Listener for the confirm-download dialog. Confirm starts requestDownload before dismissing;
 * cancel only dismisses.
 */
final class InterstitialActivity$3 implements CommomDialog.OnCloseListener {

    final InterstitialActivity activity;

    final AdOrderInfo info;

    InterstitialActivity$3(InterstitialActivity activity, AdOrderInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(Dialog dialog, boolean confirm) {
        if (confirm) {
            activity.requestDownload(info);
            activity.confirmDialog.dismiss();
        }
    }

    @Override
    public final void onClickCancel() {
        activity.confirmDialog.dismiss();
    }
}
