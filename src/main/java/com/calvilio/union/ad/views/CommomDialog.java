/*
 * Confirmation dialog with a title, a message, two buttons and a close icon, all reporting to one
 * OnCloseListener. The constructor and the chainable setters only store the text; onCreate applies
 * it. Because onCreate runs when the dialog is first shown, setters called after that point do not
 * change what is on screen. Of the three controls, only the negative button dismisses the dialog
 * itself.
 */
package com.calvilio.union.ad.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calvilio.union.ad.R;

/**
 * 通用确认框（布局 dialog_commom）。确定 -> onClick(dialog, true)，取消 -> onClick(dialog, false)
 * 并自行关闭，右上角关闭 -> onClickCancel()。确定与关闭由调用方 dismiss。
 */
public class CommomDialog extends Dialog implements View.OnClickListener {
    private String content;
    private OnCloseListener listener;
    private String title;
    private String positiveName;
    private String negativeName;

    /**
     * The listener is required, because every click calls it directly.
     */
    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommomDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public CommomDialog setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // Touches outside the window do not cancel the dialog.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.content)).setText(content);
        ((TextView) findViewById(R.id.title)).setText(title);
        TextView positive = (TextView) findViewById(R.id.btn_load);
        TextView negative = (TextView) findViewById(R.id.btn_wait_load);
        // A null or empty name keeps the label that comes from the layout.
        if (!TextUtils.isEmpty(positiveName)) {
            positive.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            negative.setText(negativeName);
        }
        positive.setOnClickListener(this);
        negative.setOnClickListener(this);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener is registered on all three views, so clicks are told apart by view ID.
        int id = v.getId();
        if (id == R.id.btn_load) {
            listener.onClick(this, true);
        } else if (id == R.id.btn_wait_load) {
            listener.onClick(this, false);
            // dismiss runs after the listener, so the listener still receives a showing dialog.
            dismiss();
        } else if (id == R.id.iv_cancel) {
            listener.onClickCancel();
        }
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);

        void onClickCancel();
    }
}
