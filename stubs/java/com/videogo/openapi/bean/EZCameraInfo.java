/* Stand-in for the camera cloud SDK's camera record (com.videogo): serial, channel number and video level. */
package com.videogo.openapi.bean;

public class EZCameraInfo {
    private final String mSerial;
    private final int mCameraNo;
    private int mVideoLevel;

    public EZCameraInfo(String serial, int cameraNo) {
        mSerial = serial;
        mCameraNo = cameraNo;
    }

    public String getDeviceSerial() {
        return mSerial;
    }

    public int getCameraNo() {
        return mCameraNo;
    }

    public void setVideoLevel(int level) {
        mVideoLevel = level;
    }
}
