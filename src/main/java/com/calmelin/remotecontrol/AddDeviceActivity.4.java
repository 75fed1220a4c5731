package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.display.ScreenUtils;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.parameters.DeviceLabels;
import com.calmelin.tmall.TmallDatabase;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.InputDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.SettingLayout;
import com.quanma.smarthome.R;

import java.util.ArrayList;

/**
 * This screen lists the gateway and its devices and opens a property dialog for the selected
 * entry.
 */
public class AddDeviceActivity extends AppCompatActivity implements
        View.OnClickListener, DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener,
        ButtonItemAdapter.ButtonItemLongClickListener {
    private static final boolean DEBUG = DebugFlags.debug;

    private CommHelper mCommHelper;

    private byte mPermission;

    private ButtonItemAdapter mDeviceAdapter;
    private byte mCurOperaState;
    private int mSelectIndex;
    private NvControlPoint mTmpNvCp;
    private GwCp mTmpGwCp;

    private int mGwId;

    /**
     * msg.what 0, 1 and 2 reset the matching button to its normal background. Any other value is
     * ignored.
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
                        return;
                }
                button.setBackgroundResource(R.drawable.button_normal_shape_1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private SettingLayout mSettingLayout;

    private boolean IsOnUiThread;

    /* 虚拟设备的设备属性 */
    private void showNvPropertyDialog(int position) {
        //显示属性的对话框
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View v;
        // Inflating with a null parent means the root's layout params from the XML are not
        // applied.
        v = getLayoutInflater().inflate(R.layout.setting_layout, null);
        RelativeLayout toolbar = (RelativeLayout) v.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        // The toolbar height includes the status bar height on top of toolbar_hei.
        int physh = ScreenUtils.getStatusBarHeight(this);
        lp.height = physh + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);
        Button goback = (Button) v.findViewById(R.id.goback);
        goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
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

        mSelectIndex = (short) position;

        final short gwIndex = mCommHelper.indexOfGateway(mGwId);
        final GwCp gwCp = mCommHelper.getGateway(gwIndex);
        final GatewayState gwState = mCommHelper.getGatewayState(gwIndex);
        final NvControlPoint nvCp = mCommHelper.findNvItem(
                mGwId, (short) mDeviceAdapter.getButtonItem(position).addr);
        SettingLayout.OnItemClickListener listener = new SettingLayout.OnItemClickListener() {
            @Override
            public void onItemClick(SettingLayout settingLayout, final SettingLayout.Item item) {
                // Any nonzero mPermission blocks every item in this dialog, so only 0 may change
                // settings.
                if (mPermission != 0) {
                    Toast.makeText(
                            AddDeviceActivity.this, R.string.no_admin, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                if (DEBUG) {
                    Log.d("AddDeviceActivity", "mylogin5");
                }
                // This runs for every item click before the switch, including items that only show
                // a hint.
                mCommHelper.setConfigKeys(
                        mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                mCommHelper.delayedRefresh(1500);
                final TmallDatabase manager = new TmallDatabase(AddDeviceActivity.this);
                switch (item.id) {
                    case R.string.indoor_unit_id:
                        mTmpNvCp = new NvControlPoint();
                        // The dialog gets a copy in mTmpNvCp rather than nvCp itself.
                        mTmpNvCp.copyFrom(nvCp);
                        // The mask 0xFF000000000000L and shift 48 pick out the same byte that the
                        // indoor id row displays.
                        SetIdDialog(mTmpNvCp, 0xFF000000000000L, 48, 0, 15, 0,
                                getResources().getString(R.string.indoor_unit_id));
                        break;
                    case R.string.outdoor_unit_id:
                        mTmpNvCp = new NvControlPoint();
                        mTmpNvCp.copyFrom(nvCp);
                        // The mask 0xFF0000000000L and shift 40 pick out the same byte that the
                        // outdoor id row displays.
                        SetIdDialog(mTmpNvCp, 0xFF0000000000L, 40, 1, 15, 0,
                                getResources().getString(R.string.outdoor_unit_id));
                        break;
                    case R.string.alarm_trigger: {
                        // Bit 16 of config is passed on as 1 when set and 0 when clear. The same
                        // bit picks the leave-alarm or all-alarm label for the alarm_trigger row.
                        byte flag = (byte) ((nvCp.config & 0x10000L) != 0 ? 1 : 0);
                        showTriggerCondition(flag, nvCp);
                    }
                    break;
                    case R.string.device_name:
                        // The progress dialog stays up until the alias lookup calls back and the
                        // UI-thread block below dismisses it.
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        FileLogger.log("AddDeviceActivity", "manager.getAlias __1");
                        manager.getAliases(nvCp.type, nvCp.model, new TmallDatabase.ListCallback() {
                            @Override
                            public void onResult(final ArrayList<String> results) {
                                // The callback's thread is not assumed, so the state changes and
                                // the rename dialog are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // IsOnUiThread is true only while this block runs and is
                                        // reset at its end.
                                        IsOnUiThread = true;
                                        // A null or empty alias result falls back to the default
                                        // names from DeviceLabels for this type and model.
                                        if (results != null && results.size() != 0) {
                                            FileLogger.log("AddDeviceActivity", "manager.getAlias __1  天猫设备名称");
                                            mCommHelper.nvStrings = results;
                                        } else {
                                            FileLogger.log("AddDeviceActivity", "manager.getAlias __1  默认设备名称");
                                            mCommHelper.nvStrings =
                                                    DeviceLabels.deviceTypeNames(
                                                            AddDeviceActivity.this,
                                                            nvCp.type,
                                                            nvCp.model);
                                        }
                                        // The clicked item's id is stored in syncCount before the
                                        // rename dialog opens.
                                        mCommHelper.syncCount = item.id;

                                        ProgressDialogHelper.getInstance(
                                                AddDeviceActivity.this).dismiss();
                                        showNvOrRoomRenameDialog(
                                                mGwId,
                                                (short) mDeviceAdapter.getButtonItem(position).addr,
                                                CommonUtils.fromNullTerminated(nvCp.name),
                                                mCommHelper.nvStrings, false);
                                        IsOnUiThread = false;
                                    }
                                });
                            }
                        });
                        break;
                    case R.string.setting_allcontrol:
                        showFullControlDialog(nvCp.gwId, nvCp.addr);
                        break;
                    case R.string.room_name: {
                        // A parentAddr of -1 means the device has no parent, and only such devices
                        // can change their room. A child device only gets a toast naming its
                        // parent, and gets nothing if the parent is not found.
                        if (nvCp.parentAddr == -1) {
                            // The room list is cached on mCommHelper and fetched only while it is
                            // null or empty. Later clicks reuse the cached list without a lookup.
                            if (mCommHelper.names == null
                                    || mCommHelper.names.size() <= 0) {
                                // The progress dialog is dismissed only inside the lookup callback
                                // below.
                                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                                manager.getPlaces(new TmallDatabase.ListCallback() {
                                    @Override
                                    public void onResult(final ArrayList<String> results) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                IsOnUiThread = true;
                                                // A null or empty place result falls back to the
                                                // default room names from DeviceLabels.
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
                                                        (short) mDeviceAdapter.getButtonItem(position).addr,
                                                        CommonUtils.fromNullTerminated(nvCp.room),
                                                        mCommHelper.names, true);
                                                IsOnUiThread = false;
                                            }
                                        });
                                    }
                                });
                            } else {
                                showNvOrRoomRenameDialog(
                                        mGwId,
                                        (short) mDeviceAdapter.getButtonItem(position).addr,
                                        CommonUtils.fromNullTerminated(nvCp.room),
                                        mCommHelper.names, true);
                            }
                        } else {
                            NvControlPoint parentCp = mCommHelper.findNvItem(nvCp.gwId, nvCp.parentAddr);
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
                                        // Null or empty input is rejected with a toast and a false
                                        // result, so no rename is sent.
                                        if (input == null || input.equals("")) {
                                            Toast.makeText(AddDeviceActivity.this,
                                                    R.string.empty_alert,
                                                    Toast.LENGTH_SHORT).show();
                                            return false;
                                        }

                                        // An out-of-range gwIndex sends nothing, but the method
                                        // still returns true, so the input is accepted either way.
                                        if (gwIndex < mCommHelper.gateways.size()) {
                                            // gateway rename in progress
                                            mCurOperaState = 2;
                                            byte[] nullName = CommonUtils.stringToBytes(input);
                                            // The rename is built on a copy of the gateway entry,
                                            // and only that copy is sent with command 8.
                                            mTmpGwCp = mCommHelper.gateways.get(gwIndex).copy();
                                            // The gateway name is written as exactly 20 bytes,
                                            // matching the 20-character input limit. Shorter input
                                            // is zero-padded and longer byte encodings are cut at
                                            // 20 bytes. Example: "Hall" gives 4 bytes followed by
                                            // 16 zeros.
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
                        // unbind is true unless the row status text equals the unbind string. It
                        // is compared against the same status that picks the row label at the
                        // lock_bind row.
                        boolean unbind = !getResources().getString(R.string.unbind)
                                .equals(mDeviceAdapter.getButtonItem(position).status);
                        showLockBindAlert(nvCp.addr, unbind);
                        break;
                    case R.string.lock_ctei_info:
                        // The progress dialog is not dismissed here, only shown before the request
                        // is sent.
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        mCommHelper.sendGwShortByte(mGwId, nvCp.addr, (byte) 0x40);
                        break;
                    case R.string.gw_ctei_info:
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        mCommHelper.sendGwShortByte(mGwId, nvCp.addr, (byte) 0x41);
                        break;
                    case R.string.firmware_version:
                        // The firmware check runs only when the gateway is both online and logged
                        // in. Otherwise only a toast is shown.
                        if (gwState.online && gwState.loggedIn) {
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
                        mTmpNvCp.copyFrom(nvCp);
                        showOnUIDialog(mTmpNvCp);
                    }
                    break;
                    case R.string.security_setting:
                        showSecurityPropetyDialog(
                                AddDeviceActivity.this, mCommHelper.indexOfGateway(mGwId));
                        break;
                    case R.string.volume_step_length:
                        mTmpNvCp = new NvControlPoint();
                        mTmpNvCp.copyFrom(nvCp);
                        VolumeStepDialog(mTmpNvCp);
                        break;
                }
            }
        };
        mSettingLayout = (SettingLayout) v.findViewById(R.id.setting_layout);

        // Position 0 is the gateway row and gets gateway settings. Every other position is a
        // device.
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
                            Integer.toHexString((int) gwCp.firmwareVersion & 0xFF),
                            true,
                            SettingLayout.SEP.FILL,
                            listener));
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.gateway_id,
                            getResources().getString(R.string.gateway_id),
                            0,
                            "" + gwCp.id,
                            false,
                            SettingLayout.SEP.FILL,
                            null));
            String ip = "0.0.0.0";
            if (gwState != null) {
                ip = NetworkUtils.intToIp(gwState.ip);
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
                            CommonUtils.fromNullTerminated(nvCp.room),
                            true,
                            SettingLayout.SEP.FILL,
                            listener));


            // This bit is inverted: bit 25 clear means the device is shown on the UI, and bit 25
            // set means it is hidden.
            boolean shown = (nvCp.config & 0x2000000L) == 0;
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
            // Only categories 15, 16, 17 and 19 get the volume step row.
            if (nvCp.category == 15 ||
                    nvCp.category == 16 || nvCp.category == 17 || nvCp.category == 19) {
                // Bits 27 to 30 of config hold the step level as 0 to 15, and the row shows it one
                // higher, as 1 to 16. Example: bits 27 to 30 equal to 0b0011 give 3, shown as "4".
                // The mask fits in a positive int, so widening it to long adds no sign bits.
                long level = (nvCp.config & 0x78000000) >> 27;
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
            if (nvCp.category == 26) {
                // Bits 40 to 47 of config hold the outdoor unit id. Example: config
                // 0x05070000000000L gives 7 here and 5 for the indoor id below. The mask and shift
                // must stay the same as the ones passed to SetIdDialog for this item.
                String v1 = "" + ((nvCp.config & 0xFF0000000000L) >> 40);
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.outdoor_unit_id,
                                getResources().getString(R.string.outdoor_unit_id),
                                0,
                                v1,
                                true,
                                SettingLayout.SEP.FILL,
                                listener));
                // Bits 48 to 55 of config hold the indoor unit id, using the same mask and shift
                // as the indoor_unit_id case in the listener.
                String v2 = "" + ((nvCp.config & 0xFF000000000000L) >> 48);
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
            HashBlock dataItem = mCommHelper.findDataItem(nvCp.model);
            // Flag bit 0x8000 of the model's data item enables the all-control row. With no data
            // item, neither this row nor the operation hint row is added.
            if (dataItem != null && (dataItem.flags & 0x8000) != 0) {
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
            if (nvCp.category == 13) {
                // An empty status shows the already_bind label, and any other status shows the
                // unbind label.
                String nvtype = TextUtils.isEmpty(mDeviceAdapter.getButtonItem(position).status) ?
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
            if (nvCp.category == 3) {
                String bindValue;
                if ((nvCp.config & 0x10000L) != 0) {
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
            if (nvCp.category == 5 || nvCp.category == 3) {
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


            // The parent row shows an empty name when the parent is not found.
            if (nvCp.parentAddr != -1) {
                NvControlPoint parent = mCommHelper.findNvItem(nvCp.gwId, nvCp.parentAddr);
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
            // The device id row appears only when the soft_flag string contains "beta".
            if (strSoftFlag.contains("beta")) {     //如果是Beta版，则显示设备ID。
                mSettingLayout.addItem(
                        new SettingLayout.Item(
                                R.string.device_id,
                                getResources().getString(R.string.device_id),
                                0,
                                "" + nvCp.addr,
                                false,
                                SettingLayout.SEP.FILL,
                                null));
            }
            mSettingLayout.addItem(
                    new SettingLayout.Item(
                            R.string.device_type,
                            getResources().getString(R.string.device_type),
                            0,
                            CommonUtils.fromNullTerminated(
                                    mCommHelper.findNvField(nvCp.type).name),
                            false,
                            SettingLayout.SEP.FILL,
                            null));
        }

        // 50 dp of space is added after the last row.
        mSettingLayout.addSpace(ScreenUtils.dpToPx(50, getResources()));

        // Every dismissal path clears mSettingLayout. The back button also clears it before
        // dismissing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mSettingLayout = null;
            }
        });
        dialog.setContentView(v);
        dialog.show();
        // The window is adjusted after show(). The decor padding is removed and both dimensions
        // are set to MATCH_PARENT so the dialog covers the whole screen.
        Window dialogWindow = dialog.getWindow();
        //解决横向不能占满屏幕的问题
        View decorView = dialogWindow.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp2 = dialogWindow.getAttributes();
        lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp2.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp2);

    }
}
