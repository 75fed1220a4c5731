package com.calmelin.remotecontrol.videoclient;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A dialog showing only a spinning progress wheel in the middle of its window.
 */
public class WaitDialog extends Dialog {
    public WaitDialog(Context context, int theme) {
        super(context, theme);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(new ProgressBar(context), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        setContentView(layout);
    }
}
