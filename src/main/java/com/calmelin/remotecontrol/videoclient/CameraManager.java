/*
 * Fronts a camera client chosen by a stored camera type. Only type 2 builds a HikYSClient. Every
 * other method switches on the static cameraType and forwards to that client; types 0 and 1 fall
 * through with no action and return the default result. Per-camera calls act on currentCameraId,
 * which loadCameraInfo sets from an AvInfo serial number. refreshCameras walks the CommHelper
 * camera list, startVideo opens streams and counts them in camNum, and stopAllVideo ends
 * per-camera features before closing connections.
 */
package com.calmelin.remotecontrol.videoclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.remotecontrol.AppState;
import com.calmelin.remotecontrol.videoclient.hik.HikYSClient;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.widget.dialog.DialogView;
import com.quanma.smarthome.R;
import com.tutk.IOTC.Monitor;

import java.io.File;

public class CameraManager {
	private final String logTag = "MyCameras";
	private final boolean enabled = true;
	AppState settings;
	/**
	 * Supplies the AvInfo camera list; refreshCameras fetches the singleton again if this is null.
	 */
	private CommHelper cameraInfoSource;
	/**
	 * Count of videos started by startVideo, passed to the client as its camera number.
	 */
	private int camNum = 0;
	/**
	 * Serial number of the camera that the per-camera calls target; it is empty until
	 * loadCameraInfo runs.
	 */
	public String currentCameraId = "";
	
	public byte state = 0;// 0 未初始化 1 初始化完成  2正在退出
	public byte status = 0;
	/**
	 * Static so releaseLib can read it without an instance; a stored 0 is treated as 2.
	 */
	public static int cameraType;// 2 海康

	Activity activity;
	/**
	 * Stays null unless the type is 2; every type-2 branch casts it to HikYSClient.
	 */
	public Object client;
	
	@SuppressWarnings("unused")
	public CameraManager(Activity activity){
		this.activity = activity;
		this.settings = AppState.getInstance();
		this.cameraInfoSource = CommHelper.getInstance();
		
		// The preference is written as 2 just before it is read back, and the line after maps a
		// read of 0 to 2.
		PreferenceHelper.putPreference((byte) 2, "cameraType", activity);
		cameraType = (Integer)PreferenceHelper.getPreference(2, "cameraType", Integer.class, activity);
		cameraType = cameraType==0 ? 2: cameraType;

		// Only type 2 creates a client, so for types 0 and 1 client remains null.
		switch (cameraType) {
			case 0:
				break;
				
			case 1:
				break;
				
			case 2:
				client=new HikYSClient(activity);
				break;
		}
	}

	/**
	 * Returns early when there is no client; no branch acts on the id for any type.
	 */
	public void onCameraIdChange(String cameraId){
		if (client==null){
			return;
		}
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
		}
	}

	/**
	 * The int is narrowed to a byte, so values above 127 wrap, e.g. 200 becomes -56.
	 */
	public void setResolution(int value){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).SetResolution((byte) value, currentCameraId);
			break;
		}
	}

	public void sendPtzCommand(int cmd){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).SndPtzCmd(cmd, true, currentCameraId);
			break;
		}
	}

	/**
	 * No branch acts, so the volume is ignored for every type.
	 */
	public void setVolume(int volume){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			break;
		}
	}

	public void startLiveStream(){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).StartVideoLiveStream(currentCameraId);
			break;
		}
	}

	/**
	 * Returns 3 unless the type is 2, in which case the client reports the status of
	 * currentCameraId.
	 */
	public byte getOnlineStatus() {
		byte onLine3 = 3;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			onLine3=((HikYSClient) client).isOnLine(currentCameraId);
			break;
		}
		
		return onLine3;
	}
	
	/**
	 * False for types 0 and 1; for type 2 it is the client's video state for currentCameraId, and
	 * the audio, talk and record checks below follow the same pattern.
	 */
	public boolean isVideoOn2() {
		boolean b=false;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			b= ((HikYSClient)client).isVideoOn(currentCameraId );
			break;
		}
		
		return b;
	}

	public boolean isAudioOn2() {
		boolean b=false;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			b=((HikYSClient)client).isAudioOn(currentCameraId );
			break;
		}
		
		return b;
	}

	public boolean isTalkOn2() {
		boolean b=false;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			b=((HikYSClient)client).isTalkOn(currentCameraId );
			break;
		}
		
		return b;
	}

	public boolean isRecordOn2() {
		boolean b=false;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			b=((HikYSClient)client).isRecordOn(currentCameraId );
			break;
		}
		
		return b;
	}

	public void setMonitor(Monitor monitor){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).setSurfaceView(monitor);
			break;
		}
	}

	public void setDelegate(VideoStateListener mvideoStateListener){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			Log.d(logTag, "av setCameraDelegate: ");
			((HikYSClient)client).delegate=mvideoStateListener;	
			break;
		}
	}

	/**
	 * False unless the type-2 client reports success for currentCameraId; the stop and talk calls
	 * below follow the same pattern.
	 */
	public boolean startAudio(){
        boolean startAudioServiceOK=false;

        switch (cameraType) {
        case 0:
            break;

        case 1:
            break;

        case 2:
            startAudioServiceOK = ((HikYSClient) client).StartAudio(currentCameraId);
            break;
        }

        return (startAudioServiceOK);
	}

	public boolean stopAudio(){
        boolean stopAudioServiceOK=false;

        switch (cameraType) {
        case 0:
            break;

        case 1:
            break;

        case 2:
            stopAudioServiceOK=((HikYSClient)client).StopAudio( currentCameraId );
            break;
        }

        return (stopAudioServiceOK);
	}

	public boolean startTalk(){
        boolean StartTalkServiceOK=false;

        switch (cameraType) {
        case 0:
            break;

        case 1:
            break;

        case 2:
            StartTalkServiceOK=((HikYSClient)client).StartTalk( currentCameraId );
            break;
        }

        return (StartTalkServiceOK);
	}

	public boolean stopTalk(){
        boolean stopTalkServiceOK=false;

        switch (cameraType) {
        case 0:
            break;

        case 1:
            break;

        case 2:
            stopTalkServiceOK=((HikYSClient)client).StopTalk(currentCameraId);
            break;
        }

        return (stopTalkServiceOK);
	}

	/**
	 * btIndex is not used; type 2 flips the current camera's picture through the client.
	 */
	public void flipPtz(byte btIndex){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).setPtzFlip(currentCameraId);
			break;
		}
	}

	/**
	 * No branch sets the flag, so this returns false for every type.
	 */
	public boolean isSnapshotSupported() {
		boolean snapshotSupported=false;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			break;
		}
		
		return snapshotSupported;
	}

	/**
	 * Likewise returns false for every type.
	 */
	public boolean isCapable() {
		boolean capable=false;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			break;
		}
		
		return capable;
	}

	/**
	 * Resolves a Pic folder under the storage path and creates it when absent; if it is not
	 * writable, false is returned before the client is asked to capture.
	 */
	public boolean capturePicture(String fileName){
		boolean capturePictureServiceOK=false;
		
		File f;
		String sdcardPath, applicationPath;
		
		// Mounted external storage selects getStoragePath(true, ...), otherwise false; e.g. a base
		// path P gives the folder P/Pic.
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (sdCardExist){
			sdcardPath = CommonUtils.getStoragePath(true, activity);
		} else {
			sdcardPath = CommonUtils.getStoragePath(false, activity);
		}
		applicationPath = sdcardPath + "/Pic";
		f = new File(applicationPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		if (!f.canWrite()) {
			return (capturePictureServiceOK);
		}
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			capturePictureServiceOK=((HikYSClient)client).OnCapturePic(currentCameraId, fileName, applicationPath);
			break;
		}
		
		return (capturePictureServiceOK);
	}

	public boolean enableVoiceTalk(boolean enable){
		boolean enableVoiceTalkOK=false;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			enableVoiceTalkOK=((HikYSClient)client).EnableVoiceTalk(enable, currentCameraId);
			break;
		}
		
		return (enableVoiceTalkOK);
	}

	/**
	 * Same folder steps as capturePicture but with a Record folder; an unwritable folder ends the
	 * call silently, with no result for the caller.
	 */
	public void startRecord(String recordFileName){
		File f;
		String sdcardPath, applicationPath;
		
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (sdCardExist){
			sdcardPath = CommonUtils.getStoragePath(true, activity);
		} else {
			sdcardPath = CommonUtils.getStoragePath(false, activity);
		}
		applicationPath = sdcardPath + "/Record";
		f = new File(applicationPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		if (!f.canWrite()) {
			return;
		}
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).StartRecord(currentCameraId, recordFileName, applicationPath);
			break;
		}
	}

	public void stopRecord(){
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).StopRecord(currentCameraId);
			break;
		}
	}

	/**
	 * No branch acts for any type.
	 */
	public void onCameraIdChanged(String cameraId) {
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			break;
		}
	}

	/**
	 * Has no case for type 2, so nothing happens for the type the constructor selects.
	 */
	public void onCameraIndex(int cameraIdx) {
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
		}
	}

	/**
	 * A pick from the preset-set list; type 2 has none.
	 */
	public void onStatusChange(int presetIdx) {
		// Whatever the index, no branch acts.
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
		}
	}

	/**
	 * Reads the type through the Application context with the same 0-to-2 mapping; for type 2 it
	 * initializes the library, which releaseLib undoes.
	 */
	@SuppressWarnings("unused")
	public void init(Application application) {
		cameraType = (Integer)PreferenceHelper.getPreference(2, "cameraType", Integer.class, application);
		cameraType = cameraType==0 ? 2: cameraType;
		
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
            HikYSClient.InitLib(application);
			Log.d(logTag, "av mCameraType: "+ cameraType);
			break;
		}
	}

	/**
	 * Copies the serial number into currentCameraId for every type. For type 2 it then pushes the
	 * id, camNum and login name into the client, clears its dialog flag and has it load its camera
	 * list.
	 */
	public void loadCameraInfo(AvInfo avInfo) {
		String mYs7DevId1;
		String csCammYs7Account;
		
		mYs7DevId1=CommonUtils.fromNullTerminated(avInfo.serialNo);
        currentCameraId=mYs7DevId1;
        
        Log.d(logTag, "av GetCameraInfoList \u4ece\u672c\u5730 \u6216 \u670d\u52a1\u83b7\u5f97 \u6388\u6743\uff1a " + ((HikYSClient)client).mYs7Account +"  "+ currentCameraId );
        if(cameraType==2){
        	((HikYSClient)client).SetCurCame(currentCameraId);
        	((HikYSClient)client).SetCamNum(camNum);
        	csCammYs7Account=CommonUtils.fromNullTerminated(avInfo.loginName);
        	((HikYSClient)client).SetCammYs7Account(csCammYs7Account);
        	((HikYSClient)client).openYSServiceDialogIsOpened=false;
        	((HikYSClient)client).GetCameraInfoList();
        	Log.d(logTag, "av GetCameraInfoList complete");
        }
	}

	/**
	 * Sets state to 1 and loads each AvInfo in list order, so currentCameraId ends as the last
	 * entry's serial; e.g. entries A, B, C leave C. With an empty list the id is unchanged, but
	 * the type-2 block below still runs.
	 */
	public void refreshCameras() {
		if (this.cameraInfoSource == null) {
			this.cameraInfoSource = CommHelper.getInstance();
		}
		
		state = 1;
		
		for (int i = 0; i < this.cameraInfoSource.avControls.size(); i++) {
			AvInfo avInfo = this.cameraInfoSource.avControls.get(i);

			loadCameraInfo(avInfo);
			Log.d(logTag, "av mVideoNum: " + ((HikYSClient) client).mVideoNum + "   / count: " + ((HikYSClient) client).mVideoData.length);
		}
		// Repeats the client update once more after the loop, for whichever camera ended as
		// current.
		if(cameraType==2){
			((HikYSClient)client).SetCurCame(currentCameraId);
	    	((HikYSClient)client).SetCamNum(camNum);
	    	
	    	((HikYSClient)client).openYSServiceDialogIsOpened=false;
	    	((HikYSClient)client).GetCameraInfoList();
	    	Log.d(logTag, "av GetCameraInfoList complete");
        }
	}

    /**
     * Returns an empty string unless the type is 2.
     */
    public String getHint(){
    	String mCamHint="";

		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			mCamHint=((HikYSClient)client).GetCamHint(currentCameraId);
			break;
		}

    	return(mCamHint);
	}

	/**
	 * Looks up the AvInfo for the current account and the given index, rejects one whose serial
	 * equals the video_set_error string, then starts the stream with its serial, login, password
	 * and name.
	 */
	public void startVideo(byte index) {
		String uid;
		String mUsr;
		String mPsw;
		String endPoint;
		String mDevType;
		
		AvInfo avInfo = this.cameraInfoSource.findAvCp(this.cameraInfoSource.getAccountId(), index);
		
		uid = CommonUtils.fromNullTerminated(avInfo.serialNo);
		endPoint = this.activity.getResources().getString(R.string.video_set_error);
		// That resource string marks a camera without a valid serial; the user sees an alert and
		// nothing starts.
		if (uid.equals(endPoint)) {
			final DialogView dialogView = DialogView.getDialogView();
			dialogView.setButton(activity.getString(R.string.ok), null, null, null);
			dialogView.showDialog(activity, activity.getString(R.string.alert), activity.getString(R.string.video_invalid_uid));
			return;
		}
			
		mUsr = CommonUtils.fromNullTerminated(avInfo.loginName);
		mPsw = CommonUtils.fromNullTerminated(avInfo.loginPwd);
		
		mDevType = CommonUtils.fromNullTerminated(avInfo.avName);
		
		// The password is masked in the log.
		Log.d(logTag, 
				"av StartVideo:赋值mYs7Account 和 mVideoData["
						+ camNum + "]: " + " " + uid+" "+ " usr: " + mUsr + "  pw: ***"
						+ "  name: " + mDevType);
		
		// The display mode is set to 4 and read back before the stream starts; camNum then rises
		// by one per start, so it numbers the next camera.
		AppState.getInstance().displaySettings.mode= 4;
		int result=AppState.getInstance().displaySettings.mode;
		if (result==4) {
			switch (cameraType) {
			case 0:
				break;
				
			case 1:
				break;
				
			case 2:
				((HikYSClient)client).StartVideo(mDevType, index, uid, mUsr, mPsw);
				Log.d(logTag, "av StartVideo: end");
				break;
			}
			
			camNum++;
		}
	}
	
	/**
	 * Does nothing without a client. Otherwise it stops the per-camera features first, then closes
	 * every connection and sets state to 2.
	 */
	public void stopAllVideo() {
		if (client==null){
			return;
		}
  		stopAll();
		switch (cameraType) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			((HikYSClient)client).StopAllVideoCnnt();
			break;
		}
		
		state = 2;//2：正在退出
		
		Log.d(logTag, "StopAllVideoCnnt");
	}
	
	/**
	 * Stops recording, audio, talk and live stream for currentCameraId only, in that order.
	 */
	public void stopAll() {
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			((HikYSClient)client).StopRecord(currentCameraId);
			((HikYSClient)client).StopAudio(currentCameraId);
			((HikYSClient)client).StopTalk(currentCameraId);
			((HikYSClient)client).StopVideoLiveStream(currentCameraId);
			
			break;
		}
	}

	/**
	 * Static so it can run without an instance; it relies on cameraType having been set by the
	 * constructor or by init.
	 */
	public static void releaseLib(Context context) {
		switch (cameraType) {
		case 0:
			break;
			
		case 1:
			break;
			
		case 2:
			HikYSClient.DeInitLib(context);
			break;
		}
	}
}
