/*
 * Collects the title, content, button labels, listeners and size for a dialog that is built
 * elsewhere. Each text is held either as a literal or as a string resource id, where -1 means no
 * resource. Setting one form resets the other. Getters resolve a set id through the Context before
 * falling back to the literal. The width is fixed at construction from the screen width, and the
 * height wraps its content.
 */
package com.calmelin.widget.dialog;

import android.content.Context;
import android.view.ViewGroup;

class DialogParams {

    CharSequence titleText;
    CharSequence contentText;
    CharSequence positiveText;
    CharSequence negativeText;
    CharSequence neutralText;
    /**
     * -1 marks that no resource id is set. Any other value makes the matching getter resolve the
     * resource and ignore the literal text.
     */
    int titleRes = -1;
    int contentRes = -1;
    int positiveRes = -1;
    int negativeRes = -1;
    int neutralRes = -1;
    MaterialDialog.OnButtonListener callback;
    MaterialDialog.OnButtonListener positiveCallback;
    MaterialDialog.OnButtonListener negativeCallback;

    // 单选或多选
    MaterialDialog.OnSingleChoiceListener singleChoiceCallback;
    MaterialDialog.OnMultiChoiceListener listCallback;

    Context context;

    int dialogWidth;
    int dialogHeight;

    DialogParams(Context context) {
        this.context = context;

        // 85% of the display width in pixels: a screen 1080 px wide gives (int) 918.0, which is
        // 918.
        this.dialogWidth = (int) (0.85f * getScreenWidth());
        this.dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    CharSequence getTitle() {
        if (titleRes != -1) {
            return getString(titleRes);
        }
        return titleText;
    }

    void setTitleRes(int resId) {
        titleRes = resId;
        titleText = null;
    }

    void setTitle(CharSequence title) {
        titleText = title;
        titleRes = -1;
    }

    void setCallback(MaterialDialog.BaseListener cb) {
        // Routes the listener by its runtime type, checking single-choice first and then
        // multi-choice. Any other listener is cast to OnButtonListener and stored as callback.
        if (cb instanceof MaterialDialog.OnSingleChoiceListener) {
            singleChoiceCallback = (MaterialDialog.OnSingleChoiceListener) cb;
        } else if (cb instanceof MaterialDialog.OnMultiChoiceListener) {
            listCallback = (MaterialDialog.OnMultiChoiceListener) cb;
        } else {
            callback = (MaterialDialog.OnButtonListener) cb;
        }
    }

    CharSequence getContent() {
        if (contentRes != -1) {
            return getString(contentRes);
        }
        return contentText;
    }

    void setContentRes(int resId) {
        contentRes = resId;
        contentText = null;
    }

    void setNegativeText(CharSequence negative) {
        negativeText = negative;
        negativeRes = -1;
    }

    CharSequence getNegativeText() {
        if (negativeRes != -1) {
            return getString(negativeRes);
        }
        return negativeText;
    }

    void setPositiveText(CharSequence positive) {
        positiveText = positive;
        positiveRes = -1;
    }

    void setNegativeRes(int resId) {
        negativeRes = resId;
        negativeText = null;
    }

    boolean hasButtons() {
        // True when at least one of the three buttons resolves to non-null text, whether that text
        // comes from a literal or a resource id.
        return getPositiveText() != null || getNegativeText() != null || getNeutralText() != null;
    }

    void setPositiveRes(int resId) {
        positiveRes = resId;
        positiveText = null;
    }

    CharSequence getPositiveText() {
        if (positiveRes != -1) {
            return getString(positiveRes);
        }
        return positiveText;
    }

    void setNeutralRes(int resId) {
        neutralRes = resId;
    }

    MaterialDialog.BaseListener getCallback() {
        // Follows the same order as setCallback. A single-choice listener hides a multi-choice
        // one, which in turn hides the button callback.
        if (singleChoiceCallback != null) {
            return singleChoiceCallback;
        } else if (listCallback != null) {
            return listCallback;
        }
        return callback;
    }

    String getString(int resId) {
        return context.getString(resId);
    }

    CharSequence getNeutralText() {
        if (neutralRes != -1) {
            return getString(neutralRes);
        }
        return neutralText;
    }

    Context getContext() {
        return context;
    }

    /**
     * Returns the current width of the screen.
     */
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
