/*
 * Hosts a Flutter screen for picking an infrared remote and adding it to a gateway as a new
 * device. It answers the screen's method-channel calls and receives gateway replies through
 * DeviceResultListener. Lookup calls for types, brands, remotes and rooms go to
 * InfraredDataManager or the room store and are answered on the UI thread. getRemoteData turns the
 * chosen remote's key codes into a queue of ExtendedPacket entries in mTmpNvParaList. AddDevice
 * starts AddDeviceTask, which sends the request for the current mAddState and polls it while
 * HandleGetNewNvId, HandleEditNv and HandleEditNvPara advance it through the new id, the control
 * point and each queued entry. popInfraredView returns the new gateway and device ids to the
 * caller only when the chain reached ADDSTATE_FINISH.
 */
package com.calmelin.remotecontrol.infrared;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.DataChunk;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.display.ScreenUtils;
import com.calmelin.parameters.DeviceLabels;
import com.calmelin.remotecontrol.LoginHelper;
import com.calmelin.tmall.TmallDatabase;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.quanma.smarthome.R;

import io.flutter.facade.Flutter;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance is both the Flutter method handler and the gateway reply listener, so the mAdd*,
 * mTmp* and mRetryTime fields are shared by onMethodCall, AddDeviceTask's background thread and
 * the reply callbacks; the callbacks move all UI work onto the UI thread through runOnUiThread.
 */
public class InfraredView extends AppCompatActivity implements MethodChannel.MethodCallHandler, DeviceResultListener {
    private static final String METHOD_ADDDEVICE = "AddDevice";
    /**
     * Channel name shared with the Dart side; onCreate binds a MethodChannel with this name to the
     * Flutter view, and the method-name constants around it must match the strings the Dart code
     * sends.
     */
    private static final String METHOD_CHANNEL = "app.flutter.io/infraredview";
    private static final String TAG = "InfraredView";
    /**
     * Initial Flutter route handed to Flutter.createView in onCreate, so the screen opens on brand
     * selection.
     */
    private static final String ROUTE_SELECT_BRANDS = "infrared_select_brands";
    private static final String ROUTE_SELECT_TYPES = "infrared_select_types";

    private static final String METHOD_POP = "popInfraredView";
    private static final String METHOD_GETBRANDLIST = "getBrandList";
    private static final String METHOD_GETSUPPORTTYPES = "getSupportTypes";
    private static final String METHOD_GETREMOTELIST = "getRemoteList";
    private static final String METHOD_GETREMOTEDATA = "getRemoteData";
    private static final String METHOD_TESTINFRARED = "testInfrared";
    private static final String METHOD_GETROOMS = "getRooms";
    private static final String METHOD_GETINFRAREDTYPE = "getInfraredType";
    private static final boolean DEBUG = false;

    /**
     * Send budget for one queued entry: HandleEditNvPara decrements before testing, so with 5 one
     * entry is sent at most five times (the first send plus four resends 2000 ms apart) before the
     * add fails.
     */
    private static final byte MAX_RETRY_TIME = 5;

    /**
     * Add-chain states. The order matters: AddDeviceTask keeps polling while the value is 0, 1 or
     * 2 (in progress), and stops on 3, 4 or 5 (the step that failed) or 6 (finished), so a new
     * state must respect this range split.
     */
    private static final byte ADDSTATE_NVID = 0;
    private static final byte ADDSTATE_NV = 1;
    private static final byte ADDSTATE_NVPARA = 2;
    private static final byte ADDSTATE_NVID_FAILED = 3;
    private static final byte ADDSTATE_NV_FAILED = 4;
    private static final byte ADDSTATE_NVPARA_FAILED = 5;
    private static final byte ADDSTATE_FINISH = 6;

    private InfraredDataManager mInfraredDataManager;
    private CommHelper mCommHelper;
    private FlutterView flutterView;
    private AppCompatActivity mActivity;
    private int mGwId;
    private GwCp mGwCp;
    private String mInfraredDevId;
    private NvCpBaseInfo mNvCpBaseInfo;
    /**
     * Control point built in HandleGetNewNvId and kept until the gateway accepts it, so
     * AddDeviceTask can resend it after ADDSTATE_NV_FAILED; HandleEditNv clears it on success.
     */
    private NvControlPoint mTmpNvCp;
    /**
     * Current add-chain step; written by the reply handlers and AddDeviceTask, read by the polling
     * loop, the AddDevice listener and popInfraredView.
     */
    private byte mAddState = ADDSTATE_NVID;
    /**
     * Entry count when the upload started; a float so the progress ratio in HandleEditNvPara is
     * not truncated by integer division.
     */
    private float mMaxNvParaSize;
    /**
     * Send attempts left for the head of mTmpNvParaList; reset to MAX_RETRY_TIME whenever an entry
     * is accepted or an upload (re)starts.
     */
    private byte mRetryTime;
    /**
     * Queue of key-code entries built by getRemoteData; the head is the entry currently sent to
     * the gateway and is removed only after the gateway accepts it, so a failed upload can resume
     * from it.
     */
    private List<ExtendedPacket> mTmpNvParaList;
    /**
     * Task of the latest AddDevice call; an AsyncTask can execute once, so onMethodCall replaces
     * it after it finishes.
     */
    private AddDeviceTask mAddDeviceTask;
    /**
     * Type code returned to Dart by getInfraredType, derived from mNvCpBaseInfo.nvType.
     */
    private int infraredType;

    private ArrayList<String> tmpList;

    @Override
    public void onBackPressed() {
        // Back presses go to the Flutter navigator instead of closing the activity; leaving is
        // done by the Dart side calling popInfraredView, which sets the activity result first.
        if (flutterView != null) {
            flutterView.popRoute();
        } else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infrared);
        // Full-screen with a translucent status bar so the Flutter view fills the window.
        ScreenUtils.setFullScreen(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);
        mActivity = this;
        mCommHelper = CommHelper.getInstance();
        mCommHelper.scanSubnet(CommHelper.INTERFACE_ADMIN);
        // Registers this activity as CommHelper's listener, which routes gateway replies to the
        // Handle* methods below.
        mCommHelper.setRfListener(this);
        // Empty-message progress dialog shown at start; the reply callbacks below dismiss it
        // through the same helper.
        ProgressDialogHelper.getInstance(this).showMessage("");

        Intent intent = getIntent();
        if (intent != null) {
            // The gateway id comes from the launching intent and defaults to 0; with no matching
            // gateway the infrared device id is an empty string, and that empty id is still passed
            // to every InfraredDataManager lookup.
            mGwId = intent.getIntExtra("GwId", 0);
            mGwCp = mCommHelper.findGateway(mGwId);
            if (mGwCp != null) {
                mInfraredDevId = CommonUtils.fromNullTerminated(mGwCp.irDeviceId);
                FileLogger.log(TAG, "Infrared device id:" + mInfraredDevId);
            } else {
                mInfraredDevId = "";
            }

            // Base info of the device being added: its nvType selects the type code and the key
            // table, and the add chain fills in its name, area, nvId and flags.
            mNvCpBaseInfo = intent.getParcelableExtra("NvCpBaseInfo");
            mInfraredDataManager = new InfraredDataManager(this);

            String route = ROUTE_SELECT_BRANDS;

            flutterView = Flutter.createView(this, getLifecycle(), route);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Calls from the Dart screen on METHOD_CHANNEL are routed to onMethodCall on this
            // activity.
            MethodChannel methodChannel = new MethodChannel(flutterView, METHOD_CHANNEL);
            methodChannel.setMethodCallHandler(this);
            addContentView(flutterView, layout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Flutter view and drops the references created in onCreate.
        if (flutterView != null) {
            flutterView.destroy();
            flutterView = null;
        }
        mInfraredDataManager = null;
        mCommHelper = null;
        mNvCpBaseInfo = null;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals(METHOD_POP)) {
            Intent intent = new Intent();
            // Result code 1 with the gateway and device ids tells the launching activity a device
            // was added (nvId is the one assigned in HandleGetNewNvId); any other state returns 0
            // with an empty intent.
            if (mAddState == ADDSTATE_FINISH) {
                intent.putExtra("GwId", mNvCpBaseInfo.gwId);
                intent.putExtra("NvId", mNvCpBaseInfo.nvId);
                setResult(1, intent);
            } else {
                setResult(0, intent);
            }
            // The state is reset to ADDSTATE_NVID before the activity finishes.
            mAddState = ADDSTATE_NVID;
            finish();
        } else if (methodCall.method.equals("getInfraredType")) {
            // Maps nvType to the type code the Flutter screen expects, e.g. nvType 13 gives 2 and
            // 12 gives 7; a type not listed, such as 16, answers 0.
            infraredType = 0;
            switch (mNvCpBaseInfo.nvType) {
                case 14:// STB
                    infraredType = 1;
                    break;
                case 13:// TV
                    infraredType = 2;
                    break;
                case 15:// NETBOX
                    infraredType = 10;
                    break;
                case 17:// PROJECTOR
                    infraredType = 5;
                    break;
                case 18:// AUDIO
                    infraredType = 13;
                    break;
                case 19:// FAN
                    infraredType = 6;
                    break;
                case 12:// AC
                    infraredType = 7;
                    break;
            }
            result.success(infraredType);
        } else if (methodCall.method.equals(METHOD_GETSUPPORTTYPES)) {
            ProgressDialogHelper.getInstance(mActivity).showMessage("");
            // InfraredDataManager answers through a callback; the dialog, toast and Flutter result
            // are all handled inside runOnUiThread because MethodChannel.Result and Toast must be
            // used on the UI thread.
            mInfraredDataManager.getTypes(mInfraredDevId, new InfraredDataManager.Callback() {
                @Override
                public void onResult(boolean success, final Object data, final String msg) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressDialogHelper.getInstance(mActivity).dismiss();
                            // Success needs both the flag and non-null data; otherwise msg is
                            // toasted (error_unknown when msg is null) and the Dart future
                            // completes with an error carrying msg as its details. The brand and
                            // remote lists below follow the same pattern.
                            if (success && data != null) {
                                result.success(data);
                            } else {
                                Toast.makeText(mActivity, msg == null ? mActivity.getResources().getString(R.string.error_unknown) : msg, Toast.LENGTH_LONG).show();
                                result.error("error", "get support type", msg);
                            }
                        }
                    });
                }
            });
        } else if (methodCall.method.equals(METHOD_GETBRANDLIST)) {
            ProgressDialogHelper.getInstance(mActivity).showMessage("");
            // The brand list is filtered by the dev_type argument and the gateway's infrared
            // device id.
            Integer deviceType = methodCall.argument("dev_type");
            FileLogger.log(TAG, "getBrands:" + deviceType);
            mInfraredDataManager.getBrands(deviceType, mInfraredDevId, new InfraredDataManager.Callback() {
                @Override
                public void onResult(boolean success, final Object data, final String msg) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressDialogHelper.getInstance(mActivity).dismiss();
                            if (success && data != null) {
                                result.success(data);
                            } else {
                                Toast.makeText(mActivity, msg == null ? mActivity.getResources().getString(R.string.error_unknown) : msg, Toast.LENGTH_LONG).show();
                                result.error("error", "get brand list", msg);
                            }
                        }
                    });
                }
            });
        } else if (methodCall.method.equals(METHOD_GETREMOTELIST)) {
            ProgressDialogHelper.getInstance(mActivity).showMessage("");
            Integer deviceType = methodCall.argument("dev_type");
            // brand_id narrows the remote list to one brand of the given dev_type.
            Integer brandId = methodCall.argument("brand_id");
            mInfraredDataManager.getRemotes(deviceType, brandId, mInfraredDevId, new InfraredDataManager.Callback() {
                @Override
                public void onResult(boolean success, final Object data, final String msg) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressDialogHelper.getInstance(mActivity).dismiss();
                            if (success && data != null) {
                                result.success(data);
                            } else {
                                Toast.makeText(mActivity, msg == null ? mActivity.getResources().getString(R.string.error_unknown) : msg, Toast.LENGTH_LONG).show();
                                result.error("error", "get remote list", msg);
                            }
                        }
                    });
                }
            });
        } else if (methodCall.method.equals(METHOD_TESTINFRARED)) {// test ir code
            String zip = methodCall.argument("zip");
            String code = methodCall.argument("infrared_code");
            // Uses the payload layout the stored entries also use: "0", the zip text, then the
            // code. For zip "1" and code "ABCD" the text is "01ABCD" (6 chars).
            code = "0" + zip + code;
            FileLogger.log(TAG, "sendCode=" + code + ",len=" + code.length());
            // Length sent with the code is the text length plus 3, e.g. 6 + 3 = 9 for "01ABCD";
            // the generate methods use the same rule for ExtendedPacket.size.
            int codeLen = code.length() + 2 + 1;
            DataChunk data = new DataChunk();
            // Fixed chunk length of 51, the same value the generate methods put in body.length;
            // the text is copied from offset 0 and the zero byte written at index length ends it.
            data.length = 51;
            data.fill(code.getBytes(), 0, code.length());
            data.data[code.length()] = 0;
            // Sends the code through the gateway at once; HandleSendRfCode ignores the reply, so
            // the test press gives only sound feedback.
            CommHelper.getInstance().sendRfCode(mGwId, (short) codeLen, data);

            SoundVibrator sound = SoundVibrator.getInstance(mActivity);
            sound.playSound("switch_2.wav");
        } else if (methodCall.method.equals(METHOD_GETREMOTEDATA)) {
            ProgressDialogHelper.getInstance(mActivity).showMessage("");
            String remoteId = methodCall.argument("remote_id");
            String key = methodCall.argument("db_key");
            // remote_id and db_key select which remote's key codes are fetched.
            mInfraredDataManager.getDevice(remoteId, mInfraredDevId, key, new InfraredDataManager.Callback() {
                @Override
                public void onResult(boolean success, final Object data, final String msg) {
                    if (success && data != null) {
                        // The data is cast unchecked to a map; the generate methods read
                        // rc_command, zip and v from it.
                        Map<String, Object> mapData = (Map<String, Object>) data;
                        // The queue is rebuilt on the callback's thread before posting, so
                        // mTmpNvParaList is already replaced when Dart receives true; an nvType
                        // with no key table leaves the previous queue in place.
                        generaAllNvParas(mNvCpBaseInfo, mapData);

                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                result.success(true);
                                ProgressDialogHelper.getInstance(mActivity).dismiss();
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                ProgressDialogHelper.getInstance(mActivity).dismiss();
                                Toast.makeText(mActivity, msg == null ? mActivity.getResources().getString(R.string.error_unknown) : msg, Toast.LENGTH_LONG).show();
                                // Failure is reported as success(false), not as an error, so the
                                // Dart future completes normally either way.
                                result.success(false);
                            }
                        });
                    }
                }
            });
        } else if (methodCall.method.equals(METHOD_ADDDEVICE)) {// add ir device
            // Only one add may run at a time: a task that is pending or running makes this call
            // answer false at once.
            if (mAddDeviceTask != null && mAddDeviceTask.getStatus() != AsyncTask.Status.FINISHED) {
                result.success(false);
                return;
            }
            ProgressDialogHelper.getInstance(mActivity).showMessage("");
            String deviceName = methodCall.argument("name");
            String roomName = methodCall.argument("room_name");
            FileLogger.log(TAG, "addDevice, name:" + deviceName + ",room:" + roomName);
            if (mNvCpBaseInfo != null) {// set name
                // The name and room from Dart go into fixed 20-byte fields: each field is zeroed,
                // then the string's bytes are copied with copyBytesPadded using a length of 20.
                CommonUtils.fillBytes((byte) 0, mNvCpBaseInfo.name, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.name, CommonUtils.stringToBytes(deviceName), 20);
                CommonUtils.fillBytes((byte) 0,mNvCpBaseInfo.area, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.area, CommonUtils.stringToBytes(roomName), 20);
            }
            // an AsyncTask runs only once, so a finished task is replaced to allow a retry
            if (mAddDeviceTask == null || mAddDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
                mAddDeviceTask = new AddDeviceTask();
            }
            // execute comes before setListener and the listener is still in time: this call runs
            // on the UI thread and onPostExecute is delivered on the UI thread too, so it cannot
            // run before this method returns.
            mAddDeviceTask.execute();
            mAddDeviceTask.setListener(new AddDeviceCallback() {
                @Override
                public void onDone() {
                    // The Dart result says only whether the whole chain reached ADDSTATE_FINISH;
                    // any failed state answers false, and the next AddDevice call resumes from the
                    // step that failed.
                    if (mAddState == ADDSTATE_FINISH) {
                        result.success(true);
                    } else {
                        result.success(false);
                    }
                    ProgressDialogHelper.getInstance(mActivity).dismiss();
                }
            });

        } else if (methodCall.method.equals(METHOD_GETROOMS)) {// refresh room names
            // Room names are cached on the shared CommHelper instance; a non-empty cache answers
            // at once, and the place database is queried only when the cache is empty.
            if (mCommHelper.names != null && mCommHelper.names.size() > 0) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        result.success(mCommHelper.names);
                        ProgressDialogHelper.getInstance(InfraredView.this).dismiss();
                    }
                });
            } else {
                ProgressDialogHelper.getInstance(this).showMessage("");
                TmallDatabase manager = new TmallDatabase(this);
                FileLogger.log(TAG, "manager.getPlace __1");
                manager.getPlaces(new TmallDatabase.ListCallback() {
                    @Override
                    public void onResult(ArrayList<String> data) {
                        // An empty or missing place list falls back to DeviceLabels.roomNames;
                        // either list is stored in the cache for later calls.
                        if (data == null || data.size() == 0) {
                            mCommHelper.names = DeviceLabels.roomNames(InfraredView.this);
                        } else {
                            mCommHelper.names = data;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                result.success(mCommHelper.names);
                                ProgressDialogHelper.getInstance(InfraredView.this).dismiss();
                            }
                        });
                    }
                });
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /* DeviceResultListener begin */
    @Override
    public void HandleGetNewNvId(short id, short nvId) {
        // First gateway reply of the add chain. Result 0 carries the new id and moves on to
        // creating the control point; 14 triggers a re-login; any other code is shown to the user
        // and ends the add as NVID_FAILED.
        FileLogger.log(TAG, "HandleGetNewNvId:" + nvId + ",result:" + id);

        if (id == 0) {
            // The gateway-assigned id goes into the base info first, so the control point built
            // next and every queued entry sent later carry it.
            mNvCpBaseInfo.nvId = nvId;
            ArrayList<SessionHeader> shList = mCommHelper.getLinkedFieldDefs(mNvCpBaseInfo.nvPp);
            mTmpNvCp = mCommHelper.buildNvCp(mNvCpBaseInfo, (byte) 0, shList);

            // retrieve entry ID
            short nvEntryId = mCommHelper.findAlarmId(mTmpNvCp.nvType, mTmpNvCp.subType);
            // findAlarmId answers -1 when no entry matches the type and subtype; the add then
            // stops as NVID_FAILED, which also ends the AddDeviceTask wait.
            if (nvEntryId == -1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        FileLogger.log(TAG, "error_data_1");
                        Toast.makeText(mActivity, R.string.error_data, Toast.LENGTH_LONG).show();
                    }
                });
                mAddState = ADDSTATE_NVID_FAILED;
                return;
            }
            // NV is set before sending so the waiting task keeps polling until HandleEditNv
            // replies.
            mAddState = ADDSTATE_NV;
            // From gateway version 67 on, the listed nvTypes get flags 4 + 8 + 64 (0x4C) on both
            // the control point and the base info; the base info matters because HandleEditNv and
            // HandleEditNvPara test its 0x40 bit to pick the entry sub-command.
            if (mGwCp.version >= 67 &&
                    (mTmpNvCp.nvType == 14 ||
                            mTmpNvCp.nvType == 15 ||
                            mTmpNvCp.nvType == 16 ||
                            mTmpNvCp.nvType == 17 ||
                            mTmpNvCp.nvType == 18 ||
                            mTmpNvCp.nvType == 19 ||
                            mTmpNvCp.nvType == 12)) {
                mTmpNvCp.flags |= 4 + 8 + 64;
                mNvCpBaseInfo.flags |= 4 + 8 + 64;
            }

            // Bit 0x40 selects sub-command 7 instead of 1; it is always set when the block above
            // ran and may already be present otherwise. HandleEditNv treats replies to either
            // sub-command as an add.
            if ((mTmpNvCp.flags & 0x40L) != 0) {
                Log.d(TAG, "onCreate ver " + mGwCp.version);
                mCommHelper.editNv((byte) 7, nvEntryId, mTmpNvCp);
            } else {
                mCommHelper.editNv((byte) 1, nvEntryId, mTmpNvCp);
            }
        } else if (id == 14) {//User Offline
            // Re-sends the account credentials and schedules a refresh after 1500 ms; mAddState is
            // left unchanged, so AddDeviceTask keeps polling for a later reply.
            FileLogger.log(TAG, "GetNewUserId, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        } else {// Failed
            // Any other code ends the wait as NVID_FAILED and is appended to the retry_later text,
            // e.g. code 3 shows the message followed by ":3"; the next AddDevice restarts from the
            // new-id request.
            mAddState = ADDSTATE_NVID_FAILED;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mActivity, getResources().getString(R.string.retry_later) + ":" + id, Toast.LENGTH_SHORT).show();
                    ProgressDialogHelper.getInstance(mActivity).dismiss();
                }
            });
        }
    }

    @Override
    public void HandleRfLearnTest(ArrayList<McmdItem> items) {
    }

    @Override
    public void HandleEditNv(short id, final byte flag, NvControlPoint nvCp) {
        // Reply to editNv sent from HandleGetNewNvId or AddDeviceTask. Both 0 and 7 count as
        // success, and a successful reply is acted on only for sub-commands 1 or 7, the ones used
        // for an add.
        FileLogger.log(TAG, "HandleEditNv, result:" + id + ",SubCmd:" + flag);

        if ((id == 0 || 7 == id)) {
            if ((flag != 1 && flag != 7)) {
                return;
            }
            FileLogger.log(TAG, "add NvCp success, GwId:" + mTmpNvCp.gwId + ",NvId:" + (mTmpNvCp.nvId & 0xff));
            // The accepted control point is also stored locally through addNvCp; a negative return
            // only shows error_nv_over, and the chain still goes on to the key entries.
            if (mCommHelper.addNvCp(mTmpNvCp) < 0) {// add fail
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mActivity, R.string.error_nv_over, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Cleared only on success, so after a failure AddDeviceTask still has the control
            // point to resend.
            mTmpNvCp = null;
            // Starts the entry upload with a full retry budget: the head gets the final nvId
            // (entries were built in getRemoteData before the id existed), the sub-command follows
            // the 0x40 bit of the base info, and the total is saved for progress text that starts
            // at 0%.
            if (mTmpNvParaList != null && mTmpNvParaList.size() > 0) {
                mAddState = ADDSTATE_NVPARA;
                mRetryTime = MAX_RETRY_TIME;
                mTmpNvParaList.get(0).nvId = mNvCpBaseInfo.nvId;
                if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
                    mCommHelper.editNvPara((byte) 7, mTmpNvParaList.get(0));
                } else {
                    mCommHelper.editNvPara((byte) 1, mTmpNvParaList.get(0));
                }
                mMaxNvParaSize = mTmpNvParaList.size();
                runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressDialogHelper.getInstance(mActivity).showMessage(getResources().getString(R.string.adding) + "0%");
                    }
                });
            } else {
                // With no entries queued the state becomes NVPARA_FAILED, which ends the wait; a
                // later AddDevice then ends at once as well, because the queue is still empty.
                mAddState = ADDSTATE_NVPARA_FAILED;
            }
        } else if (id == 14) {//User Offline
            // Same re-login step as in HandleGetNewNvId; the state stays NV, so the task keeps
            // polling.
            FileLogger.log(TAG, "EditNv, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        } else if (19 == id) { //Gateway offline
            // Gateway offline (19), timeout (-1) and any other code set NV_FAILED, which lets the
            // next AddDevice resend the saved control point.
            runOnUiThread(new Runnable() {
                public void run() {
                    ProgressDialogHelper.getInstance(mActivity).dismiss();
                    Toast.makeText(mActivity, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
                }
            });
            mAddState = ADDSTATE_NV_FAILED;
        } else if (id == -1) {// time out
            runOnUiThread(new Runnable() {
                public void run() {
                    ProgressDialogHelper.getInstance(mActivity).dismiss();
                    Toast.makeText(mActivity, R.string.cmd_timeout, Toast.LENGTH_SHORT).show();
                }
            });
            mAddState = ADDSTATE_NV_FAILED;
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The failure code is shown only for the add sub-commands 1 and 7; for other
                    // sub-commands only the dialog is dismissed.
                    if (flag == 1 || flag == 7) {
                        Toast.makeText(mActivity, getResources().getString(R.string.add_failed) + ":" + id, Toast.LENGTH_SHORT).show();
                    }
                    ProgressDialogHelper.getInstance(mActivity).dismiss();
                }
            });
            mAddState = ADDSTATE_NV_FAILED;
        }
    }

    @Override
    public void HandleEditNvPara(short id, final byte flag, ExtendedPacket nvParaSend) {
        // Reply for the head of mTmpNvParaList. On success the head is saved locally, removed, and
        // the next one is sent, so entries reach the gateway one at a time in queue order; an
        // emptied queue ends the chain with ADDSTATE_FINISH.
        FileLogger.log(TAG, "HandleEditNvPara:" + id + ",leftSize:" + (mTmpNvParaList != null ? mTmpNvParaList.size() : 0));
        if (id == 0) {
            // A success reply with no queue, for example one arriving after the chain finished, is
            // only logged.
            if (mTmpNvParaList == null) {
                FileLogger.log(TAG, "HandleEditNvPara, NvParaList is null");
                return;
            }
            mRetryTime = MAX_RETRY_TIME;
            // save the successful para

            if (mCommHelper.addNvPara(mTmpNvParaList.get(0)) == -1) {
                FileLogger.log(TAG, "HandleEditNvPara:save NvPara failed");
            }
            mTmpNvParaList.remove(0);
            if (mTmpNvParaList.size() > 0) {
                // The next head also gets the current nvId just before sending, for the same
                // reason as the first entry in HandleEditNv.
                mTmpNvParaList.get(0).nvId = mNvCpBaseInfo.nvId;
                if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
                    mCommHelper.editNvPara((byte) 7, mTmpNvParaList.get(0));
                } else {
                    mCommHelper.editNvPara((byte) 1, mTmpNvParaList.get(0));
                }
                final int left = mTmpNvParaList.size(); // read here: the last reply may clear the list before this runs
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Example: with 10 entries queued, after the first accepted one left is 9,
                        // so progress is (10 - 9) / 10 = 0.1 and the text ends in 10%; a total of
                        // 0 shows 0%.
                        float progress = mMaxNvParaSize > 0 ? (mMaxNvParaSize - left) / mMaxNvParaSize : 0;
                        String progressMessage = String.format("%s%d%%", getResources().getString(R.string.adding), (int) (progress * 100));
                        ProgressDialogHelper.getInstance(mActivity).showMessage(progressMessage);
                    }
                });
            } else {
                // Last entry accepted: FINISH releases AddDeviceTask, makes the AddDevice listener
                // answer true and lets popInfraredView return the new ids.
                mAddState = ADDSTATE_FINISH;
                mTmpNvParaList = null;

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(InfraredView.this, R.string.save_success, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // The budget is decremented before the test; while it stays above zero the same head
            // is resent after 2000 ms and the state stays NVPARA, so the task keeps polling.
            // Starting from 5, the fifth failure is the one that gives up.
            --mRetryTime;
            if (mRetryTime > 0) {
                // The no-argument Handler binds to the Looper of the thread delivering this
                // callback, so the delayed resend runs on that thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTmpNvParaList.get(0).nvId = mNvCpBaseInfo.nvId;
                        if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
                            mCommHelper.editNvPara((byte) 7, mTmpNvParaList.get(0));
                        } else {
                            mCommHelper.editNvPara((byte) 1, mTmpNvParaList.get(0));
                        }
                    }
                }, 2000);
            } else {
                // After the last attempt the state becomes NVPARA_FAILED; the unsent entries stay
                // queued, so the next AddDevice resumes from the same head with a fresh budget.
                mAddState = ADDSTATE_NVPARA_FAILED;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(InfraredView.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void HandleNvFullControlSwitch(short result, byte state) {
    }

    @Override
    public void HandleEditGwResult(short result, byte subCmd, GwCp gwCp) {
    }

    @Override
    public void HandleGetGwLicCode(short result, int licCode, short codeType) {
    }

    @Override
    public void HandleEditCs(short result, byte subCmd, int count, CsInfo[] csInfos) {
    }

    @Override
    public void HandleLockGetCtei(short result, byte state, byte[] ctei, byte flag, int value, int extra) {
    }

    @Override
    public void HandleLockBindGwResult(final byte result, short lockId, byte state) {
    }

    @Override
    public void HandleLockBind(short result, byte state) {
    }

    @Override
    public void HandleGeneraParaContent(short result, byte subCmd, ExtendedPacket extendedPacket) {
    }

    /**
     * Only logs the report type.
     */
    @Override
    public void HandleGwRpInfo(short infType, byte[] bytes) {
        FileLogger.log(TAG, "HandleGwRpInfo, inf info_type:" + infType);
    }

    @Override
    public void HandleChLearnReady(short result, short channel) {
    }

    @Override
    public void HandleChLearnResult(byte result, short channel, ExtendedPacket extendedPacket) {
    }

    @Override
    public void HandleFirmwareUpdateResult(short result) {
    }

    @Override
    public void HandleSendRfCode(short result, int code) {
    }

    public void HandleLoginResult(final short result, boolean flag) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is dismissed on any login result, and a non-zero result opens the
                // login dialog.
                ProgressDialogHelper.getInstance(InfraredView.this).dismiss();
                if (result != 0) {
                    LoginHelper.getInstance().showLoginDialog(InfraredView.this);
                }
            }
        });
    }
    /* DeviceResultListener end */

    private void generaAllNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        // Chooses the key table by nvType and replaces mTmpNvParaList with its result; a type
        // outside the list, such as 16, returns early and leaves the previous queue unchanged.
        List<ExtendedPacket> nvParaList;
        switch (baseInfo.nvType) {
            case 13:// TV
                nvParaList = generaTvNvParas(baseInfo, data);
                break;
            case 14:// STB
                nvParaList = generaStbNvParas(baseInfo, data);
                break;
            case 15:// NETBOX
                nvParaList = generaNetboxNvParas(baseInfo, data);
                break;
            case 17:// PROJECTOR
                nvParaList = generaProjectorNvParas(baseInfo, data);
                break;
            case 18:// AUDIO
                nvParaList = generaAudioNvParas(baseInfo, data);
                break;
            case 19:// FAN
                nvParaList = generaFanNvParas(baseInfo, data);
                break;
            case 12:// ac
                nvParaList = generaAcNvParas(baseInfo, data);
                break;
            default:
                return;
        }
        mTmpNvParaList = nvParaList;
    }

    /**
     * Builds one entry per recognised key of the remote for nvType 12 (labelled AC). rc_command is
     * a JSON string whose values are maps holding a "src" code; each recognised key gets a 32-bit
     * nvData value and a body of "0", the zip number and the src text.
     */
    private List<ExtendedPacket> generaAcNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        List<ExtendedPacket> nvParaList = new ArrayList<>();
        long irValue;
        Gson gson = new Gson();
        // Gson parses the JSON text into nested maps; its numbers would come back as Double, which
        // is why numeric fields here are checked for Double.
        Map<String, Map<String, String>> rcCommand = gson.fromJson((String) data.get("rc_command"), Map.class);
        // zip and v may arrive as Double or Integer; the instanceof test on zip decides how both
        // values are converted.
        int zip = data.get("zip") instanceof Double ? ((Double) data.get("zip")).intValue() : (int) data.get("zip");
        int irType = data.get("zip") instanceof Double ? ((Double) data.get("v")).intValue() : (int) data.get("v");
        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {
            ExtendedPacket nvPara = new ExtendedPacket();
            irValue = -1;
            StringBuilder sb = new StringBuilder();
            // For v equal to 3 the key itself encodes the command: apart from on (1) and off (0),
            // a key with exactly six underscore-separated parts is packed into bit fields over a
            // base value of 1.
            if (irType == 3) {
                String key = entry.getKey();
                String[] keyParts = key.split("_");
                switch (key) {
                    case "on":
                        irValue = 1;
                        break;
                    case "off":
                        irValue = 0;
                        break;
                    default:
                        // Part 0 letter a, d, h, r or w gives 0 to 4 in bits 8-11, part 1 s0 to s3
                        // gives 0 to 3 in bits 12-15, part 2 is a number in bits 16-23, u1 sets
                        // bit 24, l1 sets bit 28, and part 5 is not read. Example:
                        // "r_s2_26_u0_l0_x" gives 1 | 0x300 | 0x2000 | 26 << 16 = 0x001A2301. Keys
                        // with another part count stay at -1 and are dropped.
                        if (keyParts.length == 6) {
                            irValue = 1;
                            switch (keyParts[0]) {
                                case "a":
                                    break;
                                case "d":
                                    irValue = irValue | 0x0100;
                                    break;
                                case "h":
                                    irValue = irValue | 0x0200;
                                    break;
                                case "r":
                                    irValue = irValue | 0x0300;
                                    break;
                                case "w":
                                    irValue = irValue | 0x0400;
                                    break;
                            }

                            switch (keyParts[1]) {
                                case "s0":
                                    break;
                                case "s1":
                                    irValue = irValue | 0x1000;
                                    break;
                                case "s2":
                                    irValue = irValue | 0x2000;
                                    break;
                                case "s3":
                                    irValue = irValue | 0x3000;
                                    break;
                            }

                            // An empty part 2 leaves bits 16-23 at zero; a non-numeric part makes
                            // Integer.parseInt throw NumberFormatException, which aborts the whole
                            // build.
                            if (!keyParts[2].equals("")) {
                                // The number passes through a byte cast before the shift, so
                                // values from 0 to 127 land unchanged in bits 16-23.
                                irValue = irValue | ((byte) Integer.parseInt(keyParts[2]) << 16);
                            }

                            switch (keyParts[3]) {
                                case "u0":
                                    break;
                                case "u1":
                                    irValue = irValue | 0x01000000;
                                    break;
                            }

                            switch (keyParts[4]) {
                                case "l0":
                                    break;
                                case "l1":
                                    irValue = irValue | 0x10000000;
                                    break;
                            }
                        }
                        break;
                }
            } else {
                // Other v values use a fixed table with the same layout: "ar26" is 0x001A0301,
                // exactly what the split form gives for r, s0, 26, u0 and l0; the ah keys use mode
                // 2 and "aa", "ad" and "aw" use 0x12 in bits 16-23.
                switch (entry.getKey()) {
                    case "on":
                        irValue = 1;
                        break;
                    case "off":
                        irValue = 0x00000000;
                        break;
                    case "aa":
                        irValue = 0x00120001;
                        break;
                    case "ad":
                        irValue = 0x00120101;
                        break;
                    case "aw":
                        irValue = 0x00120401;
                        break;
                    case "ar16":
                        irValue = 0x00100301;
                        break;
                    case "ar17":
                        irValue = 0x00110301;
                        break;
                    case "ar18":
                        irValue = 0x00120301;
                        break;
                    case "ar19":
                        irValue = 0x00130301;
                        break;
                    case "ar20":
                        irValue = 0x00140301;
                        break;
                    case "ar21":
                        irValue = 0x00150301;
                        break;
                    case "ar22":
                        irValue = 0x00160301;
                        break;
                    case "ar23":
                        irValue = 0x00170301;
                        break;
                    case "ar24":
                        irValue = 0x00180301;
                        break;
                    case "ar25":
                        irValue = 0x00190301;
                        break;
                    case "ar26":
                        irValue = 0x001A0301;
                        break;
                    case "ar27":
                        irValue = 0x001B0301;
                        break;
                    case "ar28":
                        irValue = 0x001C0301;
                        break;
                    case "ar29":
                        irValue = 0x001D0301;
                        break;
                    case "ar30":
                        irValue = 0x001E0301;
                        break;
                    case "ah16":
                        irValue = 0x00100201;
                        break;
                    case "ah17":
                        irValue = 0x00110201;
                        break;
                    case "ah18":
                        irValue = 0x00120201;
                        break;
                    case "ah19":
                        irValue = 0x00130201;
                        break;
                    case "ah20":
                        irValue = 0x00140201;
                        break;
                    case "ah21":
                        irValue = 0x00150201;
                        break;
                    case "ah22":
                        irValue = 0x00160201;
                        break;
                    case "ah23":
                        irValue = 0x00170201;
                        break;
                    case "ah24":
                        irValue = 0x00180201;
                        break;
                    case "ah25":
                        irValue = 0x00190201;
                        break;
                    case "ah26":
                        irValue = 0x001A0201;
                        break;
                    case "ah27":
                        irValue = 0x001B0201;
                        break;
                    case "ah28":
                        irValue = 0x001C0201;
                        break;
                    case "ah29":
                        irValue = 0x001D0201;
                        break;
                    case "ah30":
                        irValue = 0x001E0201;
                        break;
                }

            }
            // Keys that matched nothing keep -1 and are skipped, so the queue holds only
            // recognised keys, in the order the parsed map iterates.
            if (irValue != -1) {
                Map<String, String> value = entry.getValue();
                // zip is an int here, so zip 1 and src "ABC" give "01ABC", the same text layout
                // testInfrared sends.
                sb.append("0" + zip + value.get("src"));
                FileLogger.log(TAG, "index:" + nvParaList.size() + ",NvData:0x" + Long.toHexString(irValue) + ", code:" + sb);
                nvPara.gwId = baseInfo.gwId;
                nvPara.nvId = baseInfo.nvId;
                nvPara.cdType = 0;
                nvPara.nvData = irValue;
                // size is the text length plus 3, e.g. 8 for "01ABC"; body.length is the same 51
                // used by testInfrared, and the zero byte after the text ends it.
                nvPara.size = (short) (sb.length() + 2 + 1);
                nvPara.body.length = 51;
                CommonUtils.copyBytesPadded(nvPara.body.data, sb.toString().getBytes(), sb.length());
                nvPara.body.data[sb.length()] = 0;
                nvParaList.add(nvPara);
            }

        }
        return nvParaList;
    }

    /**
     * Same entry layout as generaAcNvParas with a fixed table for nvType 19 (labelled FAN): power
     * is 0x00000001 and each other key has low byte 1 with a second byte from 0x1A to 0x1E;
     * unlisted keys are dropped.
     */
    private List<ExtendedPacket> generaFanNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        List<ExtendedPacket> nvParaList = new ArrayList<>();
        long irValue;
        Gson gson = new Gson();
        Map<String, Map<String, String>> rcCommand = gson.fromJson((String) data.get("rc_command"), Map.class);
        int zip = data.get("zip") instanceof Double ? ((Double) data.get("zip")).intValue() : (int) data.get("zip");
        int irType = data.get("zip") instanceof Double ? ((Double) data.get("v")).intValue() : (int) data.get("v");
        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {
            ExtendedPacket nvPara = new ExtendedPacket();
            irValue = -1;
            StringBuilder sb = new StringBuilder();
            switch (entry.getKey()) {
                case "power":
                    irValue = 0x00000001;
                    break;
                case "fanspeed":
                    irValue = 0x00001A01;
                    break;
                case "oscillation":
                    irValue = 0x00001B01;
                    break;
                case "timer":
                    irValue = 0x00001C01;
                    break;
                case "anion":
                    irValue = 0x00001D01;
                    break;
                case "lamp":
                    irValue = 0x00001E01;
                    break;
            }

            if (irValue != -1) {
                Map<String, String> value = entry.getValue();
                sb.append("0" + zip + value.get("src"));
                FileLogger.log(TAG, "index:" + nvParaList.size() + ",NvData:0x" + Long.toHexString(irValue) + ", Infrared code:" + sb);
                nvPara.gwId = baseInfo.gwId;
                nvPara.nvId = baseInfo.nvId;
                nvPara.cdType = 0;
                nvPara.nvData = irValue;
                nvPara.size = (short) (sb.length() + 2 + 1);
                nvPara.body.length = 51;
                CommonUtils.copyBytesPadded(nvPara.body.data, sb.toString().getBytes(), sb.length());
                nvPara.body.data[sb.length()] = 0;
                nvParaList.add(nvPara);
            }

        }
        return nvParaList;
    }

    /**
     * Table for nvType 18 (labelled AUDIO); mute and the two volume keys use 0x0C01 to 0x0E01, the
     * same codes the netbox, projector, set-top box and TV tables give those keys.
     */
    private List<ExtendedPacket> generaAudioNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        List<ExtendedPacket> nvParaList = new ArrayList<>();
        long irValue;
        Gson gson = new Gson();
        Map<String, Map<String, String>> rcCommand = gson.fromJson((String) data.get("rc_command"), Map.class);
        int zip = data.get("zip") instanceof Double ? ((Double) data.get("zip")).intValue() : (int) data.get("zip");
        int irType = data.get("zip") instanceof Double ? ((Double) data.get("v")).intValue() : (int) data.get("v");
        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {
            ExtendedPacket nvPara = new ExtendedPacket();
            irValue = -1;
            StringBuilder sb = new StringBuilder();
            switch (entry.getKey()) {
                case "power":
                    irValue = 0x00000001;
                    break;
                case "mute":
                    irValue = 0x00000C01;
                    break;
                case "vol+":
                    irValue = 0x00000D01;
                    break;
                case "vol-":
                    irValue = 0x00000E01;
                    break;
                case "aux":
                    irValue = 0x00001701;
                    break;
                case "usb":
                    irValue = 0x00001801;
                    break;
                case "radio":
                    irValue = 0x00001901;
                    break;
            }

            if (irValue != -1) {
                Map<String, String> value = entry.getValue();
                sb.append("0" + zip + value.get("src"));
                FileLogger.log(TAG, "index:" + nvParaList.size() + ",NvData:0x" + Long.toHexString(irValue) + ", Infrared code:" + sb);
                nvPara.gwId = baseInfo.gwId;
                nvPara.nvId = baseInfo.nvId;
                nvPara.cdType = 0;
                nvPara.nvData = irValue;
                nvPara.size = (short) (sb.length() + 2 + 1);
                nvPara.body.length = 51;
                CommonUtils.copyBytesPadded(nvPara.body.data, sb.toString().getBytes(), sb.length());
                nvPara.body.data[sb.length()] = 0;
                nvParaList.add(nvPara);
            }

        }
        return nvParaList;
    }

    /**
     * Table for nvType 15 (labelled NETBOX): menu, up, down, left, right, ok and back take 0x0101
     * to 0x0701 in that order, the same codes the set-top box and TV tables use for them.
     */
    private List<ExtendedPacket> generaNetboxNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        List<ExtendedPacket> nvParaList = new ArrayList<>();
        long irValue;
        Gson gson = new Gson();
        Map<String, Map<String, String>> rcCommand = gson.fromJson((String) data.get("rc_command"), Map.class);
        int zip = data.get("zip") instanceof Double ? ((Double) data.get("zip")).intValue() : (int) data.get("zip");
        int irType = data.get("zip") instanceof Double ? ((Double) data.get("v")).intValue() : (int) data.get("v");
        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {
            ExtendedPacket nvPara = new ExtendedPacket();
            irValue = -1;
            StringBuilder sb = new StringBuilder();
            switch (entry.getKey()) {
                case "power":
                    irValue = 0x00000001;
                    break;
                case "menu":
                    irValue = 0x00000101;
                    break;
                case "up":
                    irValue = 0x00000201;
                    break;
                case "down":
                    irValue = 0x00000301;
                    break;
                case "left":
                    irValue = 0x00000401;
                    break;
                case "right":
                    irValue = 0x00000501;
                    break;
                case "ok":
                    irValue = 0x00000601;
                    break;
                case "back":
                    irValue = 0x00000701;
                    break;
                case "mute":
                    irValue = 0x00000C01;
                    break;
                case "vol+":
                    irValue = 0x00000D01;
                    break;
                case "vol-":
                    irValue = 0x00000E01;
                    break;
                case "boot":
                    irValue = 0x00001101;
                    break;
            }

            if (irValue != -1) {
                Map<String, String> value = entry.getValue();
                sb.append("0" + zip + value.get("src"));
                FileLogger.log(TAG, "index:" + nvParaList.size() + ",NvData:0x" + Long.toHexString(irValue) + ", Infrared code:" + sb);
                nvPara.gwId = baseInfo.gwId;
                nvPara.nvId = baseInfo.nvId;
                nvPara.cdType = 0;
                nvPara.nvData = irValue;
                nvPara.size = (short) (sb.length() + 2 + 1);
                nvPara.body.length = 51;
                CommonUtils.copyBytesPadded(nvPara.body.data, sb.toString().getBytes(), sb.length());
                nvPara.body.data[sb.length()] = 0;
                nvParaList.add(nvPara);
            }

        }
        return nvParaList;
    }

    /**
     * Table for nvType 17 (labelled PROJECTOR): the shared navigation and volume codes, exit at
     * 0x0901, signal at 0x0F01, and hdmi1, hdmi2, sharpness, color_mode and video at 0x1201 to
     * 0x1601; it has no back key.
     */
    private List<ExtendedPacket> generaProjectorNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        List<ExtendedPacket> nvParaList = new ArrayList<>();
        long irValue;
        Gson gson = new Gson();
        Map<String, Map<String, String>> rcCommand = gson.fromJson((String) data.get("rc_command"), Map.class);
        int zip = data.get("zip") instanceof Double ? ((Double) data.get("zip")).intValue() : (int) data.get("zip");
        int irType = data.get("zip") instanceof Double ? ((Double) data.get("v")).intValue() : (int) data.get("v");
        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {
            ExtendedPacket nvPara = new ExtendedPacket();
            irValue = -1;
            StringBuilder sb = new StringBuilder();
            switch (entry.getKey()) {
                case "power":
                    irValue = 0x00000001;
                    break;
                case "menu":
                    irValue = 0x00000101;
                    break;
                case "up":
                    irValue = 0x00000201;
                    break;
                case "down":
                    irValue = 0x00000301;
                    break;
                case "left":
                    irValue = 0x00000401;
                    break;
                case "right":
                    irValue = 0x00000501;
                    break;
                case "ok":
                    irValue = 0x00000601;
                    break;
                case "exit":
                    irValue = 0x00000901;
                    break;
                case "mute":
                    irValue = 0x00000C01;
                    break;
                case "vol+":
                    irValue = 0x00000D01;
                    break;
                case "vol-":
                    irValue = 0x00000E01;
                    break;
                case "signal":
                    irValue = 0x00000F01;
                    break;
                case "hdmi1":
                    irValue = 0x00001201;
                    break;
                case "hdmi2":
                    irValue = 0x00001301;
                    break;
                case "video":
                    irValue = 0x00001601;
                    break;
                case "sharpness":
                    irValue = 0x00001401;
                    break;
                case "color_mode":
                    irValue = 0x00001501;
                    break;
            }

            if (irValue != -1) {
                Map<String, String> value = entry.getValue();
                sb.append("0" + zip + value.get("src"));
                FileLogger.log(TAG, "index:" + nvParaList.size() + ",NvData:0x" + Long.toHexString(irValue) + ", Infrared code:" + sb);
                nvPara.gwId = baseInfo.gwId;
                nvPara.nvId = baseInfo.nvId;
                nvPara.cdType = 0;
                nvPara.nvData = irValue;
                nvPara.size = (short) (sb.length() + 2 + 1);
                nvPara.body.length = 51;
                CommonUtils.copyBytesPadded(nvPara.body.data, sb.toString().getBytes(), sb.length());
                nvPara.body.data[sb.length()] = 0;
                nvParaList.add(nvPara);
            }

        }
        return nvParaList;

    }

    /**
     * Table for nvType 14 (labelled STB): digit keys "0" to "9" map to 0x2001 to 0x2901, the
     * second byte being 0x20 plus the digit (e.g. "7" gives 0x2701), plus the shared navigation,
     * volume, channel (0x0A01, 0x0B01), signal and boot codes.
     */
    private List<ExtendedPacket> generaStbNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        List<ExtendedPacket> nvParaList = new ArrayList<>();
        long irValue;
        Gson gson = new Gson();
        Map<String, Map<String, String>> rcCommand = gson.fromJson((String) data.get("rc_command"), Map.class);
        int zip = data.get("zip") instanceof Double ? ((Double) data.get("zip")).intValue() : (int) data.get("zip");
        int irType = data.get("zip") instanceof Double ? ((Double) data.get("v")).intValue() : (int) data.get("v");
        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {
            ExtendedPacket nvPara = new ExtendedPacket();
            irValue = -1;
            StringBuilder sb = new StringBuilder();
            switch (entry.getKey()) {
                case "0":
                    irValue = 0x00002001;
                    break;
                case "1":
                    irValue = 0x00002101;
                    break;
                case "2":
                    irValue = 0x00002201;
                    break;
                case "3":
                    irValue = 0x00002301;
                    break;
                case "4":
                    irValue = 0x00002401;
                    break;
                case "5":
                    irValue = 0x00002501;
                    break;
                case "6":
                    irValue = 0x00002601;
                    break;
                case "7":
                    irValue = 0x00002701;
                    break;
                case "8":
                    irValue = 0x00002801;
                    break;
                case "9":
                    irValue = 0x00002901;
                    break;
                case "menu":
                    irValue = 0x00000101;
                    break;
                case "up":
                    irValue = 0x00000201;
                    break;
                case "down":
                    irValue = 0x00000301;
                    break;
                case "left":
                    irValue = 0x00000401;
                    break;
                case "right":
                    irValue = 0x00000501;
                    break;
                case "ok":
                    irValue = 0x00000601;
                    break;
                case "enter":
                    irValue = 0x00000801;
                    break;
                case "back":
                    irValue = 0x00000701;
                    break;
                case "exit":
                    irValue = 0x00000901;
                    break;
                case "mute":
                    irValue = 0x00000C01;
                    break;
                case "vol+":
                    irValue = 0x00000D01;
                    break;
                case "vol-":
                    irValue = 0x00000E01;
                    break;
                case "ch+":
                    irValue = 0x00000A01;
                    break;
                case "ch-":
                    irValue = 0x00000B01;
                    break;
                case "signal":
                    irValue = 0x00000F01;
                    break;
                case "boot":
                    irValue = 0x00001101;
                    break;
                case "power":
                    irValue = 0x00000001;
                    break;
            }

            if (irValue != -1) {
                Map<String, String> value = entry.getValue();
                sb.append("0" + zip + value.get("src"));
                FileLogger.log(TAG, "index:" + nvParaList.size() + ",NvData:0x" + Long.toHexString(irValue) + ", Infrared code:" + sb);
                nvPara.gwId = baseInfo.gwId;
                nvPara.nvId = baseInfo.nvId;
                nvPara.cdType = 0;
                nvPara.nvData = irValue;
                nvPara.size = (short) (sb.length() + 2 + 1);
                nvPara.body.length = 51;
                CommonUtils.copyBytesPadded(nvPara.body.data, sb.toString().getBytes(), sb.length());
                nvPara.body.data[sb.length()] = 0;
                nvParaList.add(nvPara);
            }

        }
        return nvParaList;
    }

    /**
     * Table for nvType 13 (labelled TV): the set-top box codes plus sleep at 0x1001. The first
     * loop over rc_command only writes log lines and stops at a "switch" key; the entries come
     * from the second loop.
     */
    private List<ExtendedPacket> generaTvNvParas(NvCpBaseInfo baseInfo, final Map<String, Object> data) {
        List<ExtendedPacket> nvParaList = new ArrayList<>();
        long irValue;
        Gson gson = new Gson();
        Map<String, Map<String, String>> rcCommand = gson.fromJson((String) data.get("rc_command"), Map.class);

        int zip = data.get("zip") instanceof Double ? ((Double) data.get("zip")).intValue() : (int) data.get("zip");
        int irType = data.get("zip") instanceof Double ? ((Double) data.get("v")).intValue() : (int) data.get("v");
        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {
            FileLogger.log(TAG, "switch_pwA_code: " + entry.getKey());
            if (entry.getKey().equals("switch")) {
                FileLogger.log(TAG, "switch_pw_0");
                break;
            }

        }

        for (Map.Entry<String, Map<String, String>> entry : rcCommand.entrySet()) {

            FileLogger.log(TAG, "switch_pwB_code: " + entry.getKey());
            ExtendedPacket nvPara = new ExtendedPacket();
            irValue = -1;
            StringBuilder sb = new StringBuilder();

            switch (entry.getKey()) {
                case "0":
                    irValue = 0x00002001;
                    break;
                case "1":
                    irValue = 0x00002101;
                    break;
                case "2":
                    irValue = 0x00002201;
                    break;
                case "3":
                    irValue = 0x00002301;
                    break;
                case "4":
                    irValue = 0x00002401;
                    break;
                case "5":
                    irValue = 0x00002501;
                    break;
                case "6":
                    irValue = 0x00002601;
                    break;
                case "7":
                    irValue = 0x00002701;
                    break;
                case "8":
                    irValue = 0x00002801;
                    break;
                case "9":
                    irValue = 0x00002901;
                    break;
                case "menu":
                    irValue = 0x00000101;
                    break;
                case "up":
                    irValue = 0x00000201;
                    break;
                case "down":
                    irValue = 0x00000301;
                    break;
                case "left":
                    irValue = 0x00000401;
                    break;
                case "right":
                    irValue = 0x00000501;
                    break;
                case "ok":
                    irValue = 0x00000601;
                    break;
                case "enter":
                    irValue = 0x00000801;
                    break;
                case "back":
                    irValue = 0x00000701;
                    break;
                case "exit":
                    irValue = 0x00000901;
                    break;
                case "mute":
                    irValue = 0x00000C01;
                    break;
                case "vol+":
                    irValue = 0x00000D01;
                    break;
                case "vol-":
                    irValue = 0x00000E01;
                    break;
                case "ch+":
                    irValue = 0x00000A01;
                    break;
                case "ch-":
                    irValue = 0x00000B01;
                    break;
                case "signal":
                    irValue = 0x00000F01;
                    break;
                case "sleep":
                    irValue = 0x00001001;
                    break;
                case "power":
                    irValue = 0x00000001;
                    FileLogger.log(TAG, "switch_pw_1");
                    break;
                case "boot":
                    irValue = 0x00001101;
                    break;
            }

            if (irValue != -1) {
                Map<String, String> value = entry.getValue();
                sb.append("0" + zip + value.get("src"));
                FileLogger.log(TAG, "index:" + nvParaList.size() + ",NvData:0x" + Long.toHexString(irValue) + ", Infrared code:" + sb);
                nvPara.gwId = baseInfo.gwId;
                nvPara.nvId = baseInfo.nvId;
                nvPara.cdType = 0;
                nvPara.nvData = irValue;
                nvPara.size = (short) (sb.length() + 2 + 1);
                nvPara.body.length = 51;
                CommonUtils.copyBytesPadded(nvPara.body.data, sb.toString().getBytes(), sb.length());
                nvPara.body.data[sb.length()] = 0;
                nvParaList.add(nvPara);
            }

        }
        return nvParaList;


    }

    /**
     * Registers the given device id with InfraredDataManager and then requests its activation
     * code; only the registration outcome is logged.
     */
    private void test(final String devId) {
        mInfraredDataManager.registerDevice(devId, new InfraredDataManager.Callback() {
            @Override
            public void onResult(boolean success, Object data, final String msg) {
                FileLogger.log(TAG, "registerDevice:" + success + ", msg:" + msg);
            }
        });

        mInfraredDataManager.getActivationCode(devId, new InfraredDataManager.Callback() {
            @Override
            public void onResult(boolean success, Object data, final String msg) {
            }
        });
    }

    /**
     * Called on the UI thread once AddDeviceTask stops polling; it carries no result, so the
     * listener reads mAddState itself.
     */
    interface AddDeviceCallback {
        void onDone();
    }

    /**
     * One add attempt off the UI thread: it sends the request for the step where the previous
     * attempt stopped, then blocks until a reply handler moves mAddState out of the in-progress
     * range.
     */
    class AddDeviceTask extends AsyncTask<Void, Void, Boolean> {
        private AddDeviceCallback listener;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Always true; callers read the outcome from mAddState instead.
            Boolean success = true;
            // A fresh add or a failed id request starts over from the new-id request, whose reply
            // arrives in HandleGetNewNvId.
            if (mAddState == ADDSTATE_NVID || mAddState == ADDSTATE_NVID_FAILED) {
                mAddState = ADDSTATE_NVID;
                mCommHelper.sendGetNewNvId(mGwId);
            } else if (mAddState == ADDSTATE_NV_FAILED) {
                // A failed control-point step resends the saved mTmpNvCp, recomputing its entry id
                // and applying the same version-67 flag rule as HandleGetNewNvId; without a saved
                // control point the state stays NV_FAILED and the wait below ends at once.
                if (mTmpNvCp != null) {
                    short nvEntryId = mCommHelper.findAlarmId(mTmpNvCp.nvType, mTmpNvCp.subType);
                    mAddState = ADDSTATE_NV;
                    if (mGwCp.version >= 67 &&
                            (mTmpNvCp.nvType == 14 ||
                                    mTmpNvCp.nvType == 15 ||
                                    mTmpNvCp.nvType == 16 ||
                                    mTmpNvCp.nvType == 17 ||
                                    mTmpNvCp.nvType == 18 ||
                                    mTmpNvCp.nvType == 19 ||
                                    mTmpNvCp.nvType == 12)) {
                        mTmpNvCp.flags |= 4 + 8 + 64;
                        mNvCpBaseInfo.flags |= 4 + 8 + 64;
                    }
                    if ((mTmpNvCp.flags & 0x40L) != 0) {
                        Log.d(TAG, "onCreate ver2 " + mGwCp.version);
                        mCommHelper.editNv((byte) 7, nvEntryId, mTmpNvCp);
                    } else {
                        mCommHelper.editNv((byte) 1, nvEntryId, mTmpNvCp);
                    }
                } else {
                    mAddState = ADDSTATE_NV_FAILED;
                }
            } else if (mAddState == ADDSTATE_NVPARA_FAILED) {
                // A failed entry upload restarts from the current head with a fresh retry budget
                // and the current nvId; an empty or missing queue keeps NVPARA_FAILED.
                if (mTmpNvParaList != null && mTmpNvParaList.size() > 0) {
                    mRetryTime = MAX_RETRY_TIME;
                    mAddState = ADDSTATE_NVPARA;
                    mTmpNvParaList.get(0).nvId = mNvCpBaseInfo.nvId;
                    if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
                        mCommHelper.editNvPara((byte) 7, mTmpNvParaList.get(0));
                    } else {
                        mCommHelper.editNvPara((byte) 1, mTmpNvParaList.get(0));
                    }
                } else {
                    mAddState = ADDSTATE_NVPARA_FAILED;
                }
            }
            // Polls every 100 ms while mAddState is 0, 1 or 2; a failed state (3 to 5) or FINISH
            // (6) ends the loop. A reply that leaves the state unchanged, such as code 14, keeps
            // it polling, and a task started in FINISH sends nothing and returns at once.
            while (!(mAddState > ADDSTATE_NVPARA || mAddState < ADDSTATE_NVID)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // An interrupted sleep is only printed and polling continues.
                    e.printStackTrace();
                }
            }
            return success;
        }

        public void setListener(AddDeviceCallback cb) {
            listener = cb;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so the listener can answer the Flutter result
            // and dismiss the dialog directly.
            notifyListener(result);
        }

        protected void notifyListener(Boolean result) {
            // Without a listener the finished task reports nothing.
            if (listener != null) {
                listener.onDone();
            }
        }
    }
}
