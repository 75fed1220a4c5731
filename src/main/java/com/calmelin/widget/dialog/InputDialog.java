/*
 * Shows an input dialog whose editable field offers a list of suggestions and caps its text at a
 * byte limit. A TextWatcher trims the text after each edit. Once the dialog is shown, the confirm
 * button is rewired so the validator decides whether the dialog closes.
 */
package com.calmelin.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.calmelin.utils.ResourceIds;
import com.calmelin.widget.spinner.SpinnerEditText;

import java.util.ArrayList;

public class InputDialog {

    /**
     * Shows a non-cancelable input dialog. The confirm button closes it only when no validator is
     * given or the validator returns true for the current text, so a rejected value keeps the
     * dialog open for correction.
     */
    public static void showInputDialog(final Context context, String title, String text,
                              final int maxBytes, ArrayList<String> inputList,
                              final InputValidator validator) {

        View layout = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.edit_layout, null);
        ((TextInputLayout) layout.findViewById(ResourceIds.ViewIds.edit_layout)).setVisibility(View.GONE);

        final SpinnerEditText editText = (SpinnerEditText) layout.findViewById(ResourceIds.ViewIds.edit_text);
        editText.setVisibility(View.VISIBLE);
        editText.setList(inputList);
        editText.setText(text);
        editText.setAlwaysShowAllItemList(true);

        editText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String content = s.toString();
                int max = maxBytes;
                // A maxBytes of zero or less falls back to a limit of 1024 bytes.
                if (max <= 0)
                    max = 1024;
                if (content.getBytes().length > max) {
                    // Length is measured in bytes of the default charset, so a multi-byte
                    // character counts more than once. Characters are dropped from the end until
                    // the prefix fits: with max 4 and "abcdef", j goes from 5 to 4, leaving
                    // "abcd".
                    int j = content.length() - 1;
                    String tmp = content.substring(0, j);
                    int n = tmp.getBytes().length;
                    while (n > max) {
                        tmp = content.substring(0, --j);
                        n = tmp.getBytes().length;
                    }
                    // Steps back one more char if the cut would leave a high surrogate without its
                    // low half, so no broken surrogate pair remains at the end.
                    if (j > 0 && Character.isHighSurrogate(content.charAt(j - 1)))
                        j--;
                    // Deleting from the Editable calls this watcher again. The shortened text then
                    // fits, so nothing more is removed.
                    s.delete(j, content.length());
                }
            }
        });

        final AlertDialog fileNameDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(ResourceIds.StringIds.confirm, null)
                .setNegativeButton(ResourceIds.StringIds.cancel, null)
                .setCancelable(false)
                .create();
        fileNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(final DialogInterface dialog) {
                AlertDialog btnDialog = (AlertDialog) dialog;
                btnDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        String fileName = editText.getText().toString();
                        // A null validator accepts any text. Otherwise a false result leaves the
                        // dialog open with its text intact for correction.
                        if (validator == null || validator.validate(fileName)) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        fileNameDialog.show();
    }

    public interface InputValidator {

        /**
         * 点击确定按钮时检测输入框的内容
         *
         * @param content 输入框中的内容
         * @return 是否退出弹窗
         */
        boolean validate(String content);
    }
}
