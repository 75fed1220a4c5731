package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.parameters.DeviceLabels;
import com.calmelin.tmall.TmallDatabase;
import com.calmelin.utils.BcdUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.checkbox.CheckBox;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.MaterialDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.spinner.SpinnerEditText;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener,
        DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener,
        ButtonItemAdapter.ButtonItemLongClickListener {

    private int mGwId;
    private int mLockRandom;
    private NvControlPoint mTmpNvCp;
    private boolean IsOnUiThread;
    private RelativeLayout mLayoutName, mLayoutOpera;
    private byte mOperaAddStatus;
    private CommHelper mCommHelper;
    private ButtonItemAdapter mDeviceAdapter;
    private NvCpBaseInfo mNvCpBaseInfo;
    private int mSelectIndex;

    // Restores the normal background of the button given by msg.what.
    class ButtonResetHandler extends Handler {

        public ButtonResetHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Button button;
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

    /**
     * Asks whether the control point is shown on the UI and writes the choice back through editNv.
     * "Yes" is preselected when flag 0x2000000 is clear.
     */
    private void showOnUIDialog(final NvControlPoint cp) {
        ArrayList<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.yes));
        list.add(getResources().getString(R.string.no));
        // flag 0x2000000 hides the device on the UI
        int checkedItem = (cp.ctrlFlags & 0x2000000L) == 0
                ? 0 : 1;
        new MaterialDialog.Builder(this)
                .setTitle(R.string.show_on_ui)
                .setSingleChoiceItems(list, checkedItem,
                        new MaterialDialog.OnButtonListener() {
                            @Override
                            public boolean onButtonClick(DialogInterface dialog, int which) {
                                // The flag is cleared first and set again only for "no" (index 1).
                                // So "yes" shows the device, and picking either entry writes a
                                // definite value.
                                cp.ctrlFlags &= ~0x2000000L;
                                if (which !=0) {
                                    cp.ctrlFlags |= 0x2000000L;
                                }
                                short tmpId = mCommHelper.findNvEntryId(cp.nvId, cp.dataId);
                                // The edit command is 8 when flag 0x40 is set on mTmpNvCp and 2
                                // otherwise.
                                if ((mTmpNvCp.ctrlFlags & 0x40L) != 0) {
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
     * Builds the action sheet for the device at pos and fills mNvCpBaseInfo, with mode 1, from its
     * control point and data block. The sheet's handlers use it later.
     */
    private void showOperaDialog(int pos) {
        mSelectIndex = (short) pos;
        final DeviceItem item = mDeviceAdapter.getItem(pos);
        final short cpId = (short) item.id;
        final NvControlPoint cp = mCommHelper.findNvItem(mGwId, cpId);
        final HashBlock hashBlock = mCommHelper.findDataItem(cp.dataId);
        // Without a data block there is no menu, and mNvCpBaseInfo keeps its previous value.
        if (hashBlock == null) {
            return;
        }
        mNvCpBaseInfo = new NvCpBaseInfo();
        mNvCpBaseInfo.gwId = mGwId;
        mNvCpBaseInfo.cpId = cpId;
        mNvCpBaseInfo.nvId = cp.nvId;
        mNvCpBaseInfo.cpType = cp.type;
        mNvCpBaseInfo.dataId = cp.dataId;
        mNvCpBaseInfo.flags = hashBlock.flags;
        mNvCpBaseInfo.checksum = hashBlock.nvId;
        mNvCpBaseInfo.mode = 1;

        ArrayList<String> list = new ArrayList<>();
        // action codes, kept parallel to the menu entries
        final ArrayList<Integer> codes = new ArrayList<>();
        list.add(getResources().getString(R.string.cancel));
        codes.add(1);
        int offset = 0;
        // Type 13 devices get a bind or unbind entry, chosen from the current label; all other
        // types get delete.
        if (cp.type == 13) {
            if (getResources().getString(R.string.unbind).equals(item.label)) {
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
        if ((hashBlock.flags & 0x2000L) != 0) {
            offset = 5;
            list.add(0, getResources().getString(R.string.set_cs));
            codes.add(0, offset);
        }
        if ((hashBlock.flags & 0x100L) != 0
                || (hashBlock.flags & 0x80L) != 0) {
            // Learn and clear entries are offered only when the code flags 0x100 or 0x80 are
            // present and the data block's nvId is not 51.
            if (hashBlock.nvId != 51) {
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
                // This runs for every choice, cancel included: the keys are refreshed and a
                // refresh is scheduled 1500 ms later, before the switch.
                mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                mCommHelper.delayedRefresh(1500);
                switch (codes.get(position)) {
                    // Codes 2 and 3 (the lock entries) and 1 (cancel) take no action beyond the
                    // common steps above.
                    case 2:
                    case 3:break;
                    case 4: {
                        if (cp.type == 13) {
                            if (getResources().getString(R.string.unbind).equals(item.label)) {
                                // The value is 0 to 999999, six decimal digits at most, so it fits
                                // the BCD encoding sent to the gateway. It is kept in mLockRandom.
                                mLockRandom = (int) (Math.random() * 1000000);
                                mCommHelper.sendGwBytes(mGwId, cpId, (byte) 1, BcdUtils.intToBcd(mLockRandom));
                            } else {
                                mCommHelper.sendGwBytes(mGwId, cp.cpId, (byte) 2, null);
                            }
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                            return;
                        }
                        // Control points with flag 0x1000000 set cannot be deleted from here.
                        if ((cp.ctrlFlags & 0x1000000L) != 0) {
                            Toast.makeText(AddDeviceActivity.this, R.string.unable_delete, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        {
                            // a device that is the parent of another one cannot be deleted
                            boolean parentFlag = false;
                            ArrayList<NvControlPoint> list = mCommHelper.findNvControlsByType( mGwId);
                            // The scan stops at the first point whose parentId is this cpId.
                            for (int i = 0; i< list.size(); ++i) {
                                NvControlPoint tmpCp = list.get(i);
                                if (tmpCp.parentId == cpId) {
                                    parentFlag = true;
                                    break;
                                }
                            }
                            if (parentFlag) {
                                Toast.makeText(AddDeviceActivity.this, R.string.delete_parent_alert, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        String room = CommonUtils.fromNullTerminated(cp.roomBytes);
                        String alias = CommonUtils.fromNullTerminated(cp.aliasBytes);
                        String msg = room + ":" + alias;
                        DialogView deleteView = new DialogView();
                        deleteView.setButton(getResources().getString(R.string.no), null,
                                getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick(View view) {
                                int cmd;
                                CommHelper helper = CommHelper.getInstance();
                                // The control point is looked up again at confirm time, so the
                                // 0x40 flag is read as it stands then. With the flag set, command
                                // 9 is sent; without it, command 3.
                                NvControlPoint tmpCp = helper.findNvItem(mGwId, cpId);
                                if ((tmpCp.ctrlFlags & 0x40L) != 0) {
                                    cmd = 9;
                                    Log.d("AddDeviceActivity", "onCreate DV_DEL_DN");
                                } else {
                                    cmd = 3;
                                    Log.d("AddDeviceActivity", "onCreate DV_DEL");
                                }
                                helper.sendNvRequest((byte) cmd, mGwId, cpId);
                                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                            }
                        });
                        deleteView.showDialog(AddDeviceActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.delete_device_alert,msg));
                        break;
                    }
                    case 5:
                        // A device whose label marks an empty code is refused before the user list
                        // is built.
                        if (getResources().getString(R.string.empty_code_relearn).equals(item.label)) {
                            Toast.makeText(AddDeviceActivity.this, R.string.error_empty_code, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList<CheckUserInfo> userInfos = new ArrayList<>();
                        for (int i = 0; i < mCommHelper.nvItems.size(); ++i) {
                            NvControlPoint cp2 = mCommHelper.nvItems.get(i);
                            HashBlock item = mCommHelper.findDataItem(cp2.dataId);
                            // A candidate must carry flag 0x2000, sit on the same gateway, have
                            // the same type and data block nvId, and not be the selected point
                            // itself.
                            if (item != null && (item.flags & 0x2000L) != 0
                                    && cp2.gwId == mGwId && cp2.type == cp.type
                                    && item.nvId == hashBlock.nvId
                                    && cp.cpId != cp2.cpId){
                                String room2 = CommonUtils.fromNullTerminated(cp2.roomBytes);
                                String alias2 = CommonUtils.fromNullTerminated(cp2.aliasBytes);
                                String clientName = room2 + ":" + alias2;
                                CheckUserInfo userInfo = new CheckUserInfo(cp.cpId,
                                        cp2.cpId, false, clientName,"");
                                userInfos.add(userInfo);
                            }
                        }
                        // The dialog is shown before the query is sent, and the progress message
                        // then covers it until a result arrives.
                        showSetCSDialog(cp.cpId,userInfos);
                        mCommHelper.sendNvQuery(mGwId, cp.cpId);
                        ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                        break;
                    // relearn the device code
                    case 6:
                        if (cp.type != 13) {
                            RelearnOrCustomRfCode(mGwId, cpId);
                        }
                        break;
                    // clear the learned code
                    case 7: {
                        FileLogger.log("AddDeviceActivity", "EditNvPara 0");
                        String room = CommonUtils.fromNullTerminated(cp.roomBytes);
                        String alias = CommonUtils.fromNullTerminated(cp.aliasBytes);
                        String msg = room + ":" + alias;
                        DialogView clearView = new DialogView();
                        clearView.setButton(getResources().getString(R.string.no), null,
                                getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick(View view) {
                                CommHelper commHelper = CommHelper.getInstance();
                                FileLogger.log("AddDeviceActivity", "EditNvPara 3");
                                // The command here is chosen from the data block's flags copied
                                // into mNvCpBaseInfo, not from the control point's ctrlFlags. The
                                // value sent is 0.
                                if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
                                    FileLogger.log("AddDeviceActivity", "EditNvPara 1");
                                    commHelper.sendNvRequestWithValue((byte) 9, cp.gwId, cp.cpId, 0L);
                                } else {
                                    FileLogger.log("AddDeviceActivity", "EditNvPara 2");
                                    commHelper.sendNvRequestWithValue((byte) 3, cp.gwId, cp.cpId, 0L);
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
     * Shows a single-column picker docked to the bottom at full width, with no dimming behind it.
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
            // The container is set to full width with zero side margins so the picker spans the
            // screen.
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
     * With show false, the operation layout (and its ScrollView parent, if it has one) is shown
     * instead of the rename form. With show true, the rename form is filled with name and room
     * lists, and the button writes the result.
     */
    private void showRenameView(View view, boolean show, final boolean showPannel) {
        mLayoutName = (RelativeLayout) view.findViewById(R.id.layout_name);
        mLayoutOpera = (RelativeLayout) view.findViewById(R.id.layout_opera);
        // The parent is toggled only when it is a ScrollView. Any other parent keeps its
        // visibility.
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
            // This progress dialog is dismissed from the alias callback below.
            ProgressDialogHelper.getInstance(this).showMessage("");
            final SpinnerEditText spinner1 = (SpinnerEditText) view.findViewById(R.id.spinner_nv);
            spinner1.setSelectedItemPosition(0);
            spinner1.setAlwaysShowAllItemList(true);

            FileLogger.log("AddDeviceActivity", "manager.getAlias __2");
            manager.getAliases(mNvCpBaseInfo.nvId,
                    mNvCpBaseInfo.dataId, new TmallDatabase.ListCallback() {

                        @Override
                        public void onResult(final ArrayList<String> names) {
                            // The alias callback may arrive off the UI thread, so the spinner and
                            // the shared lists are updated on the UI thread. IsOnUiThread is true
                            // only while that update runs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IsOnUiThread = true;
                                    // Null and empty results both fall back to the default names
                                    // for this nvId and dataId.
                                    if (names == null || names.size() == 0) {
                                        FileLogger.log("AddDeviceActivity", "manager.getAlias __2  默认名称");
                                        mCommHelper.nvStrings = DeviceLabels.deviceTypeNames(AddDeviceActivity.this,
                                                mNvCpBaseInfo.nvId,mNvCpBaseInfo.dataId);
                                    } else {
                                        FileLogger.log("AddDeviceActivity", "manager.getAlias __2  从本地数据库 或 从天猫获得的设备名称");
                                        mCommHelper.nvStrings = names;
                                    }
                                    // syncCount is set to the nvId whose names were just loaded.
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
                String room = CommonUtils.fromNullTerminated(cp.roomBytes);
                String[] array = {room};
                ArrayList<String> list = new ArrayList<>(Arrays.asList(array));
                // The spinner is disabled so the fixed room cannot be edited.
                spinner2.setEnabled(false);
                spinner2.setList(list);
            } else {

                // Room names already loaded are reused. Only an empty or null list triggers a
                // database query and a progress dialog.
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
                                    // If no room names come back, the built-in room names are
                                    // used, so the spinner is never left without items.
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
            // Fortify checkboxes are touched only when the panel is requested. Type 3 shows both,
            // with leave-fortify checked and fixed and home-fortify checked.
            if (showPannel) {
                CheckBox fortifyCh0 = (CheckBox) view.findViewById(R.id.check_leave_fortify);
                fortifyCh1 = (CheckBox) view.findViewById(R.id.check_home_fortify);
                if (mNvCpBaseInfo.cpType == 3) {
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
            // Level is worked out once, when the view is built, and the button handler reuses it.
            // It is 1 when there is no panel or the home checkbox reads 0, and 0 otherwise.
            final byte level = (byte) ((null == fortifyCh1 || 0 == fortifyCh1.getCheckeState()) ? 1 : 0);
            Button button = (Button) view.findViewById(R.id.button_name);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = spinner1.getText().toString();
                    String room = spinner2.getText().toString();
                    // Each 20-byte field is zeroed before the copy, so bytes left over from a
                    // longer earlier value are not kept. The spinner name fills both nameBytes and
                    // aliasBytes.
                    CommonUtils.fillBytes((byte) 0, mNvCpBaseInfo.nameBytes, 20);
                    CommonUtils.copyBytesPadded(mNvCpBaseInfo.nameBytes, CommonUtils.stringToBytes(name), 20);
                    CommonUtils.fillBytes((byte) 0, mNvCpBaseInfo.aliasBytes, 20);
                    CommonUtils.copyBytesPadded(mNvCpBaseInfo.aliasBytes, CommonUtils.stringToBytes(name), 20);
                    CommonUtils.fillBytes((byte) 0, mNvCpBaseInfo.roomBytes, 20);
                    CommonUtils.copyBytesPadded(mNvCpBaseInfo.roomBytes, CommonUtils.stringToBytes(room), 20);
                    mNvCpBaseInfo.checkedState = level;
                    // Status 2 is set before sendIntCode, so it is already in place when a reply
                    // comes back.
                    mOperaAddStatus = 2;
                    mCommHelper.sendIntCode(mGwId);
                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                }
            });
        }
    }
}
