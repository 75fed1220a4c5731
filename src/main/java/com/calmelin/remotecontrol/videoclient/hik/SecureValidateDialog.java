package com.calmelin.remotecontrol.videoclient.hik;

import android.app.Activity;
import android.app.AlertDialog;

import com.quanma.smarthome.R;

/**
 * Tells the user the camera cloud asks for a security check. Confirm reports 0 (check again and
 * play), Cancel reports -1.
 */
public class SecureValidateDialog {
    public interface SecureValidateListener {
        void onSecureValidate(int resultCode);
    }

    public static void show(Activity activity, final SecureValidateListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.secure_validate_title)
                .setMessage(R.string.secure_validate_message)
                .setPositiveButton(R.string.confirm, (dialog, which) -> listener.onSecureValidate(0))
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onSecureValidate(-1))
                .setCancelable(false)
                .show();
    }
}
