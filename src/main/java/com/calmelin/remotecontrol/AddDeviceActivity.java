/*
 * Manages the devices of one gateway: a list with the gateway as row 0 and its devices after it,
 * property and operation dialogs for each row, and step-by-step flows that add a device, learn or
 * generate its RF or infrared codes, link devices, bind locks, edit security settings and upgrade
 * the gateway firmware. Steps send requests through the shared CommHelper, and the matching
 * Handle* callback of DeviceResultListener continues the flow, posting UI work with runOnUiThread.
 * One add or edit session at a time lives in mNvCpBaseInfo, mOperaAddStatus, mIndex and the mTmp*
 * fields. clearData ends the session, and handlers return early once mNvCpBaseInfo is null.
 */
package com.calmelin.remotecontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import butterknife.ButterKnife;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.helper.NvTypeChecker;
import com.calmelin.communicator.packet.ByteStatus;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.Frame;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.ContactItem;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.ImageNameInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.communicator.parameters.NvStateEnum;
import com.calmelin.display.ScreenUtils;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.parameters.DeviceLabels;
import com.calmelin.remotecontrol.infrared.InfraredUtils;
import com.calmelin.remotecontrol.infrared.InfraredView;
import com.calmelin.tmall.TmallDatabase;
import com.calmelin.utils.BcdUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.DateUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.widget.checkbox.CheckBox;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.InputDialog;
import com.calmelin.widget.dialog.MaterialDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.RippleIntroView;
import com.calmelin.widget.layout.SettingLayout;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.calmelin.widget.spinner.SpinnerEditText;
import com.quanma.smarthome.R;
import me.yokeyword.indexablerv.IndexableLayout;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener, DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener{
    private static final boolean DEBUG = DebugFlags.debug; //是否打印测试log
    private static final String TAG = "AddDeviceActivity";
    /**
     * STATE_UPDATE_FIRMWARE and STATE_HOST_RENAME are stored in mCurOperaState alongside the
     * OPERA_* values. The gateway rename path writes the literal 2. The firmware checks in
     * HandleEditGwResult and HandleGetGwLicCode compare against the literal 1, so changing these
     * constants alone does not change those paths.
     */
    private final byte STATE_UPDATE_FIRMWARE = 1;
    private final byte STATE_HOST_RENAME = 2;
    private final boolean GetHttpsTmall_CheckExit = false;

    /**
     * Latest firmware version reported by the last page fetch in checkFirmwareUpdate.
     * HandleEditGwResult compares a gateway's reported version with it to decide whether an
     * upgrade has taken effect. Because the field is static, its value outlives this activity
     * instance and carries over to the next one.
     */
    private static int NewGwVersion = 0;
    /**
     * Format string for the firmware version page. The two %d slots take gwType and hardwareId,
     * each masked to its low 16 bits, so both print as values from 0 to 65535 even when the stored
     * field is negative.
     */
    private static final String FIRMWARE_URL = "http://update-server.example/fwUpdate/esp8266/gw_%d_%d.html";
    private static final boolean ForceUpdateGwVersion = false;

    /**
     * Shared CommHelper singleton. onCreate registers this activity as its listener in admin mode,
     * and onActivityResult registers it again, so the replies handled below reach this activity
     * through the Handle* methods.
     */
    private CommHelper mCommHelper;
    /**
     * Type grid opened from the menu button. Closing it calls clearData. The finish paths of the
     * add flows dismiss it together with the sort dialog and the add dialog.
     */
    private Dialog mDeviceTypeDialog;
    /**
     * Step codes for mOperaAddStatus. Most of the code writes the numbers directly.
     * OPERA_GENERACODE and OPERA_PREPARE_LEARN share the value 3, so a test for 3 covers both.
     * Otherwise 5 means a learn session is running, 6 a code is held, 7 a test report matched, 9 a
     * device record was sent, and 11 the session is finished.
     */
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
     * The value 1 means a firmware upgrade is waiting for its version reply. 0 ends that state.
     */
    private byte mCurOperaState = OPERA_UNDEF; //操作状态

    /**
     * Infrared device kinds. Their values equal the positions in the type picker of
     * showInfraredSetting, from air conditioner at 0 to fan at 6. The picked index is therefore
     * used directly as the type in loadInfraredButton and addAbTypeToList.
     */
    private final byte TYPE_AC = 0;
    private final byte TYPE_TV = 1;
    private final byte TYPE_STB = 2;
    private final byte TYPE_NETBOX = 3;
    private final byte TYPE_PROJECTOR = 4;
    private final byte TYPE_AUDIO = 5;
    private final byte TYPE_FAN = 6;

    /**
     * Relay outputs offered in the security dialog. Entry i appears as spinner item i + 1, because
     * item 0 is the empty choice. The save handler subtracts 1 to map a spinner choice back to
     * this list.
     */
    private ArrayList<NvControlPoint> AlarmOutNvCpList;
    /**
     * Gateways whose outputs passed the permission and version test in showSecurityPropetyDialog.
     * The list is filled in the same loop as AlarmOutNvCpList.
     */
    private ArrayList<GwCp> AlarmOutGwCpList;

    /**
     * Learn buttons of the open learn or custom dialog. dispTestSuccess and dispLearnState pick
     * one of them by list size and mIndex. clearData sets most of them to null, and the UI
     * runnables that use them run inside try/catch.
     */
    private Button mButton_0;
    private Button mButton_1;
    private Button mButton_2;
    private Button mButton_3;
    /**
     * Set to true at the start of each posted UI runnable and back to false at its end. onDestroy
     * waits while it is true before it calls super.onDestroy.
     */
    private boolean IsOnUiThread;//是否正在UI线程中处理
    /**
     * Ripple wrappers around the learn buttons. startLearnAinimation starts and stops them. A
     * learn button's click handler reads isAnimation to choose the last argument of its request:
     * -1 while animating, subPp otherwise.
     */
    private RippleIntroView mLayout_0;
    private RippleIntroView mLayout_1;
    private RippleIntroView mLayout_2;
    private RippleIntroView mLayout_3;
    private Dialog mCharSortDialog;
    /**
     * Panels of the active add dialog: name entry, operation steps and, in the infrared flow, the
     * learn panel. showRenameView assigns the first two. HandleEditNv hides the name panel and
     * shows the operation panel after a learnable device has been added.
     */
    private RelativeLayout mLayoutOpera;
    private RelativeLayout mLayoutName;
    private RelativeLayout mLayoutLearn;
    /**
     * Lock dialog shared by HandleLockBind and HandleLockBindGwResult. Each of them sets it back
     * to null when its button is pressed.
     */
    private DialogView mDialogView;
    private Dialog mAddDeviceDialog;
    /**
     * Views of the linked-device dialog. Both are non-null only while showSetCSDialog is open.
     * HandleEditCs checks them, or mIndex, before it touches the list.
     */
    private SwipeRefreshLayout mCsRefreshView;
    private CheckNameAdapter mCsViewAdapter;
    /**
     * Trigger choice of showTriggerCondition. 1 sets flag bit 16, which makes only the leave mode
     * trigger the alarm; 0 clears it.
     */
    private byte mConfigValue;
    /**
     * Null when no add or edit session is open. Many reply handlers log "Data is clean" and return
     * when they find it null.
     */
    private NvCpBaseInfo mNvCpBaseInfo;  //设备临时信息的仓库
    /**
     * Sub types of the chosen device type, in the same order as the sort dialog's rows. A row's
     * original position is therefore used directly as an index here.
     */
    private ArrayList<HashBlock> mSelectSubTypeList;
    private ArrayList<SessionHeader> mSelectAbTypeList;//按钮关联子设备列表
    /**
     * Device types the gateway offers. They are fetched when the menu button is pressed and shown
     * in the type grid.
     */
    private ArrayList<ResponseBlock> mSelectNvTypeList;
    // 得到的选择的码表 添加的位置、相关数据大小、AB类码数据
    private int mIndex;       //子设备序号
    /**
     * Infrared device kind picked in showInfraredSetting, as a TYPE_* value.
     */
    private int mSelectType;
    private ExtendedPacket mTmpNvPara;//添加任务时用于保存中间或者失败重来时使用
    private long mTmpNvData;  //临时码型内容，学习码
    // 最后一次添加操作的存储字段
    private byte mOperaAddStatus;//添加指令过程中涉及操作状态,每一个步骤都是一次请求
    /**
     * Gateway copy that is being sent: a rename, a security settings save, or the gateway under
     * upgrade. HandleEditGwResult stores it into CommHelper on success and then clears it.
     */
    private GwCp mTmpGwCp;//临时用于暂存
    /**
     * Pending firmware page fetch. It is non-null from creation until its result arrives, so
     * onResume does not start a second fetch in the meantime.
     */
    private PageFetcher mFirmwareUpdate;
    /**
     * Check code from 0 to 999999, sent in BCD form when a lock is bound. HandleLockBind shows it
     * zero-padded to six digits, and confirming that dialog resets it to 0.
     */
    private int mLockRandom;
    /**
     * User permission on this gateway; only 0 allows admin actions. It is 1 when no gateway state
     * is known, which hides the add button and blocks property edits and the long-press menu.
     */
    private byte mPermission;
    private NvControlPoint mTmpNvCp;//临时用于暂存操作设备实体
    /**
     * Adapter position of the row whose menu or property page is open. The delete, edit and lock
     * replies use it and reset it to -1.
     */
    private int mSelectIndex;
    /**
     * Gateway id from the GW_ID extra, or -1 when the extra is absent.
     */
    private int mGwId;
    /**
     * Created lazily on the main looper by dispTestSuccess. It resets flashed buttons after their
     * delay.
     */
    private ButtonResetHandler mHandler;
    /**
     * Property list of the open property page, and null otherwise. Reply handlers refresh its rows
     * only when it is set.
     */
    private SettingLayout mSettingLayout;
    /**
     * Set to 15 when an upgrade starts. Each failed check decrements it, so the checks retry at
     * most 15 times, 10 seconds apart, before failure is reported.
     */
    private byte mUpdateFirmwareTimeOut;//升级超时，超过指定次数之后认为升级失败
    private ButtonItemAdapter mDeviceAdapter;//子设备适配器
    /**
     * Used after ButterKnife.bind in onCreate; nothing else in this class assigns these views.
     */
    RelativeLayout mToolBar;
    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    TextView mTxtViewTitle;
    Button mBtnGoback;
    Button mBtnMenu;

    /**
     * Restores a flashed learn button to its normal background after the delay set in
     * dispTestSuccess. Message what selects the button: 0, 1 or 2. Any other value does nothing.
     */
    class ButtonResetHandler extends Handler {

        public ButtonResetHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Button button = null;
                switch (msg.what) {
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
                if (button != null) {
                    button.setBackgroundResource(R.drawable.button_normal_shape_1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reopens the learn or custom-code flow for an existing device; nvid is used as a gateway id
     * and idx as the device id. The session is rebuilt from the stored device and its data item
     * with editMode 1, so the code saved later is sent as an edit (op 8 or 2) rather than an add.
     * The dialog chosen depends on bits of the value from getNvValue, not on the data item flags.
     */
    private void RelearnOrCustomRfCode(int nvid, short idx) {
        NvControlPoint nvcp = mCommHelper.findNvItem(nvid, idx);
        mNvCpBaseInfo = new NvCpBaseInfo();
        mNvCpBaseInfo.gwId = nvid;
        mNvCpBaseInfo.nvId = idx;
        // gwId is taken from the stored device and replaces the parameter written two lines above.
        mNvCpBaseInfo.gwId = nvcp.gwId;
        mNvCpBaseInfo.nvPp = nvcp.nvPp;
        mNvCpBaseInfo.subType = nvcp.subType;
        HashBlock hashBlock = mCommHelper.findDataItem(nvcp.subType);
        // A sub type with no data item leaves the new mNvCpBaseInfo half filled and opens no
        // dialog.
        if (hashBlock == null) {
            return;
        }
        mNvCpBaseInfo.frameType = hashBlock.frameType;
        mNvCpBaseInfo.flags = hashBlock.cp;
        mNvCpBaseInfo.subPp = hashBlock.subPp;
        mNvCpBaseInfo.editMode = 1;

        //get the features for the devicetype
        mSelectAbTypeList = mCommHelper.getLinkedFieldDefs(nvcp.nvPp);
        // Relearning starts at the first sub-device.
        mIndex = 0;
        long nvData= mCommHelper.getNvValue(nvid, idx);

        if ((nvData & 0x80L) != 0) { //learn button or function
            // Status 3 makes showRfLearnCodeDialog skip the name step and open directly on the
            // learn rows.
            mOperaAddStatus = OPERA_PREPARE_LEARN;
            showRfLearnCodeDialog(mSelectAbTypeList);
        } else if ((nvData & 0x100L) != 0) {
            // A writable entry already holds a code. Its parameter is loaded, and status 6 makes
            // the custom dialog open directly on the test step. Otherwise status 3 skips naming,
            // and a generate request is sent at once.
            if (mCommHelper.isNvWritable(mGwId, idx)) {
                mTmpNvPara = mCommHelper.findNvPara(mGwId, idx, 0L);
                mOperaAddStatus = OPERA_TESTCODE;
                showRfCustomCodeDialog(mSelectAbTypeList);
            } else {
                boolean isSpecialFrame = FrameCodes.isSpecialFrame(mNvCpBaseInfo.frameType);
                // Special frames send data 0 with code type 1; other frames send the first
                // sub-device's cp with code type 0.
                long rfIndex = isSpecialFrame ? 0L : mSelectAbTypeList.get(mIndex).cp;
                mOperaAddStatus = OPERA_GENERACODE;
                showRfCustomCodeDialog(mSelectAbTypeList);
                mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) (isSpecialFrame ? 1 : 0), rfIndex, mNvCpBaseInfo.subPp);
            }
        }
    }

    /**
     * Single-choice dialog for a numeric field packed into nvcp.flags. The field is read as (flags
     * & idmask) >>> idoffset and offered as items minvalue..maxvalue, labelled with valueoffset
     * added. Example for the outdoor id (mask 0xFF << 40, offset 40, range 1..15): a stored 3
     * checks item 2, labelled "03", and picking item 4 writes 5 << 40.
     */
    private void SetIdDialog(final NvControlPoint nvcp, final long idmask, final int idoffset, final int minvalue, final int maxvalue, final int valueoffset, final String title)
    {
        int op_id_start = minvalue;
        int op_id_end = maxvalue;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = op_id_start; i <= op_id_end; i++) {
            list.add(CommonUtils.zeroPad(i + valueoffset, 2));
        }
        int nvvalue = (int) ((nvcp.flags & idmask) >>> idoffset);
        nvvalue = nvvalue - op_id_start;
        new MaterialDialog.Builder(AddDeviceActivity.this).setTitle(title).setSingleChoiceItems(list, nvvalue, new MaterialDialog.OnButtonListener() {
            @Override
            public boolean onButtonClick(DialogInterface di, int which) {
                // A which outside the range leaves the flags unchanged. The edit is sent either
                // way.
                if (which < (maxvalue - minvalue + 1)) {
                    nvcp.flags &= ~idmask;
                    nvcp.flags |= ((long) which + minvalue) << idoffset;
                }
                // Op 8 is used for entries with flag 0x40 and op 2 otherwise. The property page
                // passes mTmpNvCp here, which the 2/8 branch of HandleEditNv writes into the cache
                // on success.
                short nodeId = mCommHelper.findAlarmId(nvcp.nvType, nvcp.subType);
                mCommHelper.editNv(((nvcp.flags & 0x40L) != 0) ? (byte) 8 : (byte) 2, nodeId, nvcp);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                return false;
            }
        }).show();
    }

    /**
     * Edits the volume step held in flag bits 27..30 (mask 0x78000000). The 16 items are labelled
     * 01..16, while the stored value is the item index, so the property page shows the stored
     * value plus 1. Example: bits holding 3 check item "04", and picking "10" (index 9) stores 9.
     */
    private void VolumeStepDialog(final NvControlPoint nvcp) {
        int op_id_start = 1;
        int op_id_end = 16;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = op_id_start; i <= op_id_end; i++) {
            list.add(CommonUtils.zeroPad(i, 2));
        }
        // The stored step is the index of the selected item
        int nvv = (int) ((nvcp.flags & 0x78000000L) >>> 27);
        new MaterialDialog.Builder(AddDeviceActivity.this).setTitle(R.string.volume_step_length)
                .setSingleChoiceItems(list, nvv, new MaterialDialog.OnButtonListener() {
                    @Override
                    public boolean onButtonClick(DialogInterface di, int which) {
                        if (which < 16) {
                            // 0xFFFFFFFF87FFFFFF clears exactly bits 27..30 before the new index
                            // is ORed in.
                            nvcp.flags &= 0xFFFFFFFF87FFFFFFL;
                            nvcp.flags |= (long) which << 27;
                        }
                        short nodeId = mCommHelper.findAlarmId(nvcp.nvType, nvcp.subType);
                        mCommHelper.editNv(((nvcp.flags & 0x40L) != 0) ? (byte) 8 : (byte) 2, nodeId, nvcp);
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        return false;
                    }
                }).show();
    }

    /**
     * Records which field definition a learned infrared key belongs to, so that buildNvCp includes
     * it when the device is finished. Air conditioners take the whole list for linked field defs
     * 14 once, while the list is still empty. Other kinds fetch their own list (15..19, or 12 for
     * fans) and add the first entry whose code equals nvData. An unknown type adds nothing.
     */
    private void addAbTypeToList(int type, long nvData) {
        ArrayList<SessionHeader> typeList;
        switch (type) {
        case TYPE_AC:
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
            // Shift binds tighter than |, so the code compared is (cp << pos) | 1. Example: cp 3
            // and pos 8 give 0x301, which matches only nvData 0x301.
            if ((abType.cp << abType.pos | 1) == nvData) {
                // A matching entry whose abType is already listed is not added again, so pressing
                // Next twice for the same key leaves the list unchanged.
                for (SessionHeader selected : mSelectAbTypeList) {
                    if (abType.abType == selected.abType) {
                        return;
                    }
                }
                mSelectAbTypeList.add(abType);
                return;
            }
        }
    }

    /**
     * Fetches the newest firmware version for this gateway model and compares it with
     * gwCp.version. With isAutoCheck false, a progress message is shown and the result is reported
     * in a dialog. Confirming an upgrade stores the gateway in mTmpGwCp, sets mCurOperaState to
     * STATE_UPDATE_FIRMWARE and calls sendNvSync. HandleFirmwareUpdateResult and the polling
     * handlers then continue the upgrade. With isAutoCheck true only NewGwVersion is updated.
     */
    private void checkFirmwareUpdate(final GwCp gwCp, final boolean isAutoCheck) {
        // A new fetch is built only when none is pending; otherwise the pending fetch object is
        // started below.
        if (mFirmwareUpdate == null && gwCp != null) {
            final String updateUrl = String.format(FIRMWARE_URL, gwCp.gwType & 0xFFFF, gwCp.hardwareId & 0xFFFF);
            if (DEBUG) {
                Log.d(TAG, "checkFirmwareUpdate:" + updateUrl);
            }
            mFirmwareUpdate = new PageFetcher(updateUrl, new PageFetcher.ResultListener() {
                @Override
                public void onResult(int version) {
                    FileLogger.log(TAG, "getNewVersion:" + version);
                    // The version is stored even when no dialog is shown, because
                    // HandleEditGwResult compares the gateway's version after the upgrade against
                    // it.
                    NewGwVersion = version;
                    MaterialDialog.Builder builder;
                    // An equal or older page version counts as current.
                    if (version <= gwCp.version) {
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
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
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
                                            // The upgrade state makes later SubCmd 4 replies in
                                            // HandleEditGwResult and licence failures in
                                            // HandleGetGwLicCode count as upgrade checks.
                                            mCurOperaState = STATE_UPDATE_FIRMWARE;
                                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage(R.string.waiting_update);
                                            mCommHelper.sendNvSync(gwCp.gwId);
                                            mFirmwareUpdate = null;
                                            return false;
                                        }
                                    });
                            builder.show();
                        }
                    }
                    // Cleared after every result so that the next check, here or in onResume,
                    // builds a fresh fetch.
                    mFirmwareUpdate = null;
                }
            });
        }
        mFirmwareUpdate.start();
        if (!isAutoCheck) {
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
        }
    }

    /**
     * Called when the gateway's version does not yet match NewGwVersion, or when its version query
     * failed. While mUpdateFirmwareTimeOut is positive, it decrements the counter and sends
     * sendIntCommand again 10 seconds later. At 0 it leaves the upgrade state and reports failure.
     * Example: with the counter at 15 and no other decrements, the 16th call reports failure.
     */
    private void checkFirmwareVersion() {
        if (mUpdateFirmwareTimeOut > 0) {
            FileLogger.log(TAG, "Update firmware timeout, check later");
            mUpdateFirmwareTimeOut--;
            // new Handler() binds to the calling thread's looper. Both callers run inside the UI
            // runnable of HandleEditGwResult.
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
                    IsOnUiThread = true;
                    Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.update_failed) + "!!", Toast.LENGTH_LONG).show();
                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Flashes the learn button of the key that passed its test: the clicked background is set, and
     * ButtonResetHandler restores it 800 ms later. The button depends on list size and mIndex. One
     * key uses button 1; two keys use buttons 0 and 2; three keys use 0, 1 and 2. Example: with
     * two keys and mIndex 1, button 2 flashes and message 2 resets it.
     */
    private void dispTestSuccess()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                try {
                    // Created here, on the main looper, the first time a test succeeds.
                    if (mHandler == null) {
                        mHandler = new ButtonResetHandler(getMainLooper());
                    }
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


    /**
     * Fills the infrared setting panel for one key. Type 0 shows the air-conditioner controls,
     * each bound to a field of mTmpNvData; other types show a single key picker. The Next buttons
     * register the key with addAbTypeToList and switch to the learn panel with a summary label.
     * Picker changes edit mTmpNvData in place, so the value learned is whatever the controls last
     * set.
     */
    private void loadInfraredButton(final View layout, final int type) {
        RelativeLayout layoutPreset = (RelativeLayout)layout.findViewById(R.id.layout_airconditioner);
        RelativeLayout layoutOther = (RelativeLayout)layout.findViewById(R.id.layout_infrared_other);
        if (type == 0) {
            layoutPreset.setVisibility(View.VISIBLE);
            layoutOther.setVisibility(View.GONE);
            // The first three keys have fixed presets. Key 0 is all zero (off), key 1 is 1 (on),
            // and key 2 is on, cooling, 16 °C, wind 3 with both sweeps on, which is 0x11103301.
            // Later keys start from the previous key's value.
            if (mIndex == 0) {//close
                mTmpNvData = 0;
            } else if (mIndex == 1) {//open
                mTmpNvData = 1;
            } else if (mIndex == 2) {//refrigeration 16
                // Each field is cleared with its mask before its new value is ORed in, so only
                // that field changes.
                mTmpNvData = mTmpNvData & (~0xFFl);
                mTmpNvData = mTmpNvData | 0x1;//off, on: 0x00, 0x01

                mTmpNvData = mTmpNvData & (~0xf00l);
                mTmpNvData = mTmpNvData | (0x3 << 8); //working mode: 0x03

                mTmpNvData = mTmpNvData & (~0xff0000l);
                mTmpNvData = mTmpNvData | (0x10 << 16); //target temperature: 16°C

                mTmpNvData = mTmpNvData & (~0xf000l);
                mTmpNvData = mTmpNvData | (0x3 << 12); //wind speed: 0x3

                mTmpNvData = mTmpNvData & (~0xf000000l);
                mTmpNvData = mTmpNvData | (0x1 << 24); //up and down scan: 0x1

                mTmpNvData = mTmpNvData & (~0xf0000000l);
                mTmpNvData = mTmpNvData | (0x1 << 28); //left and right scan: 0x1
            }
            // The power button is disabled. Its label shows close for key 0 and open for keys 1
            // and 2; after that it follows the low byte of mTmpNvData.
            TextView btPower = (TextView)layout.findViewById(R.id.button_power);
            btPower.setEnabled(false);
            if (mIndex == 0) {
                btPower.setText(R.string.close);
            } else if (mIndex <= 2) {
                btPower.setText(R.string.open);
            } else {
                byte index = (byte)(mTmpNvData & 0xFF);
                btPower.setText(index != 0 ? this.getResources().getString(R.string.open) :
                    this.getResources().getString(R.string.close));
            }
            btPower.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_power);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.close),
                        getResources().getString(R.string.open)));
                    final TextView tv = btPower;
                    // option1 indexes list, so 0 writes close and 1 writes open into bits 0..7.
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xFF);
                            mTmpNvData = mTmpNvData | option1;
                            return true;
                        }
                    });
                }
            });

            final TextView btMode = (TextView)layout.findViewById(R.id.button_mode);
            final TextView btTemp = (TextView)layout.findViewById(R.id.button_temperature);
            // Mode shows "--" for the off and on keys, cooling for the preset key, and the stored
            // mode in bits 8..11 for later keys.
            if (mIndex <= 1) { //close or open
                btMode.setText("--");
            } else if (mIndex == 2) {
                btMode.setText(R.string.mode_refrigeration);
            } else {
                byte b = (byte)((mTmpNvData >> 8) & 0xf);
                String s = InfraredUtils.getModeName(getResources(), b);
                btMode.setText(s);
            }
            btMode.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_mode);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.mode_auto),
                        getResources().getString(R.string.mode_dehumidify),
                        getResources().getString(R.string.mode_heating),
                        getResources().getString(R.string.mode_refrigeration),
                        getResources().getString(R.string.mode_airsuply)));
                    final TextView tv = btMode;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            // option1 is the list index, so the mode code equals the list
                            // position: 0 auto, 1 dehumidify, 2 heating, 3 cooling, 4 air supply.
                            // Auto clears the temperature and disables its button; any other mode
                            // resets it to 16 °C.
                            mTmpNvData = mTmpNvData & (~0xf00);
                            mTmpNvData = mTmpNvData | (option1 << 8);
                            if (option1 == 0) { //auto
                                mTmpNvData = mTmpNvData & (~0xff0000l);
                                btTemp.setEnabled(false);
                                btTemp.setText("--");
                            } else {
                                btTemp.setEnabled(true);
                                mTmpNvData = mTmpNvData & (~0xff0000l);
                                mTmpNvData = mTmpNvData | (0x10 << 16);
                                btTemp.setText("16℃");
                            }

                            return true;
                        }
                    });
                }
            });

            // After the preset key, the temperature advances by one degree per key up to 30 °C, as
            // long as a mode other than auto is set. Example: key 2 stores 16, so key 3 shows and
            // stores 17 and key 4 stores 18; once 30 is reached it stays at 30.
            if (mIndex > 1) {
                byte modeIndex = (byte)((mTmpNvData >> 8) & 0xf);
                if(modeIndex != 0) {
                    byte b = (byte)((mTmpNvData >> 16) & 0xff);
                    if (mIndex != 2 && b < 30) {
                        b = (byte)(b + 1);
                        mTmpNvData = mTmpNvData & (~0xff0000l);
                        mTmpNvData = mTmpNvData | (b << 16);
                    }

                    btTemp.setText(b + "℃");
                } else {
                    btTemp.setText("--");
                }
            } else {
                btTemp.setText("--");
            }
            btTemp.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_temp);
                    final List<String> list = new ArrayList<>();
                    // Items run from 16 to 30 °C. The stored value is index + 16, so index 0 gives
                    // 16 and index 14 gives 30.
                    for (int i = 16; i < 31; i++) {
                        list.add(i + "℃");
                    }
                    final TextView tv = btTemp;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xff0000);
                            mTmpNvData = mTmpNvData | ((option1 + 16) << 16);
                            return true;
                        }
                    });
                }
            });

            TextView btAirSpeed = (TextView)layout.findViewById(R.id.button_airspeed);
            if (mIndex <= 1) { //close or open
                btAirSpeed.setText("--");
            } else {
                // Wind speed is bits 12..15. The picker index 0..3 (auto, one, two, three) is
                // stored unchanged.
                byte b = (byte)((mTmpNvData >> 12) & 0xf);
                String s = InfraredUtils.getWindSpeedName(getResources(), b);
                btAirSpeed.setText(s);
            }
            btAirSpeed.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_airspeed);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.wspeed_auto),
                        getResources().getString(R.string.wspeed_one),
                        getResources().getString(R.string.wspeed_two),
                        getResources().getString(R.string.wspeed_three)));
                    final TextView tv = btAirSpeed;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xf000);
                            mTmpNvData = mTmpNvData | (option1 << 12);
                            return true;
                        }
                    });
                }
            });

            TextView btUdscan = (TextView)layout.findViewById(R.id.button_udscan);
            if (mIndex <= 1) { //close or open
                btUdscan.setText("--");
            } else {
                // The sweep fields are 4 bits each, 24..27 for up/down and 28..31 for left/right.
                // Any non-zero value reads as start.
                byte b = (byte)((mTmpNvData >> 24) & 0xf);
                btUdscan.setText(b != 0 ? this.getResources().getString(R.string.start) :
                    this.getResources().getString(R.string.stop));
            }
            btUdscan.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_udsweep);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.stop),
                        getResources().getString(R.string.start)));
                    final TextView tv = btUdscan;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xf000000);
                            mTmpNvData = mTmpNvData | (option1 << 24);
                            return true;
                        }
                    });
                }
            });

            TextView btLrscan = (TextView)layout.findViewById(R.id.button_lrscan);
            if (mIndex <= 1) { //close or open
                btLrscan.setText("--");
            } else {
                byte b = (byte)((mTmpNvData >> 28) & 0xf);
                btLrscan.setText(b != 0 ? this.getResources().getString(R.string.start) :
                    this.getResources().getString(R.string.stop));
            }
            btLrscan.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_lrsweep);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.stop),
                        getResources().getString(R.string.start)));
                    final TextView tv = btLrscan;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            // The left/right mask is a long literal, so its complement clears only
                            // bits 28..31. option1 << 28 stays positive for the values 0 and 1.
                            mTmpNvData = mTmpNvData & (~0xf0000000L);
                            mTmpNvData = mTmpNvData | (option1 << 28);
                            return true;
                        }
                    });
                }
            });

            // Next registers the key's code with addAbTypeToList and builds a summary of the six
            // controls for the learn panel. Outside Chinese locales a space follows each field
            // name.
            Button buttonNext = (Button)layout.findViewById(R.id.button_ac_next);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (DEBUG) {
                        Log.d("AddDeviceActivity", "infrared custom:" + mIndex +",NvData:" + Long.toHexString(mTmpNvData));
                    }

                    addAbTypeToList(type, mTmpNvData);
                    StringBuilder label = new StringBuilder();
                    label.append(getResources().getString(R.string.infra_ac_curstate));
                    label.append(getResources().getString(R.string.power));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btPower.getText());
                    label.append(", ");
                    label.append(btMode.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.temperature));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btTemp.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.air_speed));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btAirSpeed.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.sweep_up_down));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btUdscan.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.sweep_left_right));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btLrscan.getText());
                    showInfraLearnCodeView(layout, mTmpNvData, label.toString());
                }
            });

            // Keys 0 and 1 are pure off and on, so their mode, temperature, speed and sweep
            // controls stay disabled. From key 2 on those controls are editable.
            if (mIndex <= 1) { //close or open
                btTemp.setEnabled(false);
                btMode.setEnabled(false);
                btAirSpeed.setEnabled(false);
                btUdscan.setEnabled(false);
                btLrscan.setEnabled(false);
            } else {
                btTemp.setEnabled(true);
                btMode.setEnabled(true);
                btAirSpeed.setEnabled(true);
                btUdscan.setEnabled(true);
                btLrscan.setEnabled(true);
            }
        } else {
            // Other kinds use one key picker. mTmpNvData starts as the code of key 0 and is
            // replaced by getCode(option1) when the picker reports a choice.
            layoutPreset.setVisibility(View.GONE);
            layoutOther.setVisibility(View.VISIBLE);
            TextView btType = (TextView)layout.findViewById(R.id.button_bttype);
            btType.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_infrared_button);
                    boolean zh = CommonUtils.getLanguage(AddDeviceActivity.this).equals("zh");
                    final List<String> list = InfraredUtils.getKeyNames(zh);
                    final TextView tv = btType;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = InfraredUtils.getCode(option1);
                            return true;
                        }
                    });
                }
            });
            Button buttonNext = (Button)layout.findViewById(R.id.button_other_next);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // The summary names the picked key. The data learned is whatever mTmpNvData
                    // holds, which is getCode(0) when the picker was not used.
                    addAbTypeToList(type, mTmpNvData);
                    StringBuilder label = new StringBuilder();
                    label.append(getResources().getString(R.string.infra_other_curstate));
                    label.append(getResources().getString(R.string.learn_button));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btType.getText());
                    showInfraLearnCodeView(layout, mTmpNvData, label.toString());
                }
            });
            mTmpNvData = InfraredUtils.getCode(0);
        }
    }

    /**
     * Full-screen dialog for devices that learn no code (neither flag 0x80 nor 0x100). It offers
     * name suggestions for the type and sub type plus the room list, then starts the add request.
     * Name and description both get the chosen name and area gets the room, each in a zero-filled
     * 20-byte field. Status 2 and sendGetNewNvId hand over to HandleGetNewNvId.
     */
    private void showAddNormalAbDialog() {
        FileLogger.log("AddDeviceActivity", "showAddNormalAbDialog");
        mAddDeviceDialog = new Dialog(this, R.style.CustomDialog);
        View layoutNormal =
            getLayoutInflater().inflate(R.layout.add_normal_layout, null);
        RelativeLayout toolbar = (RelativeLayout)layoutNormal.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        // Toolbar height is the status bar height plus toolbar_hei, the same sizing used by the
        // other full-screen dialogs in this class.
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) +
            (int)getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);
        Button back = (Button)layoutNormal.findViewById(R.id.goback);
        back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mAddDeviceDialog.dismiss();
            }
        });

        TextView title = (TextView)layoutNormal.findViewById(android.support.v4.R.id.title);
        title.setText(R.string.add_normal_device);
        Button buttonMenu = (Button)layoutNormal.findViewById(R.id.menu);
        buttonMenu.setVisibility(View.GONE);

        RelativeLayout layoutName = (RelativeLayout)layoutNormal.findViewById(R.id.layout_normal_name);
        mLayoutName = layoutName;
        RelativeLayout layoutOpera = (RelativeLayout)layoutNormal.findViewById(R.id.layout_normal_opera);
        mLayoutOpera = layoutOpera;
        final SpinnerEditText spinnerEditTextNv = (SpinnerEditText)layoutNormal.findViewById(R.id.spinner_nv);
        spinnerEditTextNv.setSelectedItemPosition(0);
        spinnerEditTextNv.setAlwaysShowAllItemList(true);
        List<String> listNv = DeviceLabels.deviceTypeNames(this, mNvCpBaseInfo.nvType, mNvCpBaseInfo.subType);
        spinnerEditTextNv.setList(listNv);

        final SpinnerEditText spinnerEditTextRoom = (SpinnerEditText)layoutNormal.findViewById(R.id.spinner_room);
        spinnerEditTextRoom.setSelectedItemPosition(0);
        spinnerEditTextRoom.setAlwaysShowAllItemList(true);
        List<String> listRoom = null;
        if ((mNvCpBaseInfo.flags & 0x200L) != 0L) {
            // the gateway fixes the room, so only its own room is offered
            NvControlPoint credentials = mCommHelper.findMatchingNvControl(mGwId);
            listRoom = new ArrayList<>(Arrays.asList(CommonUtils.fromNullTerminated(
                credentials.location)));
            spinnerEditTextRoom.setEnabled(false);
        } else {
            listRoom = DeviceLabels.roomNames(this);
        }
        spinnerEditTextRoom.setList(listRoom);

        // Type 26 gets flag bits 32, 40 and 48 before the record is built. Bits 40..47 and 48..55
        // are the outdoor and indoor unit ids on the property page, so a new unit starts with both
        // ids at 1.
        if(mNvCpBaseInfo.nvType==26){
            mNvCpBaseInfo.flags |= 0x100000000L;
            mNvCpBaseInfo.flags|=0x10000000000L;
            mNvCpBaseInfo.flags|=0x1000000000000L;
            Log.d("AddDeviceActivity","dev _1");

        }
        Button buttonName = (Button)layoutNormal.findViewById(R.id.button_name);
        buttonName.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String sNvTitle = spinnerEditTextNv.getText().toString();
                String sRoomTitle = spinnerEditTextRoom.getText().toString();
                // Each field is zeroed first, so a shorter name leaves none of the bytes of an
                // earlier one.
                CommonUtils.fillBytes((byte)0, mNvCpBaseInfo.name, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.name, CommonUtils.stringToBytes(sNvTitle), 20);
                CommonUtils.fillBytes((byte)0, mNvCpBaseInfo.desc, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.desc, CommonUtils.stringToBytes(sNvTitle), 20);
                CommonUtils.fillBytes((byte)0, mNvCpBaseInfo.area, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.area, CommonUtils.stringToBytes(sRoomTitle), 20);
                mOperaAddStatus = 2;
                mCommHelper.sendGetNewNvId(mGwId);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
            }
        });

        mAddDeviceDialog.setContentView(layoutNormal);
        mAddDeviceDialog.show();
        // After show, the decor padding is removed and the window is stretched to match_parent
        // both ways, as in the other full-screen dialogs.
        Window win = mAddDeviceDialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp2 = win.getAttributes();
        lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp2.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp2);
    }

    /**
     * Alphabetical list of sub types for the chosen device type. A row's original position indexes
     * mSelectSubTypeList, since getDispList keeps that order. The choice fills subType, subPp and
     * flags, sets status 1, loads the linked field defs for nvPp and opens the learn, custom or
     * normal add dialog according to flags 0x80 and 0x100. nvPp 13 opens nothing further.
     */
    private void showCharSortDialiog(List<ContactItem> list) {
        mCharSortDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogv = inflater.inflate(R.layout.charsort_layout, null);

        RelativeLayout toolbar = (RelativeLayout) dialogv.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button goBack = (Button) dialogv.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mCharSortDialog.dismiss();
            }
        });

        TextView title = (TextView) dialogv.findViewById(R.id.title);
        title.setText(R.string.select_producter);
        Button menu = (Button) dialogv.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        IndexableLayout indexableLayout = (IndexableLayout) dialogv.findViewById(R.id.indexableLayout);
        indexableLayout.setLayoutManager(new LinearLayoutManager(this));

        final ContactAdapter contactAdapter = new ContactAdapter(this);
        indexableLayout.setAdapter(contactAdapter);
        indexableLayout.setOverlayStyle_Center();
        contactAdapter.a(list);
        indexableLayout.setCompareMode(0);
        contactAdapter.a(new me.yokeyword.indexablerv.d.b() {
            public void a(View v, int originalPosition, int currentPosition, Object entity) {
                // The loop takes subPp and flags from the first entry with this sub type; with
                // unique sub types that is the clicked entry itself.
                boolean result = false;
                if (mNvCpBaseInfo != null && mSelectSubTypeList.size() > originalPosition) {
                    short sequence = mSelectSubTypeList.get(originalPosition).subType;
                    mNvCpBaseInfo.subType = sequence;

                    for (int i = 0; i < mSelectSubTypeList.size(); i++) {
                        if (sequence == mSelectSubTypeList.get(i).subType) {
                            mNvCpBaseInfo.subPp = mSelectSubTypeList.get(i).subPp;
                            mNvCpBaseInfo.flags = mSelectSubTypeList.get(i).cp;
                            FileLogger.log(TAG, "showCharSortDialiog, SubPP:" + (int) mNvCpBaseInfo.subPp + ",SubCp:" + mNvCpBaseInfo.flags);
                            result = true;
                            break;
                        }
                    }
                }

                if (result) {
                    // Status 1 lets the custom dialog's Next button request a new id.
                    mOperaAddStatus = 1;
                    mSelectAbTypeList = mCommHelper.getLinkedFieldDefs(mNvCpBaseInfo.nvPp);

                    if (mNvCpBaseInfo.nvPp != 13) {
                        // flag 0x80: learn code, flag 0x100: custom code
                        if ((mNvCpBaseInfo.flags & 0x80L) != 0) {
                            FileLogger.log(TAG, "LearnCode show Dialog,Size:" + mSelectAbTypeList.size());
                            showRfLearnCodeDialog(mSelectAbTypeList);
                        } else if ((mNvCpBaseInfo.flags & 0x100L) != 0) {
                            FileLogger.log(TAG, "CustomCode show Dialog,Size:" + mSelectAbTypeList.size());
                            showRfCustomCodeDialog(mSelectAbTypeList);
                        } else if ((mNvCpBaseInfo.flags & 0x80L) == 0
                                && (mNvCpBaseInfo.flags & 0x100L) == 0) {
                            FileLogger.log(TAG, "normal nv_data, finish");
                            showAddNormalAbDialog();
                        }
                    }
                } else {
                    // A position outside the list, or no open session, ends with an error toast.
                    FileLogger.log(TAG, "error_data_4");
                    Toast.makeText(AddDeviceActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mCharSortDialog.setContentView(dialogv);
        mCharSortDialog.show();
        Window window = mCharSortDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

    /**
     * One-button information dialog; msg is the title resource and result the message resource.
     */
    private void showCheckOkDialog(int msg, int result) {
        DialogView pd = new DialogView();
        pd.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick2(View v) {
            }
        }, null, null);
        pd.showDialog(this, getResources().getString(msg), getResources().getString(result));
    }

    /**
     * Offers two all-control modes. The first item sends byte 112 and the second sends 96; nothing
     * is preselected (-1). The progress message stays until a reply handler dismisses it.
     */
    private void showFullControlDialog(final int gwid, final short item) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.alloff_mode));
        items.add(getResources().getString(R.string.allcontrol_mode));
        new MaterialDialog.Builder(this).setTitle(R.string.setting_allcontrol)
        .setSingleChoiceItems(items, -1, new MaterialDialog.OnButtonListener() {
            @Override
            public boolean onButtonClick(DialogInterface dialog, int which) {
                mCommHelper.sendCommandWithByte(gwid, item, which == 0 ? (byte) 112 : (byte) 96);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                return false;
            }
        })
        .show();
    }

    /**
     * Switches the infrared dialog from the settings panel to the learn panel for the current key.
     * Learn sends learnValue, captured when the panel opened, with code type 0 and subPp. Next
     * returns to settings for key mIndex + 1. Finish builds the device record from all keys
     * collected so far and sends it as an edit (op 8 or 2) with status 9, which HandleEditNv
     * treats as the end of an add.
     */
    private void showInfraLearnCodeView(final View baseView, final long learnValue, String text) {
        mLayoutOpera.setVisibility(View.GONE);
        mLayoutLearn.setVisibility(View.VISIBLE);

        TextView currentHint = (TextView) baseView.findViewById(R.id.text_current_hint);
        currentHint.setText(text);

        mLayout_1 = (RippleIntroView) baseView.findViewById(R.id.layout_learn);
        mButton_1 = (Button) baseView.findViewById(R.id.button_learn);
        mButton_1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) 0, learnValue, mNvCpBaseInfo.subPp);
            }
        });

        Button buttonNext = (Button) baseView.findViewById(R.id.button_nextone);
        buttonNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mLayoutLearn.setVisibility(View.GONE);
                mLayoutOpera.setVisibility(View.VISIBLE);
                mIndex++;
                showInfraredSetting(baseView);
            }
        });

        Button buttonFinish = (Button) baseView.findViewById(R.id.button_finish);
        buttonFinish.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                short nvIndex = mCommHelper.findAlarmId(mNvCpBaseInfo.nvType, mNvCpBaseInfo.subType);
                // buildNvCp receives mSelectAbTypeList, which holds the keys added by each Next
                // press.
                mTmpNvCp = mCommHelper.buildNvCp(mNvCpBaseInfo, (byte) 0, mSelectAbTypeList);
                if (DEBUG) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("finish add infrared, mainCount:").append(mTmpNvCp.mainCount).append(", mainAb:");
                    if (mTmpNvCp.mainCount > 0) sb.append(mTmpNvCp.aliases[0]);
                    for (int i = 1; i < mTmpNvCp.mainCount; i++) {
                        sb.append("," + (int) mTmpNvCp.aliases[i]);
                    }
                    sb.append(", extCount:").append(mTmpNvCp.extCount).append(", extAb:");
                    if (mTmpNvCp.extCount > 0) sb.append(mTmpNvCp.extAliases[0]);
                    for (int i = 1; i < mTmpNvCp.extCount; i++) {
                        sb.append("," + (int) mTmpNvCp.extAliases[i]);
                    }

                    Log.d(TAG, sb.toString());
                }

                byte op = (mTmpNvCp.flags & 0x40L) != 0 ? (byte) 8 : (byte) 2;
                mCommHelper.editNv(op, nvIndex, mTmpNvCp);
                // Status 9 routes the op 2/8 reply to the add-complete branch of HandleEditNv
                // instead of the property-edit branch.
                mOperaAddStatus = 9;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
            }
        });
    }

    /**
     * Starts the custom infrared flow for type 21. The name step comes first, then the per-key
     * settings, starting at key 0 with the air-conditioner kind. Back clears the session and also
     * closes the type dialog.
     */
    private void showInfraredCustomDialog() {
        mAddDeviceDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogv = inflater.inflate(R.layout.add_infrared_custom_layout, null);

        RelativeLayout toolbar = (RelativeLayout) dialogv.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button goBack = (Button) dialogv.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mAddDeviceDialog != null) {
                    mAddDeviceDialog.dismiss();
                    mAddDeviceDialog = null;
                }
                clearData();

                if (mDeviceTypeDialog != null) {
                    mDeviceTypeDialog.dismiss();
                    mDeviceTypeDialog = null;
                }
            }
        });

        TextView title = (TextView) dialogv.findViewById(R.id.title);
        title.setText(R.string.infrared_custom_learncode);
        Button menu = (Button) dialogv.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        // show true starts on the name panel; showPannel false leaves out the fortify checkboxes.
        showRenameView(dialogv, true, false);

        mIndex = 0;
        mSelectType = 0;
        mTmpNvData = 0;
        mLayoutLearn = (RelativeLayout) dialogv.findViewById(R.id.layout_learncode);
        showInfraredSetting(dialogv);

        mAddDeviceDialog.setContentView(dialogv);
        mAddDeviceDialog.show();
        Window window = mAddDeviceDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

    /**
     * Shows the key number (mIndex + 1) and loads the controls for the current kind. Picking
     * another kind stores it in mSelectType and reloads the panel; keys already registered stay in
     * mSelectAbTypeList.
     */
    private void showInfraredSetting(final View baseView) {
        TextView currentNo = (TextView) baseView.findViewById(R.id.text_no);
        currentNo.setText(String.valueOf(mIndex + 1));

        final TextView hintView = (TextView) baseView.findViewById(R.id.text_hint);

        loadInfraredButton(baseView, mSelectType);

        final TextView typeButton = (TextView) baseView.findViewById(R.id.button_infrtype);
        typeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.select_device_type);
                final List<String> items = Arrays.asList(getResources().getString(R.string.air_conditioner),
                        getResources().getString(R.string.tv),
                        getResources().getString(R.string.stb),
                        getResources().getString(R.string.netbox),
                        getResources().getString(R.string.projector),
                        getResources().getString(R.string.audio),
                        getResources().getString(R.string.fan)
                );

                showOptionsPicker(title, items, new com.bigkoo.pickerview.d.e() {
                    @Override
                    public boolean a(int option1, int option2, int option3, View v) {
                        mSelectType = option1;
                        if (mSelectType == 0) {
                            hintView.setText(R.string.infrared_ac_config_hint);
                        } else {
                            hintView.setText(R.string.infrared_other_config_hint);
                        }

                        loadInfraredButton(baseView, mSelectType);
                        typeButton.setText(items.get(option1));
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Confirms binding or unbinding a lock. Binding draws a random number from 0 to 999999, sends
     * it in BCD with sub command 1 and keeps it in mLockRandom, so that HandleLockBind can show
     * it. Unbinding sends sub command 2 with no data.
     */
    private void showLockBindAlert(final short item, final boolean isBound) {
        DialogView pd = new DialogView();
        pd.setButton(getResources().getString(R.string.no), null, getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick2(View v) {
                if (!isBound) {
                    mLockRandom = new SecureRandom().nextInt(1000000);
                    mCommHelper.sendGwBytes(mGwId, item, (byte) 1, BcdUtils.intToBcd(mLockRandom));
                } else {
                    mCommHelper.sendGwBytes(mGwId, item, (byte) 2, null);
                }
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
            }
        });

        String title = isBound ? getResources().getString(R.string.alert) : getResources().getString(R.string.alert);
        String label = isBound ? getResources().getString(R.string.whether_lock_unbind) : getResources().getString(R.string.whether_lock_bind);
        pd.showDialog(this, title, label);
    }

    /**
     * Read-only page of registration info. It shows the serial number up to its first null byte
     * and the registration state (0 unregistered, 1 registered, 2 expired, any other value blank).
     * It also shows regTime and regAuthDate, formatted by DateUtils.daysToDateString and
     * formatHourMinute.
     */
    private void showLockCTEIDialog(String title, byte[] serialNum, byte isRegestered, int regTime, int regAuthDate) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogv = inflater.inflate(R.layout.setting_layout, null);

        RelativeLayout toolbar = (RelativeLayout) dialogv.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button goBack = (Button) dialogv.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });

        TextView titleView = (TextView) dialogv.findViewById(R.id.title);
        titleView.setText(title);
        Button menu = (Button) dialogv.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        SettingLayout layout = (SettingLayout) dialogv.findViewById(R.id.setting_layout);
        SettingLayout.Item item;

        item = new SettingLayout.Item(0, getResources().getString(R.string.ctei_serial_num), 0, CommonUtils.fromNullTerminated(serialNum), false, SettingLayout.SEP.FILL, null);
        layout.addItem(item);

        String value;
        if (isRegestered == 0) {
            value = getResources().getString(R.string.unregistered);
        } else if (isRegestered == 1) {
            value = getResources().getString(R.string.registered);
        } else if (isRegestered == 2) {
            value = getResources().getString(R.string.reg_expired);
        } else {
            value = "";
        }

        item = new SettingLayout.Item(1, getResources().getString(R.string.whether_registered), 0, value, false, SettingLayout.SEP.FILL, null);
        layout.addItem(item);

        String dateStr = DateUtils.daysToDateString(regTime);
        String timeStr = DateUtils.formatHourMinute(regAuthDate);
        item = new SettingLayout.Item(2, getResources().getString(R.string.reg_time), 0, dateStr + " " + timeStr, false, SettingLayout.SEP.NO, null);
        layout.addItem(item);

        dialog.setContentView(dialogv);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

    /**
     * Rename dialog that offers listNames as suggestions. The validator rejects empty input.
     * Otherwise it fills mTmpNvCp from the stored device, replaces the room (isChangeRoom) or the
     * name in a zero-filled 20-byte field and sends an edit with op 8 or 2 by flag 0x40.
     * HandleEditNv later writes mTmpNvCp into the cache and refreshes the rows.
     */
    private void showNvOrRoomRenameDialog(final int orignId, final short entryId, String title, ArrayList<String> listNames, final boolean isChangeRoom) {
        InputDialog.InputValidator validator = new InputDialog.InputValidator() {
            @Override
            public boolean validate(String value) {
                if (value == null || value.equals("")) {
                    Toast.makeText(AddDeviceActivity.this, R.string.empty_alert, Toast.LENGTH_SHORT).show();
                    return false;
                }

                mTmpNvCp = new NvControlPoint();
                // A new object is filled from the stored device and only it is changed here.
                // HandleEditNv writes it into CommHelper with setNvAt after the gateway accepts
                // the edit.
                mTmpNvCp.copy(mCommHelper.findNvItem(orignId, entryId));

                if (isChangeRoom) {
                    CommonUtils.fillBytes((byte)0, mTmpNvCp.location, 20);
                    CommonUtils.copyBytesPadded(mTmpNvCp.location, CommonUtils.stringToBytes(value), 20);
                } else {
                    CommonUtils.fillBytes((byte)0, mTmpNvCp.name, 20);
                    CommonUtils.copyBytesPadded(mTmpNvCp.name, CommonUtils.stringToBytes(value), 20);
                }

                mCommHelper.checkNvCp(mTmpNvCp);

                short nvIndex = mCommHelper.findAlarmId(mTmpNvCp.nvType, mTmpNvCp.subType);
                byte op = (mTmpNvCp.flags & 0x40L) != 0 ? (byte) 8 : (byte) 2;
                mCommHelper.editNv(op, nvIndex, mTmpNvCp);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                return true;
            }
        };

        InputDialog.showInputDialog(this, getResources().getString(R.string.rename), title, 20, listNames, validator);
    }

    /* 虚拟设备的设备属性 */
    private void showNvPropertyDialog(int position) {
        //显示属性的对话框
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        // Builds the property page for one row. Position 0 is the gateway and shows gateway
        // settings; other positions show device settings chosen by nvPp, data item bits and flags.
        // Entries marked clickable share one listener, which requires admin permission and
        // switches on the entry's string id to open the matching edit dialog or send a query.
        View v;
        v = getLayoutInflater().inflate(R.layout.setting_layout, null);
        RelativeLayout toolbar = (RelativeLayout) v.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        int physh = ScreenUtils.getStatusBarHeight(this);
        lp.height = physh + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);
        Button goback = (Button) v.findViewById(R.id.goback);
        goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Nulling mSettingLayout stops reply handlers from refreshing rows of a closed
                // page.
                mSettingLayout = null;
                dialog.dismiss();
                Toast.makeText(AddDeviceActivity.this, getString(R.string.tips_to_operate_dv),
                        Toast.LENGTH_SHORT).show();
            }
        });
        TextView title = (TextView) v.findViewById(android.support.v4.R.id.title);
        title.setText(R.string.property);
        Button menu = (Button) v.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        // Stored so that edit and delete replies know which adapter row to update.
        mSelectIndex = (short) position;

        // The nvCp lookup also runs for the gateway row, but nvCp is only read for device rows.
        final short gwIndex = mCommHelper.indexOfGateway(mGwId);
        final GwCp gwCp = mCommHelper.getNode(gwIndex);
        final GatewayState gwState = mCommHelper.getNodeInfo(gwIndex);
        final NvControlPoint nvCp = mCommHelper.findNvItem(
                mGwId, (short) mDeviceAdapter.getItem(position).id);
        SettingLayout.OnItemClickListener listener = new SettingLayout.OnItemClickListener() {
            @Override
            public void onItemClick(SettingLayout settingLayout, final SettingLayout.Item item) {
                // Every entry needs admin permission (0). Before the switch, each click also
                // reloads the account keys and calls delayedRefresh(1500).
                if (mPermission != 0) {
                    Toast.makeText(
                            AddDeviceActivity.this, R.string.no_admin, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                if (DEBUG) {
                    Log.d("AddDeviceActivity", "mylogin5");
                }
                mCommHelper.setConfigKeys(
                        mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                mCommHelper.delayedRefresh(1500);
                final TmallDatabase manager = new TmallDatabase(AddDeviceActivity.this);
                switch (item.id) {
                    case R.string.indoor_unit_id:
                        mTmpNvCp = new NvControlPoint();
                        mTmpNvCp.copy(nvCp);
                        // Indoor unit id: bits 48..55, items 0..15.
                        SetIdDialog(mTmpNvCp, 0xFF000000000000L, 48, 0, 15, 0,
                                getResources().getString(R.string.indoor_unit_id));
                        break;
                    case R.string.outdoor_unit_id:
                        mTmpNvCp = new NvControlPoint();
                        mTmpNvCp.copy(nvCp);
                        // Outdoor unit id: bits 40..47, items 1..15, so 0 cannot be picked.
                        SetIdDialog(mTmpNvCp, 0xFF0000000000L, 40, 1, 15, 0,
                                getResources().getString(R.string.outdoor_unit_id));
                        break;
                    case R.string.alarm_trigger: {
                        // Bit 16 set means only the leave mode triggers the alarm; it becomes
                        // value 1 for the dialog.
                        byte flag = (byte) ((nvCp.flags & 0x10000L) != 0 ? 1 : 0);
                        showTriggerCondition(flag, nvCp);
                    }
                    break;
                    case R.string.device_name:
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        FileLogger.log("AddDeviceActivity", "manager.getAlias __1");
                        // Names come from getAliases when it finds any for this type and sub type,
                        // otherwise from DeviceLabels. Either list is kept in
                        // mCommHelper.nvStrings and offered as suggestions.
                        manager.getAliases(nvCp.nvType, nvCp.subType, new TmallDatabase.ListCallback() {
                            @Override
                            public void onResult(final ArrayList<String> results) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        IsOnUiThread = true;
                                        if (results != null && results.size() != 0) {
                                            FileLogger.log("AddDeviceActivity", "manager.getAlias __1  天猫设备名称");
                                            mCommHelper.nvStrings = results;
                                        } else {
                                            FileLogger.log("AddDeviceActivity", "manager.getAlias __1  默认设备名称");
                                            mCommHelper.nvStrings =
                                                    DeviceLabels.deviceTypeNames(
                                                            AddDeviceActivity.this,
                                                            nvCp.nvType,
                                                            nvCp.subType);
                                        }
                                        mCommHelper.syncCount = item.id;

                                        ProgressDialogHelper.getInstance(
                                                AddDeviceActivity.this).dismiss();
                                        showNvOrRoomRenameDialog(
                                                mGwId,
                                                (short) mDeviceAdapter.getItem(position).id,
                                                CommonUtils.fromNullTerminated(nvCp.name),
                                                mCommHelper.nvStrings, false);
                                        IsOnUiThread = false;
                                    }
                                });
                            }
                        });
                        break;
                    case R.string.setting_allcontrol:
                        showFullControlDialog(nvCp.gwId, nvCp.nvId);
                        break;
                    case R.string.room_name: {
                        // Only a device with no parent (linkedNvId -1) has its own room. A child
                        // gets a toast naming its parent instead. Room names are fetched once and
                        // cached in mCommHelper.names.
                        if (nvCp.linkedNvId == -1) {
                            if (mCommHelper.names == null
                                    || mCommHelper.names.size() <= 0) {
                                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                                manager.getPlaces(new TmallDatabase.ListCallback() {
                                    @Override
                                    public void onResult(final ArrayList<String> results) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                IsOnUiThread = true;
                                                if (results == null || results.size() == 0) {
                                                    FileLogger.log("AddDeviceActivity", "manager.getPlace_2 默认房间名称");
                                                    mCommHelper.names = DeviceLabels.roomNames(AddDeviceActivity.this);
                                                } else {
                                                    FileLogger.log("AddDeviceActivity", "manager.getPlace_2 天猫房间名称");
                                                    mCommHelper.names = results;
                                                }
                                                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                                                showNvOrRoomRenameDialog(
                                                        mGwId,
                                                        (short) mDeviceAdapter.getItem(position).id,
                                                        CommonUtils.fromNullTerminated(nvCp.location),
                                                        mCommHelper.names, true);
                                                IsOnUiThread = false;
                                            }
                                        });
                                    }
                                });
                            } else {
                                showNvOrRoomRenameDialog(
                                        mGwId,
                                        (short) mDeviceAdapter.getItem(position).id,
                                        CommonUtils.fromNullTerminated(nvCp.location),
                                        mCommHelper.names, true);
                            }
                        } else {
                            NvControlPoint parentCp = mCommHelper.findNvItem(nvCp.gwId, nvCp.linkedNvId);
                            if (parentCp != null) {
                                String name = CommonUtils.fromNullTerminated(parentCp.name);
                                Toast.makeText(AddDeviceActivity.this,
                                        getResources().getString(R.string.childnv_room_rename, name),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                    case R.string.gateway_name: {
                        String name = CommonUtils.fromNullTerminated(gwCp.name);

                        InputDialog.showInputDialog(AddDeviceActivity.this,
                                getResources().getString(R.string.rename), name,
                                20, null,
                                new InputDialog.InputValidator() {
                                    @Override
                                    public boolean validate(String input) {
                                        if (input == null || input.equals("")) {
                                            Toast.makeText(AddDeviceActivity.this,
                                                    R.string.empty_alert,
                                                    Toast.LENGTH_SHORT).show();
                                            return false;
                                        }

                                        // The rename goes ahead only while gwIndex is within the
                                        // gateway list. The copy is sent with command 8, and
                                        // HandleEditGwResult stores it on success.
                                        if (gwIndex < mCommHelper.gateways.size()) {
                                            // gateway rename in progress
                                            mCurOperaState = 2;
                                            byte[] nullName = CommonUtils.stringToBytes(input);
                                            (mTmpGwCp = new GwCp()).copy(mCommHelper.gateways.get(gwIndex));
                                            // The name field is 20 bytes. The input bytes fill it
                                            // from the start and the rest is zeroed, so input
                                            // longer than 20 bytes is cut. Example: "Hall" gives 4
                                            // bytes followed by 16 zeros.
                                            for (int i = 0; i < 20; i++) {
                                                if (i < nullName.length) {
                                                    mTmpGwCp.name[i] = nullName[i];
                                                } else {
                                                    mTmpGwCp.name[i] = 0;
                                                }
                                            }
                                            if (DEBUG) {
                                                FileLogger.log("AddDeviceActivity",
                                                        "send rename:" +
                                                                CommonUtils.fromNullTerminated(mTmpGwCp.name));
                                            }
                                            mCommHelper.sendPCommand((byte) 8, mTmpGwCp);
                                            ProgressDialogHelper.getInstance(AddDeviceActivity.this)
                                                    .showMessage("");
                                        }
                                        return true;
                                    }
                                });
                        break;
                    }
                    case R.string.lock_bind:
                        // The current label decides the action. Any label other than unbind counts
                        // as bound, so the alert offers to unbind.
                        boolean unbind = !getResources().getString(R.string.unbind)
                                .equals(mDeviceAdapter.getItem(position).info);
                        showLockBindAlert(nvCp.nvId, unbind);
                        break;
                    case R.string.lock_ctei_info:
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        // HandleLockGetCtei titles its page as lock info for callmode 64 (0x40)
                        // and as gateway info for 65 (0x41), the same values sent here and below.
                        mCommHelper.sendGwShortByte(mGwId, nvCp.nvId, (byte) 0x40);
                        break;
                    case R.string.gw_ctei_info:
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        mCommHelper.sendGwShortByte(mGwId, nvCp.nvId, (byte) 0x41);
                        break;
                    case R.string.firmware_version:
                        // A firmware check needs the gateway both online and with licValid set.
                        if (gwState.online && gwState.licValid) {
                            checkFirmwareUpdate(gwCp, false);
                        } else {
                            Toast.makeText(AddDeviceActivity.this,
                                    R.string.gateway_offline,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.string.gw_op_show:
                        showCheckOkDialog(R.string.reminder, R.string.gw_op_show_hint);
                        break;
                    case R.string.nv_op_show:
                        showCheckOkDialog(R.string.reminder, R.string.dv_op_show_hint);
                        break;
                    case R.string.show_on_ui: {
                        mTmpNvCp = new NvControlPoint();
                        mTmpNvCp.copy(nvCp);
                        showOnUIDialog(mTmpNvCp);
                    }
                    break;
                    case R.string.security_setting:
                        showSecurityPropetyDialog(
                                AddDeviceActivity.this, mCommHelper.indexOfGateway(mGwId));
                        break;
                    case R.string.volume_step_length:
                        mTmpNvCp = new NvControlPoint();
                        mTmpNvCp.copy(nvCp);
                        VolumeStepDialog(mTmpNvCp);
                        break;
                }
            }
        };
        mSettingLayout = (SettingLayout) v.findViewById(R.id.setting_layout);

        if (position == 0) {
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.gateway_name,
                            getResources().getString(R.string.gateway_name),
                            0,
                            CommonUtils.fromNullTerminated(gwCp.name),
                            true,
                            SettingLayout.SEP.FILL,
                            listener));
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.firmware_version,
                            getResources().getString(R.string.firmware_version),
                            0,
                            Integer.toHexString((int) gwCp.version & 0xFF),
                            true,
                            SettingLayout.SEP.FILL,
                            listener));
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.gateway_id,
                            getResources().getString(R.string.gateway_id),
                            0,
                            "" + gwCp.gwId,
                            false,
                            SettingLayout.SEP.FILL,
                            null));
            String ip = "0.0.0.0";
            if (gwState != null) {
                ip = NetworkUtils.intToIp(gwState.lanIp);
            }
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.gateway_ip,
                            getResources().getString(R.string.gateway_ip),
                            0,
                            ip,
                            false,
                            SettingLayout.SEP.FILL,
                            null));
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.gw_op_show,
                            getResources().getString(R.string.gw_op_show),
                            0,
                            "",
                            true,
                            SettingLayout.SEP.FILL,
                            listener));
        } else {
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.device_name,
                            getResources().getString(R.string.device_name),
                            0,
                            CommonUtils.fromNullTerminated(nvCp.name),
                            true,
                            SettingLayout.SEP.FILL,
                            listener));
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.room_name,
                            getResources().getString(R.string.room_name),
                            0,
                            CommonUtils.fromNullTerminated(nvCp.location),
                            true,
                            SettingLayout.SEP.FILL,
                            listener));


            // Bit 25 set hides the device, so a clear bit shows yes.
            boolean shown = (nvCp.flags & 0x2000000L) == 0;
            String show = getResources().getString(shown
                    ? R.string.yes : R.string.no);
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.show_on_ui,
                            getResources().getString(R.string.show_on_ui),
                            0,
                            show,
                            true,
                            SettingLayout.SEP.FILL,
                            listener));
            // The volume step appears for nvPp 15, 16, 17 and 19, shown as the stored bits 27..30
            // plus 1.
            if (nvCp.nvPp == 15 ||
                    nvCp.nvPp == 16 || nvCp.nvPp == 17 || nvCp.nvPp == 19) {
                long level = (nvCp.flags & 0x78000000) >> 27;
                level ++;
                String v1 = "" + level;
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.volume_step_length,
                                getResources().getString(R.string.volume_step_length),
                                0,
                                v1,
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
            }
            // Unit ids for nvPp 26 are shown as stored, without an offset.
            if (nvCp.nvPp == 26) {
                String v1 = "" + ((nvCp.flags & 0xFF0000000000L) >> 40);
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.outdoor_unit_id,
                                getResources().getString(R.string.outdoor_unit_id),
                                0,
                                v1,
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
                String v2 = "" + ((nvCp.flags & 0xFF000000000000L) >> 48);
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.indoor_unit_id,
                                getResources().getString(R.string.indoor_unit_id),
                                0,
                                v2,
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
            }
            HashBlock dataItem = mCommHelper.findDataItem(nvCp.subType);
            // Data item bit 0x8000 adds the all-control entry; the help entry only needs a data
            // item.
            if (dataItem != null && (dataItem.cp & 0x8000) != 0) {
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.setting_allcontrol,
                                getResources().getString(R.string.setting_allcontrol),
                                0,
                                "",
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
            }
            if (dataItem != null) {
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.nv_op_show,
                                getResources().getString(R.string.nv_op_show),
                                0,
                                "",
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
            }
            //如果是门锁设备
            if (nvCp.nvPp == 13) {
                // For locks the row info decides the label: empty info shows already_bind, any
                // other info shows unbind.
                String nvtype = TextUtils.isEmpty(mDeviceAdapter.getItem(position).info) ?
                        getResources().getString(R.string.already_bind)
                        : getResources().getString(R.string.unbind);
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.lock_bind,
                                getResources().getString(R.string.lock_bind),
                                0,
                                nvtype,
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
            }
            //如果是安防设备
            if (nvCp.nvPp == 3) {
                String bindValue;
                // Bit 16 set shows leave-mode alarms only; a clear bit shows all alarms.
                if ((nvCp.flags & 0x10000L) != 0) {
                    bindValue = getResources().getString(R.string.result_leave_alarm);
                } else {
                    bindValue = getResources().getString(R.string.result_all_alarm);
                }
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.alarm_trigger,
                                getResources().getString(R.string.alarm_trigger),
                                0,
                                bindValue,
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
            }
            //如果是安防设备
            if (nvCp.nvPp == 5 || nvCp.nvPp == 3) {
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.security_setting,
                                getResources().getString(R.string.security_setting),
                                0,
                                null,
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
            }


            if (nvCp.linkedNvId != -1) {
                NvControlPoint parent = mCommHelper.findNvItem(nvCp.gwId, nvCp.linkedNvId);
                String name = "";
                if (parent != null) {
                    name = CommonUtils.fromNullTerminated(parent.name);
                }
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.parent_device,
                                getResources().getString(R.string.parent_device),
                                0,
                                name,
                                false,
                                SettingLayout.SEP.FILL,
                                null));
            }
            //显示当前版本
            String strSoftFlag = getResources().getString(R.string.soft_flag);
            if (strSoftFlag.contains("beta")) {     //如果是Beta版，则显示设备ID。
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.device_id,
                                getResources().getString(R.string.device_id),
                                0,
                                "" + nvCp.nvId,
                                false,
                                SettingLayout.SEP.FILL,
                                null));
            }
            // The type name comes from the field definition for nvType, read up to its first null
            // byte.
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.device_type,
                            getResources().getString(R.string.device_type),
                            0,
                            CommonUtils.fromNullTerminated(
                                    mCommHelper.findNvField(nvCp.nvType).name),
                            false,
                            SettingLayout.SEP.FILL,
                            null));
        }

        // Adds 50 dp of empty space after the last row.
        mSettingLayout.addSpace(ScreenUtils.dpToPx(50, getResources()));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mSettingLayout = null;
            }
        });
        dialog.setContentView(v);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        //解决横向不能占满屏幕的问题
        View decorView = dialogWindow.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp2 = dialogWindow.getAttributes();
        lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp2.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp2);

    }

    /**
     * Yes/no choice for showing the device on the UI. No sets bit 25 and yes clears it, and the
     * edit is sent with op 8 or 2 by flag 0x40. The flag test reads mTmpNvCp; the property page
     * passes mTmpNvCp as cp, so both are the same object there.
     */
    private void showOnUIDialog(final NvControlPoint cp) {
        ArrayList<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.yes));
        list.add(getResources().getString(R.string.no));
        // flag 0x2000000 hides the device on the UI
        int checkedItem = (cp.flags & 0x2000000L) == 0
                ? 0 : 1;
        new MaterialDialog.Builder(this)
                .setTitle(R.string.show_on_ui)
                .setSingleChoiceItems(list, checkedItem,
                        new MaterialDialog.OnButtonListener() {
                            @Override
                            public boolean onButtonClick(DialogInterface dialog, int which) {
                                cp.flags &= ~0x2000000L;
                                if (which !=0) {
                                    cp.flags |= 0x2000000L;
                                }
                                short tmpId = mCommHelper.findAlarmId(cp.nvType, cp.subType);
                                if ((mTmpNvCp.flags & 0x40L) != 0) {
                                    mCommHelper.editNv((byte) 8, tmpId, cp);
                                } else {
                                    mCommHelper.editNv((byte) 2, tmpId, cp);
                                }
                                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                                return false;
                            }
                        }).show();
    }

    /**
     * Long-press menu for a device row. It fills mNvCpBaseInfo as an edit session (editMode 1) and
     * builds the entries with a parallel list of action codes. Entries are inserted at the front,
     * so the final order is clear code, relearn, set links, delete or lock bind/unbind, cancel,
     * each present only when its condition holds. Example: data item bits 0x2000 and 0x80, subPp
     * not 51, not a lock: codes 7, 6, 5, 4, 1.
     */
    private void showOperaDialog(int pos) {
        mSelectIndex = (short) pos;
        final DeviceItem item = mDeviceAdapter.getItem(pos);
        final short cpId = (short) item.id;
        final NvControlPoint cp = mCommHelper.findNvItem(mGwId, cpId);
        final HashBlock hashBlock = mCommHelper.findDataItem(cp.subType);
        if (hashBlock == null) {
            return;
        }
        mNvCpBaseInfo = new NvCpBaseInfo();
        mNvCpBaseInfo.gwId = mGwId;
        mNvCpBaseInfo.nvId = cpId;
        mNvCpBaseInfo.nvId = cp.nvId;
        mNvCpBaseInfo.nvType = cp.nvType;
        mNvCpBaseInfo.subType = cp.subType;
        mNvCpBaseInfo.flags = hashBlock.cp;
        mNvCpBaseInfo.subPp = hashBlock.subPp;
        mNvCpBaseInfo.editMode = 1;

        ArrayList<String> list = new ArrayList<>();
        // action codes, kept parallel to the menu entries
        final ArrayList<Integer> codes = new ArrayList<>();
        list.add(getResources().getString(R.string.cancel));
        codes.add(1);
        int offset = 0;
        // Locks (type 13) get bind (code 2) when the row shows unbind, otherwise unbind (code 3),
        // in place of delete (code 4).
        if (cp.nvType == 13) {
            if (getResources().getString(R.string.unbind).equals(item.info)) {
                offset = 2;
                list.add(0, getResources().getString(R.string.lock_bind));
            } else {
                offset = 3;
                list.add(0, getResources().getString(R.string.lock_unbind));
            }
        } else {
            offset = 4;
            list.add(0, getResources().getString(R.string.delete));
        }
        codes.add(0, offset);
        if ((hashBlock.cp & 0x2000L) != 0) {
            offset = 5;
            list.add(0, getResources().getString(R.string.set_cs));
            codes.add(0, offset);
        }
        if ((hashBlock.cp & 0x100L) != 0
                || (hashBlock.cp & 0x80L) != 0) {
            // subPp 51 devices get no relearn or clear entries, even with learn or custom flags.
            if (hashBlock.subPp != 51) {
                offset = 6;
                list.add(0, getResources().getString(R.string.device_learing_code));
                codes.add(0, offset);

                offset = 7;
                list.add(0, getResources().getString(R.string.device_clear_code));
                codes.add(0, offset);
            }
        }
        BottomSheetHelper.showList(AddDeviceActivity.this, list, new BottomSheetHelper.OnSheetItemListener() {
            @Override
            public void onItemSelected(Dialog dialog, int position) {
                FileLogger.log("AddDeviceActivity", "onActivityResult mylogin2");
                mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                mCommHelper.delayedRefresh(1500);
                switch (codes.get(position)) {
                    // Code 1 (cancel) takes no action beyond the common steps above. Codes 2 and 3
                    // (the lock's bind and unbind entries) go on to the lock branch of code 4.
                    case 2:
                    case 3:
                    case 4: {
                        if (cp.nvType == 13) {
                            if (getResources().getString(R.string.unbind).equals(item.info)) {
                                // Binding sends a fresh check code from 0 to 999999 in BCD with
                                // sub command 1 and keeps it for HandleLockBind. Unbinding sends
                                // sub command 2 with no data.
                                mLockRandom = (int) (Math.random() * 1000000);
                                mCommHelper.sendGwBytes(mGwId, cpId, (byte) 1, BcdUtils.intToBcd(mLockRandom));
                            } else {
                                mCommHelper.sendGwBytes(mGwId, cp.nvId, (byte) 2, null);
                            }
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                            return;
                        }
                        // Flag 0x1000000 marks devices that cannot be deleted.
                        if ((cp.flags & 0x1000000L) != 0) {
                            Toast.makeText(AddDeviceActivity.this, R.string.unable_delete, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        {
                            // a device that is the parent of another one cannot be deleted
                            boolean parentFlag = false;
                            ArrayList<NvControlPoint> list = mCommHelper.findNvControlsByType( mGwId);
                            for (int i = 0; i< list.size(); ++i) {
                                NvControlPoint tmpCp = list.get(i);
                                if (tmpCp.linkedNvId == cpId) {
                                    parentFlag = true;
                                    break;
                                }
                            }
                            if (parentFlag) {
                                Toast.makeText(AddDeviceActivity.this, R.string.delete_parent_alert, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        String room = CommonUtils.fromNullTerminated(cp.location);
                        String alias = CommonUtils.fromNullTerminated(cp.name);
                        String msg = room + ":" + alias;
                        DialogView deleteView = new DialogView();
                        deleteView.setButton(getResources().getString(R.string.no), null,
                                getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View view) {
                                int cmd;
                                CommHelper helper = CommHelper.getInstance();
                                NvControlPoint tmpCp = helper.findNvItem(mGwId, cpId);
                                // The device is looked up again when the deletion is confirmed.
                                // Flag 0x40 selects command 9, otherwise 3; the 3/9 branch of
                                // HandleEditNv removes the row on success.
                                if ((tmpCp.flags & 0x40L) != 0) {
                                    cmd = 9;
                                    Log.d("AddDeviceActivity", "onCreate DV_DEL_DN");
                                } else {
                                    cmd = 3;
                                    Log.d("AddDeviceActivity", "onCreate DV_DEL");
                                }
                                helper.sendNvCmd((byte) cmd, mGwId, cpId);
                                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                            }
                        });
                        deleteView.showDialog(AddDeviceActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.delete_device_alert,msg));
                        break;
                    }
                    case 5:
                        // A device whose code must be relearned cannot be linked.
                        if (getResources().getString(R.string.empty_code_relearn).equals(item.info)) {
                            Toast.makeText(AddDeviceActivity.this, R.string.error_empty_code, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList<CheckUserInfo> userInfos = new ArrayList<>();
                        // Candidates are the other devices on this gateway with the same type and
                        // subPp whose data item has bit 0x2000.
                        for (int i = 0; i < mCommHelper.nvItems.size(); ++i) {
                            NvControlPoint cp2 = mCommHelper.nvItems.get(i);
                            HashBlock item = mCommHelper.findDataItem(cp2.subType);
                            if (item != null && (item.cp & 0x2000L) != 0
                                    && cp2.gwId == mGwId && cp2.nvType == cp.nvType
                                    && item.subPp == hashBlock.subPp
                                    && cp.nvId != cp2.nvId){
                                String room2 = CommonUtils.fromNullTerminated(cp2.location);
                                String alias2 = CommonUtils.fromNullTerminated(cp2.name);
                                String clientName = room2 + ":" + alias2;
                                CheckUserInfo userInfo = new CheckUserInfo(cp.nvId,
                                        cp2.nvId, false, clientName,"");
                                userInfos.add(userInfo);
                            }
                        }
                        showSetCSDialog(cp.nvId,userInfos);
                        // Rows are ticked when HandleEditCs receives sub command 4 with the
                        // current links.
                        mCommHelper.sendNvQuery(mGwId, cp.nvId);
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        break;
                    // relearn the device code
                    case 6:
                        if (cp.nvType != 13) {
                            RelearnOrCustomRfCode(mGwId, cpId);
                        }
                        break;
                    // clear the learned code
                    case 7: {
                        FileLogger.log("AddDeviceActivity", "EditNvPara 0");
                        String room = CommonUtils.fromNullTerminated(cp.location);
                        String alias = CommonUtils.fromNullTerminated(cp.name);
                        String msg = room + ":" + alias;
                        DialogView clearView = new DialogView();
                        clearView.setButton(getResources().getString(R.string.no), null,
                                getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View view) {
                                CommHelper commHelper = CommHelper.getInstance();
                                FileLogger.log("AddDeviceActivity", "EditNvPara 3");
                                // The clear command follows flag 0x40 of mNvCpBaseInfo.flags,
                                // which holds the data item's cp set when the menu opened: 9 with
                                // the flag, 3 without.
                                if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
                                    FileLogger.log("AddDeviceActivity", "EditNvPara 1");
                                    commHelper.sendNvCmd((byte) 9, cp.gwId, cp.nvId, 0L);
                                } else {
                                    FileLogger.log("AddDeviceActivity", "EditNvPara 2");
                                    commHelper.sendNvCmd((byte) 3, cp.gwId, cp.nvId, 0L);
                                }
                                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                            }
                        });
                        clearView.showDialog(AddDeviceActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.clear_code_alert,msg));
                        break;
                    }
                    default:break;
                }
            }
        });
    }

    /**
     * Builds the bottom picker for list with listener l. When the picker has a dialog, the dialog
     * is stretched across the bottom of the screen with a slide animation and no dimming.
     */
    private void showOptionsPicker(String title, List<String> list, com.bigkoo.pickerview.d.e l) {
        OptionsPickerView pickerView = new com.bigkoo.pickerview.b.a(this, l)
                .a(title).b(20).c(0).a(0).a(true) .a();
        pickerView.setPicker(list);

        Dialog mDialog = pickerView.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pickerView.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM); //改成Bottom,底部显示
                dialogWindow.setDimAmount(0f);
                dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialogWindow.setAttributes(lp);
            }
        }
        pickerView.show();
    }

    /**
     * Switches an add dialog between its name panel and its operation panel. show false hides
     * naming and reveals the operation panel along with a ScrollView parent. show true fills the
     * name spinner from getAliases or DeviceLabels and the room spinner from the gateway room, the
     * cached list or getPlaces. It also wires the name button to start the add request. showPannel
     * adds the fortify checkboxes for type 3.
     */
    private void showRenameView(View view, boolean show, final boolean showPannel) {
        mLayoutName = (RelativeLayout) view.findViewById(R.id.layout_name);
        mLayoutOpera = (RelativeLayout) view.findViewById(R.id.layout_opera);
        // The operation panel may sit in a ScrollView; that parent is hidden and shown together
        // with the panel.
        View layout1 = (View) mLayoutOpera.getParent();
        if (!show) {
            mLayoutName.setVisibility(View.GONE);
            if (layout1 instanceof ScrollView) {
                layout1.setVisibility(View.VISIBLE);
            }
            mLayoutOpera.setVisibility(View.VISIBLE);
        } else {
            mLayoutName.setVisibility(View.VISIBLE);
            mLayoutOpera.setVisibility(View.GONE);
            if (layout1 instanceof ScrollView) {
                layout1.setVisibility(View.GONE);
            }
            final TmallDatabase manager = new TmallDatabase(this);
            ProgressDialogHelper.getInstance(this).showMessage("");
            final SpinnerEditText spinner1 = (SpinnerEditText) view.findViewById(R.id.spinner_nv);
            spinner1.setSelectedItemPosition(0);
            spinner1.setAlwaysShowAllItemList(true);

            FileLogger.log("AddDeviceActivity", "manager.getAlias __2");
            manager.getAliases(mNvCpBaseInfo.nvType,
                    mNvCpBaseInfo.subType, new TmallDatabase.ListCallback() {

                        @Override
                        public void onResult(final ArrayList<String> names) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IsOnUiThread = true;
                                    // Null and empty results both fall back to the default names
                                    // for this device type and sub type.
                                    if (names == null || names.size() == 0) {
                                        FileLogger.log("AddDeviceActivity", "manager.getAlias __2  默认名称");
                                        mCommHelper.nvStrings = DeviceLabels.deviceTypeNames(AddDeviceActivity.this,
                                                mNvCpBaseInfo.nvType,mNvCpBaseInfo.subType);
                                    } else {
                                        FileLogger.log("AddDeviceActivity", "manager.getAlias __2  从本地数据库 或 从天猫获得的设备名称");
                                        mCommHelper.nvStrings = names;
                                    }
                                    mCommHelper.syncCount = mNvCpBaseInfo.nvId;
                                    spinner1.setList(mCommHelper.nvStrings);
                                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                                    IsOnUiThread = false;
                                }
                            });
                        }
                    });
            final SpinnerEditText spinner2 = (SpinnerEditText) view.findViewById(R.id.spinner_room);
            spinner2.setSelectedItemPosition(0);
            spinner2.setAlwaysShowAllItemList(true);

            // with flag 0x200 the room is fixed to the gateway's room
            if ((mNvCpBaseInfo.flags & 0x200L) != 0) {
                NvControlPoint cp = mCommHelper.findMatchingNvControl(mGwId);
                String room = CommonUtils.fromNullTerminated(cp.location);
                String[] array = {room};
                ArrayList<String> list = new ArrayList<>(Arrays.asList(array));
                spinner2.setEnabled(false);
                spinner2.setList(list);
            } else {

                // Room names fetched once are cached in mCommHelper.names and reused by later
                // dialogs.
                if (mCommHelper.names != null
                        && mCommHelper.names.size() > 0) {
                    spinner2.setList(mCommHelper.names);
                } else {
                    ProgressDialogHelper.getInstance(this).showMessage("");
                    FileLogger.log("AddDeviceActivity", "manager.getPlace __3");
                    manager.getPlaces(new TmallDatabase.ListCallback() {
                        @Override
                        public void onResult(final ArrayList<String> names) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IsOnUiThread = true;
                                    if (names == null || names.size() == 0) {
                                        FileLogger.log("AddDeviceActivity", "manager.getPlace_3 默认房间名称");
                                        mCommHelper.names = DeviceLabels.roomNames(AddDeviceActivity.this);
                                    } else {
                                        FileLogger.log("AddDeviceActivity", "manager.getPlace_3 天猫房间名称");
                                        mCommHelper.names = names;
                                    }
                                    spinner2.setList(mCommHelper.names);
                                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                                    IsOnUiThread = false;
                                }
                            });
                        }
                    });
                }

            }
            CheckBox fortifyCh1 = null;
            if (showPannel) {
                CheckBox fortifyCh0 = (CheckBox) view.findViewById(R.id.check_leave_fortify);
                fortifyCh1 = (CheckBox) view.findViewById(R.id.check_home_fortify);
                // Security sensors (type 3) show both fortify boxes checked, and the leave box
                // cannot be clicked.
                if (mNvCpBaseInfo.nvType == 3) {
                    fortifyCh0.setVisibility(View.VISIBLE);
                    fortifyCh0.setChecked((byte) 1);
                    fortifyCh0.setClickable(false);
                    fortifyCh1.setChecked((byte) 1);
                    fortifyCh1.setVisibility(View.VISIBLE);
                } else {
                    fortifyCh0.setVisibility(View.GONE);
                    fortifyCh1.setVisibility(View.GONE);
                }
            }
            // pollMode is 1 when there is no home box or it is unchecked, and 0 when it is
            // checked, as read when this view is built.
            final byte level = (byte) ((null == fortifyCh1 || 0 == fortifyCh1.getCheckeState()) ? 1 : 0);
            Button button = (Button) view.findViewById(R.id.button_name);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = spinner1.getText().toString();
                    String room = spinner2.getText().toString();
                    CommonUtils.fillBytes((byte) 0, mNvCpBaseInfo.name, 20);
                    CommonUtils.copyBytesPadded(mNvCpBaseInfo.name, CommonUtils.stringToBytes(name), 20);
                    CommonUtils.fillBytes((byte) 0, mNvCpBaseInfo.desc, 20);
                    CommonUtils.copyBytesPadded(mNvCpBaseInfo.desc, CommonUtils.stringToBytes(name), 20);
                    CommonUtils.fillBytes((byte) 0, mNvCpBaseInfo.area, 20);
                    CommonUtils.copyBytesPadded(mNvCpBaseInfo.area, CommonUtils.stringToBytes(room), 20);
                    mNvCpBaseInfo.pollMode = level;
                    // Status 2 is set before sendGetNewNvId, so it is already in place when a reply
                    // comes back.
                    mOperaAddStatus = 2;
                    mCommHelper.sendGetNewNvId(mGwId);
                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                }
            });
        }
    }

    /**
     * Dialog for devices whose code the gateway generates (flag 0x100). Next advances by
     * mOperaAddStatus: 1 or 2 request a new id, 3 asks the gateway to generate a code, 6 shows the
     * pairing step with a button that sends the stored code, 9 re-sends the device record, and 11
     * closes everything. Next stays disabled until the check box is ticked.
     */
    private void showRfCustomCodeDialog(ArrayList<SessionHeader> typeList){
        FileLogger.log("AddDeviceActivity","showRfCustomCodeDialog");
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.add_rfcustom_layout,null);

        RelativeLayout rl=(RelativeLayout)v.findViewById(R.id.tool_bar);
        rl.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeight((Context)this)+(int)getResources().getDimension(R.dimen.toolbar_hei);
        rl.setLayoutParams(layoutParams);

        Button bt1=(Button)v.findViewById(R.id.goback);
        bt1.setBackgroundResource(R.drawable.ic_chevron_left_black);
        bt1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView)v.findViewById(android.support.v4.R.id.title)).setText(R.string.add_rf_device);
        ((Button)v.findViewById(R.id.menu)).setVisibility(View.GONE);

        // Name entry is skipped for status 3 and 6, the values that RelearnOrCustomRfCode sets.
        showRenameView(v,mOperaAddStatus!=3&&mOperaAddStatus!=6,true);

        int customTitleId=0;
        int imgId=0;
        // Types 16 and 14 have their own first-step picture and hint; type 16 also shows the
        // learncode_in_onehour note.
        switch (mNvCpBaseInfo.nvType){
            case 16://for jp switch
                imgId=R.drawable.custom_jp_switch_step1;
                customTitleId=R.string.custom_jpswitch_tip1;
                TextView tv_note=(TextView)v.findViewById(R.id.text_hint_ext);
                tv_note.setVisibility(View.VISIBLE);
                tv_note.setText(getResources().getString(R.string.note)+
                        getResources().getString(R.string.learncode_in_onehour));
                break;
            case 14://for jp warn
                imgId=R.drawable.custom_jp_warn_step1;
                customTitleId=R.string.custom_jpwarn_tip1;
                break;
            default:
                imgId=R.drawable.custom_switch_step1;
                customTitleId=R.string.custom_switch_tip1;
                break;
        }

        final CheckBox cb=(CheckBox)v.findViewById(R.id.check_box);
        final Button bn=(Button)v.findViewById(R.id.button_next);
        TextView hint=(TextView)v.findViewById(R.id.text_opera_hint);
        if(customTitleId!=0) {
            hint.setText("1." + getResources().getString(customTitleId));
        }else{
            hint.setText("1.");
        }
        ImageView iv=(ImageView)v.findViewById(R.id.opera_tip);
        RequestOptions options = new RequestOptions()
                .centerCrop().error(android.R.drawable.stat_notify_error)
                .fitCenter().priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(this).load(Integer.valueOf(imgId)).apply(options).into(iv);
        bn.setEnabled(false);
        // The button reads finish when one code completes the device. It reads next when another
        // step follows, which is the case for subPp 4 or 5 or for bit 10.
        bn.setText((mNvCpBaseInfo.subPp!=5&&
                mNvCpBaseInfo.subPp!=4 &&
                !FrameCodes.hasBit10(mNvCpBaseInfo.flags))?R.string.finish:R.string.next);
        bn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FileLogger.log("AddDeviceActivity", "Next click,mOperaAddStatus:" + mOperaAddStatus);
                if (mOperaAddStatus == 1 ||
                        mOperaAddStatus == 2) {
                    mCommHelper.sendGetNewNvId(mGwId);
                } else if (mOperaAddStatus == 6) {
                    FileLogger.log("AddDeviceActivity", "Finish Add, CurIndex:" + mIndex + ",Size:" + mSelectAbTypeList.size());
                    // Second step: the picture and hint change, with type 14 getting its own. The
                    // ripple button appears and sends the code in mTmpNvPara with sendRfCode, and
                    // status 11 turns the next press of Next into finish.
                    int imgId=R.drawable.custom_jp_switch_step2;
                    int customTitleId_q=R.string.custom_jpswitch_tip2;
                    if (mNvCpBaseInfo.nvType == 14) {//for jp warn
                        imgId=R.drawable.custom_jp_warn_step2;
                        customTitleId_q=R.string.custom_jpwarn_tip2;
                    }
                    if(customTitleId_q!=0){
                        hint.setText(customTitleId_q);
                    }
                    RequestOptions options = new RequestOptions()
                            .centerCrop().error(android.R.drawable.stat_notify_error)
                            .fitCenter().priority(Priority.HIGH)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with(AddDeviceActivity.this).load(Integer.valueOf(imgId)).apply(options).into(iv);

                    final RippleIntroView rippleIntroView=(RippleIntroView)(v.findViewById(R.id.layout_custom_ripple));
                    rippleIntroView.setVisibility(View.VISIBLE);
                    cb.setVisibility(View.INVISIBLE);
                    Button button = (Button)v.findViewById(R.id.button_custom_ripple);
                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            mCommHelper.sendRfCode(mGwId, mTmpNvPara.size, mTmpNvPara.body);
                        }
                    });
                    mOperaAddStatus=11;
                    bn.setText(R.string.finish);
                    return;
                } else if (mOperaAddStatus == 11) {
                    clearData();
                    dialog.dismiss();
                    if(mCharSortDialog!=null){
                        mCharSortDialog.dismiss();
                    }
                    if(mDeviceTypeDialog!=null){
                        mDeviceTypeDialog.dismiss();
                    }
                    return;
                } else if (mOperaAddStatus == 3) {
                    int codeType=0;
                    long data=0;
                    // subPp 4 or 5, or bit 10, request code type 1 with no data. Other devices
                    // send code type 0 with the current sub-device's cp.
                    if(mNvCpBaseInfo.subPp==5||
                            mNvCpBaseInfo.subPp==4 ||
                            FrameCodes.hasBit10(mNvCpBaseInfo.flags)){
                        codeType=1;
                    }else {
                        data = mSelectAbTypeList.get(mIndex).cp;
                    }
                    FileLogger.log("AddDeviceActivity", "GeneraParaContent, GwId:" + mNvCpBaseInfo.gwId + ",NvId:" + mNvCpBaseInfo.nvId +
                            ",CdType:"+codeType+",NvData:" + data + ",CodeType:" + mNvCpBaseInfo.subPp);
                    mCommHelper.sendChannelCommand(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) codeType,
                            data, mNvCpBaseInfo.subPp);
                } else {
                    // Status 9 rebuilds the record and sends it again as an add (op 7 with flag
                    // 0x40, op 1 without), unless the alarm id is -1.
                    if (mOperaAddStatus == 9) {
                        short nvdata = mCommHelper.findAlarmId(mNvCpBaseInfo.nvType, mNvCpBaseInfo.subType);
                        if (nvdata == -1) {
                            FileLogger.log("AddDeviceActivity", "error_data_3");
                            Toast.makeText(AddDeviceActivity.this, R.string.error_data, Toast.LENGTH_LONG).show();
                            return;
                        }
                        mTmpNvCp = mCommHelper.buildNvCp(mNvCpBaseInfo, (byte) 0, mSelectAbTypeList);
                        if (((mNvCpBaseInfo.flags & 0x40L)==0)) {
                            mCommHelper.editNv((byte)1, nvdata, mTmpNvCp);
                        }else if((mNvCpBaseInfo.flags & 0x40L)!=0){
                            mCommHelper.editNv((byte)7, nvdata, mTmpNvCp);
                        }
                    }
                    return;
                }
                // Only the 1/2 and 3 branches reach this line and show the progress message.
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
            }
        });
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CheckBox checkBox, byte check_status) {
                // Check state 1 enables Next; any other state disables it.
                if(check_status==1){
                    bn.setEnabled(true);
                }else{
                    bn.setEnabled(false);
                }
            }
        });

        dialog.setContentView(v);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度
        window.setAttributes(lp);
    }

    /**
     * Dialog for devices that learn a code from a remote (flag 0x80). Up to four learn rows come
     * from headers. Each row's button asks the gateway to learn that key, or to stop when its
     * ripple is animating. HandleChLearnReady and HandleChLearnResult animate the rows and save
     * the code. The bottom button finishes, while back and the back key stop learning for the
     * current key.
     */
    private void showRfLearnCodeDialog(final ArrayList<SessionHeader> headers)
    {
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog");
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);//dialog 风格全屏
        View view = getLayoutInflater().inflate(R.layout.add_rflearn_layout, null);
        //获取当前布局下的基本控件
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.tool_bar);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.toolbar));// 设置颜色
        ViewGroup.LayoutParams layoutParams_parent = relativeLayout.getLayoutParams();
        layoutParams_parent.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        relativeLayout.setLayoutParams(layoutParams_parent);

        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_1");
        Button menuGoBack = (Button) view.findViewById(R.id.goback);
        menuGoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        menuGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long nv_data = 0;
                short nv_data2 = 0, ext_data = -1;
                // 正在添加
                if (mOperaAddStatus != 0) {
                    // The stop request ends with -1. With bit 10 it sends code type 1 and data 0;
                    // otherwise it sends the current key's min, using key 0 when mIndex is -1.
                    if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                        nv_data = 0;
                        nv_data2 = 1;
                    } else {
                        if (mIndex == -1) {
                            mIndex = 0;
                        }
                        if (headers.size() > mIndex) {
                            nv_data = headers.get(mIndex).min;
                        }
                        nv_data2 = 0;
                    }
                    mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, ext_data);
                }
                dialog.dismiss();
            }
        });
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_2");
        TextView titleName = (TextView) view.findViewById(android.support.v4.R.id.title);
        titleName.setText(R.string.add_rf_device);
        Button renameString = (Button) view.findViewById(R.id.menu);
        renameString.setVisibility(View.GONE);
        // Status 3 (a relearn) opens straight on the learn rows; otherwise the name step comes
        // first.
        if (mOperaAddStatus == 3) {
            showRenameView(view, false, true);
        } else {
            showRenameView(view, true, true);
        }
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_3");
        TextView textHint = (TextView) view.findViewById(R.id.text_opera_hint);
        ImageView imageView = (ImageView) view.findViewById(R.id.opera_tip);
        int iconRes = R.drawable.learn_switch, hintStrRes = R.string.learn_infrabody_tip;
        // Picture and hint depend on the type. Types 17..19 add the learncode_in_onehour note, and
        // unlisted types show the extra hint line with its layout text.
        switch (mNvCpBaseInfo.nvType) {
            case 6:
                iconRes = R.drawable.learn_door_wind;
                hintStrRes = R.string.learn_sensorwind_tip;
                break;
            case 7:
                iconRes = R.drawable.learn_infra_body;
                break;
            case 8:
                iconRes = R.drawable.learn_infra_fence;
                break;
            case 10:
                iconRes = R.drawable.learn_sensor_gas;
                hintStrRes = R.string.learn_sensorgas_tip;
                break;
            case 11:
                iconRes = R.drawable.learn_sensor_smoke;
                hintStrRes = R.string.learn_sensorsmoke_tip;
                break;
            case 12:
                iconRes = R.drawable.learn_sensor_water;
                hintStrRes = R.string.learn_sensorwater_tip;
                break;
            case 15:
                iconRes = R.drawable.learn_remoter_step1;
                hintStrRes = R.string.learn_remote_tip;
                break;
            case 32:
                iconRes = R.drawable.rf4_key_hint;
                hintStrRes = R.string.learn_remote_tip;
                break;
            case 33:
                iconRes = R.drawable.learn_sos;
                hintStrRes = R.string.learn_sensorgas_tip;
                break;
            case 17:
            case 18:
            case 19:
                hintStrRes = R.string.learn_slbidir_hint;
                TextView tvPromptExt = (TextView) view.findViewById(R.id.text_hint_ext);
                tvPromptExt.setVisibility(View.VISIBLE);
                tvPromptExt.setText(getResources().getString(R.string.note) + getResources().getString(R.string.learncode_in_onehour));
                break;
            default:
                hintStrRes = R.string.learn_remote_tip;
                TextView text_hint = (TextView) view.findViewById(R.id.text_hint_ext);
                text_hint.setVisibility(View.VISIBLE);
                break;
        }
        textHint.setText(hintStrRes != 0 ? "2." + getResources().getString(hintStrRes) : "");
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_4");
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .error(android.R.drawable.stat_notify_error)
                .fitCenter()
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(this)
                .load(iconRes)
                .apply(requestOptions)
                .into(imageView);
        TextView textLearn = (TextView) view.findViewById(R.id.text_learn);
        textLearn.setText("1." + getResources().getString(R.string.click_to_learn));
        mLayout_0 = (RippleIntroView) view.findViewById(R.id.layout_learn_0);
        mLayout_1 = (RippleIntroView) view.findViewById(R.id.layout_learn_1);
        mLayout_2 = (RippleIntroView) view.findViewById(R.id.layout_learn_2);
        mLayout_3 = (RippleIntroView) view.findViewById(R.id.layout_learn_3);
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_5");
        // Row 0 exists whenever rows exist at all. Without these flags, at least one header is
        // needed; with them the list may be empty and the row gets the generic learn label.
        if (5 == mNvCpBaseInfo.subPp
                || 4 == mNvCpBaseInfo.subPp
                || FrameCodes.hasBit10(mNvCpBaseInfo.flags)
                || headers.size() >= 1) {
            // Row 0 animates only if learning is already running (status 5) when the dialog opens.
            if (mOperaAddStatus == 5) {
                mLayout_0.startAnimation();
            } else {
                mLayout_0.stopAnimation();
            }
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6");
            mButton_0 = (Button) view.findViewById(R.id.button_learn_0);
            String str1 = headers.isEmpty() ? "" : CommonUtils.fromNullTerminated(headers.get(0).name);
            mButton_0.setText(getResources().getString(R.string.learn_some_code, str1));
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_1");
            // With one key, subPp 4 or 5, or bit 10, row 0 gets the plain learn label instead of
            // the key's name.
            if (5 == mNvCpBaseInfo.subPp
                    || 4 == mNvCpBaseInfo.subPp
                    || FrameCodes.hasBit10(mNvCpBaseInfo.flags)
                    || headers.size() == 1) {
                mButton_0.setText(R.string.learn_code);
            }
            mButton_0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    short nv_data2;
                    long nv_data;
                    if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                        nv_data = 0;
                        nv_data2 = 1;
                    } else {
                        mIndex = 0;
                        // Each row sets mIndex to its key before it sends, so later replies and
                        // labels refer to that row.
                        nv_data = headers.get(mIndex).min;
                        nv_data2 = 0;
                    }
                    FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_0   nv_data = " + nv_data);
                    // While the row is animating, the request ends with -1, and HandleChLearnReady
                    // stops the animation for a -1 code. Otherwise the request carries subPp.
                    if (mLayout_0.isAnimation) {
                        mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, (short) -1);
                    } else {
                        mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, mNvCpBaseInfo.subPp);
                    }
                }
            });
            // Rows 1..3 appear only for multi-key devices without subPp 4 or 5 or bit 10; unused
            // rows are hidden.
            if (5 != mNvCpBaseInfo.subPp
                    && 4 != mNvCpBaseInfo.subPp
                    && !FrameCodes.hasBit10(mNvCpBaseInfo.flags)
                    && headers.size() >= 2) {
                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_7");
                mLayout_1.stopAnimation();
                mButton_1 = (Button) view.findViewById(R.id.button_learn_1);
                String str2 = CommonUtils.fromNullTerminated(headers.get(1).name);
                mButton_1.setText(getResources().getString(R.string.learn_some_code, str2));
                mButton_1.setClickable(false);
                mButton_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        short nv_data2;
                        long nv_data;
                        if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                            nv_data = 0;
                            nv_data2 = 1;
                        } else {
                            mIndex = 1;
                            nv_data = headers.get(mIndex).min;
                            nv_data2 = 0;
                        }
                        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_1   nv_data = " + nv_data);
                        if (mLayout_1.isAnimation) {
                            mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, (short) -1);
                        } else {
                            mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, mNvCpBaseInfo.subPp);
                        }
                    }
                });
                if (headers.size() >= 3) {
                    FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_8");
                    mLayout_2.stopAnimation();
                    mButton_2 = (Button) view.findViewById(R.id.button_learn_2);
                    String str3 = CommonUtils.fromNullTerminated(headers.get(2).name);
                    mButton_2.setText(getResources().getString(R.string.learn_some_code, str3));
                    mButton_2.setClickable(false);
                    mButton_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            short nv_data2;
                            long nv_data;
                            if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                                nv_data = 0;
                                nv_data2 = 1;
                            } else {
                                mIndex = 2;
                                nv_data = headers.get(mIndex).min;
                                nv_data2 = 0;
                            }
                            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_2   nv_data = " + nv_data);
                            if (mLayout_2.isAnimation) {
                                mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, (short) -1);
                            } else {
                                mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, mNvCpBaseInfo.subPp);
                            }
                        }
                    });
                    if (headers.size() >= 4) {
                        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_9");
                        mLayout_3.stopAnimation();
                        mButton_3 = (Button) view.findViewById(R.id.button_learn_3);
                        String str4 = CommonUtils.fromNullTerminated(headers.get(3).name);
                        mButton_3.setText(getResources().getString(R.string.learn_some_code, str4));
                        mButton_3.setClickable(false);
                        mButton_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                short nv_data2;
                                long nv_data;
                                if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                                    nv_data = 0;
                                    nv_data2 = 1;
                                } else {
                                    mIndex = 3;
                                    nv_data = headers.get(mIndex).min;
                                    nv_data2 = 0;
                                }
                                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_3   nv_data = " + nv_data);
                                if (mLayout_3.isAnimation) {
                                    mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, (short) -1);
                                } else {
                                    mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, mNvCpBaseInfo.subPp);
                                }
                            }
                        });
                    } else {
                        mLayout_3.setVisibility(View.GONE);
                    }
                } else {
                    mLayout_2.setVisibility(View.GONE);
                    mLayout_3.setVisibility(View.GONE);
                }
            } else {
                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_5");
                mLayout_1.setVisibility(View.GONE);
                mLayout_2.setVisibility(View.GONE);
                mLayout_3.setVisibility(View.GONE);
                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_6");
            }
        } else {
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_7");
            mLayout_0.setVisibility(View.GONE);
            mLayout_1.setVisibility(View.GONE);
            mLayout_2.setVisibility(View.GONE);
            mLayout_3.setVisibility(View.GONE);
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_8");
        }
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_9");
        final Button buttonTemp = (Button) view.findViewById(R.id.button_next);
        // The button reads finish for one key or for bit 10.
        if(mSelectAbTypeList.size() == 1){
            buttonTemp.setText(R.string.finish);
        } else if(mNvCpBaseInfo != null && FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
            buttonTemp.setText(R.string.finish);
        }
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_10");
        buttonTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileLogger.log("AddDeviceActivity", "Next click,mOperaAddStatus:" + mOperaAddStatus);
                // Status 7 is set by HandleRfLearnTest after a report matched the pending code.
                // This press ends the flow: the session is cleared and this dialog, the type
                // dialog and the sort dialog close.
                if (7 == mOperaAddStatus) {
                    mIndex = headers.size();
                    if (mIndex < headers.size()) {
                        if (!FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                            long nv_data;
                            short nv_data2;
                            if (headers.size() == 2) {
                                if(mButton_0 != null)  mButton_0.setClickable(true);
                                if(mButton_1 != null) mButton_1.setClickable(false);
                                if(mLayout_1 != null) mLayout_1.stopAnimation();
                                if (!FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                                    nv_data = headers.get(mIndex).min;
                                    nv_data2 = 0;
                                } else {
                                    nv_data = 0;
                                    nv_data2 = 1;
                                }
                            } else if (headers.size() == 3) {
                                if (mIndex == 1) {
                                    if(mButton_0 != null) mButton_0.setClickable(false);
                                    if(mLayout_0 != null) mLayout_0.stopAnimation();
                                    if(mButton_1 != null) mButton_1.setClickable(true);
                                } else if (mIndex == 2) {
                                    if(mButton_1 != null) mButton_1.setClickable(false);
                                    if(mLayout_1 != null) mLayout_1.stopAnimation();
                                    if(mButton_2 != null) mButton_2.setClickable(true);
                                }
                                if (!FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                                    nv_data = headers.get(mIndex).min;
                                    nv_data2 = 0;
                                } else {
                                    nv_data = 0;
                                    nv_data2 = 1;
                                }
                            } else {
                                return;
                            }
                            mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, mNvCpBaseInfo.subPp);
                            return;
                        }
                    }
                    clearData();
                    dialog.dismiss();
                    if (mCharSortDialog != null) {
                        mCharSortDialog.dismiss();
                        mCharSortDialog = null;
                    }
                    if (mDeviceTypeDialog != null) {
                        mDeviceTypeDialog.dismiss();
                        mDeviceTypeDialog = null;
                    }
                } else {
                    FileLogger.log("AddDeviceActivity", "Finish Add, CurIndex:" + mIndex + ",Size:" + headers.size());
                    // When the entry holds no code yet, a confirmation appears. Its first
                    // listener, attached to the no button, clears the session and closes the
                    // dialogs; the second listener, on yes, does nothing.
                    if (!mCommHelper.isNvWritable(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId)) {
                        showWhetherSaveDialog(R.string.alert, R.string.no_para_whether_exit, new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {
                                clearData();
                                dialog.dismiss();
                                if (mCharSortDialog != null) {
                                    mCharSortDialog.dismiss();
                                    mCharSortDialog = null;
                                }
                                if (mDeviceTypeDialog != null) {
                                    mDeviceTypeDialog.dismiss();
                                    mDeviceTypeDialog = null;
                                }
                            }
                        }, new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {

                            }
                        });
                    } else {
                        clearData();
                        dialog.dismiss();
                        if (mCharSortDialog != null) {
                            mCharSortDialog.dismiss();
                            mCharSortDialog = null;
                        }
                        if (mDeviceTypeDialog != null) {
                            mDeviceTypeDialog.dismiss();
                            mDeviceTypeDialog = null;
                        }
                    }
                }
            }

        });
        // 响应返回键按钮
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_11");
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is always consumed, so it never closes this dialog. During a
                // session it stops learning for the current key if mIndex is within headers.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //判断是否存在
                    if (mOperaAddStatus != 0) {
                        if (mIndex >= headers.size() || mIndex < 0) {
                            return true;
                        }
                        long nv_data;
                        short nv_data2;
                        if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
                            nv_data = 0;
                            nv_data2 = 1;
                        } else {
                            nv_data = headers.get(mIndex).min;
                            nv_data2 = 0;
                        }
                        mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, nv_data2, nv_data, (short) -1);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_12");
        dialog.setContentView(view);//自定义布局
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

	/** 显示RS485添加NV提示界面 */
	private void showRs485AddNvDialog(String toolbarText, String textHint, Integer resImageId) {
		// Hint page for adding bus devices (type 27). The type dialog has already sent the start
		// call with 301 as its last argument. Back, Finish and the back key each send the same
		// call with -1 there, then close the page.
		FileLogger.log("AddDeviceActivity", "showRs485AddNvDialog");
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View content = this.getLayoutInflater().inflate(R.layout.add_rs485_layout, null);

		RelativeLayout mRelToolbar = (RelativeLayout) content.findViewById(R.id.tool_bar);
		mRelToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams rellayoutParam = mRelToolbar.getLayoutParams();
		rellayoutParam.height = ScreenUtils.getStatusBarHeight((Context) this)
				+ (int) getResources().getDimension(R.dimen.toolbar_hei);
		mRelToolbar.setLayoutParams(rellayoutParam);

		// 工具栏
		Button topBarBackButton = (Button) content.findViewById(R.id.goback);
		topBarBackButton.setBackgroundResource(R.drawable.ic_chevron_left_black);
		topBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FileLogger.log("AddDeviceActivity", "btn_back1");
				mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, (short) -1, (short)-1, 0L, (short) -1);
				dialog.dismiss();
			}
		});

		TextView titleLabel = (TextView) content.findViewById(android.support.v4.R.id.title);
		titleLabel.setText(toolbarText);

		Button mCenterButton = (Button) content.findViewById(R.id.menu);
		mCenterButton.setVisibility(View.GONE);

		// 其他控件
		TextView mAddRs485HintTextView = (TextView) content.findViewById(R.id.text_AddRs485Hint);
		mAddRs485HintTextView.setText(textHint);

		// 显示提示图片
		ImageView operaTip = (ImageView)content.findViewById(R.id.opera_tip);
		RequestOptions options = new RequestOptions()
				.centerCrop()
				.error(android.R.drawable.stat_notify_error)
				.fitCenter()
				.priority(Priority.HIGH)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
		Glide.with(this).load(resImageId).apply(options).into(operaTip);

		Button mFinishAddNvButton = (Button) content.findViewById(R.id.button_finish);
		mFinishAddNvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileLogger.log("AddDeviceActivity", "btn_finish");
				mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, (short) -1, (short)-1, 0L, (short) -1);
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					FileLogger.log("AddDeviceActivity", "btn_bak2");
					mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, (short) -1, (short)-1, 0L, (short) -1);
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

		dialog.setContentView(content);
		dialog.show();

		// 对话框全屏显示
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	/** 显示RS485扫描dialog */
	private void showRs485ScanNvDialog(String toolbarText, String textHint, Integer resImgId, String textErrorHint,
									   final short flag) {
		// Scan page for type 28. The scan button sends flag (351 from the type dialog) as the last
		// argument; back, Finish and the back key send -1 there and close the page. textErrorHint
		// goes into text_AddErrorHint.
		FileLogger.log("AddDeviceActivity", "showRs485ScanNvDialog");
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View content = this.getLayoutInflater().inflate(R.layout.add_scan_layout, null);

		RelativeLayout mRelToolbar = (RelativeLayout) content.findViewById(R.id.tool_bar);
		mRelToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams rellayoutParam = mRelToolbar.getLayoutParams();
		rellayoutParam.height = ScreenUtils.getStatusBarHeight((Context) this)
				+ (int) getResources().getDimension(R.dimen.toolbar_hei);
		mRelToolbar.setLayoutParams(rellayoutParam);

		// 工具栏
		Button topBarBackButton = (Button) content.findViewById(R.id.goback);
		topBarBackButton.setBackgroundResource(R.drawable.ic_chevron_left_black);
		topBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FileLogger.log("AddDeviceActivity", "btn_back1");
				mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, (short) -1, (short)-1, 0L, (short) -1);
				dialog.dismiss();
			}
		});

		TextView titleLabel = (TextView) content.findViewById(android.support.v4.R.id.title);
		titleLabel.setText(toolbarText);

		Button mCenterButton = (Button) content.findViewById(R.id.menu);
		mCenterButton.setVisibility(View.GONE);

		// 其他控件
		TextView mAddRs485HintTextView = (TextView) content.findViewById(R.id.text_AddScanHint);
		mAddRs485HintTextView.setText(textHint);

		TextView mErrorHintTextView = (TextView) content.findViewById(R.id.text_AddErrorHint);
		mErrorHintTextView.setText(textErrorHint);

		// 显示提示图片
		ImageView operaTip = (ImageView)content.findViewById(R.id.opera_tip);
		RequestOptions options = new RequestOptions()
				.centerCrop()
				.error(android.R.drawable.stat_notify_error)
				.fitCenter()
				.priority(Priority.HIGH)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
		Glide.with(this).load(resImgId).apply(options).into(operaTip);

		Button mScanButton = (Button) content.findViewById(R.id.button_scan);
		mScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FileLogger.log("AddDeviceActivity", "btn_scan");
				mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, (short) -1, (short)-1, 0L, flag);
			}
		});

		Button mFinishAddNvButton = (Button) content.findViewById(R.id.button_finish);
		mFinishAddNvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileLogger.log("AddDeviceActivity", "btn_finish");
				mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, (short) -1, (short)-1, 0L, (short) -1);
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					FileLogger.log("AddDeviceActivity", "btn_bak2");
					mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, (short) -1, (short)-1, 0L, (short) -1);
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

		dialog.setContentView(content);
		dialog.show();

		// 对话框全屏显示
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	/**
	 * Lists candidate devices that can be linked to csId, each with a check box. Ticking sends sub
	 * command 7 and unticking sends 9, each with the row's id and index as a CsInfo pair.
	 * HandleEditCs ticks or unticks the row at mIndex when the reply succeeds. Pull-to-refresh
	 * queries the current links again.
	 */
	private void showSetCSDialog(final short csId, final ArrayList<CheckUserInfo> users) {
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View content = this.getLayoutInflater().inflate(R.layout.refresh_recycleview_layout, null);

		RelativeLayout mRelToolbar = (RelativeLayout) content.findViewById(R.id.tool_bar);
		mRelToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams rellayoutParam = mRelToolbar.getLayoutParams();
		rellayoutParam.height = ScreenUtils.getStatusBarHeight((Context) this)
				+ (int) getResources().getDimension(R.dimen.toolbar_hei);
		mRelToolbar.setLayoutParams(rellayoutParam);
		NvControlPoint cp = mCommHelper.findNvItem(mGwId, csId);
		String titleString = getString(R.string.set_cs) +
				"    " + CommonUtils.fromNullTerminated(cp.location) + ":" + CommonUtils.fromNullTerminated(cp.name);

		TextView titleLabel = (TextView) content.findViewById(android.support.v4.R.id.title);
		titleLabel.setText(titleString);

		Button topBarBackButton = (Button) content.findViewById(R.id.goback);
		topBarBackButton.setBackgroundResource(R.drawable.ic_chevron_left_black);
		topBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mIndex -1 and the null views make late HandleEditCs replies skip this list: the
				// range test fails before mCsViewAdapter is read.
				mIndex = -1;
				mCsViewAdapter = null;
				mCsRefreshView = null;
				dialog.dismiss();
			}
		});

		mCsRefreshView = (SwipeRefreshLayout) content.findViewById(R.id.refresh_layout);
		mCsRefreshView.setColorSchemeColors(Color.GREEN);
		mCsRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// With no candidates there is nothing to refresh, so the spinner stops at once.
				if (users.isEmpty()) {
					if (mCsRefreshView != null)
						mCsRefreshView.setRefreshing(false);
					return;
				}
				mCommHelper.sendNvQuery(mGwId, csId);
			}
		});

		// 类似ListView
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		mCsViewAdapter = new CheckNameAdapter(this,false, users);
		mCsViewAdapter.setItemSelectListener(new CheckNameAdapter.OnItemSelectListener() {
			@Override
			public void onItemSelect(View view, int position, boolean wasChecked) {
				CheckUserInfo info = mCsViewAdapter.getItems().get(position);
				mIndex = (short)position;
				CsInfo csInfo = new CsInfo((short)info.id, (short)info.index);
				if (!wasChecked) { // 勾选
					// Type 20 allows one link: if any row is already ticked, the new tick is
					// undone and nothing is sent.
					boolean chk = true;
					if (mCommHelper.findNvItem(mGwId, (short) csInfo.first).nvType == 20 && mCsViewAdapter != null) { // 该类型只能设置一个设备
						List<CheckUserInfo> items = mCsViewAdapter.getItems();
						for (int i = 0; i < items.size(); ++i) {
							CheckUserInfo userInfo = items.get(i);
							if (userInfo.checked) {
								chk = false;
								Toast.makeText(AddDeviceActivity.this, R.string.Only_one_device_can_be_set, Toast.LENGTH_SHORT).show();
								mCsViewAdapter.setItemChecked(position, false);
								break;
							}
						}
					}
					if (!chk)
						return;
					mCommHelper.sendGwCommandK(mGwId, (byte) 7, csInfo);
				} else { // 取消勾选
					mCommHelper.sendGwCommandK(mGwId, (byte) 9, csInfo);
				}
				ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
			}
		});

		// 1、创建RecyclerView，设置布局管理器，设置Adapter等操作
		RecyclerView mRecyclerView = (RecyclerView) content.findViewById(R.id.recycler_view);
		// 设置白色背景
		mRecyclerView.setBackgroundColor(Color.WHITE);
		// 设置布局管理器
		mRecyclerView.setLayoutManager(layoutManager);
		// 添加item的分割线
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		// 设置Adapter
		mRecyclerView.setAdapter(mCsViewAdapter);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mIndex = -1;
				mCsViewAdapter = null;
				mCsRefreshView = null;
			}
		});

		dialog.setContentView(content);
		dialog.show();

		// 对话框全屏显示
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	/**
	 * 显示报警触发条件
	 */
	private void showTriggerCondition(byte value, final NvControlPoint cp) {
		// Two-item multi-choice for alarm triggers. value 0 (bit 16 clear) ticks both items; value
		// 1 ticks only leave. Only the first item counts: ticking home gives 0 and unticking it
		// gives 1. Confirm writes bit 16 into a copy and sends op 8 or 2. Example: bit clear,
		// untick home, confirm: bit 16 is set and the page reads result_leave_alarm.
		mConfigValue = value;
		ArrayList<String> items = new ArrayList<>();
		items.add(getResources().getString(R.string.trigger_home_alarm));
		items.add(getResources().getString(R.string.trigger_leave_alarm));
		int[] checkedItems;
		if (value == 0)
			checkedItems = new int[] { 0, 1 };
		else
			checkedItems = new int[] { 1 };
		new MaterialDialog.Builder(this)
				.setTitle(R.string.alarm_trigger)
				.setMultiChoiceItems(items, checkedItems, new MaterialDialog.OnItemCheckedListener() {
					@Override
					public void onItemChecked(DialogInterface dialog, int index, byte flag) {
						if (index == 0) {
							if (flag == 1)
								mConfigValue = 0;
							else
								mConfigValue = 1;
						}
					}
				}).setPositiveButton(R.string.confirm, new MaterialDialog.OnButtonListener() {
			@Override
			public boolean onButtonClick(DialogInterface dialog, int whichButton) {
				mTmpNvCp = new NvControlPoint();
				mTmpNvCp.copy(cp);
				// 按选择设置或清除触发配置位
				if (mConfigValue == 1)
					mTmpNvCp.flags |= 0x10000L;
				else
					mTmpNvCp.flags &= ~0x10000L;
				mCommHelper.checkNvCp(mTmpNvCp);
				int index = mCommHelper.findAlarmId(mTmpNvCp.nvType, mTmpNvCp.subType);
				// 按配置位0x40选择发送的命令
				if((mTmpNvCp.flags & 0x40L) != 0) {
					mCommHelper.editNv((byte) 8, (short) index, mTmpNvCp);
				} else {
					mCommHelper.editNv((byte) 2, (short) index, mTmpNvCp);
				}
				ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
				return false;
			}
		})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Grid of device types for the add flow; each tile's icon name is the type's icon string plus
	 * "_0". A tile starts a session in mNvCpBaseInfo with editMode 0 and branches on the type. 27
	 * and 28 open the bus pages, and infrared types use sub type 50 with subPp 51 (21 in this
	 * activity, the others in InfraredView). All other types list their sub types. Closing the
	 * grid calls clearData.
	 */
	private void showTypeSelectDialog(final ArrayList<ResponseBlock> items) {
		mDeviceTypeDialog = new Dialog(this, R.style.CustomDialog);
		View typeDialogView = this.getLayoutInflater().inflate(
				R.layout.refresh_recycleview_layout, null);
		RelativeLayout layout = (RelativeLayout) typeDialogView
				.findViewById(R.id.tool_bar);
		layout.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.height = (int) getResources().getDimension(R.dimen.toolbar_hei)
				+ ScreenUtils.getStatusBarHeight(this);
		layout.setLayoutParams(params);
		Button goback = (Button) typeDialogView.findViewById(R.id.goback);
		goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeviceTypeDialog.dismiss();
			}
		});
		TextView tb_title = (TextView) typeDialogView
				.findViewById(android.support.v4.R.id.title);
		tb_title.setText(R.string.select_device_type);
		Button right_menu = (Button) typeDialogView.findViewById(R.id.menu);
		right_menu.setVisibility(View.GONE);

		ArrayList<ImageNameInfo> typeInfos = new ArrayList<ImageNameInfo>();
		for (short i = 0; i < items.size(); i++) {
			String ind = CommonUtils.fromNullTerminated(items.get(i).icon) + "_0";
			typeInfos.add(new ImageNameInfo(items.get(i).nvType, ind, CommonUtils
					.fromNullTerminated(items.get(i).name), CommonUtils
					.fromNullTerminated(items.get(i).hint), getResources().getColor(
					R.color.gray_light3)));
		}
		ImageInfoAdapter mTypeAdapter = new ImageInfoAdapter(this, true,
				typeInfos);
		mTypeAdapter.setOnItemClickListener(new ImageInfoAdapter.ImageClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Rejects positions outside items with an error toast.
				if (position < 0 || position >= items.size()) {
					FileLogger.log("AddDeviceActivity", "error_data_5   pos:" + position
							+ "  size:" + items.size());
					Toast.makeText(AddDeviceActivity.this, R.string.error_data,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (DEBUG)
					Log.d("AddDeviceActivity", "mylogin4");
				mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),
						mCommHelper.getAccountToken());
				mCommHelper.delayedRefresh(1500);

				short NvType = items.get(position).nvType;
				// An existing session object is reused, so its fields that are not reset here keep
				// their earlier values.
				if (mNvCpBaseInfo == null)
					mNvCpBaseInfo = new NvCpBaseInfo();
				mNvCpBaseInfo.gwId = mGwId;
				mNvCpBaseInfo.nvType = NvType;
				mNvCpBaseInfo.nvPp = (byte) items.get(position).nvPp;
				mNvCpBaseInfo.editMode = 0;
				FileLogger.log("AddDeviceActivity", "Select Nv, NvType:" + mNvCpBaseInfo.nvType
						+ "NvPp:" + mNvCpBaseInfo.nvPp);

				if (mNvCpBaseInfo.nvType == 27) {
					mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId,
							(short) -1, (short) -1, 0L, (short) 301);
					showRs485AddNvDialog(getString(R.string.add_rs485_device),
							getString(R.string.add_rs485_tips),
							R.drawable.learn_switch);
				} else if (mNvCpBaseInfo.nvType == 28) {
					showRs485ScanNvDialog(getString(R.string.scan_zh_ac_device),
							getString(R.string.scan_zh_ac_tips),
							R.drawable.sclock_config_step2,
							getString(R.string.scan_zh_ac_error_tips),
							(short) 351);
				} else if (mNvCpBaseInfo.nvType == 12
						|| mNvCpBaseInfo.nvType == 13
						|| mNvCpBaseInfo.nvType == 14
						|| mNvCpBaseInfo.nvType == 15
						|| mNvCpBaseInfo.nvType == 17
						|| mNvCpBaseInfo.nvType == 18
						|| mNvCpBaseInfo.nvType == 19
						|| mNvCpBaseInfo.nvType == 21) {
					// Infrared devices take their flags from data item 50.
					mNvCpBaseInfo.subType = 50;
					mNvCpBaseInfo.flags = mCommHelper
							.findDataItem((short) 50).cp;
					mNvCpBaseInfo.subPp = 51;
					if (mNvCpBaseInfo.nvType == 21) {
						mSelectAbTypeList = new ArrayList<SessionHeader>();
						FileLogger.log("AddDeviceActivity", "error_data_6   pos:" + position
								+ "  size:" + items.size());
						showInfraredCustomDialog();
						FileLogger.log("AddDeviceActivity", "error_data_7   pos:" + position
								+ "  size:" + items.size());
					} else {
						Intent intent = new Intent();
						intent.putExtra("GwId", mGwId);
						intent.putExtra("NvCpBaseInfo", mNvCpBaseInfo);
						intent.setClass(AddDeviceActivity.this,
								InfraredView.class);
						// Request code 4 is matched in onActivityResult, which adds the new row
						// when InfraredView returns result 1.
						AddDeviceActivity.this.startActivityForResult(intent,
								4);
					}
				} else {
					mSelectSubTypeList = mCommHelper.findDataItemsByNv(
							mGwId, NvType);
					showCharSortDialiog(getDispList(NvType, mSelectSubTypeList));
				}
			}
		});

		RecyclerView recyclerView = (RecyclerView) typeDialogView
				.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		recyclerView.setAdapter(mTypeAdapter);

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) typeDialogView
				.findViewById(R.id.refresh_layout);
		refreshLayout.setEnabled(false);

		mDeviceTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				clearData();
			}
		});

		mDeviceTypeDialog.setContentView(typeDialogView);
		mDeviceTypeDialog.show();
		Window dialogWindow = mDeviceTypeDialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	/**
	 * Two-button dialog: listenerCancel is attached to the no button and listenerConfirm to the
	 * yes button.
	 */
	private void showWhetherSaveDialog(int stringTitleId, int stringMessageId,
			DialogView.OnDialogButtonListener listenerCancel,
			DialogView.OnDialogButtonListener listenerConfirm) {
		DialogView dialog = new DialogView();
		dialog.setButton(getResources().getString(R.string.no), listenerCancel,
				getResources().getString(R.string.yes), listenerConfirm);
		dialog.showDialog(this, getResources().getString(stringTitleId),
				getResources().getString(stringMessageId));
	}

	/**
	 * Starts or stops learn ripples on the UI thread. Code 51 uses row 1 only. Otherwise every
	 * visible row stops, and on start only row mIndex animates again, so at most one of rows 0..3
	 * animates.
	 */
	private void startLearnAinimation(final boolean start, final short code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
				try {
					if (start) {
						if (code == 51) {
							mLayout_1.startAnimation();
						} else {
							if (mLayout_0.getVisibility() != View.GONE)
								mLayout_0.stopAnimation();
							if (mLayout_1.getVisibility() != View.GONE)
								mLayout_1.stopAnimation();
							if (mLayout_2.getVisibility() != View.GONE)
								mLayout_2.stopAnimation();
							if (mLayout_3.getVisibility() != View.GONE)
								mLayout_3.stopAnimation();

							if (mIndex == 0) {
								if (mLayout_0.getVisibility() != View.GONE) {
									mLayout_0.startAnimation();
								}
							} else if (mIndex == 1) {
								if (mLayout_1.getVisibility() != View.GONE) {
									mLayout_1.startAnimation();
								}
							} else if (mIndex == 2) {
								if (mLayout_2.getVisibility() != View.GONE) {
									mLayout_2.startAnimation();
								}
							} else if (mIndex == 3) {
								if (mLayout_3.getVisibility() != View.GONE) {
									mLayout_3.startAnimation();
								}
							}
						}
					} else {
						if (code == 51) {
							mLayout_1.stopAnimation();
						} else {
							if (mLayout_0.getVisibility() != View.GONE)
								mLayout_0.stopAnimation();
							if (mLayout_1.getVisibility() != View.GONE)
								mLayout_1.stopAnimation();
							if (mLayout_2.getVisibility() != View.GONE)
								mLayout_2.stopAnimation();
							if (mLayout_3.getVisibility() != View.GONE)
								mLayout_3.stopAnimation();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				IsOnUiThread = false;
			}
		});
	}

	/**
	 * Reply to a learn start or stop. Status 0 with code -1 means learning stopped, giving status
	 * 3 and no animation; any other code means it started, giving status 5 with row mIndex
	 * animating. 14 reloads the account keys and refreshes; 53, 54 or 55 request the licence code
	 * and refresh. Anything else reports failure and sets status 3. The progress message is
	 * dismissed in every case.
	 */
	@Override
	public void HandleChLearnReady(final short status, final short NvCpStatus) {
		FileLogger.log("AddDeviceActivity", "HandleChLearnReady, result:" + status + ",CodeType:"
				+ NvCpStatus);
		if (status == 0) {
			if (NvCpStatus == -1) {
				mOperaAddStatus = 3;
				startLearnAinimation(false, NvCpStatus);
			} else {
				mOperaAddStatus = 5;
				startLearnAinimation(true, NvCpStatus);
			}
		} else if (status == 14) {
			FileLogger.log("AddDeviceActivity", "ChLearnReady, user offline");
			mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),
					mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
		} else if (status == 53 || status == 54
				|| status == 55) {
			mCommHelper.getGwLicCode(mGwId, (byte) 0);
			mCommHelper.delayedRefresh(1500);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					mOperaAddStatus = 3;
					Toast.makeText(
							AddDeviceActivity.this,
							getResources().getString(
									R.string.prapare_learncode_failed) + ":" + status,
							Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			});
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
				ProgressDialogHelper.getInstance(AddDeviceActivity.this)
						.dismiss();
				IsOnUiThread = false;
			}
		});
	}

	/**
	 * Receives a learned code. Result 0 acknowledges it with sendGwShort. If the body passes
	 * isSpecialFrame, the code is kept in mTmpNvPara with status 6, success is shown, the
	 * animations stop and the code is saved with editNvPara. A new device uses op 7 or 1, an edit
	 * uses 8 or 2, chosen by flag 64. A body failing the check gets only the acknowledgement.
	 * Other results except 14 mark failure and set status 3.
	 */
	@Override
	public void HandleChLearnResult(byte result, short NvCodeStatus, ExtendedPacket rec_result) {
		FileLogger.log("AddDeviceActivity", "HandleChLearnResult, result:" + result);
		if (mNvCpBaseInfo == null) {
			FileLogger.log("AddDeviceActivity", "Data is clean");
			return;
		}
		if (result == 0) {
			if (DEBUG) {
				FileLogger.log("AddDeviceActivity", "HandleChLearnResult, " + " GwId:" + rec_result.gwId
						+ ",NvId:" + rec_result.nvId + ",CdType:" + rec_result.cdType
						+ ",NvData:" + rec_result.nvData + ",CodeType:"
						+ rec_result.body.length);

				int data;
				String strTmp = "0x" + Integer.toHexString(rec_result.body.data[0] & 0xFF);
				for (int i = 1; i < rec_result.size; i++) {
					data = rec_result.body.data[i] & 0xFF;
					strTmp += "," + "0x" + Integer.toHexString(data);
				}
				FileLogger.log("AddDeviceActivity", "RfCode:" + strTmp);
			}
			mCommHelper.sendGwShort(rec_result.gwId, (byte) 0, NvCodeStatus);
			if (FrameCodes.isSpecialFrame(rec_result.body)) {
				FileLogger.log("AddDeviceActivity", "checkRfCode success");
				mOperaAddStatus = 6;

				mTmpNvPara = rec_result;
				if (mNvCpBaseInfo.nvPp != 21) {
					dispLearnState(R.string.learn_sucess, mNvCpBaseInfo.subPp);
				}

				startLearnAinimation(false, mNvCpBaseInfo.subPp);
				// 64 is flag 0x40, the same bit that the other edits test.
				if ((mNvCpBaseInfo.flags & 64) != 0) {
					mCommHelper.editNvPara(
							mNvCpBaseInfo.editMode == 0 ? (byte) 7
									: (byte) 8, mTmpNvPara);
				} else {
					mCommHelper.editNvPara(
							mNvCpBaseInfo.editMode == 0 ? (byte) 1
									: (byte) 2, mTmpNvPara);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						ProgressDialogHelper.getInstance(AddDeviceActivity.this)
								.showMessage("");
						IsOnUiThread = false;
					}
				});
			}
		} else if (result == 14) {
			FileLogger.log("AddDeviceActivity", "ChLearnResult, user offline");
			mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),
					mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
		} else {
			mOperaAddStatus = 3;
			dispLearnState(R.string.learn_fail, mNvCpBaseInfo.subPp);
		}
	}

	/**
	 * Reply to link queries and edits. On success, sub command 4 stops the refresh spinner and
	 * ticks each row whose id and index match a returned pair, up to count or the first null. 1 or
	 * 7 tick the row at mIndex, 3 or 9 untick it, and both then reset mIndex. Result 24 shows
	 * error_empty_code, and other results show their number.
	 */
	@Override
	public void HandleEditCs(final short op_result, final byte subCmd, final int count,
			final CsInfo[] csInfos) {
		FileLogger.log("AddDeviceActivity", "HandleEditCs:" + op_result + ", SubCmd:" + subCmd
				+ ",Count:" + count);
		if (op_result == 0) {
			Runnable mRunnable = null;
			if (subCmd == 4) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						if (mCsRefreshView != null)
							mCsRefreshView.setRefreshing(false);
						if (mCsViewAdapter != null) {
							List<CheckUserInfo> tmpArray = mCsViewAdapter
									.getItems();
							for (int i = 0; i < count; i++) {
								if (csInfos[i] == null)
									break;
								for (int j = 0; j < tmpArray.size(); j++) {
									if (tmpArray.get(j).id == csInfos[i].first
											&& tmpArray.get(j).index == csInfos[i].second) {
										mCsViewAdapter.setItemChecked(j, true);
									}
								}
							}
						}
						ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
						IsOnUiThread = false;
					}
				};
			} else if (subCmd == 1
					|| subCmd == 7) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						if (mIndex >= 0
								&& mIndex < mCsViewAdapter.getItems().size()) {
							mCsViewAdapter.setItemChecked(mIndex, true);
							mIndex = -1;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this,
									R.string.add_cs_success, Toast.LENGTH_SHORT)
									.show();
						}
						IsOnUiThread = false;
					}
				};
			} else if (subCmd == 3
					|| subCmd == 9) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						if (mIndex >= 0
								&& mIndex < mCsViewAdapter.getItems().size()) {
							mCsViewAdapter.setItemChecked(mIndex, false);
							mIndex = -1;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this,
									R.string.del_cs_success, Toast.LENGTH_SHORT)
									.show();
						}
						IsOnUiThread = false;
					}
				};
			} else {
				return;
			}
			runOnUiThread(mRunnable);
		} else if (24 == op_result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this,
							R.string.error_empty_code, Toast.LENGTH_SHORT)
							.show();
					IsOnUiThread = false;
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					Toast.makeText(
							AddDeviceActivity.this,
							getResources().getString(
									R.string.unknow) + ":" + op_result,
							Toast.LENGTH_SHORT).show();
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					IsOnUiThread = false;
				}
			});
		}
	}

	/**
	 * Reply to gateway edits and version queries. On success, sub commands 2 and 8 store mTmpGwCp
	 * in CommHelper, show its name and clear it. Sub command 4 during an upgrade (mCurOperaState
	 * 1) compares the gateway's version with NewGwVersion: an equal version ends the upgrade and
	 * updates the page, and a different one schedules another check. A failed version query during
	 * an upgrade also retries.
	 */
	@Override
	public void HandleEditGwResult(final short result, final byte SubCmd, final GwCp gateway) {
		FileLogger.log("AddDeviceActivity", "HandleEditGw:" + result + ",Cmd:" + SubCmd);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				IsOnUiThread = true;
				if (result == 0) {
					// SubCmd 2 and 8 are gateway edits (a rename or security settings). The cached
					// gateway is replaced and keeps its existing session info.
					if (SubCmd == 8 || SubCmd == 2) {
						String name = CommonUtils.fromNullTerminated(mTmpGwCp.name);
						if (mSettingLayout != null) {
							SettingLayout.Item setting_linearlayout = mSettingLayout.getItem(R.string.gateway_name);
							if (setting_linearlayout != null) {
								setting_linearlayout.value = name;
								mSettingLayout.refreshItem(setting_linearlayout);
							}
						}
						FileLogger.log("AddDeviceActivity", "rename:" + name);
						// only the gateway row (position 0) shows the gateway's name; a device's
						// security settings are saved with the same command
						if (mSelectIndex == 0) mDeviceAdapter.setItemName(mSelectIndex, name);
						if (mTmpGwCp != null) {
							mCommHelper.pendingReply = true;
							short gw_id = mCommHelper.indexOfGateway(mTmpGwCp.gwId);
							// setGatewayAt receives the permission currently held in gatewayStates
							// together with the new record.
							mCommHelper.setGatewayAt(gw_id, mTmpGwCp, mCommHelper.gatewayStates.get(gw_id).permission);
						}
						mTmpGwCp = null;

						ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
						Toast.makeText(AddDeviceActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
					} else if (SubCmd == 4 && mCurOperaState == 1) {
						// reply to the firmware version query after an upgrade
						short gw_id = mCommHelper.indexOfGateway(gateway.gwId);
						GwCp tmp_gwCp = mCommHelper.getNode(gw_id);
						FileLogger.log("AddDeviceActivity", "firmware localVersion:" + Integer.toHexString(tmp_gwCp.version) + ",netVersion:" + Integer.toHexString(gateway.version));
						// Example: NewGwVersion 0x52 and a reply still at 0x51 mean the gateway is
						// not updated yet, so checkFirmwareVersion retries.
						if (gateway.version != NewGwVersion) {
							checkFirmwareVersion();
						} else {
							if (mSettingLayout != null) {
								SettingLayout.Item setting_linearlayout = mSettingLayout.getItem(R.string.firmware_version);
								setting_linearlayout.value = Integer.toHexString(gateway.version & 0xFF);
								mSettingLayout.refreshItem(setting_linearlayout);
							}
							tmp_gwCp.version = gateway.version;
							mCommHelper.setGwCp(gw_id, tmp_gwCp);
							mCurOperaState = 0;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this, R.string.update_success, Toast.LENGTH_LONG).show();
						}
					}
				} else if (result == 14) {
					FileLogger.log("AddDeviceActivity", "EditGw, user offline");

					mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
					mCommHelper.delayedRefresh(1500);
				} else {
					if (SubCmd == 4 && mCurOperaState == 1) {
						checkFirmwareVersion();
					}
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
				}
				IsOnUiThread = false;
			}
		});
	}

	/**
	 * Reply to device record edits. On success (0 or 7), sub commands 1/7 complete an add and 3/9
	 * a delete. 2/8 end either an infrared add (status 9) or a property edit applied from
	 * mTmpNvCp. Result 9 is handled like a completed delete, 14 reloads the account keys, and 19,
	 * -1 and 63 report offline, timeout and low firmware. Other results show a failure message
	 * chosen by sub command.
	 */
	@Override
	public void HandleEditNv(final short result, final byte SubCmd, final NvControlPoint nvcp) {
		FileLogger.log("AddDeviceActivity", "HandleEditNv, result:" + result + ",SubCmd:" + SubCmd);
		Runnable cmd = null;
		if (result == 0 || 7 == result) {
			if (SubCmd == 1 || SubCmd == 7) {
				if (mNvCpBaseInfo == null) {
					FileLogger.log("AddDeviceActivity", "Data is clean");
					return;
				}

				FileLogger.log("AddDeviceActivity", "add NvCp success, GwId:" + mTmpNvCp.gwId + ",NvId:" + (mTmpNvCp.nvId & 0xFF));
				// A negative result from addNvCp shows error_nv_over instead of adding the row.
				if (mCommHelper.addNvCp(mTmpNvCp) >= 0) {
					mCommHelper.pendingReply = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							// Learnable or generated devices continue in the same dialog on the
							// operation panel. Other devices are finished with status 11, and all
							// add dialogs close.
							if ((mNvCpBaseInfo.flags & (0x80)) != 0 || (mNvCpBaseInfo.flags & (0x100)) != 0) {
								if (mLayoutName != null && mLayoutOpera != null) {
									mLayoutName.setVisibility(View.GONE);
									mLayoutOpera.setVisibility(View.VISIBLE);
									ViewParent viewParent = mLayoutOpera.getParent();
									if (viewParent instanceof ScrollView) {
										((ScrollView) viewParent).setVisibility(View.VISIBLE);
									}
								}
							} else {
								mOperaAddStatus = 11;
								if (mDeviceTypeDialog != null) {
									mDeviceTypeDialog.dismiss();
								}
								if (mCharSortDialog != null) {
									mCharSortDialog.dismiss();
								}
								if (mAddDeviceDialog != null) {
									mAddDeviceDialog.dismiss();
								}
							}

							if (mTmpNvCp != null) {
								// The new row shows the off image for its type and, if no code is
								// stored yet, the relearn hint.
								String name = mCommHelper.getLightName(mTmpNvCp.nvType, (byte) 0);
								String nvmachine = "";
								if (!mCommHelper.isNvWritable(mTmpNvCp.gwId, mTmpNvCp.nvId)) {
									nvmachine = getResources().getString(R.string.empty_code_relearn);
								}
								String cp_name = CommonUtils.fromNullTerminated(mTmpNvCp.location)
										+ ":" + CommonUtils.fromNullTerminated(mTmpNvCp.name);
								DeviceItem item_1 = new DeviceItem(mTmpNvCp.nvId, name, cp_name, nvmachine, getResources().getColor(R.color.orange), false);
								mDeviceAdapter.addItem(item_1);
								mTmpNvCp = null;
							}

							IsOnUiThread = false;
						}
					});

					// For learnable or generated devices mIndex restarts at 0 for the first key.
					if ((mNvCpBaseInfo.flags & (0x80)) != 0 || (mNvCpBaseInfo.flags & (0x100)) != 0) {
						if (mSelectAbTypeList.size() > 0) {
							mIndex = 0;
							// flag 0x100: ask the gateway to generate the code for the new device
							if ((mNvCpBaseInfo.flags & (0x100)) != 0) {
								mOperaAddStatus = 3;
								long nv_data = 0;
								long codeType = 0;
								if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
									codeType = 1;
								} else {
									nv_data = mSelectAbTypeList.get(mIndex).min;
								}
								ProgressDialogHelper.getInstance(this).showMessage("");
								mCommHelper.sendChannelCommand(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) codeType, nv_data, mNvCpBaseInfo.subPp);
								FileLogger.log("AddDeviceActivity", "start to genera rf code,GwId:" + mNvCpBaseInfo.gwId + ",NvId:" + mNvCpBaseInfo.nvId + ",CodeType:" + mNvCpBaseInfo.subPp + ",nv_data:0x" + Long.toHexString(nv_data));
							}
						}
					}
					return;
				} else {
					cmd = new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							Toast.makeText(AddDeviceActivity.this, R.string.error_nv_over, Toast.LENGTH_SHORT).show();
							IsOnUiThread = false;
						}
					};
				}
			} else if (SubCmd == 3 || SubCmd == 9) {
				// The row and cache entry removed are those at mSelectIndex, the row whose menu
				// sent the delete.
				int index = mCommHelper.indexOfNvItem(mGwId, (short) mDeviceAdapter.getItem(mSelectIndex).id);
				if (!mCommHelper.removeNvControl(index)) return;
				mCommHelper.pendingReply = true;
				cmd = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						mDeviceAdapter.removeItem(mSelectIndex);
						mSelectIndex = -1;
						ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
						Toast.makeText(AddDeviceActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();

						IsOnUiThread = false;
					}
				};

			} else if (SubCmd == 2 || SubCmd == 8) {
				if (mOperaAddStatus == 9) {
					if (mTmpNvCp != null) {
						mCommHelper.addNvCp(mTmpNvCp);
						mTmpNvCp = null;
					}
					cmd = new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this, R.string.add_success, Toast.LENGTH_LONG).show();
							if (mAddDeviceDialog != null) {
								mAddDeviceDialog.dismiss();
								mAddDeviceDialog = null;
							}
							if (mDeviceTypeDialog != null) {
								mDeviceTypeDialog.dismiss();
								mDeviceTypeDialog = null;
							}
							clearData();
							IsOnUiThread = false;
						}
					};
				} else {
					// The edit is written into the cache before the UI runnable runs. The optional
					// rows for volume, unit ids and trigger are refreshed only when the page has
					// them.
					if (mTmpNvCp == null) return;
					mCommHelper.pendingReply = true;
					DeviceItem item_1 = mDeviceAdapter.getItem(mSelectIndex);
					int index = mCommHelper.indexOfNvItem(mGwId, (short) item_1.id);
					mCommHelper.setNvAt(index, mTmpNvCp);

					cmd = new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							if (mSettingLayout != null) {
								SettingLayout.Item setting_linearlayout = mSettingLayout.getItem(R.string.device_name);
								setting_linearlayout.value = CommonUtils.fromNullTerminated(mTmpNvCp.name);
								mSettingLayout.refreshItem(setting_linearlayout);

								setting_linearlayout = mSettingLayout.getItem(R.string.room_name);
								setting_linearlayout.value = CommonUtils.fromNullTerminated(mTmpNvCp.location);
								mSettingLayout.refreshItem(setting_linearlayout);

								// bit 25 set means the device is hidden on the UI
								int hide_val = (int) ((mTmpNvCp.flags & (1L << 25)) != 0 ? 0 : 1);
								setting_linearlayout = mSettingLayout.getItem(R.string.show_on_ui);
								setting_linearlayout.value = hide_val != 0 ? getResources().getString(R.string.yes) : getResources().getString(R.string.no);
								mSettingLayout.refreshItem(setting_linearlayout);

								setting_linearlayout = mSettingLayout.getItem(R.string.volume_step_length);
								if (setting_linearlayout != null) {
									// (0xf << 27) is the volume field, shown plus 1 as on the
									// property page.
									long val = ((mTmpNvCp.flags & (0xfL << 27)) >> 27) + 1;
									setting_linearlayout.value = val + "";
									mSettingLayout.refreshItem(setting_linearlayout);
								}

								setting_linearlayout = mSettingLayout.getItem(R.string.outdoor_unit_id);
								if (setting_linearlayout != null) {
									long val = (mTmpNvCp.flags & (0xffL << 40)) >> 40;
									setting_linearlayout.value = val + "";
									mSettingLayout.refreshItem(setting_linearlayout);
								}

								setting_linearlayout = mSettingLayout.getItem(R.string.indoor_unit_id);
								if (setting_linearlayout != null) {
									long val = (mTmpNvCp.flags & (0xffL << 48)) >> 48;
									setting_linearlayout.value = val + "";
									mSettingLayout.refreshItem(setting_linearlayout);
								}

								setting_linearlayout = mSettingLayout.getItem(R.string.alarm_trigger);
								if (setting_linearlayout != null) {
									boolean trigger = (mTmpNvCp.flags & (1L << 16)) != 0;
									setting_linearlayout.value = trigger ? getResources().getString(R.string.result_leave_alarm)
											: getResources().getString(R.string.result_all_alarm);
									mSettingLayout.refreshItem(setting_linearlayout);
								}

							}

							String cp_name = CommonUtils.fromNullTerminated(mTmpNvCp.location)
									+ ":" + CommonUtils.fromNullTerminated(mTmpNvCp.name);
							mDeviceAdapter.setItemName(mSelectIndex, cp_name);
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();

							IsOnUiThread = false;
						}
					};
				}
			} else {
				return;
			}

		} else if (14 == result) {
			FileLogger.log("AddDeviceActivity", "EditNv, user offline");
			mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
			return;
		} else if (9 == result) {
			// Result 9 also removes the device, in the same way as a successful delete.
			int index = mCommHelper.indexOfNvItem(mGwId, (short) mDeviceAdapter.getItem(mSelectIndex).id);
			if (!mCommHelper.removeNvControl(index)) return;
			mCommHelper.pendingReply = true;
			cmd = new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					mDeviceAdapter.removeItem(mSelectIndex);
					mSelectIndex = -1;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			};
		} else if (19 == result) {
			cmd = new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			};
		} else if (63 == result) {
			ProgressDialogHelper.getInstance(this).dismiss();
			Toast.makeText(this, R.string.firmware_low, Toast.LENGTH_SHORT).show();
			return;
		} else if (-1 == result) {

			cmd = new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, R.string.cmd_timeout, Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			};
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					String error = "";
					if (SubCmd == 1 || SubCmd == 7) {
						error = getResources().getString(R.string.add_failed) + ":" + result;
					} else if (SubCmd == 3 || SubCmd == 9) {
						error = getResources().getString(R.string.del_failed) + ":" + result;
					} else if (SubCmd == 2 || SubCmd == 8) {
						if (mOperaAddStatus == 9) {
							error = getResources().getString(R.string.add_failed) + ":" + result;
						} else {
							error = getResources().getString(R.string.edit_failure) + ":" + result;
						}
					} else {
						error = mCommHelper.getErrorMessage(result);
					}
					Toast.makeText(AddDeviceActivity.this, error, Toast.LENGTH_SHORT).show();
					mSelectIndex = -1;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					IsOnUiThread = false;
				}
			});
			return;
		}
		runOnUiThread(cmd);
	}

  /**
   * Reply to saving or clearing a code. A clear (3/9) marks the row as needing relearn and drops
   * its pending edit. A save (1, 7, 0, 2, 8) stores mTmpNvPara locally; for learn devices without
   * flag 0x100 it also stops learning for the current key and reports success, warning if the code
   * duplicates another. 14 reloads the account keys, and other failures report by sub command.
   */
  @Override
  public void HandleEditNvPara(short result, byte SubCmd, ExtendedPacket NvPara) {
    FileLogger.log("AddDeviceActivity", "HandleEditNvPara,result:" + result + ",SubCmd:" + SubCmd);
    if (result != 0 && result != 7) {
      if (result == 14) {
        FileLogger.log("AddDeviceActivity", "EditNvPara, user offline");
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mCommHelper.delayedRefresh(1500);
      } else {
        FileLogger.log("AddDeviceActivity", "Add or del NvPara failed");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            IsOnUiThread = true;
            Toast mToast;
            if (SubCmd == 1 || SubCmd == 7) {
              String content = getResources().getString(R.string.code);
              mToast = Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_fail, content) + ":" + result, Toast.LENGTH_SHORT);
            } else {
              mToast = Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.send_failed) + ":" + result, Toast.LENGTH_SHORT);
            }
            mToast.show();
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
            IsOnUiThread = false;
          }
        });

      }
    } else {
      Runnable runnable;
      if (SubCmd == 3 || SubCmd == 9) {
        runnable = new Runnable() {
          @Override
          public void run() {
            IsOnUiThread = true;
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
            Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.clear_success), Toast.LENGTH_SHORT).show();
            int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
            mCommHelper.removePendingEdit(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId); // the device's codes are gone here too
            if (position >= 0 && position < mDeviceAdapter.getItemCount()) {
              mDeviceAdapter.setItemInfoAndColor(position, getResources().getString(R.string.empty_code_relearn), getResources().getColor(R.color.orange));
            }
            IsOnUiThread = false;
          }
        };

      } else if (SubCmd == 1 || SubCmd == 7 || SubCmd == 0
          || SubCmd == 2 || SubCmd == 8) {
        if (mNvCpBaseInfo == null) {
          FileLogger.log("AddDeviceActivity", "Data is clean");
          return;
        }
        if (DEBUG) {
          StringBuffer RfCode = new StringBuffer("0x" + Integer.toHexString(mTmpNvPara.body.data[0] & 0xff));
          for (int i = 1; i < mTmpNvPara.size; i++) {
            RfCode.append(",0x" + Integer.toHexString(mTmpNvPara.body.data[i] & 0xff));
          }
          FileLogger.log("AddDeviceActivity", "HandleEditNvPara,GwId:" + mTmpNvPara.gwId + ",NvId:" + mTmpNvPara.nvId + ",CdType:" + mTmpNvPara.cdType
              + ",NvData:" + mTmpNvPara.nvData + ",CodeType:" + mTmpNvPara.body.length + ",Code:" + RfCode.toString());
        }
        //建立码代表的实体对象
        if (mCommHelper.addNvPara(mTmpNvPara) < 0) {//保存码型
          runnable = new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              FileLogger.log("AddDeviceActivity", "Add NvPara to local failed, over");
              ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
              Toast.makeText(AddDeviceActivity.this, R.string.error_nvpara_over, Toast.LENGTH_SHORT).show();
              IsOnUiThread = false;
            }
          };
        } else {
          // Generated-code devices (0x100) and devices without the learn flag end here after the
          // local save.
          if ((mNvCpBaseInfo.flags & 0x100L) != 0 || (mNvCpBaseInfo.flags & 0x80L) == 0) {
            return;
          }

          long nvData = 0;
          int addState = 0;
          // With bit 10 set, addState is 1 and nvData stays 0. Otherwise nvData is the learned
          // code for devType 51, or the min of the current sub-device.
          if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
            addState = 1;
          } else {
            if (mNvCpBaseInfo.subPp == 51) {
              nvData = mTmpNvData;
            } else {
              nvData = mSelectAbTypeList.get(mIndex).min;
            }
          }
          // The last argument -1 stops learning for this key, as in the learn dialog.
          mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) addState, nvData, (short) -1);

          runnable = new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
              Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_success, getResources().getString(R.string.code)), Toast.LENGTH_SHORT).show();
              int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
              if (position >= 0 && position < mDeviceAdapter.getItemCount()) {
                mDeviceAdapter.setItemInfoAndColor(position, "", getResources().getColor(R.color.orange));
              }
              IsOnUiThread = false;

              // isDuplicateEntry is checked after the row update, on the UI thread.
              if (mCommHelper.isDuplicateEntry(mTmpNvPara)) {
                showCheckOkDialog(R.string.reminder, R.string.rf_code_double_hint);
              }
            }
          };
        }
      } else {
        return;
      }
      runOnUiThread(runnable);
    }

  }

  /**
   * Reply to the upgrade start. Success shows the updating message. When a gateway is recorded, it
   * also sets the retry budget to 15 and requests the licence code with argument 1 after 30
   * seconds; HandleGetGwLicCode continues from there. Failure leaves the upgrade state.
   */
  @Override
  public void HandleFirmwareUpdateResult(short result) {
    FileLogger.log("AddDeviceActivity", "HandleFirmwareUpdateResult:" + result);
    if (result == 0) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage(R.string.updating_firmware);
          if (mTmpGwCp != null) {
            mUpdateFirmwareTimeOut = 15;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                mCommHelper.getGwLicCode(mTmpGwCp.gwId, (byte) 0x1);
              }
            }, 1000 * 30);
          }
          IsOnUiThread = false;
        }
      });
    } else {
      mCurOperaState = 0;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
          Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.update_failed) + ":" + result, Toast.LENGTH_LONG).show();
          IsOnUiThread = false;
        }
      });
    }
  }

  /**
   * Reply carrying a code generated by the gateway (sub command 6). With bit 10, one code serves
   * the whole device: it is saved, and status 6 lets the custom dialog move on to pairing.
   * Otherwise each key gets its own code. After each save mIndex advances and the next key's min
   * is requested with status 3, until all keys are done and the status becomes 11. Example: three
   * keys take three replies, and the third sets status 11.
   */
  @Override
  public void HandleGeneraParaContent(short result, byte SubCmd, ExtendedPacket NvPara) {
    FileLogger.log("AddDeviceActivity", "HandleGeneraParaContent, result:" + result + ",SubCmd:" + SubCmd + ",ParaSize:" + NvPara.size + ",CodeType:" + NvPara.body.length);
    if (DEBUG && NvPara != null) {
      StringBuffer RfCode = new StringBuffer("0x" + Integer.toHexString(NvPara.body.data[0] & 0xff));
      for (int i = 1; i < NvPara.size; i++) {
        RfCode.append(",0x" + Integer.toHexString(NvPara.body.data[i] & 0xff));
      }
      FileLogger.log("AddDeviceActivity", "RfCode:" + RfCode.toString());
    }
    if (result == 0) {
      if (SubCmd == 6) {
        mTmpNvPara = NvPara;
        if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
          mOperaAddStatus = 6;
          FileLogger.log("AddDeviceActivity", "CustomCode,Size:" + mSelectAbTypeList.size());
          //建立码代表的实体对象
          if (mCommHelper.addNvPara(mTmpNvPara) < 0) {//保存码型
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                IsOnUiThread = true;
                String content = getResources().getString(R.string.code);
                Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_fail, content), Toast.LENGTH_SHORT).show();
                IsOnUiThread = false;
              }
            });
          }
          //设备字符刷新为空
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
              mDeviceAdapter.setItemInfoAndColor(position, "", getResources().getColor(R.color.orange));
              ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();

              IsOnUiThread = false;
            }
          });
        } else {
          if (mCommHelper.addNvPara(mTmpNvPara) < 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                IsOnUiThread = true;
                String content = getResources().getString(R.string.code);
                Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_fail, content), Toast.LENGTH_SHORT).show();
                IsOnUiThread = false;
              }
            });
          }
          mIndex++;
          if (mIndex < mSelectAbTypeList.size()) {
            byte type;
            if (mNvCpBaseInfo == null) {
              FileLogger.log("AddDeviceActivity", "Data is clean");
              return;
            } else {
              type = (byte) mNvCpBaseInfo.subPp;
              mOperaAddStatus = 3;
              mCommHelper.sendChannelCommand(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) 0, mSelectAbTypeList.get(mIndex).min, type);
            }
          } else {
            FileLogger.log("AddDeviceActivity", "CustomCode,Size:" + mSelectAbTypeList.size());
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                if (mDeviceAdapter != null) {
                  int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
                  if (position >= 0 && position < mDeviceAdapter.getItemCount()) {
                    mDeviceAdapter.setItemInfoAndColor(position, "", getResources().getColor(R.color.orange));
                  }
                }
                IsOnUiThread = false;
              }
            });
            mOperaAddStatus = 11;
          }
        }
      }
    } else if (result == 14) {
      FileLogger.log("AddDeviceActivity", "GeneraParaContent, user offline");
      mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
      mCommHelper.delayedRefresh(1500);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          FileLogger.log("AddDeviceActivity", "CustomCode,Size:" + mSelectAbTypeList.size());
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
          Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.req_rfcode_failed) + ":" + result, Toast.LENGTH_SHORT).show();
          IsOnUiThread = false;
        }
      });
    }
  }

  /**
   * Matters only during an upgrade (mCurOperaState 1). On success it waits 10 seconds and then
   * sends sendIntCommand; HandleEditGwResult checks the SubCmd 4 replies for the version. On
   * failure it repeats the licence request every 10 seconds while the budget lasts, then reports
   * failure. Outside an upgrade a failure does nothing.
   */
  @Override
  public void HandleGetGwLicCode(short result, int GwId, short Lic_code) {
    FileLogger.log("AddDeviceActivity", "HandleGetGwLicCode, result:" + result + ",GwId:" + GwId + ",Lic_code:" + Lic_code);
    Runnable runnable;
    if (result == 0) {
      runnable = new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          if (mCurOperaState == 1) {
            FileLogger.log("AddDeviceActivity", "Update firmware over, check whether the firmware has been updated successful");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                FileLogger.log("AddDeviceActivity", "Update firmware over _1  " + mCurOperaState);
                mCommHelper.sendIntCommand(GwId);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage(R.string.check_firmware_updated);
              }
            }, 10000);
          }
          IsOnUiThread = false;
        }
      };

    } else {
      if (mCurOperaState == 1) {
        if (mUpdateFirmwareTimeOut > 0) {
          FileLogger.log("AddDeviceActivity", "Update firmware timeout, check later");
          mUpdateFirmwareTimeOut--;
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              mCommHelper.getGwLicCode(GwId, (byte) 0x1);
            }
          }, 10000);
          return;
        }
        FileLogger.log("AddDeviceActivity", "Update firmware timeout, failed");
        mUpdateFirmwareTimeOut = 0;
        mCurOperaState = 0;
        runnable = new Runnable() {
          @Override
          public void run() {
            IsOnUiThread = true;
            Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.update_failed) + "!!", Toast.LENGTH_LONG).show();
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
            IsOnUiThread = false;
          }
        };
      } else {
        return;
      }

    }
    runOnUiThread(runnable);
  }

  /**
   * Receives the id assigned to the new device. It builds the record from mNvCpBaseInfo and the
   * selected field defs, looks up its alarm id and sends the add with op 7 (flag 0x40) or 1,
   * setting status 9. An alarm id of -1 stops the flow with an error toast.
   */
  @Override
  public void HandleGetNewNvId(short result, short nvId) {
    FileLogger.log("AddDeviceActivity", "HandleGetNewNvId:" + nvId + ",result:" + result);
    if (mNvCpBaseInfo == null) {
      FileLogger.log("AddDeviceActivity", "Data is clean");
      return;
    }
    if (result == 0) {
      if (mNvCpBaseInfo != null) {
        mNvCpBaseInfo.nvId = nvId;
        FileLogger.log("AddDeviceActivity", "Success get NvId,OperaStatus:" + mOperaAddStatus);
        FileLogger.log("AddDeviceActivity", "HandleGetNewNvId:" + mNvCpBaseInfo.flags);
        mTmpNvCp = mCommHelper.buildNvCp(mNvCpBaseInfo, (byte) 0, mSelectAbTypeList);
        short NvEntryId = mCommHelper.findAlarmId(mTmpNvCp.nvType, mTmpNvCp.subType);
        if (NvEntryId == -1) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              FileLogger.log("AddDeviceActivity", "error_data_2");
              Toast.makeText(AddDeviceActivity.this, R.string.error_data, Toast.LENGTH_LONG).show();
              IsOnUiThread = false;
            }
          });
        } else {
          if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
            mCommHelper.editNv((byte) 7, NvEntryId, mTmpNvCp);
          } else {
            mCommHelper.editNv((byte) 1, NvEntryId, mTmpNvCp);
          }
          mOperaAddStatus = 9;
        }
      }
    } else if (result == 14) {
      FileLogger.log("AddDeviceActivity", "GetNewUserId, user offline");
      mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
      mCommHelper.delayedRefresh(1500);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.retry_later) + ":" + result, Toast.LENGTH_SHORT).show();
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
          IsOnUiThread = false;
        }
      });
    }
  }

  /**
   * Shows a text message from the gateway, read up to its first zero byte with the platform
   * charset. Type 1 appends add_success; other types are prefixed with the type number. Example:
   * type 3 with the bytes "abc" followed by 0 shows "3 abc".
   */
  @Override
  public void HandleGwRpInfo(short InfoType, byte[] GwInfo) {
    String info = "";
    int len = 0;
    for (byte b : GwInfo) {
      if (b == 0) {
        break;
      }
      len++;
    }
    switch (InfoType) {
      case 1:
        info = new String(GwInfo, 0, len) + " " + getString(R.string.add_success);
        break;
      default:
        info = InfoType + " " + new String(GwInfo, 0, len);
        break;
    }
    FileLogger.log("AddDeviceActivity", "HandleGwRpInfo, info_type:" + InfoType + info);
    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
  }

    /**
     * Ends the add session. The sub type, type and key lists are emptied and dropped, the pending
     * records are cleared, mIndex becomes -1 and the status 0. The panel and most learn-row
     * references are released. Handlers that later find mNvCpBaseInfo null log and return.
     */
    public void clearData() {
        if (mSelectSubTypeList != null)
            mSelectSubTypeList.clear();
        mSelectSubTypeList = null;
        if (mSelectNvTypeList != null)
            mSelectNvTypeList.clear();
        mSelectNvTypeList = null;
        if (mSelectAbTypeList != null)
            mSelectAbTypeList.clear();
        mSelectAbTypeList = null;
        mTmpNvPara = null;
        mNvCpBaseInfo = null;
        mTmpNvCp = null;
        mIndex = -1;
        mOperaAddStatus = 0;

        mLayoutLearn = null;
        mLayoutOpera = null;
        mLayoutName = null;
        mLayout_0 = null;
        mLayout_2 = null;
        mLayout_1 = null;
        mButton_0 = null;
        mButton_2 = null;
        mButton_1 = null;
    }

    /**
     * Writes a learn result label on the key's button, on the UI thread. Code 51 leaves the
     * buttons alone. One key, or a single-key subPp, uses button 1; two keys map mIndex 0 and 1 to
     * buttons 0 and 2; three keys map directly. textResId 0 does nothing.
     */
    public void dispLearnState(final int textResId, final short learnState) {
        if (textResId == 0) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                try {
                    if (learnState != 51) {
                        // single-key devices show their learn state on the middle button
                        if ((mSelectAbTypeList.size() == 1) || NvTypeChecker.isSingleKeyType(mNvCpBaseInfo.subPp)) {
                            mButton_1.setText(textResId);
                        } else if (mSelectAbTypeList.size() == 2) {
                            if (mIndex == 0)
                                mButton_0.setText(textResId);
                            else if (mIndex == 1)
                                mButton_2.setText(textResId);
                        } else if (mSelectAbTypeList.size() == 3) {
                            if (mIndex == 0)
                                mButton_0.setText(textResId);
                            else if (mIndex == 1)
                                mButton_1.setText(textResId);
                            else if (mIndex == 2)
                                mButton_2.setText(textResId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Reply to lock bind (sub 1) and unbind (sub 2). A successful bind shows mLockRandom as a
     * six-digit check code in a dialog that cannot be cancelled, and confirming resets it. A
     * successful unbind marks the row unbind and clears bits 16..23 of the lock's state. Bind
     * failure 65 shows already_bind, clears the row info and resets bits 17..23 while keeping bit
     * 16.
     */
    @Override
    public void HandleLockBind(final short rpCode, final byte subCmd) {
        FileLogger.log("AddDeviceActivity", "HandleLockBind:" + rpCode + ",SubCmd:" + subCmd);

        if (rpCode == 0) {
            Runnable task = null;

            switch (subCmd) {
                case 1:
                    task = new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            // Example: 4217 shows as 004217.
                            String checkCode = String.format("%06d", mLockRandom);
                            if (mDialogView == null) {
                                mDialogView = new DialogView();
                                mDialogView.setCancelable(false);
                                mDialogView.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {

                                    @Override
                                    public void onClick2(View view) {
                                        mDialogView.dismiss();
                                        mDialogView = null;
                                        mLockRandom = 0;
                                    }
                                }, null, null);
                                mDialogView.setTitle(getResources().getString(R.string.alert), 20);
                            }
                            mDialogView.setContent(getResources().getString(R.string.lock_input_checkcode, checkCode.toString()), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();

                            IsOnUiThread = false;
                        }
                    };
                    break;

                case 2:
                    task = new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            if ((mDeviceAdapter != null) && (mSelectIndex >= 0) && (mSelectIndex < mDeviceAdapter.getItemCount())) {
                                mDeviceAdapter.setItemInfoAndColor(mSelectIndex, getResources().getString(R.string.unbind), getResources().getColor(R.color.orange));
                                short nodeId = (short) mDeviceAdapter.getItem(mSelectIndex).id;
                                int itemIndex = mCommHelper.indexOfNvItem(mGwId, nodeId);
                                if (itemIndex != -1)
                                    mCommHelper.nvStates.get(itemIndex).value &= ~0xff0000L;
                            }
                            mSelectIndex = -1;
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                            Toast.makeText(AddDeviceActivity.this, R.string.remove_bind_success, Toast.LENGTH_LONG).show();
                            IsOnUiThread = false;
                        }
                    };
                    break;
            }
            if (task != null)
                runOnUiThread(task);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast toast = null;
                    if (subCmd == 1) {
                        if (rpCode == 65) {
                            toast = Toast.makeText(AddDeviceActivity.this, R.string.already_bind, Toast.LENGTH_SHORT);
                            if ((mDeviceAdapter != null) && (mSelectIndex >= 0) && (mSelectIndex < mDeviceAdapter.getItemCount())) {
                                mDeviceAdapter.setItemInfoAndColor(mSelectIndex, "", getResources().getColor(R.color.orange));
                                short nodeId = (short) mDeviceAdapter.getItem(mSelectIndex).id;
                                int itemIndex = mCommHelper.indexOfNvItem(mGwId, nodeId);
                                // Example: a state of 0xFF0001 becomes 0x010001.
                                if (itemIndex != -1)
                                    mCommHelper.nvStates.get(itemIndex).value &= ~0xfe0000L;
                            }
                        } else {
                            toast = Toast.makeText(AddDeviceActivity.this,
                                    getResources().getString(R.string.bind_failed) + ":" + rpCode,
                                    Toast.LENGTH_SHORT);
                        }
                    } else if (subCmd == 2) {
                        toast = Toast.makeText(AddDeviceActivity.this,
                                getResources().getString(R.string.remove_bind_failed) + ":" + rpCode,
                                Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(AddDeviceActivity.this,
                                getResources().getString(R.string.unknow) + ":" + rpCode,
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Handles only subCode -127. The gwId argument carries the outcome. 0 means bound: the row
     * info is cleared, state bits 17..23 are reset and the licence code is requested again. 1
     * means failed and 2 means timed out. Other values show no dialog. Any earlier lock dialog is
     * replaced.
     */
    @Override
    public void HandleLockBindGwResult(byte subCode, short result, final byte gwId) {
        FileLogger.log("AddDeviceActivity", "HandleLockBindGwResult:" + gwId + ",SubCmd:" + subCode);

        if (subCode == -127) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    if (mDialogView != null) {
                        mDialogView.dismiss();
                        mDialogView = null;
                    }
                    mDialogView = new DialogView();
                    mDialogView.setButton(getResources().getString(R.string.exit), new DialogView.OnDialogButtonListener() {
                        @Override
                        public void onClick2(View view) {
                            mDialogView.dismiss();
                            mDialogView = null;
                        }
                    }, null, null);
                    mDialogView.setTitle(getResources().getString(R.string.alert), 20);

                    switch (gwId) {
                        case 0:
                            if ((mDeviceAdapter != null) && (mSelectIndex >= 0) && (mSelectIndex < mDeviceAdapter.getItemCount())) {
                                mDeviceAdapter.setItemInfoAndColor(mSelectIndex, "", getResources().getColor(R.color.orange));
                                short nodeId = (short) mDeviceAdapter.getItem(mSelectIndex).id;
                                int itemIndex = mCommHelper.indexOfNvItem(mGwId, nodeId);
                                if (itemIndex != -1)
                                    mCommHelper.nvStates.get(itemIndex).value &= ~0xfe0000L;
                            }
                            mDialogView.setContent(getResources().getString(R.string.bind_success), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            mCommHelper.getGwLicCode(mGwId, (byte) 1);
                            break;
                        case 1:
                            mDialogView.setContent(getResources().getString(R.string.bind_failed), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            break;
                        case 2:
                            mDialogView.setContent(getResources().getString(R.string.timeout), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            break;
                    }
                    mSelectIndex = -1;
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Shows registration info. Callmode 64 titles it as lock info, 65 as gateway info, and other
     * values get an empty title. sessionKey, linkType, mac and ip are passed as serial number,
     * registration state, regTime and regAuthDate.
     */
    @Override
    public void HandleLockGetCtei(final short rpCode, final byte callmode, final byte[] sessionKey, final byte linkType, final int mac, final int ip) {
        FileLogger.log("AddDeviceActivity", "HandleLockGetCtei:" + rpCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                if (rpCode == 0) {
                    String title = "";
                    if (callmode == 64) {
                        title = getResources().getString(R.string.lock_ctei_info);
                    } else if (callmode == 65) {
                        title = getResources().getString(R.string.gw_ctei_info);
                    }
                    showLockCTEIDialog(title, sessionKey, linkType, mac, ip);
                } else {
                    Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.unknow) + ":" + rpCode, Toast.LENGTH_SHORT).show();
                }
                IsOnUiThread = false;
            }
        });
    }

    /**
     * A non-zero linkType opens the login dialog after the progress message is dismissed.
     */
    public void HandleLoginResult(final short linkType, boolean canGetUserLevel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                if (linkType != 0) {
                    LoginHelper.getInstance().showLoginDialog(AddDeviceActivity.this);
                }
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Reports the all-control edit: edit_success for 0, otherwise the numeric code.
     */
    @Override
    public void HandleNvFullControlSwitch(final short rpCode, byte subParaKind) {
        FileLogger.log("AddDeviceActivity", "HandleNvFullControlSwitch:" + rpCode + ", SubCmd:" + subParaKind);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                Toast toast;
                if (rpCode == 0) {
                    toast = Toast.makeText(AddDeviceActivity.this, R.string.edit_success, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(AddDeviceActivity.this,
                            getResources().getString(R.string.unknow) + ":" + rpCode,
                            Toast.LENGTH_LONG);
                }
                toast.show();
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Receives device state reports. Rows of this gateway get their image swapped to the state
     * variant. While a code is pending, a report for its device counts as a passed test: the
     * status becomes 7 and the key's button flashes.
     */
    @Override
    public void HandleRfLearnTest(ArrayList<McmdItem> mMcmdItems) {
        FileLogger.log("AddDeviceActivity", mMcmdItems == null ? "HandleRfLearnTest: _null" : "HandleRfLearnTest: " + mMcmdItems.size());
        for (int i = 0; (mMcmdItems != null) && (i < mMcmdItems.size()); i++) {
            // Reports for other gateways are skipped.
            if (mGwId != mMcmdItems.get(i).gwId) continue;
            short nodeId = mMcmdItems.get(i).nvId;
            NvStateEnum state = mMcmdItems.get(i).info.state;
            final int itemIndex = mDeviceAdapter.indexOfId(nodeId);
            String imageName = mDeviceAdapter.getItemName(itemIndex);
            // The last character of the name encodes the state and is replaced below. For example,
            // "lamp0" becomes "lamp" and then "lamp1". A node not in the list has no name.
            if (imageName != null) imageName = imageName.substring(0, imageName.length() - 1);

            if (itemIndex != -1) {
                // the last character of the image name selects the state image
                final String newLabel = (imageName != null) ? ((state == NvStateEnum.NVSTATE_HIGHLIGHT) ? imageName + "1" : ((state == NvStateEnum.NVSTATE_ALARM) ? imageName + "2" : imageName + "0")) : imageName;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.setItemImage(itemIndex, newLabel);
                    }
                });
            }
        }

        // The test check runs only while a learned parameter is pending. It matches nvId
        // against each item's nvId.
        if (mTmpNvPara == null) return;
        for (int i = 0; (mMcmdItems != null) && (i < mMcmdItems.size()); i++) {
            if ((mTmpNvPara != null) && (mTmpNvPara.nvId == mMcmdItems.get(i).nvId)) {
                mOperaAddStatus = 7;
                dispTestSuccess();
            }
        }
    }

    /**
     * Reports failures only. 14 also reloads the account keys before asking to retry later.
     */
    @Override
    public void HandleSendRfCode(final short rpCode, int nvId) {
        FileLogger.log("AddDeviceActivity", "HandleSendRfCode:" + rpCode + ",OperaStatus:" + mOperaAddStatus);
        if (rpCode != 0) {
            switch (rpCode) {
                case 14: {
                    FileLogger.log("AddDeviceActivity", "SendRfCode, user offline");
                    mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            Toast.makeText(AddDeviceActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
                            IsOnUiThread = false;
                        }
                    });
                    break;
                }
                default:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            Toast.makeText(AddDeviceActivity.this,
                                    getResources().getString(R.string.send_failed) + ":" + rpCode,
                                    Toast.LENGTH_SHORT).show();
                            IsOnUiThread = false;
                        }
                    });
                    break;

            }
        }
    }

    /**
     * Tap on a device icon; the view's tag holds the device id, and only devices with flag bit 2
     * (value 4) react. Type 5 alternates the low byte between 3 and 2. Types 12 and 15..19 always
     * send 1. Types 14 and 26 send 1 plus the state bits only when the low byte is 0, and 0
     * otherwise. Other types toggle bit 0; example: 0x0101 becomes 0x0100.
     */
    public void IconBtnOnClick(View view) {
        int nodeId = (Integer) view.getTag();

        int itemIndex = mCommHelper.indexOfNvItem(mGwId, (short) nodeId);
        NvControlPoint tmpNcp = mCommHelper.findNvItem(mGwId, (short) nodeId);

        if (tmpNcp != null) {
            if ((tmpNcp.flags & 4L) > 0) {
                SoundVibrator.getInstance(AddDeviceActivity.this).playSound("switch_2.wav");
                if (tmpNcp.nvType == 5) {
                    long wValue = mCommHelper.nvStates.get(itemIndex).value;
                    if ((wValue & 0xFF) != 3)
                        wValue = (wValue & ~0xFF) | 3;
                    else
                        wValue = (wValue & ~0xFF) | 2;
                    mCommHelper.handleNodeClicked(mGwId, (short) nodeId, wValue);
                } else {
                    long wValue = mCommHelper.nvStates.get(itemIndex).value;
                    long newValue = 0;
                    if ((tmpNcp.nvType != 15) && (tmpNcp.nvType != 16)
                            && (tmpNcp.nvType != 17) && (tmpNcp.nvType != 18)
                            && (tmpNcp.nvType != 19) && (tmpNcp.nvType != 12)) {
                        if ((tmpNcp.nvType == 14) || (tmpNcp.nvType == 26)) {
                            if ((wValue & 0xFF) == 0) {
                                newValue = 1 | mCommHelper.nvStates.get(itemIndex).bits;
                            }
                        } else {
                            newValue = wValue ^ 1;
                        }
                    } else {
                        newValue = 1;
                    }
                    mCommHelper.handleNodeClicked(mGwId, (short) nodeId, newValue);
                }
            }
            CommonUtils.fromNullTerminated(tmpNcp.name);
        }
    }

    public List<ContactItem> getDispList(short subKind, ArrayList<HashBlock> subTypeList) {
        // Row order follows subTypeList, which showCharSortDialiog relies on when it indexes
        // mSelectSubTypeList by a row's original position.
        List<ContactItem> list = new ArrayList<ContactItem>();
        for (int i = 0; i < subTypeList.size(); i++) {
            // The key comes from name and the value from hint, both read up to their
            // first null byte.
            String key = CommonUtils.fromNullTerminated(subTypeList.get(i).name);
            String value = CommonUtils.fromNullTerminated(subTypeList.get(i).hint);
            list.add(new ContactItem(key, value));
        }
        return list;
    }

    /**
     * Registers this activity with CommHelper again, in admin mode, before it reads the result.
     * For request 4 (InfraredView) the type grid closes and the session ends. Result 1 adds a row
     * for the device named by the GwId and NvId extras, with the relearn hint if it has no code.
     */
    @Override
    protected void onActivityResult(int requestcode,
                                    int resultCode, Intent intent) {
        super.onActivityResult(requestcode, resultCode, intent);
        FileLogger.log("AddDeviceActivity", "onActivityResult, requestCode:" + requestcode);

        mCommHelper = CommHelper.getInstance();
        mCommHelper.setRfListener(this);
        mCommHelper.setMode(CommHelper.INTERFACE_ADMIN);
        if(requestcode == 4) {
            if (mDeviceTypeDialog != null) {
                mDeviceTypeDialog.dismiss();
                mDeviceTypeDialog =  null;
            }
            mNvCpBaseInfo = null;
           	if(resultCode == 1) {
           		int gwId = intent.getIntExtra("GwId",  0);
           		short nvId = intent.getShortExtra("NvId", (short)0);
           		NvControlPoint nvEntry = mCommHelper.findNvItem(gwId, nvId) ;
           		if(nvEntry != null) {
           			String name =  mCommHelper.getLightName(nvEntry.nvType,(byte)0);
    	            String status = "";
    	            boolean isWriteable = mCommHelper.isNvWritable(nvEntry.gwId, nvEntry.nvId);
    	            if(!isWriteable) {
    	            	status = getResources().getString(R.string.empty_code_relearn);           	
                    }
    	            String  appCodeLong = CommonUtils.fromNullTerminated(nvEntry.location);
    	            String lightDte = appCodeLong + ":"+ CommonUtils.fromNullTerminated(nvEntry.name);
    	            DeviceItem dvItem = new DeviceItem(nvId,name,
    	            		lightDte,status,getResources().getColor(R.color.orange),false);
    	            mDeviceAdapter.addItem(dvItem);
           		}
           		
            }
        }

    }

    /**
     * Back returns result 0 with DATA_RESULT false. Menu opens the type grid when the gateway is
     * online and the user is admin, and otherwise shows why it cannot.
     */
    @Override
    public void onClick(View v) {
        if(DEBUG)Log.d("AddDeviceActivity","onclick:" + v.getId());
        switch (v.getId()) {
            case R.id.goback: {
            	Intent data = new Intent();
            	data.putExtra("DATA_RESULT", false);
            	setResult(0, data);
                finish();
                break;
            }
            case R.id.menu:
                short index = mCommHelper.indexOfGateway(mGwId);
                GatewayState state = mCommHelper.gatewayStates.get(index);
                if (state != null && state.online == true) {
                    if(mPermission == 0) {
                        mSelectNvTypeList =  mCommHelper.getGwTypes(mGwId, true);
                        if(DEBUG)Log.d("AddDeviceActivity","chnv_ver: size:" + mSelectNvTypeList.size());
                        showTypeSelectDialog(mSelectNvTypeList);
                    }else {
                        Toast.makeText(AddDeviceActivity.this, R.string.no_admin, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(AddDeviceActivity.this, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
                }
                break;    
        }
    }

    /**
     * Sets up the device list for the gateway in GW_ID. Row 0 is the gateway with id 0xffff, and
     * after it comes each device of this gateway in nvItems order. nvStates is read at the same
     * index as nvItems. Locks show unbind when their ByteStatus state is not 1, and other devices
     * show the relearn hint when they are not writable.
     */
    @Override
    protected void   onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IsOnUiThread = false;
        ScreenUtils.setStatusBarTransparent(this, true);
        ScreenUtils.setStatusBarColor(this,R.color.translucent);
        setContentView(R.layout.refresh_recycleview_layout);
        mGwId     = getIntent().getIntExtra("GW_ID", -1);
        FileLogger.log("AddDeviceActivity", "onCreate, gw_id:" + mGwId);
       	mCommHelper = CommHelper.getInstance();  
       	mCommHelper.setRfListener(this);  
       	mCommHelper.setMode(CommHelper.INTERFACE_ADMIN);
         	
      	GatewayState gwState = mCommHelper.getGatewayStateById(mGwId);
    	if(gwState != null) {
    		mPermission = gwState.permission;
    	}else {
    		// Without a known gateway state the user is treated as non-admin.
    		mPermission = 1;
    	}
        ButterKnife.bind(this);
		/* 设置toolbar的背景颜色 */
		mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		/*调整Toolbar的高度*/
		ViewGroup.LayoutParams params = mToolBar.getLayoutParams();			
		params.height = ScreenUtils.getStatusBarHeight((Context)this)
				         +(int) getResources().getDimension(R.dimen.toolbar_hei) ;
		mToolBar.setLayoutParams(params);
		
        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(this);
        // Non-admins get no add button.
        if (mPermission != 0) {
        	mBtnMenu.setVisibility(View.GONE);
		}else {
			mBtnMenu.setBackgroundResource(R.drawable.ic_add_black);
			mBtnMenu.setOnClickListener(this);
		}
        
        mTxtViewTitle.setText(R.string.device_manage);
		short index = mCommHelper.indexOfGateway(mGwId);
        GwCp gw = mCommHelper.getNode(index);
	    ArrayList<NvControlPoint> nvTemplate = mCommHelper.nvItems;
		
	    ArrayList<DeviceItem> dvList =  new ArrayList<DeviceItem>();
	    
	    String name = getString(R.string.gateway_property);
	    String gtName = mCommHelper.getLightName((short)3,(byte)2);
	    String gwAddr = CommonUtils.fromNullTerminated(gw.name);	    	    
	    dvList.add(new DeviceItem(0xffff,gtName,
	    		gwAddr,name,
	    		   getResources().getColor(R.color.orange),false));
	    for(int i=0;i<nvTemplate.size();i++) {
	    	if(nvTemplate.get(i).gwId == mGwId) {
	    		boolean flag = false;
	    		CellValue entry = mCommHelper.nvStates.get(i);
	        	
	        	String status ="";
	    		String lightDte = "" ;
	        	if(nvTemplate.get(i).nvType == 13) {
	        		if(entry != null) {
	        			ByteStatus   cnLark = new ByteStatus() ;
	        			cnLark.setValue((int)entry.value);
	        			if(cnLark.state != 1) {
	        				status = getResources().getString(R.string.unbind);
	        			}
	        		}
	        	}else {

		            if(!mCommHelper.isNvWritable(nvTemplate.get(i).gwId, nvTemplate.get(i).nvId)) {
		            	status = getResources().getString(R.string.empty_code_relearn);
                    }
	        	}

                // a device without a reported state is shown as off
                flag = entry != null && (nvTemplate.get(i).nvType == 5
                        ?(entry.value&0xff) ==1||(entry.value&0xff) ==2
                        :(entry.value&0xff) ==1);



	            // The icon variant is 1 for on and 0 for off.
	            name =  mCommHelper.getLightName(nvTemplate.get(i).nvType, (byte)(flag?1:0));

	
	            String  appCodeLong = CommonUtils.fromNullTerminated(nvTemplate.get(i).location);
	            	lightDte = appCodeLong + ":" + CommonUtils.fromNullTerminated(nvTemplate.get(i).name);
	    	    dvList.add(new DeviceItem(nvTemplate.get(i).nvId,
	    	    		 name,
	    	    		lightDte,status,
	    	    		getResources().getColor(R.color.orange),false));
	    	}
	    }
	    mDeviceAdapter = new ButtonItemAdapter(this,true,dvList);
	    mDeviceAdapter.setShowInfo(true);
	    mDeviceAdapter.setOnItemClickListener(this);
	    mDeviceAdapter.setOnItemLongClickListener(this);
	    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
	    mRecyclerView.setLayoutManager(mLayoutManager);
	    mRecyclerView.setAdapter(mDeviceAdapter);
	    mRefreshLayout.setEnabled(false);
        String text = getString(R.string.tips_to_operate_dv);
        Toast.makeText(AddDeviceActivity.this, text,Toast.LENGTH_SHORT).show();

    }

    @Override
	public void onDestroy() {
		while(IsOnUiThread == true) {
            
        }

		super.onDestroy();

		if (mCommHelper != null) {
			mCommHelper = null;
		}
	    
	}

	/**
	 * A tap opens the property page; a long press opens the operations menu, for admins only.
	 */
	@Override
	public void onItemClick(View view, int position) {
		showNvPropertyDialog(position); 
	}

	@Override
	public void onItemLongClick(View view, int position) {
		if(mPermission!=0) {
			Toast.makeText(AddDeviceActivity.this, R.string.no_admin, Toast.LENGTH_SHORT).show();
			return ;
		}
		showOperaDialog(position); 
	}

	 /**
	  * While the list is refreshing, the back key is not consumed here. Otherwise it finishes with
	  * the same result as the back button.
	  */
	 @Override
	public boolean    onKeyDown(int keyCode, KeyEvent event) {
		 if(DEBUG)Log.d("AddDeviceActivity","onKeyDown, KeyCode:" + keyCode);
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	        if(mRefreshLayout.isRefreshing() == true) {
	        	return false;
	        }else {
	        	Intent data = new Intent();
	        	data.putExtra("DATA_RESULT", false);
	        	setResult(0, data);
	    		finish();
	    		return true;
	        }
	    }

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks the firmware on each resume while no fetch is pending, and marks the gateway row in
	 * red. The text is firmware_need_update when the page reports a newer version and
	 * gateway_property otherwise.
	 */
	@Override
	protected void onResume() {
		super.onResume();
    	short index = mCommHelper.indexOfGateway(mGwId);
    	if(index != -1) {
    		
            GwCp  gwCp = mCommHelper.gateways.get(index);
            GatewayState gwState = mCommHelper.gatewayStates.get(index);
    		if(mFirmwareUpdate == null) {
    			String url =String.format("http://updates.example/fwUpdate/esp8266/gw_%d_%d.html", 
                        (int)(gwCp.gwType&0xffff), 
                        (int)(gwCp.hardwareId&0xffff));
                if(DEBUG)Log.d("AddDeviceActivity","checkFirmwareUpdate:" + url);

                mFirmwareUpdate = new PageFetcher(url,new PageFetcher.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        int j;
                        FileLogger.log("AddDeviceActivity", "getNewVersion:" + result);
                        if(result > gwCp.version) {
                            j = mDeviceAdapter.indexOfId(0xffff);
                            if(j != -1) {
                                mDeviceAdapter.setItemInfoAndColor(j, 
                                        getResources().getString(R.string.firmware_need_update),
                                        Color.RED);
                            }
                        }else {
                            j = mDeviceAdapter.indexOfId(0xffff);
                            if(j != -1) {
                                mDeviceAdapter.setItemInfoAndColor(j, getResources().getString(R.string.gateway_property),
                                        Color.RED);
                            }
                        }
                        mFirmwareUpdate = null;
                    }
                });
                mFirmwareUpdate.start();
    		}
    		
    	}	
		
	}

	/**
	 * Flushes the log file each time the page stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FileLogger.flush();
	}

    /**
     * Security settings of the gateway at index nodeId, parsed into a Frame from its nvBlock:
     * phone numbers, alarm plans, delay, disarm password, voice, DC power and up to three relay
     * outputs. Save writes the controls back into the frame, serializes it into a copy of the
     * gateway and sends command 8. HandleEditGwResult stores the copy on success.
     */
    public void showSecurityPropetyDialog(final Activity activity, final short nodeId){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        View view = activity.getLayoutInflater().inflate(R.layout.security_property_layout, null, false);
        RelativeLayout rl_toolbar = (RelativeLayout) view.findViewById(R.id.tool_bar);
        rl_toolbar.setBackgroundColor(activity.getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = rl_toolbar.getLayoutParams();
        layoutParams.height = (int)getResources().getDimension(R.dimen.toolbar_hei)+ ScreenUtils.getStatusBarHeight(this);
        rl_toolbar.setLayoutParams(layoutParams);
        //返回按钮
        Button bt_goback = (Button) view.findViewById(R.id.goback);
        bt_goback.setBackgroundResource(R.drawable.ic_chevron_left_black);

        bt_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tv_title = (TextView) view.findViewById(R.id.title);
        tv_title.setText(R.string.security_setting);
        //保存按钮
        Button bt_save = (Button) view.findViewById(R.id.menu);
        ViewGroup.LayoutParams bt_layout = bt_save.getLayoutParams();
        bt_layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        bt_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        bt_save.setLayoutParams(bt_layout);
        bt_save.setText(R.string.save);
        bt_save.setTextColor(getResources().getColor(R.color.purple));
        bt_save.setBackgroundColor(0x00000000);
        bt_save.setTextSize(16f);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        final GwCp mGwCp = mCommHelper.getNode(nodeId);
        final GatewayState gatewayState = mCommHelper.gatewayStates.get(nodeId);
        final Frame frame = new Frame();
        frame.parse(mCommHelper.getNode(nodeId).nvBlock, 0);
        final RecyclerView phoneList = (RecyclerView) view.findViewById(R.id.recyclerview_phone);
        RelativeLayout hintPhone = (RelativeLayout) view.findViewById(R.id.layout_hint_phone);
        // Phone rows are shown unless flagB is 1.
        if (frame.flagB != 1) {
            phoneList.setVisibility(View.VISIBLE);
            hintPhone.setVisibility(View.VISIBLE);
            PhoneAdapter phoneAdapter = new PhoneAdapter(activity, frame.blocks);
            LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            phoneList.setLayoutManager(manager);
            phoneList.setAdapter(phoneAdapter);
        }
        AlarmPlanAdapter alarmPlanAdapter = new AlarmPlanAdapter(activity, frame.entries);
        final RecyclerView alarmList = (RecyclerView) view.findViewById(R.id.recyclerview_alarm_disalarm);
        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        alarmList.setLayoutManager(manager);
        alarmList.setAdapter(alarmPlanAdapter);
        //初始化延时Spinner数据
        List<String> data_list = new ArrayList<String>();
        // Delay items are 1 s, then 5 s to 95 s in steps of 5. version / 5 picks the item, so 1
        // maps to item 0 and 30 to item 6.
        data_list.add(0, 1+ getResources().getString(R.string.second));
        for (int i = 1; i < 20; i++) {
            data_list.add(i, String.valueOf(i*5) + getResources().getString(R.string.second));
        }
        final MaterialSpinner delay_spinner = (MaterialSpinner) view.findViewById(R.id.spinner_delay);
        delay_spinner.setItems(data_list);
        delay_spinner.setSelectedIndex(frame.version / 5);
        final TextInputEditText edit_disarm = (TextInputEditText) view.findViewById(R.id.edit_disarm);
        // The disarm password appears only when status is 1.
        if (frame.status != 1) {
            RelativeLayout disarm = (RelativeLayout) view.findViewById(R.id.layout_disarm);
            disarm.setVisibility(View.GONE);
        }else{
            edit_disarm.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,int oleft, int otop, int oright, int obottom) {
                    //判断键盘状态
                    if(edit_disarm.hasFocus()) {
                        scrollView.scrollBy(0, bottom+ScreenUtils.dpToPx(100,getResources()));
                    }
                }
            });
            edit_disarm.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            edit_disarm.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // A value of 0 empties the field, and any non-digit character is
                            // removed.
                            String editStr = s.toString();
                            try {
                                int digit = Integer.valueOf(editStr);
                                if (digit == 0) {
                                    s.delete(0, editStr.length());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String regEx = "[^0-9]";
                            Pattern p = Pattern.compile(regEx);
                            Matcher m = p.matcher(editStr);
                            String digitStr = m.replaceAll("").trim();
                            if (!digitStr.equals(editStr)) {
                                s.replace(0, editStr.length(), digitStr);
                            }
                        }
                    }

            );
            edit_disarm.setInputType(InputType.TYPE_CLASS_TEXT);
            if (frame.counter != 0) {
                edit_disarm.setText("" + frame.counter);
            }
        }

        final MaterialSpinner voice_spinner = (MaterialSpinner) view.findViewById(R.id.spinner_voice);
        // The voice setting appears only when flagC is 0; the item index is read from and stored
        // in flagA.
        if (frame.flagC == 0) {
            List<String> voice_data_list = new ArrayList<String>(Arrays.asList(getResources().getString(R.string.enable), getResources().getString(R.string.disable)));
            voice_spinner.setItems(voice_data_list);
            voice_spinner.setSelectedIndex(frame.flagA);
        } else {
            RelativeLayout voice_layout = (RelativeLayout) view.findViewById(R.id.layout_voice_off);
            voice_layout.setVisibility(View.GONE);
        }
        final MaterialSpinner power_dc_spinner = (MaterialSpinner) view.findViewById(R.id.spinner_power_dc_en);
        // DC power appears when flagE is 1, or when the gateway has version 81 or later and gwType
        // 0x03E9.
        if (frame.flagE == 1
                || (mGwCp.version >= 81 && mGwCp.gwType == 0x03E9)) {
            List<String> power_data_list = new ArrayList<String>(Arrays.asList(getResources().getString(R.string.disable), getResources().getString(R.string.enable)));
            power_dc_spinner.setItems(power_data_list);
            power_dc_spinner.setSelectedIndex(frame.flagF);
        } else {
            RelativeLayout power_layout = (RelativeLayout) view.findViewById(R.id.layout_power_dc_en);
            power_layout.setVisibility(View.GONE);
        }

        //报警继电器输出
        List<String> data_list_1 = new ArrayList<String>();
        AlarmOutNvCpList = new ArrayList<>();
        AlarmOutGwCpList = new ArrayList<>();
        int count_num = 1;

        // Item 0 is the empty choice; qualifying outputs follow in gateway order and then nvItems
        // order.
        data_list_1.add(0, getString(R.string.empty));

        for (short k = 0; k < mCommHelper.gateways.size(); ++k) {
            GatewayState mState = mCommHelper.gatewayStates.get(k);
            GwCp mGwCp_1 = mCommHelper.getNode(k);
            FileLogger.log("AddDeviceActivity", "lxjlamp_8_1  gwcp:" + mGwCp_1 + "  gwstatus:" + mState + "  pm:" + (mState != null ? String.valueOf(mState.permission) : "null") + "  ver:" + mGwCp.version);
            // A gateway's outputs are offered only if its state exists and both it and this
            // dialog's gateway have permission 0. The gateway's version must also be at least 80,
            // or flagD must be positive.
            if ((null != mState) && (((mGwCp.version >=80 || frame.flagD > 0))) &&
                    (mState.permission == 0x00) && (gatewayState.permission == 0x00 )){
                FileLogger.log("AddDeviceActivity", "lxjlamp_8_1 "+ k);
                AlarmOutGwCpList.add(mGwCp_1);
                for (short j = 0; j < mCommHelper.nvItems.size(); ++j) {
                    NvControlPoint mNvCp = mCommHelper.nvItems.get(j);
                    FileLogger.log("AddDeviceActivity", "lxjlamp_8_2 "+ j +"  "+mNvCp.nvType +"  "+mNvCp.nvType +(mNvCp.flags & 0x04));
                    // Outputs are devices of that gateway with flag bit 2 and type 1.
                    if ((mNvCp.gwId == mGwCp_1.gwId) && (((mNvCp.flags & 0x04) > 0) && (mNvCp.nvType == 1))) {
                        FileLogger.log("AddDeviceActivity", "lxjlamp_8_3 " + j);
                        // The gateway name is prefixed only when more than two gateways exist.
                        if (mCommHelper.gateways.size() > 2){
                            data_list_1.add(count_num, String.format("%s . %s . %s",
                                    CommonUtils.fromNullTerminated(mGwCp_1.name),
                                    CommonUtils.fromNullTerminated(mNvCp.location),
                                    CommonUtils.fromNullTerminated(mNvCp.name)));
                        }else{
                            data_list_1.add(count_num, String.format("%s . %s",
                                    CommonUtils.fromNullTerminated(mNvCp.location),
                                    CommonUtils.fromNullTerminated(mNvCp.name)));
                        }
                        AlarmOutNvCpList.add(mNvCp);
                        count_num++;
                    }
                }
            }
        }
        final MaterialSpinner alarmout_spinner_0 = (MaterialSpinner) view.findViewById(R.id.spinner_AlarmOut0);
        alarmout_spinner_0.setItems(data_list_1);
        short i = 0;
        for (i = 0; i < AlarmOutNvCpList.size(); ++i) {
            // records[k].value holds the gateway id and records[k].version the device id. A match
            // selects item i + 1; no match selects the empty item.
            if (AlarmOutNvCpList.get(i).gwId == frame.records[0].value &&
                    AlarmOutNvCpList.get(i).nvId == frame.records[0].version) {

                break;
            }
        }
        alarmout_spinner_0.setSelectedIndex(i < AlarmOutNvCpList.size() ? (i + 1) : 0);

        final MaterialSpinner alarmout_spinner_1 = (MaterialSpinner) view.findViewById(R.id.spinner_AlarmOut1);
        alarmout_spinner_1.setItems(data_list_1);
        for (i = 0; i < AlarmOutNvCpList.size(); ++i) {
            if (AlarmOutNvCpList.get(i).gwId == frame.records[1].value &&
                    AlarmOutNvCpList.get(i).nvId == frame.records[1].version) {
                break;
            }
        }
        alarmout_spinner_1.setSelectedIndex(i < AlarmOutNvCpList.size() ? (i + 1) : 0);

        final MaterialSpinner alarmout_spinner_2 = (MaterialSpinner) view.findViewById(R.id.spinner_AlarmOut2);
        alarmout_spinner_2.setItems(data_list_1);
        for (i = 0; i < AlarmOutNvCpList.size(); ++i) {
            if (AlarmOutNvCpList.get(i).gwId == frame.records[2].value &&
                    AlarmOutNvCpList.get(i).nvId == frame.records[2].version) {
                break;
            }
        }
        if (i < AlarmOutNvCpList.size()) {
            alarmout_spinner_2.setSelectedIndex(i+1);
        } else {
            alarmout_spinner_2.setSelectedIndex(0);
        }
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs admin permission and, when a password is shown, at least six
                // digits.
                if (mPermission != 0) {
                    Toast.makeText(AddDeviceActivity.this, R.string.no_admin, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (frame.status == 1) {
                    if (edit_disarm.getText().length() < 6) {
                        Toast.makeText(AddDeviceActivity.this, R.string.password_set_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Each phone is written into a 16-byte, zero-filled token. It holds the bare
                // number when the code is the default country code, "code-number" without the +
                // otherwise, and all zeros when the number is empty. Example: +1 and 555 give
                // "1-555".
                if (frame.flagB != 1) {
                    for (int i = 0; i < frame.blocks.length; ++i) {
                        try {
                            View childAt = phoneList.getChildAt(i);
                            PhoneAdapter.PhoneHolder childViewHolder = (PhoneAdapter.PhoneHolder) phoneList.getChildViewHolder(childAt);
                            String phone = childViewHolder.phoneInput.getText().toString();
                            String codenumber = childViewHolder.codeView.getText().toString();
                            final byte[] phoneData;
                            if (getResources().getString(R.string.country_code).equals(codenumber)) {
                                phoneData = CommonUtils.stringToBytes(phone);
                                Log.d("AddDeviceActivity", "code_phone SaveB:  " + codenumber + "-" + phone);
                            } else if (!phone.equals("")) {
                                codenumber = codenumber.replace("+", "");
                                String codephone = codenumber + "-" + phone;
                                phoneData = CommonUtils.stringToBytes(codephone);
                                Log.d("AddDeviceActivity", "code_phone SaveA:  " + codenumber + "-" + phone);
                            } else {
                                phoneData = null;
                            }
                            for (int j = 0; j < 16; ++j) {
                                if (null == phoneData || j >= phoneData.length) {
                                    frame.blocks[i].token[j] = 0;
                                } else {
                                    frame.blocks[i].token[j] = phoneData[j];
                                }
                            }
                            frame.blocks[i].major = childViewHolder.callCheck.getCheckeState();
                            frame.blocks[i].minor = childViewHolder.messageCheck.getCheckeState();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (int j = 0; j < frame.entries.length; ++j) {
                    View childAt = alarmList.getChildAt(j);
                    AlarmPlanAdapter.PlanHolder childViewHolder = (AlarmPlanAdapter.PlanHolder) alarmList.getChildViewHolder(childAt);
                    byte mode = (byte) childViewHolder.actionSpinner.getSelectedIndex();
                    // Action index 0 is stored as 0xff. The time is stored in milliseconds;
                    // example: hour 7 and minute 30 give 27,000,000.
                    frame.entries[j].flag = mode == 0 ? (byte) 0xff : mode;
                    int time = (byte) childViewHolder.hourSpinner.getSelectedIndex() * 60 * 60 * 1000 + (byte) childViewHolder.minuteSpinner.getSelectedIndex() * 1 * 60 * 1000;
                    frame.entries[j].value = time;
                }
                // Delay item 0 would give 0, so it is saved as 1, matching its 1 s label.
                frame.version = (byte) (delay_spinner.getSelectedIndex() * 5);
                frame.version = frame.version == 0 ? 1 : frame.version;
                try {
                    if (frame.status == 1) {
                        String etPassword = edit_disarm.getText().toString(); //parse
                        frame.counter = Integer.parseInt(etPassword);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (frame.flagC == 0) {
                    frame.flagA = (byte) voice_spinner.getSelectedIndex();
                }
                if ((frame.flagE == 1)
                        || (mGwCp.version >= 81
                        && mGwCp.gwType == 0x03E9) ) {
                    frame.flagF = (byte) power_dc_spinner.getSelectedIndex();
                }
                // Relay choices map back through AlarmOutNvCpList at index - 1. A later output
                // equal to an earlier one is saved as none (-1). Example: choices 2, 2, 3 keep
                // outputs 0 and 2 and clear output 1.
                int AlarmOut_0 = (byte) alarmout_spinner_0.getSelectedIndex();
                if (AlarmOut_0 != 0) {
                    frame.records[0].version = AlarmOutNvCpList.get(AlarmOut_0 - 1).nvId;
                    frame.records[0].value = AlarmOutNvCpList.get(AlarmOut_0 - 1).gwId;
                } else {
                    frame.records[0].version = -1;
                    frame.records[0].value = -1;
                }
                int AlarmOut_1 = (byte) alarmout_spinner_1.getSelectedIndex();
                if (AlarmOut_1 == 0 || AlarmOut_1 == AlarmOut_0) {
                    frame.records[1].version = -1;
                    frame.records[1].value = -1;
                    AlarmOut_1 = 0;
                } else {
                    frame.records[1].version = AlarmOutNvCpList.get(AlarmOut_1 - 1).nvId;
                    frame.records[1].value = AlarmOutNvCpList.get(AlarmOut_1 - 1).gwId;
                }
                int AlarmOut_2 = (byte) alarmout_spinner_2.getSelectedIndex();
                if (AlarmOut_2 == 0 || AlarmOut_2 == AlarmOut_0 || AlarmOut_2 == AlarmOut_1) {
                    frame.records[2].version = -1;
                    frame.records[2].value = -1;
                } else {
                    frame.records[2].version = AlarmOutNvCpList.get(AlarmOut_2 - 1).nvId;
                    frame.records[2].value = AlarmOutNvCpList.get(AlarmOut_2 - 1).gwId;
                }
                if (DEBUG) {
                    for (int k = 0; k < frame.blocks.length; ++k) {
                        Log.d("AddDeviceActivity",
                                "PhoneNum:" + CommonUtils.fromNullTerminated(frame.blocks[k].token) +
                                        ",CallEn:" + (int) frame.blocks[k].major +
                                        ",SmsEn:" + (int) frame.blocks[k].minor);
                    }
                    Log.d("AddDeviceActivity", "Delay:" + (int) frame.version +
                            ",Pass:******");
                }
                (mTmpGwCp = new GwCp()).copy(mCommHelper.gateways.get(nodeId));
                // The serialized frame replaces nvBlock in a fresh copy of the gateway. mTmpGwCp
                // stays set until HandleEditGwResult stores it.
                mTmpGwCp.nvBlock = frame.serialize();
                //保存数据
                mCommHelper.sendPCommand((byte) 0x08, mTmpGwCp);
                //显示dialog
                ProgressDialogHelper.getInstance(activity).showMessage("");
            }
        });
        dialog.setContentView(view);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        // Of the full-screen dialogs in this class, only this one adds FLAG_FULLSCREEN.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = dialogWindow.getDecorView();
        decor.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams2 = dialogWindow.getAttributes();
        layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialogWindow.setAttributes(layoutParams2);
    }
}
