/* Stand-in for the camera cloud SDK's device record (com.videogo): one camera, PTZ, half-duplex talk,
 * encrypted when it has a verify code. */
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.Collections;
import java.util.List;

public class EZDeviceInfo {
    private final String mSerial;
    /** The code a player must be given for an encrypted device; null when not encrypted. */
    public final String verifyCode;
    private final List<EZCameraInfo> mCameras;
    private int mDefence;

    public EZDeviceInfo(String serial, String verifyCode) {
        mSerial = serial;
        this.verifyCode = verifyCode;
        mCameras = Collections.singletonList(new EZCameraInfo(serial, 1));
    }

    public String getDeviceSerial() {
        return mSerial;
    }

    public int getCameraNum() {
        return mCameras.size();
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return mCameras;
    }

    public boolean isSupportZoom() {
        return false;
    }

    public boolean isSupportPTZ() {
        return true;
    }

    public EZConstants.EZTalkbackCapability isSupportTalk() {
        return EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex;
    }

    public int getIsEncrypt() {
        return verifyCode == null ? 0 : 1;
    }

    public int getDefence() {
        return mDefence;
    }

    public void setDefence(int defence) {
        mDefence = defence;
    }
}
