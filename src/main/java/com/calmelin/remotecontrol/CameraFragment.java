/*
 * Shows one camera's live video inside AvExtActivity and keeps the on-screen state in step with
 * the connection. onCreate caches the host activity and theme, onCreateView inflates the
 * CameraFrameView, onStart hands its monitor view and this fragment as delegate to the activity's
 * mMyCameras, and onResume starts the live stream, starting it again after a delay on some network
 * types. mMyCameras then calls back through the VideoStateListener methods, so view changes are
 * posted with runOnUiThread and recheck mCameraView, which onDestroy nulls. onStop cancels pending
 * restarts, updates the view state and stops running video.
 */
package com.calmelin.remotecontrol;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.remotecontrol.theme.ThemeManager;
import com.calmelin.remotecontrol.videoclient.CameraFrameView;
import com.calmelin.remotecontrol.videoclient.VideoStateListener;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.quanma.smarthome.R;

public class CameraFragment extends Fragment implements View.OnClickListener, VideoStateListener {
    /**
     * Gates the Log.d calls; with true, each lifecycle step and layout result is logged.
     */
    private final boolean DEBUG = true;
    private final String TAG = "CameraFragment";
    private AvExtActivity mAvExtActivity;
    private ThemeManager mThemeManager;
    /**
     * Null before onCreateView and after onDestroy; the callbacks and posted Runnables test it
     * before use.
     */
    public CameraFrameView mCameraView;
    /**
     * Set to 2 in onCreate and passed to initWithType in onCreateView, so onCreate must run first.
     */
    public byte cam_type;
    /**
     * Set true in onStart; onResume and onStop leave the stream alone while it is false.
     */
    public boolean isMinScreen ;
    /**
     * Created in onResume for the delayed restart; onStop clears all of its pending Runnables.
     */
    private Handler mDelayHandler;

    @Override
    public void HandleCamFailed(byte error) {
        // Only error code 1 has an effect here; any other value, including 0, is ignored.
        if (error != 0) {
            if (error == 1) {
                // Posted to the UI thread because a view is changed from a listener callback; the
                // speak button gets the themed camera_call_on.png image.
                mAvExtActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mCameraView != null)
                            mCameraView.mImgBtnSpeak.setBackgroundDrawable(mThemeManager.getDrawable(true, "camera_call_on.png"));
                    }
                });
            }
        }
    }

    //设置视频显示控件窗口视频帧大小，用于设置视频显示控件窗口大小
    public void HandleFrameInfo(final int videoWidth, final int videoHeight) {
        if (DEBUG) {
            Log.d(TAG, "av  HandleFrameInfo:_0");
        }
        mAvExtActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The Runnable runs later, by which time onDestroy may have cleared mCameraView,
                // so missing views cancel the resize.
                if (mCameraView == null || mCameraView.mBlackBackground == null || mCameraView.mMonitor == null)
                    return;
                final int viewWidth = mCameraView.mBlackBackground.getMeasuredWidth();
                final int viewHeight = mCameraView.mBlackBackground.getMeasuredHeight();
                int left = mCameraView.mBlackBackground.getLeft();
                int top = mCameraView.mBlackBackground.getTop();
                // Scale to fit: the smaller ratio wins so the whole frame fits, and the other axis
                // is centered. Example: a 1000x500 view and 640x480 video give ratios 1.5625 and
                // about 1.0417, so the monitor becomes 666x500 and is shifted (1000-666)/2 = 167
                // px right.
                double widthRatio = (viewWidth * 1.0) / videoWidth;
                double heightRatio = (viewHeight * 1.0) / videoHeight;

                if (widthRatio > heightRatio) {
                    mCameraView.mMonitorWid = (int) (heightRatio * videoWidth);
                    mCameraView.mMonitorHei = viewHeight;
                    mCameraView.mMonitor.layout(
                            left + (int) ((viewWidth - mCameraView.mMonitorWid) / 2.0),
                            top,
                            left + mCameraView.mMonitorWid + (int) ((viewWidth - mCameraView.mMonitorWid) / 2.0),
                            top + mCameraView.mMonitorHei);
                } else {
                    // Width-limited case: the monitor takes the full width and is centered
                    // vertically; equal ratios also land here, with a vertical offset of 0.
                    mCameraView.mMonitorHei = (int) (widthRatio * videoHeight);
                    mCameraView.mMonitorWid = viewWidth;
                    mCameraView.mMonitor.layout(
                            left,
                            top + (int) ((viewHeight - mCameraView.mMonitorHei) / 2.0),
                            left + mCameraView.mMonitorWid,
                            top + mCameraView.mMonitorHei + (int) ((viewHeight - mCameraView.mMonitorHei) / 2.0));
                }

                if (DEBUG)
                    Log.d(TAG, "av  HandleFrameInfo:("
                            + mCameraView.mMonitor.getLeft() + ","
                            + mCameraView.mMonitor.getTop() + ","
                            + mCameraView.mMonitor.getWidth() + ","
                            + mCameraView.mMonitor.getHeight() + ")");
            }
        });
    }

    public void HandleSwitchCam(String UID, boolean isMainCAM, boolean isAutoSwitch, String curCAM) {
    }

    public void UpdateRotateOrientation(int currentodrientation) {
        // postInvalidate is used so a redraw can be requested from any thread.
        if (mCameraView != null) mCameraView.postInvalidate();
    }

    @Override
    public void UpdateVideState(String uid, boolean isConnected, boolean isStreaming, final String stateHint) {
        if (mCameraView == null) return;

        // Updates only for the camera currently selected in mMyCameras; reports about other uids
        // are dropped.
        if (mAvExtActivity.mMyCameras.currentCameraId.equals(uid)) {
            mAvExtActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Hint and state are set in two separate UI-thread posts, each rechecking
                    // mCameraView since onDestroy may run between them.
                    if (mCameraView != null)
                        mCameraView.setStateHint(stateHint);
                }
            });

            // Not connected is OFFLINE, connected but not streaming ONLINE, and streaming VIDEOON.
            byte viewState = CameraFrameView.VIDEOVIEW_OFFLINE;
            if (isConnected) {
                if (isStreaming) {
                    viewState = CameraFrameView.VIDEOVIEW_VIDEOON;
                } else {
                    viewState = CameraFrameView.VIDEOVIEW_ONLINE;
                }
            }
            final byte finalViewState = viewState;
            mAvExtActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (DEBUG) Log.d(TAG, "av setViewState_UpdateVideState_run: " + finalViewState);
                    if (mCameraView != null)
                        mCameraView.setViewState(finalViewState);
                }
            });
        }
    }

    public void bindViewToPage(int index, int switchNo, int V3MainCam) {
        if (mCameraView == null) {
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "av  sbindViewToPage_______________________");
        }
    }

    public void setBackground(Drawable background, int loadingState) {
        if (mCameraView == null) {
            return;
        }
        // A null background leaves the current background in place and only logs.
        if (background != null) {
            mCameraView.setBackground(background);
        } else {
            if (DEBUG) {
                Log.d(TAG, "av  setBackground_______________________");
            }
        }
    }

    @Override
    public void onClick(View arg0) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "av onCreate");
        }
        cam_type = 2;
        // The cast throws ClassCastException unless the host is an AvExtActivity; later callbacks
        // reach mMyCameras through this reference.
        mAvExtActivity = (AvExtActivity) getActivity();
        mThemeManager = ThemeManager.getInstance(mAvExtActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "av onCreateView");
        }

        View viewContent = inflater.inflate(R.layout.camera_fragment, container, false);

        mCameraView = (CameraFrameView) viewContent.findViewById(R.id.camera_frame);
        // The focus frame is shown only when CommonUtils reports a television device.
        mCameraView.isDisplayFocusFrame = CommonUtils.isTelevision(getActivity());
        mCameraView.setOnClickListener(this);
        // Portrait and landscape use different themed backgrounds; the choice is made once, when
        // the view is created.
        if(mAvExtActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            mCameraView.setBackground(mThemeManager.getDrawable(true,"background1.png"));
        } else {
            mCameraView.setBackground(mThemeManager.getDrawable(true,"background1_h.png"));
        }
        mCameraView.initWithType(cam_type);

        return viewContent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Log.d(TAG, "onDestroy");
        }

        // Dropping the view makes any callback or delayed Runnable that runs after destruction
        // return early.
        if (mCameraView != null) {
            mCameraView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) {
            Log.d(TAG, "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) {
            Log.d(TAG, "av onResume_1");
        }
        // Requires mMyCameras and an onStart that set isMinScreen; since onCreateView runs before
        // onStart, mCameraView exists here.
        if((mAvExtActivity.mMyCameras == null) || (isMinScreen == false)) return;
        if (DEBUG) {
            Log.d(TAG, "av onResume_2");
        }
        // VIDEOVIEW_VIEW_GONE is shown while the stream is being started.
        mCameraView.setViewState(CameraFrameView.VIDEOVIEW_VIEW_GONE);
        mCameraView.setStateHint(mAvExtActivity.mMyCameras.getHint());
        // The stream is started at once for every network type; types 1 and 3 below also get a
        // second start after 2000 ms.
        mAvExtActivity.mMyCameras.startLiveStream();

        int network = NetworkUtils.getNetworkType(getActivity());
        if ((network == 1) || (network == 3)) {
            if (DEBUG) {
                Log.d(TAG, "av onResume_3");
            }
            final int delay = 2000;
            mDelayHandler = new Handler();
            // The delayed Runnable reads mMyCameras.state when it fires, sets the view from it and
            // starts the stream again; onStop removes it if it has not run yet.
            mDelayHandler.postDelayed(new Runnable() {
                public void run() {
                    if (DEBUG) {
                        Log.d(TAG, "av onResume_4");
                    }

                    if (mCameraView != null) {
                        if (DEBUG) {
                            Log.d(TAG, "av onResume_5");
                        }
                        byte viewState = CameraFrameView.VIDEOVIEW_OFFLINE;
                        // A camera state of 0 maps to VIDEOON; any other state maps to OFFLINE.
                        if (mAvExtActivity.mMyCameras.state == 0)
                            viewState = CameraFrameView.VIDEOVIEW_VIDEOON;
                        if (DEBUG) Log.d(TAG, "av setViewState_onDelay: " + viewState);
                        mCameraView.setViewState(viewState);
                        mCameraView.setStateHint(mAvExtActivity.mMyCameras.getHint());
                        FileLogger.log(TAG, "av StartVideoLiveStream _5");
                        mAvExtActivity.mMyCameras.startLiveStream();
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) {
            Log.d(TAG, "av onStart");
        }
        // Marks the fragment active before onResume checks the flag.
        isMinScreen = true;
        if (mAvExtActivity.mMyCameras != null) {
            // Registers the monitor view and this fragment as delegate, so the VideoStateListener
            // callbacks above are routed here.
            mAvExtActivity.mMyCameras.setMonitor(mCameraView.mMonitor);
            mAvExtActivity.mMyCameras.setDelegate(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) {
            Log.d(TAG, "onStop");
        }
        // Cancelled first so a pending delayed restart cannot start the stream after the fragment
        // stops.
        if (mDelayHandler != null) mDelayHandler.removeCallbacksAndMessages(null);
        // A camera state of 0 shows ONLINE here. The stream is stopped only if it is
        // running.
        if((mAvExtActivity.mMyCameras == null) || (isMinScreen == false)) return;
        byte viewState = CameraFrameView.VIDEOVIEW_OFFLINE;
        if (mAvExtActivity.mMyCameras.state == 0)
            viewState = CameraFrameView.VIDEOVIEW_ONLINE;
        if (DEBUG) Log.d(TAG, "av setViewState_onStop_1: " + viewState);
        mCameraView.setViewState(viewState);
        if (mAvExtActivity.mMyCameras.isVideoOn2()) {
            mAvExtActivity.mMyCameras.stopAllVideo();
        }
    }
}
