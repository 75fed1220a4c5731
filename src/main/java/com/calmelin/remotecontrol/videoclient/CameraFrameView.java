/*
 * Shows a live camera picture with its on-screen controls, inside a ViewGroup that sizes and
 * places every child itself. initWithType adds the children in a fixed order, and onMeasure uses
 * that order to work out each child's bounds, which onLayout then applies. Swipes and D-pad keys
 * become PTZ commands sent through the shared CameraManager. Taps and clicks switch the stream,
 * audio, snapshot and full-screen actions. setViewState, showWeltView and a six-second Handler
 * callback keep the visibility flags in step with the buttons, and focus callbacks add a dashed
 * border child around the view that has key focus.
 */
package com.calmelin.remotecontrol.videoclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmelin.display.BitmapCache;
import com.calmelin.display.DisplayUtils;
import com.calmelin.remotecontrol.AppState;
import com.calmelin.remotecontrol.theme.ThemeManager;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.statusbar.StatusBarView;
import com.calmelin.widget.workspace.CellLayout;
import com.quanma.smarthome.R;
import com.tutk.IOTC.Monitor;

/**
 * Acts as its own touch and click listener. onTouch and onClick tell the sending child apart by
 * its view id minus 100, which matches the *_INDEX constants below.
 */
public class CameraFrameView extends ViewGroup implements View.OnClickListener, View.OnTouchListener {
    private final String TAG = "CameraFrameView";
    private final boolean DEBUG = true;

    private ThemeManager mThemeManager;
    /**
     * Largest movement, in pixels on each axis, that onTouch still counts as a tap.
     */
    private final byte MIN_DISTANCE = 5;
    /**
     * Longest time in milliseconds between down and up for a touch to count as a swipe or tap; a
     * longer press sends nothing.
     */
    private final int CLICK_TIME = 500;

    /**
     * View states handled by setViewState; any value outside 0 to 4 leaves the view unchanged,
     * because its switch has no default.
     */
    public final static byte VIDEOVIEW_OFFLINE = 0;
    public final static byte VIDEOVIEW_ONLINE = 1;
    public final static byte VIDEOVIEW_VIDEOON = 2;
    public final static byte VIDEOVIEW_VIDEOONWITHICON = 3;
    public final static byte VIDEOVIEW_VIEW_GONE = 4;

    /**
     * Child views created by initWithType; they are null until it runs, so every method that
     * touches them needs initWithType to have run first.
     */
    public Monitor mMonitor;
    public TextView mBlackBackground;
    public ImageButton mImgBtnCamSw;
    public TextView mLblCamState;
    public ImageButton mImgBtnFullScreen;
    public ImageButton mImgBtnListenSpeak;
    public ImageButton mImgBtnSpeak;
    public ImageButton mImgBtnBmpSave;

    /**
     * Each constant equals a control's view id minus 100 (the Monitor is 100, the scroller 107),
     * not its child position: child 0 is the black backdrop, so the Monitor is child 1 in
     * onMeasure.
     */
    public final static byte MONITOR_INDEX = 0;
    public final static byte CAMSW_INDEX = MONITOR_INDEX + 1;
    public final static byte CAMSTATUS_INDEX = CAMSW_INDEX + 1;
    public final static byte FULLSCREEN_INDEX = CAMSTATUS_INDEX + 1;
    public final static byte LISTEN_SPEAK_INDEX = FULLSCREEN_INDEX + 1;
    public final static byte SPEAK_INDEX = LISTEN_SPEAK_INDEX + 1;
    public final static byte BMPSAVE_INDEX = SPEAK_INDEX + 1;
    public final static byte SCROLLER_INDEX = BMPSAVE_INDEX + 1;

    /**
     * Mirror the visibility of the play switch, the state label and the control buttons, so
     * setViewState and the related methods only call setVisibility when a state really changes.
     */
    boolean isCamSwShow, isLblHintShow, isCtrlViewShow;
    /**
     * True while the delayed auto-hide runnable is pending, so setViewState does not post a second
     * one while it is set.
     */
    boolean isDismissSuspendView;
    boolean isSetResolution;
    /**
     * Public switch for key-navigation borders: while false, setFocusBorder and setFocusItem do
     * nothing, and setViewState still posts the auto-hide.
     */
    public boolean isDisplayFocusFrame;
    /**
     * Set by the 0 key while the Monitor has focus; while true, focusSearch keeps focus on the
     * Monitor so the arrow keys only steer the camera.
     */
    private boolean isFocusPinCamera;

    /**
     * Base sizes in unscaled units; onMeasure multiplies them by curScale (a display scale plus
     * 0.3) before using them.
     */
    private final int ICON_WID = 90;
    private final int ICON_HEI = 90;
    private final int STATUS_WID = 300;
    private final int STATUS_HEI = 50;

    private final int V_SPACE = 20;
    private final int H_SPACE = 5;

    private final int SPEAKER_WID = 140;
    private final int SPEAKER_HEI = 140;

    /**
     * Used as the scroller's thickness: its height in portrait and its width in landscape, before
     * scaling.
     */
    private final int SCROLLER_HEI = 150;

    /**
     * Size of the video area that onMeasure computes from child 0; later children are centred in
     * it or aligned to its edges.
     */
    public int mDisplayWid, mDisplayHei;
    /**
     * Monitor size, copied from the display size the first time onMeasure finds it zero and then
     * kept across measures; because it is public it can be assigned elsewhere, and any non-zero
     * value is used as it is.
     */
    public int mMonitorWid, mMonitorHei;
    /**
     * Touch-down point recorded by onTouch and used on release to get the swipe offset.
     */
    private int mPreX, mPreY;
    /**
     * Height kept clear at the top in landscape, computed in initWithType; onMeasure starts the
     * landscape scroller below it.
     */
    private int mStatusHei;

    private AppState mJPLGlobal;

    private CellLayout mCellLayout;

    private ViewGroup mScrollView;

    int mCamType;

    /**
     * Play-switch images: index 0 normal, 1 pressed, 2 disabled; setConncted picks 0 or 2 by
     * connection state.
     */
    private final String PlayTable[] = {"camera_play.png", "camera_play_clicked.png",
            "camera_play_disable.png"};

    /**
     * Shared camera controller taken from the main activity; every stream, audio, talk and PTZ
     * call in this view goes through it.
     */
    private CameraManager mMyCameras;

    public CameraFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThemeManager = ThemeManager.getInstance(context);
        mJPLGlobal = AppState.getInstance();
        // All three constructors read the main activity from AppState, so AppState.mainActivity
        // must be set before this view is created or inflated.
        mMyCameras = mJPLGlobal.mainActivity.mMyCameras;
        // FOCUS_BEFORE_DESCENDANTS lets the group itself take focus before any child is offered
        // it.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    public CameraFrameView(Context context) {
        super(context);
        mThemeManager = ThemeManager.getInstance(context);
        mJPLGlobal = AppState.getInstance();
        mMyCameras = mJPLGlobal.mainActivity.mMyCameras;
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    public CameraFrameView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mThemeManager = ThemeManager.getInstance(context);
        mJPLGlobal = AppState.getInstance();
        mMyCameras = mJPLGlobal.mainActivity.mMyCameras;
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    /**
     * Replaces the state label's text; valid only after initWithType has created the label.
     */
    public void setStateHint(String str) {
        mLblCamState.setText(str);
    }

    /**
     * Builds every child and must run once before the view is measured. The order of the addView
     * calls fixes the child positions that onMeasure switches on, so a new child must go at the
     * end or onMeasure's cases must be renumbered.
     */
    public void initWithType(byte camType) {
        Log.d(TAG, "initWithType");
        isCtrlViewShow = true;
        isCamSwShow = true;
        if (DEBUG) {
            Log.d(TAG, "av set_isCamSwShow_0 : " + isCamSwShow);
        }
        isLblHintShow = true;

        isDismissSuspendView = false;
        mCamType = camType;

        if (DEBUG) {
            Log.d(TAG, "av _init_0");
        }
        // Child 0 is a clickable black backdrop. Its touches reach onTouch, so swipes on the empty
        // area still steer the camera.
        mBlackBackground = new TextView(getContext());
        mBlackBackground.setOnTouchListener(this);
        mBlackBackground.setClickable(true);
        mBlackBackground.setBackgroundColor(Color.BLACK);
        addView(mBlackBackground, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_ 摄像头 view");
        }
        // Child 1 is the video surface, with id 100 so onTouch maps it to MONITOR_INDEX. It is
        // focusable so the Enter-key path and the 0-key pin can find it.
        mMonitor = new Monitor(getContext(), null);
        mMonitor.setFocusable(true);
        mMonitor.setFocusableInTouchMode(true);
        mMonitor.setOnTouchListener(this);
        mMonitor.setId(100);
        mMonitor.setBackgroundColor(Color.BLACK);
        addView(mMonitor, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_4");
        }
        if (DEBUG) {
            Log.d(TAG, "av _init_ 摄像头 开关");
        }

        // Child 2 is the play switch, id 101. Its background is a state-list drawable built from
        // the normal and pressed images.
        mImgBtnCamSw = new ImageButton(getContext());
        mImgBtnCamSw.setFocusable(true);
        Drawable normalDrawable = mThemeManager.getDrawable(false,
                PlayTable[0]);
        Drawable clickedDrawable = mThemeManager.getDrawable(false,
                PlayTable[1]);
        Drawable selector = BitmapCache.createStateListDrawable(getContext(),
                normalDrawable, clickedDrawable, normalDrawable, normalDrawable);
        mImgBtnCamSw.setBackground(selector);
        mImgBtnCamSw.setId(101);
        mImgBtnCamSw.setOnClickListener(this);
        addView(mImgBtnCamSw, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_ 摄像头 状态");
        }
        // Child 3 is the connection state label, showing the connecting text until setStateHint
        // changes it.
        mLblCamState = new TextView(getContext());
        mLblCamState.setText(R.string.video_cnnt);
        mLblCamState.setGravity(Gravity.CENTER);
        addView(mLblCamState, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_6 摄像头 全屏");
        }
        // Child 4 is the full-screen button, id 103.
        mImgBtnFullScreen = new ImageButton(getContext());
        mImgBtnFullScreen.setFocusable(true);
        Drawable ImgBtnFullScreenNormal = mThemeManager.getDrawable(false,
                "camera_fullscreen.png");
        Drawable ImgBtnFullScreenDown = mThemeManager.getDrawable(false,
                "camera_fullscreen_clicked.png");
        Drawable selectorFullScreen = BitmapCache.createStateListDrawable(getContext(),
                ImgBtnFullScreenNormal, ImgBtnFullScreenDown, ImgBtnFullScreenNormal,
                ImgBtnFullScreenNormal);
        mImgBtnFullScreen.setBackground(selectorFullScreen);
        mImgBtnFullScreen.setOnClickListener(this);
        mImgBtnFullScreen.setId(103);
        addView(mImgBtnFullScreen, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_ 摄像头 截屏");
        }
        // Child 5 is the snapshot button with id 106, so its child position and its id index
        // differ; keep both in mind when editing onMeasure or onClick.
        mImgBtnBmpSave = new ImageButton(getContext());
        mImgBtnBmpSave.setFocusable(true);
        Drawable ImgBtnBmpSaveNormal = mThemeManager.getDrawable(false,
                "camera_snapshot.png");
        Drawable ImgBtnBmpSaveDown = mThemeManager.getDrawable(false,
                "camera_snapshot_clicked.png");
        Drawable selectorSnapShot = BitmapCache.createStateListDrawable(getContext(),
                ImgBtnBmpSaveNormal, ImgBtnBmpSaveDown, ImgBtnBmpSaveNormal,
                ImgBtnBmpSaveNormal);
        mImgBtnBmpSave.setBackground(selectorSnapShot);
        mImgBtnBmpSave.setOnClickListener(this);
        mImgBtnBmpSave.setId(106);
        addView(mImgBtnBmpSave, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_ 摄像头 监听");
        }
        // Child 6 is the listen toggle, id 104; onClick swaps its background as audio turns on and
        // off.
        mImgBtnListenSpeak = new ImageButton(getContext());
        mImgBtnListenSpeak.setFocusable(true);
        Drawable ImgBtnListenSpeakNormal = mThemeManager.getDrawable(false,
                "camera_speaker_off.png");
        Drawable ImgBtnListenSpeakDown = mThemeManager.getDrawable(false,
                "camera_speaker_off_clicked.png");
        Drawable selectorListenSpeak = BitmapCache.createStateListDrawable(getContext(),
                ImgBtnListenSpeakNormal, ImgBtnListenSpeakDown, ImgBtnListenSpeakNormal,
                ImgBtnListenSpeakNormal);
        mImgBtnListenSpeak.setBackground(selectorListenSpeak);
        mImgBtnListenSpeak.setOnClickListener(this);
        mImgBtnListenSpeak.setId(104);
        addView(mImgBtnListenSpeak, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_7");
        }
        if (DEBUG) {
            Log.d(TAG, "av _init_ 摄像头 对讲");
        }
        // Child 7 is the push-to-talk button, id 105, kept hidden until listening is switched on.
        mImgBtnSpeak = new ImageButton(getContext());
        mImgBtnSpeak.setFocusable(true);
        Drawable ImgBtnSpeaker = mThemeManager.getDrawable(false,
                "camera_call_on.png");
        mImgBtnSpeak.setBackground(ImgBtnSpeaker);
        // Push-to-talk: a press stops playback audio and starts talk, and a release stops talk and
        // restarts audio. Each step needs the opposite mode to be on, so a press while not
        // listening does nothing. Returning true for every action consumes the touch, so no click
        // is fired.
        mImgBtnSpeak.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (!mMyCameras.isAudioOn2())
                            return true;
                        mMyCameras.stopAudio();
                        mMyCameras.startTalk();
                        mImgBtnSpeak
                                .setBackground(mThemeManager
                                        .getDrawable(false, "camera_call_on_clicked.png"));
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!mMyCameras.isTalkOn2())
                            return true;
                        mMyCameras.stopTalk();
                        mMyCameras.startAudio();
                        mImgBtnSpeak.setBackground(mThemeManager
                                .getDrawable(false, "camera_call_on.png"));
                        break;
                }
                return true;
            }
        });
        mImgBtnSpeak.setId(105);
        mImgBtnSpeak.setVisibility(INVISIBLE);
        addView(mImgBtnSpeak, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_9");
        }

        // Child 8 is the scroller, id 107. It scrolls horizontally in portrait and vertically
        // otherwise, and the type is chosen once here from the orientation at that moment.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mScrollView = new HorizontalScrollView(getContext());
        } else {
            mScrollView = new ScrollView(getContext());
        }
        mScrollView.setVerticalScrollBarEnabled(false);
        mScrollView.setOnTouchListener(this);
        mScrollView.setId(107);
        mScrollView.setSaveEnabled(false);
        addView(mScrollView, getChildCount());

        if (DEBUG) {
            Log.d(TAG, "av _init_a");
        }
        // Status bar height: 60 scaled by StatusBarView.getScale, where the boolean passed is true
        // whenever the orientation is not landscape.
        mStatusHei = (int) (StatusBarView.getScale(getContext(), getResources()
                .getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) *
                60);
        if (DEBUG) {
            Log.d(TAG, "av _init_b");
        }
    }

    /**
     * Turns quick touches on the backdrop, the Monitor and the scroller into camera actions. Down
     * only records the start point and returns false, so the child's own handling goes on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPreX = (int) event.getX();
                mPreY = (int) event.getY();
                return false;
            case MotionEvent.ACTION_UP:
                // Id minus 100 identifies the source. The backdrop has no id set, so it never
                // matches SCROLLER_INDEX, while the scroller (107) does and is left out of
                // gestures.
                byte eventSource = (byte) (v.getId() - 100);
                boolean isPassEvent = false;
                // The axis test uses a 2:1 ratio. Offsets (-60, 10) give 60 > 20, a leftward swipe
                // that sends command 2. Offsets (3, 40) give 6 < 40, a downward swipe that sends
                // 3. Offsets (2, 1) fall in the middle band and are under MIN_DISTANCE on both
                // axes, so they count as a tap.
                if ((int) (event.getEventTime() - event.getDownTime()) < CLICK_TIME
                        && eventSource != SCROLLER_INDEX) {
                    int offsetX = (int) (event.getX() - mPreX);
                    int offsetY = (int) (event.getY() - mPreY);
                    if (Math.abs(offsetX) > Math.abs(offsetY) * 2) {
                        if (DEBUG) {
                            Log.d(TAG, "av onTouch:SndPtz LeftRight");
                        }
                        if (0 > offsetX) {
                            mMyCameras.sendPtzCommand(2);
                        } else {
                            mMyCameras.sendPtzCommand(1);
                        }
                        mJPLGlobal.mainActivity
                                .PlaySoundOnce("switch_2.wav");
                        isPassEvent = true;
                    } else if (Math.abs(offsetX) * 2 >= Math.abs(offsetY)) {
                        if (Math.abs(offsetX) < MIN_DISTANCE
                                && Math.abs(offsetY) < MIN_DISTANCE) {
                            if (DEBUG) {
                                Log.d(TAG, "av setViewState_onTouch_up: "
                                        + ((isCtrlViewShow == false) ? VIDEOVIEW_VIDEOONWITHICON
                                        : VIDEOVIEW_VIDEOON));
                            }
                            setViewState((isCtrlViewShow == false) ? VIDEOVIEW_VIDEOONWITHICON
                                    : VIDEOVIEW_VIDEOON);
                            isPassEvent = true;
                        }

                    } else {
                        if (DEBUG) {
                            Log.d(TAG, "av onTouch:SndPtz UpDown");
                        }
                        // A positive offsetY, a downward drag on screen, sends 3; an upward drag
                        // sends 4.
                        if (0 < offsetY) {
                            mMyCameras.sendPtzCommand(3);
                        } else {
                            mMyCameras.sendPtzCommand(4);
                        }

                        mJPLGlobal.mainActivity
                                .PlaySoundOnce("switch_2.wav");
                        isPassEvent = true;
                    }
                }

                mPreX = 0;
                mPreY = 0;
                // True only when a PTZ command or a tap toggle was handled, which keeps the
                // child's own handler from seeing that release.
                return isPassEvent;
        }
        // Move, cancel and other actions pass through untouched.
        return false;
    }

    /**
     * Handles the clickable buttons by id. The click sound plays first for every click, even for
     * ones that then do nothing.
     */
    @Override
    public void onClick(View view) {
        mJPLGlobal.mainActivity.PlaySoundOnce("switch_2.wav");
        byte eventSource = (byte) (view.getId() - 100);
        switch (eventSource) {
            case LISTEN_SPEAK_INDEX: {
                // Listening works only while video is on; otherwise the click has no effect beyond
                // the sound.
                if (!mMyCameras.isVideoOn2())
                    return;
                // Turning listening on shows push-to-talk and enables voice talk before starting
                // audio. Turning it off does the reverse in the opposite order and restores the
                // listen button's normal and pressed images.
                if (!mMyCameras.isAudioOn2()) {
                    Drawable ImgBtnListenSpeakLiveSndOn = mThemeManager.getDrawable(
                            false, "camera_speaker_on_enable.png");
                    mImgBtnListenSpeak.setBackground(ImgBtnListenSpeakLiveSndOn);
                    mImgBtnSpeak.setVisibility(VISIBLE);
                    mMyCameras.enableVoiceTalk(true);
                    mMyCameras.startAudio();
                } else {
                    Drawable ImgBtnListenSpeakNormal = mThemeManager.getDrawable(false,
                            "camera_speaker_off.png");
                    Drawable ImgBtnListenSpeakDown = mThemeManager.getDrawable(false,
                            "camera_speaker_off_clicked.png");
                    Drawable selectorListenSpeak = BitmapCache.createStateListDrawable(
                            getContext(), ImgBtnListenSpeakNormal, ImgBtnListenSpeakDown,
                            ImgBtnListenSpeakNormal, ImgBtnListenSpeakNormal);
                    mImgBtnListenSpeak.setBackground(selectorListenSpeak);
                    mImgBtnSpeak.setVisibility(INVISIBLE);
                    mMyCameras.stopAudio();
                    mMyCameras.enableVoiceTalk(false);
                }
            }
            break;

            case CAMSW_INDEX: {
                // Online status 0 toggles the stream. When it is stopped, the switch and label are
                // hidden and live streaming starts; when it is playing, the controls are hidden,
                // the switch and label come back, and everything stops. Status 2 calls both
                // camera-id change callbacks with the current id; any other status does nothing.
                if (mMyCameras.getOnlineStatus() == 0) {
                    if (!mMyCameras.isVideoOn2()) {

                        mImgBtnCamSw.setBackground(mThemeManager
                                .getDrawable(true, PlayTable[1]));

                        if (isCamSwShow) {
                            isCamSwShow = false;
                            if (DEBUG) {
                                Log.d(TAG, "av set_isCamSwShow_6 : " + isCamSwShow);
                            }
                            mImgBtnCamSw.setVisibility(GONE);
                        }

                        if (isLblHintShow) {
                            isLblHintShow = false;
                            mLblCamState.setVisibility(GONE);
                        }

                        if (DEBUG) {
                            FileLogger.log(TAG, "av StartVideoLiveStream _4");
                        }
                        mMyCameras.startLiveStream();
                    } else {

                        mImgBtnCamSw
                                .setBackground(mThemeManager.getDrawable(true,
                                        PlayTable[0]));
                        showWeltView(false);

                        if (!isCamSwShow) {
                            isCamSwShow = true;
                            if (DEBUG) {
                                Log.d(TAG, "av set_isCamSwShow_2 : " + isCamSwShow);
                            }
                            mImgBtnCamSw.setVisibility(VISIBLE);
                        }

                        if (!isLblHintShow) {
                            isLblHintShow = true;
                            mLblCamState.setVisibility(VISIBLE);
                        }

                        if (DEBUG) {
                            Log.d(TAG, "av setViewState_onStop_2: ");
                        }
                        mMyCameras.stopAll();
                    }
                } else if (mMyCameras.getOnlineStatus() == 2) {
                    mMyCameras.onCameraIdChange(mMyCameras.currentCameraId);
                    mMyCameras.onCameraIdChanged(mMyCameras.currentCameraId);
                }
            }
            break;

            case BMPSAVE_INDEX: {
                Log.d(TAG, "av BMPSAVE _1");
                // Only a missing string resource is caught here; any other exception reaches the
                // caller.
                try {
                    String title = getResources().getString(R.string.alert);
                    Log.d(TAG, "av BMPSAVE _2");
                    String msgOut;
                    // The capture name comes from CommonUtils.getNowSimple; the boolean result
                    // only decides which message the dialog shows.
                    if (mMyCameras.capturePicture(CommonUtils.getNowSimple())) {
                        Log.d(TAG, "av BMPSAVE _3");

                        msgOut = getResources().getString(R.string.capture_success);
                    } else {
                        Log.d(TAG, "av BMPSAVE _4");

                        msgOut = getResources().getString(R.string.capture_failed);
                    }

                    Log.d(TAG, "av BMPSAVE _5");

                    DialogView dialog = DialogView.getDialogView();
                    Log.d(TAG, "av BMPSAVE _6");

                    dialog.setButton(getResources().getString(
                            R.string.ok), null, null, null);
                    Log.d(TAG, "av BMPSAVE _7");

                    dialog.showDialog(
                            mJPLGlobal.avExtActivity, title, msgOut);
                    Log.d(TAG, "av BMPSAVE _8");

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            break;

            case FULLSCREEN_INDEX: {
                if (DEBUG) {
                    Log.d(TAG, "av setViewState_onStop_3: ");
                }
                // Stops the embedded stream before opening the full-screen activity, and clears
                // isMinScreen on avExtActivity's camera fragment, so avExtActivity must be set.
                mMyCameras.stopAll();
                mJPLGlobal.avExtActivity.mCameraFragment.isMinScreen = false;
                Intent intent = new Intent();
                intent.setClass(mJPLGlobal.avExtActivity, FullScreenLiveActivity.class);
                mJPLGlobal.avExtActivity.startActivity(intent);
                if (DEBUG) {
                    Log.d(TAG, "av FullScreenLiveActivity _1");
                }
            }
            break;
        }
    }

    /**
     * Applies the bounds that onMeasure already stored with setLeft and setTop. Only left and top
     * are read back, and width and height come from each child's measured size, so a layout with
     * no measure before it reuses stale positions.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = getChildAt(i);
            view.layout(view.getLeft(), view.getTop(), view.getLeft()
                    + view.getMeasuredWidth(), view.getTop()
                    + view.getMeasuredHeight());
        }
    }

    /**
     * Works out each child's position and size by child index and stores the position on the child
     * directly. A zero width or height falls back to the default ViewGroup measurement.
     */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int width = MeasureSpec.getSize(wSpec);
        int height = MeasureSpec.getSize(hSpec);
        int wMode = MeasureSpec.getMode(wSpec);
        int hMode = MeasureSpec.getMode(hSpec);
        if (width <= 0 || height <= 0)
            super.onMeasure(wSpec, hSpec);
        else {
            Log.d(TAG, "av PagedView.onMeasure(" + wSpec + "): " + width + ", " + height);

            int curOrientation = getResources().getConfiguration().orientation;
            int childCount = getChildCount();

            // Icon scale is the display setting's X scale in portrait and its Y scale otherwise,
            // plus 0.3. For example, a scaleX of 1.0 gives 1.3, so a 90-unit icon becomes 117
            // pixels.
            float curScale;
            if (curOrientation == Configuration.ORIENTATION_PORTRAIT) {
                curScale = mJPLGlobal.displaySettings.scaleX + 0.3f;
            } else {
                curScale = mJPLGlobal.displaySettings.scaleY + 0.3f;
            }

            float offsetX = 0f, offsetY = 0f, height1 = 0f, width1 = 0f;
            // sizes carry over to children not handled by any case below
            int curViewW = 0, curViewH = 0;

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // cases follow the order in which initWithType adds the children
                switch (i) {
                    // The backdrop defines the video area: full width less 2 in portrait,
                    // five-eighths of the width less 2 in landscape, and full height less a top
                    // line and 2. In portrait, with width 1080, height 800 and a line width of 2,
                    // the area is 1078 by 796 at (1, 3); width1 and height1 keep that origin for
                    // the later cases.
                    case 0: {
                        int lineWidth = (int) (StatusBarView.getScale(getContext(),
                                curOrientation == Configuration.ORIENTATION_LANDSCAPE) * 2 + 0.5);
                        if (curOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            mDisplayWid = width - 2;
                        } else {
                            mDisplayWid = (int) (width * 5 / 8.0 - 2);
                        }
                        mDisplayHei = height - lineWidth - 2;

                        curViewW = mDisplayWid;
                        curViewH = mDisplayHei;

                        offsetY = 1.0f + lineWidth;
                        offsetX = 1.0f;

                        height1 = offsetY;
                        width1 = 1.0f;
                    }
                    break;
                    case 1: {
                        // The Monitor size is taken from the video area only while it is still
                        // zero, so later measures, including ones after a rotation, keep the first
                        // size unless it is assigned elsewhere.
                        if (mMonitorWid == 0 || mMonitorHei == 0) {
                            mMonitorWid = mDisplayWid;
                            mMonitorHei = mDisplayHei;
                        }

                        // In portrait the Monitor is a quarter of the stored height and is centred
                        // in the area. Continuing the example, it is 1078 by 199 at (1, 3 + 298) =
                        // (1, 301).
                        if (curOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            curViewW = mMonitorWid;
                            curViewH = mMonitorHei / 4;
                        } else {
                            curViewW = mMonitorWid;
                            curViewH = mMonitorHei;
                        }
                        offsetX = width1 + (int) ((mDisplayWid - curViewW) / 2.0);
                        offsetY = height1 + (int) ((mDisplayHei - curViewH) / 2.0);
                    }
                    break;
                    case 2: {
                        // The play switch is a scaled square centred in the area and lifted by 10
                        // scaled units. At scale 1.3 it is 117 pixels at x = 1 + 480.5 = 481.5 and
                        // y = 3 + 339.5 - 13 = 329.5, which become 481 and 329 when stored.
                        float genericWidth = ICON_WID * curScale;
                        float genericHeight = ICON_HEI * curScale;
                        offsetX = width1 + (float) ((mDisplayWid - genericWidth) / 2.0);
                        offsetY = height1 + (float) ((mDisplayHei - genericHeight) / 2.0 - 10 * curScale);

                        curViewW = (int) genericWidth;
                        curViewH = (int) genericHeight;
                    }
                    break;
                    case 3: {
                        // The state label is 300 by 50 scaled and centred horizontally. Its top is
                        // the play switch's top plus 90 scaled units, the icon height, so the
                        // label sits directly under the switch.
                        float genericWidth = STATUS_WID * curScale;
                        float genericHeight = STATUS_HEI * curScale;
                        offsetX = width1 + (float) ((mDisplayWid - genericWidth) / 2.0);
                        offsetY = height1 + (float) ((mDisplayHei - ICON_HEI * curScale) / 2.0 + 80 * curScale);

                        curViewW = (int) genericWidth;
                        curViewH = (int) genericHeight;
                    }
                    break;
                    // Cases 4 to 7 stack the right-hand buttons one per quarter of the area
                    // height, each V_SPACE scaled below its quarter line, with its left edge
                    // (H_SPACE + icon width) scaled in from the area's right edge. At scale 1.3, x
                    // = 1 + 1078 - 95 * 1.3 = 955.5, and row k starts at 3 + k * 199 + 26.
                    case 4:
                        curViewW = (int) (ICON_WID * curScale);
                        curViewH = (int) (ICON_HEI * curScale);
                        offsetX = width1 + mDisplayWid - (H_SPACE + ICON_WID) * curScale;
                        offsetY = (float) (height1 + 0 * mDisplayHei / 4.0 + V_SPACE
                                * curScale);
                        break;
                    case 5:
                        curViewW = (int) (ICON_WID * curScale);
                        curViewH = (int) (ICON_HEI * curScale);
                        offsetX = width1 + mDisplayWid - (H_SPACE + ICON_WID) * curScale;
                        offsetY = (float) (height1 + 1 * mDisplayHei / 4.0 + V_SPACE
                                * curScale);
                        break;
                    case 6:
                        curViewW = (int) (ICON_WID * curScale);
                        curViewH = (int) (ICON_HEI * curScale);
                        offsetX = width1 + mDisplayWid - (H_SPACE + ICON_WID) * curScale;
                        offsetY = (float) (height1 + 2 * mDisplayHei / 4.0 + V_SPACE
                                * curScale);
                        break;
                    case 7:
                        // The push-to-talk button uses the larger speaker size, and its right
                        // margin is worked out from that size.
                        curViewW = (int) (SPEAKER_WID * curScale);
                        curViewH = (int) (SPEAKER_HEI * curScale);
                        offsetX = width1 + mDisplayWid - (H_SPACE + SPEAKER_WID) * curScale;
                        offsetY = (float) (height1 + 3 * mDisplayHei / 4.0 + V_SPACE
                                * curScale);
                        break;
                    // The scroller's thickness is SCROLLER_HEI scaled. In portrait it runs the
                    // full width below the area; in landscape it stands to the right of the area,
                    // from mStatusHei down to the bottom.
                    case 8: {
                        curViewW = (int) (SCROLLER_HEI * curScale);
                        if (curOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            offsetX = 0;
                            offsetY = height1 + mDisplayHei + V_SPACE * curScale;
                            curViewH = curViewW;
                            curViewW = width;
                        } else {
                            offsetX = width1 + mDisplayWid + V_SPACE * curScale;
                            offsetY = mStatusHei;
                            curViewH = height - mStatusHei;
                        }
                    }
                    break;
                    // Of the extra children only the focus border is placed here, using the
                    // minimum size and the left and top that setFocusBorder gave it.
                    default:
                        if (child.getId() == R.id.focused_frame) {
                            curViewW = child.getMinimumWidth();
                            curViewH = child.getMinimumHeight();
                            offsetX = child.getLeft();
                            offsetY = child.getTop();
                        }
                        break;
                }
                // Bounds are stored here so onLayout can read left and top back. Each measure spec
                // keeps the parent's mode with the computed size.
                child.setLeft((int) offsetX);
                child.setRight((int) (offsetX + curViewW));
                child.setTop((int) offsetY);
                child.setBottom((int) (offsetY + curViewH));
                child.measure(MeasureSpec.makeMeasureSpec(curViewW, wMode),
                        MeasureSpec.makeMeasureSpec(curViewH, hMode));
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Resets every control to its plain image instead of the pressed-state selectors built in
     * initWithType, with the play switch normal when connected and disabled otherwise.
     */
    public void setConncted(boolean connected) {
        mImgBtnCamSw.setBackground(mThemeManager.getDrawable(true,
                PlayTable[(connected) ? 0 : 2]));
        mImgBtnFullScreen.setBackground(mThemeManager.getDrawable(
                false,
                "camera_fullscreen.png"));
        mImgBtnListenSpeak
                .setBackground(mThemeManager.getDrawable(false,
                        "camera_speaker_off.png"));
        mImgBtnSpeak.setBackground(mThemeManager.getDrawable(false,
                "camera_call_on.png"));
        mImgBtnBmpSave.setBackground(mThemeManager.getDrawable(
                false,
                "camera_snapshot.png"));
    }

    /**
     * Moves the controls into one of the VIDEOVIEW_* states. Each branch checks the visibility
     * flags first, so views change only when needed.
     */
    public void setViewState(byte viewStat) {
        switch (viewStat) {
            // Offline shows the disabled switch and the state label, hides the control buttons and
            // sets the Monitor back to black.
            case VIDEOVIEW_OFFLINE:
                setConncted(false);
                showWeltView(false);
                mImgBtnCamSw.setBackgroundDrawable(mThemeManager
                        .getDrawable(true, PlayTable[2]));
                if (!isCamSwShow) {
                    isCamSwShow = true;
                    if (DEBUG) {
                        Log.d(TAG, "av set_isCamSwShow_3 : " + isCamSwShow);
                    }
                    mImgBtnCamSw.setVisibility(VISIBLE);
                }
                if (!isLblHintShow) {
                    isLblHintShow = true;
                    mLblCamState.setVisibility(VISIBLE);
                }
                mMonitor.setBackgroundColor(Color.BLACK);
                break;
            // Video playing with nothing over the picture: the switch, the label and the buttons
            // are all hidden.
            case VIDEOVIEW_VIDEOON:
                showWeltView(false);

                if (isCamSwShow) {
                    isCamSwShow = false;
                    if (DEBUG) {
                        Log.d(TAG, "av set_isCamSwShow_7 : " + isCamSwShow);
                    }
                    mImgBtnCamSw.setVisibility(GONE);
                }
                if (isLblHintShow) {
                    isLblHintShow = false;
                    mLblCamState.setVisibility(GONE);
                }
                break;
            // Video playing with controls: the switch shows its pressed image and the buttons
            // appear. Unless a hide is already pending or focus borders are on, the runnable hides
            // them again after 6000 ms.
            case VIDEOVIEW_VIDEOONWITHICON:
                mImgBtnCamSw.setBackground(mThemeManager.getDrawable(
                        true, PlayTable[1]));
                if (DEBUG) {
                    Log.d(TAG, "av isCamSwShow : " + isCamSwShow);
                }
                if (!isCamSwShow) {
                    isCamSwShow = true;
                    if (DEBUG) {
                        Log.d(TAG, "av set_isCamSwShow_1 : " + isCamSwShow);
                    }
                    mImgBtnCamSw.setVisibility(VISIBLE);
                }
                if (isLblHintShow) {
                    isLblHintShow = false;
                    mLblCamState.setVisibility(GONE);
                }
                showWeltView(true);
                if (!isDismissSuspendView && !isDisplayFocusFrame) {
                    isDismissSuspendView = true;
                    handler.postDelayed(runnable, 6000);
                }
                break;
            // Online works like offline but uses the normal switch image and leaves the Monitor
            // colour alone.
            case VIDEOVIEW_ONLINE:
                isSetResolution = false;
                setConncted(true);
                showWeltView(false);
                mImgBtnCamSw.setBackground(mThemeManager.getDrawable(
                        true, PlayTable[0]));
                if (!isCamSwShow) {
                    isCamSwShow = true;
                    if (DEBUG) {
                        Log.d(TAG, "av set_isCamSwShow_4 : " + isCamSwShow);
                    }
                    mImgBtnCamSw.setVisibility(VISIBLE);
                }
                if (!isLblHintShow) {
                    isLblHintShow = true;
                    mLblCamState.setVisibility(VISIBLE);
                }
                break;
            // The gone state sets the flags directly and hides the switch and label without
            // checking, with a dark grey Monitor.
            case VIDEOVIEW_VIEW_GONE:
                setConncted(false);
                showWeltView(false);
                mImgBtnCamSw.setBackgroundDrawable(mThemeManager
                        .getDrawable(true, PlayTable[2]));
                isCamSwShow = false;
                if (DEBUG) {
                    Log.d(TAG, "av set_isCamSwShow_a : " + isCamSwShow);
                }
                mImgBtnCamSw.setVisibility(GONE);
                isLblHintShow = false;
                mLblCamState.setVisibility(GONE);
                mMonitor.setBackgroundColor(Color.DKGRAY);
                break;
        }
    }

    /**
     * Shows or hides the full-screen, snapshot, listen and push-to-talk buttons as a group.
     * Showing is skipped when isCtrlViewShow is already true, and push-to-talk appears only while
     * audio is on. Hiding always runs and uses GONE, while initWithType starts push-to-talk as
     * INVISIBLE.
     */
    public void showWeltView(boolean isShow) {
        if (isShow) {
            if (isCtrlViewShow) {
                return;
            }
            isCtrlViewShow = true;
            mImgBtnFullScreen.setVisibility(VISIBLE);
            mImgBtnListenSpeak.setVisibility(VISIBLE);
            mImgBtnBmpSave.setVisibility(VISIBLE);
            if (!mMyCameras.isAudioOn2())
                return;
            mImgBtnSpeak.setVisibility(VISIBLE);
        } else {
            isCtrlViewShow = false;
            mImgBtnFullScreen.setVisibility(GONE);
            mImgBtnListenSpeak.setVisibility(GONE);
            mImgBtnBmpSave.setVisibility(GONE);
            mImgBtnSpeak.setVisibility(GONE);
        }
    }

    /**
     * Bound to the looper of the thread that constructs this view, so the delayed hide runs on
     * that thread.
     */
    Handler handler = new Handler();
    /**
     * Auto-hide posted by setViewState. While talk is on it only clears the pending flag, so the
     * controls stay up; otherwise it hides them through DismissSuspendView. Removing callbacks
     * afterwards also drops any other queued copy of this runnable.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!mMyCameras.isTalkOn2()) {
                DismissSuspendView();
            } else {
                isDismissSuspendView = false;
            }
            handler.removeCallbacks(runnable);
        }
    };

    /**
     * Hides the switch, label and control buttons only while video is on. With video off it just
     * clears the pending flag and leaves the views as they are.
     */
    public void DismissSuspendView() {
        if (!mMyCameras.isVideoOn2()) {
            isDismissSuspendView = false;
            return;
        }
        if (isCamSwShow) {
            isCamSwShow = false;
            if (DEBUG) {
                Log.d(TAG, "av set_isCamSwShow_8 : " + isCamSwShow);
            }
            mImgBtnCamSw.setVisibility(GONE);
        }
        if (isLblHintShow) {
            isLblHintShow = false;
            mLblCamState.setVisibility(GONE);
        }
        showWeltView(false);
        isDismissSuspendView = false;
    }

    /**
     * Handles remote-control keys before the normal dispatch: arrow releases send PTZ commands,
     * Back closes the activity, 0 pins focus, and Enter or centre acts on the focused control.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Log.d(TAG, "av dispatchKeyEvent, action_1:"+event.getAction()+",KeyCode:"+event.getKeyCode());
        // PTZ codes: 1 left, 2 right, 3 up, 4 down
        switch (event.getKeyCode()){
            // Only the release sends a command and is consumed; the press falls through to the
            // normal dispatch at the end.
            case KeyEvent.KEYCODE_DPAD_UP:{
                if(event.getAction() == KeyEvent.ACTION_UP){
                    mMyCameras.sendPtzCommand(3);
                    return true;
                }
            }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:{
                if(event.getAction() == KeyEvent.ACTION_UP){
                    mMyCameras.sendPtzCommand(4);
                    return true;
                }
            }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:{
                if(event.getAction() == KeyEvent.ACTION_UP){
                    mMyCameras.sendPtzCommand(1);
                    return true;
                }
            }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:{
                if(event.getAction() == KeyEvent.ACTION_UP){
                    mMyCameras.sendPtzCommand(2);
                    return true;
                }
            }
                break;
            // Back is consumed on both press and release. The release returns RESULT_CANCELED with
            // DATA_RESULT false, finishes avExtActivity, clears the focus pin and repaints any
            // border in the highlight colour.
            case KeyEvent.KEYCODE_BACK:{
                if(event.getAction() == KeyEvent.ACTION_UP){
                    Log.d(TAG, "av dispatchKeyEvent, back");
                    Intent intent = new Intent();
                    intent.putExtra("DATA_RESULT", false);
                    mJPLGlobal.avExtActivity.setResult(Activity.RESULT_CANCELED, intent);
                    mJPLGlobal.avExtActivity.finish();
                    isFocusPinCamera = false;
                    for(int i = 0; i<getChildCount(); i++){
                        View view = getChildAt(i);
                        if(view.getId() == R.id.focused_frame){
                            int width = view.getMinimumWidth();
                            int height = view.getMinimumHeight();
                            // Repaints the border bitmap at the border view's stored minimum size:
                            // four dashed lines, 4 pixels on and 4 off, with the stroke width
                            // CommonUtils.dpToPx gives for 5.
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);

                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setAntiAlias(true);
                            paint.setStrokeWidth(CommonUtils.dpToPx(5, getResources()));
                            paint.setColor(getResources().getColor(R.color.focus_highlight));
                            paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
                            canvas.drawLine(0, 0, width, 0, paint);
                            canvas.drawLine(0, height, width, height, paint);
                            canvas.drawLine(0, 0, 0, height, paint);
                            canvas.drawLine(width, 0, width, height, paint);

                            ((ImageView)view).setBackground(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_0:{
                // toggles pinning the focus on the camera view
                if(event.getAction() == KeyEvent.ACTION_UP && getFocusedChild() instanceof Monitor){
                    // Pinning repaints the border in the focus_down colour and unpinning returns
                    // it to the highlight colour. Only the border child is repainted; focusSearch
                    // reads the flag.
                    if(!isFocusPinCamera){
                        isFocusPinCamera = true;
                        for(int i = 0; i<getChildCount(); i++){
                            View view = getChildAt(i);
                            if(view.getId() == R.id.focused_frame){
                                int width = view.getMinimumWidth();
                                int height = view.getMinimumHeight();
                                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);

                                Paint paint = new Paint();
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setAntiAlias(true);
                                paint.setStrokeWidth(CommonUtils.dpToPx(5, getResources()));
                                paint.setColor(getResources().getColor(R.color.focus_down));
                                paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
                                canvas.drawLine(0, 0, width, 0, paint);
                                canvas.drawLine(0, height, width, height, paint);
                                canvas.drawLine(0, 0, 0, height, paint);
                                canvas.drawLine(width, 0, width, height, paint);

                                ((ImageView)view).setBackground(new BitmapDrawable(getResources(), bitmap));
                            }
                        }
                    } else{
                        isFocusPinCamera = false;
                        for(int i = 0; i<getChildCount(); i++){
                            View view = getChildAt(i);
                            if(view.getId() == R.id.focused_frame){
                                int width = view.getMinimumWidth();
                                int height = view.getMinimumHeight();
                                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);

                                Paint paint = new Paint();
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setAntiAlias(true);
                                paint.setStrokeWidth(CommonUtils.dpToPx(5, getResources()));
                                paint.setColor(getResources().getColor(R.color.focus_highlight));
                                paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
                                canvas.drawLine(0, 0, width, 0, paint);
                                canvas.drawLine(0, height, width, height, paint);
                                canvas.drawLine(0, 0, 0, height, paint);
                                canvas.drawLine(width, 0, width, height, paint);

                                ((ImageView)view).setBackground(new BitmapDrawable(getResources(), bitmap));
                            }
                        }
                    }
                }
            }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:{
                // Enter and centre are examined on both press and release, but only a release
                // acts.
                if(event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN){
                    // Follows the focus chain down through a ScrollView, its LinearLayout and a
                    // CellLayout to reach the view that really holds focus.
                    View view = getFocusedChild();
                    Log.d(TAG, "EnterKey up, view1:"+view.getClass().toString());
                    if(view instanceof ScrollView){
                        view = ((ScrollView)view).getFocusedChild();
                        if(view != null){
                            Log.d(TAG, "EnterKey up, view2:"+view.getClass().toString());
                        }
                        if(view instanceof LinearLayout){
                            view = ((LinearLayout)view).getFocusedChild();
                            if(view != null){
                                Log.d(TAG, "EnterKey up, view3:"+view.getClass().toString());
                            }
                            if(view != null && view instanceof CellLayout){
                                view = ((CellLayout)view).getFocusedChild();
                                if(view != null){
                                    Log.d(TAG, "EnterKey up, view4:"+view.getClass().toString());
                                }
                            }
                        }
                    }
                    // On the Monitor a release toggles the controls, the same as a tap; the event
                    // then still goes to the normal dispatch.
                    if(view instanceof Monitor && event.getAction() == KeyEvent.ACTION_UP){
                        Log.d(TAG, "av setViewState_KeyEvent.ACTION_UP: ");
                        if(!isCtrlViewShow){
                            Log.d(TAG, "dispatchKeyEvent:VIDEOONWITHICON");
                            setViewState(VIDEOVIEW_VIDEOONWITHICON);
                        } else{
                            setViewState(VIDEOVIEW_VIDEOON);
                        }
                    } else if(view instanceof ImageButton && event.getAction() == KeyEvent.ACTION_UP){
                        int id = view.getId() - 100;
                        switch (id){
                            case CAMSW_INDEX:
                            case FULLSCREEN_INDEX:
                            case LISTEN_SPEAK_INDEX:
                            case SPEAK_INDEX:
                            case BMPSAVE_INDEX:{
                                // The click path hides the play switch with GONE when it starts
                                // the stream, so the border around the switch is removed before
                                // the click.
                                if(id == CAMSW_INDEX && !mMyCameras.isVideoOn2() &&
                                        mMyCameras.getOnlineStatus() == 0){
                                    setFocusBorder(false, null);
                                }
                                // This runs the same onClick path as a touch, sound included. The
                                // release is consumed, so the button does not click again itself.
                                view.setPressed(false);
                                view.performClick();
                                return true;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
                break;
        }
        // The event is passed on afterwards unless a branch above returned.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG,"onKeyDown, KeyCode:"+keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public View findFocus() {
        Log.d(TAG,"findFocus");
        return super.findFocus();
    }

    /**
     * While the pin is on and the Monitor has focus, focus stays where it is. Otherwise the normal
     * search runs, an empty CellLayout target is replaced, and any move between two views removes
     * the old border.
     */
    @Override
    public View focusSearch(View focused, int direction){
        if(isFocusPinCamera && focused instanceof Monitor){
            return focused;
        }
        View curFocused = super.focusSearch(focused, direction);
        Log.d(TAG,"focusSearch, dir:"+direction);
        if(focused != null && (curFocused != null)){
            Log.d(TAG,"focusSearch,focus:"+focused.getClass().toString()+",child:"+curFocused.getClass().toString());
        }
        // A LinearLayout whose first child is a CellLayout with no children is not accepted as the
        // target.
        if(curFocused != null && curFocused instanceof LinearLayout){
            LinearLayout linearLayout = (LinearLayout)curFocused;
            View cellLayout = linearLayout.getChildAt(0);
            if(cellLayout != null && cellLayout instanceof CellLayout){
                CellLayout layout = ((CellLayout) cellLayout);
                int childCount = layout.getChildCount();
                if(childCount <= 0){
                    Log.d(TAG,"focusSearch, next");
                    setFocusBorder(false, null);
                    // The replacement comes from FocusFinder searching within this group from the
                    // same view and in the same direction.
                    curFocused = FocusFinder.getInstance().findNextFocus(this, focused, direction);
                    return curFocused;
                }
            }
        }
        // The border is dropped whenever focus moves from one view to another; requestChildFocus
        // draws the new one.
        if(focused != null && curFocused != null){
            setFocusBorder(false, null);
        }
        return curFocused;
    }

    /**
     * Draws the border when the child itself holds focus, using the rectangle
     * DisplayUtils.getViewRect gives for it. When focus lands on a deeper descendant, no border is
     * added here.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        Log.d(TAG,"requestChildFocus,Child:"+child+",focused:"+focused);
        Log.d(TAG,"requestChildFocus, child:"+child.isFocused()+",focused:"+focused.isFocused());
        if(child != null && child.isFocused()){
            setFocusBorder(true,DisplayUtils.getViewRect(getContext(),child));
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        Log.d(TAG,"onRequestFocusInDescendants:"+direction);
        return super.onRequestFocusInDescendants(direction,previouslyFocusedRect);
    }

    @Override
    public void clearFocus() {
        Log.d(TAG,"clearFocus:"+isFocused());
        super.clearFocus();
    }

    /**
     * Adds or removes the dashed border child that marks the focused view. Nothing happens while
     * the group is INVISIBLE or isDisplayFocusFrame is false. Adding returns early if a border
     * already exists or the rectangle is empty.
     */
    private void setFocusBorder(boolean isFocus, Rect rect){
        Log.d(TAG,"setFocusBorder:"+isFocus);
        if(rect != null){
            Log.d(TAG,"setFocusBorder, rect:("+rect.left+","+rect.right+","+rect.top+","+rect.bottom+")");
        }

        if(getVisibility() == INVISIBLE || !isDisplayFocusFrame){
            Log.d(TAG,"setFocusBorder:INVISIBLE");
            return;
        }
        if(!isFocus){
            for(int i = 0; i<getChildCount(); i++){
                View view = getChildAt(i);
                if(view.getId() == R.id.focused_frame){
                    // Removing the border lets onMeasure's default case stop placing it on the
                    // next pass.
                    removeViewAt(i);
                }
            }
        } else{
            for(int i = 0; i<getChildCount(); i++){
                View view = getChildAt(i);
                if(view.getId() == R.id.focused_frame){
                    Log.d(TAG,"setFocusBorder:self");
                    return;
                }
            }
            // The bitmap grows by 10 dp on each axis and the view starts 5 dp left and 5 dp up, so
            // the stroke surrounds the rectangle. For example, if dpToPx turns 10 into 20 and 5
            // into 10, a 117 by 117 rectangle becomes 137 by 137, placed 10 pixels left of and
            // above it.
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            if(width <= 0 || height <= 0){
                Log.d(TAG,"setFocusBorder:0");
                return;
            }
            width += CommonUtils.dpToPx(10, getResources());
            height += CommonUtils.dpToPx(10, getResources());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(CommonUtils.dpToPx(5, getResources()));
            paint.setColor(getResources().getColor(R.color.focus_highlight));
            paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
            canvas.drawLine(0, 0, width, 0, paint);
            canvas.drawLine(0, height, width, height, paint);
            canvas.drawLine(0, 0, 0, height, paint);
            canvas.drawLine(width, 0, width, height, paint);

            // The border is placed only through setLeft, setTop and its minimum size, which
            // onMeasure's default case reads back on each pass. Because it is added last, it draws
            // above the other children.
            ImageView imageView = new ImageView(getContext());
            imageView.setId(R.id.focused_frame);
            imageView.setBackground(new BitmapDrawable(getResources(), bitmap));
            imageView.setLeft(rect.left-CommonUtils.dpToPx(5, getResources()));
            imageView.setTop(rect.top-CommonUtils.dpToPx(5, getResources()));
            imageView.setMinimumWidth(width);
            imageView.setMaxWidth(width);
            imageView.setMinimumHeight(height);
            imageView.setMaxHeight(height);
            addView(imageView);
        }
    }

    /**
     * Draws the same dashed rectangle as setFocusBorder, enlarged by 10 dp, and adds it as a child
     * with the focused_item id. The same INVISIBLE and isDisplayFocusFrame guard applies.
     */
    private void setFocusItem(boolean isFocus, Rect rect){
        Log.d(TAG,"setFocusBorder:"+isFocus);
        if(rect != null){
            Log.d(TAG,"setFocusBorder, rect:("+rect.left+","+rect.right+","+rect.top+","+rect.bottom+")");
        }
        if(getVisibility() == INVISIBLE || !isDisplayFocusFrame){
            return;
        }
        if(isFocus){
            for(int i = 0; i<getChildCount(); i++){
                View view = getChildAt(i);
                if(view.getId() == R.id.focused_frame){
                    return;
                }
            }
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            if(width <= 0 || height <= 0){
                return;
            }
            width += CommonUtils.dpToPx(10, getResources());
            height += CommonUtils.dpToPx(10, getResources());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(CommonUtils.dpToPx(5, getResources()));
            paint.setColor(getResources().getColor(R.color.focus_highlight));
            paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
            canvas.drawLine(0, 0, width, 0, paint);
            canvas.drawLine(0, height, width, height, paint);
            canvas.drawLine(0, 0, 0, height, paint);
            canvas.drawLine(width, 0, width, height, paint);

            ImageView imageView = new ImageView(getContext());
            imageView.setId(R.id.focused_item);
            imageView.setBackground(new BitmapDrawable(getResources(), bitmap));
            imageView.setLeft(rect.left-CommonUtils.dpToPx(5, getResources()));
            imageView.setTop(rect.top-CommonUtils.dpToPx(5, getResources()));
            imageView.setMinimumWidth(width);
            imageView.setMaxWidth(width);
            imageView.setMinimumHeight(height);
            imageView.setMaxHeight(height);
            addView(imageView);
        } else{
            for(int i = 0; i<getChildCount(); i++){
                View view = getChildAt(i);
                if(view.getId() == R.id.focused_frame){
                    removeViewAt(i);
                }
            }
        }
    }
}
