/*
 * Shows a simple alert fragment with a title, a message and one or two buttons, and getDialogView
 * can hand it out as one shared instance. Callers set texts, sizes and button listeners first,
 * then call showDialog. onCreateView reads those fields to fill the inflated layout, and button
 * clicks or dismissDialog close it. The isShow flag guards against adding the fragment twice, and
 * onDestroy clears the stored texts and listeners.
 */
package com.calmelin.widget.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmelin.utils.ResourceIds;

public class DialogView extends DialogFragment {

    /**
     * When true, lifecycle callbacks are logged under TAG.
     */
    private boolean DEBUG = true;
    private String TAG = "DialogView";
    private boolean isShow = false;
    private View mView;
    private String mContent;
    private String mTitle;
    private int mContentSize;
    private int mTitleSize;
    private String mBtnEnsure;
    private String mBtnCancel;
    private OnDialogButtonListener mEnsureListener;
    private OnDialogButtonListener mCancelListener;
    private Activity mActivity;
    /**
     * Shared instance created by getDialogView and used by dismissDialog.
     */
    private static DialogView mDialogView;

    public interface OnDialogButtonListener {
        public void onClick2(View view);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DialogView getDialogView() {
        if (mDialogView == null) {
            mDialogView = new DialogView();
        }
        return mDialogView;
    }

    public DialogView() {

    }

    public static void dismissDialog() {
        if (mDialogView != null) {
            // Clearing isShow lets the next showDialog add the fragment again; if getDialogView
            // was never called there is nothing to dismiss.
            mDialogView.isShow = false;
            mDialogView.dismiss();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Keeps the fragment instance across configuration changes, so the fields set before
        // showing survive activity recreation.
        setRetainInstance(true);
        // The test is strictly greater than LOLLIPOP, so API 22 and up get the Material light
        // dialog theme while API 21 and below get Holo light.
        setStyle(DialogFragment.STYLE_NO_TITLE, Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog :
                android.R.style.Theme_Holo_Light_Dialog);

    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle lifedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreateView");

        // A transparent window background leaves only the inflated layout's own background
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mView = inflater.inflate(ResourceIds.LayoutIds.dialog_alert_view, container, false);

        TextView txtTitle = (TextView) mView.findViewById(ResourceIds.ViewIds.txt_title);
        if (mTitle != null) {
            txtTitle.setText(mTitle);
        }
        // A size of 0 means unset and keeps the layout's text size; TextView.setTextSize takes the
        // value in sp.
        if (mTitleSize != 0) {
            txtTitle.setTextSize(mTitleSize);
        }
        TextView txtContent = (TextView) mView.findViewById(ResourceIds.ViewIds.txt_hint);
        if (mContent != null) {
            txtContent.setText(mContent);
        }
        if (mContentSize != 0) {
            txtContent.setTextSize(mContentSize);
        }
        // Exactly one label set selects the one-button layout; the other layout is made INVISIBLE,
        // so it still takes up space. With neither label set, both layouts stay as inflated.
        if ((mBtnEnsure != null && mBtnCancel == null) || (mBtnEnsure == null && mBtnCancel != null)) {
            LinearLayout layout_one = (LinearLayout) mView.findViewById(ResourceIds.ViewIds.layout_one);
            layout_one.setVisibility(View.VISIBLE);
            LinearLayout layout_two = (LinearLayout) mView.findViewById(ResourceIds.ViewIds.layout_two);
            layout_two.setVisibility(View.INVISIBLE);
            String string = mBtnCancel == null ? mBtnEnsure : mBtnCancel;
            // The cancel listener wins whenever it is non-null: setButton("OK", a, null, b) shows
            // "OK" but calls b.
            final OnDialogButtonListener listener = mCancelListener == null ? mEnsureListener : mCancelListener;
            Button button_ensure = (Button) mView.findViewById(ResourceIds.ViewIds.layout1_ensure);
            button_ensure.setText(string == null ? "" : string);
            button_ensure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onClick2(v);
                    // The listener runs before dismiss; resetting isShow allows a later
                    // showDialog.
                    dismiss();
                    isShow = false;
                }
            });
        } else if (mBtnEnsure != null && mBtnCancel != null) {
            LinearLayout layout_one = (LinearLayout) mView.findViewById(ResourceIds.ViewIds.layout_one);
            layout_one.setVisibility(View.INVISIBLE);
            LinearLayout layout_two = (LinearLayout) mView.findViewById(ResourceIds.ViewIds.layout_two);
            layout_two.setVisibility(View.VISIBLE);
            Button button_ensure = (Button) mView.findViewById(ResourceIds.ViewIds.layout2_ensure);
            button_ensure.setText(mBtnEnsure);
            button_ensure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEnsureListener != null) {
                        mEnsureListener.onClick2(v);
                    }
                    dismiss();
                    isShow = false;
                }
            });
            Button button_cancel = (Button) mView.findViewById(ResourceIds.ViewIds.layout2_cancel);
            button_cancel.setText(mBtnCancel);
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCancelListener != null) {
                        mCancelListener.onClick2(v);
                    }
                    dismiss();
                    isShow = false;
                }
            });
        }

        // Back presses and outside touches do not close the dialog; only the buttons or
        // dismissDialog do.
        setCancelable(false);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) Log.d(TAG, "onDestroy");

        // Clearing texts, listeners and isShow means a retained or reused instance shows none of
        // the old content unless it is set again; title and content sizes are kept.
        mContent = null;
        mTitle = null;
        mEnsureListener = null;
        mCancelListener = null;
        mBtnEnsure = null;
        mBtnCancel = null;
        mView = null;
        isShow = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (DEBUG) Log.d(TAG, "onDestroyView");
        mView = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) Log.d(TAG, "onStop");
    }

    /**
     * These values are read only in onCreateView, so this must be called before the view is
     * created; a null label leaves that button out of the layout choice.
     */
    public void setButton(String btnEnsure, OnDialogButtonListener ensureListener, String btnCancle,
                          OnDialogButtonListener cancleListener) {
        mBtnEnsure = btnEnsure;
        mEnsureListener = ensureListener;
        mBtnCancel = btnCancle;
        mCancelListener = cancleListener;
    }

    public void setContent(String content, int contentSize) {
        mContent = content;

        mContentSize = contentSize;
    }

    public void setTitle(String title, int titleSize) {
        mTitle = title;
        mTitleSize = titleSize;
    }

    /**
     * The fragment is shown under the tag "Dialog_Alert_Fragment" through the activity's framework
     * FragmentManager.
     */
    public void showDialog(Activity activity) {
        this.mActivity = activity;
        // isShow stops the fragment from being added twice under the same tag. It is reset by a
        // button click, dismissDialog or the fragment's destruction.
        if (!isShow) {
            show(activity.getFragmentManager(), "Dialog_Alert_Fragment");
            isShow = true;
        }
    }

    public void showDialog(Activity activity, String title,String content) {
        this.mActivity = activity;
        // Overwrites title and content; sizes and buttons keep whatever was set earlier.
        this.mTitle = title;
        this.mContent = content;
        if (!isShow) {
            show(activity.getFragmentManager(), "Dialog_Alert_Fragment");
            isShow = true;
        }
    }
}
