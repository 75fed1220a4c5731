package com.calmelin.remotecontrol.videoclient.hik;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.quanma.smarthome.R;

/**
 * Asks for the current camera's verify code when the camera cloud needs one. Confirm keeps the code
 * entered as that camera's code and reports 0 (play again); Cancel reports -1.
 */
public class SecureValidateDialog {
    public interface SecureValidateListener {
        void onSecureValidate(int resultCode);
    }

    public static void show(Activity activity, final HikYSClient client) {
        final EditText edit = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.secure_validate_title)
                .setMessage(R.string.secure_validate_message)
                .setView(edit)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    client.GetVideoData(client.mCurCamera).userPwd = edit.getText().toString().trim();
                    client.onSecureValidate(0);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> client.onSecureValidate(-1))
                .setCancelable(false)
                .show();
    }
}
