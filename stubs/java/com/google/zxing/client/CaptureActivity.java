/* Stand-in for the QR scanner library's camera screen (com.google.zxing.client.CaptureActivity): no camera;
 * when resumed, a code in the system property "zxing.scan" is handed to dealDecode as if the camera had read
 * it, with its QR image; the beep is the system click sound. */
package com.google.zxing.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.SurfaceView;

import com.google.zxing.b;
import com.google.zxing.core.g;

public abstract class CaptureActivity extends Activity {
    protected CameraManager cameraManager;

    public abstract SurfaceView getSurfaceView();

    public abstract void dealDecode(g rawResult, Bitmap barcode, float scaleFactor);

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager();
        final String code = System.getProperty("zxing.scan");
        if (code != null) getWindow().getDecorView().post(() -> dealDecode(new g(code), b.a(code, 200, 200), 1f));
    }

    @Override
    protected void onPause() {
        cameraManager = null;
        super.onPause();
    }

    public void playBeepSoundAndVibrate(boolean beep, boolean vibrate) {
        if (beep) ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
        if (vibrate) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200L);
    }
}
