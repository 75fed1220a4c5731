package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.MaterialDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.RippleIntroView;
import com.calmelin.widget.layout.SettingLayout;
import com.quanma.smarthome.R;

import java.util.ArrayList;

/**
 * Screen that edits NV control point settings, opens RF learn and custom-code dialogs and checks
 * gateway firmware; it also receives device results as a DeviceResultListener.
 */
public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener, DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener{
    private static final boolean DEBUG = DebugFlags.debug;
    private static final String TAG = "AddDeviceActivity";
    private final byte STATE_UPDATE_FIRMWARE = 1;
    private final byte STATE_HOST_RENAME = 2;
    private final boolean GetHttpsTmall_CheckExit = false;

    private static int NewGwVersion = 0;
    private static final String FIRMWARE_URL = "http://update-server.example/fwUpdate/esp8266/gw_%d_%d.html";
    private static final boolean ForceUpdateGwVersion = false;

    private CommHelper mCommHelper;
    private Dialog mDeviceTypeDialog;
    private final byte OPERA_UNDEF = 0;
    private final byte OPERA_NAME = 1;
    private final byte OPERA_GETID = 2;
    private final byte OPERA_GENERACODE = 3;
    private final byte OPERA_PREPARE_LEARN = 3;
    private final byte OPERA_RECEIVEPARA_RF = 4;
    private final byte OPERA_LEARN_RF = 5;
    private final byte OPERA_TESTCODE = 6;
    private final byte OPERA_TESTCODE_SUCCESS = 7;
    private final byte OPERA_TESTCODE_CONFIRM = 8;
    private final byte OPERA_EDIT_NV = 9;
    private final byte OPERA_SAVE_NVPARA = 10;
    private final byte OPERA_FINISH = 11;
    /**
     * Holds OPERA_* values and also STATE_UPDATE_FIRMWARE, both as bytes.
     */
    private byte mCurOperaState = OPERA_UNDEF;

    private final byte TYPE_AC = 0;
    private final byte TYPE_TV = 1;
    private final byte TYPE_STB = 2;
    private final byte TYPE_NETBOX = 3;
    private final byte TYPE_PROJECTOR = 4;
    private final byte TYPE_AUDIO = 5;
    private final byte TYPE_FAN = 6;

    private ArrayList<NvControlPoint> AlarmOutNvCpList;
    private ArrayList<GwCp> AlarmOutGwCpList;

    private Button mButton_0;
    private Button mButton_1;
    private Button mButton_2;
    private Button mButton_3;
    private boolean IsOnUiThread;
    private RippleIntroView mLayout_0;
    private RippleIntroView mLayout_1;
    private RippleIntroView mLayout_2;
    private RippleIntroView mLayout_3;
    private Dialog mCharSortDialog;
    private RelativeLayout mLayoutOpera;
    private RelativeLayout mLayoutName;
    private RelativeLayout mLayoutLearn;
    private DialogView mDialogView;
    private Dialog mAddDeviceDialog;
    private SwipeRefreshLayout mCsRefreshView;
    private CheckNameAdapter mCsViewAdapter;
    private NvCpBaseInfo mNvCpBaseInfo;
    private ArrayList<HashBlock> mSelectSubTypeList;
    private ArrayList<SessionHeader> mSelectAbTypeList;
    private ArrayList<ResponseBlock> mSelectNvTypeList;
    private int mIndex;
    private int mSelectType;
    private ExtendedPacket mTmpNvPara;
    private long mTmpNvData;
    private byte mOperaAddStatus;
    private GwCp mTmpGwCp;
    private PageFetcher mFirmwareUpdate;
    private int mLockRandom;
    private byte mPermission;
    private NvControlPoint mTmpNvCp;
    private int mSelectIndex;
    private int mGwId;
    private ButtonResetHandler mHandler;
    private SettingLayout mSettingLayout;
    private byte mUpdateFirmwareTimeOut;
    private ButtonItemAdapter mDeviceAdapter;
    RelativeLayout mToolBar;
    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    TextView mTxtViewTitle;
    Button mBtnGoback;
    Button mBtnMenu;

    class ButtonResetHandler extends Handler {

        public ButtonResetHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Button button = null;
                switch (msg.what) {
                // msg.what 0 to 2 picks the button to restore; mButton_3 is never reset here.
                case 0:
                    button = mButton_0;
                    break;

                case 1:
                    button = mButton_1;
                    break;

                case 2:
                    button = mButton_2;
                    break;

                default:
                    break;
                }
                // Other message codes are ignored.
                if (button != null) {
                    button.setBackgroundResource(R.drawable.button_normal_shape_1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void RelearnOrCustomRfCode(int nvid, short idx) {
        NvControlPoint nvcp = mCommHelper.findNvItem(nvid, idx);
        mNvCpBaseInfo = new NvCpBaseInfo();
        mNvCpBaseInfo.nvId = nvid;
        mNvCpBaseInfo.nvIndex = idx;
        mNvCpBaseInfo.gwId = nvcp.gwId;
        mNvCpBaseInfo.deviceType = nvcp.deviceType;
        mNvCpBaseInfo.subType = nvcp.subType;
        HashBlock hashBlock = mCommHelper.findDataItem(nvcp.subType);
        // Returning here leaves mNvCpBaseInfo replaced but only partly filled.
        if (hashBlock == null) {
            return;
        }
        mNvCpBaseInfo.frameType = hashBlock.frameType;
        mNvCpBaseInfo.codeFormat = hashBlock.codeFormat;
        mNvCpBaseInfo.editMode = 1;

        //get the features for the devicetype
        mSelectAbTypeList = mCommHelper.getLinkedFieldDefs(nvcp.deviceType);
        // Reset so the first feature of the list is the one used below.
        mIndex = 0;
        long nvData= mCommHelper.getNvValue(nvid, idx);

        // Bit 0x80 opens the learn dialog, bit 0x100 the custom-code dialog; with neither set
        // nothing is shown.
        if ((nvData & 0x80L) != 0) { //learn button or function
            mOperaAddStatus = OPERA_PREPARE_LEARN;
            showRfLearnCodeDialog(mSelectAbTypeList);
        } else if ((nvData & 0x100L) != 0) {
            if (mCommHelper.isNvWritable(mGwId, idx)) {
                mTmpNvPara = mCommHelper.getNvPara(mGwId, idx, 0L);
                mOperaAddStatus = OPERA_TESTCODE;
                showRfCustomCodeDialog(mSelectAbTypeList);
            } else {
                boolean isSpecialFrame = FrameCodes.isSpecialFrame(mNvCpBaseInfo.frameType);
                // For a non-special frame the feature list must not be empty, since the code of
                // entry 0 is read.
                long rfIndex = isSpecialFrame ? 0L : mSelectAbTypeList.get(mIndex).code;
                mOperaAddStatus = OPERA_GENERACODE;
                showRfCustomCodeDialog(mSelectAbTypeList);
                // Special frames send index 0 with flag 1; others send the first feature's code
                // with flag 0.
                mCommHelper.sendRfCode(mNvCpBaseInfo.nvId, mNvCpBaseInfo.nvIndex, (short) (isSpecialFrame ? 1 : 0), rfIndex, mNvCpBaseInfo.codeFormat);
            }
        }
    }

    private void SetIdDialog(final NvControlPoint nvcp, final long idmask, final int idoffset, final int minvalue, final int maxvalue, final int valueoffset, final String title)
    {
        int op_id_start = minvalue;
        int op_id_end = maxvalue;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = op_id_start; i <= op_id_end; i++) {
            // Labels show the value plus valueoffset padded to two digits, while the value written
            // back is the list index plus minvalue.
            list.add(CommonUtils.zeroPad(i + valueoffset, 2));
        }
        // Example: idmask 0xF00, idoffset 8, minvalue 1 and data 0x300 give field 3, so index 2 is
        // preselected. A stored value below minvalue gives a negative index.
        int nvvalue = (int) ((nvcp.data & idmask) >>> idoffset);
        nvvalue = nvvalue - op_id_start;
        new MaterialDialog.Builder(AddDeviceActivity.this).setTitle(title).setSingleChoiceItems(list, nvvalue, new MaterialDialog.OnButtonListener() {
            @Override
            public boolean onButtonClick(DialogInterface di, int which) {
                // An index past the list leaves the data untouched, but the edit below is still
                // sent.
                if (which < (maxvalue - minvalue + 1)) {
                    nvcp.data &= ~idmask;
                    nvcp.data |= ((long) which + minvalue) << idoffset;
                }
                short nodeId = mCommHelper.findNvEntryId(nvcp.gwId, nvcp.subType);
                // Bit 0x40 of the data selects command 8 instead of 2 for the edit.
                mCommHelper.editNv(((nvcp.data & 0x40L) != 0) ? (byte) 8 : (byte) 2, nodeId, nvcp);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                return false;
            }
        }).show();
    }

    private void VolumeStepDialog(final NvControlPoint nvcp) {
        int op_id_start = 1;
        int op_id_end = 16;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = op_id_start; i <= op_id_end; i++) {
            list.add(CommonUtils.zeroPad(i, 2));
        }
        // The stored step is the index of the selected item
        int nvv = (int) ((nvcp.data & 0x78000000L) >>> 27);
        new MaterialDialog.Builder(AddDeviceActivity.this).setTitle(R.string.volume_step_length)
                .setSingleChoiceItems(list, nvv, new MaterialDialog.OnButtonListener() {
                    @Override
                    public boolean onButtonClick(DialogInterface di, int which) {
                        if (which < 16) {
                            // Clears only bits 27 to 30 before the new step is or-ed in, keeping
                            // every other bit including the upper 32.
                            nvcp.data &= 0xFFFFFFFF87FFFFFFL;
                            nvcp.data |= (long) which << 27;
                        }
                        short nodeId = mCommHelper.findNvEntryId(nvcp.gwId, nvcp.subType);
                        mCommHelper.editNv(((nvcp.data & 0x40L) != 0) ? (byte) 8 : (byte) 2, nodeId, nvcp);
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        return false;
                    }
                }).show();
    }

    private void addAbTypeToList(int type, long nvData) {
        ArrayList<SessionHeader> typeList;
        switch (type) {
        case TYPE_AC:
            // The AC list is loaded whole from field defs 14 and only while the selection is
            // empty, so nvData plays no part and repeated calls add nothing.
            if (mSelectAbTypeList.size() == 0) {
                ArrayList<SessionHeader> acList = mCommHelper.getLinkedFieldDefs((short) 14);
                mSelectAbTypeList.addAll(acList);
            }
            return;
        case TYPE_TV:
            typeList = mCommHelper.getLinkedFieldDefs((short) 15);
            break;
        case TYPE_STB:
            typeList = mCommHelper.getLinkedFieldDefs((short) 16);
            break;
        case TYPE_NETBOX:
            typeList = mCommHelper.getLinkedFieldDefs((short) 17);
            break;
        case TYPE_PROJECTOR:
            typeList = mCommHelper.getLinkedFieldDefs((short) 18);
            break;
        case TYPE_AUDIO:
            typeList = mCommHelper.getLinkedFieldDefs((short) 19);
            break;
        case TYPE_FAN:
            typeList = mCommHelper.getLinkedFieldDefs((short) 12);
            break;
        default:
            typeList = null;
            break;
        }
        if (typeList == null) {
            return;
        }
        // Add the first type whose code matches the data, unless it is already selected
        for (SessionHeader abType : typeList) {
            // A type matches only when its code shifted into place with bit 0 set equals the whole
            // value; for example code 2 with shift 4 matches only 0x21.
            if ((abType.code << abType.shift | 1) == nvData) {
                for (SessionHeader selected : mSelectAbTypeList) {
                    if (abType.id == selected.id) {
                        return;
                    }
                }
                mSelectAbTypeList.add(abType);
                return;
            }
        }
    }

    private void checkFirmwareUpdate(final GwCp gwCp, final boolean isAutoCheck) {
        // Only one fetcher exists at a time; a check while one is pending starts the existing one
        // again.
        if (mFirmwareUpdate == null && gwCp != null) {
            // Masking with 0xFFFF keeps the low 16 bits as a non-negative number, so -1 becomes
            // 65535 in the URL.
            final String updateUrl = String.format(FIRMWARE_URL, gwCp.typeId & 0xFFFF, gwCp.modelId & 0xFFFF);
            if (DEBUG) {
                Log.d(TAG, "checkFirmwareUpdate:" + updateUrl);
            }
            mFirmwareUpdate = new PageFetcher(updateUrl, new PageFetcher.ResultListener() {
                @Override
                public void onResult(int version) {
                    FileLogger.log(TAG, "getNewVersion:" + version);
                    // Stored in a static, so the last fetched version is shared by all instances
                    // of this screen.
                    NewGwVersion = version;
                    MaterialDialog.Builder builder;
                    // An automatic check shows nothing either way; only a manual check reports the
                    // result.
                    if (version <= gwCp.firmwareVersion) {
                        if (!isAutoCheck) {
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                            builder = new MaterialDialog.Builder( AddDeviceActivity.this)
                                    .setTitle(R.string.prompt)
                                    .setMessage(R.string.is_new_firmwate)
                                    .setNegativeButton(R.string.confirm, null);
                            builder.show();
                        }
                    } else {
                        if (!isAutoCheck) {
                            builder = new MaterialDialog.Builder( AddDeviceActivity.this)
                                    .setTitle(R.string.prompt)
                                    .setMessage(R.string.get_new_firmware)
                                    .setNeutralButton(R.string.cancel, new MaterialDialog.OnButtonListener() {
                                        @Override
                                        public boolean onButtonClick(DialogInterface di, int which) {
                                            mFirmwareUpdate = null;
                                            return false;
                                        }
                                    })
                                    .setPositiveButton(R.string.confirm, new MaterialDialog.OnButtonListener() {
                                        @Override
                                        public boolean onButtonClick(DialogInterface di, int which) {
                                            mTmpGwCp = gwCp;
                                            mCurOperaState = STATE_UPDATE_FIRMWARE;
                                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage(R.string.waiting_update);
                                            mCommHelper.sendNvSync(gwCp.id);
                                            mFirmwareUpdate = null;
                                            return false;
                                        }
                                    });
                            builder.show();
                        }
                    }
                    // Cleared after every result, so the next check builds a new fetcher for the
                    // gateway then passed in.
                    mFirmwareUpdate = null;
                }
            });
        }
        mFirmwareUpdate.start();
        if (!isAutoCheck) {
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
        }
    }

    private void checkFirmwareVersion() {
        // Each call with time left uses up one retry and asks the gateway again after 10 s; with 3
        // left, three retries follow and the fourth call reports failure.
        if (mUpdateFirmwareTimeOut > 0) {
            FileLogger.log(TAG, "Update firmware timeout, check later");
            mUpdateFirmwareTimeOut--;
            // new Handler() binds to the calling thread's looper, so this path needs a thread that
            // has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCommHelper.sendIntCommand(mGwId);
                }
            }, 10000);
        } else {
            FileLogger.log(TAG, "Update firmware timeout, failed");
            mUpdateFirmwareTimeOut = 0;
            mCurOperaState = OPERA_UNDEF;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // True only while this runnable runs on the UI thread.
                    IsOnUiThread = true;
                    Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.update_failed) + "!!", Toast.LENGTH_LONG).show();
                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                    IsOnUiThread = false;
                }
            });
        }
    }

    private void dispTestSuccess()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                // Exceptions are caught so that IsOnUiThread is always cleared at the end.
                try {
                    if (mHandler == null) {
                        // Created lazily on the main looper, so the delayed reset after 800 ms
                        // also runs on the UI thread.
                        mHandler = new ButtonResetHandler(getMainLooper());
                    }
                    // One feature lights the middle button; two use the outer buttons 0 and 2;
                    // three map mIndex straight to buttons 0 to 2. An empty list or more than
                    // three lights nothing.
                    if (mSelectAbTypeList.size() == 1) {
                        mButton_1.setBackgroundResource(R.drawable.button_clicked_shape_1);
                        mHandler.sendEmptyMessageDelayed(1, 800);
                    } else if (mSelectAbTypeList.size() == 2) {
                        if (mIndex == 0) {
                            mButton_0.setBackgroundResource(R.drawable.button_clicked_shape_1);
                            mHandler.sendEmptyMessageDelayed(0, 800);
                        } else if (mIndex == 1) {
                            mButton_2.setBackgroundResource(R.drawable.button_clicked_shape_1);
                            mHandler.sendEmptyMessageDelayed(2, 800);
                        }
                    } else if (mSelectAbTypeList.size() == 3) {
                        if (mIndex == 0) {
                            mButton_0.setBackgroundResource(R.drawable.button_clicked_shape_1);
                            mHandler.sendEmptyMessageDelayed(0, 800);
                        } else if (mIndex == 1) {
                            mButton_1.setBackgroundResource(R.drawable.button_clicked_shape_1);
                            mHandler.sendEmptyMessageDelayed(1, 800);
                        } else if (mIndex == 2) {
                            mButton_2.setBackgroundResource(R.drawable.button_clicked_shape_1);
                            mHandler.sendEmptyMessageDelayed(2, 800);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IsOnUiThread = false;
            }
        });
    }

}
