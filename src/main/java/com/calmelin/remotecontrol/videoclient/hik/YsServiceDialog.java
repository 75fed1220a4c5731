package com.calmelin.remotecontrol.videoclient.hik;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.quanma.smarthome.R;

/**
 * Asks the user to open the camera cloud service for a phone number. Confirm reports code 0 with
 * the number entered under "phone"; Cancel just closes.
 */
public class YsServiceDialog {
    public interface YsServiceListener {
        void onOpenYSService(int errorCode, String errorMessage, Bundle bundle);
    }

    public static void show(Activity activity, final YsServiceListener listener, String phone) {
        final EditText edit = new EditText(activity);
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        edit.setText(phone);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ys_service_title)
                .setMessage(R.string.ys_service_message)
                .setView(edit)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", edit.getText().toString().trim());
                    listener.onOpenYSService(0, "", bundle);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
