/* Stand-in for the camera cloud SDK's player (com.videogo): posts to its Handler what a player reports
 * (102 play success, 103 play failed with an ErrorInfo: 120005 when an encrypted device is given no verify code,
 * 112 wrong verify code, 133 stopped), records sound
 * and talk calls, captures a plain bitmap and writes a recording file. */
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EZPlayer {
    private final String mSerial;
    private final int mCameraNo;
    private String mVerifyCode;
    private Handler mHandler;
    private boolean mPlaying;

    EZPlayer(String serial, int cameraNo) {
        mSerial = serial;
        mCameraNo = cameraNo;
    }

    public void setPlayVerifyCode(String code) {
        mVerifyCode = code;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Ignores the holder, so nothing is ever drawn; the real player renders the live stream onto
     * this surface.
     */
    public void setSurfaceHold(SurfaceHolder holder) {}

    public boolean startRealPlay() {
        try {
            EZDeviceInfo d = EZOpenSDK.getInstance().device(mSerial);
            if (d.verifyCode != null && mVerifyCode == null) throw new BaseException(120005);
            if (d.verifyCode != null && !d.verifyCode.equals(mVerifyCode)) {
                post(112, null);
                return false;
            }
            mPlaying = true;
            post(102, null);
        } catch (BaseException e) {
            post(103, e.getObject());
        }
        return mPlaying;
    }

    public boolean stopRealPlay() {
        mPlaying = false;
        post(133, null);
        return true;
    }

    public boolean openSound() {
        EZOpenSDK.getInstance().record("openSound", mSerial, mCameraNo);
        return true;
    }

    public boolean closeSound() {
        EZOpenSDK.getInstance().record("closeSound", mSerial, mCameraNo);
        return true;
    }

    public void setVoiceTalkStatus(boolean talk) {
        EZOpenSDK.getInstance().record("setVoiceTalkStatus", mSerial, mCameraNo, talk);
    }

    public boolean startVoiceTalk() {
        EZOpenSDK.getInstance().record("startVoiceTalk", mSerial, mCameraNo);
        return true;
    }

    public boolean stopVoiceTalk() {
        EZOpenSDK.getInstance().record("stopVoiceTalk", mSerial, mCameraNo);
        return true;
    }

    public boolean startLocalRecordWithFile(String path) {
        if (!mPlaying) return false;
        File f = new File(path);
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes one text line, not the video that the real player records into this file.
            out.write(("record " + mSerial + " " + mCameraNo + "\n").getBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true with nothing to finish, where the real player stops the recording and closes
     * its file.
     */
    public boolean stopLocalRecord() {
        return true;
    }

    public Bitmap capturePicture() {
        if (!mPlaying) return null;
        Bitmap bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.DKGRAY);
        return bmp;
    }

    private void post(int what, Object obj) {
        if (mHandler != null) mHandler.obtainMessage(what, obj).sendToTarget();
    }
}
