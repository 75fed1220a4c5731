/* Stand-in for the camera cloud SDK (com.videogo): the account's cameras come from the system property
 * "videogo.devices" ("serial" or "serial:verifyCode", comma separated); server calls need an access token and
 * a listed serial, else they throw BaseException; PTZ, level, flip, defence, sound and talk calls are recorded. */
package com.videogo.openapi;

import android.app.Application;
import android.text.TextUtils;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EZOpenSDK {
    private static final EZOpenSDK sInstance = new EZOpenSDK();
    /** Calls that change a camera, in order, e.g. "controlPTZ D1 1 EZPTZCommandLeft EZPTZActionSTART 1". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private List<EZDeviceInfo> mDevices;
    private String mToken;

    /**
     * Does nothing in this stub; the real SDK turns its own log output on or off with this switch.
     */
    public static void showSDKLog(boolean show) {}

    /**
     * Does nothing in this stub; the real SDK turns its P2P connection mode on or off.
     */
    public static void enableP2P(boolean enable) {}

    /**
     * Ignores all three arguments and returns true without setting anything up, where the real SDK
     * initialises itself with the app key and can report failure.
     */
    public static boolean initLib(Application app, String appKey, String apiUrl) {
        return true;
    }

    public static EZOpenSDK getInstance() {
        return sInstance;
    }

    public void logout() {
        mToken = null;
    }

    public void setAccessToken(String token) {
        mToken = token;
    }

    public String getEZAccessToken() {
        return mToken;
    }

    public EZPlayer createPlayer(String serial, int cameraNo) {
        return new EZPlayer(serial, cameraNo);
    }

    public List<EZDeviceInfo> getDeviceList(int page, int size) {
        List<EZDeviceInfo> all = devices();
        int from = Math.min(page * size, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + size, all.size())));
    }

    public boolean deleteDevice(String serial) {
        return devices().remove(device(serial));
    }

    public boolean setDefence(String serial, EZConstants.EZDefenceStatus status) {
        device(serial).setDefence(status == EZConstants.EZDefenceStatus.EZDefence_IPC_OPEN ? 1 : 0);
        record("setDefence", serial, status);
        return true;
    }

    public void setVideoLevel(String serial, int cameraNo, int level) {
        device(serial);
        record("setVideoLevel", serial, cameraNo, level);
    }

    public void controlPTZ(String serial, int cameraNo, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, int speed) {
        device(serial);
        record("controlPTZ", serial, cameraNo, command, action, speed);
    }

    public void controlVideoFlip(String serial, int cameraNo, EZConstants.EZPTZDisplayCommand command) {
        device(serial);
        record("controlVideoFlip", serial, cameraNo, command);
    }

    void record(Object... call) {
        calls.add(TextUtils.join(" ", call));
    }

    private List<EZDeviceInfo> devices() {
        if (TextUtils.isEmpty(mToken)) throw new BaseException(110002);
        if (mDevices == null) {
            mDevices = new ArrayList<>();
            for (String d : System.getProperty("videogo.devices", "").split(","))
                if (!d.isEmpty()) mDevices.add(new EZDeviceInfo(d.split(":")[0], d.indexOf(':') > 0 ? d.substring(d.indexOf(':') + 1) : null));
        }
        return mDevices;
    }

    EZDeviceInfo device(String serial) {
        for (EZDeviceInfo d : devices())
            if (d.getDeviceSerial().equals(serial)) return d;
        throw new BaseException(102003);
    }
}
