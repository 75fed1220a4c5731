/*
 * Lists the account's mcmd entries held in CommHelper, with a trailing add row, and opens
 * AddMcmdCpActivity to add or edit one. A long press and two confirmations delete an entry.
 * onCreate builds the adapter rows from CommHelper.mcmdList and registers this activity as
 * CommHelper's control listener in delete mode; onActivityResult registers again and updates one
 * row. A delete sends an edit command and waits for HandleDelMcmdResult, which drops the entry at
 * the index saved on confirmation. Adapter rows 0..n-1 follow mcmdList entries 0..n-1 in order, so
 * index-based changes must touch both.
 */
package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DelMcmdListener;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.popover.PopoverMenu;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;

public class AddMcmdActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        DelMcmdListener,
        MenuItemAdapter.MenuItemClickListener,
        MenuItemAdapter.MenuItemLongClickListener,
        PopoverMenu.PopoverItemListener {

    private static final String TAG = "AddMcmdActivity";
    private static final boolean DEBUG = false;
    private CommHelper mCommHelper;
    private MenuItemAdapter mMcmdListAdapter;
    private ArrayList<CmdSender> mcmdCpList;
    private PopoverMenu mPopover;
    /**
     * True only while the delete-result runnable runs on the UI thread; onDestroy waits until it
     * is false.
     */
    private boolean IsOnUiThread;
    /**
     * These view fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    RelativeLayout mToolBar;
    Button mBtnGoback;
    TextView mTxtViewTitle;
    Button mBtnMenu;

    private final byte STATE_UPDATE_FIRMWARE = 1;
    private final byte STATE_HOST_RENAME = 2;
    private final byte STATE_SCAN_LOCALGWCP = 3;
    /**
     * Row chosen for deletion, stored when the user confirms so that HandleDelMcmdResult knows
     * which row to drop; onCreate sets it to -1.
     */
    private int mMcmdSelectIndex;

    /**
     * Entry found in CommHelper for the id that the child activity returned.
     */
    private CmdSender mMcmdCp;

    /**
     * Handles the return from AddMcmdCpActivity by adding or renaming one row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "mcmdstep_S_3_ ") ;
        // Sets mode and listener again each time a child returns, so later delete results come
        // back to this activity.
        mCommHelper = CommHelper.getInstance() ;
        mCommHelper.setMode( CommHelper.MODE_DEL_MCMD ) ;
        mCommHelper.setControlListener( this) ;

        // The switch is on the result code, not the request code. Only result 32 with a data
        // intent changes anything; 0 and all other codes do nothing.
        switch(resultCode) {
            case 0:
                Log.d(TAG, "mcmdstep_S_3_0 ") ;
                break;

            case 32:
                if(data == null)
                    break;
                // A missing extra gives id -1 and a missing flag means edit. An id that CommHelper
                // cannot find ends the handling with no change.
                byte mcmd_id = data.getByteExtra("MCMD_ID", (byte) - 1) ;
                boolean add_new = data.getBooleanExtra("NEW_MCMD_ID", false) ;

                mMcmdCp = mCommHelper.findMcmdCp(mCommHelper.getAccountId(), mcmd_id) ;
                if(mMcmdCp == null)
                    break;
                int i;
                // Looks for the row whose mcmdList entry has the returned id. For a new entry at
                // the end of a list of two, the rows are [A, B, Add] and the match is at i = 2,
                // which is the add row; it becomes [A, B, C, Add].
                for (i = 0; i < mMcmdListAdapter.getItemCount(); ++i) {

                    if(mCommHelper.mcmdList.get(i) .mcmdId == mcmd_id) {
                        if(add_new) {
                            // remove "Add mcmd" string
                            mMcmdListAdapter.removeItem(i) ;
                            // add mcmd information to the list
                            String pcs_id = String.format("%s_0", "dev40_mcmd") ;

                            // append mcmd
                            DeviceItem device;

                            // The new row is built like those in onCreate: same pcs id, name
                            // decoded from the null-terminated bytes, gray colour.
                            device = new DeviceItem(mMcmdCp.mcmdId, pcs_id, CommonUtils.fromNullTerminated(mMcmdCp.name), "",
                                    getResources().getColor(R.color.gray) ,
                                    true) ;
                            mMcmdListAdapter.addItem(device) ;

                            // reappend "Add mcmd" string
                            device = new DeviceItem((byte) -1, null, getResources().getString(R.string.add_mcmd), "",
                                    getResources().getColor(R.color.gray) ,
                                    true) ;
                            mMcmdListAdapter.addItem(device) ;
                        }
                        else {
                            // edit mcmd item
                            mMcmdListAdapter.setItemName(i, CommonUtils.fromNullTerminated(mMcmdCp.name)) ;
                        }
                        // Re-reads CommHelper's list into the local field so both names point at
                        // the current list.
                        mcmdCpList = mCommHelper.mcmdList ;
                        break;
                    }
                }

                break;

            default:
                break;
        }


    }

    /**
     * Currently held wake lock, or null when none is held.
     */
    private PowerManager.WakeLock sCpuWakeLock;

    /**
     * Does nothing if a lock is already held; otherwise creates one and acquires it with a 700000
     * ms timeout, about 11.7 minutes.
     */
    private void acquireCpuWakeLock(Context context) {
        if(sCpuWakeLock != null) {
            return;
        }

        Log.d(TAG, "WakeLock.acquire") ;
        sCpuWakeLock = createPartialWakeLock(context) ;
        sCpuWakeLock.acquire(700000L) ;
    }

    /**
     * Asks PowerManager for a screen-dim wake lock, which keeps the screen on at low brightness
     * while held.
     */
    private PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE) ;
        return pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "scr_on:scron") ;
    }

    /**
     * Does nothing when no lock is held; it clears the field after release so acquireCpuWakeLock
     * can create a fresh one.
     */
    public void releaseCpuLock() {
        if(sCpuWakeLock != null) {
            Log.d(TAG, "WakeLock.release") ;
            sCpuWakeLock.release() ;
            sCpuWakeLock = null;
        }
    }


    /**
     * The No button has no listener and only closes the dialog; Yes runs the given listener. Title
     * and message are string resource ids.
     */
    private void showDeleteDialog(final int title, final int message, DialogView.OnDialogButtonListener listener) {
        DialogView dialogView = new DialogView() ;
        String btn_text = getResources().getString(R.string.no) ;
        dialogView.setButton(btn_text, null, getResources().getString(R.string.yes), listener) ;
        dialogView.showDialog(this, getResources().getString(title), getResources().getString(message)) ;
    }

    /**
     * Shows a delete/cancel sheet for a real entry. Positions at or past mcmdList.size(), such as
     * the add row, return at once, as do rows with id -1.
     */
    private void showOperaDialog(int position) {

        if(position < 0 || position >= mCommHelper.mcmdList.size())
            return;
        // The row id holds the mcmdId from onCreate; -1 marks the add row.
        final int userId = mMcmdListAdapter.getItem(position) .id;
        if(userId == -1)
            return;
        final CmdSender cmd = mCommHelper.mcmdList.get(position) ;
        if(cmd == null)
            return;
        final int position_f = position;
            BottomSheetHelper.showList(this,
                    new ArrayList<>(Arrays.asList(
                            getResources().getString(R.string.delete) ,
                            getResources().getString(R.string.cancel)))

                    ,
                    new BottomSheetHelper.OnSheetItemListener() {
                        @Override
                        public void onItemSelected(Dialog sheet, int index) {
                            // Only index 0 (delete) acts; cancel at index 1 takes no action here.
                            if(index == 0) {
                                showDeleteDialog(R.string.alert, R.string.delete_check_alert, new DialogView.OnDialogButtonListener() {
                                    @Override
                                    public void onClick2(View button) {
                                                // The index is saved before the command is sent,
                                                // because the result callback only receives the id
                                                // and uses this index to find the row.
                                                mMcmdSelectIndex = position_f;
                                                // Sends edit command 9 with the account id, the row
                                                // id narrowed to a byte and the entry's bindGwId.
                                                // The outcome arrives later through
                                                // HandleDelMcmdResult.
                                                mCommHelper.sendEditCmd((byte) 9, mCommHelper.getAccountId(), (byte) userId, cmd.bindGwId) ;
                                    }
                                }) ;
                            }
                        }
                    }) ;
    }

    /**
     * Receives the delete outcome and posts the list change to the UI thread, since the adapter
     * must be changed there; mcmd_id is not used, only the saved index.
     */
    @Override
    public void HandleDelMcmdResult(final short res, final byte mcmd_id) {
        Log.d(TAG, "mcmdstep_D_2_0" + "    " + mMcmdSelectIndex) ;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                IsOnUiThread = true;

                switch(res) {
                    case 0:
                        Log.d(TAG, "mcmdstep_D_ user_id " + mCommHelper.mcmdList.get(mMcmdSelectIndex) .userId 
                                +  " mcmd_id"+((int) mCommHelper.mcmdList.get(mMcmdSelectIndex) .mcmdId) ) ;
                        // update the adapter items
                        mMcmdListAdapter.removeItem(mMcmdSelectIndex) ;
                        mCommHelper.removeMcmdItem(mMcmdSelectIndex) ;
                        Log.d(TAG, "mcmdstep_D_2_3" + "  user_id ") ;
                        break;

                    // A result of -1 shows a timeout toast; any other non-zero code shows a
                    // delete-failed toast, and the list is left as it was.
                    case -1:
                        Toast.makeText(AddMcmdActivity.this, R.string.cmd_timeout, Toast.LENGTH_SHORT) .show() ;
                        break;
                    default:
                        Toast.makeText(AddMcmdActivity.this, R.string.del_failed, Toast.LENGTH_SHORT) .show() ;
                        break;
                }

                IsOnUiThread = false;
            }
        }) ;

    }

    /**
     * Only the back button is handled: it clears a pending refresh action and returns
     * RESULT_CANCELED with DATA_RESULT false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                if(mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
                    mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                }
                Intent intent = new Intent() ;
                intent.putExtra("DATA_RESULT", false) ;
                this.setResult(RESULT_CANCELED,intent) ;
                finish() ;
                break;
            default:
                break;
        }
    }

    /**
     * Writes out buffered log lines whenever the screen leaves view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FileLogger.flush();
    }

    /**
     * The layout must be set before ButterKnife.bind, and the bind must come before any use of the
     * view fields below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        IsOnUiThread = false;

        setContentView(R.layout.refresh_recycleview_layout) ;

        // With a transparent status bar the toolbar runs under it, so its height adds the
        // status-bar height. A 24 px bar and a 48 px toolbar dimension give 72 px.
        ScreenUtils.setStatusBarTransparent(this, true) ;

        ScreenUtils.setStatusBarColor(this, R.color.translucent) ;

        ButterKnife.bind(this) ;

        //set theme
        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar) ) ;
        ViewGroup.LayoutParams lp = mToolBar.getLayoutParams() ;
        lp.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei) ;
        mToolBar.setLayoutParams(lp) ;
        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black) ;
        mBtnGoback.setOnClickListener(this) ;

        mPopover = new PopoverMenu(this, this) ;
        mPopover.setBackgroundColor(getResources().getColor(R.color.popover) ) ;
        mBtnMenu.setBackgroundResource(R.drawable.ic_add_black) ;
        // The menu button starts hidden; the listeners below take effect only if it is made
        // visible.
        mBtnMenu.setVisibility(View.GONE) ;

            mBtnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopover.isShowing()) {
                        mPopover.dismiss() ;
                    } else {
                        int mOrientation = getResources().getConfiguration().orientation;
                        Rect rect = ScreenUtils.getViewRect(AddMcmdActivity.this, v) ;
                        Point point;
                        // The popover anchors at the button's left edge, level with its centre, in
                        // landscape. In portrait it anchors at the button's horizontal centre, 45
                        // dp below its top.
                        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            point = new Point(rect.left, rect.centerY()) ;
                        } else {
                            point = new Point(rect.centerX(), rect.top + ScreenUtils.dpToPx(45, getResources())) ;
                        }

                        ArrayList<String> menu_items = new ArrayList<>() ;
                        menu_items.add(getResources().getString(R.string.add_gateway)) ;
                        mPopover.showAtPoint(point, 2, menu_items, (ViewGroup) mToolBar.getParent()) ;
                    }
                }
            }) ;

            String flag = getResources().getString(R.string.soft_flag) ;
            // The long-press action is attached only when the soft_flag string contains production
            // or beta. It marks the action as an update and starts a scan of subnet 1.
            if(flag.contains("production") || flag.contains("beta") ) {
                mBtnMenu.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mCommHelper.operaAction = OperaAction.OPERAACTION_UPDATE;

                        new ArrayList<>() ;
                        mCommHelper.scanSubnet(1) ;
                        return true;
                    }
                }) ;
            }

        mTxtViewTitle.setText(R.string.mcmd_manage) ;

        // Registers this activity for delete-mode callbacks and applies the account key and token
        // before any command is sent.
        mCommHelper = CommHelper.getInstance() ;
        mCommHelper.setMode( CommHelper.MODE_DEL_MCMD ) ;
        mCommHelper.setControlListener( this) ;
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),mCommHelper.getAccountToken()) ;
        mcmdCpList = mCommHelper.mcmdList ;
        mMcmdSelectIndex=-1;

        ArrayList<DeviceItem> devItems = new ArrayList<>() ;
        // Builds one row per mcmdList entry, in the same order, with the entry's mcmdId as the row
        // id.
        for(short i = 0; i < mcmdCpList.size() ; ++i) {
            String mcmd_name = CommonUtils.fromNullTerminated(mcmdCpList.get(i) .name) ;
            // A name that decodes to null is shown as an empty string.
            mcmd_name = (mcmd_name == null) ? "" : mcmd_name;
            // Gives "dev40_mcmd_0", the same pcs id for every row.
            String pcs_id = String.format("%s_0", "dev40_mcmd") ;
            Log.d(TAG, "mcmdstep_SA_ " + ((int) mcmdCpList.get(i) .mcmdId) + "    name_size: "+mcmdCpList.get(i) .name.length ) ;
            Log.d(TAG, "mcmdstep_SAA_ " + ((int) mCommHelper.mcmdList.get(i) .mcmdId) + "    name_size: "+mcmdCpList.get(i) .name.length ) ;

            DeviceItem device = new DeviceItem(mcmdCpList.get(i) .mcmdId, pcs_id, mcmd_name, "",
                    getResources().getColor(R.color.gray) , true) ;
            devItems.add(device) ;
        }
        // add "Add mcmd" entry
        DeviceItem device = new DeviceItem((byte) -1, null, getResources().getString(R.string.add_mcmd), "",getResources().getColor(R.color.gray) , true) ;
        devItems.add(device) ;

        mMcmdListAdapter = new MenuItemAdapter(this, false, devItems) ;
        mMcmdListAdapter.setOnItemClickListener(this) ;
        mMcmdListAdapter.setOnItemLongClickListener(this) ;

        // Use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) ;
        mRecyclerView.setLayoutManager(mLayoutManager) ;
        mRecyclerView.setAdapter(mMcmdListAdapter) ;

        mRefreshLayout.setColorSchemeColors(Color.GREEN) ;
        // Pull-to-refresh is disabled, and onRefresh only stops the spinner.
        mRefreshLayout.setEnabled(false) ;
        mRefreshLayout.setOnRefreshListener(this) ;
    }

    /**
     * Opens the editor with the row's id as MCMD_ID, which is -1 for the add row, under request
     * code 32.
     */
    @Override public void onItemClick(View v, int position) {
        Intent it = new Intent() ;

        it.putExtra("MCMD_ID", mMcmdListAdapter.getItem(position) .id) ;
        it.setClass(this, AddMcmdCpActivity.class) ;
        startActivityForResult(it, 32) ;
    }

    @Override public void onItemLongClick(View v,int position) {
        showOperaDialog(position) ;
        Log.d(TAG, "mcmdstep_D_6_1" + "  ") ;
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(false) ;
    }

    /**
     * Every popover item does the same thing: it applies the account keys again and asks
     * CommHelper for a refresh after 1500 ms.
     */
    @Override
    public void popViewItemClicked(int position) {
        FileLogger.log(TAG, "mylogin3") ;
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),mCommHelper.getAccountToken()) ;
        mCommHelper.delayedRefresh(1500) ;
    }

    @Override
    public void onDestroy() {
        while(IsOnUiThread) ;
        super.onDestroy() ;
        // Drops only this activity's reference; the CommHelper singleton stays alive.
        if(mCommHelper != null) {
            mCommHelper = null;
        }
    }

    /**
     * Handles the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the refresh spinner is showing, the back key is left unhandled. Otherwise it acts
        // like the toolbar back button: it clears a pending refresh and finishes with
        // RESULT_CANCELED.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mRefreshLayout.isRefreshing()) {
                return false;
            }

            if(mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            }
            Intent intent = new Intent() ;
            intent.putExtra("DATA_RESULT", false) ;
            this.setResult(RESULT_CANCELED,intent) ;
            finish() ;

            return true;
        }
        return super.onKeyDown(keyCode, event) ;
    }


}
