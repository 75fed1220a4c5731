/*
 * Builds Material-style dialogs with a title, a message or custom content, up to three buttons,
 * and single- or multi-choice lists. The Builder inflates the layout and creates the dialog at
 * once. Setters store texts and callbacks in DialogParams or replace the content area directly,
 * and build binds everything and sizes the window. Button clicks dispatch to one of the listener
 * interfaces, whose boolean result decides whether the dialog stays open.
 */
package com.calmelin.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmelin.utils.ResourceIds;
import com.calmelin.widget.checkbox.CheckBox;
import com.calmelin.widget.checkbox.CheckGroup;
import com.calmelin.widget.checkbox.option.OptionWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaterialDialog extends Dialog {

    public MaterialDialog(Context context) {
        // Uses the library's MaterialDialogStyle theme.
        this(context, ResourceIds.StyleIds.MaterialDialogStyle);
    }

    public MaterialDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Common type for all listener kinds, so bindButton can take any of them and choose the
     * callback with instanceof.
     */
    interface BaseListener {
    }

    public interface OnButtonListener extends BaseListener {
        /**
         * 回调方法
         * @param which 按钮id
         *              Dialog.BUTTON_POSITIVE
         * @return if return true, dialog will not automatically close
         */
        boolean onButtonClick(DialogInterface dialog, int which);
    }

    /**
     * 单选对话框的回调方法
     */
    public interface OnSingleChoiceListener extends BaseListener {
        /**
         * 回调方法
         *
         * @return if return true, dialog will not automatically close
         */
        boolean onSingleChoice(DialogInterface dialog, int which);
    }

    /**
     * 多选对话框的回调方法
     */
    public interface OnMultiChoiceListener extends BaseListener {
        /**
         * 回调方法
         *
         * @return if return true, dialog will not automatically close
         */
        boolean onMultiChoice(DialogInterface dialog, List<Integer> whichList);
    }

    /**
     * 列表项点击回调
     */
    public interface OnItemCheckedListener extends BaseListener {
        /**
         * 回调方法
         */
        void onItemChecked(DialogInterface dialog, int which, byte state);
    }

    /**
     * Each Builder owns one dialog; the view references found in the constructor are later filled
     * by the setters and by build.
     */
    public static class Builder {
        private DialogParams params;
        /**
         * The dialog that every listener callback receives and every dismiss closes.
         */
        private MaterialDialog dialog;
        private View contentView;
        private LinearLayout rootLayout;
        private TextView titleView;
        private LinearLayout contentLayout;
        private TextView messageView;
        private LinearLayout bottomLayout;
        private Button positiveButton, negativeButton, neutralButton;

        public Builder(Context context) {

            params = new DialogParams(context);

            contentView = LayoutInflater.from(context)
                    .inflate(ResourceIds.LayoutIds.material_dialog_layout, null);
            dialog = new MaterialDialog(context);

            // Setting the content view right away makes the lookups below, and any later
            // setCustomView, act on the dialog's own view tree.
            dialog.setContentView(contentView);
            rootLayout = (LinearLayout) contentView.findViewById(ResourceIds.ViewIds.ll_material_layout);
            titleView = (TextView) contentView.findViewById(ResourceIds.ViewIds.tv_title);
            contentLayout = (LinearLayout) contentView.findViewById(ResourceIds.ViewIds.ll_content_layout);
            messageView = (TextView) contentLayout.findViewById(ResourceIds.ViewIds.tv_message);
            bottomLayout = (LinearLayout) contentView.findViewById(ResourceIds.ViewIds.ll_bottom_layout);
            positiveButton = (Button) bottomLayout.findViewById(ResourceIds.ViewIds.btn_positive);
            negativeButton = (Button) bottomLayout.findViewById(ResourceIds.ViewIds.btn_negative);
            neutralButton = (Button) bottomLayout.findViewById(ResourceIds.ViewIds.btn_neutral);
        }

        /**
         * 设置window属性
         */
        private void applyWindowParams(Window window) {
            // Clearing these flags lets editable views in the content take focus and use the input
            // method. SOFT_INPUT_STATE_VISIBLE asks for the soft keyboard when the window gets
            // focus.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            window.setSoftInputMode(mode);

            // 设置dialog的宽和高
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width and height come from params; the transparent background set just above leaves
            // only the layout's own background visible.
            window.setLayout(params.dialogWidth, params.dialogHeight);

            // 配置遮罩
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Dims what is behind the dialog to 0.6; the other branch sets the same amount
                // through the window attributes on versions before Ice Cream Sandwich.
                window.setDimAmount(0.6f);
            } else {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.dimAmount = 0.6f;
                window.setAttributes(lp);
            }
        }

        private void bindText(CharSequence text, TextView target) {
            // With a null listener and a non-Button target, this only sets the text or hides an
            // empty view.
            bindButton(text, target, null);
        }

        private void bindButton(CharSequence text, TextView target,final BaseListener listener) {

            // Null or empty text hides the view with GONE, so a dialog without a title has no
            // title row and a missing button label removes that button.
            if (TextUtils.isEmpty(text)) {
                target.setVisibility(View.GONE);
                return;
            }
            target.setText(text);
            if(!(target instanceof Button)){
                return;
            }
            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view is matched by identity; anything that is neither the
                    // positive nor the negative button counts as BUTTON_NEUTRAL.
                    int which = v == positiveButton ? DialogInterface.BUTTON_POSITIVE :
                            (v == negativeButton ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL);
                    boolean isCancelable = false;

                    // With no listener, a click simply closes the dialog.
                    if (listener == null) {
                        dialog.dismiss();
                        return;
                    }
                    if(listener instanceof OnButtonListener){
                        // A true return keeps the dialog open; false lets it close below.
                        isCancelable = ((OnButtonListener) listener).onButtonClick(dialog, which);
                    }else {
                        // Choice listeners read the content area's first child, and only a
                        // CheckGroup there, as set by the list setters, yields indices. Otherwise
                        // no callback runs and isCancelable stays false, so the dialog closes.
                        View root = contentLayout.getChildAt(0);
                        if(root instanceof CheckGroup){
                            CheckGroup checkGroup = (CheckGroup) root;
                            if(listener instanceof OnSingleChoiceListener){
                                // Passes the first checked index, so at least one item must be
                                // checked: get(0) on an empty list throws.
                                isCancelable = ((OnSingleChoiceListener) listener).onSingleChoice(dialog, checkGroup.getCheckedIndex().get(0));
                            }else if(listener instanceof OnMultiChoiceListener){
                                isCancelable = ((OnMultiChoiceListener) listener).onMultiChoice(dialog, checkGroup.getCheckedIndex());
                            }
                        }
                    }
                    if (!isCancelable) {
                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * 设置内容
         *
         * @param message 内容
         */
        public Builder setMessage(int message) {
            params.setContentRes(message);
            return this;
        }

        /**
         * 设置标题
         *
         * @param title 标题
         */
        public Builder setTitle(int title) {
            params.setTitleRes(title);
            return this;
        }

        /**
         * 设置标题
         *
         * @param title 标题
         */
        public Builder setTitle(CharSequence title) {
            params.setTitle(title);
            return this;
        }



        /**
         * 设置定制化视图
         *
         * @param view 定制化视图
         */
        public Builder setCustomView(View view) {
            return setCustomView(view, true);
        }



        /**
         * 设置定制化视图
         *
         * @param view             定制化视图
         * @param setTitleMarginLR 是否保留内容区域的内边距
         */
        public Builder setCustomView(View view, boolean setTitleMarginLR) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The list setters pass false, so lists lose the content area's padding.
            if (!setTitleMarginLR) {
                contentLayout.setPadding(0, 0, 0, 0);
            }
            if (contentLayout != null) {
                // Removes every child, including the message view, so a message set through params
                // is no longer displayed once a custom view is installed; a second call replaces
                // the first view.
                contentLayout.removeAllViews();
                contentLayout.addView(view);
            }
            return this;
        }

        /**
         * 设置确定按钮
         *
         * @param which    按钮名
         * @param listener 回调
         */
        public Builder setPositiveButton(int which, final OnButtonListener listener) {
            params.setPositiveRes(which);
            // Stored with setCallback, which build binds to the positive button.
            params.setCallback(listener);
            return this;
        }

        /**
         * 设置确定按钮
         *
         * @param which    按钮名
         * @param listener 回调
         */
        public Builder setPositiveButton(CharSequence which, final OnButtonListener listener) {
            params.setPositiveText(which);
            params.setCallback(listener);
            return this;
        }

        /**
         * 设置取消按钮
         *
         * @param which    按钮名
         * @param listener 回调
         */
        public Builder setNegativeButton(int which, OnButtonListener listener) {
            params.setNegativeRes(which);
            // The negative button's listener is kept in params.positiveCallback, and build binds
            // that field to the negative button.
            params.positiveCallback = listener;
            return this;
        }

        /**
         * 设置取消按钮
         *
         * @param which    按钮名
         * @param listener 回调
         */
        public Builder setNegativeButton(CharSequence which, OnButtonListener listener) {
            params.setNegativeText(which);
            params.positiveCallback = listener;
            return this;
        }

        /**
         * 设置忽略按钮
         *
         * @param which    按钮名
         * @param listener 回调
         */
        @SuppressWarnings("SameParameterValue")
        public Builder setNeutralButton(int which, OnButtonListener listener) {
            params.setNeutralRes(which);
            // The neutral button's listener is kept in params.negativeCallback, which build binds
            // to the neutral button.
            params.negativeCallback = listener;
            return this;
        }


        /**
         * 设置列表项
         *
         * @param options      列表项
         * @param defaultIndex 默认选中的选项
         * @param listener     回调
         */
        public Builder setSingleChoiceItems(List<? extends CharSequence> options, int defaultIndex,
                                            final OnButtonListener listener) {
            // In single-choice mode, selectIndices checks at most defaultIndex, and an
            // out-of-range index leaves nothing checked. Since empty titles are dropped, indices
            // count only non-empty options.
            OptionWrapper optionWrapper = new OptionWrapper(true);
            optionWrapper.addOptions(options);
            optionWrapper.selectIndices(defaultIndex);

            CheckGroup checkGroup = new CheckGroup(params.getContext());
            checkGroup.setLeftPadding(params.getContext().getResources()
                    .getDimensionPixelOffset(ResourceIds.DimenIds.content_title_paddingLeft));
            checkGroup.setOptionWrapper(optionWrapper);
            checkGroup.setOnChangeListener(new CheckGroup.OnChangeListener() {
                @Override
                public void onChange(AdapterView<?> parent, View v, int position) {
                    if (listener == null) {
                        return;
                    }
                    // Each tap reports the item position as which, not a BUTTON_ constant;
                    // returning false closes the dialog through the Builder's dismiss.
                    boolean isCancelable = listener.onButtonClick(dialog, position);
                    if (!isCancelable) {
                        dismiss();
                    }
                }
            });
            setCustomView(checkGroup, false);
            return this;
        }

        /**
         * Returns null for a null or empty array, which selectIndexList treats as nothing to
         * select; {2, 0} becomes [2, 0].
         */
        public List<Integer> toIntegerList(int [] indices){
            if(indices == null || indices.length == 0){
                return null;
            }
            List<Integer> list = new ArrayList<>();
            for(int i: indices){
                list.add(i);
            }
            return list;
        }

        /**
         * 设置列表项
         *
         * @param options      列表项
         * @param defaultIndexs 默认选中的选项
         * @param listener     回调
         */
        public Builder setMultiChoiceItems(List<? extends CharSequence> options, int[] defaultIndexs,
                                           final OnItemCheckedListener listener) {
            OptionWrapper optionWrapper = new OptionWrapper();
            optionWrapper.addOptions(options);
            // This wrapper is not single-choice, so every in-range default index is checked.
            optionWrapper.selectIndexList(toIntegerList(defaultIndexs));

            CheckGroup checkGroup = new CheckGroup(params.getContext());
            checkGroup.setLeftPadding(params.getContext().getResources()
                    .getDimensionPixelOffset(ResourceIds.DimenIds.content_title_paddingLeft));
            checkGroup.setOptionWrapper(optionWrapper);
            checkGroup.setShape(1);
            checkGroup.setOnChangeListener(new CheckGroup.OnChangeListener() {
                @Override
                public void onChange(AdapterView<?> parent, View v, int position) {
                    if (listener == null) {
                        return;
                    }
                    CheckBox checkBox = (CheckBox)v;
                    // Reports each item's new check state as it changes; the dialog stays open,
                    // and closing is left to the buttons.
                    listener.onItemChecked(dialog, position, checkBox.getCheckeState());
                }
            });
            setCustomView(checkGroup, false);
            return this;
        }

        /**
         * 设置列表项
         *
         * @param options      列表项
         * @param defaultIndex 默认选中的选项
         * @param listener     回调
         */
        public Builder setSingleChoiceItems(CharSequence[] options, int defaultIndex,
                                            final OnButtonListener listener) {
            // Arrays.asList wraps the array without copying, and the list overload does the work.
            return setSingleChoiceItems(Arrays.asList(options), defaultIndex, listener);
        }


        /**
         * 使用当前已设置的参数创建dialog
         */
        public MaterialDialog build() {
            // Texts and button callbacks are bound here, not in the setters, so every setter call
            // must come before build.
            applyWindowParams(dialog.getWindow());

            bindText(params.getTitle(), titleView);
            bindText(params.getContent(), messageView);
            bindButton(params.getPositiveText(), positiveButton, params.getCallback());
            bindButton(params.getNegativeText(), negativeButton, params.positiveCallback);
            bindButton(params.getNeutralText(), neutralButton, params.negativeCallback);

            // When params reports no buttons, the whole button bar is hidden.
            if (!params.hasButtons()) {
                bottomLayout.setVisibility(View.GONE);
            }
            return dialog;
        }

        /**
         * 创建Dialog并显示
         */
        public MaterialDialog show() {
            // Any exception from building or showing is printed and null is returned, so callers
            // must handle a null result.
            try {
                MaterialDialog dlg = build();
                dlg.show();
                return dlg;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Closes the Builder's dialog; the single-choice item listener uses it after a false
         * return.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

}
