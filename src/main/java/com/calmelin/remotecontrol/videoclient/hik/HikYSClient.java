/*
 * Wraps the EZOpenSDK camera library for an app that tracks up to 32 cameras, each held in a
 * VideoData slot found by its serial string. A camera is first registered with StartVideo.
 * GetCameraInfoList then makes sure an access token exists for mYs7Account and runs
 * DeviceListTask, which attaches device and camera info to the matching slots and marks them
 * ready. StartVideoLiveStream drives one shared EZPlayer onto the surface given to setSurfaceView.
 * The player reports back through handleMessage, which updates the slot of the camera chosen with
 * SetCurCame. PTZ, zoom, audio, talk, recording, capture and defence calls each look up a slot by
 * serial and act through that player or the SDK, with server calls moved onto worker threads or
 * AsyncTasks.
 */
package com.calmelin.remotecontrol.videoclient.hik;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calmelin.display.BitmapCache;
import com.calmelin.remotecontrol.videoclient.VideoStateListener;
import com.calmelin.remotecontrol.videoclient.WaitDialog;
import com.calmelin.communicator.AppCredentials;
import com.calmelin.remotecontrol.videoclient.hik.token.AccessTokenFetcher;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.quanma.smarthome.R;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.SDCardUtil;
import com.videogo.util.Utils;
import com.videogo.widget.CustomRect;
import com.videogo.widget.CustomTouchListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The client is its own Handler callback for player messages and its own surface callback for the
 * draw target. It also listens to the service dialog and the verify-code dialog, so their results
 * come back into onOpenYSService and onSecureValidate.
 */
public class HikYSClient implements Handler.Callback, SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
        YsServiceDialog.YsServiceListener, SecureValidateDialog.SecureValidateListener	
{
    private final String TAG = "HikClient";
    /**
     * Gates the extra gesture and message logging below; the plain Log.d calls are not affected.
     */
    private final boolean DEBUG = true;
    
    /**
     * Turns pinch and drag gestures on the video into zoom commands for the camera in mCurCamera,
     * and reports whether a gesture is allowed at all.
     */
    private  CustomTouchListener mRealPlayTouchListener;
    /**
     * Singleton that holds the screen size and navigation bar height set in the constructor;
     * setRealPlaySvLayout reads the size back to bound the touch listener.
     */
    private  LocalInfo mLocalInfo = null;
    private  SurfaceView mRealPlaySv = null;
    private  SurfaceHolder mRealPlaySh = null;
    /**
     * One player is shared by all slots. StartVideoLiveStream creates it only when none exists,
     * and StopVideoLiveStream drops it, so a stream must be stopped before another camera is
     * started.
     */
    private EZPlayer mEZPlayer = null;          

    /** Config parameter **/
    int DEFAULT_IPCMA_NUM = 32;
    
    /** global **/
    Activity mActivity = null;
    /**
     * Per-camera slot. Status moves to 1 when DeviceListTask attaches server info, to 3 on the
     * play-success message, to 4 on stop and to 2 on the password-error messages.
     */
    public class VideoData
    {
        public String userName = null;
        public String deviceSerial = null; //camera序列号 unique
        public String userPwd = null; //login password or device verify code
        public String camName = null;
        /**
         * Built from mActivity, so a VideoData can only be made after the constructor has set it.
         * The text is what the delegate shows as the camera's state and is overwritten on each
         * status change.
         */
        public String hint = new String(mActivity.getString(R.string.video_unknowndevice));
        public int videoStatus = 0; //0 not init  1 online  2 password error  3 started playing  4 stoped
        /**
         * Stays -1 until SetResolution stores a level for this camera; GetResolution hands back -1
         * for unknown serials as well.
         */
        public int resolution = -1;
        public boolean audioOn = false;
        public boolean talkOn = false;
        public boolean recordOn = false; // 录像
        /**
         * Passed in by StartVideo and only stored; GetCurAvID returns it, or -1 when the serial is
         * unknown.
         */
        public  byte avId = -1;

        /**
         * Both are null until DeviceListTask finds this serial in the server list. Most actions
         * refuse to run while they are null, so a camera cannot play before a successful listing.
         */
        EZDeviceInfo deviceInfo = null;
        EZCameraInfo cameraInfo = null;

        public VideoData(String username, String serial, String pwd)
        {
            userName = username;
            deviceSerial = serial;
            userPwd = pwd;
        }
        public String getSerial()
        {
            return deviceSerial;
        }
    }
    /**
     * Slots are filled from index 0 upward by StartVideo. Lookups stop at the first empty slot, so
     * the used slots must stay a packed prefix; nothing here empties a single slot, only
     * StopAllVideo clears them all.
     */
    public VideoData[] mVideoData;
    public int mVideoNum = 0; // current ipca num

    /**
     * Account for which access tokens are fetched and against which the service dialog result is
     * checked; set by SetCammYs7Account or by StartVideo.
     */
    public String mYs7Account = "";
    Handler mHandler = null;
    /**
     * 0 means no zoom command is running; otherwise it holds the pinch span that started the
     * current zoom, and its side of 1.01 tells zoom-in from zoom-out.
     */
    float mZoomScale = 0.0f;
    /**
     * Serial of the camera whose surface, gestures and player messages this client handles; each
     * callback looks its slot up again, so an unset or unknown value makes them return early.
     */
    String mCurCamera = null;
    public VideoStateListener delegate;

    /**
     * Needs an Activity with a window, because the display metrics and the screen title are read
     * at once.
     */
    public HikYSClient(final Activity act)
    {
    	Log.d(TAG, "av _1 new HikYSClient");
        mActivity = act;

        mVideoData = new VideoData[DEFAULT_IPCMA_NUM];
        mVideoNum = 0;
        
        Log.d(TAG, "av _1 new HikYSClient: "+act.getTitle().toString());

        // The metrics fill in the screen size that the touch listener later uses as its zoom
        // bounds.
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);

        mLocalInfo	= LocalInfo.getInstance();
        Log.d(TAG, "av_2");
        if(mLocalInfo != null)
        {
            mLocalInfo.setScreenWidthHeight(dm.widthPixels, dm.heightPixels);
            float fKLevel = mActivity.getResources().getDisplayMetrics().density;
            // Rounds 25 density-independent pixels up to whole pixels; for example a density of
            // 2.75 gives ceil(68.75) = 69, and a density of 3.0 gives 75.
            int cBank = (int)Math.ceil(25 * fKLevel);
            mLocalInfo.setNavigationBarHeight(cBank);	
            Log.d(TAG, "av_3");
        }
        // A Handler made without a Looper argument binds to the looper of the thread building this
        // client. handleMessage, the posted restarts and mDelayRunable therefore run on that
        // thread.
        mHandler = new Handler(this);
        Log.d(TAG, "av_4");
        
        mRealPlayTouchListener = new CustomTouchListener() {
            @Override
            public void onZoom(float mCurrentSpan) {
            	Log.d(TAG, "av_a");
                // Each gesture callback resolves mCurCamera at the moment of the gesture, so
                // zooming follows whichever camera was selected last.
                int index = GetIndexOfCam(mCurCamera);
                if(index == -1) 
                {
                    return ;
                }
                
                if (DEBUG) {
                    Log.d(TAG, "onZoom:" + mCurrentSpan);
                }

                // The camera's own zoom is used only when a player exists and the server info says
                // the device can zoom.
                if (mEZPlayer != null && mVideoData[index].deviceInfo != null && mVideoData[index].deviceInfo.isSupportZoom()) {
                    startZoom(mCurrentSpan,mCurCamera);
                }
            }

            @Override
            public void onDrag(int state, float dX, float dY) {
            	Log.d(TAG, "av_c");
                int index = GetIndexOfCam(mCurCamera);
                if(index == -1) 
                {
                    return ;
                }
                
                if (DEBUG) {
                    Log.d(TAG, "onDrag:" + state);
                }

            }

            @Override
            public void onZoomChange(float mCurrentSpan, CustomRect oRect, CustomRect currentRect) {
            	Log.d(TAG, "av_b");
                int index = GetIndexOfCam(mCurCamera);
                if(index == -1) 
                {
                    return ;
                }
                
                if (DEBUG) {
                    Log.d(TAG, "onZoomChange:" + mCurrentSpan);
                }

                if (mEZPlayer != null &&  mVideoData[index].deviceInfo != null && mVideoData[index].deviceInfo.isSupportZoom()) {
                } else {
                    if (mVideoData[index].videoStatus == 3 && mCurrentSpan > 1.0f) {
                        int camZoomState = 0;
                        if(mCurrentSpan >= 1.1f) {
                            camZoomState = 1;
                        } else if(mCurrentSpan < 1.1f) {
                            camZoomState = -1;
                        }
                        if(mCurrentSpan == 1.1f) {
                            camZoomState = 0;
                        }
                    }

                }

            }

            @Override
            public boolean canDrag(int state) {
                Log.d(TAG, "av_9");
                int index = GetIndexOfCam(mCurCamera);
                if(index == -1) 
                {                	
                    return false;
                }
                
                if(mEZPlayer != null && mVideoData[index].deviceInfo != null) {
                    if(state == 0 ||
                            state == 1) {
                        if(mVideoData[index].deviceInfo.isSupportPTZ()) {
                            return true;
                        }
                    } else if(state == 2 ||
                            state == 3) {
                        if(mVideoData[index].deviceInfo.isSupportPTZ()) {
                            return true;
                        }

                    }
                    return false;
                }
                return false;
            }

            @Override
            public boolean canZoom(float cMinSpan) {
            	Log.d(TAG, "av_8");
                int index = GetIndexOfCam(mCurCamera);
                if(index == -1) 
                {
                    return false;
                }                
                // Zoom gestures are accepted only while the current camera is playing (status 3).
                return (mVideoData[index].videoStatus == 3);
            }

            @Override
            public void onSingleClick() {

            }

            @Override
            public void onDoubleClick(MotionEvent event) {
            }

            // Ends any lens zoom that onZoom started, so the camera does not keep zooming after
            // the fingers lift.
            @Override
            public void onEnd(int state) {
            	Log.d(TAG, "av_d");
                int index = GetIndexOfCam(mCurCamera);
                if(index == -1) 
                {
                    return ;
                }
                if (DEBUG) {
                    Log.d(TAG, "onEnd:" + state);
                }
                EZPlayer player = mEZPlayer;

                if(mEZPlayer != null && mVideoData[index].deviceInfo != null && mVideoData[index].deviceInfo.isSupportZoom()) {
                    stopZoom(mCurCamera);
                }
            }
        };
        Log.d(TAG, "av_5");
        // Gives the touch listener its scale bounds from the screen size stored above.
        setRealPlaySvLayout(mCurCamera);        
        Log.d(TAG, "av_6  "+mCurCamera);
    }
    
    /**
     * The view the live stream draws on: this client hears its surface being created and destroyed.
     */
    public void setSurfaceView(SurfaceView surfaceView)
    {
        // Must be called before playback. Registering this client as the holder's callback is what
        // lets surfaceCreated hand the holder to the player.
        mRealPlaySv = surfaceView;
        mRealPlaySv.getHolder().addCallback(this);
    }

    /** Calling before the begining and after the end **/
    public static void InitLib(Application app)
    {
    	// Call once with the Application before any other use of the SDK. The key comes from
    	// AppCredentials, and P2P is turned off.
    	EZOpenSDK.showSDKLog(true);
        EZOpenSDK.enableP2P(false);
        EZOpenSDK.initLib(app, AppCredentials.appKey, "");
    }
    public static void DeInitLib(Context c)
    {
        // The logout runs on a new thread, so this returns at once and does not wait for it to
        // finish.
        new Thread()
        {
            @Override
            public void run()
            {
                EZOpenSDK.getInstance().logout();
            }
        }.start();
    }
    
    /**
     * Scans slots until the serial matches or an empty slot is met. For example, with slots A, B
     * and then an empty slot, "B" gives 1 and "C" gives -1. If all 32 slots are filled and none
     * matches, the loop ends at 32 and -1 is returned.
     */
    private int GetIndexOfCam(String did)
    {
        int i;
        for(i=0; i<DEFAULT_IPCMA_NUM; i++)
        {
            if(mVideoData[i] == null || mVideoData[i].getSerial() == null )
            {
                i = -1;
                break;
            }
            if(mVideoData[i].getSerial().equals(did)) break;
        }
        if(i >= DEFAULT_IPCMA_NUM)  return -1;
        return i;
    }
    /**
     * Returns the first empty slot, where StartVideo adds the next camera, or -1 once all 32 slots
     * are in use.
     */
    private int GetLastIndexOfCam()
    {
        int i;
        for(i=0;i<DEFAULT_IPCMA_NUM;i++)
        {
            if(mVideoData[i] == null || mVideoData[i].getSerial() == null ) break;            
        }
        if(i >= DEFAULT_IPCMA_NUM) return -1;
        return i;
    }
    public int GetResolution(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return -1;
        }
        return mVideoData[index].resolution;
    }
    public byte GetCurAvID(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {        	
            return -1;
        }
        return mVideoData[index].avId;
    }
    public void SetCurCame(String did)
    {
        mCurCamera = did;
    }
    public void SetCamNum(int num)
    {
        mVideoNum = num;
    }
    public void SetCammYs7Account(String phone)
    {
        mYs7Account = phone;
    }
    public String GetCamHint(String did)
    {
        int index = GetIndexOfCam(did);
        
        if(index == -1) 
        {        	
            return "";
        }
        return mVideoData[index].hint;
    }
    public void SetCamHint(String did, String hint)
    {
        int index = GetIndexOfCam(did);
        
        if(index == -1) 
        {        	
            return;
        }
        
        mVideoData[index].hint = hint;
    }
    /**
     * Only registers a camera and does not start playback. It returns true when a new slot was
     * filled, and false when the serial is already known or no slot is free.
     */
    public boolean StartVideo(String name, byte avId, String did, String username, String password)
    {
        int index = GetIndexOfCam(did);
        if(index == -1)  //不存在 需要添加
        {
            /** Add Camera Primary parameters**/
            index = GetLastIndexOfCam();
            if(index < 0) 
            {
                return false;
            }
            
            Log.d(TAG, "av StartVideo: index: "+index );
            mVideoData[index] = new VideoData(username, did, password);
            mVideoData[index].camName = name;
            mVideoData[index].avId = avId;
            // When CommonUtils.getCharType reports 0 for the user name, that name also becomes the
            // account used for token fetching.
            if(CommonUtils.getCharType(username) == 0) {
                mYs7Account=username;
            }
            return true;
        }
        return false;
    }
    public String GetUserName(String did)
    {      
        int index = GetIndexOfCam(did);
        
        if(index == -1) 
        {
            return "";
        }
        return mVideoData[index].userName;
    }
    public String GetCamName(String did)
    {
        int index = GetIndexOfCam(did);
        
        if(index == -1) 
        {
            return "";
        }
        return mVideoData[index].camName;
    }
    public String GetUserPwd(String did)
    {      
        int index = GetIndexOfCam(did);
        
        if(index == -1) 
        {        	
            return "";
        }
        return mVideoData[index].userPwd;
    }
    public VideoData GetVideoData(String did)
    {
        int index = GetIndexOfCam(did);
        
        if(index == -1) 
        {        	
            return  null;
        }
        return mVideoData[index];
    }
    public VideoData[] GetVideoDataArray()
    {
        return mVideoData;
    }
    /**
     * Needs the server info from DeviceListTask and a status other than 3. It returns true once
     * playback has been asked for; the actual outcome arrives later as a player message in
     * handleMessage.
     */
    public boolean StartVideoLiveStream(String did)
    {
    	Log.d(TAG, "av StartVideoLiveStream  did: "+did);

        int index = GetIndexOfCam(did);
        if(index == -1)
        {
            return false;
        }
        EZCameraInfo cameraInf = mVideoData[index].cameraInfo;

        Log.d(TAG, "av s_2_2    STATUS_PLAY[3] == mVideoStatus: "+mVideoData[index].videoStatus);
        // A missing cameraInfo means the device list has not matched this serial yet, and status 3
        // means it is already playing. Either case refuses, so a double start is ignored.
        if(cameraInf == null
                || mVideoData[index].videoStatus == 3)
        {
        	Log.d(TAG, "av StartVideoLiveStream failed:" + (cameraInf == null) +",did:"+ did);
            return false;
        }
        if(!ConnectionDetector.isNetworkAvailable(mActivity)) 
        {
            return false;
        }
        // Status 1 marks the start as in progress, which isVideoOn already counts as on and which
        // handlePasswordError treats as started.
        mVideoData[index].videoStatus = 1;

        if (mEZPlayer == null)
        {
            mEZPlayer = EZOpenSDK.getInstance().createPlayer(cameraInf.getDeviceSerial(), cameraInf.getCameraNo());
        }

        if(mEZPlayer == null) 
        {
            return false;
        }

        EZDeviceInfo deviceInfo = mVideoData[index].deviceInfo;
        if(deviceInfo == null) 
        {
            return false;
        }
        // The verify code is set only for an encrypted device and only when the stored password is
        // exactly 6 characters long; any other length plays without a code.
        if ( deviceInfo.getIsEncrypt() == 1 && mVideoData[index].userPwd != null) 
        {
            if(mVideoData[index].userPwd.length() == 6)
            {
                mEZPlayer.setPlayVerifyCode(mVideoData[index].userPwd);
            }
        }

        mEZPlayer.setHandler(mHandler);
        // The holder is null if the surface does not exist yet. surfaceCreated then passes the
        // holder to the player once it appears.
        mEZPlayer.setSurfaceHold(mRealPlaySh);
        mEZPlayer.startRealPlay();        
        if(mLocalInfo != null)
        {
        	Log.d(TAG, "av s_H");
        }
        // View changes must happen on the UI thread. A transparent background lets the video show
        // through, and the stop path sets the background back to black.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {            	
            	Log.d(TAG, "av s_L");
                mRealPlaySv.setBackgroundColor(Color.TRANSPARENT);
                Log.d(TAG, "av s_M");
            }
        });

        return true ;
    }
    /**
     * Status becomes 4 before the player check, so a camera without a player is still marked
     * stopped.
     */
    public boolean StopVideoLiveStream(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        mVideoData[index].videoStatus = 4;
        if(mEZPlayer == null) 
        {
            return false;
        }
        Log.d(TAG, "StopVideoLiveStream");
        // Recording is ended before the player stops, so a running local recording is closed
        // first.
        StopRecord(did);
        mEZPlayer.stopRealPlay();
        // Dropping the player makes the next StartVideoLiveStream create a fresh one for its
        // camera.
        mEZPlayer = null;       
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRealPlaySv.setBackgroundColor(Color.BLACK);
            }
        });       
        return false;

    }
    /**
     * Runs the stop path for every registered serial; the slots themselves stay in place.
     */
    public void StopAllVideoCnnt()
    {
        for(int i=0; i<DEFAULT_IPCMA_NUM; i++)
        {
            if(mVideoData[i] == null || mVideoData[i].getSerial() == null )
            {
                continue;
            }
            StopVideoLiveStream(mVideoData[i].getSerial());            
        }        
    }
    /**
     * Empties every slot without touching the player, so streams should be stopped with
     * StopAllVideoCnnt first.
     */
    public void StopAllVideo()
    {
        for(int i=0;i<DEFAULT_IPCMA_NUM;i++)
        {
            mVideoData[i] = null;
        }
    }
    public void StartAllVideoCnnt()
    {

    }
    /**
     * Returns 3 when the serial is unknown or has no server info yet, and 0 for status 1, 3 or 4.
     * It returns 2 for any other status, which includes status 0 and status 2.
     */
    public byte isOnLine(String did)
    {
    	Log.d(TAG, "av_g");
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return 3;
        }
        if(mVideoData[index].cameraInfo == null){ 
            return 3;
        }
        if(mVideoData[index].videoStatus == 1 || mVideoData[index].videoStatus == 4 || mVideoData[index].videoStatus == 3) 
        {
            return  0;
        }
        else if(mVideoData[index].videoStatus == 2){
            return 2;
        }
        return 2;
    }
    public boolean isVideoOn(String did)
    {
    	Log.d(TAG, "av_h");
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }       
        // A start that is still in progress (status 1) already counts as on.
        return (mVideoData[index].videoStatus == 3 || mVideoData[index].videoStatus == 1);
    }
    /**
     * Pushes the camera's online, playing and hint state to the delegate. It does not change
     * mCurCamera.
     */
    public void SwitchToCam(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return;
        }
        if(delegate != null)
        {
            delegate.UpdateVideState(did, isOnLine(did)==0, isVideoOn(did), mVideoData[index].hint);
        }
    }
    /**
     * Only acts while a player exists. A toast is shown when the network is missing, and the
     * chosen level is stored in the slot before the server call is made.
     */
    public void SetResolution(byte level, String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return ;
        }
        if(mVideoData[index].cameraInfo == null) 
        {
            return ;
        }
        if(!ConnectionDetector.isNetworkAvailable(mActivity)) 
        {
            Utils.showToast(mActivity, R.string.realplay_set_fail_network);
            return;
        }

        if (mEZPlayer != null) {
            mVideoData[index].resolution = level;
            // The server call runs off the UI thread; the stop and restart are posted to mHandler.
            // The stream is restarted 500 ms after stopping so the new level takes effect; a
            // BaseException skips the restart.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EZCameraInfo camera = mVideoData[index].cameraInfo;
                    EZConstants.EZVideoLevel videoLevel = null;
                    // 0 maps to HD, 1 to balanced and 2 to fluent; any other level falls back to
                    // balanced.
                    switch (level)
                    {
                        case 0: videoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;break;
                        case 1: videoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED;break;
                        case 2: videoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;break;
                        default: videoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED;break;
                    }
                    try {
                        if (camera != null) {
                        	Log.d(TAG, "SetResolution:" + level + " ok");
                            EZOpenSDK.getInstance().setVideoLevel(camera.getDeviceSerial(), camera.getCameraNo(), videoLevel.getVideoLevel());
                            camera.setVideoLevel(videoLevel.getVideoLevel());   
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                StopVideoLiveStream(did);
                            }
                        });
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FileLogger.log(TAG, "av StartVideoLiveStream _5");
                                StartVideoLiveStream(did);
                            }
                        }, 500);
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }    
    /**
     * Starts a pan or tilt on a worker thread and returns true once it is queued. It refuses when
     * the camera is not online or has no server info.
     */
    public boolean SndPtzCmd(final int PTZ_CMD, boolean start, String did)
    {
        final int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        if(isOnLine(did) != 0 || mVideoData[index].cameraInfo==null) 
        {
            return false;
        }
        final boolean PTZ_Action = start;
        Log.d(TAG, "av SndPtzCmd:" + PTZ_CMD + "," + PTZ_Action);
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (PTZ_CMD)
                {
                    // Commands 1 to 4 pick left, right, up or down. Any other value keeps the
                    // direction last stored in mYsPTZDir, which mDelayRunable also reads when it
                    // sends the stop.
                    case 1: mYsPTZDir = EZConstants.EZPTZCommand.EZPTZCommandLeft; break;
                    case 2: mYsPTZDir = EZConstants.EZPTZCommand.EZPTZCommandRight; break;
                    case 3: mYsPTZDir = EZConstants.EZPTZCommand.EZPTZCommandUp; break;
                    case 4: mYsPTZDir = EZConstants.EZPTZCommand.EZPTZCommandDown; break;
                    default: break;
                }
                EZCameraInfo camera = mVideoData[index].cameraInfo;
                try {
                    EZOpenSDK.getInstance().controlPTZ(camera.getDeviceSerial(), camera.getCameraNo(), mYsPTZDir, EZConstants.EZPTZAction.EZPTZActionSTART, 1);
                } catch (BaseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // the movement is stopped by mDelayRunable after 500 ms
        mHandler.removeCallbacks(mDelayRunable);
        // Removing the earlier stop first means repeated presses extend the movement. For example,
        // presses at 0 ms and 300 ms stop the movement at 800 ms.
        mHandler.postDelayed(mDelayRunable, 500);

        return true;
    }
    /**
     * Sends one flip command to the camera on a worker thread, but only while a player exists; a
     * missing network shows a toast instead.
     */
    public void setPtzFlip(String did)
    {
        final int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return;
        }
        if(mVideoData[index].cameraInfo == null) 
        {
            return;
        }
        if(!ConnectionDetector.isNetworkAvailable(mActivity)) 
        {
            Utils.showToast(mActivity, R.string.local_network_exception);
            return;
        }
        if (mEZPlayer != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EZCameraInfo camera = mVideoData[index].cameraInfo;
                    try {
                        EZOpenSDK.getInstance().controlVideoFlip(camera.getDeviceSerial(), camera.getCameraNo(),
                                EZConstants.EZPTZDisplayCommand.EZPTZDisplayCommandFlip);
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    public boolean isAudioOn(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        return mVideoData[index].audioOn;
    }
    /**
     * The audioOn flag keeps openSound from being called twice, and StopAudio uses the same flag
     * for closeSound.
     */
    public boolean StartAudio(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        if(mEZPlayer == null || mVideoData[index].deviceInfo == null) 
        {
            return false;
        }       
        if(!mVideoData[index].audioOn)
        {
        	Log.d(TAG, "lxjtalk _2 StartAudio");
            mVideoData[index].audioOn = true;
            mEZPlayer.openSound();
        }
        return true ;
    }
    public boolean StopAudio(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {        	
            return false;
        }        
        if(mEZPlayer == null || mVideoData[index].deviceInfo == null) 
        {
            return false;
        }
        if(mVideoData[index].audioOn) 
        {
            mVideoData[index].audioOn = false;
            mEZPlayer.closeSound();
            Log.d(TAG, "lxjtalk _2 StopAudio");
        }
        return true ;

    }
    public boolean isTalkOn(String did)
    {
    	int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        return mVideoData[index].talkOn;
    }
    /**
     * Refuses and shows a toast when the device reports no talkback support. Otherwise it records
     * talkOn and tells the player that voice talk is active.
     */
    public boolean StartTalk(String did)
    {
		int index = GetIndexOfCam(did);
		if (index == -1) 
		{
			return false;
		}
		if (mEZPlayer == null || mVideoData[index].deviceInfo == null) 
		{
			return false;
		}
		if (mVideoData[index].deviceInfo.isSupportTalk() == EZConstants.EZTalkbackCapability.EZTalkbackNoSupport) 
		{    
			Log.d(TAG, "lxjtalk _4 not support voice talk");
			Utils.showToast(mActivity, "不支持对讲");
			return false;
		}

		if (!mVideoData[index].talkOn)
		{
			Log.d(TAG, "lxjtalk _3 StartTalk");
			mVideoData[index].talkOn = true;
			mEZPlayer.setVoiceTalkStatus(true);
		}
		return true;
    }
    public boolean StopTalk(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {        	
            return false;
        }
        // Unlike StartTalk, this needs the camera to be playing (status 3). It also clears talkOn
        // whether or not talk was on.
        if(mEZPlayer == null || mVideoData[index].videoStatus != 3)
        {        	
            return false;
        }       
        Log.d(TAG, "lxjtalk _3 StopTalk");
        mVideoData[index].talkOn = false;
        mEZPlayer.setVoiceTalkStatus(false);
        return true ;
    }
    /**
     * Sound is closed before voice talk starts, so the speaker and the talk channel are not open
     * together.
     */
    public boolean EnableVoiceTalk(boolean enable, String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        if(mEZPlayer == null || mVideoData[index].deviceInfo == null) 
        {
            return false;
        }

        if(enable)
        {
            mEZPlayer.closeSound();
            mEZPlayer.startVoiceTalk();
            Log.d(TAG, "lxjtalk _1 startVoiceTalk:");
        }
        else {
            mEZPlayer.stopVoiceTalk();
            Log.d(TAG, "lxjtalk _1 stopVoiceTalk");
        }
        return true;
    }
    public   boolean isRecordOn(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        return mVideoData[index].recordOn;
    }
    /**
     * Needs a usable SD card with at least 10 MB free and a player. The file is written to recPath
     * + "/" + devSN; for example "/rec" and "X1" give "/rec/X1".
     */
    public void  StartRecord(String did,String devSN, String recPath)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {        	
            return ;
        }        
        if(!SDCardUtil.isSDCardUseable())
        {
            Utils.showToast(mActivity, "SD卡无效");
            return ;
        }

        // at least 10 MB free space is required
        if ( SDCardUtil.getSDCardRemainSize() < 10485760L) {
            Utils.showToast(mActivity, "记录失败");
            return ;
        }

        if(mEZPlayer!=null ) 
        {
            // recordOn is set before the start, so a failed start can reset it and stop the
            // half-opened recording.
            mVideoData[index].recordOn = true;
            if(!mEZPlayer.startLocalRecordWithFile(recPath + "/" + devSN))
            {
                mVideoData[index].recordOn = false;
                mEZPlayer.stopLocalRecord();
            }           

            return;
        }
    }
    public void  StopRecord(String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1)
        {
            return;
        }
        // Only acts while a recording is on; the success toast is shown before the player closes
        // the file.
        if(mEZPlayer!=null && mVideoData[index].recordOn) 
        {
            mVideoData[index].recordOn = false;
            Utils.showToast(mActivity, R.string.remoteplayback_record_success);
            mEZPlayer.stopLocalRecord();
        }
    }
    /**
     * Returns true as soon as the capture thread starts, not when the picture has been saved; a
     * null bitmap is skipped without any message.
     */
    public  boolean OnCapturePic(String did, final String filePath, final String fileName)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {       	
            return false;
        }
        if(!SDCardUtil.isSDCardUseable())
        {
            Utils.showToast(mActivity, R.string.remoteplayback_SDCard_disable_use);
            return false;
        }

        // at least 10 MB free space is required
        if ( SDCardUtil.getSDCardRemainSize() < 10485760L) 
        {
            Utils.showToast(mActivity, R.string.remoteplayback_capture_fail_for_memory);
            return false;
        }
        if(filePath==null || filePath.equals("") || fileName==null || fileName.equals("") )
        {
            Utils.showToast(mActivity, R.string.remoteplayback_path_disable_use);
            return false;
        }
       
        if(mEZPlayer != null)
        {
            new Thread(){
                @Override
                public void run() {
                    Bitmap bmp = mEZPlayer.capturePicture();
                    if (bmp != null) {
                        BitmapCache.saveBitmap(bmp, filePath, fileName);
                    }
                }
            }.start();
            return true;
        }
        return false;
    }
    public void UpdateDefence( String did)
    {  
        int index = GetIndexOfCam(did);
        if(index == -1)
        {
            return ;
        }
        if(mVideoData[index].cameraInfo == null) 
        {
            return ;
        }
        // Asks for the opposite of the current state: a defence value of 0 requests opening, and
        // any other value requests closing.
        new SetDefenceTask(mVideoData[index].cameraInfo, mVideoData[index].deviceInfo).execute(mVideoData[index].deviceInfo.getDefence() == 0 );

    }
    public boolean isDefenceOn( String did)
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return false;
        }
        if(mVideoData[index].cameraInfo == null) 
        {
            return false;
        }

        // Only a defence value of 1 counts as on.
        return mVideoData[index].deviceInfo.getDefence() == 1;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    @Override
    public void onClick(View arg0) {
    	Log.d(TAG, "av  onClick");
    }
    /**
     * Feeds a message into the same queue the player uses, so it reaches handleMessage on the
     * handler's thread.
     */
    public void sendMessage(int what, int arg1, int arg2)
    {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            mHandler.sendMessage(msg);
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    	Log.d(TAG, "av _hd1: "+mCurCamera);
        // The holder is kept only while mCurCamera names a known slot, so SetCurCame has to come
        // before the surface is created.
        int index = GetIndexOfCam(mCurCamera);
        if(index == -1) 
        {
            return;
        }
        
        Log.d(TAG, "av _hd2");
        if (mEZPlayer != null)
        {
            mEZPlayer.setSurfaceHold(surfaceHolder);
        }

        mRealPlaySh = surfaceHolder;
        Log.d(TAG, "av _hd3 surfaceCreated.SurfaceHolder=" + mRealPlaySh);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing the holder keeps the player from drawing on a surface that no longer exists.
        int index = GetIndexOfCam(mCurCamera);
        if(index == -1) 
        {
            return;
        }
        
        if (mEZPlayer != null)
        {
            mEZPlayer.setSurfaceHold(null);
        }
        mRealPlaySh = null;
    }
    @Override
    public boolean handleMessage(Message msg) {
        if (DEBUG) {
            Log.d(TAG, "lxjtalk Receive Msg:" + msg.what);
        }
        // Every player message is applied to the slot of mCurCamera, because one shared player
        // serves only the current camera.
        int index = GetIndexOfCam(mCurCamera);
        if(index == -1) 
        {
            return false;
        }
        Log.d(TAG, "av Receive_2 Msg:" + msg.what);
        switch (msg.what) {
            case 102: // play success
            {
            	Log.d(TAG, "av Receive MSG_REALPLAY_PLAY_SUCCESS");
                mVideoData[index].hint = mActivity.getString(R.string.video_online);
                mVideoData[index].videoStatus = 3;//在线播放
            	// Refreshes the touch bounds now that video is showing.
            	setRealPlaySvLayout(mCurCamera);
            	Log.d(TAG, "av Receive SUCCESS _3");               
            }
                break;
            case 103: { // play failed
                handlePlayFail(mCurCamera, ((ErrorInfo) msg.obj).errorCode);
                Log.d(TAG, "camera errorCode:" + ((ErrorInfo) msg.obj).errorCode);
            } break;
            case 133: // play stopped
            {
            	mVideoData[index].videoStatus = 4;
            }
                break;
            case 108: { // record failed
            	StopRecord(mCurCamera);
                Utils.showToast(mActivity, R.string.remoteplayback_record_fail);
            } break;
            case 105: { // video mode set
            	handleSetVedioModeSuccess(mCurCamera);
            } break;
            case 106: { // setting video mode failed
                Utils.showToast(mActivity, R.string.realplay_set_vediomode_fail, msg.arg1);
            } break;
            case 111: { // password error
                mVideoData[index].videoStatus = 2;
                // The slot is marked 2 here, but handlePasswordError first stops the stream, which
                // sets status 4, and can then move it on to 1.
                handlePasswordError(mCurCamera,
                        R.string.realplay_password_error_title,
                        R.string.realplay_password_error_message3,
                        R.string.realplay_password_error_message1);
            } break;
            case 112: { // encryption password error
                mVideoData[index].videoStatus = 2;
                handlePasswordError(mCurCamera,
                        R.string.realplay_encrypt_password_error_title,
                        R.string.realplay_encrypt_password_error_message, 0);
            } break;
            case 114: { // voice talk failed
                // A failed talk clears talk state first and then tells the delegate before the
                // error toast is shown.
                StopTalk(mCurCamera);
                if(delegate != null)
                {
                    delegate.HandleCamFailed((byte) 1);
                    Log.d(TAG, "lxjtalk delegate.HandleCamFailed(CAM_FAILED_VOICE)");
                }
                handleVoiceTalkFailed((ErrorInfo) msg.obj);
            } break;
            case 124: { // ptz control failed
                handlePtzControlFail(msg);
            } break;
            case 125: {
                // Marks the current camera as playing with the online hint, without telling the
                // delegate.
                mVideoData[index].videoStatus = 3;
                mVideoData[index].hint = mActivity.getString(R.string.video_online);
            } break;
            case 127: {
                // Marks the current camera as ready and pushes the new state to the delegate.
                mVideoData[index].videoStatus = 1;
                mVideoData[index].hint = mActivity.getString(R.string.video_online);
                if(delegate != null)
                {
                    delegate.UpdateVideState(mVideoData[index].deviceSerial, isOnLine(mVideoData[index].deviceSerial)==0, isVideoOn(mVideoData[index].deviceSerial), mVideoData[index].hint);
                }
            } break;
            default:
        }
        // Returning false on every path means the message is treated as not consumed.
        return false;
    }
    /**
     * Picks an error text for the failure code, or runs a follow-up action such as a dialog, a
     * restart path or a token reset. Only codes that leave a text update the hint and notify the
     * delegate; the others reset the touch layout.
     */
    private void handlePlayFail(String did, int errorCode) {
    	
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "handlePlayFail:" + errorCode);
        }

        String errorString = null;

        switch (errorCode) {
            case -1003:
                break;
            case -1002:
                errorString = mActivity.getString(R.string.device_password_is_null);
                break;
            case -1001:
                handlePasswordError(did,
                        R.string.realplay_password_error_title,
                        R.string.realplay_password_error_message3,
                        R.string.realplay_password_error_message1);
                return;
            case 101011: {
                Log.d(TAG, "av openYSServiceDialog_42");
                // The flag stops DeviceListTask from restarting the current camera while the
                // service dialog is open.
                this.openYSServiceDialogIsOpened = true;
            	YsServiceDialog.show(mActivity, this, mYs7Account);
                Log.d(TAG, "av openYSServiceDialog_43");
            } break;
            case 102003:
            case 380121:
                errorString = mActivity.getString(R.string.realplay_fail_device_not_exist);
                break;
            case 102009:
                errorString = mActivity.getString(R.string.realplay_fail_connect_device);
                break;
            case 110002:
            case 110003:
            case 120004:
            case 380128:
            case 380253:
                // reset the access token and fetch the device list again
                EZOpenSDK.getInstance().setAccessToken("");
                // The token reset and fresh listing replace the hint update, so the method returns
                // here.
                GetCameraInfoList();
                return;
            case 120005: // need verifycode
            {
                // The dialog reports back through onSecureValidate, which restarts the current
                // camera when the result code is 0.
                SecureValidateDialog.show(mActivity, this);
            }
                break;
            default:
                errorString = Utils.getErrorTip(mActivity, R.string.realplay_play_fail, errorCode);
        }
        if (!TextUtils.isEmpty(errorString)) {
            mVideoData[index].hint = errorString;
            if(delegate != null)
            {
                delegate.UpdateVideState(mVideoData[index].deviceSerial, isOnLine(mVideoData[index].deviceSerial)==0, isVideoOn(mVideoData[index].deviceSerial), mVideoData[index].hint);                
            }            
        }
        else
        {
            setRealPlaySvLayout(did);
        }
    }
    /**
     * Stops the stream, then marks the slot as starting again (status 1) when it has server info
     * and the network is up. Since the stop set status 4, the early return for status 1 or 3 does
     * not fire right after it.
     */
    private void handlePasswordError(String did, int titleId, int RealplayMessage3Id, int RealplayMessage1Id) {
        int index = GetIndexOfCam(did);
        
        if(index == -1) 
        {        	
            return;
        }
        StopVideoLiveStream(did);
        setRealPlaySvLayout(did);
        Log.d(TAG, "startRealPlay");
        if(mVideoData[index].cameraInfo == null) 
        {
            return ;
        }
        if(mVideoData[index].videoStatus == 1 || mVideoData[index].videoStatus == 3) 
        { // 如果正在开启成功，或者已经成功
            return;
        }       
        if(!ConnectionDetector.isNetworkAvailable(mActivity)) 
        {        	
            return;
        }
        mVideoData[index].videoStatus = 1;
    }
    /**
     * Does nothing when mYs7Account is empty. A new token is fetched when the saved account
     * differs from the current one or no token is set; the device listing then runs in
     * DeviceListTask.
     */
    public  void GetCameraInfoList()
    {
    	Log.d(TAG, "av Start GetCameraInfoList  mYs7Account: "+mYs7Account);

        // The saved account lives in a private preferences file named from the company_prefix
        // string plus "Profile1", under the key "HikAccount".
        SharedPreferences cpSp = mActivity.getSharedPreferences(mActivity.getResources().getString(
				R.string.company_prefix) + "Profile1", mActivity.MODE_PRIVATE);
		String cpHikAccount = cpSp.getString("HikAccount", "");
		Log.d(TAG, "av Start GetCameraInfoList  account: "+cpHikAccount);
		
    	if(mYs7Account != null && !mYs7Account.equals("")){
    		Log.d(TAG, "av Start GetCameraInfoList  _3");
    		
    		if (!cpHikAccount.equals(mYs7Account) || EZOpenSDK.getInstance().getEZAccessToken() == null
                    || EZOpenSDK.getInstance().getEZAccessToken().equals("")) {
                try {
                	Log.d(TAG, "av start 用新的电话号码 重新申请 access_token");
                    AccessTokenFetcher mTokenFetcher = new AccessTokenFetcher(mActivity, AppCredentials.appKey, AppCredentials.appSecret);
                    String  accessToken = mTokenFetcher.fetchToken(mYs7Account);
                    EZOpenSDK.getInstance().setAccessToken(accessToken);
                    // An empty token opens the service dialog, but the account is still saved and
                    // the listing still runs below.
                    if ((accessToken==null)||(accessToken.equals(""))) {                    	 
                        Log.d(TAG, "av getAccessToken err， 打开 后机验证界面");                        
                        openYSServiceDialogIsOpened = true;
                    	YsServiceDialog.show(mActivity, this, mYs7Account);
                    } else {
                    	Log.d(TAG, "av getAccessToken ok: "+accessToken);
                    }
                    SharedPreferences.Editor ed = cpSp.edit();
                    ed.putString("HikAccount", mYs7Account);
                    // commit writes the account synchronously, so the next call sees it and skips
                    // the fetch while the token stays set.
                    ed.commit();

                } catch (BaseException e) {
                    e.printStackTrace();
                    Log.d(TAG, "av getAccessToken err 崩溃， 打开 后机验证界面");
                    // A failed fetch opens the service dialog and returns before any listing
                    // starts; the dialog result restarts the flow through onOpenYSService.
                    openYSServiceDialogIsOpened = true;
					YsServiceDialog.show(mActivity, this, mYs7Account);                   
                    return;
                }
            }
			Log.d(TAG, "av GetCamersInfoListTask() 启动异步线程 执行获得权限");
            (new DeviceListTask()).execute();       
    	}    	
    }
    /**
     * Returns the camera at position in the device's list, or null when the device is null, has no
     * cameras or the list is too short. For example, position 2 needs at least 3 entries.
     */
    public  EZCameraInfo getCameraInfoFromDevice(EZDeviceInfo deviceInfo, int position)
    {
        if (deviceInfo == null) {
            return null;
        }

        if (deviceInfo.getCameraNum() <=0 || deviceInfo.getCameraInfoList() == null 
                || deviceInfo.getCameraInfoList().size() <= position) {
            return null;
        }

        EZCameraInfo cameraInfo = deviceInfo.getCameraInfoList().get(position);
        return cameraInfo;
    }

    /**
     * Two codes get their own toasts; any other code gets a generic toast with the code and is
     * also written to the file log.
     */
    private void handleVoiceTalkFailed(ErrorInfo errorInfo) {
        switch (errorInfo.errorCode) {
            case 400904: {
                Utils.showToast(mActivity, R.string.realplay_play_talkback_fail_ison);
            }
            break;

            case 400905: {
                Utils.showToast(mActivity, R.string.realplay_play_talkback_fail_privacy);

            }
            break;

            default:
                Utils.showToast(mActivity, R.string.realplay_play_talkback_fail, errorInfo.errorCode);
                FileLogger.log(TAG, "lxjtalk " + errorInfo.toString());
        }
    }
    private void handleSetVedioModeSuccess(String did) 
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return ;
        }
        // Only a playing camera is restarted, so the new video mode takes effect right away.
        if(mVideoData[index].videoStatus == 3){
        	StopVideoLiveStream(did);	        	
	        StartVideoLiveStream(did);
	        FileLogger.log(TAG, "av StartVideoLiveStream _6");
        }
    }
    private void setRealPlaySvLayout(String did) {
        if(mLocalInfo != null) 
        {
            // The rectangle spans the whole screen, with 4.0 passed as the first scale argument.
            mRealPlayTouchListener.setSacaleRect(4.0f, 0, 0, mLocalInfo.getScreenWidth(), mLocalInfo.getScreenHeight());
        }
    }
    /**
     * Keeps a single lens zoom running and changes it only when the pinch crosses 1.01. For
     * example, with mZoomScale 1.2 and a new span of 0.9 the running zoom-in is stopped and a
     * zoom-out starts. A span of 1.3 would send nothing, because the direction has not changed.
     */
    public void startZoom(float cCurrentSpan, String did) 
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return;
        }
        if (mEZPlayer != null) 
        {
            // 只有在播放的时候才有缩放的用处            
            if (mVideoData[index].videoStatus == 3 && mVideoData[index].deviceInfo.isSupportZoom()) 
            {
                boolean oMoreZoom = false;
                if ( mZoomScale>1.01) 
                {
                    oMoreZoom = true;
                }
                
                boolean cMoreZoom = false;
                if ( cCurrentSpan>1.01)
                {
                    cMoreZoom = true;
                }

                // A running zoom whose side of 1.01 no longer matches the current span is stopped
                // first, and mZoomScale goes back to 0.
                if(mZoomScale != 0
                        && oMoreZoom != cMoreZoom)
                {
                    if (DEBUG) 
                    {
                        Log.d(TAG, "startZoom stop:" + mZoomScale);
                    }
                    try {
                        EZCameraInfo camera = mVideoData[index].cameraInfo;
                        EZConstants.EZPTZCommand ptzCommand = EZConstants.EZPTZCommand.EZPTZCommandZoomOut;
                        if (mZoomScale > 1.01) {
                            ptzCommand = EZConstants.EZPTZCommand.EZPTZCommandZoomIn;
                        }
                        EZOpenSDK.getInstance().controlPTZ(camera.getDeviceSerial(), camera.getCameraNo(),
                                ptzCommand, EZConstants.EZPTZAction.EZPTZActionSTOP, 1);
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                    mZoomScale = 0;
                }

                // A start is sent only when no zoom is running or the direction just flipped, so a
                // pinch moving one way sends one start rather than one per event.
                if(cCurrentSpan != 0
                        && (mZoomScale == 0  || oMoreZoom != cMoreZoom)) 
                {
                    mZoomScale = cCurrentSpan;
                    if (DEBUG) {
                        Log.d(TAG, "startZoom start:" + mZoomScale);
                    }
                    try {
                        EZCameraInfo camera = mVideoData[index].cameraInfo;
                        EZConstants.EZPTZCommand ptzCommand = EZConstants.EZPTZCommand.EZPTZCommandZoomOut;
                        if (mZoomScale > 1.01) {
                            ptzCommand = EZConstants.EZPTZCommand.EZPTZCommandZoomIn;
                        }
                        EZOpenSDK.getInstance().controlPTZ(camera.getDeviceSerial(), camera.getCameraNo(),
                                ptzCommand, EZConstants.EZPTZAction.EZPTZActionSTART, 1);
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
    /**
     * Sends the stop matching the direction held in mZoomScale and clears it; with no zoom running
     * nothing is sent.
     */
    private void stopZoom(String did) 
    {
        int index = GetIndexOfCam(did);
        if(index == -1) 
        {
            return ;
        }
        if (mEZPlayer != null && mVideoData[index].videoStatus == 3 && mVideoData[index].deviceInfo.isSupportZoom()) 
        {
            //如果有缩放发送停止缩放命令
            if( mZoomScale != 0) 
            {
                if (DEBUG) {
                    Log.d(TAG, "stopZoom stop:" + mZoomScale);
                }
                try {
                    EZCameraInfo camera = mVideoData[index].cameraInfo;
                    EZConstants.EZPTZCommand ptzCommand = EZConstants.EZPTZCommand.EZPTZCommandZoomOut;
                    if (mZoomScale > 1.01) {
                        ptzCommand = EZConstants.EZPTZCommand.EZPTZCommandZoomIn;
                    }
                    EZOpenSDK.getInstance().controlPTZ(camera.getDeviceSerial(), camera.getCameraNo(),
                            ptzCommand, EZConstants.EZPTZAction.EZPTZActionSTOP, 1);
                } catch (BaseException e) {
                    e.printStackTrace();
                }
                mZoomScale = 0;
            }
        }
    }
    /**
     * Maps the failure code in arg1 to a toast. Seven codes are ignored, and any code not listed
     * gets the generic failure toast with the code.
     */
    private void handlePtzControlFail(Message msg) {
        int errorCode = msg.arg1;
        Log.d(TAG, "handlePtzControlFail:" + errorCode);

        switch (msg.arg1) {
            case 380500:
                Utils.showToast(mActivity, R.string.camera_lens_too_busy, errorCode);
                break;
            case 380501:
            case 380509:
            case 380513:
            case 380515:
            case 380516:
            case 380517:
            case 380518:
                break;
            case 380502:
                Utils.showToast(mActivity, R.string.ptz_control_timeout_cruise_track_failed, errorCode);
                break;
            case 380503: {
                Utils.showToast(mActivity, R.string.ptz_preset_invalid_position_failed, errorCode);
            } break;
            case 380504: {
                Utils.showToast(mActivity, R.string.ptz_preset_current_position_failed, errorCode);
            } break;
            case 380505: {
                Utils.showToast(mActivity, R.string.ptz_preset_sound_localization_failed, errorCode);
            } break;
            case 380506:{
                Utils.showToast(mActivity, R.string.ptz_is_preseting, errorCode);
            }break;
            case 380507:
            case 380508:
            case 380512:
                Utils.showToast(mActivity, R.string.ptz_operation_too_frequently, errorCode);
                break;
            case 380510:{
                Utils.showToast(mActivity, R.string.ptz_preset_exceed_maxnum_failed, errorCode);
            }break;
            case 380511:{
                Utils.showToast(mActivity, R.string.ptz_privacying_failed, errorCode);
            } break;
            case 380514:
            {
                Utils.showToast(mActivity, R.string.ptz_mirroring_failed, errorCode);
            } break;
            default:
                Utils.showToast(mActivity, R.string.ptz_operation_failed, errorCode);
        }
    }
    @Override
    public void onSecureValidate(int resultCode) 
    {
        // A result code of 0 restarts the current camera; any other result leaves it as it is.
        if (resultCode == 0) 
        {
            StartVideoLiveStream( mCurCamera);
            FileLogger.log(TAG, "av StartVideoLiveStream _7");
        }
    }
    @Override
    public void onOpenYSService(int errorCode, String errorMessage, Bundle bundle)
    {       
    	Log.d(TAG, "av onOpenYSService _Override _1");
        String strCInfo = "";
        if (bundle != null){
        	strCInfo = bundle.getString("phone", "");
        }
        
        Log.d(TAG, "av onOpenYSService _Override _2");
        // Success counts only when the dialog returns code 0 and the phone in its bundle equals
        // mYs7Account. A missing bundle gives an empty phone, so it then counts as a failure
        // unless the account is empty too.
        if (errorCode == 0 && strCInfo.equals(mYs7Account)) {
        	Log.d(TAG, "av onOpenYSService _Override _3");

            StartVideoLiveStream(mCurCamera);
            FileLogger.log(TAG, "av StartVideoLiveStream _8");
	        // The listing runs after the restart is asked for, so fresh device info reaches the
	        // slots.
	        GetCameraInfoList();                
            Log.d(TAG, "av onOpenYSService _Override _5");

        } else {
        	// A mismatched account gets its own toast, and the dialog's error message with its
        	// code is shown in every failure case.
        	if(!strCInfo.equals(mYs7Account))
        	{
        		Log.d(TAG, "av onOpenYSService _Override _6");
        		Utils.showToast(mActivity, R.string.ys_account_not_match);
        	}
        	Log.d(TAG, "av onOpenYSService _Override _7");
        	Utils.showToast(mActivity, errorMessage+ "(" + errorCode + ")");
            Log.d(TAG, "av onOpenYSService _Override _8");
        }
    }
    /**** Data Member                             ****/
    private EZConstants.EZPTZCommand mYsPTZDir;
    /**
     * While true, DeviceListTask does not restart the current camera after matching it.
     */
    public boolean openYSServiceDialogIsOpened=false;
    /** Set while a failed device listing is run again with a fresh token. */
    private boolean listRetried = false;

    /** Stops the current PTZ movement of the current camera **/
    Runnable mDelayRunable = new Runnable() {
        @Override
        public void run() {
        	// Resolves mCurCamera when it runs rather than when it was posted, and sends the stop
        	// for the direction held in mYsPTZDir.
        	int index = GetIndexOfCam(mCurCamera);
            if(index == -1) 
            {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EZCameraInfo camera = mVideoData[index].cameraInfo;
                        EZOpenSDK.getInstance().controlPTZ(camera.getDeviceSerial(),
                                camera.getCameraNo(), mYsPTZDir,
                                EZConstants.EZPTZAction.EZPTZActionSTOP, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };
    /** Get camera list from server **/
    private class DeviceListTask extends AsyncTask<Void, Void, List<EZDeviceInfo>> {
        /**
         * Written on the worker thread and read in onPostExecute, to log the failure and decide
         * whether to retry.
         */
        private int errorCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<EZDeviceInfo> doInBackground(Void... params) {
            List<EZDeviceInfo> result = null;
            if (ConnectionDetector.isNetworkAvailable(mActivity)) {
                try {
                    errorCode = 0;
                    // One call lists the account's devices; a BaseException leaves result null and
                    // keeps the error code from its ErrorInfo.
                    result = EZOpenSDK.getInstance().getDeviceList(0, 32);
                } catch (BaseException e) {
                    ErrorInfo errorInfo = (ErrorInfo) e.getObject();
                    errorCode = errorInfo.errorCode;
                }
            } else {
                // no network
                errorCode = 120006;
            }

            return result;

        }

        @Override
        protected void onPostExecute(List<EZDeviceInfo> result) {
            super.onPostExecute(result);
            Log.d(TAG, "av Get camera list:onPostExecute______");
            // A failed listing is run again once; the result of that run ends it.
            boolean mayRetry = !listRetried;
            // Clearing the flag here means each retried listing allows exactly one more retry
            // after it.
            listRetried = false;
            
            if (result != null) 
            {
                // The loop stops at the first empty slot, matching the packed layout that
                // GetIndexOfCam relies on.
                for(int i=0;i<DEFAULT_IPCMA_NUM && mVideoData[i] != null;i++)
                {
                    String name = mVideoData[i].deviceSerial;
                    for(int j=0;j<result.size();j++)
                    {
                        String sn = result.get(j).getDeviceSerial();
                        // A slot serial containing a device serial is either an exact match (same
                        // length) or a channel of that device (longer).
                        if(name.contains(sn))
                        {
                            if(name.length() == sn.length())
                            {
                                mVideoData[i].deviceInfo = result.get(j);
                                mVideoData[i].cameraInfo = getCameraInfoFromDevice(mVideoData[i].deviceInfo, 0);
                                Log.d(TAG, "av camera is 异步线程获得 match 权限: "+sn + "  == "+mCurCamera);
                                // The current camera is stopped and then started again after 500
                                // ms, so the player is built with the fresh info. This wait
                                // happens on the thread that runs onPostExecute.
                                if(!openYSServiceDialogIsOpened && mCurCamera.equals(sn)) {
                                	StopVideoLiveStream(sn);
                                	SystemClock.sleep(500);
                                	StartVideoLiveStream(sn);                		
                                }
                                break;
                            }else if( name.length() > sn.length())
                            {
                                // NVR channel: serial#channel
                                try {
                                    // The part after "#" is the camera position in the device's
                                    // list; for example "ABC123#2" gives position 2, the third
                                    // camera. A missing "#" or a non-number is caught and leaves
                                    // the slot unchanged.
                                    String[] subNames = name.split("#");
                                    int index = Integer.valueOf(subNames[1]);
                                    mVideoData[i].deviceInfo = result.get(j);
                                    mVideoData[i].cameraInfo = getCameraInfoFromDevice(mVideoData[i].deviceInfo, index);
                                    Log.d(TAG, "av nvr is match:" + sn + ",#" + index);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }                
                //是否在线                
                for(int i=0; i < 32 && mVideoData[i] != null; i++)
                {                    
                    // A slot with both infos becomes ready (status 1). A slot with no camera info
                    // gets the unknown-device hint, and the last case gets the connecting hint.
                    if(mVideoData[i].cameraInfo != null && mVideoData[i].deviceInfo != null)
                    {
                        mVideoData[i].videoStatus = 1;//成功后可以开启视频
                        mVideoData[i].hint = mActivity.getString(R.string.video_online);
                    }
                    else if(mVideoData[i].cameraInfo == null)  mVideoData[i].hint = mActivity.getString(R.string.video_unknowndevice);
                    else mVideoData[i].hint = mActivity.getString(R.string.video_cnnt);
                }
                
            }
            else 
            {
                // On a first failure a fresh token is requested for mYs7Account, and the whole
                // listing is run again through GetCameraInfoList. An exception while fetching
                // opens the service dialog instead.
                Log.d(TAG, "av Get camera list failed, error:" + errorCode);
                // Inside this branch result is null, so the test comes down to mayRetry. Only the
                // first failure fetches a token and lists again.
                if (mayRetry && (errorCode != 0 || (errorCode == 0 && result==null))) {
                	try {
                		if(mYs7Account != null){
                		AccessTokenFetcher mTokenFetcher = new AccessTokenFetcher(mActivity, AppCredentials.appKey, AppCredentials.appSecret);
                        String  accessToken = mTokenFetcher.fetchToken(mYs7Account);
                        	if (accessToken!=null && !accessToken.equals("")) {
                        		EZOpenSDK.getInstance().setAccessToken(accessToken);
                        		// Set before the new listing so its onPostExecute sees no retry
                        		// allowed; a second failure then only logs.
                        		listRetried = true;
                        		GetCameraInfoList();
                        	} 
                		}else {
                            Utils.showToast(mActivity, R.string.ys_account_invalid);
                        }
                    } catch (BaseException e) {
                    		e.printStackTrace();
                    		Log.d(TAG, "av openYSServiceDialog_32");
                    	    openYSServiceDialogIsOpened = true;
							YsServiceDialog.show(mActivity, HikYSClient.this, mYs7Account);
                    }
                }

            }
        }
    }
    /**
     * Shows a non-cancellable wait dialog while the server deletes the device, then a toast for
     * the outcome; the camera slots are left untouched.
     */
    private class DeleteDeviceTask extends AsyncTask<EZDeviceInfo, Void, Boolean> {
        private int errorCode = 0;
        private Dialog waitDialog = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (waitDialog == null) {
                waitDialog = new WaitDialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
                waitDialog.setCancelable(false);
            }
            waitDialog.show();
        }

        @Override
        protected Boolean doInBackground(EZDeviceInfo... params) {
            if (ConnectionDetector.isNetworkAvailable(mActivity)) {
                try {
                    EZDeviceInfo deviceInfo = params[0];
                    EZOpenSDK.getInstance().deleteDevice(deviceInfo.getDeviceSerial());
                    return true;
                } catch (BaseException e) {
                    errorCode = e.getErrorCode();
                }
            } else {
                // no network
                errorCode = 120006;
            }
            // null stands for failure, and errorCode tells a missing network apart from a server
            // error.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            waitDialog.dismiss();
            if (result != null && result) {
                Utils.showToast(mActivity, R.string.detail_del_device_success);
            } else {
                if (errorCode == 120006) {
                    Utils.showToast(mActivity, R.string.alarm_message_del_fail_network_exception);
                } else {
                    Utils.showToast(mActivity, R.string.alarm_message_del_fail_txt, errorCode);
                }
                return;
            }
        }
    }
    public void DeleteDevice(final EZDeviceInfo mDeviceInfo) {
        new DeleteDeviceTask().execute(mDeviceInfo);
    }
    /**
     * Holds the device info so onPostExecute can store the new defence state there. The success
     * and failure toasts read that state.
     */
    private class SetDefenceTask extends AsyncTask<Boolean, Void, Boolean> {
        private EZCameraInfo camera;
        private EZDeviceInfo deviceInfo;
        boolean defenceOn;
        public SetDefenceTask(EZCameraInfo camera, EZDeviceInfo deviceInfo) {
            this.camera = camera;
            this.deviceInfo = deviceInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private int errorCode;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Boolean result = null;
            if(!ConnectionDetector.isNetworkAvailable(mActivity)) {

                // A missing network returns null before defenceOn is read, so the failure toast
                // then uses the unchanged device state.
                return result;
            }
            defenceOn = params[0];
            result = false;

            try {
                result = EZOpenSDK.getInstance().setDefence(camera.getDeviceSerial(),
                        defenceOn ? EZConstants.EZDefenceStatus.EZDefence_IPC_OPEN : EZConstants.EZDefenceStatus.EZDefence_IPC_CLOSE);
            } catch (BaseException e) {
                e.printStackTrace();
                ErrorInfo errorInfo = (ErrorInfo) e.getObject();
                errorCode = errorInfo.errorCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(result != null && result)
            {
                // The device info is updated only after the server accepts, so isDefenceOn reports
                // the confirmed state.
                deviceInfo.setDefence(defenceOn ? 1 : 0);

                Utils.showToast(mActivity, deviceInfo.getDefence()==1 ? R.string.device_defence_open_success : R.string.device_defence_close_success);
            }
            else {
                // The state was not changed, so a current value of 0 means opening was attempted;
                // for example, defence 0 gives the open-failed text.
                Utils.showToast(mActivity, deviceInfo.getDefence()==0 ? R.string.device_defence_open_fail : R.string.device_defence_close_fail, errorCode);
            }

        }
    }

    /**
     * The work runs on a worker thread, but join blocks the caller until it ends, which can
     * include waiting up to the 5000 ms connect timeout.
     */
    public String GetAccTokenFromDAS()
	{
		Thread th = new Thread(new Runnable()
			{
				public void run()
				{
					String path = "http://www.camera-vendor.example/android-access-token.xml";
					HttpURLConnection conn = null;
					InputStream is = null;
					try
					{
						URL url = new URL(path);
						conn = (HttpURLConnection)url.openConnection();
						conn.setConnectTimeout(5000);
						is = conn.getInputStream();
						
						//解析xml
						XmlPullParser pullPaser = Xml.newPullParser();
						//设置解析xml的文件
						pullPaser.setInput(is, "utf-8");
						//END_DOCUMENT: 文档的末尾 
						for(int eventType = pullPaser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullPaser.next())
						{
							// Walks the XML events until the end of the document and reacts only
							// to start tags.
							if(eventType == XmlPullParser.START_TAG)
							{
								//获取标签名称
								String tagName = pullPaser.getName();
								
								if("accesstoken".equals(tagName))
								{
								}							
							}
						}
					}catch(MalformedURLException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					catch(XmlPullParserException e)
					{
						e.printStackTrace();
					}
					finally
					{
						// The stream is closed and the connection dropped on every path, including
						// after the caught exceptions.
						if(is != null)
						{
							try
							{
								is.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						if(conn != null)
						{
							conn.disconnect();
						}
					}
				}
			});

		try
		{
			th.start();
			// join makes the calling thread wait for the worker; an interrupt while waiting is
			// caught and only printed.
			th.join();
		} catch(InterruptedException e)
		{
			e.printStackTrace();
		}		
		return "";
	
	}   
}
