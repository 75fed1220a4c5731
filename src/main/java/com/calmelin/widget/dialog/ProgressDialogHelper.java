/*
 * Shows a full-screen progress dialog with an optional message, through one shared helper at a
 * time. getInstance hands out the shared helper, replacing it when the context changes. It also
 * registers a lifecycle callback that drops the helper when its activity is destroyed. showMessage
 * inflates the progress layout once, updates its label and shows the dialog if hidden, and dismiss
 * closes it on the UI thread.
 */
package com.calmelin.widget.dialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmelin.utils.ResourceIds;

public class ProgressDialogHelper {

    private Dialog dialog;
    private static ProgressDialogHelper instance;
    private View progressView;
    private Context context;
    private boolean dimmed;

    public ProgressDialogHelper(Context context, int id) {
         // id is the theme the dialog is created with.
         dialog = new Dialog(context, id);
        this.context = context;
    }

    /**
     * The same context returns the existing helper; a different context dismisses the old dialog
     * and creates a new helper for the new one. Each newly created helper gets its own destroy
     * hook.
     */
    public static ProgressDialogHelper getInstance(Context context){
        if(instance == null){
            instance = new ProgressDialogHelper(context, ResourceIds.StyleIds.Dialog);
            clearOnDestroy(context);
        }else if(instance.context != context){
            instance.dismiss();
            instance = new ProgressDialogHelper(context, ResourceIds.StyleIds.Dialog);
            clearOnDestroy(context);
        }
        return instance;
    }

    private static void clearOnDestroy(final Context context) {
        // an Activity already destroyed sends no further callback, so nothing is registered for it
        if (!(context instanceof Activity) || ((Activity) context).isDestroyed()) return;
        final Application app = ((Activity) context).getApplication();
        if (app == null) return;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Other activities are ignored. instance is cleared only if it still belongs to
                // this context, so a newer helper for another activity stays, and the callback
                // then removes itself.
                if (activity != context) return;
                if (instance != null && instance.context == context) instance = null;
                app.unregisterActivityLifecycleCallbacks(this);
            }
        });
    }


    /**
     * The dismiss is posted through runOnUiThread, so it needs an Activity context; a failed cast
     * is caught and printed and nothing closes.
     */
    public void dismiss() {
        try {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) dialog.dismiss();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(int msgResId){
        showMessage(context.getResources().getString(msgResId));
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener l) {
        if (dialog != null) dialog.setOnKeyListener(l);
    }

    public void showMessage(String msg) {
        // Without a dialog nothing happens. The progress view below is inflated once and reused,
        // so later calls change the same label.
        if (dialog == null) return;
        // 显示progress 的布局
        if (progressView == null)
        progressView = ((Activity) context).getLayoutInflater().inflate(ResourceIds.LayoutIds.progressbar_layout, null);
        if (dimmed) {
            RelativeLayout progress_view = (RelativeLayout) progressView.findViewById(ResourceIds.ViewIds.progress_view);
            progress_view.setBackgroundColor(0x44ffffff);
        }
        TextView tv = (TextView) progressView.findViewById(ResourceIds.ViewIds.progress_title);
        // A null or empty message hides the label and leaves only the progress layout.
        if (msg != null && !msg.equals("")) {
            tv.setText(msg);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

        // Content and window size are set only when the dialog is not showing; while it shows, the
        // call just updates the label.
        if (!dialog.isShowing()) {
            // 设置窗口显示的布局
            dialog.setContentView(progressView);
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            // Zero decor padding and MATCH_PARENT width and height make the window fill the
            // screen; the attributes are applied after show.
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
            lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度

            dialogWindow.setAttributes(lp);
        }
    }
}
