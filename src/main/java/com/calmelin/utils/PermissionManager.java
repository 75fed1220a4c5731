/*
 * Wraps runtime-permission handling for one Activity around a fixed list of seven permissions
 * grouped under five bit flags: storage (two entries), camera, microphone, phone state and
 * location (two entries). checkPermission tests one group, requestAllPermission asks for every
 * entry still missing, and requestPermission asks for the groups set in a mask, all with request
 * code 1. onRequestPermissionsResult is not an override, so it runs only when called with the
 * results; a denial there turns later requestAllPermission calls into no-ops. Below API 23 the
 * object acts as the ActivityCompat delegate, so any request shows a dialog that either closes the
 * Activity or opens the app's settings page.
 */
package com.calmelin.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager implements ActivityCompat.PermissionCompatDelegate {

    private String TAG = "PermissionManager";
    private Boolean DEBUG = true;

    /**
     * Order matters: checkPermission and requestPermission address entries by position, 0-1
     * storage, 2 camera, 3 audio, 4 phone state, 5-6 location.
     */
    private final String[] PermisssionList = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Union of the five group bits (0x01|0x02|0x04|0x08|0x10 = 0x1F); requestPermission accepts
     * it, but checkPermission treats it as unknown and returns false.
     */
    public static final byte PERMISSION_ALL = 0x1F;
    public static final byte PERMISSION_EXTERNAL_STORAGE = 0x01;
    public static final byte PERMISSION_CAMERA = 0x02;
    public static final byte PERMISSION_MICROPHONE = 0x04;
    public static final byte PERMISSION_PHONESTATE = 0x08;
    public static final byte PERMISSION_LOCATION = 0x10;

    /**
     * Cleared after a result with any denial; from then on requestAllPermission returns at once,
     * while requestPermission still asks.
     */
    public boolean isNeedCheck = true;
    Activity mActivity;

    public PermissionManager(Activity activity){

        mActivity = activity;

        // The delegate is set through a static setter and holds this Activity; from then on
        // ActivityCompat.requestPermissions is routed to requestPermissions below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ActivityCompat.setPermissionCompatDelegate(this);
        }
    }

    /**
     * Not cancelable, so the user must choose: Cancel finishes the Activity, Settings opens this
     * app's details screen and leaves the Activity running.
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(ResourceIds.StringIds.alert);
        builder.setMessage(ResourceIds.StringIds.permission_msg);

        builder.setNegativeButton(ResourceIds.StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        });

        builder.setPositiveButton(ResourceIds.StringIds.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });

        builder.setCancelable(false);

        builder.show();
    }

    // 启动应用的设置
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    /**
     * An empty array skips the loop and counts as all granted.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes a single group flag; a group counts as held only when each of its entries is granted
     * and shouldShowRequestPermissionRationale is false. A combined mask such as 0x12 falls to
     * default and returns false.
     */
    public boolean checkPermission(byte permission){
        boolean isHas = true;

        switch (permission){
            case PERMISSION_EXTERNAL_STORAGE:
                if (ContextCompat.checkSelfPermission(mActivity, PermisssionList[0]) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PermisssionList[0])) {
                    isHas = false;
                }else if(ContextCompat.checkSelfPermission(mActivity, PermisssionList[1]) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PermisssionList[1])){
                    isHas = false;
                }
                break;
            case PERMISSION_CAMERA:
                if (ContextCompat.checkSelfPermission(mActivity, PermisssionList[2]) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PermisssionList[2])) {
                    isHas = false;
                }
                break;
            case PERMISSION_MICROPHONE:
                if (ContextCompat.checkSelfPermission(mActivity, PermisssionList[3]) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PermisssionList[3])) {
                    isHas = false;
                }
                break;
            case PERMISSION_PHONESTATE:
                if (ContextCompat.checkSelfPermission(mActivity, PermisssionList[4]) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PermisssionList[4])) {
                    isHas = false;
                }
                break;
            // Both location entries must pass; either one failing sets the result to false.
            case PERMISSION_LOCATION:
                if (ContextCompat.checkSelfPermission(mActivity, PermisssionList[5]) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PermisssionList[5])) {
                    isHas = false;
                }

                if (ContextCompat.checkSelfPermission(mActivity, PermisssionList[6]) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PermisssionList[6])) {
                    isHas = false;
                }
                break;
            default:
                isHas = false;
                break;

        }

        return isHas;
    }

    /**
     * Returning false lets ActivityCompat carry on with its usual result handling.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * requestCode and permissions are ignored; any non-granted entry returns false and disables
     * requestAllPermission.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(!verifyPermissions(grantResults)){
            isNeedCheck = false;
            return false;
        }

        return true;
    }

    public void requestAllPermission(){
        if(!isNeedCheck){
            return;
        }

        // Only entries not granted or flagged for a rationale are collected; if none are, no
        // system request is made.
        List<String> needRequestPermisssionList = new ArrayList<>();
        for (String permisssion : PermisssionList) {
            if (ContextCompat.checkSelfPermission(mActivity, permisssion) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permisssion)) {
                needRequestPermisssionList.add(permisssion);
            }
        }

        if(needRequestPermisssionList.size() > 0){
            // Request code 1 is shared with requestPermission, so results from the two cannot be
            // told apart by code.
            ActivityCompat.requestPermissions(mActivity, needRequestPermisssionList.toArray(new String[needRequestPermisssionList.size()]), 1);
        }

    }

    /**
     * Example: p = PERMISSION_CAMERA | PERMISSION_LOCATION = 0x12 requests CAMERA,
     * ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION. Entries already granted are not filtered
     * out here, and isNeedCheck is not consulted.
     */
    public void requestPermission(int p){
        List<String> needRequestPermisssionList = new ArrayList<>();
        if((p & PERMISSION_EXTERNAL_STORAGE) > 0 ){
            needRequestPermisssionList.add(PermisssionList[0]);
            needRequestPermisssionList.add(PermisssionList[1]);
        }
        if((p & PERMISSION_CAMERA) > 0 ){ needRequestPermisssionList.add(PermisssionList[2]); }
        if((p & PERMISSION_MICROPHONE) > 0 ){ needRequestPermisssionList.add(PermisssionList[3]); }
        if((p & PERMISSION_PHONESTATE) > 0 ){ needRequestPermisssionList.add(PermisssionList[4]); }
        if((p & PERMISSION_LOCATION) > 0 ){
            needRequestPermisssionList.add(PermisssionList[5]);
            needRequestPermisssionList.add(PermisssionList[6]);
        }

        if(needRequestPermisssionList.size() > 0){
            ActivityCompat.requestPermissions(
                    mActivity,
                    needRequestPermisssionList.toArray(new String[needRequestPermisssionList.size()]),
                    1);
        }
    }

    /**
     * Returning true tells ActivityCompat the request was handled, so no system prompt appears and
     * the dialog is shown instead. This is reached only when the constructor registered the
     * delegate.
     */
    @Override
    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        showMissingPermissionDialog();

        return true;
    }

}
