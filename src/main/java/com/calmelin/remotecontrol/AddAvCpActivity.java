/*
 * Edits one AV entry for the current account. On start it either copies the stored entry named by
 * the AV_ID extra or builds a new one from defaults. It shows the entry's fields in text boxes and
 * two spinners, and lists its bound NV slots in a RecyclerView that ends with an "add" row. Every
 * edit goes into the working copy tempAvCp; widget text is written back into fixed-width,
 * zero-filled byte arrays before any comparison or save. A save sends the copy through
 * CommHelper.editNv; HandleEditAvResult then adds or replaces the entry in CommHelper's list and
 * finishes with result 52. Leaving with unsaved changes asks whether to save first, a tap on a
 * list row opens a full-screen NV picker, and a long press offers delete and move.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calmelin.display.ScreenUtils;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.EditAvListener;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.SequenceField;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.ContactItem;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.remotecontrol.videoclient.hik.HikDefaults;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to CommHelper.setCommCallback, so the EditAvListener method HandleEditAvResult
 * handles the outcome of a save. It also serves as the click and long-click listener for the NV
 * list adapter.
 */
public class AddAvCpActivity extends AppCompatActivity implements View.OnClickListener, EditAvListener,
        ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener {

    /**
     * Set by AvSaveToSvr from whether a stored entry existed. HandleEditAvResult reads it to
     * choose addAvCp or setGroupAt, and also returns it as the NEW_AV_ID extra.
     */
    private boolean IsNewAvCp;

    private static final String TAG = "AddAvCpActivity";

    private static final boolean DEBUG = false;

    private int mGwId;

    @BindView(R.id.tool_bar)RelativeLayout mToolBar;
    @BindView(R.id.goback)Button  mBtnGoback;
    @BindView(R.id.title)TextView mTxtViewTitle;

    @BindView(R.id.menu)Button mBtnMenu;

    @BindView(R.id.refresh_nv)SwipeRefreshLayout mRefreshLayout;
    @BindView(R.id.devlist)RecyclerView mRecyclerView;

    /**
     * Row i shows tempAvCp.nvList[i] for i below nvCount, and one extra add row always comes last.
     * The click, long-click and move code all rely on row index equalling slot index.
     */
    private ButtonItemAdapter mDeviceAdapter;

    private ArrayList<HashBlock> mSelectSubTypeList;
    private ArrayList<ResponseBlock> mSelectNvTypeList;
    private ArrayList<SessionHeader> mSelectAbTypeList;

    /**
     * Filled by showAvNvDialog. Picker index 0 means "unselect", and picker index i (i ≥ 1) maps
     * to SelNvCpList.get(i - 1).
     */
    private ArrayList<NvControlPoint> SelNvCpList;

    @BindView(R.id.edit_av_position)EditText mEditAvPosition;
    @BindView(R.id.edit_av_account)EditText mEditAvAccount;
    @BindView(R.id.edit_av_pwd)EditText mEditAvPwd;
    @BindView(R.id.edit_av_sn)EditText mEditAvSn;
    @BindView(R.id.edit_av_ver_code)EditText mEditAvVerCode;

    @BindView(R.id.spinner_av_type)MaterialSpinner mSpinner_av_type;
    /**
     * Parallel to the type spinner's items. It holds only the value 2, so the type saved is always
     * 2.
     */
    private ArrayList<Byte> mAvTypeList;

    @BindView(R.id.spinner_av_ch)MaterialSpinner mSpinner_av_ch;
    /**
     * Parallel to the channel spinner: index 0..15 holds channel 1..16.
     */
    private ArrayList<Byte> mAvChList;

    private AvInfo[] mAvCplist;
    private ArrayList<GwCp> BindGwCpList;
    private ArrayList<NvControlPoint> BindNvCpList;
    /**
     * The stored entry found at start, or null when a new one is being created. It is the baseline
     * for change detection and decides between add and update after a save.
     */
    private AvInfo mAvCp;
    /**
     * The working copy: all widget and list edits land here, and this object is what editNv sends.
     */
    private AvInfo tempAvCp;

    /**
     * Points at the nvList element that the open dialog edits. Because onItemClick assigns the
     * array element itself, copyFrom into mAvNv changes tempAvCp.nvList directly.
     */
    private SequenceField mAvNv;
    /**
     * Holds the picker's choice until confirm, so closing the dialog without confirming leaves the
     * slot as it was.
     */
    private SequenceField tempAvNv;

    /**
     * Row chosen by a long press. It is read later by the bottom-sheet callback, whose own
     * position parameter is the menu item index.
     */
    private int mSelectIndex;
    /**
     * True only while the finishing Runnable posted by HandleEditAvResult runs; onDestroy waits on
     * it.
     */
    private boolean IsOnUiThread;

    private CommHelper mCommHelper;

    /**
     * Copies every widget value into tempAvCp as a side effect, so a later save uses the same
     * values. It returns true when there is no stored entry. Otherwise it returns true at the
     * first byte where the serialized forms of mAvCp and tempAvCp differ within AvInfo.SIZE.
     */
    private boolean AvCfgIsChanged()
    {
        // Each text field is zeroed to its full width (20 or 50 bytes) before the new bytes are
        // copied in. The result is the text followed by zeros, which fromNullTerminated reads
        // back.
        CommonUtils.fillBytes((byte)0, tempAvCp.avName, 20);
        CommonUtils.copyBytesPadded(tempAvCp.avName, CommonUtils.stringToBytes(mEditAvPosition.getText().toString()), 20);

        // The spinner index picks the value from the parallel list; with a single item this is
        // always 2.
        tempAvCp.avType = mAvTypeList.get(mSpinner_av_type.getSelectedIndex());

        CommonUtils.fillBytes((byte)0, tempAvCp.loginName, 20);
        CommonUtils.copyBytesPadded(tempAvCp.loginName, CommonUtils.stringToBytes(mEditAvAccount.getText().toString()), 20);
        CommonUtils.fillBytes((byte)0, tempAvCp.checkCode, 20);
        CommonUtils.copyBytesPadded(tempAvCp.checkCode, CommonUtils.stringToBytes(mEditAvVerCode.getText().toString()), 20);
        CommonUtils.fillBytes((byte)0, tempAvCp.loginPwd, 50);
        CommonUtils.copyBytesPadded(tempAvCp.loginPwd, CommonUtils.stringToBytes(mEditAvPwd.getText().toString()), 50);
        CommonUtils.fillBytes((byte)0, tempAvCp.serialNo, 50);
        CommonUtils.copyBytesPadded(tempAvCp.serialNo, CommonUtils.stringToBytes(mEditAvSn.getText().toString()), 50);

        // The spinner index maps to a channel one higher, e.g. index 2 gives channel 3.
        tempAvCp.channelNo = mAvChList.get(mSpinner_av_ch.getSelectedIndex());

        // A new entry has nothing to compare against, so back or goback always asks whether to
        // save it.
        if (mAvCp == null)
            return true;

        // This and the next loop only log the first differing index of the name and the check
        // code; they do not affect the result.
        for (int i = 0; i < 20; i++)
        {
            if (mAvCp.avName[i] != tempAvCp.avName[i]) {
                Log.d(TAG, "av compare name ERR: " + i);

                break;
            }
        }

        for (int i = 0; i < 20; i++) {
            if (mAvCp.checkCode[i] != tempAvCp.checkCode[i]) {
                Log.d(TAG, "av compare key ERR: " + i);
                break;
            }
        }

        // Only this whole-record comparison decides the result. For example, changing the channel
        // from 1 to 3 changes channelNo, some byte differs, and true is returned.
        byte[] avCpBytes = mAvCp.toBytes();
        byte[] tempAvCpBytes = tempAvCp.toBytes();

        for (int i = 0; i < AvInfo.SIZE; i++) {
            if (avCpBytes[i] != tempAvCpBytes[i]) {
                Log.d(TAG, "av compare ALL ERR: " + i);

                return true;
            }
        }

        // Reached only when every byte up to AvInfo.SIZE matches.
        return false;
    }

    /**
     * Repeats the widget-to-record copy done in AvCfgIsChanged, records whether this is a new
     * entry, then sends the record. The activity stays open until HandleEditAvResult reports the
     * outcome.
     */
    private void AvSaveToSvr()
    {
        Log.d(TAG, "av cp_S_1_8  save start name_len: " + tempAvCp.avName.length + "  name:" + CommonUtils.fromNullTerminated(tempAvCp.avName));

        CommonUtils.fillBytes((byte)0, tempAvCp.avName, 20);
        CommonUtils.copyBytesPadded(tempAvCp.avName, CommonUtils.stringToBytes(mEditAvPosition.getText().toString()), 20);

        tempAvCp.avType = mAvTypeList.get(mSpinner_av_type.getSelectedIndex());

        CommonUtils.fillBytes((byte)0, tempAvCp.loginName, 20);
        CommonUtils.copyBytesPadded(tempAvCp.loginName, CommonUtils.stringToBytes(mEditAvAccount.getText().toString()), 20);
        CommonUtils.fillBytes((byte)0, tempAvCp.checkCode, 20);
        CommonUtils.copyBytesPadded(tempAvCp.checkCode, CommonUtils.stringToBytes(mEditAvVerCode.getText().toString()), 20);
        CommonUtils.fillBytes((byte)0, tempAvCp.loginPwd, 50);
        CommonUtils.copyBytesPadded(tempAvCp.loginPwd, CommonUtils.stringToBytes(mEditAvPwd.getText().toString()), 50);
        CommonUtils.fillBytes((byte)0, tempAvCp.serialNo, 50);
        CommonUtils.copyBytesPadded(tempAvCp.serialNo, CommonUtils.stringToBytes(mEditAvSn.getText().toString()), 50);

        tempAvCp.channelNo = mAvChList.get(mSpinner_av_ch.getSelectedIndex());

        // Must be decided before sending, because HandleEditAvResult uses it after the reply
        // arrives.
        if (mAvCp == null)
        {
            IsNewAvCp = true;
        }else
        {
            IsNewAvCp = false;
        }

        // Sends the working copy. Success or failure comes back through HandleEditAvResult, not as
        // a return value.
        mCommHelper.editNv((byte) 2, tempAvCp);

        Log.d(TAG, "av cp_S_1_8  save end name_len: " + tempAvCp.avName.length + "  name:" + CommonUtils.fromNullTerminated(tempAvCp.avName));
    }

    /**
     * Shows a titled message with one confirm button whose listener does nothing.
     */
    private void AvSaveShowCheckOkDialog(int title, int msg_id)
    {
        final DialogView mDialog = new DialogView();

        mDialog.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick2(View v) {
            }

        }, null, null);

        mDialog.showDialog(this, getResources().getString(title), getResources().getString(msg_id));
    }

    /**
     * MsgHeadPtr 0 or 7 is treated as success and any other value as failure. On success the
     * shared list in CommHelper is updated first, then the activity returns its result on the UI
     * thread.
     */
    @Override
    public void HandleEditAvResult(short MsgHeadPtr, byte result) {

        Log.d(TAG, "av nv_S_2_ " + tempAvCp.avId);

        switch (MsgHeadPtr)
        {
            case 0:
            case 7:
                if (IsNewAvCp)
                {
                    Log.d(TAG, "av nv_S_2_0  new");

                    // A new entry is appended to CommHelper's list. An existing one is located by
                    // account id and avId and replaced in place; if the lookup returns -1, nothing
                    // is replaced.
                    mCommHelper.addAvCp(tempAvCp);

                }else
                {
                    int idx;
                    idx = mCommHelper.findAvIndex(mCommHelper.getAccountId(), tempAvCp.avId);
                    Log.d(TAG, "av nv_S_2_0  up name_len: " + tempAvCp.avName.length + "  name:" + CommonUtils.fromNullTerminated(tempAvCp.avName));
                    if (idx != -1)
                    {
                        mCommHelper.setGroupAt(idx, tempAvCp);
                    }
                }

                Log.d(TAG, "av nv_S_2_name " + mCommHelper.avControls.size() + CommonUtils.fromNullTerminated(tempAvCp.avName) + "  user_id: " + tempAvCp.userId + "  av_id:" + tempAvCp.avId);

                // 查找刚添加进组里的av cp
                AvInfo avcp;

                avcp = new AvInfo();
                // These two lookups, one with account -1L and one with the current account, only
                // feed the log lines.
                avcp = mCommHelper.findAvCp(-1L, tempAvCp.avId);
                Log.d(TAG, avcp==null?"av nv_S_2_1  -1 null":"av nv_S_2_1  -1 user_id:" + avcp.userId);

                avcp = mCommHelper.findAvCp(mCommHelper.getAccountId(), tempAvCp.avId);
                Log.d(TAG, avcp==null?"av nv_S_2_2  user_id null":"av nv_S_2_2  user_id:" + avcp.userId);

                // setResult and finish run in a Runnable on the UI thread. IsOnUiThread brackets
                // that work so onDestroy waits until it is done.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;

                        Intent intent = new Intent();

                        intent.putExtra("AV_ID", tempAvCp.avId);
                        // NEW_AV_ID carries the boolean new-entry flag, not an id.
                        intent.putExtra("NEW_AV_ID", IsNewAvCp);

                        // Result code 52 marks a saved entry; the cancel paths return 0 with AV_ID
                        // -1.
                        setResult(52, intent);

                        finish();

                        IsOnUiThread = false;
                    }
                });

                break;

            default:
                // A code of -1 shows a timeout toast before the general save-failure toast; other
                // failure codes show only the second.
                if (MsgHeadPtr == -1)
                    Toast.makeText(this, R.string.cmd_timeout, Toast.LENGTH_SHORT).show();
                Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Same one-button message dialog as AvSaveShowCheckOkDialog.
     */
    private void showCheckOkDialog(int title, int msg_id)
    {
        final DialogView mDialog = new DialogView();

        mDialog.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick2(View v) {
            }

        }, null, null);

        mDialog.showDialog(this, getResources().getString(title), getResources().getString(msg_id));
    }

    public void IconBtnOnClick(View v)
    {
        v.getTag();
    }

    /**
     * Maps each block to a ContactItem made of its name and hint, both read as null-terminated
     * strings. An empty input list gives an empty result.
     */
    public List<ContactItem> getDispList(short MsgHeadPtr, ArrayList<HashBlock> SubscribeBlockList)
    {
        int i;
        String str1, str2;
        List<ContactItem> listContact = new ArrayList<ContactItem>();

        for (i = 0; i < SubscribeBlockList.size(); i++) {

            str1 = CommonUtils.fromNullTerminated(SubscribeBlockList.get(i).name);
            str2 = CommonUtils.fromNullTerminated(SubscribeBlockList.get(i).hint);

            listContact.add(new ContactItem(str1, str2));
        }

        return listContact;
    }

    /**
     * Empties and then drops the three selection lists. The null checks let it run more than once.
     */
    public void clearData() {

        if (mSelectSubTypeList != null)
            mSelectSubTypeList.clear();
        mSelectSubTypeList = null;

        if (mSelectNvTypeList != null)
            mSelectNvTypeList.clear();
        mSelectNvTypeList=null;

        if (mSelectAbTypeList != null)
            mSelectAbTypeList.clear();
        mSelectAbTypeList = null;

    }

    /**
     * Re-registers this activity as CommHelper's callback and interface mode before handling any
     * result, so later replies come here again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FileLogger.log(TAG, "onActivityResult, requestCode:" + requestCode);

        mCommHelper = CommHelper.getInstance();
        mCommHelper.setCommCallback(this);
        mCommHelper.setMode(mCommHelper.INTERFACE_CHIP);

        // Request 4 with result 1 returns a gateway id and NV id. Only an adapter row is appended
        // here; tempAvCp.nvList and nvCount are not changed.
        if (requestCode == 4 && resultCode == 1) {
            int gatewayid;
            short nv_id;
            NvControlPoint nvItem;
            String devName;
            String devNtf;
            DeviceItem deviceInfo;

            gatewayid = data.getIntExtra("GwId", 0);
            nv_id  =  data.getShortExtra("NvId",(short)0);
            // A row is added only if the pair resolves to an NV, labelled "location:name".
            nvItem = mCommHelper.findNvItem(gatewayid, nv_id);
            if ( nvItem != null) {
                devName = mCommHelper.getLightName(nvItem.nvType,(byte)0);
                devNtf =  CommonUtils.fromNullTerminated(nvItem.location) + ":" + CommonUtils.fromNullTerminated(nvItem.name);
                deviceInfo = new DeviceItem(nv_id, devName,  devNtf,"", getResources().getColor(R.color.orange),false);
                mDeviceAdapter.addItem(deviceInfo);
            }
        }
    }

    /**
     * Row index equals slot index, and the row at index nvCount is the add row. For example, with
     * nvCount 3, rows 0–2 edit existing slots; row 3 opens the dialog with newaddnv true and fills
     * nvList[3], unless 10 slots are already used, in which case a toast is shown.
     */
    @Override
    public void onItemClick(View view, int position) {
        boolean sel_null;
        Log.d(TAG, "avnv sel_ " + position);

        // mAvNv becomes the array element itself, so the dialog's confirm writes straight into
        // this slot.
        mAvNv = tempAvCp.nvList[position];
        sel_null = position == tempAvCp.nvCount;

        if (sel_null && tempAvCp.nvCount >= 10){
            Toast.makeText(this, getString(R.string.error_gw_over), Toast.LENGTH_SHORT).show();
        }else
            showAvNvDialog(this,position,mAvNv,sel_null);

        Log.d(TAG, "av nv sel_0_ " + position);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        Log.d(TAG, "av nv long_0_ " + position);
        showOperaDialog(position);
    }

    /**
     * Offers delete, move up, move down and cancel for one slot. Each action keeps nvList and the
     * adapter rows in the same order.
     */
    private void showOperaDialog(int position) {
        mSelectIndex = position;
        DeviceItem deviceInfo = mDeviceAdapter.getItem(position);
        int nvId = deviceInfo.id;
        int maxposition = mDeviceAdapter.getItemCount();
        if (position == maxposition -1)  //+按钮位置不弹出菜单
            return;

        // 添加列表项
        ArrayList<String> nameList = new ArrayList<>();
        int pos = 0;

        nameList.add(pos++,getResources().getString(R.string.delete));
        nameList.add(getResources().getString(R.string.move_up));
        nameList.add(getResources().getString(R.string.move_down));


        nameList.add(getResources().getString(R.string.cancel));

        // The callback's position is the menu item index (0 delete, 1 up, 2 down, 3 cancel); the
        // row comes from mSelectIndex.
        BottomSheetHelper.showList(this, nameList, new BottomSheetHelper.OnSheetItemListener() {
            @Override
            public void onItemSelected(Dialog dialog, int position) {

                SequenceField tmp;
                DeviceItem deviceInfo;
                Log.d(TAG, "av nv_st_   " + position);

                switch (position) {
                    case 0:
                        mDeviceAdapter.removeItem(mSelectIndex);
                        // Later slots shift down one by copyFrom, copying contents rather than
                        // references. For example, nvCount 4 and deleting index 1 moves slots 2
                        // and 3 to 1 and 2, and nvCount becomes 3.
                        if (mSelectIndex < tempAvCp.nvCount - 1)
                        {
                            for (int i = mSelectIndex; i < tempAvCp.nvCount-1; i++)
                                tempAvCp.nvList[i].copyFrom(tempAvCp.nvList[i+1]);
                        }

                        tempAvCp.nvCount -= 1;

                        break;
                    // Swaps slot contents through a temporary copy. The adapter mirrors the swap
                    // by removing the row above and reinserting it at mSelectIndex: for index 2,
                    // row 1 is removed and reinserted at 2, so the selected row ends at 1.
                    case 1:     //上移
                        if (mSelectIndex > 0) {
                            tmp = new SequenceField();
                            tmp.copyFrom(tempAvCp.nvList[mSelectIndex - 1]);
                            tempAvCp.nvList[mSelectIndex - 1].copyFrom(tempAvCp.nvList[mSelectIndex]);
                            tempAvCp.nvList[mSelectIndex].copyFrom(tmp);
                            deviceInfo = mDeviceAdapter.getItem(mSelectIndex - 1);
                            mDeviceAdapter.removeItem(mSelectIndex - 1);
                            mDeviceAdapter.insertItem(mSelectIndex, deviceInfo);
                        }
                        break;
                    case 2:     //下移
                        // The nvCount - 1 bound stops the last slot from moving below it, so the
                        // add row stays last.
                        if (mSelectIndex < tempAvCp.nvCount - 1) {
                            tmp = new SequenceField();
                            tmp.copyFrom(tempAvCp.nvList[mSelectIndex + 1]);
                            tempAvCp.nvList[mSelectIndex + 1].copyFrom(tempAvCp.nvList[mSelectIndex]);
                            tempAvCp.nvList[mSelectIndex].copyFrom(tmp);
                            deviceInfo = mDeviceAdapter.getItem(mSelectIndex + 1);
                            // Removing the row below and inserting it at mSelectIndex pushes the
                            // selected row down. For example, with index 1, row 2 is reinserted at
                            // 1 and the selected row moves to 2.
                            mDeviceAdapter.removeItem(mSelectIndex + 1);
                            mDeviceAdapter.insertItem(mSelectIndex, deviceInfo);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Two-button dialog whose first button is "no" and second is "yes", each with its own
     * listener.
     */
    private void showWhetherSaveDialog(int titId, int msgId, DialogView.OnDialogButtonListener noListener, DialogView.OnDialogButtonListener yesListener) {
        final DialogView mDialog = new DialogView();
        mDialog.setButton(getResources().getString(R.string.no), noListener, getResources().getString(R.string.yes), yesListener);
        mDialog.showDialog(this, getResources().getString(titId), getResources().getString(msgId));
    }

    /**
     * The stored entry is found and tempAvCp is built before ButterKnife.bind and the widget
     * setup, because the widgets are filled from tempAvCp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IsOnUiThread = false;

        ScreenUtils.setStatusBarTransparent(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);

        setContentView(R.layout.av_recyclerview_layout);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mCommHelper = CommHelper.getInstance();
        mCommHelper.setCommCallback(this);
        mCommHelper.setMode(mCommHelper.INTERFACE_CHIP);

        // A missing extra gives -1. The id is narrowed to a byte before the lookup.
        byte avId = (byte)getIntent().getIntExtra("AV_ID", -1);

        mAvCp = mCommHelper.findAvCp(mCommHelper.getAccountId(), avId);
        tempAvCp = new AvInfo();

        mAvNv = new SequenceField();
        tempAvNv = new SequenceField();

        FileLogger.log(TAG, "av onCreate, av_id:" + avId);
        // No stored entry: allocate an id for this account and fill every field with a default.
        if (mAvCp == null)
        {
            FileLogger.log(TAG, "av onCreate is null");
            // create new av:
            tempAvCp.avId = mCommHelper.allocAvIndex(mCommHelper.getAccountId());
            tempAvCp.userId = mCommHelper.getAccountId();

            CommonUtils.fillBytes((byte) 0, tempAvCp.avName, 20);
            // The default name is the AV string followed by id + 1; for example, allocAvIndex
            // returning 3 gives the AV string followed by 4.
            CommonUtils.copyBytesPadded(tempAvCp.avName, CommonUtils.stringToBytes(String.format("%s%d", getString(R.string.av), tempAvCp.avId + 1)), 20);
            FileLogger.log(TAG, "av name_set_len: " + tempAvCp.avName.length);
            tempAvCp.avType = 2;
            CommonUtils.fillBytes((byte) 0, tempAvCp.loginName, 20);

            if (mCommHelper.avControls.size() > 0)
            {
                // Reuses the login name of the last entry in CommHelper's list; with an empty list
                // the default account constant is used instead.
                CommonUtils.copyBytesPadded(tempAvCp.loginName, mCommHelper.avControls.get(mCommHelper.avControls.size()-1).loginName, 20);
            }else {
                CommonUtils.copyBytesPadded(tempAvCp.loginName, CommonUtils.stringToBytes(HikDefaults.DEFAULT_ACCOUNT), 20);
            }
            CommonUtils.fillBytes((byte) 0, tempAvCp.checkCode, 20);
            CommonUtils.copyBytesPadded(tempAvCp.checkCode, CommonUtils.stringToBytes(HikDefaults.DEFAULT_VER_CODE), 20);
            CommonUtils.fillBytes((byte) 0, tempAvCp.loginPwd, 50);
            CommonUtils.copyBytesPadded(tempAvCp.loginPwd, CommonUtils.stringToBytes(HikDefaults.DEFAULT_PASSWORD), 50);
            CommonUtils.fillBytes((byte) 0, tempAvCp.serialNo, 50);
            CommonUtils.copyBytesPadded(tempAvCp.serialNo, CommonUtils.stringToBytes(HikDefaults.DEFAULT_SN), 50);
            tempAvCp.avStatus = 0;
            // Channel 1 makes the channel spinner start at index 0.
            tempAvCp.channelNo = (byte) 1;
            tempAvCp.avMode = 0;

            tempAvCp.avFlags = 0;
            tempAvCp.nvCount  = 0;
            tempAvCp.avReserved[0] = 0;
        }else
        {
            FileLogger.log(TAG, "av copy av_name:" + CommonUtils.fromNullTerminated(mAvCp.avName));

            // Editing a copy leaves the stored entry untouched until a save succeeds, and keeps it
            // as the baseline for AvCfgIsChanged.
            tempAvCp.copy(mAvCp);
        }

        FileLogger.log(TAG, "av create tempAvCp_name_len:" + tempAvCp.avName.length + "  name:" + CommonUtils.fromNullTerminated(tempAvCp.avName));

        ButterKnife.bind(this);

        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mToolBar.getLayoutParams();
        // Toolbar height is the status bar height plus the toolbar dimension, because the status
        // bar was made transparent and the toolbar sits under it.
        layoutParams.height = ScreenUtils.getStatusBarHeight(this) + (int)getResources().getDimension(R.dimen.toolbar_hei);
        mToolBar.setLayoutParams(layoutParams);

        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(this);

        mBtnMenu = (Button) findViewById(R.id.menu);
        ViewGroup.LayoutParams params = mBtnMenu.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        mBtnMenu.setLayoutParams(params);
        mBtnMenu.setText(R.string.save);
        mBtnMenu.setTextColor(getResources().getColor(R.color.purple));
        mBtnMenu.setBackgroundColor(Color.TRANSPARENT);
        mBtnMenu.setTextSize(20);
        mBtnMenu.setOnClickListener(this);

        mTxtViewTitle.setText(String.format("%s%s", getString(R.string.setting), getString(R.string.av)));

        mEditAvPosition.setText(CommonUtils.fromNullTerminated(tempAvCp.avName));

        List<String> strNameList = new ArrayList<>();

        mAvTypeList = new ArrayList<>();

        // Only one type is offered and the spinner is disabled, so the type cannot be changed
        // here.
        strNameList.add(0, getString(R.string.camera_third));

        mAvTypeList.add(0, (byte)2);

        mSpinner_av_type.setItems(strNameList);
        mSpinner_av_type.setSelectedIndex(0);

        mSpinner_av_type.setEnabled(false);

        mEditAvAccount.setText(CommonUtils.fromNullTerminated(tempAvCp.loginName));
        mEditAvPwd.setText(CommonUtils.fromNullTerminated(tempAvCp.loginPwd));
        mEditAvSn.setText(CommonUtils.fromNullTerminated(tempAvCp.serialNo));
        mEditAvVerCode.setText(CommonUtils.fromNullTerminated(tempAvCp.checkCode));

        strNameList = new ArrayList<>();

        mAvChList = new ArrayList<>();

        // Builds labels "01" to "16" with values 1 to 16 at indices 0 to 15.
        for (Byte i = 0; i < 16; i++)
        {
            strNameList.add(i, CommonUtils.zeroPad(i+1, 2));
            mAvChList.add(i, (byte)(i+1));
        }

        mSpinner_av_ch.setItems(strNameList);
        // channelNo minus one is the spinner index, so a stored channel must lie in 1..16 for a
        // valid index.
        mSpinner_av_ch.setSelectedIndex(tempAvCp.channelNo-1);


        ArrayList<DeviceItem> deviceList = new ArrayList<>();
        // One row per used slot, in slot order. Each slot's value and version are looked up as a
        // pair; the picker stores a gateway id in value and an NV id in version.
        for (int i=0;i<tempAvCp.nvCount;i++){

            DeviceItem deviceInfo;
            int nv_idx;
            nv_idx = mCommHelper.indexOfNvItem(tempAvCp.nvList[i].value, tempAvCp.nvList[i].version);
            // Slots that resolve show the light name and "location.name", with the gateway name
            // put in front when there are more than two gateways. The row id is the index into
            // nvItems.
            if (nv_idx >= 0 && nv_idx < mCommHelper.nvItems.size()) {
                NvControlPoint nvItem = mCommHelper.nvItems.get(nv_idx);
                String devName = mCommHelper.getLightName(nvItem.nvType, (byte) 0);
                String devNtf;
                if (mCommHelper.gateways.size() > 2) {
                    GwCp gw = mCommHelper.findGateway(nvItem.gwId);
                    devNtf = String.format("%s.%s.%s", CommonUtils.fromNullTerminated(gw.name), CommonUtils.fromNullTerminated(nvItem.location), CommonUtils.fromNullTerminated(nvItem.name));
                } else {
                    devNtf = String.format("%s.%s", CommonUtils.fromNullTerminated(nvItem.location), CommonUtils.fromNullTerminated(nvItem.name));
                }
                deviceInfo = new DeviceItem(nv_idx, devName, devNtf, "", getResources().getColor(R.color.orange), true);
                deviceList.add(deviceInfo);
            }else {
                // Unresolved slots get id 65520 and show the "unselect" text when version is
                // 65535, otherwise the "invalid" text.
                deviceInfo = new DeviceItem((int)65520,"",String.format("%s",getString(tempAvCp.nvList[i].version == 65535?R.string.unselect_nv:R.string.invalid_nv)),"", getResources().getColor(R.color.orange),true);
                deviceList.add(deviceInfo);
            }
        }

        // Add row with id -1; it must stay last for the row-to-slot mapping to hold.
        DeviceItem deviceInfo = new DeviceItem(-1,null, getString(R.string.add_new_nv),"", getResources().getColor(R.color.orange),true);
        deviceList.add(deviceInfo);

        mDeviceAdapter = new ButtonItemAdapter(this, true, deviceList);
        mDeviceAdapter.setShowInfo(true);
        mDeviceAdapter.setOnItemClickListener((ButtonItemAdapter.ButtonItemClickListener)this);
        mDeviceAdapter.setOnItemLongClickListener((ButtonItemAdapter.ButtonItemLongClickListener)this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mDeviceAdapter);

        // Pull-to-refresh is turned off; the layout is only used as a container.
        mRefreshLayout.setEnabled(false);
    }

    /**
     * Busy-waits until the posted finishing Runnable clears IsOnUiThread, then drops the reference
     * to the shared helper.
     */
    @Override
    public void onDestroy() {

        while (IsOnUiThread);

        super.onDestroy();

        if (!DEBUG && mCommHelper != null) {
            mCommHelper = null;
        }
    }

    /**
     * goback asks to save only when AvCfgIsChanged reports a change. "No" finishes with result 0
     * and AV_ID -1; "yes" saves and leaves finishing to HandleEditAvResult. The menu button saves
     * directly without checking for changes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.goback: {
                Log.d(TAG, "av return button _1");

                if (AvCfgIsChanged()) {

                    showWhetherSaveDialog(R.string.alert, R.string.whether_save, new DialogView.OnDialogButtonListener() {
                        @Override
                        public void onClick2(View view) {

                            Intent intent = new Intent();
                            intent.putExtra("AV_ID", -1);

                            setResult(0, intent);

                            finish();
                        }
                    }, new DialogView.OnDialogButtonListener() {
                        @Override
                        public void onClick2(View view) {

                            AvSaveToSvr();

                        }
                    });
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("AV_ID", -1);
                    setResult(0, intent);

                    finish();
                }
                break;
            }
            case R.id.menu:
                AvSaveToSvr();
                break;
            default:break;
        }
    }

    /**
     * Mirrors the goback handling. Returning true consumes the back key, so the default finish
     * does not run while the dialog is open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intent intent;

        if (keyCode == KeyEvent.KEYCODE_BACK){

            Log.d(TAG, "av return button _3");

            if (AvCfgIsChanged()) {

                showWhetherSaveDialog(R.string.alert, R.string.whether_save, new DialogView.OnDialogButtonListener() {
                    @Override
                    public void onClick2(View view) {

                        Intent intent = new Intent();
                        intent.putExtra("AV_ID", -1);

                        setResult(0, intent);

                        finish();
                    }
                }, new DialogView.OnDialogButtonListener() {
                    @Override
                    public void onClick2(View view) {

                        AvSaveToSvr();

                    }
                });

            }else {
                intent = new Intent();
                intent.putExtra("AV_ID", -1);
                setResult(0, intent);

                finish();
            }


            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Writes buffered log lines whenever the activity leaves the screen.
        FileLogger.flush();
    }

    /**
     * Builds a full-screen picker of NVs from gateways that have a state entry and preselects the
     * one already in the slot. On confirm it writes the choice into the slot and relabels its row.
     * If the slot was the add row, it also increments nvCount and appends a new add row.
     */
    public void showAvNvDialog(final Activity activity, final int position, SequenceField av_nv, final boolean newaddnv) {

        Log.d(TAG, "av nv create");

        Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        RelativeLayout mToolBar;
        Button mBtnMenu;
        Button mBtnGoback;
        TextView mTxtViewTitle;
        MaterialSpinner mSpinnerSelNv;
        MaterialSpinner mSpinnerSetOperation1;
        MaterialSpinner mSpinnerSetOperation2;
        TextView mTextSpinnerSetOperation2;

        // av_nv is the slot itself, while tempAvNv holds a copy that the confirm handler
        // overwrites before writing it back.
        mAvNv = av_nv;
        tempAvNv.copyFrom(mAvNv);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = null;

        view = inflater.inflate(R.layout.av_nv_setting_layout, null , false);
        mToolBar = (RelativeLayout) view.findViewById(R.id.tool_bar);
        mToolBar.setBackgroundColor(activity.getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mToolBar.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeight(this) + (int)getResources().getDimension(R.dimen.toolbar_hei);
        mToolBar.setLayoutParams(layoutParams);
        mTxtViewTitle = (TextView)view.findViewById(R.id.title);
        mTxtViewTitle.setText(R.string.edit_device_action);

        mBtnGoback = (Button)view.findViewById(R.id.goback);
        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "av return button _2");
                dialog.dismiss();
            }
        });
        mBtnMenu = (Button) view.findViewById(R.id.menu);
        ViewGroup.LayoutParams params = mBtnMenu.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        mBtnMenu.setLayoutParams(params);
        mBtnMenu.setText(R.string.confirm);
        mBtnMenu.setTextColor(getResources().getColor(R.color.purple));
        mBtnMenu.setBackgroundColor(Color.TRANSPARENT);
        mBtnMenu.setTextSize(20);

        List<String> strNameList = new ArrayList<>();
        SelNvCpList = new ArrayList<>();
        // This local list hides the field of the same name and only gathers the gateways visited.
        ArrayList<GwCp> BindGwCpList = new ArrayList<>();
        short i, j, k;
        GwCp gw;
        NvControlPoint nv;

        strNameList.add(0, getString(R.string.unselect_nv));

        i = 1;
        for (j = 0; j < mCommHelper.gateways.size(); j++) {

            // Gateways without a state entry are skipped, so their NVs are not offered.
            if (mCommHelper.gatewayStates.get(j) == null)
                continue;

            gw = mCommHelper.getNode(j);
            BindGwCpList.add(gw);

            for (k = 0; k < mCommHelper.nvItems.size(); k++) {

                nv = mCommHelper.nvItems.get(k);

                // An NV qualifies when it belongs to this gateway and its flags share a bit with
                // 0x14; for example, flags 0x04 qualify and 0x01 do not.
                if ((nv.gwId == gw.gwId) && ((nv.flags & 0x14L) > 0)) {
                    String stringName;

                    // The gateway name is put in front only when there are more than two gateways,
                    // the same rule as the list rows.
                    if (mCommHelper.gateways.size() > 2)
                        stringName = String.format("%s . %s . %s", CommonUtils.fromNullTerminated(gw.name), CommonUtils.fromNullTerminated(nv.location), CommonUtils.fromNullTerminated(nv.name));
                    else
                        stringName = String.format("%s . %s", CommonUtils.fromNullTerminated(nv.location), CommonUtils.fromNullTerminated(nv.name));

                    Log.d("av_nv", stringName);
                    strNameList.add(i, stringName);

                    SelNvCpList.add(nv);

                    i++;
                }
            }
        }

        mSpinnerSelNv = (MaterialSpinner) view.findViewById(R.id.spinner_sel_nv);
        mSpinnerSetOperation1 = (MaterialSpinner) view.findViewById(R.id.set_operation_1);
        mSpinnerSetOperation2 = (MaterialSpinner) view.findViewById(R.id.set_operation_2);
        mTextSpinnerSetOperation2 = (TextView) view.findViewById(R.id.txt_set_operation_2);

        mSpinnerSelNv.setItems(strNameList);
        mSpinnerSelNv.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner materialSpinner, int oldPos, long id, Object newItem) {

                Log.d("av_nv_sel","select _item");
            }
        });

        // preselect the NV currently bound to this entry (0 = none)
        j = 0;
        // The gateway id is matched against value and the NV id against version. j is the list
        // index plus one to skip "unselect": a match at SelNvCpList index 2 selects spinner index
        // 3.
        for (i = 0; i < SelNvCpList.size(); i++)
        {
            if ((SelNvCpList.get(i).gwId == mAvNv.value) && (SelNvCpList.get(i).nvId == mAvNv.version))
            {
                j = (short)(i + 1);
                break;
            }
        }

        mSpinnerSelNv.setSelectedIndex(j);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int iSel;

                Log.d(TAG, "av click_12 ");

                // 判断动作是否为空
                iSel = mSpinnerSelNv.getSelectedIndex();
                // Index 0 stores -1 in both value and version, marking the slot as unselected.
                if (iSel > 0) {
                    tempAvNv.value = SelNvCpList.get(iSel-1).gwId;
                    tempAvNv.version = SelNvCpList.get(iSel-1).nvId;
                }else {
                    tempAvNv.value = -1;
                    tempAvNv.version = -1;
                }

                // Writes to the mAvNv alias and also to nvList[position]; when opened from
                // onItemClick these are the same slot.
                mAvNv.copyFrom(tempAvNv);
                tempAvCp.nvList[position].copyFrom(tempAvNv);

                String devName;
                String deviceNv = getString(R.string.sel_null);

                devName = "";
                // If the pair does not resolve, the row shows the sel_null text with an empty
                // name.
                NvControlPoint nvItem = mCommHelper.findNvItem(tempAvNv.value, tempAvNv.version);
                if (nvItem != null){

                    devName = mCommHelper.getLightName(nvItem.nvType,(byte)0);
                    GwCp gwNode = mCommHelper.findGateway(nvItem.gwId);
                    if (mCommHelper.gateways.size() > 2 && gwNode != null)
                        deviceNv = String.format("%s . %s . %s", CommonUtils.fromNullTerminated(gwNode.name), CommonUtils.fromNullTerminated(nvItem.location), CommonUtils.fromNullTerminated(nvItem.name));
                    else
                        deviceNv = String.format("%s . %s", CommonUtils.fromNullTerminated(nvItem.location), CommonUtils.fromNullTerminated(nvItem.name));
                }

                // Relabels the tapped row; for the add row, this turns it into the new slot's row.
                mDeviceAdapter.updateItemAll(position, deviceNv, devName,"");

                // Runs even when "unselect" was chosen. For example, with nvCount 2 and row 2
                // tapped, slot 2 is written, nvCount becomes 3 and a fresh add row sits at index
                // 3.
                if (newaddnv){
                    tempAvCp.nvCount++;
                    String devNew = getString(R.string.add_new_nv);
                    DeviceItem deviceInfo = new DeviceItem(-1,null, devNew,"", getResources().getColor(R.color.orange),true);
                    mDeviceAdapter.addItem(deviceInfo);
                }
                dialog.dismiss();

            }
        });

        Log.d(TAG, "avnv_13 ");
        dialog.setContentView(view);
        dialog.show();

        // After showing, the window is set to full screen with no padding and match-parent width
        // and height.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialogWindow.setAttributes(lp);
    }

}
