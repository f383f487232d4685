/*
 * Fragment that shows ad images one at a time, switching pages on a fling or on a repeating timer,
 * with one dot per order. setData must come after onCreateView, since it fills the dot row and
 * shows the first page. showPage is the one place that maps a view index to a real order, wraps or
 * clamps at the ends, swaps the shown view, updates the dots and reports the selection. Whether
 * copies are present is inferred by comparing the view and order counts.
 */
package com.calvilio.union.ad.views.cycleviewpager;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvilio.union.ad.vo.AdOrderInfo;

import java.util.List;

/**
 * 图片轮播：一次显示一页，左右滑动或定时翻页，底部圆点指示当前页。
 * 多页时视图列表首尾各多一份副本（A、B、C 给出 C、A、B、C、A），副本页会跳到它对应的真实页；
 * 回调的 position 是订单列表中的真实下标。
 */
public class CycleViewPager extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mContent;
    private LinearLayout mIndicator;
    private List<ImageView> mViews;
    private List<AdOrderInfo> mInfos;
    private ImageCycleViewListener mListener;
    // 当前显示的视图下标（含首尾副本）
    private int mCurrent = -1;
    // 是否循环（到尾后回到首页）。默认开启：单个订单不加副本，其点击也要经 isCycle() 放行
    private boolean isCycle = true;
    // 自动轮播间隔（毫秒）
    private int mTime = 5000;

    private final Runnable mWheelRunnable = new Runnable() {
        @Override
        public void run() {
            // Steps forward one view. Past the last page it wraps to the first when cycling;
            // otherwise showPage stays put and the timer keeps firing.
            showPage(mCurrent + 1);
            mHandler.postDelayed(this, mTime);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling (negative X velocity) moves to the next page; any other fling
                // moves to the previous one.
                showPage(velocityX < 0 ? mCurrent + 1 : mCurrent - 1);
                return true;
            }
        });
        // Intercepting here lets the detector see events before the image does, so a fling is
        // caught even when it starts on a clickable image.
        mContent = new FrameLayout(getActivity()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // 滑动由本控件翻页，点击留给图片
                return detector.onTouchEvent(ev);
            }
        };
        root.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIndicator = new LinearLayout(getActivity());
        root.addView(mIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        return root;
    }

    /**
     * @param views        页面视图，多页时首尾各有一份副本
     * @param infos        订单列表
     * @param listener     点击与选中回调
     * @param showPosition 首先显示的订单下标，越界时为 0
     */
    public void setData(List<ImageView> views, List<AdOrderInfo> infos, ImageCycleViewListener listener, int showPosition) {
        mViews = views;
        mInfos = infos;
        mListener = listener;
        for (int i = 0; i < views.size(); i++) {
            // Each click is bound to its real order index, so a copy reports the order it
            // duplicates; for example, with three orders, view 0 gives 2 and view 4 gives 0.
            final int position = getRealPosition(i);
            views.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onImageClick(mInfos.get(position), position, v);
                }
            });
        }
        if (infos.size() > 1) {
            // 圆点 8dp
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < infos.size(); i++) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(Color.WHITE);
                View dotView = new View(getActivity());
                dotView.setBackground(dot);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size / 2, size, size / 2, size);
                mIndicator.addView(dotView, params);
            }
        }
        if (showPosition < 0 || showPosition >= infos.size()) {
            showPosition = 0;
        }
        // The order index becomes a view index by skipping the leading copy when padded, e.g.
        // order 0 is view 1.
        showPage(isPadded() ? showPosition + 1 : showPosition);
    }

    public void setCycle(boolean cycle) {
        this.isCycle = cycle;
    }

    public boolean isCycle() {
        return isCycle;
    }

    /**
     * 开启或关闭自动轮播
     */
    public void setWheel(boolean wheel) {
        // Any pending tick is cancelled first, so calling setWheel(true) twice still leaves one
        // timer.
        mHandler.removeCallbacks(mWheelRunnable);
        if (wheel) {
            mHandler.postDelayed(mWheelRunnable, mTime);
        }
    }

    /**
     * The new interval takes effect from the next reschedule; a tick already posted keeps the old
     * delay.
     */
    public void setTime(int time) {
        this.mTime = time;
    }

    /**
     * 指示圆点居中显示（默认靠右）
     */
    public void setIndicatorCenter() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIndicator.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mIndicator.setLayoutParams(params);
    }

    /**
     * 当前视图下标（含首尾副本），setData 的 showPosition 取它减一即回到同一页
     */
    public int getCurrentPostion() {
        return mCurrent;
    }

    @Override
    public void onDestroy() {
        // Stops the auto-advance so that no tick touches the views after the fragment is
        // destroyed.
        mHandler.removeCallbacks(mWheelRunnable);
        super.onDestroy();
    }

    private boolean isPadded() {
        return mViews.size() > mInfos.size();
    }

    private int getRealPosition(int index) {
        if (!isPadded()) {
            return index;
        }
        // Shifts past the leading copy and wraps. With 3 orders, views 1, 2 and 3 map to 0, 1 and
        // 2, and the copies at 0 and 4 map to 2 and 0; adding the size first keeps index 0 from
        // going negative.
        return (index - 1 + mInfos.size()) % mInfos.size();
    }

    /**
     * 显示视图 index；首尾副本跳到对应的真实页，越界时循环或停在两端
     */
    private void showPage(int index) {
        // The allowed range covers real pages only, e.g. 1 to 3 for three padded orders or 0 to 2
        // unpadded, so the end copies are not displayed by this method.
        int first = isPadded() ? 1 : 0;
        int last = first + mInfos.size() - 1;
        if (index < first) {
            index = isCycle ? last : first;
        } else if (index > last) {
            index = isCycle ? first : last;
        }
        // Asking for the current view does nothing, so pushing against a non-cycling end does not
        // repeat the selection callback.
        if (index == mCurrent) {
            return;
        }
        mCurrent = index;
        ImageView view = mViews.get(index);
        mContent.removeAllViews();
        mContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int position = getRealPosition(index);
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            // The current order's dot is fully opaque and the rest are dimmed to 0.4 alpha.
            mIndicator.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
        // Fires on every page change, including the first page shown by setData.
        mListener.onImageSelected(mInfos.get(position), position, view);
    }

    public interface ImageCycleViewListener {
        void onImageClick(AdOrderInfo info, int position, View imageView);

        void onImageSelected(AdOrderInfo info, int position, View imageView);
    }
}
