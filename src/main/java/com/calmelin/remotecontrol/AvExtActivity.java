/*
 * Shows one AV unit's camera and, below it, a draggable list with one cell per top-level node of
 * that unit, built from the tables held by the CommHelper singleton. onCreate resolves the unit
 * from the intent, fills mCellList through bindViewToPage and LoadMainUiModel, then registers the
 * activity as CommHelper's node listener. The Handle* callbacks route each McmdItem to
 * UpdateNvdata, which posts to the UI thread and restyles the matching cell through UpdateNvState.
 * Taps go through onItemClick, which opens a detail screen, drives macro slots, or computes a new
 * value (handleInfraredClicked) and sends it with handleNodeClicked. Drags reorder mCellList and
 * CommHelper.nvItems together, and swipes reported to onTouch become PTZ camera commands.
 */
package com.calmelin.remotecontrol;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceOpListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.NvStateEnum;
import com.calmelin.communicator.parameters.DataVersionItem;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.display.ScreenUtils;
import com.calmelin.parameters.CellInfo;
import com.calmelin.remotecontrol.ExtActivity.DisplayExtActivity;
import com.calmelin.remotecontrol.ExtActivity.InfraredExtActivity;
import com.calmelin.remotecontrol.theme.ThemeManager;
import com.calmelin.remotecontrol.videoclient.CameraManager;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.widget.IconInfo;
import com.calmelin.widget.dragview.DragRecyclerView;
import com.calmelin.widget.popover.PopoverMenu;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * mCellList, mPageAdapter and the two flags are shared by the load, update, tap and drag paths;
 * IsCellTabReady is false while the list is rebuilt, so updates arriving then are ignored rather
 * than applied to a half-filled list.
 */
public class AvExtActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, View.OnTouchListener,
        DeviceOpListener,
        MenuItemAdapter.MenuItemClickListener,
        DragRecyclerView.DragListener,
        PopoverMenu.PopoverItemListener
{
    private static final String TAG = "AvExtActivity";
    private static final boolean DEBUG = false;
    private final byte STATE_UPDATE_FIRMWARE = 1;
    private final byte STATE_HOST_RENAME = 2;
    private final byte STATE_SCAN_LOCALGWCP = 3;

    /**
     * Longest press, in milliseconds, that onTouch still treats as a swipe for a PTZ command.
     */
    private final int CLICK_TIME = 500;
    /**
     * Touch-down coordinates recorded for the swipe test in onTouch; both are reset to 0 after
     * each release.
     */
    private int mPreX;
    private int mPreY;
    /**
     * Time of the previous cell tap; onItemClick drops any tap that comes less than 300 ms after
     * it.
     */
    private long mTimeTmp;

    /**
     * Text and indicator colours picked by LoadMainUiModel and UpdateNvdata according to the node
     * state.
     */
    public final static int mAlarmColor = Color.RED;
    public final static int mNormalMsgColor = 0xff5d666b;
    public final static int mNormalNameColor = Color.BLACK;
    public final static int mMsgOfflineColor = 0xff343434;
    public final static int mHightLightColor = 0xff26c3fd;
    public final static int mWarnColor = 0xffff6100;

    private ArrayList<DataVersionItem> mUpdateDataList;
    public CameraFragment mCameraFragment;
    /**
     * AppState singleton; onCreate registers this activity on it and takes the shared camera
     * manager from its main activity.
     */
    private AppState mJPLGlobal;
    /**
     * Unit id taken from the "AV_ID" extra; when the extra is missing the default -1 stays -1
     * after the byte cast.
     */
    private byte mAvId;
    /**
     * Null when findAvCp finds no unit; the title is then left unset and LoadMainUiModel adds no
     * cells.
     */
    private AvInfo mAvCp;
    public CameraManager mMyCameras;
    private MenuItemAdapter mAvListAdapter;
    private PopoverMenu mPopover;
    private CommHelper mCommHelper;
    private PowerManager.WakeLock sCpuWakeLock = null;
    /**
     * Model behind the adapter, where row holds the gateway id and column the node id. It is
     * cleared and refilled in place, so the adapter keeps the same list object.
     */
    public ArrayList<CellInfo> mCellList;

    public CellAdapter mPageAdapter;

    public ContentFragment mContentFragment;

    @BindView(R.id.goback)
    Button mBtnGoback;
    @BindView(R.id.txt_view)
    TextView mTxtViewTitle;
    @BindView(R.id.tool_bar)
    RelativeLayout mToolBar;
    @BindView(R.id.add_device)
    Button mBtnMenu;
    @BindView(R.id.drag_content)
    DragRecyclerView mDragScrollContent;

    /**
     * Reads the stored "TextColorIndex" preference (default 0). Index 0, or any value outside
     * 1..9, falls to the theme colour "content_default", with opaque white as the fallback. Cases
     * 4, 5 and 7 build an opaque colour from RGB parts; case 4, for example, gives 0xffef82cf.
     */
    public static int GetTxtColor(Context context) {
        int color = 0;
        int r,g,b;
        int index = (Integer) PreferenceHelper.getPreference(0, "TextColorIndex", Integer.class,context);
        ThemeManager theme = ThemeManager.getInstance(context);
        switch(index) {
            default:
                color = theme.getColor2("content_default", 0xffffffff);
                break;
            case 1:
                color = 0xffffffff;
                break;
            case 2:
                color = 0xff000000;
                break;
            case 3:
                color = 0xffff0000;
                break;
            case 4:
                r = 0xef;
                g = 0x82;
                b = 0xcf;
                color = Color.argb(255, r, g, b );
                break;
            case 5:
                r = 0xa9;
                g = 0x1b;
                b = 0xc7;
                color = Color.argb(255, r, g, b );
                break;
            case 6:
                color = 0xff0000ff;
                break;
            case 7:
                r = 0x4d;
                g = 0x28;
                b = 0x04;
                color = Color.argb(255, r, g, b );
                break;
            case 8:
                color = 0xff00ff00;
                break;
            case 9:
                color = 0xffffff00;
                break;
        }
        return color;
    }

    /**
     * Walks the unit's node list and appends one CellInfo per node that has a control point, is
     * not flagged 0x02000000, has no linked parent and has a state. The index returned by
     * indexOfNvItem is used in both getNvControl and getNvState, so the two tables are read at the
     * same position.
     */
    private void LoadMainUiModel(ArrayList<CellInfo> dataTable) {
        CellInfo celInfo;
        int k;
        int nodeIndex;
        CellValue nvData;
        NvControlPoint nvCp = null;

        if (mAvCp == null)
            return;
        for (k = 0; k < mAvCp.nvCount; k++) {
            nodeIndex = mCommHelper.indexOfNvItem(mAvCp.nvList[k].value, mAvCp.nvList[k].version);
            nvCp = mCommHelper.getNvControl(nodeIndex);
            nvData = mCommHelper.getNvState(nodeIndex);
            if (nvCp == null)
                continue;
            String strName = CommonUtils.fromNullTerminated(nvCp.name);
            //跳过带 0x02000000 标志或有父节点的节点
            if (((nvCp.flags & 0x02000000) != 0) || (nvCp.linkedNvId != -1)) {
                continue;
            }
            celInfo = new CellInfo();
            // Row and column store gateway and node id; UpdateNvState, onItemClick and onItemMove
            // find nodes again by this pair.
            celInfo.row = nvCp.gwId;
            celInfo.column = nvCp.nvId;
            celInfo.subtitle = strName;

            // One icon per main alias; an alias with no field definition is skipped, so a cell can
            // hold fewer icons than mainCount.
            for (int i = 0; i < nvCp.mainCount; i++) {
                IconInfo iconInfo = new IconInfo();

                iconInfo.typeId = nvCp.aliases[i];
                SessionHeader iconCp = mCommHelper.findFieldDef((short) iconInfo.typeId);
                if (iconCp == null) {
                    continue;
                }
                if (nvData != null && iconCp != null) {
                    // A state of 0 picks the "_0" image and any other state the "_3" image; with
                    // icon name "fan" and state 5 the name becomes "fan_3".
                    iconInfo.imageName = CommonUtils.fromNullTerminated(iconCp.icon) + ((nvData.state == 0) ? "_0" : "_3");

                    //判断是否有图片文件
                    if (PageFragment.isImageExit(this, iconInfo.imageName) == false) {
                        //没有资源文件时使用默认图标
                        iconInfo.imageName = (nvData.state == 0) ? "ic0_default_0" : "ic0_default_3";
                    }
                }

                // Size is taken after the fallback above, so width and height belong to the image
                // that is actually shown.
                Rect iconSize = PageFragment.getImageSize(this, iconInfo.imageName);
                iconInfo.width = iconSize.width();
                iconInfo.height = iconSize.height();
                iconInfo.textColor = getResources().getColor(R.color.white);
                //为每个图标设定可视化标识
                if (iconCp != null && ((iconCp.cp & 0x10000) != 0)) {
                    iconInfo.clickable = 0;
                } else {
                    iconInfo.clickable = 1;
                }
                iconInfo.subText = "";
                iconInfo.text = "";

                celInfo.icons.add(iconInfo);
            }
            int txtColor;
            int indColor;
            int nState;
            // A node without state data is dropped entirely, including the icons already built for
            // it.
            if (nvData == null)
                continue;

            // For node types 14 and 26, a zero low byte clears the whole bits value before the
            // state is built; bits 0x0300 become 0.
            if ((nvCp.nvType == 14) || (nvCp.nvType == 26)) {
                if ((nvData.bits & 0xFF) == 0)
                    nvData.bits = 0;
            }

            // buildNvState turns raw state and bits into a McmdInfo; its state picks the colours
            // below and its message becomes the cell label.
            McmdInfo stateInfo = mCommHelper.buildNvState(this, nvCp, nvData.state, nvData.bits);

            // nState is the light level for getLightName: 1 for highlight, 2 for warn and alarm, 0
            // for all other states.
            switch (stateInfo.state) {
                case NVSTATE_HIGHLIGHT:
                    txtColor = mHightLightColor;
                    indColor = mNormalMsgColor;
                    nState = 1;
                    break;
                case NVSTATE_WARN:
                    txtColor = mAlarmColor;
                    indColor = mWarnColor;
                    nState = 2;
                    break;
                case NVSTATE_ALARM:
                    txtColor = mAlarmColor;
                    indColor = mAlarmColor;
                    nState = 2;
                    break;
                case NVSTATE_INVALID:
                case NVSTATE_OFFLINE:
                    txtColor = mNormalNameColor;
                    indColor = mMsgOfflineColor;
                    nState = 0;
                    break;
                case NVSTATE_NORMAL:
                default:
                    txtColor = mNormalNameColor;
                    indColor = mNormalMsgColor;
                    nState = 0;
                    break;
            }
            // title receives the light icon name, type the text colour, label the message and
            // index the indicator colour; UpdateNvState later rewrites the same fields.
            celInfo.code = CommonUtils.fromNullTerminated(nvCp.location);
            celInfo.title = mCommHelper.getLightName(nvCp.nvType, (byte) nState);
            celInfo.type = txtColor;
            celInfo.label = stateInfo.message;
            celInfo.index = indColor;
            // Cells for invalid or offline nodes are marked disabled.
            celInfo.enabled = (stateInfo.state != NvStateEnum.NVSTATE_INVALID && stateInfo.state != NvStateEnum.NVSTATE_OFFLINE);

            dataTable.add(celInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags start false, so UpdateNvState returns -1 for any update that arrives before
        // the list is built.
        IsOnUiThread = false;
        IsCellTabReady = false;
        mCommHelper = CommHelper.getInstance();
        // The account key and token are applied again each time this screen is created.
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mJPLGlobal = AppState.getInstance();
        mJPLGlobal.avExtActivity = this;

        Intent intent = getIntent();
        mAvId = (byte) intent.getIntExtra("AV_ID", -1);
        mAvCp = mCommHelper.findAvCp(mCommHelper.getAccountId(), mAvId);

        Log.d(TAG, "av mAvId: " + mAvId);
        // Layout and ButterKnife binding must come before any use of the bound views, including
        // the one inside bindViewToPage.
        setContentView(R.layout.av_ext_layout);
        ScreenUtils.setStatusBarTransparent(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);
        ButterKnife.bind(this);

        if (mAvCp != null) {
            mTxtViewTitle.setText(CommonUtils.fromNullTerminated(mAvCp.avName));
        }
        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        // The status bar is made transparent, so the toolbar is stretched under it: a 24 px status
        // bar and a 56 px toolbar dimension give 80 px.
        ViewGroup.LayoutParams params = mToolBar.getLayoutParams();
        int statusbar = ScreenUtils.getStatusBarHeight(this);
        int toolbar = (int) getResources().getDimension(R.dimen.toolbar_hei);
        int height = statusbar + toolbar;
        params.height = height;
        mToolBar.setLayoutParams(params);

        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(this);

        mPopover = new PopoverMenu(this, this);
        mPopover.setBackgroundColor(getResources().getColor(R.color.popover));

        // The menu button is hidden, and its listener only closes the popover if it is open.
        mBtnMenu.setBackgroundResource(R.drawable.ic_add_black);
        mBtnMenu.setVisibility(View.GONE);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "av Cancel: ");
                if (mPopover.isShowing())
                    mPopover.dismiss();
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mJPLGlobal = AppState.getInstance();
        // Needs the main activity registered on AppState; its camera manager is shared, and the
        // new fragment becomes that manager's delegate.
        mMyCameras = mJPLGlobal.mainActivity.mMyCameras;
        mCameraFragment = new CameraFragment();
        if (mAvCp != null)
            mCameraFragment.cam_type = mAvCp.avType;
        mMyCameras.setDelegate(mCameraFragment);

        FragmentManager fa = getFragmentManager();
        FragmentTransaction fa_trans = fa.beginTransaction();
        fa_trans.replace(R.id.camera_framelout, mCameraFragment);
        fa_trans.addToBackStack(null);
        fa_trans.commit();

        mCellList = new ArrayList<CellInfo>();
        // The list is built before this activity becomes the node listener, so updates that follow
        // find their cells.
        bindViewToPage();
        mCommHelper.setNvListener(this);
        mCommHelper.setMode(CommHelper.INTERFACE_OTHER);
        IsCellTabReady = true;

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        Log.d(TAG, "WakeLock.acquire");
        sCpuWakeLock = createPartialWakeLock(context);
        sCpuWakeLock.acquire(700000L);
    }

    private PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "scr_on:scron");
    }

    /**
     * Releases the lock and clears the field so a later acquire creates a new one; does nothing
     * when no lock is held.
     */
    public void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            Log.d(TAG, "WakeLock.release");
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FileLogger.flush();
    }

    /**
     * Set to true for the duration of each runnable this activity posts to the UI thread;
     * onDestroy waits on it.
     */
    private boolean IsOnUiThread;

    @Override
    public void onDestroy() {
        // Spins until no posted runnable is marked as running before teardown continues.
        while (IsOnUiThread) {
        }
        super.onDestroy();

        // Only this activity's reference to the singleton is dropped; the CommHelper instance
        // itself remains.
        if (mCommHelper != null) {
            mCommHelper = null;
        }
    }

    private boolean IsCellTabReady;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from any launched screen, this activity is set as the listener again and its
        // mode is set again.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "av FULLSCREEN_S_3_ ");
        mCommHelper = CommHelper.getInstance();
        mCommHelper.setMode(CommHelper.INTERFACE_OTHER);
        mCommHelper.setNvListener(this);

        // Only a cancelled result rebuilds the cells from CommHelper's current tables; the detail
        // screens are started with request code 3 in onItemClick.
        if (resultCode == RESULT_CANCELED) {
            Log.d(TAG, "av step_S_3_2 ");
            bindViewToPage();
        }
    }


    /**
     * Rebuilds the cells in place. The first call creates the adapter and prepares the drag view,
     * and later calls only notify the existing adapter. IsCellTabReady stays false while the list
     * is empty or partly filled.
     */
    public void bindViewToPage() {
        // Returns without touching IsCellTabReady when the list or the view is missing.
        if (mCellList == null) return;
        if (mDragScrollContent == null) return;
        IsCellTabReady = false;

        mCellList.clear();
        LoadMainUiModel(mCellList);

        if (mPageAdapter == null) {
            mPageAdapter = new CellAdapter(this, mCellList);
            mDragScrollContent.init();
            mDragScrollContent.setListener(this);
            mDragScrollContent.setAdapter(mPageAdapter);
        } else {
            mPageAdapter.notifyDataSetChanged();
        }
        IsCellTabReady = true;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View v) {
        // Same exit as the back key in onKeyDown: a pending refresh action is reset to none, and a
        // cancelled result with DATA_RESULT false is returned.
        if (v.getId() == R.id.goback) {
            if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            }
            Intent intent = new Intent();
            //封装要返回的的数据
            intent.putExtra("DATA_RESULT", false);
            //设置要返回的数据
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public void popViewItemClicked(int position) {
        FileLogger.log(TAG, "mylogin3");
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mCommHelper.delayedRefresh(1500);
    }

    @Override
    public void HandleLockOperation(short state, byte cmdId) {
        FileLogger.log(TAG, "HandleLockOperation:" + state + ",SubCmd:" + cmdId);
        if (cmdId == 16) {

            // The toast is built on the UI thread, and the IsOnUiThread flag brackets that work
            // for onDestroy.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast tost;
                    if (state == 0) {
                        tost = Toast.makeText(AvExtActivity.this, R.string.lock_open_success, Toast.LENGTH_LONG);
                    } else if (state == 67) {
                        tost = Toast.makeText(AvExtActivity.this, R.string.no_permission, Toast.LENGTH_LONG);
                    } else if (state == 10) {
                        tost = Toast.makeText(AvExtActivity.this, getResources().getString(R.string.system_busy), Toast.LENGTH_LONG);
                    } else {
                        String txt = getResources().getString(R.string.lock_open_failed) + ":" + state;
                        tost = Toast.makeText(AvExtActivity.this, txt, Toast.LENGTH_LONG);
                    }
                    tost.show();
                    IsOnUiThread = false;
                }
            });
        }
    }

    @Override
    public void HandleChOperate(short cmdId, int gwId, ArrayList<McmdItem> infos) {
        FileLogger.log(TAG, "HandleChOperate, result:" + cmdId);

        if (cmdId == 0) {
            int i = 0;
            for (; ; ) {
                // A null list ends the loop at once, and null items are skipped.
                if (infos == null || i >= infos.size())
                    break;

                McmdItem itp = infos.get(i);
                if (itp != null) {
                    UpdateNvdata(itp.gwId, itp.nvId, itp.info);
                }
                i++;
            }
        } else if (cmdId == -1) {
            int[] list = new int[1];
            list[0] = gwId;
            mCommHelper.sendSensorRequest((short) 1, list);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;

                    short gateIndex = AvExtActivity.this.mCommHelper.indexOfGateway(gwId);

                    int txtId = R.string.gateway_offline;
                    // The timeout text is shown only when the gateway is found and marked online;
                    // otherwise the offline text is shown.
                    if (gateIndex != -1 && AvExtActivity.this.mCommHelper.gatewayStates.get(gateIndex).online) {
                        txtId = R.string.cmd_timeout;
                    }
                    Toast.makeText(AvExtActivity.this, txtId, Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        } else {
            if (cmdId == 14) {
                FileLogger.log(TAG, "ChOperate, user offline");
                mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            } else if (cmdId == 53 || cmdId == 54 || cmdId == 55) {
                mCommHelper.getGwLicCode(gwId, (byte) 0);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;
                        Toast.makeText(AvExtActivity.this, mCommHelper.getErrorMessage(cmdId), Toast.LENGTH_SHORT).show();
                        IsOnUiThread = false;
                    }
                });
                // Returning here skips the delayed refresh that codes 14 and 53 to 55 share below.
                return;
            }
            mCommHelper.delayedRefresh(1500);
        }
    }

    @Override
    public void HandleMcmdState(byte mcmdId, ArrayList<McmdItem> infos) {

        int i = 0;
        FileLogger.log(TAG, "iconInfom_N, do mcmd_id:" + mcmdId);

        for (; ; ) {
            if (infos == null || i >= infos.size())
                break;

            McmdItem item = infos.get(i);

            if (item != null) {
                if (item.info.message.equals("invalid_operation")) {
                    item.info.message = String.format("%s %d", getString(R.string.invalid_operation), item.info.index);
                }
                FileLogger.log(TAG, "iconInfom_N1, :" + item.info.message);
                UpdateNvdata(item.gwId, item.nvId, item.info);
            }
            i++;
        }
    }


    @Override
    public void HandleNvDataUp(ArrayList<McmdItem> infos) {
        int i = 0;

        for (; ; ) {
            if (infos == null || i >= infos.size())
                break;
            McmdItem itp = infos.get(i);
            if (itp != null) {
                UpdateNvdata(itp.gwId, itp.nvId, itp.info);
            }
            i++;
        }
    }

    @Override
    public void HandleNvDataDn(final short result_A, final int gwId, ArrayList<McmdItem> infos) {
        FileLogger.log(TAG, "HandleNvData, dn result_A:" + result_A + "infos_size: " + (infos == null ? 0 : infos.size()));
        if (result_A == 0) {
            int i = 0;

            for (; ; ) {
                if (infos == null || i >= infos.size())
                    break;
                McmdItem itp = infos.get(i);
                if (itp != null) {
                    UpdateNvdata(itp.gwId, itp.nvId, itp.info);
                }
                i++;
            }
        } else { //发送失败时的处理
            if (result_A == -1) {
                int[] list = new int[1];
                list[0] = gwId;
                mCommHelper.sendSensorRequest((short) 1, list);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;

                        short gateIndex = AvExtActivity.this.mCommHelper.indexOfGateway(gwId);

                        int txtId = R.string.gateway_offline;
                        // Both bounds of the gateway index are checked before gatewayStates is
                        // read.
                        if (gateIndex >= 0 && gateIndex < AvExtActivity.this.mCommHelper.gatewayStates.size() &&
                                AvExtActivity.this.mCommHelper.gatewayStates.get(gateIndex).online) {
                            txtId = R.string.cmd_timeout;
                        }
                        Toast.makeText(AvExtActivity.this, txtId, Toast.LENGTH_SHORT).show();
                        IsOnUiThread = false;
                    }
                });
            } else if (result_A == 14) {
                FileLogger.log(TAG, "NvDataDn, user offline");
                mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;
                        Toast.makeText(AvExtActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
                        IsOnUiThread = false;
                    }
                });
            } else if (result_A == 53 || result_A == 54 || result_A == 55) {
                mCommHelper.getGwLicCode(gwId, (byte) 0);
                mCommHelper.delayedRefresh(1500);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;
                        int txtId = R.string.send_failed;
                        String szTxt = getResources().getString(txtId) + ":" + result_A;
                        Toast.makeText(AvExtActivity.this, szTxt, Toast.LENGTH_SHORT).show();

                        // sendLogin runs inside the posted runnable, so it runs on the UI thread
                        // after the toast.
                        mCommHelper.sendLogin();
                        IsOnUiThread = false;
                    }
                });
            }
        }
    }

    /**
     * Finds the first cell whose row and column match, updates the model, and updates a bound view
     * holder directly when one exists. A null icon name or null info leaves that part unchanged.
     * Returns the cell position, or -1 when the list is not ready or no cell matches.
     */
    public int UpdateNvState(int gwId, short nvId, String szIcon, int clrImg, String szInf, int clrTi) {
        if (!IsCellTabReady) return -1;
        if (mCellList == null) return -1;
        for (int i = 0; i < mCellList.size(); i++) {
            if (mCellList.get(i).row == gwId && mCellList.get(i).column == nvId) {
                CellAdapter.CellHolder holder = (CellAdapter.CellHolder) mDragScrollContent.findViewHolderForAdapterPosition(i);

                if (szIcon != null) {
                    mCellList.get(i).title = szIcon;
                    mCellList.get(i).type = clrImg;
                    Drawable d = null;

                    try {
                        // getIdentifier returns 0 for an unknown name, and getDrawable(0) then
                        // throws; the catch leaves d null, so the node icon is set to null.
                        int res = getResources().getIdentifier(szIcon, "drawable", getPackageName());
                        d = getResources().getDrawable(res);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (holder != null && holder.nodeView != null) {
                        holder.nodeView.SetNodeIcon(d);
                        holder.nodeView.SetTextColor(clrImg);
                    }
                }
                if (szInf != null) {
                    mCellList.get(i).label = szInf;
                    mCellList.get(i).index = clrTi;
                    if (holder != null && holder.msgView != null) {
                        holder.msgView.setText(szInf);
                        holder.msgView.setTextColor(clrTi);
                    }
                }
                // Without a bound holder, the change would show only when the adapter rebinds, so
                // the row is marked changed here.
                if (holder == null) mPageAdapter.notifyItemChanged(i);
                return i;
            }
        }

        return -1;
    }

    /**
     * Turns a state report into colours and a light level on the UI thread. Gateway id 0 is the
     * macro-slot row, whose icon is "dev40_mcmd_0", or "dev40_mcmd_1" when highlighted. Other
     * nodes take their icon from getLightName, and unknown nodes are skipped. Offline text uses
     * the offline colour here, unlike LoadMainUiModel.
     */
    public void UpdateNvdata(final int gwId, final short nvId, final McmdInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                FileLogger.log(TAG, "UpdateNvdata, GwId:" + gwId + ",NvId:" + nvId + ",NvDat:" + info.state);
                String szIcon = "";
                int clrTxt = Color.TRANSPARENT, clrInf = Color.TRANSPARENT;
                // Warn and alarm leave this at 2, so they get light level 2.
                int state = 2;
                switch (info.state) {
                    case NVSTATE_HIGHLIGHT:
                        clrTxt = mHightLightColor;
                        clrInf = mNormalMsgColor;
                        state = 1;
                        break;
                    case NVSTATE_WARN:
                        clrTxt = mAlarmColor;
                        clrInf = mWarnColor;
                        break;
                    case NVSTATE_ALARM:
                        clrTxt = mAlarmColor;
                        clrInf = mAlarmColor;
                        break;
                    case NVSTATE_INVALID:
                    case NVSTATE_OFFLINE:
                        clrTxt = mMsgOfflineColor;
                        clrInf = mMsgOfflineColor;
                        state = 0;
                        break;
                    case NVSTATE_NORMAL:
                    default:
                        clrTxt = mNormalNameColor;
                        clrInf = mNormalMsgColor;
                        state = 0;
                        break;
                }
                if (gwId == 0) {
                    String szIconOfl;
                    if (state == 0) {
                        szIconOfl = String.format("%s_%d", "dev40_mcmd", 0);
                    } else {
                        szIconOfl = String.format("%s_%d", "dev40_mcmd", 1);
                    }
                    UpdateNvState(gwId, nvId, szIconOfl, clrTxt, info.message, clrInf);
                } else {
                    NvControlPoint nvCp = mCommHelper.findNvItem(gwId, nvId);
                    if (nvCp != null) {
                        szIcon = mCommHelper.getLightName(nvCp.nvType, (byte) state);
                        UpdateNvState(gwId, nvId, szIcon, clrTxt, info.message, clrInf);
                    }
                }
                IsOnUiThread = false;
            }
        });
    }

    public void PlaySoundOnce(String soundName) {
        SoundVibrator.getInstance(this).playSound(soundName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves the same way as the goback button and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            }

            Intent intent = new Intent();
            //封装要返回的的数据
            intent.putExtra("DATA_RESULT", false);
            //设置要返回的数据
            setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the choice list for the step commands from the first channel matching gwId, nvId, and
     * bits 8 to 11 of its nvData. If bits 16 to 23 of that nvData are zero, the list is just [0].
     * Otherwise it holds the 15 values 16..30. The list is empty when no channel matches.
     */
    private ArrayList<Integer> getTempList(int gwId, short nvId, byte index) {
        ArrayList<Integer> valueList = new ArrayList<Integer>();

        for (int id = 0; id < mCommHelper.channels.size(); id++) {
            ExtendedPacket pack = mCommHelper.channels.get(id);
            if (pack == null) continue;
            if (pack.gwId == gwId && pack.nvId == nvId && index == ((pack.nvData >> 8) & 0x0F)) {
                if (((pack.nvData >> 16) & 0xFF) == 0) {
                    valueList.add(0);
                    break;
                }
                for (int i = 16; i <= 30; i++) {
                    valueList.add(i);
                }
                break;
            }
        }
        return valueList;
    }

    /**
     * Applies one icon tap to the node's stored value and returns the new full value, or 0 when
     * the index is out of range or any lookup fails. The caller then sends 0 as the command. The
     * command's field is read by masking with bits and shifting right by max. For example, with
     * bits 0xF00 and max 8, a value of 0x0523 gives a field of 5.
     */
    private long handleInfraredClicked(int gwId, short nvDevId, short cmdValue, int index) {
        // nvStates and nvItems are read at the same index, so the index must be valid in both
        // lists.
        if (index < 0 || index >= mCommHelper.nvStates.size()) {
            return 0L;
        }
        if (index >= mCommHelper.nvItems.size()) {
            return 0L;
        }
        SessionHeader fieldDef = mCommHelper.findFieldDef(cmdValue);
        if (fieldDef == null) return 0L;
        CellValue nvdata = mCommHelper.nvStates.get(index);
        if (nvdata == null) return 0L;
        // Value on entry, compared later with the result to decide whether a type 14 or 26 node is
        // saved.
        long data = nvdata.value;
        NvControlPoint nvCp = mCommHelper.nvItems.get(index);
        if (nvCp == null) return 0L;
        // Mask of the command's field, built from the definition's max and count; data2 is that
        // field shifted down to bit 0.
        long bits = CommonUtils.bitMask(fieldDef.max, fieldDef.count);
        // nvdata is the element stored in nvStates, so every change made to it below is already
        // visible in the shared table.
        long data2 = (nvdata.value & bits) >> fieldDef.max;
        // The field is clamped to [min, pos] before any command acts on it. Every branch
        // below keeps data2 inside that range, except the on/off toggle and the list values.
        if (data2 < (long) fieldDef.min) {
            data2 = (long) fieldDef.min;
        } else if (data2 > (long) fieldDef.pos) {
            data2 = (long) fieldDef.pos;
        }
        if (cmdValue == 507) {
            //开关切换
            if (data2 == 0L) {
                data2 = 1L;
            } else {
                data2 = 0L;
            }
        } else if (cmdValue == 503) {
            // Node flag bit 4 selects a plain step down by one. Otherwise data2 moves to the
            // largest list value below it: with the list 16..30 and data2 20 it becomes 19, and
            // with data2 16 nothing is lower, so it stays 16.
            if ((nvCp.flags & (long) 4) > 0L) {
                data2--;
                if (data2 < fieldDef.min)
                    data2 = fieldDef.min;
            } else {
                byte temVal = (byte) (nvdata.value >> 8 & 0x0F);
                ArrayList<Integer> valueList = getTempList(gwId, nvDevId, temVal);
                if (valueList == null) {
                    data2 = 0L;
                } else if (valueList.size() <= 1) {
                    if (valueList.size() == 1) {
                        data2 = valueList.get(0);
                    } else {
                        data2 = 0L;
                    }
                } else {
                    byte max = -1;
                    byte verfier = 0;
                    for (Integer value : valueList) {
                        if (data2 > value.byteValue()) {
                            verfier++;
                            if (max == -1 || max < value.byteValue()) {
                                max = value.byteValue();
                            }
                        }
                    }
                    if (verfier != 0)
                        data2 = max;
                }
            }
        } else if (cmdValue == 502) {
            // Mirror of the step down: with flag bit 4, add one and cap at pos; otherwise take the
            // smallest list value above data2, so 20 becomes 21 and 30 stays 30.
            if ((nvCp.flags & (long) 4) > 0L) {
                data2++;
                if (data2 > fieldDef.pos) {
                    data2 = fieldDef.pos;
                }
            } else {
                byte temVal = (byte) (nvdata.value >> 8 & 0x0F);
                ArrayList<Integer> valueList = getTempList(gwId, nvDevId, temVal);
                if (valueList == null) {
                    data2 = 0L;
                } else if (valueList.size() > 1) {
                    byte min = -1;
                    byte verifier = 0;
                    for (Integer value : valueList) {
                        if (data2 < value.byteValue()) {
                            verifier++;
                            if (min == -1 || min > value.byteValue()) {
                                min = value.byteValue();
                            }
                        }
                    }
                    if (verifier != 0)
                        data2 = min;
                } else if (valueList.size() == 1) {
                    data2 = valueList.get(0);
                } else {
                    data2 = 0L;
                }
            }
        } else {
            // Any other command either zeroes the whole value or sets the low byte to 1 and cycles
            // the field. With min 0 and pos 3, the field goes 3 to 0. When min equals
            // pos, the field is left unchanged.
            if (fieldDef.abType == 627) {
                // After this reset, the write-back below still puts the clamped field back, so
                // only that field survives in the value.
                nvdata.value = 0;
            } else {
                nvdata.value &= ~(long) 0x000000FF;
                nvdata.value |= ((long) 1 & (long) 0x000000FF);
                if (fieldDef.min != fieldDef.pos) {
                    data2++;
                    if (data2 > (long) fieldDef.pos)
                        data2 = (long) fieldDef.min;
                }
            }
        }
        // The field is written back in place: its bits are cleared, then data2 is shifted up by
        // max and ORed in. The limits min and pos therefore have to fit within the
        // field's width.
        nvdata.value &= ~bits;
        nvdata.value |= data2 << fieldDef.max;
        // For node types 14 and 26, the value is normalised and saved without its low byte, but
        // only when something above the low byte changed; going from 0x0401 to 0x0501 saves
        // 0x0500.
        if ((nvCp.nvType == 14) || (nvCp.nvType == 26)) {
            nvdata.value = mCommHelper.normalizeFlags(nvdata.value);
            if ((data & ~0xFFL) != (nvdata.value & ~0xFFL)) {
                mCommHelper.nvStates.get(index).value = nvdata.value;
                mCommHelper.saveNvValue(gwId, nvDevId, nvdata.value & ~0xFFL);
            }
        }
        // onItemClick tests bit 0 of this result to choose between sending 0 and sending the
        // value.
        return nvdata.value;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isHandle = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.btn_speaker) {
                    mMyCameras.startTalk();
                    mMyCameras.stopAudio();

                } else {
                    mPreX = (int) event.getX();
                    mPreY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if (v.getId() == R.id.btn_speaker) {
                    mMyCameras.stopTalk();
                    mMyCameras.startAudio();
                } else {
                    // Press duration in milliseconds, from the event's own timestamps.
                    int type_temp = (int) (event.getEventTime() - event.getDownTime());
                    if (type_temp < CLICK_TIME) {
                        int offsetX = (int) (event.getX() - mPreX);
                        int offsetY = (int) (event.getY() - mPreY);
                        // A swipe of dx -80 and dy 20 passes (80 > 40) and sends code 2; dx 50 and
                        // dy 40 fits neither axis and is not handled.
                        if (Math.abs(offsetX) > Math.abs(offsetY) * 2) {
                            if (offsetX < 0) {
                                mMyCameras.sendPtzCommand(2);
                            } else {
                                mMyCameras.sendPtzCommand(1);
                            }
                            PlaySoundOnce("switch_2.wav");
                            isHandle = true;
                        } else if (Math.abs(offsetX) * 2 < Math.abs(offsetY)) {
                            if (offsetY < 0) {
                                mMyCameras.sendPtzCommand(3);
                            } else {
                                mMyCameras.sendPtzCommand(4);
                            }
                            PlaySoundOnce("switch_2.wav");
                            isHandle = true;
                        } else {
                            isHandle = false;
                        }
                    } else {
                        isHandle = false;
                    }
                    mPreX = 0;
                    mPreY = 0;
                }
                break;
            default:
                break;
        }
        return isHandle;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, int x, int y) {

        long nowTime = System.currentTimeMillis();
        long intervalTime = nowTime - mTimeTmp;

        // The timestamp is renewed even for dropped taps, so a burst of taps under 300 ms apart
        // keeps being dropped.
        mTimeTmp = System.currentTimeMillis();

        if (intervalTime < 300L) {
            return;
        }
        if (mCellList == null) return;
        this.mCommHelper.setMode(CommHelper.INTERFACE_OTHER);
        int pageId;
        CellAdapter.CellHolder cellHolder = (CellAdapter.CellHolder) holder;

        int position = holder.getLayoutPosition();
        if (position < 0 || position >= mCellList.size()) return;
        int index = cellHolder.hitTest(x, y);

        pageId = mCellList.get(position).row;
        short nvId = (short) mCellList.get(position).column;

        if (index > mCellList.get(position).icons.size() || index <= 0) {
            if (index != 0) {
                if ((Object) this instanceof MainActivity) {
                    PopoverMenu pop = ((MainActivity) (Object) this).mPopover;
                    if (pop.isShowing()) {
                        pop.dismiss();
                    }
                }
                return;
            }
            // Body taps on cells whose gateway id is 0 or 1 do nothing.
            if (pageId <= 1) return;
            NvControlPoint item = mCommHelper.findNvItem(pageId, nvId);
            // Nodes with both main and extended icons open a detail screen. The listed types open
            // InfraredExtActivity and other types open DisplayExtActivity. Type 27 instead sends
            // value 2, and because its intent has no component, nothing is launched.
            if (item != null && item.mainCount > 0 && item.extCount > 0) {
                Class<?> actClass = DisplayExtActivity.class;

                Intent intent = new Intent();
                intent.putExtra("GwId", item.gwId);
                intent.putExtra("NvId", item.nvId);

                if (item.nvType == 14
                        || item.nvType == 15
                        || item.nvType == 16
                        || item.nvType == 17
                        || item.nvType == 18
                        || item.nvType == 19
                        || item.nvType == 12
                        || item.nvType == 21
                        || item.nvType == 26) {
                    actClass = InfraredExtActivity.class;
                    intent.setClass(AvExtActivity.this, actClass);
                } else if (item.nvType == 27) {
                    mCommHelper.handleNodeClicked(pageId, nvId, 2L);
                } else {
                    intent.setClass(AvExtActivity.this, actClass);
                }

                //只有指定了目标界面时才启动
                if (intent.getComponent() != null) {
                    startActivityForResult(intent, 3);
                }
            } else {
                // Other nodes react only when of type 1, sending 1 when their current bits are 0
                // and 0 otherwise; index is reused here as the node table position.
                if (item == null || item.nvType != 1) return;
                index = mCommHelper.indexOfNvItem(pageId, nvId);
                long e = mCommHelper.nvStates.get(index).bits;
                if (e == 0) {
                    mCommHelper.handleNodeClicked(pageId, nvId, 1);
                } else {
                    mCommHelper.handleNodeClicked(pageId, nvId, 0);
                }
            }
        } else {
            Log.d(TAG, "iconInfo icon_index:" + index + ",size:" + mCellList.get(position).icons.size());
            // hitTest counts icons from 1, while the list counts from 0.
            IconInfo icon = mCellList.get(position).icons.get(index - 1);

            if (icon.clickable == 0) {
                return;
            }

            // On row 0 the node id is a macro slot. Field 25 starts the slot's macro: a different
            // running macro has its cell reset to the idle icon first, while tapping the running
            // slot again changes nothing. Field 26 resets the cell and, when this slot is running,
            // clears source, step and timer.
            if (pageId == 0) {
                short fieldId = (short) icon.typeId;
                byte slot = (byte) nvId;
                mCommHelper.findMcmdCp(mCommHelper.getAccountId(), slot);

                SessionHeader phrase = mCommHelper.findFieldDef(fieldId);

                String nameCn = (phrase != null) ? CommonUtils.fromNullTerminated(phrase.name) : null;

                if (phrase != null) {
                    mcmdBlock:
                    {
                        if (fieldId == 25) {
                            if ((mCommHelper.mcmdSource != -1) && mCommHelper.mcmdStep != -1) {
                                if (mCommHelper.mcmdSource == slot) {
                                    break mcmdBlock;
                                }
                                byte ret = mCommHelper.mcmdSource;
                                nameCn = CommonUtils.fromNullTerminated(mCommHelper.findFieldDef((short) 26).name);
                                UpdateNvState(0, (short) ret, String.format("%s%s", "dev40_mcmd", "_0"),
                                        getResources().getColor(R.color.black_light), nameCn, getResources().getColor(R.color.black_light));
                            }
                            mCommHelper.mcmdSource = slot;
                            mCommHelper.mcmdStep = (byte) 0;
                            mCommHelper.currentMcmd.copy(mCommHelper.findMcmdCp(mCommHelper.getAccountId(), slot));
                            mCommHelper.mcmdTimer = 2;
                        } else if (fieldId == 26) {
                            String szIcon = String.format("%s%s", "dev40_mcmd", "_0");
                            int clrTxt = getResources().getColor(R.color.black_light);
                            String szInfo = nameCn;
                            int clrInfo = getResources().getColor(R.color.black_light);
                            UpdateNvState(pageId, nvId, szIcon, clrTxt, szInfo, clrInfo);
                            if (mCommHelper.mcmdSource == nvId) {
                                mCommHelper.mcmdSource = -1;
                                mCommHelper.mcmdStep = -1;
                                mCommHelper.mcmdTimer = 0;
                            }
                        }
                    }
                    Log.d(TAG, "iconInfo_F");
                } else {
                    // nameCn is null in this branch, so UpdateNvState only resets the icon and
                    // colour and keeps the current label.
                    Log.d(TAG, "iconInfo_G");
                    mCommHelper.getLightName((short) 2, (byte) 0);
                    int clrTxt = getResources().getColor(R.color.black_light);
                    String szInfo = nameCn;
                    int clrInfo = getResources().getColor(R.color.black_light);
                    UpdateNvState(pageId, nvId, String.format("%s%s", "dev40_mcmd", "_0"),
                            clrTxt, szInfo, clrInfo);
                }
            } else {
                short fieldId = (short) icon.typeId;

                index = mCommHelper.indexOfNvItem(pageId, nvId);

                NvControlPoint item = mCommHelper.getNvControl(index);

                // Type 13 reacts only to icon 20, caching trigger data with subcommand 16 and
                // three 0xFF bytes.
                if (item.nvType == 13) {
                    if (icon.typeId == 20) {
                        byte[] traceList = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                        mCommHelper.cacheTriggerData(pageId, nvId, (byte) 16, traceList);
                    }
                } else if ((item.nvType == 14)
                        || (item.nvType == 15)
                        || (item.nvType == 16)
                        || (item.nvType == 17)
                        || (item.nvType == 18)
                        || (item.nvType == 19)
                        || (item.nvType == 12)
                        || (item.nvType == 21)
                        || (item.nvType == 26)) {
                    // For the listed types the new value is computed first. A result with bit 0
                    // clear, including the 0 returned on failure, sends 0. For types 14 and 26 a
                    // result whose bits 8 to 11 are zero and whose low byte is exactly 1, e.g.
                    // 0x00030001, is sent as 1.
                    long facade = handleInfraredClicked(pageId, nvId, fieldId, index);
                    if ((facade & 0x00000001L) == 0) {
                        mCommHelper.handleNodeClicked(pageId, nvId, 0);
                    } else {
                        if (((item.nvType == 14) || (item.nvType == 26)) && ((facade & 0x00000F00L) == 0x00000000L) && ((facade & 0x000000FFL) == (long) 1)) {
                            facade = 1L;
                        }
                        mCommHelper.handleNodeClicked(pageId, nvId, facade);
                    }
                } else {
                    // All remaining types send the command that FrameCodes derives from the field
                    // id.
                    long command = FrameCodes.resolveTypeValue(fieldId);
                    mCommHelper.handleNodeClicked(pageId, nvId, command);
                }
            }
        }

        // Plays only for taps that reach the end; every early return above skips the sound.
        SoundVibrator.getInstance(this).playSound("switch_2.wav");
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onItemMove(int fromPos, int toPos) {
        if (mCellList == null) return;

        ArrayList<NvControlPoint> items = mCommHelper.nvItems;
        int cnt, i;
        if (fromPos < toPos) {
            for (i = fromPos; i < toPos; i++) {
                cnt = mCommHelper.indexOfNvItem(mCellList.get(i).row, (short) mCellList.get(i).column);
                Collections.swap(items, cnt, mCommHelper.indexOfNvItem(mCellList.get(i + 1).row,
                        (short) mCellList.get(i + 1).column));
                Collections.swap(mCellList, i, i + 1);
            }

        } else {
            for (i = fromPos; i > toPos; i--) {
                cnt = mCommHelper.indexOfNvItem(mCellList.get(i).row, (short) mCellList.get(i).column);
                Collections.swap(items, cnt, mCommHelper.indexOfNvItem(mCellList.get(i - 1).row,
                        (short) mCellList.get(i - 1).column));
                Collections.swap(mCellList, i, i - 1);
            }
        }
        // One move notification covers the net effect of all the adjacent swaps; refreshNvControls
        // then runs on the reordered node table.
        mPageAdapter.notifyItemMoved(fromPos, toPos);
        mCommHelper.refreshNvControls();
    }
}
