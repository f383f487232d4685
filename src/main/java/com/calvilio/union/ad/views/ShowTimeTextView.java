/*
 * Countdown label driven by a main-thread Handler. setTime sets the seconds and the text, and
 * beginRun schedules a tick one second later. pauseRun and stopRun cancel the pending tick. Each
 * tick shows the new count, then either schedules the next tick or, at zero, calls the finish
 * callback.
 */
package com.calvilio.union.ad.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 倒计时文字（开屏广告的"跳过"按钮）：每秒减一并显示"文字 秒数"，到 0 时回调一次 showTimeFinish。
 */
public class ShowTimeTextView extends TextView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // 剩余秒数
    private int mTime;
    private String mText;
    private ShowTimeCallbacks mShowTimeCallbacks;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The count drops before it is shown. For example, setTime(3, "Skip") shows "Skip 3";
            // after beginRun the ticks show 2, 1 and 0, and showTimeFinish is called about three
            // seconds later.
            mTime--;
            showTime();
            if (mTime > 0) {
                mHandler.postDelayed(this, 1000);
            } else if (mShowTimeCallbacks != null) {
                mShowTimeCallbacks.showTimeFinish();
            }
        }
    };

    public ShowTimeTextView(Context context) {
        super(context);
    }

    public ShowTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int seconds, String text) {
        mTime = seconds;
        mText = text;
        showTime();
    }

    /**
     * 开始或继续倒计时；已到 0 或已停止时不再计时
     */
    public void beginRun() {
        // Removing the pending tick first keeps a repeated beginRun, or a resume after a pause,
        // down to a single running countdown.
        mHandler.removeCallbacks(mTick);
        if (mTime > 0) {
            mHandler.postDelayed(mTick, 1000);
        }
    }

    /**
     * 暂停倒计时，保留剩余秒数
     */
    public void pauseRun() {
        mHandler.removeCallbacks(mTick);
    }

    /**
     * 结束倒计时，不再回调
     */
    public void stopRun() {
        mHandler.removeCallbacks(mTick);
        mTime = 0;
    }

    public void setShowTimeCallbacks(ShowTimeCallbacks showTimeCallbacks) {
        this.mShowTimeCallbacks = showTimeCallbacks;
    }

    private void showTime() {
        // A null text shows as "null" before the number.
        setText(mText + " " + mTime);
    }

    public interface ShowTimeCallbacks {
        void showTimeFinish();
    }
}
