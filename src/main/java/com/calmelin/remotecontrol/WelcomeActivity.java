/*
 * Shows a splash screen with an advertisement image and a skip button, counts down three seconds,
 * then opens MainActivity and finishes. The countdown is a chain of Handler messages, each one
 * decrementing mTimerCount and posting the next a second later; startCount pauses the chain while
 * an update dialog is open. The first message is sent from onCreate when the needed permissions
 * are already granted, or from onRequestPermissionsResult after asking. Each resume also loads
 * saved communicator data through CommHelper, and an update check runs when its 24- or 4-hour
 * interval has passed.
 */
package com.calmelin.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.display.ScreenUtils;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.update.ApkDownloadTask;
import com.calmelin.update.SoftUpdater;
import com.calmelin.utils.PermissionManager;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.widget.dialog.DialogView;
import com.quanma.smarthome.R;

public class WelcomeActivity extends Activity {
    private final static String TAG = "WelcomeActivity";
    private final static boolean DEBUG = false;
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR  = 3600 * 1000;
    /**
     * Seconds left on the splash, shown as 3s when the screen opens.
     */
    private byte                  mTimerCount = 3;
    private boolean             isNotFirst ;
    private Handler mHandler;
    private ImageView mImageViewAd;
    private TextView mTxtSecond;
    /**
     * While false, countdown messages are consumed without posting the next one, so the chain
     * stops until something sends a new message.
     */
    private boolean startCount = true;

    private WebView mWebView;
    LinearLayout mLayoutSkip;
    private void initCommHelper(){
        CommHelper commhelper = CommHelper.getInstance();
        SharedPreferences settings = this.getSharedPreferences("ServerSetting", MODE_PRIVATE);
        // Server choice comes from the ServerSetting preferences, 0 when never saved, and is given
        // to init before anything is loaded.
        int server_select = settings.getInt("ServerSelect",0);
        commhelper.init(this,server_select);

        commhelper.loadNvTypes();
        commhelper.loadSubTypes();
        commhelper.loadAbTypes();
        commhelper.loadAlarms();
        commhelper.loadGwDataLinks();
        // The gateway, control and per-account lists load only when loadHostInfo returns true.
        if(commhelper.loadHostInfo()) {
            commhelper.loadGatewayList();
            commhelper.loadNvControlList();
            commhelper.loadMcmdCpList(commhelper.getAccountId());
            Log.d(TAG,"mcmd_size:" + commhelper.mcmdList.size());
            commhelper.loadAvCpList(commhelper.getAccountId());

            Log.d(TAG,"av _size:" + commhelper.avControls.size());
        }
        // Login state and keys are set only with a non-empty account string and a network type
        // other than 0.
        if (!TextUtils.isEmpty(commhelper.getAccountString()) && NetworkUtils.getNetworkType(this) != 0) {
            commhelper.runStatus = RunStatus.RUNSTATUS_LOGIN;
            commhelper.setConfigKeys(commhelper.getAccountKey(),commhelper.getAccountToken());
        }
    }
    private void loadLocalHtml(WebView webView,String url){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this), "android");
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    private void checkUpdate() {
        // 检测更新
        long checktime = (Long)PreferenceHelper.getPreference(0L,"PRE_CHECK_TIME",Long.class,this);
        String releasestr = getResources().getString(R.string.soft_flag);
        // Check interval in hours: 24 when soft_flag contains "release", otherwise 4.
        int checkHour = releasestr.contains("release") ? 24:4;
        // Checks once more time than the interval has passed; with the default 0 the first run
        // always checks. E.g. a release build last checked 25 hours ago: 90,000,000 ms exceeds
        // 86,400,000 ms, so it checks.
        if ((System.currentTimeMillis() - checktime) > (HOUR * checkHour)) {
            // The time is saved before the check runs, so a failed or ignored check still waits a
            // full interval.
            PreferenceHelper.putPreference(System.currentTimeMillis(),"PRE_CHECK_TIME",this);
            SoftUpdater softUpdater = new SoftUpdater(this);
            softUpdater.setListener(new SoftUpdater.UpdateListener() {
                @Override
                public void onUpdateAvailable(SoftUpdater.VersionInfo info) {
                    // Pauses the countdown so MainActivity does not open while the dialog is up.
                    startCount = false;
                    // Turns literal backslash-n and backslash-r sequences in the description into
                    // real line breaks.
                    String content = info.description.replace("\\n","\n").replace("\\r","\r");
                    DialogView dialogView = DialogView.getDialogView();
                    dialogView.setButton(getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
                        @Override
                        public void onClick2(View view) {
                            // Confirm starts the download and leaves the countdown paused.
                            ApkDownloadTask apkDownloadTask = new ApkDownloadTask(WelcomeActivity.this,info.downloadUrl);
                            apkDownloadTask.execute();
                        }
                    }
					, getString(R.string.cancel), new DialogView.OnDialogButtonListener() {
                        @Override
                        public void onClick2(View view) {
                        	startCount = true;
			    // Cancel restarts the countdown with an immediate message, which decrements right
			    // away, e.g. from 2s to 1s.
			    mHandler.sendEmptyMessage(0);
                            
                        }
                    });
                    dialogView.showDialog(WelcomeActivity.this,getString(R.string.new_version_available),content);
                }

                @Override
                public void onUpdateStatus(byte status, String message) {
                }
            });
            softUpdater.checkUpdate();
        }
    }

    /**
     * finish() takes the splash off the back stack, so back from MainActivity does not return
     * here.
     */
    private void startActivity() {
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setFullScreen(this, false);
        setContentView(R.layout.activity_welcome);

        mWebView =(WebView) findViewById(R.id.webview_welcome);
        mImageViewAd = (ImageView)findViewById(R.id.imageview_advertise);
        mLayoutSkip = (LinearLayout)findViewById(R.id.layout_skip);
        mLayoutSkip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Skip sets the count to 0 and replaces any pending tick with an immediate one;
                // the handler decrements to -1, which is not above 0, so MainActivity opens at
                // once. This only works while startCount is true.
                mTimerCount = 0;
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessage(0);
            }
        });
        mTxtSecond = (TextView)findViewById(R.id.txt_second);
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
            	if(startCount){
            	mTimerCount--;
                // From 3, the first two ticks show 2s and 1s, and the third reaches 0, shows 0s
                // and opens MainActivity.
                if (mTimerCount > 0) {
                    mTxtSecond.setText((int) mTimerCount + "s");
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    mTxtSecond.setText("0s");
                    startActivity();
                }
            	}
                return true;
            }
        });
        isNotFirst = true;
        if(!isNotFirst){
            loadLocalHtml(mWebView,"file:///android_asset/guide/index.html");
            mWebView.setVisibility(View.VISIBLE);
            mImageViewAd.setVisibility(View.GONE);
            mLayoutSkip.setVisibility(View.GONE);
        }else{
            String adPic;
            // Uses advertise.png under the app root dir when present; a missing file, a null
            // decode (turned into an exception so it shares the catch) or any other error falls
            // back to login_flash.
            String advertiseFile = PreferenceHelper.getRootDir(this) + "/advertise/advertise.png";
            if (PreferenceHelper.fileExists(advertiseFile)) {
                try {
                    adPic = advertiseFile;
                    Drawable pic = Drawable.createFromPath(adPic);
                    if (pic == null) throw new IllegalStateException();
                    mImageViewAd.setImageDrawable(pic);
                } catch (Exception e) {
                    e.printStackTrace();

                    mImageViewAd.setImageResource(R.drawable.login_flash);
                }
            } else {
                mImageViewAd.setImageResource(R.drawable.login_flash);
            }
            mTxtSecond.setText((int) mTimerCount + "s");
             mWebView.setVisibility(View.GONE);
            mImageViewAd.setVisibility(View.VISIBLE);
            mLayoutSkip.setVisibility(View.VISIBLE);
        }
        PermissionManager permissionManager = new PermissionManager(this);
        // Permissions are requested unless storage and camera are granted and, on Android P and
        // later, location as well.
        boolean bNeedRequest = true ;
        if((permissionManager.checkPermission(PermissionManager.PERMISSION_EXTERNAL_STORAGE)) &&
                (permissionManager.checkPermission(PermissionManager.PERMISSION_CAMERA)))
            bNeedRequest = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (permissionManager.checkPermission(PermissionManager.PERMISSION_LOCATION)
                    && bNeedRequest == false)
                bNeedRequest = false;
            else
                bNeedRequest = true;
        }
        if( bNeedRequest == true) {
            int requestCode = Build.VERSION.SDK_INT > 26 ? 19 : 3;
            permissionManager.requestPermission(requestCode);
        }else{
            // With everything granted, the first tick is posted a second from now; otherwise
            // onRequestPermissionsResult posts it.
            if((isNotFirst)){
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        // Called on every onCreate; the stored check time decides whether a check actually runs.
        checkUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // The countdown starts whatever grantResults holds, so a denied permission does not keep
        // the user on the splash; it does not start while an update dialog has paused it.
        if(!isNotFirst) {
            loadLocalHtml(mWebView,"file:///android_asset/guide/index.html");
        }else{
            if(startCount){
		mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so CommHelper is initialised again and its saved lists reloaded
        // each time the splash returns to the foreground.
        initCommHelper();
    }

    @Override
    protected void onDestroy() {
        // Drops pending ticks so a queued message cannot open MainActivity after this activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
