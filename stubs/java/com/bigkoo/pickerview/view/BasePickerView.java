/* Stand-in for the picker library's common picker (com.bigkoo.pickerview.view): a Dialog whose full-window
 * frame holds, at the bottom, a container with the title, an OK button and the picker; OK closes it and
 * reports the choice; a tap outside the container closes it. */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BasePickerView {
    private final Dialog mDialog;
    private final LinearLayout mContainer;
    private final boolean mIsDialog;

    BasePickerView(Context context, String title, int titleSize, int outsideColor, boolean isDialog) {
        mIsDialog = isDialog;
        mDialog = new Dialog(context);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(outsideColor);
        root.setOnClickListener(v -> mDialog.dismiss());
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setBackgroundColor(Color.WHITE);
        mContainer.setClickable(true);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(titleSize);
        mContainer.addView(titleView);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            mDialog.dismiss();
            onConfirm(v);
        });
        mContainer.addView(ok);
        root.addView(mContainer, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        mDialog.setContentView(root);
    }

    void addContent(View view) {
        mContainer.addView(view, mContainer.getChildCount() - 1);
    }

    abstract void onConfirm(View v);

    public Dialog getDialog() {
        return mIsDialog ? mDialog : null;
    }

    public ViewGroup getDialogContainerLayout() {
        return mContainer;
    }

    public void show() {
        mDialog.show();
    }
}
