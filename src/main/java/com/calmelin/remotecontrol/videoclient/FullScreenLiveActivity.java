/*
 * Shows one camera's live video full screen in landscape and maps touches and toolbar taps onto
 * the shared camera manager taken from the main activity. A plain tap on the video view shows or
 * hides the toolbar. A quick swipe sends a pan/tilt command and plays a click sound, and holding
 * the speaker button switches from listening to talking. Toolbar taps open or close audio, start
 * or stop recording, take snapshots, toggle flip bits and open pick-lists whose chosen index goes
 * back to the manager. The lifecycle restarts the stream a second after resume and stops
 * everything on stop while the flag for full-screen mode is still set.
 */
package com.calmelin.remotecontrol.videoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calmelin.display.ScreenUtils;
import com.calmelin.remotecontrol.AppState;
import com.calmelin.remotecontrol.JPLApplication;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.SoundVibrator;
import com.quanma.smarthome.R;
import com.tutk.IOTC.Monitor;

import java.io.IOException;

public class FullScreenLiveActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
    private final String TAG = FullScreenLiveActivity.class.getSimpleName();
    private final boolean DEBUG = true;

    /**
     * Upper limit in milliseconds, measured from down to up, for a gesture to count as a swipe; a
     * 300 ms gesture qualifies and a 600 ms one does not.
     */
    private final int CLICK_TIME = 500;

    /**
     * Shared with the main activity, so stream, audio, talk and recording state all live in this
     * object and outlast this activity.
     */
    private CameraManager mMyCameras;

    private Monitor mMonitor;
    private HorizontalScrollView toolbarScrollView;
    private RelativeLayout toolbar_layout;
	/**
	 * Tracks whether the toolbar is showing; every tap on the video view flips it.
	 */
	private boolean isShowToolBar = true;

    private ImageButton button_toolbar_speaker;
    private ImageButton button_toolbar_recording;
    private ImageButton button_toolbar_snapshot;
    private ImageButton button_toolbar_QVGA;
    private ImageButton button_toolbar_mirror_ud;
    private ImageButton button_toolbar_mirror_rl;
    private ImageButton button_toolbar_tour_ud;
    private ImageButton button_toolbar_tour_rl;
    private ImageButton button_toolbar_preset_set;
    private ImageButton button_toolbar_preset_run;
    private ImageButton btn_speaker;

    private RelativeLayout linSpeaker;

	/**
	 * Set in onCreate and cleared just before the activity leaves by the back key or the
	 * preset-run exit. It gates the delayed restart in onResume and the stopAll in onStop.
	 */
	private boolean isFullScreen;
	/**
	 * Bit 0 is toggled by the up/down mirror button and bit 1 by the left/right one, and the whole
	 * byte is sent each time.
	 */
	private byte mCamFlip = 0x00;

    /**
     * Where the last touch went down on the video view; reset to 0 after each up.
     */
    private int mPreX, mPreY;

    /**
     * Built on the looper of onCreate's thread and used only for the recording auto-stop timer,
     * which is why onDestroy and a manual stop clear its queue.
     */
    private Handler handler;
	SoundPool mSoundPool;
    /**
     * Plays an asset sound at the system stream's current share of its maximum volume, e.g. volume
     * 7 of 15 plays at about 0.47 on both channels. Each call releases the previous pool and
     * builds a new one, so only one pool is alive at a time. Playback starts from the
     * load-complete callback, because a sound cannot be played before loading finishes. An
     * IOException from opening the asset is printed and nothing plays.
     */
    public void PlaySound(String file) {
        try {
            AudioManager mgr = (AudioManager) this
                    .getSystemService(Context.AUDIO_SERVICE);
            float soundDuration = mgr
                    .getStreamVolume(AudioManager.STREAM_SYSTEM);
            float stream = mgr
                    .getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

            soundDuration = soundDuration / stream;
            final float volume = soundDuration;
            final float realSound = soundDuration;
            AssetManager assetMgr = this.getResources().getAssets();
            AssetFileDescriptor afd = assetMgr
                    .openFd(file);
            if (mSoundPool != null) {
                mSoundPool.release();
            }
            mSoundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
            final int soundId = mSoundPool.load(afd, 1);
            afd.close();
            mSoundPool
                    .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool,
                                                   int sampleId, int status) {
                            mSoundPool.play(soundId, realSound, volume,
                                    0, 0, 1);
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands playback to the SoundVibrator singleton instead of building a SoundPool here; the
     * toolbar uses this path and swipes use PlaySound.
     */
    public void PlaySoundOnce(String file)
    {
		SoundVibrator.getInstance(this).playSound(file);
    }

    
	/**
	 * Runs for taps on the video view that onTouch did not consume. Besides toggling the toolbar,
	 * it also restarts the live stream if the manager reports video off, so a tap serves as a
	 * manual reconnect.
	 */
	@Override
	public void onClick(View view)
	{
		   if (isShowToolBar) {
		        isShowToolBar = false;
		        if (toolbar_layout != null) {
		            toolbar_layout.setVisibility(View.GONE);
		        }
			} else {
				isShowToolBar = true;
	            if (toolbar_layout != null) {
		            toolbar_layout.setVisibility(View.VISIBLE);
	            }
			}
		    if(!mMyCameras.isVideoOn2()) {
		    	FileLogger.log(TAG, "av StartVideoLiveStream _3");
		    	mMyCameras.startLiveStream();
		    }
	    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DEBUG) Log.d(TAG, "av onCreate _1");
		isFullScreen = true;
		// Reads the manager from the main activity through AppState, so the main activity must
		// already exist when this one is created.
		mMyCameras = AppState.getInstance().mainActivity.mMyCameras;
		handler=new Handler(Looper.myLooper());
		
		ScreenUtils.setFullScreen(this, false);
		ScreenUtils.setStatusBarColor(this, R.color.translucent);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.activity_cam_live);

		// The monitor gets both a touch listener for swipes and a click listener for taps. The
		// manager is given this view so that video is drawn into it.
		mMonitor = (Monitor) findViewById(R.id.monitor);
		mMonitor.setOnClickListener(this);
		mMonitor.setOnTouchListener(this);
		mMyCameras.setMonitor(mMonitor);
		
		toolbarScrollView = (HorizontalScrollView) findViewById(R.id.ScrollView_toolbar);
		toolbarScrollView.setHorizontalFadingEdgeEnabled(false);
    	toolbar_layout = (RelativeLayout) findViewById(R.id.toolbar_layout);

    	button_toolbar_speaker = (ImageButton) findViewById(R.id.button_speaker);
    	button_toolbar_speaker.setOnClickListener(ToolBarClick);
    	button_toolbar_recording = (ImageButton) findViewById(R.id.button_recording);
    	button_toolbar_recording.setOnClickListener(ToolBarClick);
    	button_toolbar_snapshot = (ImageButton) findViewById(R.id.button_snapshot);
    	button_toolbar_snapshot.setOnClickListener(ToolBarClick);
    	button_toolbar_mirror_ud = (ImageButton) findViewById(R.id.button_mirror);
    	button_toolbar_mirror_ud.setOnClickListener(ToolBarClick);
    	button_toolbar_mirror_rl = (ImageButton) findViewById(R.id.button_mirror_rl);
    	button_toolbar_mirror_rl.setOnClickListener(ToolBarClick);
    	button_toolbar_tour_ud = (ImageButton) findViewById(R.id.button_ud_tour);
        button_toolbar_tour_ud.setOnClickListener(ToolBarClick);
		// Both tour buttons and the preset-set button start hidden, though their click cases stay
		// wired below.
		button_toolbar_tour_ud.setVisibility(View.GONE);
        button_toolbar_tour_rl = (ImageButton) findViewById(R.id.button_rl_tour);
        button_toolbar_tour_rl.setOnClickListener(ToolBarClick);
		button_toolbar_tour_rl.setVisibility(View.GONE);
    	button_toolbar_preset_set = (ImageButton) findViewById(R.id.button_preset_set);
    	button_toolbar_preset_set.setOnClickListener(ToolBarClick);
    	button_toolbar_preset_run = (ImageButton) findViewById(R.id.button_preset_run);
    	button_toolbar_preset_run.setOnClickListener(ToolBarClick);
		button_toolbar_preset_set.setVisibility(View.GONE);
    	
    	button_toolbar_QVGA = (ImageButton) findViewById(R.id.button_QVGA);
    	button_toolbar_QVGA.setOnClickListener(ToolBarClick);
    	
    	linSpeaker = (RelativeLayout) findViewById(R.id.speaker_layout);
    	// The push-to-talk panel stays hidden until the speaker toggle turns audio on.
    	linSpeaker.setVisibility(View.GONE);
    	btn_speaker = (ImageButton) findViewById(R.id.btn_speaker);
    	// This button uses only the touch listener, so talking lasts exactly as long as the finger
    	// is down.
    	btn_speaker.setOnTouchListener(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Drops a pending recording auto-stop so it cannot run after the activity is gone, then
		// frees the sound pool.
		handler.removeCallbacksAndMessages(null);
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first back event, so a held key that repeats does not stop and finish
		// twice.
		if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getRepeatCount() == 0) {
			Log.d(TAG, "onKeyDown.back");
			// Cleared before stopAll so that the onStop following finish() does not call stopAll a
			// second time.
			isFullScreen = false;
			if (DEBUG) Log.d(TAG, "av setViewState_onStop_5: ");
			mMyCameras.stopAll();
			Intent resultIntent = new Intent();
            // Returns RESULT_OK with an empty intent to the activity that started this one. The
            // event is consumed, so the default back handling does not run.
            setResult(RESULT_OK, resultIntent);
			this.finish();
			((JPLApplication)getApplication()).removeActivity(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The stream start is delayed one second after resume. It is posted on a new local
		// Handler, not the field, so the removeCallbacksAndMessages calls elsewhere do not cancel
		// it.
		if (isFullScreen)
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){

		    @Override
		        public void run() {
		    	FileLogger.log(TAG, "av StartVideoLiveStream _2");
		    	mMyCameras.startLiveStream();
		    }
			}, 1000);
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// Going to the background while still in full-screen mode stops all camera activity;
		// onResume starts the stream again.
		if (isFullScreen) {
			if (DEBUG) Log.d(TAG, "av setViewState_onStop_4: ");
			mMyCameras.stopAll();
		}
	}

	/**
	 * Handles two views. On the speaker button, down starts talk and up restarts listening. On the
	 * video view, down records the start point and up checks for a swipe. Returning true on up
	 * consumes the event so no click follows, while false lets the monitor's onClick toggle the
	 * toolbar.
	 */
	@Override
	public boolean onTouch(final View v, MotionEvent event) {

		switch (event.getAction()) {
		case   MotionEvent.ACTION_DOWN:
			// Audio is stopped while talking, and false is returned so the button's own touch
			// handling still runs.
			if (v.getId() == R.id.btn_speaker) {
				mMyCameras.startTalk();
				mMyCameras.stopAudio();

				return false;
			}
			mPreX = (int) event.getX();
			mPreY = (int) event.getY();
			break;

		case   MotionEvent.ACTION_UP:
			if (v.getId() == R.id.btn_speaker) {
				mMyCameras.stopTalk();
	            mMyCameras.startAudio();
			} else {
				// Gesture length runs from the first down to this up, so a long press that ends in
				// a flick is not a swipe.
				int duration = (int)(event.getEventTime() - event.getDownTime());
				boolean isTime = duration < CLICK_TIME;
				
				boolean mIsMove = false;
				// Only a quick swipe turns the camera; anything else is left to onClick
				if (isTime) {
					int isMoveX = (int)(event.getX() - mPreX);
					int isMoveY = (int)(event.getY() - mPreY);
					// A swipe must be more than twice as long on one axis as on the other. dx =
					// -100 and dy = 30 gives 100 > 60, so it is a left swipe and sends command 2;
					// a right one sends 1. dx = 50 and dy = 60 matches neither axis, so nothing is
					// sent and the tap goes to onClick.
					if(Math.abs(isMoveX) > Math.abs(isMoveY)*2) {
						if(isMoveX < 0)
						{ // 向左滑动
							mIsMove = true;
							mMyCameras.sendPtzCommand(2);
			    			PlaySound("key.wav");
						} else {
							mIsMove = true;
							mMyCameras.sendPtzCommand(1);
			    			PlaySound("key.wav");
						}
					}
					else if(Math.abs(isMoveX)*2 < Math.abs(isMoveY)) {
						if(isMoveY < 0)
						{ // 向上滑动
							mIsMove = true;
							mMyCameras.sendPtzCommand(3);
			    			PlaySound("key.wav");
						} else {
							mIsMove = true;
							mMyCameras.sendPtzCommand(4);
			    			PlaySound("key.wav");
						}
					}
				}
				mPreX = mPreY = 0;
				// True only when a command was sent.
				return mIsMove;
			}
		}
		return false;
	}
	
	/**
	 * Locks every toolbar button except recording while a recording runs, so snapshot, flip, tour,
	 * preset and resolution changes cannot interfere.
	 */
	public void setStartRecord() {
		button_toolbar_speaker.setEnabled(false);
    	button_toolbar_snapshot.setEnabled(false);
    	button_toolbar_mirror_ud.setEnabled(false);
    	button_toolbar_mirror_rl.setEnabled(false);
		button_toolbar_tour_ud.setEnabled(false);
    	button_toolbar_tour_rl.setEnabled(false);
    	button_toolbar_preset_run.setEnabled(false);
    	button_toolbar_preset_set.setEnabled(false);
    	button_toolbar_QVGA.setEnabled(false);
    	// Voice talk is enabled and audio started with talk stopped, so the recording has the
    	// camera's sound and no outgoing voice.
    	mMyCameras.enableVoiceTalk(true);
		mMyCameras.startAudio();
    	mMyCameras.stopTalk();
    	button_toolbar_recording.setBackgroundResource(R.drawable.btn_recording_switch_stop);
    	// The file name is the current time from CommonUtils with an .mp4 suffix.
    	mMyCameras.startRecord(CommonUtils.getNowPadded()+".mp4");
	}

	/**
	 * One listener for all toolbar buttons, dispatched by view id. Each tap first plays the switch
	 * sound, including taps whose case then does nothing.
	 */
	private View.OnClickListener ToolBarClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			PlaySoundOnce("switch_2.wav");
	        int toolbar_button_id = v.getId();
	        switch (toolbar_button_id) {
	    	case R.id.button_speaker:
				// Audio can only be toggled while video is on. Turning audio on disables the
				// record button and turning it off re-enables it, so listening and recording never
				// overlap here.
				if (mMyCameras.isVideoOn2()) {
	    			if (mMyCameras.isAudioOn2()) {
						button_toolbar_recording.setEnabled(true);
						button_toolbar_speaker.setBackgroundResource(R.drawable.btn_speaker_off_switch);
						linSpeaker.setVisibility(View.GONE);
						mMyCameras.stopAudio();
	                    mMyCameras.enableVoiceTalk(false);
	    			
					} else {
	                		button_toolbar_recording.setEnabled(false);
		    				mMyCameras.enableVoiceTalk(true);
					    	mMyCameras.startAudio();
					    	button_toolbar_speaker.setBackgroundResource(R.drawable.btn_speaker_on_switch);
					    	linSpeaker.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		break;
	    	case R.id.button_recording:
	    			// Stopping by hand unlocks the toolbar, restores the start icon and clears the
	    			// queued three-minute stop so it cannot fire later.
	    			if (mMyCameras.isRecordOn2()) {
	    		    	button_toolbar_speaker.setEnabled(true);
	    		    	button_toolbar_snapshot.setEnabled(true);
	    		    	button_toolbar_mirror_ud.setEnabled(true);
	    		    	button_toolbar_mirror_rl.setEnabled(true);
						button_toolbar_tour_ud.setEnabled(true);
	    		    	button_toolbar_tour_rl.setEnabled(true);
	    		    	button_toolbar_preset_run.setEnabled(true);
	    		    	button_toolbar_preset_set.setEnabled(true);
	    		    	button_toolbar_QVGA.setEnabled(true);
	    		    	mMyCameras.stopAudio();
	    		    	mMyCameras.stopTalk();
	    		    	
	    		    	button_toolbar_recording.setBackgroundResource(R.drawable.btn_recording_switch_start);
	    		    	mMyCameras.stopRecord();
	    		    	handler.removeCallbacksAndMessages(null);
	    		    } else {
	    		    	// The storage checks only show a toast. Free space at or below 300 MB,
	    		    	// including exactly 300, shows the size tip.
	    		    	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	                		Toast.makeText(FullScreenLiveActivity.this, R.string.SD_unavailable, Toast.LENGTH_SHORT).show();
	                	} else if (CommonUtils.getAvailableSdcardMb() <= 300) {
	                		Toast.makeText(FullScreenLiveActivity.this, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
	                	}
	    		    	// Only camera types 2 and 3 start recording here. Other types still get
	    		    	// the timer posted.
	    		    	if (CameraManager.cameraType == 2 || CameraManager.cameraType == 3) {
	    		        	setStartRecord();
	    		    	}
	    		        // Stop the recording automatically after three minutes
	    		        handler.removeCallbacksAndMessages(null);
	    		        // The timer checks isRecordOn2 again before acting, because recording may
	    		        // not have started for this camera type or may have stopped another way.
	    		        // If it is still on, it does the same unlock and stop as the manual path.
	    		        handler.postDelayed(new Runnable() {
	    		            @Override
	    		            public void run() {
	    		                if (mMyCameras.isRecordOn2() ) {
	    		                	button_toolbar_speaker.setEnabled(true);
	    		                	button_toolbar_snapshot.setEnabled(true);
	    		                	button_toolbar_mirror_ud.setEnabled(true);
	    		                	button_toolbar_mirror_rl.setEnabled(true);
									button_toolbar_tour_ud.setEnabled(true);
	    		                	button_toolbar_tour_rl.setEnabled(true);
	    		                	button_toolbar_preset_run.setEnabled(true);
	    		                	button_toolbar_preset_set.setEnabled(true);
	    		                	button_toolbar_QVGA.setEnabled(true);
	    		                	
	    		                	button_toolbar_recording.setBackgroundResource(R.drawable.btn_recording_switch_start);
	    		                	mMyCameras.stopAudio();
	    		                	mMyCameras.stopTalk();
	    		    		        mMyCameras.stopRecord();
	    		                }
	    		            }
	    		        }, 180000);
	    		    }
	    		break;
	    	case R.id.button_snapshot:
	    		// Snapshots are refused while recording, with a toast, leaving all state
	    		// untouched.
	    		if (mMyCameras.isRecordOn2()) {
	    			Toast.makeText(FullScreenLiveActivity.this, getText(R.string.capture_failed_in_recording).toString(), Toast.LENGTH_SHORT).show();
	    			break;
	    		}
	    		if (DEBUG) Log.d(TAG, "av snapshot _1");
	        	button_toolbar_recording.setEnabled(true);
	    		if (DEBUG) Log.d(TAG, "av snapshot _2");
	        	button_toolbar_speaker.setBackgroundResource(R.drawable.btn_speaker_off_switch);
	    		if (DEBUG) Log.d(TAG, "av snapshot _3");

	        	linSpeaker.setVisibility(View.GONE);
	    		if (DEBUG) Log.d(TAG, "av snapshot _4");
	    		// Audio and talk are each turned off only if the manager reports them on. Before
	    		// that, the speaker icon and panel are reset whatever the state.
	    		if(mMyCameras.isAudioOn2()) {
	    			mMyCameras.enableVoiceTalk(false);
	    			mMyCameras.stopAudio();
	    		}
	    		if(mMyCameras.isTalkOn2()) {
	    			mMyCameras.enableVoiceTalk(false);
	    			mMyCameras.stopTalk();
	    		}
	    		if (DEBUG) Log.d(TAG, "av snapshot _5");
	            try {
					// The file name is the current time from CommonUtils with a .png suffix. A
					// false return or an exception shows the failure message; an exception is
					// also logged.
					if (mMyCameras.capturePicture(CommonUtils.getNowPadded()+".png")) {
		        		if (DEBUG) Log.d(TAG, "av snapshot _6");
		        		Toast.makeText(FullScreenLiveActivity.this, getText(R.string.capture_success).toString(), Toast.LENGTH_SHORT).show();
					}
					else {
						if (DEBUG) Log.d(TAG, "av snapshot _7");
						Toast.makeText(FullScreenLiveActivity.this, getText(R.string.capture_failed).toString(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					if (DEBUG) Log.d(TAG, "av snapshot _8");
					e.printStackTrace();
					Toast.makeText(FullScreenLiveActivity.this, getText(R.string.capture_failed).toString(), Toast.LENGTH_SHORT).show();
				}
	    		break;
	    	// Type 3 cameras ignore this button. Other types turn listening off, then pass the
	    	// index picked from the resolution list straight to setResolution.
	    	case R.id.button_QVGA:
    			if(CameraManager.cameraType == 3)
    				break;
	        	button_toolbar_speaker.setBackgroundResource(R.drawable.btn_speaker_off_switch);
	        	linSpeaker.setVisibility(View.GONE);
	    		if(mMyCameras.isAudioOn2()) {
	    			mMyCameras.stopAudio();
	    		}
	        	showListDialog(getResources().getString(R.string.txtmQuality),
		        			getResources().getStringArray(R.array.cam_reso_list), new OnItemPickListener() {
									@Override
									public void onItemPick(int position) {
										mMyCameras.setResolution(position);
									}
			        	});
	    		
	    		break;
	    	// Example: the byte starts at 0, this button makes it 1, the left/right button then
	    	// makes it 3, and this button again makes it 2.
	    	case R.id.button_mirror:
	    		if((mCamFlip & 1) == 0)
	    			mCamFlip |= 1;
	    		else
	    			mCamFlip &= ~1;
	    		mMyCameras.flipPtz(mCamFlip);
	    		break;
	    	case R.id.button_mirror_rl:
	    		if((mCamFlip & 2) == 0)
	    			mCamFlip |= 2;
	    		else
	    			mCamFlip &= ~2;
	    		mMyCameras.flipPtz(mCamFlip);
	    		break;
	    	// Tour buttons act only for camera types 0 and 1. Any other type returns at once, the
	    	// same as break since nothing follows the switch.
	    	case R.id.button_ud_tour:
	    		if (CameraManager.cameraType != 0 && CameraManager.cameraType != 1)
	    			return;
	    		// The icon is chosen from isSnapshotSupported before command 6 is sent. The
	    		// left/right tour does the same with isCapable and command 5.
	    		if(mMyCameras.isSnapshotSupported()) {
	    			button_toolbar_tour_ud.setBackgroundResource(R.drawable.camera_tour_ud);
	    		} else {
	    			button_toolbar_tour_ud.setBackgroundResource(R.drawable.camera_tour_ud_clicked);
	    		}
	        	mMyCameras.sendPtzCommand(6);
	            break;
	    	case R.id.button_rl_tour:
				if (CameraManager.cameraType != 0 && CameraManager.cameraType != 1)
	    			return;
	    		if(mMyCameras.isCapable()) {
	    			button_toolbar_tour_rl.setBackgroundResource(R.drawable.camera_tour_rl);
	    		} else {
	    			button_toolbar_tour_rl.setBackgroundResource(R.drawable.camera_tour_rl_clicked);
	    		}
	        	mMyCameras.sendPtzCommand(5);
	    		break;
	    	case R.id.button_preset_run:
	        	// For type 2 cameras this button leaves the activity the same way the back key
	        	// does, with the flag cleared first and RESULT_OK returned.
	        	if (CameraManager.cameraType == 2){
	    			Log.d(TAG, "onKeyDown.back");
	    			isFullScreen = false;
	    			if (DEBUG) Log.d(TAG, "av setViewState_onStop_6: ");
	    			mMyCameras.stopAll();
	    			Intent resultIntent = new Intent();
	                setResult(RESULT_OK, resultIntent);
	    			finish();
	    			((JPLApplication)getApplication()).removeActivity(FullScreenLiveActivity.this);
	    			finish();
	    			return;
	        	}
	        	// Other types turn listening off and open the preset list; the picked index goes
	        	// to onCameraIndex.
	        	button_toolbar_speaker.setBackgroundResource(R.drawable.btn_speaker_off_switch);
	        	linSpeaker.setVisibility(View.GONE);
	    		if(mMyCameras.isAudioOn2()) {
	    			mMyCameras.stopAudio();
	    		}
	        	showListDialog(getResources().getString(R.string.preset_run),
		        			getResources().getStringArray(R.array.preset_list), new OnItemPickListener() {
									@Override
									public void onItemPick(int position) {
										mMyCameras.onCameraIndex(position);
			        				}
			        	});

	    		break;
	    	// Type 2 cameras ignore this button; others open the same preset list and pass the
	    	// picked index to onStatusChange.
	    	case R.id.button_preset_set:
	        	if (CameraManager.cameraType == 2){
	        		return;
	        	}
	        	button_toolbar_speaker.setBackgroundResource(R.drawable.btn_speaker_off_switch);
	        	linSpeaker.setVisibility(View.GONE);
	    		if(mMyCameras.isAudioOn2()) {
	    			mMyCameras.stopAudio();
	    		}
	        	showListDialog(getResources().getString(R.string.preset_set),
		        			getResources().getStringArray(R.array.preset_list), new OnItemPickListener() {
									@Override
									public void onItemPick(int position) {
										mMyCameras.onStatusChange(position);
			        				}
			        	});

	    		break;
	        }
		}
    };

    /**
     * Builds an AlertDialog whose title is a colored Button and whose rows come from
     * TextListAdapter. Tapping a row passes its zero-based index to the listener, and a null
     * listener is skipped. A new dialog is built and shown on every call.
     */
    public void showListDialog(String title, String[] items, final OnItemPickListener listener) {
    	Button btnTitle = new Button(this);
    	btnTitle.setText(title);
    	btnTitle.setBackgroundColor(Color.argb(255, 5, 53, 84));
    	AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
    	aDialog.setCustomTitle(btnTitle);
    	aDialog.setAdapter(new TextListAdapter(getBaseContext(), items), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int position) {
				if (listener != null) {
					listener.onItemPick(position);
				}
			}
    	});
    	aDialog.create().show();
    }

    /**
     * Callback that receives the zero-based row index picked in showListDialog.
     */
    interface OnItemPickListener {
    	void onItemPick(int position);
    }

}
