/*
 * Lists the account's AV entries, held in the shared CommHelper singleton, and lets the user open
 * or delete them. onCreate builds one DeviceItem per avControls entry and appends an "add" row
 * with id -1, so adapter positions match avControls indices for every real row. A tap opens
 * AddAvCpActivity with request code 52, and onActivityResult updates the matching row from
 * CommHelper. A long press offers deletion: on confirmation the row position is stored in
 * mAvSelectIndex and an edit command is sent, and the asynchronous HandleDelAvResult later uses
 * that index to remove the row from the adapter and from CommHelper.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DelAvListener;
import com.calmelin.communicator.helper.EspTouchListener;
import com.calmelin.communicator.packet.AvInfo;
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

/**
 * The class implements several listener interfaces so that adapter, popover and CommHelper
 * callbacks all arrive here. CommHelper is pointed at it through setConfigListener(this).
 */
public class AddAvActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DelAvListener, EspTouchListener, MenuItemAdapter.MenuItemClickListener, MenuItemAdapter.MenuItemLongClickListener, PopoverMenu.PopoverItemListener{
    private static final String TAG = "AddAvActivity";
    private static final boolean DEBUG = false;

    @BindView(R.id.refresh_layout) SwipeRefreshLayout mRefreshLayout;
    @BindView(R.id.recyclerview) RecyclerView mRecyclerView;
    @BindView(R.id.tool_bar) RelativeLayout mToolBar;
    @BindView(R.id.goback) Button mBtnGoback;
    @BindView(R.id.menubt) Button mBtnMenu;
    @BindView(R.id.title) TextView mTxtViewTitle;

    private MenuItemAdapter mAvListAdapter;
    private PopoverMenu mPopover;

    /**
     * This is null when no lock is held, so at most one lock exists at a time.
     */
    private PowerManager.WakeLock sCpuWakeLock;

    private final byte STATE_UPDATE_FIRMWARE = 0x1;
    private final byte STATE_HOST_RENAME = 0x2;
    private final byte STATE_SCAN_LOCALGWCP = 0x3;

    private CommHelper mCommHelper;

    private ArrayList<AvInfo> avCpList;

    private ArrayList<AvInfo> mAvCpList;

    /**
     * Holds the adapter position whose deletion is awaiting a result. It is -1 until a delete is
     * confirmed.
     */
    private int mAvSelectIndex;

    /**
     * This is true only while the delete-result Runnable runs on the UI thread, and onDestroy
     * loops until it turns false.
     */
    private boolean IsOnUiThread;

    /**
     * The method returns early if a lock is already held. The timeout of 700000 ms (11 min 40 s)
     * lets the lock lapse on its own if releaseCpuLock is never called.
     */
    private void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }

        Log.d(TAG, "WakeLock.acquire");
        sCpuWakeLock = createPartialWakeLock(context);
        sCpuWakeLock.acquire(700000L);
    }

    /**
     * The field is cleared after release so that a later acquire creates a new lock. With no lock
     * held, the call does nothing.
     */
    public void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            Log.d(TAG, "WakeLock.release");
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

    private PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "scr_on:scron");
        return wakeLock;

    }

    private void showDeleteDialog(int title, int message, DialogView.OnDialogButtonListener listener) {
        DialogView dialog = new DialogView();
        // Only the "yes" button gets the listener, and its onClick2 carries out the delete.
        dialog.setButton(getResources().getString(R.string.no), null, getResources().getString(R.string.yes), listener);
        dialog.showDialog(this, getResources().getString(title), getResources().getString(message));
    }

    private void showOperaDialog(final int position) {
        final int avId = mAvListAdapter.getItem(position).id;
        // Id -1 is the trailing "add" row, which gets no delete menu.
        if(avId == -1) return;

        // The same position indexes CommHelper's list, which relies on the adapter and avControls
        // keeping the same order.
        AvInfo avCp = mCommHelper.avControls.get(position);
        if( avCp == null) return;

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cancel)
        ));
        BottomSheetHelper.showList(this, list, new BottomSheetHelper.OnSheetItemListener() {
            @Override
            public void onItemSelected(Dialog dialog, int which) {
                // Index 0 is "delete". Choosing "cancel" (index 1) does nothing.
                if(which == 0) {
                    showDeleteDialog(R.string.alert, R.string.delete_check_alert,
                        new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {
                                // The position is saved before the command is sent, because the
                                // result arrives later in HandleDelAvResult. The command carries
                                // edit type 3, the account id and the row id narrowed to a byte.
                                mAvSelectIndex = position;
                                byte EditType = 3;
                                mCommHelper.sendEditCmd(EditType, mCommHelper.getAccountId(), (byte) avId);
                            }
                        });
                }
            }
        });
    }

    @Override
	public void HandleDelAvResult(short result, byte userId) {
        Log.d(TAG, "avstep_D_2_    "+mAvSelectIndex);

        // The work is posted to the UI thread because it changes the adapter and shows toasts. A
        // result of 0 means success, -1 shows a timeout message, and any other value shows a
        // failure message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                switch (result) {
                    case  0:
                        Log.d(TAG, "avstep_D_ user_id "+mCommHelper.avControls.get(mAvSelectIndex).userId+ " av_id"+mCommHelper.avControls.get(mAvSelectIndex).avId);
                        // The row is removed from the adapter and from CommHelper at the same
                        // index, which keeps the two lists aligned for later positions.
                        mAvListAdapter.removeItem(mAvSelectIndex);
                        mCommHelper.removeAvControl(mAvSelectIndex);

                        Log.d(TAG, "avstep_D_2_3  user_id ");
                        break;
                    case -1:
                        Toast.makeText(AddAvActivity.this, R.string.cmd_timeout, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(AddAvActivity.this, R.string.del_failed, Toast.LENGTH_SHORT).show();
                        break;
                }
                IsOnUiThread = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "av step_S_3_ ");
        // The singleton's mode and listener are set again before the result is handled, so later
        // CommHelper callbacks reach this screen.
        mCommHelper = CommHelper.getInstance();
        mCommHelper.setMode(CommHelper.INTERFACE_NV);
        mCommHelper.setConfigListener(this);


        // Result code 0 leaves the list unchanged.
        if(resultCode == 0) {
            Log.d(TAG, "av step_S_3_0 ");
            return;
        }

        if(resultCode == 52){
            if(data != null) {
                // If the AV_ID extra is missing, the id defaults to -1.
                byte avId = data.getByteExtra("AV_ID", (byte) -1);
                boolean newAvId = data.getBooleanExtra("NEW_AV_ID", false);
                AvInfo avCp = mCommHelper.findAvCp(mCommHelper.getAccountId(), avId);
                Log.d(TAG, "av step_S_3_1: "+avId);
                if(avCp != null) {
                    for(int i = 0; i < mAvListAdapter.getItemCount(); i ++) {
                        // This looks for the avControls index holding the returned id.
                        if(mCommHelper.avControls.get(i).avId== avId) {

                            // For a new id that was appended last, row i is the "add" row. With
                            // rows [A,B,add] and the new C at index 2, removing row 2 and
                            // appending C and then a new "add" row gives [A,B,C,add].
                            if(newAvId) {
                                mAvListAdapter.removeItem(i);
                                String iconName = String.format("%s_0", "dev41_camera");
                                DeviceItem item = new DeviceItem(avCp.avId, iconName, CommonUtils.fromNullTerminated(avCp.avName), "", getResources().getColor(R.color.gray), true);
                                mAvListAdapter.addItem(item);

                                // trailing row for adding an AV
                                item = new DeviceItem(-1, null, getResources().getString(R.string.add_av), "", getResources().getColor(R.color.gray), true);
                                mAvListAdapter.addItem(item);
                            }
                            else
                                mAvListAdapter.setItemName(i, CommonUtils.fromNullTerminated(avCp.avName));
                            avCpList = mCommHelper.avControls;
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.goback){
            // A pending refresh action is cleared before leaving. The result is 0 with DATA_RESULT
            // false, the same as the back-key path in onKeyDown.
            if(mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH){
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            }
            Intent intent = new Intent();
            intent.putExtra("DATA_RESULT", false);
            setResult(0, intent);
            finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IsOnUiThread = false;
        setContentView(R.layout.refresh_recycleview_layout);

        ScreenUtils.setStatusBarTransparent(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);

        ButterKnife.bind(this);
        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        android.view.ViewGroup.LayoutParams toolbarParams = mToolBar.getLayoutParams();

        // Because the status bar is made transparent above, the toolbar height is the status bar
        // height plus the toolbar_hei dimension.
        toolbarParams.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        mToolBar.setLayoutParams(toolbarParams);

        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(this);


        mPopover = new PopoverMenu(this, this);
        mPopover.setBackgroundColor(getResources().getColor(R.color.popover));

        mBtnMenu.setBackgroundResource(R.drawable.ic_add_black);
        // The button is set to GONE, so neither its click handler nor its long-click handler fires
        // while it stays hidden.
        mBtnMenu.setVisibility(View.GONE);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPopover.isShowing()) mPopover.dismiss();
                else {
                    int orientation = getResources().getConfiguration().orientation;
                    Rect rect = ScreenUtils.getViewRect(AddAvActivity.this, v);

                    Point point;
                    // In landscape the popover is anchored at the button's left edge, halfway
                    // down. In portrait it is anchored at the button's horizontal centre, 45 dp
                    // below its top.
                    if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                        point = new Point(rect.left, rect.centerY());
                    else
                        point = new Point(rect.centerX(), rect.top + ScreenUtils.dpToPx(45, getResources()));

                    ArrayList<String> items = new ArrayList<String>();
                    items.add(getResources().getString(R.string.add_gateway));
                    mPopover.showAtPoint(point, 2, items, (ViewGroup) mToolBar.getParent());
                }
            }
        });

        String softFlag = getResources().getString(R.string.soft_flag);
        // The long-press handler is installed only when the soft_flag string contains "production"
        // or "beta". It sets the update action and starts a subnet scan with argument 1.
        if(softFlag.contains("production") || softFlag.contains("beta")) {
            mBtnMenu.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mCommHelper.operaAction = OperaAction.OPERAACTION_UPDATE;
                    ArrayList<String> hosts = new ArrayList<String>();
                    mCommHelper.scanSubnet(1);
                    return true;
                }
            });
        }

        mTxtViewTitle.setText(R.string.av_manage);


        mCommHelper = CommHelper.getInstance();
        mCommHelper.setMode(CommHelper.INTERFACE_NV);
        mCommHelper.setConfigListener(this);
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());


        avCpList = mCommHelper.avControls;
        // A value of -1 means no delete is pending.
        mAvSelectIndex = -1;

        ArrayList<DeviceItem> items = new ArrayList<DeviceItem>();
        // One row is built per avControls entry, in list order, with the name decoded by
        // CommonUtils.fromNullTerminated.
        for(short i = 0; i < avCpList.size(); i ++) {
            String name = CommonUtils.fromNullTerminated(avCpList.get(i).avName);
            String iconName = String.format("%s_0", "dev40_mcmd");
            Log.d(TAG, "avstep_SA_ " + avCpList.get(i).avId);
            Log.d(TAG, "avstep_SAA_ " + mCommHelper.avControls.get(i).avId);
            DeviceItem item = new DeviceItem(avCpList.get(i).avId, iconName, name, "", getResources().getColor(R.color.gray), true);
            items.add(item);
        }

        // trailing row for adding an AV
        short resid = -1;
        // The "add" row has id -1 and no icon. showOperaDialog skips it, but a tap still opens
        // AddAvCpActivity with AV_ID -1.
        DeviceItem item = new DeviceItem(resid, null, getResources().getString(R.string.add_av), "", getResources().getColor(R.color.gray), true);
        items.add(item);
        mAvListAdapter = new MenuItemAdapter(this, false, items);
        mAvListAdapter.setOnItemClickListener(this);
        mAvListAdapter.setOnItemLongClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAvListAdapter);

        mRefreshLayout.setColorSchemeColors(Color.GREEN);
        // Pull-to-refresh is disabled, and onRefresh only stops the indicator.
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setOnRefreshListener(this);

    }

    @Override
    public void onDestroy() {
        // Teardown waits here until any running delete-result Runnable has finished.
        while(IsOnUiThread) {
        }
        super.onDestroy();
        if(mCommHelper != null) {
            mCommHelper = null;
        }
    }

    /**
     * These callbacks are required by EspTouchListener, and this screen ignores them.
     */
    @Override
    public void onEspTouchFailed() {
    }

    @Override
    public void onEspTouchSuccess(String ssid, String ip) {
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent();
        // The row id is passed on, which is -1 for the "add" row. The result comes back through
        // onActivityResult with result code 52.
        intent.putExtra("AV_ID", mAvListAdapter.getItem(position).id);

        intent.setClass(AddAvActivity.this, AddAvCpActivity.class);
        startActivityForResult(intent, 52);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        showOperaDialog(position);
        Log.d(TAG, "avstep_D_6_1  ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While refreshing, the method returns false without finishing and without calling the
            // superclass.
            if (mRefreshLayout.isRefreshing()) return false;
            if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            }
            Intent intent = new Intent();
            intent.putExtra("DATA_RESULT", false);
            setResult(0, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // No refresh work happens here; the indicator is simply stopped.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Buffered log output is flushed each time the screen stops.
        FileLogger.flush();
    }

    @Override
    public void popViewItemClicked(int position) {
        // The position is ignored, so every popover item re-applies the account key and token and
        // then schedules a refresh after 1500 ms.
        FileLogger.log(TAG, "mylogin3");

        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        int delayMillis = 1500;
        mCommHelper.delayedRefresh(delayMillis);
    }
}
