/*
 * Edits one CmdSender record: its name, an optional bound gateway/NV pair and an ordered list of
 * McmdStep actions. onCreate loads the stored record for the MCMD_ID extra from the CommHelper
 * singleton, or builds a new one, and works only on the copy tempMcmdCp. The RecyclerView shows
 * one row per step plus a trailing "add" row. A tap opens a full-screen step dialog, and a long
 * press opens a delete/move sheet; both keep the rows and tempMcmdCp.steps aligned by index.
 * Saving sends the copy through editNvWithOldGw, and the outcome arrives later in
 * HandleEditMcmdResult, which updates the helper's cache and finishes with result code 32.
 */
package com.calmelin.remotecontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.EditMcmdListener;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.McmdStep;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.ContactItem;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * State invariant: mMcmdCp is the cached original (null when adding) and tempMcmdCp holds every
 * edit; adapter row i shows tempMcmdCp.steps[i] for i < stepCount, and row stepCount is the "add
 * device action" placeholder, so the adapter holds stepCount + 1 rows.
 */
public class AddMcmdCpActivity extends AppCompatActivity  implements View.OnClickListener,
        EditMcmdListener, ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener {
    private static final String TAG = "AddMcmdCpActivity";
    private static final boolean DEBUG = DebugFlags.debug;
    private CommHelper mCommHelper;
    /**
     * Taken from the int extra "MCMD_ID" cast to byte, so the default -1 stays -1 and larger
     * values keep only their low 8 bits.
     */
    private byte mMcmdId;
    /**
     * Looked up once in onCreate and never modified here; it serves as the baseline for
     * McmdCfgIsChanged and supplies the old gateway id when saving.
     */
    private CmdSender mMcmdCp;
    /**
     * Working copy that all UI edits write into; it is what gets byte-compared, sent to the
     * gateway and, on success, stored in CommHelper.
     */
    private CmdSender tempMcmdCp;
    /**
     * Points at the step being edited; onItemClick assigns tempMcmdCp.steps[position] itself, so
     * writes through it land in the working copy.
     */
    private McmdStep mMcmdStep;
    /**
     * Scratch copy filled at dialog open; changes stay here until Confirm copies them back.
     */
    private McmdStep tempMcmdStep;
    /**
     * Set by McmdSaveToSvr before sending and read in HandleEditMcmdResult to choose between
     * adding the record and replacing the cached one.
     */
    private boolean IsNewMcmdCp;
    private ArrayList<SessionHeader> mSelectAbTypeList;
    private ArrayList<ResponseBlock> mSelectNvTypeList;
    private ArrayList<HashBlock> mSelectSubTypeList;
    /**
     * Options of the step dialog's NV spinner, offset by one: spinner index n maps to
     * SelNvCpList[n - 1] because index 0 is the "none" entry.
     */
    private ArrayList<NvControlPoint>   SelNvCpList;
    private ArrayList<GwCp>             SelGwCpList;
    /**
     * Options of the bind spinner with the same offset: spinner index n maps to BindNvCpList[n -
     * 1], and index 0 means unbound.
     */
    private ArrayList<NvControlPoint>   BindNvCpList;
    private ArrayList<GwCp>             BindGwCpList;
    /**
     * Parallel to NvAction1ValueList: label k in this list stands for byte value
     * NvAction1ValueList[k], which is not always k (see type 5).
     */
    private ArrayList<String>           NvAction1List;
    /**
     * Allocated with 255 slots in showMcmdStepDialog; createNvAction12List writes at most indexes
     * 0 to 2 here.
     */
    private byte[]                      NvAction1ValueList;
    private ArrayList<String>           NvAction2List;
    /**
     * Holds the temperature byte for each NvAction2List label; only indexes 0 to 14 are ever
     * filled.
     */
    private byte[]                      NvAction2ValueList;
    private ButtonItemAdapter mDeviceAdapter;
    /**
     * Position of the long-pressed row, read later by the bottom-sheet callback after the dialog's
     * own position parameter has been shadowed.
     */
    private int mSelectIndex;
    /**
     * True only while the success runnable sets the result and calls finish; onDestroy spins until
     * it turns false again.
     */
    private boolean IsOnUiThread;

    SwipeRefreshLayout mRefreshLayout;
    RecyclerView       mRecyclerView;
    MaterialSpinner    mSpinner_bind_nv;
    EditText           mEditName;
    Button             mBtnGoback;
    Button             mBtnMenu;
    TextView           mTxtViewTitle;
    RelativeLayout     mToolBar;

    /**
     * Has a side effect: the name field and bind spinner are first written into tempMcmdCp, then
     * compared. For a new record only a non-zero step count counts as a change, so renaming an
     * unsaved empty record alone returns false; for an existing record the full
     * CmdSender.SIZE-byte serializations are compared.
     */
    private boolean McmdCfgIsChanged()
    /* #################################
    * to test if config is changed
    * check name of scene
    * check current selected nv index
    * return: true if changed
    * #################################*/
    {   byte[] bytemcmdCp = null;
        byte[] bytetempMcmdCp = null;
        boolean IsChanged = false;
        int i, nIndex;

        // 本情景名称
        CommonUtils.fillBytes((byte)0, tempMcmdCp.name, 20);
        CommonUtils.copyBytesPadded
                (tempMcmdCp.name,
                        CommonUtils.stringToBytes(mEditName.getText().toString()),
                        20);

        //选择绑定NV的索引
        nIndex = mSpinner_bind_nv.getSelectedIndex();      // index of selected item, 0 for empty

        // Example: spinner index 3 selects BindNvCpList[2]; index 0, or any index past the list,
        // stores -1 in both ids, which onCreate and McmdSaveToSvr treat as "not bound".
        if (nIndex > 0 && nIndex <= BindNvCpList.size())
        {
            tempMcmdCp.bindGwId = BindNvCpList.get(nIndex - 1).gwId;
            tempMcmdCp.bindNvId = BindNvCpList.get(nIndex - 1).nvId;
        }
        else
        {
            tempMcmdCp.bindGwId = -1;
            tempMcmdCp.bindNvId = -1;
        }

        // New record: there is no original to compare against, so only added steps decide.
        if (mMcmdCp == null)
        {
            IsChanged = (tempMcmdCp.stepCount != 0);
        }
        else
        {
            // Byte-by-byte comparison stops at the first difference; name, bind ids and steps are
            // all covered because each is part of toBytes.
            bytemcmdCp = mMcmdCp.toBytes();
            bytetempMcmdCp = tempMcmdCp.toBytes();
            for (i = 0; i < CmdSender.SIZE; i++)
            {
                if (bytemcmdCp[i] != bytetempMcmdCp[i])
                {
                    IsChanged = true;
                    break;
                }
            }
        }

        return IsChanged;
    }

    /**
     * Shows a one-button reminder whose confirm listener does nothing further; used when saving is
     * refused because the bound gateway is offline.
     */
    private void McmdSaveShowCheckOkDialog(int TitlePrompID, int MessagePromID)
    /* #################################
    * tips on save mcmd failure
    * param: TitlePrompID - dialog title
    * param: MessagePromID - dialog message
    * #################################*/
    {
        DialogView showDialog = new DialogView();
        showDialog.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick2(View v) {
            }
        }, null, null);

        showDialog.showDialog(this, getResources().getString(TitlePrompID),
                getResources().getString(MessagePromID));
    }

    /**
     * Repeats the same name and bind sync as McmdCfgIsChanged so the sent record matches the
     * screen, refuses when the bound gateway is offline, and otherwise sends without waiting; the
     * outcome comes back through HandleEditMcmdResult, and the activity only finishes there.
     */
    private void McmdSaveToSvr()
    /* #################################
    * save mcmd to designated gateway
    * #################################*/
    {   int nIndex;

        short gwIndex;
        int oldGwId;

        // 本情景名称
        CommonUtils.fillBytes((byte)0, tempMcmdCp.name, 20);
        CommonUtils.copyBytesPadded
                (tempMcmdCp.name,
                        CommonUtils.stringToBytes(mEditName.getText().toString()),
                        20);

        //选择绑定NV的索引
        nIndex = mSpinner_bind_nv.getSelectedIndex();      // index of selected item, 0 for empty

        if (nIndex > 0 && nIndex <= BindNvCpList.size())
        {
            tempMcmdCp.bindGwId = BindNvCpList.get(nIndex - 1).gwId;
            tempMcmdCp.bindNvId = BindNvCpList.get(nIndex - 1).nvId;
        }
        else
        {
            tempMcmdCp.bindGwId = -1;
            tempMcmdCp.bindNvId = -1;
        }

        // Offline check: only applies when a bind is set and the gateway is known; if
        // indexOfGateway returns -1 the record is still sent.
        if (tempMcmdCp.bindGwId != -1) {
            gwIndex = mCommHelper.indexOfGateway(tempMcmdCp.bindGwId);
            if (gwIndex != -1) {
                if (mCommHelper.gatewayStates.get(gwIndex).online == false) {
                    McmdSaveShowCheckOkDialog(R.string.reminder, R.string.bind_gw_offline);
                    return;
                }
            }
        }

        //编辑, 获取ID
        if (mMcmdCp == null)
        {
            // A null original means a new record; oldGwId -1 is passed in that case, otherwise the
            // bind gateway stored before this edit is passed with the new record.
            IsNewMcmdCp = true;
            oldGwId = -1;
        }
        else
        {
            IsNewMcmdCp = false;
            oldGwId = mMcmdCp.bindGwId;
        }

        // The first argument is passed through unchanged as given here; tempMcmdCp itself is sent,
        // so it must not be edited until the result arrives.
        mCommHelper.editNvWithOldGw((byte)8, tempMcmdCp, oldGwId);
    }

    /**
     * Same single-confirm popup as McmdSaveShowCheckOkDialog, built from the given title and
     * message string ids.
     */
    private void showCheckOkDialog(int TitlePrompID, int MessagePromID)
    /* #################################
    * general method to show pop dialog
    * param: TitlePrompID - dialog title
    * param: MessagePromID - dialog message
    * #################################*/
    {
        DialogView showDialog = new DialogView();
        showDialog.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick2(View v) {
            }
        }, null, null);

        showDialog.showDialog(this, getResources().getString(TitlePrompID),
                getResources().getString(MessagePromID));
    }

    /**
     * Long-press handler: the trailing placeholder row gets no menu. Sheet positions 0 to 3 are
     * delete, move up, move down and cancel, in the order the labels are added.
     */
    private void showOperaDialog(final int position)
    /* #################################
    * 删除   上移   下移    取消
    * create dialog to edit list of mcmd steps
    * #################################*/
    {
        mSelectIndex = position;
        int DevId = mDeviceAdapter.getItem(position).id;

        // The last adapter row is the add placeholder, not a step, so there is nothing to delete
        // or move.
        if (position == mDeviceAdapter.getItemCount() - 1) {
            return;

        }

        ArrayList<String> list = new ArrayList<String>();
        list.add(0, getResources().getString(R.string.delete));
        list.add(getResources().getString(R.string.move_up));
        list.add(getResources().getString(R.string.move_down));
        list.add(getResources().getString(R.string.cancel));

        // The callback's position parameter is the sheet entry, not the row, which is why the row
        // index travels in mSelectIndex.
        BottomSheetHelper.showList(this, list, new BottomSheetHelper.OnSheetItemListener() {
            @Override
            public void onItemSelected(Dialog dialog, int position) {
                McmdStep st;
                DeviceItem item;
                Log.d("AddMcmdCpActivity", "mcmdstep_st_   " + position);
                switch (position) {
                    // Delete: the row goes first, then the later steps are shifted down one slot
                    // by value copy. Example: stepCount 4 and index 1 gives steps[1]=steps[2],
                    // steps[2]=steps[3], then stepCount 3; slot 3 keeps an old copy beyond the
                    // count.
                    case 0:
                        //删除对应步骤
                        mDeviceAdapter.removeItem(mSelectIndex);

                        if (mSelectIndex < tempMcmdCp.stepCount - 1) {
                            for (int i = mSelectIndex; i < tempMcmdCp.stepCount - 1; i++) {
                                tempMcmdCp.steps[i].copy(tempMcmdCp.steps[i + 1]);
                            }
                        }

                        tempMcmdCp.stepCount--;   //步骤数减一
                        break;

                    // Move up is impossible on row 0. Step contents are swapped by value through a
                    // temporary McmdStep, so the array keeps its own slot objects.
                    case 1:
                        //上移  交换mDeviceAdapter和tempMcmdCp.steps[]对应位置信息
                        if (mSelectIndex <= 0) {
                            break;
                        }

                        st = new McmdStep();
                        st.copy(tempMcmdCp.steps[mSelectIndex - 1]);
                        tempMcmdCp.steps[mSelectIndex - 1].copy(tempMcmdCp.steps[mSelectIndex]);
                        tempMcmdCp.steps[mSelectIndex].copy(st);

                        // Adapter swap: the row above is taken out (the selected row slides up
                        // into its place) and reinserted at mSelectIndex, i.e. just below.
                        // Example: index 2 removes row 1 and reinserts it at 2.
                        item = mDeviceAdapter.getItem(mSelectIndex - 1);
                        mDeviceAdapter.removeItem(mSelectIndex - 1);
                        mDeviceAdapter.insertItem(mSelectIndex, item);
                        break;

                    // Move down is refused for the last real step (stepCount - 1), so the
                    // placeholder row can never be swapped into the step list.
                    case 2:
                        //下移
                        if (mSelectIndex >= tempMcmdCp.stepCount - 1) {
                            break;
                        }

                        st = new McmdStep();
                        st.copy(tempMcmdCp.steps[mSelectIndex + 1]);

                        tempMcmdCp.steps[mSelectIndex + 1].copy(tempMcmdCp.steps[mSelectIndex]);
                        tempMcmdCp.steps[mSelectIndex].copy(st);

                        // The row below is removed and reinserted at mSelectIndex, which pushes
                        // the selected row down one place.
                        item = mDeviceAdapter.getItem(mSelectIndex + 1);
                        mDeviceAdapter.removeItem(mSelectIndex + 1);
                        mDeviceAdapter.insertItem(mSelectIndex, item);
                        break;

                    default:       //do nothing
                        break;
                }
            }
        });
    }

    /**
     * Two-button question dialog: NoListener is attached to the "no" button and YesListener to the
     * "yes" button.
     */
    private void showWhetherSaveDialog(int TitlePrompID, int MessagePromID,
                                       DialogView.OnDialogButtonListener NoListener, DialogView.OnDialogButtonListener YesListener)
    /* #################################
    * general method to create to save to cloud
    * param: TitlePrompID - dialog question
    * param: NoListener - processing on no
    * param: yesListener - processing on yes
    * #################################*/
    {
        DialogView showDialog = new DialogView();
        showDialog.setButton(getResources().getString(R.string.no), NoListener, getResources().getString(R.string.yes), YesListener);
        showDialog.showDialog(this, getResources().getString(TitlePrompID),
                getResources().getString(MessagePromID));
    }

    /*
    * callback
    */
    @Override
    public void HandleEditMcmdResult(short bissId, byte oldGwId) {
        // Result of editNvWithOldGw: -1 shows timeout and failure toasts, 0 and 7 are success, and
        // any other value shows only the failure toast and keeps the screen open for another try.
        // On success the CommHelper cache gets the new record, or the cached entry with the same
        // account and id is replaced.
        if (bissId == -1) {
            Toast.makeText(this, R.string.cmd_timeout, Toast.LENGTH_SHORT).show();
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
        else if (bissId == 0 || bissId == 7)
        {   //  add/modify scene
            if (IsNewMcmdCp == true) {
                mCommHelper.addMcmdCp(tempMcmdCp);
            } else {
                // If no cached entry matches, the cache is left as it is, but the activity still
                // reports success and finishes.
                int packetFromIdx = mCommHelper.indexOfParam(mCommHelper.getAccountId(), tempMcmdCp.mcmdId);
                if (packetFromIdx != -1) {
                    mCommHelper.setUserInfoAt(packetFromIdx, tempMcmdCp);
                }
            }

            // Result and finish run through runOnUiThread, which runs at once if already on the
            // main thread and otherwise posts there; the caller receives result code 32 with the
            // record id and whether it was new.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Intent intent3 = new Intent();
                    intent3.putExtra("MCMD_ID", tempMcmdCp.mcmdId);      //scene id
                    intent3.putExtra("NEW_MCMD_ID", IsNewMcmdCp);
                    setResult(32, intent3);
                    finish();
                    IsOnUiThread = false;
                }
            });
        }
        else
        {   Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void IconBtnOnClick(View v)
    {   v.getTag();
    }

    /**
     * Empties and drops the three type lists; a list that is already null is just skipped.
     */
    public void clearData() {
        if (null != mSelectSubTypeList) {
            mSelectSubTypeList.clear();
        }
        mSelectSubTypeList = null;

        if (null != mSelectNvTypeList) {
            mSelectNvTypeList.clear();
        }
        mSelectNvTypeList = null;

        if (null != mSelectAbTypeList) {
            mSelectAbTypeList.clear();
        }
        mSelectAbTypeList = null;
    }

    /**
     * Fills the operation labels and their byte values for an NV type. A null item gives
     * close/open only. Only types 14 and 26 also fill the second (temperature) list. Both lists
     * are cleared first, so they must already exist, which showMcmdStepDialog ensures before
     * calling.
     */
    public void createNvAction12List(NvControlPoint nvItem) {
        NvAction1List.clear();
        NvAction2List.clear();

        if (nvItem == null) {
            NvAction1List.add(getString(R.string.close));     // 0
            NvAction1ValueList[0] = 0;

            NvAction1List.add(getString(R.string.open));     //  1
            NvAction1ValueList[1] = 1;

            return;
        }

        // The type numbers match the cases in getNvAction12Str, so an action chosen here is shown
        // with the same label on the step row.
        switch (nvItem.nvType) {
            case 2:
            {
                NvAction1List.add(getString(R.string.close));     // 0
                NvAction1ValueList[0] = 0;

                NvAction1List.add(getString(R.string.open));     //  1
                NvAction1ValueList[1] = 1;

                NvAction1List.add(getString(R.string.stop));     //  2
                NvAction1ValueList[2] = 2;
                break;
            }

            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            {
                NvAction1List.add(getString(R.string.close));     // 0
                NvAction1ValueList[0] = 0;

                NvAction1List.add(getString(R.string.open));     //  1
                NvAction1ValueList[1] = 1;
                break;
            }

            // Type 5 values start at 1 (1, 2, 3), so label index and value differ; this is why
            // preselection in showMcmdStepDialog searches by value instead of using the value as
            // an index.
            case 5:
            {
                NvAction1List.add(getString(R.string.home_alarm));                // 0
                NvAction1ValueList[0] = 1;

                NvAction1List.add(getString(R.string.leave_alarm));                // 1
                NvAction1ValueList[1] = 2;

                NvAction1List.add(getString(R.string.disalarm));                // 2
                NvAction1ValueList[2] = 3;

                break;
            }

            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            {
                NvAction1List.add(getString(R.string.close));     // 0
                NvAction1ValueList[0] = 0;

                NvAction1List.add(getString(R.string.open_or_close));     //  1
                NvAction1ValueList[1] = 1;
                break;
            }

            case 26:
            case 14:
            {
                NvAction1List.add(getString(R.string.close));     // 0
                NvAction1ValueList[0] = 0;

                NvAction1List.add(getString(R.string.open));     //  1
                NvAction1ValueList[1] = 1;

                // Fifteen entries, i = 0..14, give temperatures 16 to 30 at value indexes 0 to 14;
                // this value later travels in the high byte of the step value.
                for (Byte i = 0; i < 15; i++) {                   // 16 -30
                    NvAction2List.add(String.format("%s: %d", getString(R.string.temperature), i + 16));
                    NvAction2ValueList[i] = (byte) (i + 16);
                }

                break;
            }

            default:        //others
            {
                NvAction1List.add(getString(R.string.close));     // 0
                NvAction1ValueList[0] = 0;

                NvAction1List.add(getString(R.string.open));     //  1
                NvAction1ValueList[1] = 1;
                break;
            }
        }
    }

    /**
     * Maps each HashBlock to a ContactItem by name and hint; the parameter hides the field with
     * the same name, so the list passed in is the one used, and an empty list gives an empty
     * result.
     */
    public List<ContactItem> getDispList(short subId, ArrayList<HashBlock> mSelectSubTypeList) {
        List<ContactItem> selectTypeList = new ArrayList();

        for (int i = 0; i < mSelectSubTypeList.size(); i++) {
            // The name field is shown as the name and hint as the guid.
            String name = CommonUtils.fromNullTerminated(mSelectSubTypeList.get(i).name);
            String guid = CommonUtils.fromNullTerminated(mSelectSubTypeList.get(i).hint);

            ContactItem prodInfoItem = new ContactItem(name, guid);
            selectTypeList.add(prodInfoItem);
        }

        return selectTypeList;
    }

    /**
     * Decodes a step value packed as low byte = operation and high byte = temperature, the same
     * layout the Confirm button builds. Example: 5633 = 0x1601 gives ValueLow 1 and ValueHigh 22;
     * for type 14 this formats the temperature label, 22, then the "open" label.
     */
    public String getNvAction12Str(short nvTypeId, int MixedValue) {
        byte ValueLow, ValueHigh;

        // Only the lower 16 bits matter; anything above bit 15 is ignored by both masks.
        ValueLow = (byte) (MixedValue & 0x00ff);
        ValueHigh = (byte) ((MixedValue >> 8) & 0xff);

        switch (nvTypeId) {
            case 2:
                if (ValueLow == 0)
                {
                    return getString(R.string.close);
                }
                else if (ValueLow == 1)
                {
                    return getString(R.string.open);
                }
                else if (ValueLow == 2)
                {
                    return getString(R.string.stop);
                } else {
                    return getString(R.string.unknow);
                }

            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            {
                if (ValueLow == 0)
                {
                    return getString(R.string.close);
                }
                else if (ValueLow == 1)
                {
                    return getString(R.string.open);
                } else {
                    return getString(R.string.unknow);
                }
            }

            case 5:
                if (ValueLow == 1)
                {
                    return getString(R.string.home_alarm);
                }
                else if (ValueLow == 2)
                {
                    return getString(R.string.leave_alarm);
                }
                else if (ValueLow == 3)
                {
                    return getString(R.string.disalarm);
                } else {
                    return getString(R.string.unknow);
                }

            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                if (ValueLow == 0)
                {
                    return getString(R.string.close);
                }
                else if (ValueLow == 1)
                {
                    return getString(R.string.open_or_close);
                } else {
                    return getString(R.string.unknow);
                }


            case 14:
            case 26:

                String operation, temperature;
                if (ValueLow == 0)
                {
                    operation = getString(R.string.close);
                }
                else if (ValueLow == 1)
                {
                    operation = getString(R.string.open);
                } else {
                    operation = getString(R.string.unknow);
                }

                // The temperature label is followed directly by the number, and a space separates
                // the operation text.
                temperature = String.format("%s%d %s",
                        getString(R.string.temperature), ValueHigh, operation);

                return temperature;

            default:
            {
                if (ValueLow == 0)
                {
                    return getString(R.string.close);
                }
                else if (ValueLow == 1)
                {
                    return getString(R.string.open);
                } else {
                    return getString(R.string.unknow);
                }
            }
        }
    }

    /**
     * Handles a returned pick: request 4 with result 1 appends one display row for the chosen NV.
     * The helper listener and mode are set again first, so saves and callbacks still reach this
     * activity after another screen has run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    /* #################################
    * callback from other activities
    * Get the activity result
   	* #################################*/
    {   int gwId;
        short NvId;
        DeviceItem devInfo;
        String strName;
        String strLocation;
        String strDate;
        String SSID;
        SSID = "onActivityResult";
        super.onActivityResult(requestCode, resultCode, data);
        FileLogger.log(TAG, SSID + ", requestCode:" + requestCode);

        mCommHelper  = CommHelper.getInstance();
        mCommHelper.setScheduleListener(this);
        mCommHelper.setMode(CommHelper.INTERFACE_GW_CONTROL);

        switch (requestCode) {
            case 4:
                switch (resultCode) {
                    case 1:
                    {
                        // Missing extras default to 0; if the pair is not found, no row is added.
                        gwId  = data.getIntExtra("GwId", 0);
                        NvId = data.getShortExtra("NvId", (short)0);

                        NvControlPoint nvItem = mCommHelper.findNvItem(gwId, NvId);
                        if (nvItem == null) {
                            break;
                        }

                        strName = mCommHelper.getLightName(nvItem.nvType, (byte) 0);
                        // The third text line stays empty for a writable NV and otherwise asks for
                        // the code to be learned again.
                        if (mCommHelper.isNvWritable(nvItem.gwId, nvItem.nvId) == true)
                        {
                            strLocation = "";
                        }
                        else
                        {
                            strLocation = getResources().getString(R.string.empty_code_relearn);
                        }
                        strDate = CommonUtils.fromNullTerminated(nvItem.location) + ":" + CommonUtils.fromNullTerminated(nvItem.name);
                        devInfo = new DeviceItem
                                (NvId, strName, strDate, strLocation, getResources().getColor(R.color.orange), false);
                        mDeviceAdapter.addItem(devInfo);
                    }

                    // Case 1 has no break and runs into this default, which only breaks, so the
                    // outcome is the same.
                    default:
                        break;  //
                }
                break;

            default:
                break;
        }
    }

    // called on click event
    @Override
    public void onClick(View v) {
        // Back arrow: with unsaved changes the user chooses between leaving (result 0, MCMD_ID -1)
        // and saving, where finishing happens only after a successful save result; without changes
        // it leaves at once. The menu button always saves.
        int id = v.getId();
        if (id == R.id.goback) {
            if (McmdCfgIsChanged() == true)
            {
                showWhetherSaveDialog(R.string.alert, R.string.whether_save,
                        new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {
                                //返回 MCMD_ID -1; 不做任何操作
                                Intent intent3 = new Intent();
                                intent3.putExtra("MCMD_ID", -1);      //scene id
                                setResult(0, intent3);
                                finish(); //这里是退出而不返回
                               }
                        }, new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {
                                McmdSaveToSvr();
                            }
                        });
            }
            else
            {
                //back to mcmd list page did nothing
                Intent intent3 = new Intent();
                intent3.putExtra("MCMD_ID", -1);      //scene id
                setResult(0, intent3);
                finish(); //这里是退出而不返回
            }
        } else if (id == R.id.menu) {
            McmdSaveToSvr();
            return;
        } else {
            //do nothing
        }
    }

    /**
     * Order matters: the layout and binding come before any view access, and the helper listener
     * is registered before anything can be saved, so HandleEditMcmdResult reaches this instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IsOnUiThread = false;
        ScreenUtils.setStatusBarTransparent(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);//更改状态栏颜色
        setContentView(R.layout.mcmd_recyclerview_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ButterKnife.bind(this);

        mCommHelper  = CommHelper.getInstance();
        mCommHelper.setScheduleListener(this);
        mCommHelper.setMode(CommHelper.INTERFACE_GW_CONTROL);

        // Without an extra, -1 is used, which normally finds no record and leads to the "new
        // record" branch.
        mMcmdId  = (byte)getIntent().getIntExtra("MCMD_ID", -1);

        // Logging only; lists every cached record's user id, position and name.
        if (mCommHelper.mcmdList.size() > 0)
        {
            for (int i = 0; i < mCommHelper.mcmdList.size(); i++) {
                Log.d("AddMcmdCpActivity", "onCreate " + mCommHelper.mcmdList.get(i).userId + "  " + i +
                        "  " + CommonUtils.fromNullTerminated(mCommHelper.mcmdList.get(i).name));
            }
        }

        //按MCMD_ID查找编辑实例
        mMcmdCp = mCommHelper.findMcmdCp(mCommHelper.getAccountId(), mMcmdId);

        tempMcmdCp = new CmdSender();
        mMcmdStep = new McmdStep();
        tempMcmdStep = new McmdStep();

        FileLogger.log(TAG, "onCreate, mcmd_id:" + mMcmdId);
        FileLogger.log(TAG, "onCreate_1");

        // New record: next free id for the account, no bind, no steps, default name = mcmd label +
        // (id + 1), e.g. id 0 gives "<mcmd>1". Otherwise the original is copied, so the cache
        // stays untouched until a save succeeds.
        if (mMcmdCp == null) {
            //增加新模式
            tempMcmdCp.mcmdId = mCommHelper.findFreeIndex(mCommHelper.getAccountId());
            tempMcmdCp.userId = mCommHelper.getAccountId();
            tempMcmdCp.status = 0;
            tempMcmdCp.bindNvId = -1;
            tempMcmdCp.bindGwId = -1;
            tempMcmdCp.stepCount = 0;            //no mcmdstep

            //default mcmd_name = mcmd + (mcmd_id + 1)
            String strMcmdName = String.format("%s%d", getString(R.string.mcmd), tempMcmdCp.mcmdId + 1);
            CommonUtils.fillBytes((byte)0, tempMcmdCp.name, 20);
            CommonUtils.copyBytesPadded
                    (tempMcmdCp.name,
                            CommonUtils.stringToBytes(strMcmdName),
                            20);
        }
        else {
            //修改原模式
            tempMcmdCp.copy(mMcmdCp);
        }

        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mToolBar.getLayoutParams();
        // Toolbar height = status bar height + toolbar dimension, leaving room for the transparent
        // status bar set above.
        layoutParams.height = ScreenUtils.getStatusBarHeight(this) + (int)getResources().getDimension(R.dimen.toolbar_hei);
        mToolBar.setLayoutParams(layoutParams);

        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(this);

        // Reused as the Save button: wrap-content size, transparent background and 20-point text.
        mBtnMenu = (Button) findViewById(R.id.menu);
        ViewGroup.LayoutParams menuLayoutParams = mBtnMenu.getLayoutParams();
        menuLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        menuLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mBtnMenu.setLayoutParams(menuLayoutParams);
        mBtnMenu.setText(R.string.save);
        mBtnMenu.setTextColor(getResources().getColor(R.color.purple));
        mBtnMenu.setBackgroundColor(Color.TRANSPARENT);
        mBtnMenu.setTextSize((float) 20.0);
        mBtnMenu.setOnClickListener(this);

        mTxtViewTitle.setText(String.format("%s%s", getString(R.string.setting), getString(R.string.mcmd_manage)));

        mEditName.setText(CommonUtils.fromNullTerminated(tempMcmdCp.name));  //mcmd NAME

        //绑定NV选择
        List<String> items = new ArrayList<>();
        // Bind spinner: entry 0 is "empty"; each further entry is added together with its NV,
        // keeping items[k] paired with BindNvCpList[k - 1].
        BindNvCpList = new ArrayList<NvControlPoint>();
        BindGwCpList = new ArrayList<GwCp>();
        short k = 0;
        items.add(k++, getString(R.string.empty));

        // 遍历GW, 只取版本不小于70的网关
        for (short j = 0; j < mCommHelper.gateways.size(); j++) {
            // Gateways are skipped when they have no state or a version below 70; only those with
            // permission 0 contribute NVs.
            GatewayState gwState = mCommHelper.gatewayStates.get(j);
            final GwCp gw = mCommHelper.getNode(j);
            if (gwState == null) {
                continue;
            }

            if(gw.version < 70) {
                continue;
            }

            if (gwState.permission == 0) {
                BindGwCpList.add(gw);

                for (short i = 0; i < mCommHelper.nvItems.size(); i++)
                {
                    NvControlPoint nvItem = mCommHelper.nvItems.get(i);
                    // Bindable NVs are those on this gateway with bit 3 of flags set and nvType 1.
                    if (nvItem.gwId == gw.gwId && ((nvItem.flags & (1 << (byte)3)) > 0 && nvItem.nvType == 1)) {
                        String strName = "";
                        String isSupSound = "";

                        // Gateway type 1002 with NV 2 gets the long-press suffix; any NV on an
                        // offline gateway gets the offline suffix.
                        if (gw.gwType == 1002 && nvItem.nvId == 2) {
                            isSupSound = getString(R.string.long_press);
                        }

                        if (!gwState.online)
                            strName += getString(R.string.offline);

                        String strFormat;
                        // The gateway name is added in front only when more than two gateways
                        // exist; the same rule is used for step labels.
                        if(mCommHelper.gateways.size() > 2) {
                            strFormat = "%s . %s . %s%s%s";
                            items.add(k++, String.format(strFormat, CommonUtils.fromNullTerminated(gw.name), CommonUtils.fromNullTerminated(nvItem.location),
                                    CommonUtils.fromNullTerminated(nvItem.name), isSupSound, strName));
                        }
                        else{
                            strFormat = "%s . %s%s%s";
                            items.add(k++, String.format(strFormat, CommonUtils.fromNullTerminated(nvItem.location),
                                    CommonUtils.fromNullTerminated(nvItem.name), isSupSound, strName));
                        }
                        BindNvCpList.add(nvItem);

                    }
                }
            }

        }

        mSpinner_bind_nv.setItems(items);

        // Preselect the stored bind: the match at k is shown at spinner index k + 1; if the bound
        // NV is not offered, for example because its gateway was filtered out, "empty" is
        // selected.
        k = 0;
        // mcmd 绑定的NV不在列表时，默认选择索引为0 empty
        for (k = 0; k < BindNvCpList.size(); k++)
        {
            if(BindNvCpList.get(k).gwId == tempMcmdCp.bindGwId &&
                    BindNvCpList.get(k).nvId == tempMcmdCp.bindNvId)
                break;
        }

        if (k < BindNvCpList.size())
        {
            mSpinner_bind_nv.setSelectedIndex(k + 1);       // bindedindex
        }
        else
        {
            mSpinner_bind_nv.setSelectedIndex(0);     // empty
        }

        ArrayList<DeviceItem> DispEleList = new ArrayList<DeviceItem>();

        // One row per stored step. A step whose NV is in nvItems shows its type name, location
        // path and decoded action; the row id is that NV's index in nvItems.
        for (k = 0; k < tempMcmdCp.stepCount; k++) {

            DeviceItem deviceAction;
            int iIndex = mCommHelper.indexOfNvItem(tempMcmdCp.steps[k].gwId, tempMcmdCp.steps[k].nvId);

            // indexOfNvItem's result is range-checked, so any negative value or an index past
            // nvItems takes the placeholder branch.
            if (iIndex >= 0 && iIndex < mCommHelper.nvItems.size()) {
                NvControlPoint nvItem = mCommHelper.nvItems.get(iIndex);
                String strName = mCommHelper.getLightName(nvItem.nvType, (byte) 0);

                String strFormat;
                String strDate;
                if(mCommHelper.gateways.size() > 2){
                    strFormat = "%s.%s.%s";
                    strDate = String.format(strFormat, CommonUtils.fromNullTerminated(mCommHelper.findGateway(nvItem.gwId).name),
                            CommonUtils.fromNullTerminated(nvItem.location),  CommonUtils.fromNullTerminated(nvItem.name));
                }
                else{
                    strFormat = "%s.%s";
                    strDate = String.format(strFormat, CommonUtils.fromNullTerminated(nvItem.location), CommonUtils.fromNullTerminated(nvItem.name));
                }


                // The step value is passed whole; getNvAction12Str reads its low and high bytes.
                String strLocation = getNvAction12Str(nvItem.nvType, (int) tempMcmdCp.steps[k].value);

                deviceAction = new DeviceItem(iIndex, strName, strDate, strLocation,
                        getResources().getColor(R.color.orange), true);
            } else {
                String strName = "";
                String strLocation = "";
                String strDate;
                // Unknown NV: nvId 65535 is shown as "nothing selected"; any other id is shown as
                // an invalid operation. Both rows get id 65520 and no name or action.
                if (tempMcmdCp.steps[k].nvId == 65535) {
                    strDate = getString(R.string.sel_null);
                }
                else                    //invalid NV, delete NV on module
                {
                    strDate = getString(R.string.invalid_operation);
                }

                deviceAction = new DeviceItem(65520, strName, strDate, strLocation,
                        getResources().getColor(R.color.orange), true);
            }

            DispEleList.add(deviceAction);
        }

        //last symbol
        String strLocation = "";
        // Placeholder row with id -1 and no name; onItemClick treats its position (== stepCount)
        // as "add a step".
        String strDate = getString(R.string.add_device_action);
        DeviceItem devInfo = new DeviceItem(-1, null, strDate, strLocation,
                getResources().getColor(R.color.orange), true);
        DispEleList.add(devInfo);

        //建立Adapter, 包括按钮和图标同一个Adapter
        mDeviceAdapter = new ButtonItemAdapter(this, true, DispEleList);
        mDeviceAdapter.setShowInfo(true);
        mDeviceAdapter.setOnItemClickListener(this);
        mDeviceAdapter.setOnItemLongClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager
                (this, LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mDeviceAdapter);

        // Pull-to-refresh is switched off; the layout is used only as a container.
        mRefreshLayout.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        // Blocks until the success runnable has passed its finish call, then drops this activity's
        // reference to the helper.
        while (IsOnUiThread) {
            //wait for sub thread(runOnUiThread ) quit
        }

        super.onDestroy();
        if (mCommHelper != null) {
            mCommHelper = null;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The slot at position is passed by reference, so edits made by the dialog's Confirm land
        // in tempMcmdCp directly; for the placeholder row this is the slot just past the current
        // steps.
        mMcmdStep = tempMcmdCp.steps[position];
        boolean IsAdd = false;

        // Tapping the placeholder row means a new step; a tap on an existing row edits it in
        // place.
        if (position == tempMcmdCp.stepCount)//最后一个，初始化
            IsAdd = true;

        showMcmdStepDialog(this, position, mMcmdStep, IsAdd);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        showOperaDialog(position);
    }

    /**
     * Hardware Back behaves like the toolbar back arrow: it asks about unsaved changes and is
     * always consumed; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    /* #################################
    * onkey back to go back on scene page
    * prompt to save if exists change
    * #################################*/
    {
        if (DEBUG) Log.d(TAG, "onclick: onKeyDown, KeyCode:" + keyCode);
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (McmdCfgIsChanged() == true)
            {
                showWhetherSaveDialog(R.string.alert, R.string.whether_save,
                        new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {
                                //返回 MCMD_ID -1; 不做任何操作
                                Intent intent3 = new Intent();
                                intent3.putExtra("MCMD_ID", -1);      //scene id
                                setResult(0, intent3);
                                finish(); //这里是退出而不返回
                            }
                        }, new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {
                                McmdSaveToSvr();
                            }
                        });
            }
            else
            {
                //back to main page
                Intent intent3 = new Intent();
                intent3.putExtra("MCMD_ID", -1);      //scene id
                setResult(0, intent3);
                finish(); //退出不返回任务
            }

            return true;
        }   else   {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    };


    /**
     * Writes buffered log lines out each time the screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        FileLogger.flush();  //内存 -> 文本
    }

    /**
     * Full-screen editor for the step at position. Each call rebuilds the NV options and action
     * arrays and preselects NV, operation and temperature from the step's current value. Confirm
     * writes the step into tempMcmdCp, updates that row and, when adding, grows stepCount and
     * appends a new placeholder.
     */
    public void showMcmdStepDialog(final Activity activity, final int position,
                                   final McmdStep mcmdStep, boolean IsAdd)
    /* #################################
    * to add/edit a mcmd step
    * #################################*/
    {   boolean isAdd = IsAdd;
        Log.d("AddMcmdCpActivity", "mcmdstep create");
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        mMcmdStep = mcmdStep;
        // Edits happen on tempMcmdStep, so closing without Confirm leaves the step unchanged.
        tempMcmdStep.copy(mMcmdStep);

        View customView = activity.getLayoutInflater().inflate(R.layout.mcmd_step_setting_layout, null, false);
        RelativeLayout toolBar = (RelativeLayout) customView.findViewById(R.id.tool_bar);
        toolBar.setBackgroundColor(activity.getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = toolBar.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeight(this) + (int)getResources().getDimension(R.dimen.toolbar_hei);
        toolBar.setLayoutParams(layoutParams);

        TextView txtViewTitle = (TextView) customView.findViewById(android.support.v4.R.id.title);
        txtViewTitle.setText(R.string.edit_device_action);

        //deal with back button
        Button lbtnGoback = (Button) customView.findViewById(R.id.goback);  // back
        lbtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        // The dialog's back arrow checks the whole record: if it differs, the record is saved to
        // the gateway; otherwise the dialog just closes.
        lbtnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (McmdCfgIsChanged() == true)     // mcmd/step
                {
                    McmdSaveToSvr();
                }
                else
                {
                    dialog.dismiss();
                }
            }
        });

        //deal with confirm button
        Button lbtnConfirm = (Button) customView.findViewById(R.id.menu);
        ViewGroup.LayoutParams confirmLayoutParams = lbtnConfirm.getLayoutParams();
        confirmLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        confirmLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lbtnConfirm.setLayoutParams(confirmLayoutParams);
        lbtnConfirm.setText(R.string.confirm);
        lbtnConfirm.setTextColor(getResources().getColor(R.color.purple));;
        lbtnConfirm.setBackgroundColor(Color.TRANSPARENT);
        lbtnConfirm.setTextSize((float) 20.0);

        //get datas
        List<String> itemsData = new ArrayList<>();
        // Fresh lists and arrays on each open: with no NV preselected both action lists stay
        // empty, so the operation spinners start with no items.
        SelNvCpList = new ArrayList<NvControlPoint>();
        SelGwCpList = new ArrayList<GwCp>();
        NvAction1List = new ArrayList<>();
        NvAction2List = new ArrayList<>();
        NvAction1ValueList = new byte[255];
        NvAction2ValueList = new byte[255];

        short k = 0;
        // Entry 0 is "nothing selected", so spinner index n maps to SelNvCpList[n - 1].
        itemsData.add(k++, getString(R.string.sel_null));

        //search gwstate objectarray
        for (short j = 0; j < mCommHelper.gateways.size(); j++) {
            // Unlike the bind list, every gateway with a state is included, with no version or
            // permission filter; its NVs qualify when bit 2 of flags is set.
            GatewayState gwState = mCommHelper.gatewayStates.get(j);

            if (gwState == null) {
                continue;
            }

            final GwCp gw = mCommHelper.getNode(j);
            SelGwCpList.add(gw);

            //search nv object array
            for (short i = 0; i < mCommHelper.nvItems.size(); i++) {
                NvControlPoint nvItem = mCommHelper.nvItems.get(i);

                if (nvItem.gwId == gw.gwId && ((nvItem.flags & (1 << (byte) 2)) > 0)) {
                    String strFormat;
                    String strItem;
                    if(mCommHelper.gateways.size() > 2) {
                        strFormat = "%s . %s . %s";
                        strItem = String.format(strFormat, CommonUtils.fromNullTerminated(gw.name),
                                CommonUtils.fromNullTerminated(nvItem.location), CommonUtils.fromNullTerminated(nvItem.name));
                    }
                    else {
                        strFormat = "%s . %s";
                        strItem = String.format(strFormat, CommonUtils.fromNullTerminated(nvItem.location), CommonUtils.fromNullTerminated(nvItem.name));
                    }
                    Log.d( "mcmd_step", strItem);
                    itemsData.add(k++, strItem);
                    SelNvCpList.add(nvItem);
                }
            }
        }

        final MaterialSpinner spinner_SelNv = (MaterialSpinner) customView.findViewById(R.id.spinner_sel_nv); //select nv view
        final MaterialSpinner spinner_SetOperate1 = (MaterialSpinner) customView.findViewById(R.id.set_operation_1); //select operation 1
        final MaterialSpinner spinner_SetOperate2 = (MaterialSpinner) customView.findViewById(R.id.set_operation_2);   //select operation2
        final TextView txtViewOperate2 = (TextView) customView.findViewById(R.id.txt_set_operation_2);
        spinner_SelNv.setItems(itemsData);

        // Picking an NV rebuilds both action lists for its type; picking entry 0 leaves the
        // previous lists in place, and the temperature spinner and its label are shown only while
        // the second list has entries.
        spinner_SelNv.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                Log.d( "mcmd_step", "select _item");

                if (position > 0) {
                    //立即数1  列表文字
                    createNvAction12List(SelNvCpList.get(position - 1));        // 实际nv指向少了一个
                }

                if (NvAction1List.size() != 0) {
                    spinner_SetOperate1.setItems(NvAction1List);        // 立即数下拉菜单
                }

                if (NvAction2List.size() != 0) {
                    spinner_SetOperate2.setItems(NvAction2List);        // 立即数下拉菜单
                    spinner_SetOperate2.setVisibility(View.VISIBLE);
                    txtViewOperate2.setVisibility(View.VISIBLE);
                }
                else
                {
                    spinner_SetOperate2.setVisibility(View.GONE);
                    txtViewOperate2.setVisibility(View.GONE);
                }
            }
        });

        //default selected value
        int nSelIndex = 0;
        // Preselect the step's current NV by gateway and NV id; with no match, entry 0 is used.
        for (k = 0; k < SelNvCpList.size(); k++)
        {
            if(SelNvCpList.get(k).gwId == mMcmdStep.gwId &&
                    SelNvCpList.get(k).nvId == mMcmdStep.nvId)
            { nSelIndex = k + 1;
                break;
            }
        }

        spinner_SelNv.setSelectedIndex(nSelIndex);

        // The stored value splits into operation (low byte) and temperature (high byte).
        byte Act1 = (byte)tempMcmdStep.value;
        byte Act2 = (byte)(tempMcmdStep.value >> 8);

        //开始创建本次动作项 列表
        if (nSelIndex > 0)
        {
            // Called here as well because the NV spinner listener may not run for the initial
            // selection made in code.
            createNvAction12List(SelNvCpList.get(nSelIndex - 1));
        }

        if (NvAction1List.size() != 0)
        {
            spinner_SetOperate1.setItems(NvAction1List);        // 立即数下拉菜单

            //default selected value
            nSelIndex = 0;
            // Search by value: e.g. a type 5 step with Act1 = 2 selects index 1; a value not in
            // the list falls back to index 0.
            for (k = 0; k < NvAction1List.size(); k++)
            {
                if(NvAction1ValueList[k] == Act1)
                { nSelIndex = k;
                    break;
                }
            }

            spinner_SetOperate1.setSelectedIndex(nSelIndex);
        }

        if (NvAction2List.size() != 0)
        {
            spinner_SetOperate2.setItems(NvAction2List);        // 立即数下拉菜单

            nSelIndex = 0;
            // Temperature preselection works the same way: Act2 22 is at index 6 (22 - 16).
            for (k = 0; k < NvAction2List.size(); k++)
            {
                if(NvAction2ValueList[k] == Act2)
                { nSelIndex = k;
                    break;
                }
            }

            spinner_SetOperate2.setSelectedIndex(nSelIndex);
        }
        else
        {
            spinner_SetOperate2.setVisibility(View.GONE);
            txtViewOperate2.setVisibility(View.GONE);
        }


        lbtnConfirm.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str;
                String strAction;
                byte Action1, Action2;
                GwCp gw;

                // Confirm: the chosen NV's ids go into the scratch step; "nothing selected" stores
                // -1 in both.
                int nIndex = spinner_SelNv.getSelectedIndex();

                if (nIndex > 0) {
                    tempMcmdStep.gwId = SelNvCpList.get(nIndex-1).gwId;
                    tempMcmdStep.nvId = SelNvCpList.get(nIndex-1).nvId;
                }
                else
                {
                    tempMcmdStep.gwId = -1;
                    tempMcmdStep.nvId = -1;
                }

                // Both indexes are cast to byte; a negative spinner index (nothing selected) gives
                // action value 0.
                nIndex = (byte) spinner_SetOperate1.getSelectedIndex();
                byte index2 = (byte) spinner_SetOperate2.getSelectedIndex();

                if (nIndex >= 0)
                    Action1 = NvAction1ValueList[nIndex];
                else
                    Action1 = 0;

                if (NvAction2List.size() != 0) {
                    if (index2 >= 0)
                        Action2 = NvAction2ValueList[index2];
                    else
                        Action2 = 0;
                }   else {
                    Action2 = 0;
                }

                // Packs the value as low byte + 256 × high byte, the layout getNvAction12Str
                // decodes. Example: open (1) at 22 degrees gives 1 + 5632 = 5633.
                tempMcmdStep.value = Action1 +
                        256 * Action2;   //求组合值

                // Written twice; when opened from onItemClick both targets are the same slot of
                // tempMcmdCp.steps.
                mMcmdStep.copy(tempMcmdStep);
                tempMcmdCp.steps[position].copy(tempMcmdStep);

                //活动列表显示内容
                str = getString(R.string.sel_null);
                // The row text is rebuilt from the current helper data; an unknown NV keeps the
                // "nothing selected" label with empty name and action.
                NvControlPoint nv = mCommHelper.findNvItem(tempMcmdStep.gwId, tempMcmdStep.nvId);
                String strName = "";

                if (nv != null)
                {
                    strName = mCommHelper.getLightName(nv.nvType, (byte) 0);
                    gw = mCommHelper.findGateway(nv.gwId);

                    String strFormat;
                    if(mCommHelper.gateways.size() > 2  && gw != null) {
                        strFormat = "%s . %s . %s";
                        str = String.format(strFormat,
                                CommonUtils.fromNullTerminated(gw.name),
                                CommonUtils.fromNullTerminated(nv.location),
                                CommonUtils.fromNullTerminated(nv.name));
                    }
                    else {
                        strFormat = "%s . %s";
                        str = String.format(strFormat,
                                CommonUtils.fromNullTerminated(nv.location),
                                CommonUtils.fromNullTerminated(nv.name));
                    }

                    strAction = getNvAction12Str(nv.nvType, (int) tempMcmdStep.value);
                }
                else                    //invalid nv
                {
                    strAction = "";
                }

                // Only the row at position changes; for an add this turns the old placeholder into
                // the new step.
                mDeviceAdapter.updateItemAll(position, str, strName, strAction);

                // Adding keeps the invariant rows = stepCount + 1: the count grows and a fresh
                // placeholder row is appended at the end.
                if (isAdd == true) {
                    tempMcmdCp.stepCount++;       //步骤数加1

                    //如果新增则在列表最后一行添加空
                    str = getString(R.string.add_device_action);;
                    DeviceItem devInfo = new DeviceItem(-1, null,
                            str, "",
                            getResources().getColor(R.color.orange), true);
                    mDeviceAdapter.addItem(devInfo);
                }

                dialog.dismiss();
            }
        });             //end btnConfirm.setOnClickListener

        // Window flags and full-width/height attributes are applied after show, so the dialog
        // covers the whole screen without padding.
        dialog.setContentView(customView);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

}
