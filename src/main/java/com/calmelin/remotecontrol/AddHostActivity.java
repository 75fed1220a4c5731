/*
 * Manages the list of bound gateways and the ways of adding one. Each gateway row shows an online
 * or offline icon and opens its sub-device screen on a tap. A long press offers share, Wi-Fi
 * setup, user management and unbinding. A new gateway is added through Wi-Fi provisioning followed
 * by pinging, a QR share code, or a local subnet scan. All network work goes through the shared
 * CommHelper instance, which may call the Handle* methods off the UI thread, so each handler posts
 * its UI work with runOnUiThread. A pull-to-refresh walks a chain of fetch replies, each handler
 * sending the next request. Fields such as mScanGw, mGwSelectIndex, mScanSelectIndex,
 * selectedIndex and mFetchDataIndex carry the current operation from a request to its reply.
 */
package com.calmelin.remotecontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.EspTouchListener;
import com.calmelin.communicator.helper.EspTouchTask;
import com.calmelin.communicator.helper.GwListener;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.PacketHeader;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.SessionKeys;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.communicator.parameters.NameInfo;
import com.calmelin.communicator.parameters.NvParamsEx;
import com.calmelin.communicator.parameters.DataVersionItem;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.display.ScreenUtils;
import com.calmelin.net.udp.Endpoint;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.widget.checkbox.CheckBox;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.MaterialDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.popover.PopoverMenu;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the gateway callbacks (GwListener), the provisioning callbacks (EspTouchListener),
 * list row clicks and the popover menu. onCreate registers itself for CommHelper, the adapter and
 * the popover, and the Wi-Fi dialog registers it with the provisioning task.
 */
public class AddHostActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        GwListener,
        EspTouchListener,
        ButtonItemAdapter.ButtonItemClickListener,
        ButtonItemAdapter.ButtonItemLongClickListener,
        PopoverMenu.PopoverItemListener {

	private static final String TAG = "AddHostActivity";
	private static final boolean DEBUG = false;

	@BindView(R.id.refresh_layout)
	SwipeRefreshLayout mRefreshLayout;
    @BindView(R.id.recycler_view)
	RecyclerView mRecyclerView ;
	
	@BindView(R.id.tool_bar)
	RelativeLayout mToolBar;
	@BindView(R.id.goback)
	Button mBtnGoback;
	@BindView(R.id.title)
	TextView mTxtViewTitle;
	@BindView(R.id.menu)
	Button mBtnMenu;
	
	/**
	 * Rows of bound gateways, keyed by DeviceItem.id, which holds the gateway id. Handlers look
	 * rows up by id with indexOfId, or by position.
	 */
	private ButtonItemAdapter mHostListAdapter;
	/**
	 * Non-null only while the scan dialog is open. HandleScanLocalDevice uses that to choose
	 * between adding a scan row and starting a local bind.
	 */
	private NameInfoAdapter mScanHostAdapter;
	/**
	 * Non-null only while the user-management dialog is open. HandleBindGw uses that to tell a
	 * user unbind from a gateway unbind.
	 */
	private UserManageAdapter mUserManagerAdapter;
	
	/**
	 * Cursor shared by the fetch chain. It indexes mCommHelper.gateways while control-point
	 * replies (type 2) arrive, then mCommHelper.nvItems while parameter replies (type 3) arrive.
	 * -1 means no fetch is being walked; the back key, goback and the row handlers set -1 when
	 * they cancel a refresh.
	 */
	private int mFetchDataIndex;
	/**
	 * Position in mUpdateDataList of the data type last requested. Each handler for types 6 to 10
	 * advances it before choosing the next request.
	 */
	private int mFetchTypeIndex;
	
	/**
	 * runable and handler hold the repeating Wi-Fi broadcast started by the confirm button. It
	 * reposts itself every 5 seconds while mScanGw is 2 or more.
	 */
	private Runnable runable;
    private Handler handler;
	/**
	 * The current provisioning task. A new confirm press, or the back key on the progress dialog,
	 * cancels it.
	 */
	public EspTouchTask mEspTouchAsyncTask;
	/**
	 * Wi-Fi credentials used by the repeating broadcast. Its nonce bytes start at zero, and
	 * onEspTouchSuccess overwrites them from the beacon data.
	 */
	private SessionKeys s_cfg;
	private Dialog mUserManageDialog;

	private CommHelper mCommHelper;
    /**
     * Gateway position saved with a request and read back by the reply handler: the CommHelper
     * index for user management, the list row for deletion. HandleBindGw and HandleChangeGwAdmin
     * reset it to -1.
     */
    private int mGwSelectIndex;
    /**
     * Row chosen in the scan dialog. It points into both mScanHostAdapter and mGwBaseInfoList, and
     * is read by HandleGetGwLicCode and HandleRpWrSvrResult.
     */
    private int mScanSelectIndex;
    /**
     * Data types a version check found stale. While it is null, the handlers for types 6 to 10
     * follow their fixed chain instead.
     */
    private ArrayList<DataVersionItem> mUpdateDataList;
    private Dialog mWifiConfigDialog;
    /**
     * Remaining Wi-Fi state queries for the local bind path. HandleScanLocalDevice sets 12, and
     * each 5 second retry takes one, so polling stops after about a minute.
     */
    private byte mGetWifiStateCount;
    /**
     * Scanned gateway addresses. While the scan dialog is open, entry i belongs to row i of
     * mScanHostAdapter. In the local bind path it holds only the gateway being bound.
     */
    private ArrayList<NvParamsEx> mGwBaseInfoList;
    
    private final byte STATE_UPDATE_FIRMWARE = 1;
	private final byte STATE_HOST_RENAME     = 2;
	private final byte STATE_SCAN_LOCALGWCP  = 3;
	/**
	 * Set to STATE_SCAN_LOCALGWCP when a scanned row is picked, and back to 0 once
	 * HandleGetGwLicCode succeeds. While set, the scan dialog's dismiss listener keeps
	 * mGwBaseInfoList.
	 */
	private byte mCurOperaState = 0;
    
	private PopoverMenu mPopover;

	/**
	 * Screen-dim wake lock held while the Wi-Fi dialog is up; null when not held.
	 * acquireCpuWakeLock and releaseCpuLock both test it.
	 */
	private PowerManager.WakeLock sCpuWakeLock;
	/**
	 * Phase of gateway setup: 0 idle, 1 Wi-Fi setup of a bound gateway, 2 adding a gateway, 3
	 * pinging a newly provisioned gateway, 4 waiting on the Wi-Fi state of a scanned gateway.
	 * Values of 2 and above keep the repeating broadcast sending and let HandleTmCmdAirKissReady
	 * act.
	 */
	private byte mScanGw = 0;
	/**
	 * Raised at the start of posted UI runnables and for the whole run of the ping thread, and
	 * lowered at their end. onDestroy waits until it reads false.
	 */
	private volatile boolean IsOnUiThread;
	/**
	 * Set in onDestroy so the ping thread stops polling.
	 */
	private volatile boolean mDestroyed;
	/**
	 * Thread started by onEspTouchSuccess that pings the provisioned gateway. onDestroy interrupts
	 * it.
	 */
	private Thread mPingThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IsOnUiThread = false;
        setContentView(R.layout.refresh_recycleview_layout);

		ScreenUtils.setStatusBarVisible(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);

        // Binding must follow setContentView so the @BindView fields find their views. Before this
        // line they are null.
        ButterKnife.bind(this);
        /* Set Toolbar */
    	mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
    	// The toolbar is made taller by the status-bar height so its buttons sit below the visible
    	// status bar. Every full-screen dialog here repeats this sizing.
    	ViewGroup.LayoutParams layout_params = mToolBar.getLayoutParams();
    	layout_params.height = ScreenUtils.getStatusBarHeight(this) + 
    			(int)getResources().getDimension(R.dimen.toolbar_hei);
    	mToolBar.setLayoutParams(layout_params);
    	mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
    	mBtnGoback.setOnClickListener(this);
    	
    	mPopover = new PopoverMenu(this, this);
    	mPopover.setBackgroundColor(getResources().getColor(R.color.popover));
    	mBtnMenu.setBackgroundResource(R.drawable.ic_add_black);
		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add button toggles the popover: a second tap while it shows closes it.
				if (mPopover.isShowing()) {
					mPopover.dismiss();
				} else {
					// In landscape the popover anchors at the button's left edge and vertical
					// centre. In portrait it anchors at the horizontal centre, 45 dp below the
					// top.
					int orientation = getResources().getConfiguration().orientation;
					Rect rect = ScreenUtils.getViewRect(AddHostActivity.this, v);
					Point anchor_point = null;

					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						anchor_point = new Point(rect.left, rect.centerY());
					} else {
						/* portrait */
						anchor_point = new Point(rect.centerX(), 
								                 rect.top + ScreenUtils.dpToPx(45, getResources()));
					}

					ArrayList<String> menuItem = new ArrayList<String>();

					/* Add gateway & QR code */
					menuItem.add(getResources().getString(R.string.add_gateway));
					menuItem.add(getResources().getString(R.string.scan_qr));

					mPopover.showAtPoint(anchor_point, 
							             2, 
							             menuItem, 
							             (ViewGroup)mToolBar.getParent());
				}
			}
		});
		
		// Only builds whose soft_flag text contains production or beta get the long press that
		// opens the local subnet scan.
		String soft_flag = getResources().getString(R.string.soft_flag);
		if (soft_flag.contains("production") || soft_flag.contains("beta")) {
			mBtnMenu.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					// The scan dialog starts empty. HandleScanLocalDevice adds a row for each
					// gateway reported while mScanHostAdapter is set.
					mCommHelper.operaAction = OperaAction.OPERAACTION_CONFIG;
					ArrayList<NameInfo> hostlist = new ArrayList<NameInfo>();
					showScanDeviceDialog(AddHostActivity.this, hostlist);
					mCommHelper.scanSubnet(1);
					return true;
				}
			});
		}
		
    	mTxtViewTitle.setText(R.string.gateway_manage);
        FileLogger.log(TAG, "yellow2,GwId:,Online: error");
		/* Get Global Instance */
		mCommHelper = CommHelper.getInstance();
		mCommHelper.setMode(CommHelper.INTERFACE_GATEWAY);
		mCommHelper.setSceneListener(this);
		
		ArrayList<GwCp> glist = mCommHelper.gateways;
		mGwSelectIndex = -1;
		mScanSelectIndex = -1;
		mGwBaseInfoList = new ArrayList<NvParamsEx>();
		
		ArrayList<DeviceItem> hosts = new ArrayList<DeviceItem>();
		// Rows follow the order of mCommHelper.gateways. A gateway with no entry in gatewayStates,
		// or one not online, gets the yellow icon. Example: three gateways and two states leave
		// the third row yellow.
		for (short index = 0; index < glist.size(); index++) {
			String nickname = CommonUtils.fromNullTerminated(glist.get(index).name);
			/* Offline icon by default */
			String resource = "ic_error_circle_yellow";
			if (mCommHelper.gatewayStates.size() > index) {
				if (mCommHelper.gatewayStates.get(index).online) {
        	        /* Online icon */
        	        resource = "ic_check_circle_green";
                }
            }

			String title = getResources().getString(R.string.add_sub_device);
			hosts.add(new DeviceItem(glist.get(index).gwId, 
					resource,
					nickname,
					title, 
					getResources().getColor(R.color.gray),
					true
					));
		}

		mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
		mHostListAdapter = new ButtonItemAdapter(this, true, hosts);
		mHostListAdapter.setShowInfo(true);
		mHostListAdapter.setOnItemClickListener(this);
		mHostListAdapter.setOnItemLongClickListener(this);

        LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setAdapter(mHostListAdapter);
        
        mRefreshLayout.setColorSchemeColors(0xff00ff00);
        mRefreshLayout.setOnRefreshListener(this);
        Toast.makeText(this, getString(R.string.tips_to_operate_gw), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	 public void onDestroy() {
		 FileLogger.log(TAG, "onDestroy");
		 // mDestroyed and the interrupt together end the ping loop. The interrupt wakes the thread
		 // from its 5 second sleep, and the loop test then sees mDestroyed.
		 mDestroyed = true;
		 if (mPingThread != null) {
			 mPingThread.interrupt();
		 }
		 // Busy-waits until IsOnUiThread reads false. The ping thread keeps the flag raised for
		 // its whole run, so this waits for that thread to leave its loop.
		 while (true) {
			if (IsOnUiThread == false) break; 
		 }
		 super.onDestroy();
		 // Clearing the listener leaves CommHelper without a reference to this activity, so later
		 // replies are not delivered here.
		 if (mCommHelper != null) {
			 mCommHelper.setSceneListener(null);
			 mCommHelper = null;
		 }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Returning false without calling super leaves the back press unhandled, so the screen
	    	// cannot be left while a pull-to-refresh is showing.
	    	if (mRefreshLayout.isRefreshing()) {
	    		return false;
	    	}
	    	mScanGw = 0;
	    	// Abandons a refresh: the action returns to NONE, the cursor to -1 and the progress
	    	// dialog is hidden. The type 2 fetch handler, which stops on a negative cursor, then
	    	// goes no further.
	    	if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
	    		mCommHelper.operaAction  = OperaAction.OPERAACTION_NONE;
	    		mRefreshLayout.setRefreshing(false);
	    		mFetchDataIndex = -1;
				/* Hide dialog */
				ProgressDialogHelper.getInstance(this).dismiss();
	    	}
	    	
	    	// The result is RESULT_CANCELED with DATA_RESULT false, whatever was changed on this
	    	// screen.
	    	Intent intent = new Intent();
            intent.putExtra("DATA_RESULT", false);
            setResult(Activity.RESULT_CANCELED, intent);
	    	finish();
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		// Same cleanup and result as the back key, but without the refreshing guard, so goback
		// also works during a refresh.
		if (view.getId() == R.id.goback) {
			if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
				mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
				mRefreshLayout.setRefreshing(false);
				mFetchDataIndex = -1;
				/* Hide dialog */
				ProgressDialogHelper.getInstance(this).dismiss();
			}
			Intent intent = new Intent();
			intent.putExtra("DATA_RESULT", false);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	private void showOperaDialog(final int index) {
		// The row's gateway id is turned into CommHelper's index so that getNodeInfo can read this
		// gateway's permission.
		final int gw_id = mHostListAdapter.getItem(index).id;
		final short gw_index = mCommHelper.indexOfGateway(gw_id);
		ArrayList<String> items = null;
        // permission 0 offers the full list. Any other value offers only unbind and cancel.
        if (mCommHelper.getNodeInfo(gw_index).permission == 0) {
            /* Full operation list */
            items = new ArrayList<String>(Arrays.asList(
                    getResources().getString(R.string.share),
                    getResources().getString(R.string.config_wifi), 
                    getResources().getString(R.string.user_manage), 
                    getResources().getString(R.string.delete), 
                    getResources().getString(R.string.cancel)));
        } else {
        	/* Only unbinding is offered */
            items = new ArrayList<String>(Arrays.asList(
                    getResources().getString(R.string.remove_bind), 
            		getResources().getString(R.string.cancel)));
        }
        
		// Item positions: with permission 0 they are share 0, Wi-Fi 1, users 2, delete 3 and
		// cancel 4. Otherwise they are unbind 0 and cancel 1.
		BottomSheetHelper.showList(this,items,new BottomSheetHelper.OnSheetItemListener(){
			@Override
			public void onItemSelected(Dialog dialog, int whichButton) {
				if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
		    		mCommHelper.operaAction  = OperaAction.OPERAACTION_NONE;
		    		mRefreshLayout.setRefreshing(false);
		    		mFetchDataIndex = -1;
					/* Hide dialog */
					ProgressDialogHelper.getInstance(AddHostActivity.this).dismiss();
		    	}
				/* The short list maps its unbind entry onto the delete entry */
				if (mCommHelper.getNodeInfo(gw_index).permission != 0) {
					// Example: in the short list, unbind (0) becomes 3 and runs the delete branch,
					// and cancel (1) becomes 4, which matches no case.
					whichButton += 3;
				}
	        	switch (whichButton) {
	        	case 0:
	        		// Share: the empty progress dialog stays until HandleShareCode hides it.
	        		ProgressDialogHelper.getInstance(AddHostActivity.this).showMessage("");
	        		mCommHelper.sendRequestShareCode(gw_id);
	                break;
	        	case 1:
	        		// Phase 1 marks Wi-Fi setup of a gateway that is already bound.
	        		// onEspTouchSuccess then ends with a success toast instead of binding, and the
	        		// repeating broadcast, which needs 2 or more, never sends.
	        		mScanGw = 1;
	                mCommHelper.operaAction = OperaAction.OPERAACTION_CONFIG;
	                showWifiConnectDialog(AddHostActivity.this, R.string.config_wifi);
	                break;
	        	case 2:
	        		ProgressDialogHelper.getInstance(AddHostActivity.this).showMessage("");
        			// User management: the CommHelper index is kept for HandleChangeGwAdmin.
        			// HandleReadGwBind opens the user list and hides this progress dialog.
        			mGwSelectIndex = gw_index;
        			mCommHelper.requestGwInfo(gw_id);
	        		break;
	        	case 3:
	        		showDeleteDialog(R.string.alert,R.string.delete_gateway_alert, new DialogView.OnDialogButtonListener() {
						@Override
						public void onClick2(View view) {
							/* Delete current gateway */
				        	mGwSelectIndex = index;
    					    mCommHelper.sendUserCmd((byte) 9, 
    					    		mCommHelper.getAccountId(), gw_id);
						}
					});
	            	break;
	        	}
			}});
	}

	@Override
	public void onItemClick(View view, int index) {
		 if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
	    	mCommHelper.operaAction  = OperaAction.OPERAACTION_NONE;
	    	mRefreshLayout.setRefreshing(false);
	    	mFetchDataIndex = -1;
			/* Hide dialog */
			ProgressDialogHelper.getInstance(this).dismiss();
    	}
		// Request code 2 brings the result back to onActivityResult, which reloads row names from
		// CommHelper.
		Intent intent = new Intent();
		intent.putExtra("GW_ID", mHostListAdapter.getItem(index).id);
		intent.setClass(AddHostActivity.this, AddDeviceActivity.class); 
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void onItemLongClick(View view, int index) {
	    showOperaDialog(index);
	}

    public void IconBtnOnClick(View btnView) {
        btnView.getTag();
    }
	
	@Override
	public void onRefresh() {
		// A second pull while a refresh is running is ignored. Otherwise the action is marked
		// REFRESH and CommHelper state is reset; the fetch handlers below later stop the spinner
		// on success or failure.
		if (mCommHelper.operaAction == OperaAction.OPERAACTION_REFRESH) {
			return;
		}
    	FileLogger.log(TAG, "start refresh");
    	mCommHelper.operaAction = OperaAction.OPERAACTION_REFRESH;
		mCommHelper.resetState();
	}

	@Override
	public void onEspTouchSuccess(String beaconData, final String ip) {
		FileLogger.log(TAG, "onEspTouchSuccess");
    	// The beacon data arrives as hex and is decoded into s_cfg.nonce, which the repeating
    	// broadcast sends from then on.
    	CommonUtils.hexStringToBytes(s_cfg.nonce, beaconData);
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
	    		// Closing the Wi-Fi dialog also releases the wake lock. The null check stops a
	    		// second close when the dialog is already gone.
	    		if (mWifiConfigDialog != null) {
					releaseCpuLock();
	    			mWifiConfigDialog.dismiss();
					mWifiConfigDialog = null;
	    		}
				IsOnUiThread = false;
			}
		});
    	// Phase 1 (Wi-Fi setup of a bound gateway) ends here with a success toast. Any other phase
    	// goes on to binding.
    	if (mScanGw == 1) {
    		mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
    		mScanGw = 0;
    		runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	IsOnUiThread = true;
	            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.setOnKeyListener(null);
	    			pd.dismiss();
	            	Toast.makeText(AddHostActivity.this, R.string.network_config_successful,
						 Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
	            }
    		});
    	} else {
    		ProgressDialogHelper.getInstance(this).showMessage(R.string.binding_gateway);

        	// The ping thread waits 5 seconds, sets phase 3 and then pings the gateway's address
        	// every 5 seconds, at most 72 times: about 6 minutes plus the first wait. The loop
        	// ends early when HandleBindGw sets the phase to 0 or when onDestroy runs.
        	mPingThread = new Thread(new Runnable() {
				 @Override
				 public void run() {
					 IsOnUiThread = true;
					 try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mScanGw = 3;
    			    int timeOut = 72; /* 72 polls, 5 seconds apart */
					 while (mScanGw == 3 && !mDestroyed) {
						if (timeOut <= 0) {
							break;
						}
						timeOut--;
						mCommHelper.sendPing(ip);
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					 
					// Only a used-up count reports failure. A loop left because the phase changed
					// or the activity was destroyed reports nothing. Example: a bind reply after
					// 10 pings leaves timeOut at 62 and shows no failure.
					if (timeOut <= 0) {
						/* Bind result */
			        	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setBindResult(false, getResources().getString(R.string.network_config_failed));
							}
						});
					}
                    IsOnUiThread = false;
				}
			});
			mPingThread.start();
        }
	}

	@Override
	public void onEspTouchFailed() {
		// Resets the action and the phase, which stops the repeating broadcast. Then closes the
		// Wi-Fi dialog with its wake lock and hides the progress dialog.
		mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
    	mScanGw = 0;
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	IsOnUiThread = true;
            	if (mWifiConfigDialog != null) {
					releaseCpuLock();
        			mWifiConfigDialog.dismiss();
					mWifiConfigDialog = null;
        		}
            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
    			pd.setOnKeyListener(null);
    			pd.dismiss();
            	Toast.makeText(AddHostActivity.this, R.string.network_config_failed,
					 Toast.LENGTH_SHORT).show();
            	IsOnUiThread = false;
            }
        });
	}
	
	/**
	 * Two-button confirmation. Only the yes button is given the listener; no has none.
	 */
	private void showDeleteDialog(int titleId, int messageId, DialogView.OnDialogButtonListener l){
    	DialogView dialog = new DialogView();
    	dialog.setButton(getResources().getString(R.string.no), null,
    					 getResources().getString(R.string.yes), l);
    	dialog.showDialog(this, getResources().getString(titleId), getResources().getString(messageId));
    }
	
	private void showTransferUserSelection(final int gw_id, final int index, final ArrayList<GwUser> gw_users) {
    	// selectedIndex starts on the first choice, so confirming without a tap picks it.
    	selectedIndex = 0;
    	
    	final ArrayList<String> names = new ArrayList<String>();
        for(int i = 0; i < gw_users.size(); i++) {
        	// The current owner at index is left out of the choices. Choices at or past index are
        	// therefore one lower than their position in gw_users.
        	if (i != index) names.add(gw_users.get(i).name);
        }
        
        MaterialDialog.Builder builder = new MaterialDialog.Builder(AddHostActivity.this);
        builder.setTitle(R.string.transfer_admin)
                .setSingleChoiceItems(names, selectedIndex, new MaterialDialog.OnButtonListener() {
                	 @Override
                	 public boolean onButtonClick(DialogInterface dialog, int which) {
                         selectedIndex = which;
                         return true;
                     }}).setPositiveButton(R.string.confirm, new MaterialDialog.OnButtonListener() {
					@Override
					public boolean onButtonClick(DialogInterface dialog, int which) {
						if (selectedIndex >= 0 && selectedIndex < names.size()) {
							// Maps the choice back to gw_users. Example: users A, B, C with owner
							// B at index 1 give the choices A, C; choosing C (1) becomes 2.
							if (selectedIndex >= index) selectedIndex += 1;
							long pending_id = gw_users.get(selectedIndex).userId;
							long owner_id = gw_users.get(index).userId;
							// Sends the gateway id, the current owner's id and the new owner's id.
							// HandleChangeGwAdmin handles the reply and hides the progress dialog.
							mCommHelper.sendGwLongs(gw_id, owner_id, pending_id);
							ProgressDialogHelper.getInstance(AddHostActivity.this).showMessage("");
						}
						// Cleared after confirming, so a later unbind reply in HandleBindGw does
						// not remove a user row because of this choice.
						selectedIndex = -1;
						return false;
					}
				}).setNegativeButton(R.string.cancel, null).show();
    }
	
	/**
	 * Shared choice slot. It holds the transfer dialog's current choice, and in the user list the
	 * row whose unbind is pending; -1 means none.
	 */
	int selectedIndex;
    private void showUserManagement(final int gw_id, final ArrayList<GwUser> gw_users) {
        // Full-screen dialog listing the gateway's users. While it is open, mUserManagerAdapter is
        // non-null.
        mUserManageDialog = new Dialog(this, R.style.CustomDialog);
		final View dlgView = getLayoutInflater().inflate(R.layout.usermanage_layout, null);

		final RelativeLayout toolbar = (RelativeLayout)dlgView.findViewById(R.id.tool_bar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layout_params = toolbar.getLayoutParams();
        layout_params.height = ScreenUtils.getStatusBarHeight(this) + (int)getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(layout_params);

		Button goback = (Button)dlgView.findViewById(R.id.goback);
		goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserManageDialog.dismiss();
				mUserManageDialog = null;
				mUserManagerAdapter = null;
			}
		});

		/* To get RelativeLayout center title*/
		TextView title = (TextView)dlgView.findViewById(android.support.v4.R.id.title);
		title.setText(R.string.user_manage);

		Button menu = (Button)dlgView.findViewById(R.id.menu);
		menu.setVisibility(View.INVISIBLE);

		mUserManagerAdapter = new UserManageAdapter(this, gw_users);
		mUserManagerAdapter.setTransferListener(new UserManageAdapter.TransferListener() {
			@Override
			public void onTransfer(final int index) {
				// Tapping the owner row (permission 0) starts a transfer, which needs another user
				// to receive it. Tapping any other row offers to unbind that user.
				if (gw_users.get(index).permission == 0) {
					if (gw_users.size() <= 1) {
						Toast.makeText(AddHostActivity.this, R.string.unavailable_to_transfer, Toast.LENGTH_SHORT).show();
					} else {
						showTransferUserSelection(gw_id, index, gw_users);
					}
				} else {
					// The row is remembered before the request so HandleBindGw can remove it once
					// the unbind succeeds.
					selectedIndex = index;
					showDeleteDialog(R.string.delete_bind,R.string.delete_bind_msg, new DialogView.OnDialogButtonListener() {
						@Override
						public void onClick2(View view) {
							mCommHelper.sendUserCmd((byte) 9, 
									gw_users.get(index).userId, gw_id);
						}
					});
				}
			}
		});

		RecyclerView recyclerView = (RecyclerView)dlgView.findViewById(R.id.recycler_view);
		LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(mUserManagerAdapter);

		mUserManageDialog.setContentView(dlgView);
		mUserManageDialog.show();
		// The dismiss listener clears both fields on every close, not only the goback path.
		mUserManageDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mUserManagerAdapter = null;
				mUserManageDialog = null;
			}
		});
		// Window padding and size are set after show so the dialog fills the screen edge to edge.
		// Every full-screen dialog here does the same.
		Window dialogWindow = mUserManageDialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
    }
    
	/**
	 * Ends a bind attempt. It clears the progress dialog's back-key listener, hides it and shows a
	 * long toast. On failure, a message is added after a comma; a null or empty message gives the
	 * plain failure text.
	 */
	public void setBindResult(boolean isSuccess, final String msg) {
		FileLogger.log(TAG, "is bind success:" + isSuccess + ",reason:" + msg);
		/* Hide dialog */
		ProgressDialogHelper pd = ProgressDialogHelper.getInstance(this);
		pd.setOnKeyListener(null);
		pd.dismiss();
		Toast toast;
		if (isSuccess) {
			toast = Toast.makeText(AddHostActivity.this, 
					   R.string.bind_success, Toast.LENGTH_LONG);
		} else {
			if (msg == null || msg.equals("")) {
				toast = Toast.makeText(AddHostActivity.this, 
						   R.string.bind_failed, Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(AddHostActivity.this, 
						   getResources().getString(R.string.bind_failed) +"," +msg, Toast.LENGTH_LONG);
			}
		}
		toast.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	    /* Get Global Instance */
		mCommHelper = CommHelper.getInstance();
		mCommHelper.setMode(CommHelper.INTERFACE_GATEWAY);
		mCommHelper.setSceneListener(this);
		
		if (data != null) {
		    switch (requestCode) {
            // Request 10 comes from the QR scanner. The text must parse as a long; non-numeric or
            // missing text throws and shows the invalid-code toast. The value is narrowed to int,
            // so for example 4294967297 becomes 1.
            case 10:
                String gwInfo = data.getStringExtra("QR_CODE");
                try {
                    long modelId = Long.valueOf(gwInfo);
                    FileLogger.log(TAG, "QRCode:" + gwInfo);
                    mCommHelper.sendBindGwWithShareCode((int)modelId);
                    mCommHelper.operaAction = OperaAction.OPERAACTION_CONFIG;
                    ProgressDialogHelper.getInstance(this).showMessage("");
                } catch (Exception e) {
                    e.printStackTrace();
                    mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                    Toast.makeText(this, R.string.invalid_share_code, Toast.LENGTH_SHORT).show();
                }
                break;
			case 2:
				// Names are reloaded only when pendingReply is set, which the handlers here set
				// after changing gateway data. Rows whose id CommHelper no longer knows keep their
				// name.
				if (mCommHelper.pendingReply) {
					for (int i = 0; i < mHostListAdapter.getItemCount(); i++) {
						GwCp gw = mCommHelper.findGateway(mHostListAdapter.getItem(i).id);
						if (gw != null) {
							mHostListAdapter.setItemName(i, CommonUtils.fromNullTerminated(gw.name));
						}
					}
				}
				break;
			default:
				break;
		}
		}
	}
	
	@Override
	public void HandleBindGw(final short errCode, final byte gwBindState, final GwCp gw) {
		// Every bind reply ends the setup phase, which also ends the ping loop and the repeating
		// broadcast.
		mScanGw = 0;
		mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
		// Error codes 0 and 7 both count as success. Bind states 1 and 7 add a gateway; states 3
		// and 9 are unbind replies.
		if (errCode == 0 || errCode == 7) {
			if (gwBindState == 1 || gwBindState == 7) {
				FileLogger.log(TAG, "GwId:" + gw.gwId + ",Name" + CommonUtils.fromNullTerminated(gw.name));
				// On a successful add, the Wi-Fi dialog and its wake lock are released before the
				// result is shown.
				if (mWifiConfigDialog != null) {
					releaseCpuLock();
	    			mWifiConfigDialog.dismiss();
					mWifiConfigDialog = null;
				}
				runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			            IsOnUiThread = true;
			            setBindResult(true, "");
			            IsOnUiThread = false;
			        }});
				
				// The id and name are copied into final locals so the posted runnables can read
				// them.
				final int[] ids = new int[]{gw.gwId};
				final String hostName = CommonUtils.fromNullTerminated(gw.name); 
				mCommHelper.pendingReply = true;
				// The gateway is stored in CommHelper before its row is added. The row shows the
				// green icon without waiting for a state reply.
				mCommHelper.addGwCp(gw,(byte)0);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						if (mHostListAdapter != null) {
							/* Online icon */
			                mCommHelper.getGatewayStateById(ids[0]);
			                String title = getResources().getString(R.string.add_sub_device);
		                	DeviceItem item = new DeviceItem(ids[0],
									"ic_check_circle_green",
									hostName,
									title,
									getResources().getColor(R.color.gray),
									true);
							mHostListAdapter.insertItem(mHostListAdapter.getItemCount(), item);
						}
						IsOnUiThread = false;
					}
				});
				// After the sensor request, the control-point query follows 2 seconds later.
				// mFetchDataIndex is set to the new gateway's index, so the type 2 reply in
				// HandleFetchDataComplete stores items under this gateway.
				mCommHelper.runStatus = RunStatus.RUNSTATUS_GETWIP;
				mCommHelper.sendSensorRequest((short) 1, ids);
				new Handler().postDelayed(new Runnable() {
			          @Override
			          public void run() {
			        	  IsOnUiThread = true;
			        	  mFetchDataIndex = mCommHelper.indexOfGateway(ids[0]);
			        	  mCommHelper.sendGwQuery(ids[0]);
			        	  IsOnUiThread = false;
			          }
			      }, 2 * 1000);
			} else if (gwBindState == 3 || gwBindState == 9) {
				/* Unbinding a user from the user management list */
				if (mUserManagerAdapter != null) {
					// With the user list open, the reply removes the row held in selectedIndex, if
					// any, and then clears it.
					runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				        	IsOnUiThread = true;
							if(selectedIndex != -1){
								mUserManagerAdapter.removeUser(selectedIndex);
							}
							selectedIndex = -1;
							Toast.makeText(AddHostActivity.this, getResources().getString(R.string.del_success), Toast.LENGTH_SHORT).show();
							IsOnUiThread = false;
				        }
					});
				} else {
					/* Unbinding the gateway itself */
					mCommHelper.pendingReply = true;
	                // With no user list open, the gateway at mGwSelectIndex is removed from
	                // CommHelper, and then from the list on the UI thread.
	                mCommHelper.removeGateway((int)(short)mGwSelectIndex);
					runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				        	IsOnUiThread = true;
							if(mGwSelectIndex != -1){
								/* Delete the unbound gateway */
								mHostListAdapter.removeItem(mGwSelectIndex);
							}
							mGwSelectIndex = -1;
							Toast.makeText(AddHostActivity.this, getResources().getString(R.string.del_success), Toast.LENGTH_SHORT).show();
							IsOnUiThread = false;
				        }
					});
				}
			}
        } else if (errCode == 14) {
        	/* User offline, log in again */
        	mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        	// Code 14 reloads the account keys and schedules a refresh 1.5 seconds later. The same
        	// recovery appears in each handler here.
        	mCommHelper.delayedRefresh(1500);
        } else if (errCode == 9) {
        	// Code 9 removes the gateway the same way. The row is dropped, the index reset and the
        	// toast shown only when mGwSelectIndex is a valid row.
        	mCommHelper.pendingReply = true;
        	mCommHelper.removeGateway((int)(short)mGwSelectIndex);
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			IsOnUiThread = true;
        			if (mGwSelectIndex >= 0 && mGwSelectIndex < mHostListAdapter.getItemCount()) {
        				/* Delete the unbound gateway */
        				mHostListAdapter.removeItem(mGwSelectIndex);
        				mGwSelectIndex = -1;
        				Toast.makeText(AddHostActivity.this, getResources().getString(R.string.del_success), Toast.LENGTH_SHORT).show();
        			}
        			IsOnUiThread = false;
        		}
        	});
        } else {
        	// Other errors: a failed add (states 1 or 7) ends the bind with the code's message,
        	// code 19 reports the gateway offline, and any other code shows its message.
        	if (gwBindState == 1
        			|| gwBindState == 7) {
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						setBindResult(false, mCommHelper.getErrorMessage(errCode));
						IsOnUiThread = false;
					}
				});
        	} else if (errCode == 19) {
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						Toast.makeText(AddHostActivity.this, R.string.gateway_offline,
							 Toast.LENGTH_SHORT).show();
						IsOnUiThread = false;
					}
				});
        	} else {
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						Toast.makeText(AddHostActivity.this, mCommHelper.getErrorMessage(errCode),
							 Toast.LENGTH_SHORT).show();
						IsOnUiThread = false;
					}
				});
        	}
        }
	}
	
	@Override
	public void HandleBindGwWithShareCode(short errCode, byte gwBindState, final GwCp gw) {
        if (errCode == 0 || errCode == 7) {
        	/* Update host list */
        	if (mCommHelper.addGwCp(gw,(byte)1) == 0) {
        		mCommHelper.pendingReply = true;
        		mCommHelper.operaAction = OperaAction.OPERAACTION_UPDATE;
                mFetchDataIndex = mCommHelper.indexOfGateway(gw.gwId);
        		mCommHelper.sendGwQuery(gw.gwId);
        		/* The interface needs to be refreshed. */
				runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	IsOnUiThread = true;
			        	if (mHostListAdapter != null) {
							/* Online icon */
					        mCommHelper.getGatewayStateById(gw.gwId);
					        String title = getResources().getString(R.string.add_sub_device);
				        	DeviceItem item = new DeviceItem(gw.gwId,
									"ic_check_circle_green",
									CommonUtils.fromNullTerminated(gw.name),
									title,
									getResources().getColor(R.color.gray),
									true);
							mHostListAdapter.insertItem(mHostListAdapter.getItemCount(), item);
						}
			        	Toast toast = Toast.makeText(AddHostActivity.this, 
								   R.string.bind_success, Toast.LENGTH_SHORT);
			        	toast.show();
			        	IsOnUiThread = false;
			        }
				});
        	}
        } else if (errCode == 14) {
        	FileLogger.log(TAG, "BindGwWithShareCode, user offline");
        	/* User offline, log in again */
        	mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        	mCommHelper.delayedRefresh(1500);
        } else {
        	/* Bind error */
        	final String message;
        	switch(errCode) {
        	// Codes 255 and 22 get their own texts, and other codes use getErrorMessage. Every
        	// error other than 14 hides the progress dialog and resets the action.
        	case 255:
        		message = getResources().getString(R.string.gateway_offline);
        		break;
        	case 22:
        		message = getResources().getString(R.string.invalid_share_code);
        		break;
        	default:
        		message = mCommHelper.getErrorMessage(errCode);
        		break;
        	}
        	runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	IsOnUiThread = true;
		        	/* Hide dialog */
		        	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.dismiss();
		        	Toast toast = Toast.makeText(AddHostActivity.this, 
								message, Toast.LENGTH_SHORT);
		        	toast.show();
		        	IsOnUiThread = false;
		        }
			});
        	mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
        }
	}
	
	@Override
	public void HandleChangeGwAdmin(final short errCode) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				IsOnUiThread = true;
				Toast t;
				if (errCode == 0) {
					if (mUserManageDialog != null) {
						mUserManageDialog.dismiss();
						mUserManageDialog = null;
					}
					// After a successful transfer, the gateway index saved when user management
					// opened gets node flag 1.
					mCommHelper.setNodeFlag(mGwSelectIndex, (byte) 1);
					mGwSelectIndex = -1;
					t = Toast.makeText(AddHostActivity.this, R.string.transfer_success, Toast.LENGTH_LONG);
					t.show();
				} else if (errCode == 14) {
					FileLogger.log(TAG, "ChangeGwAdmin, user offline");
					mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
		        	mCommHelper.delayedRefresh(1500);
	        	} else {
					t = Toast.makeText(AddHostActivity.this, getResources().getString(R.string.transfer_failed) + ":" + errCode, Toast.LENGTH_LONG);
					t.show();
				}
				/* hide dialog */
                ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
                pd.dismiss();
                IsOnUiThread = false;
			}

		});
	}
	
	@Override
	public void HandleDataVersion(final short errCode, final ArrayList<DataVersionItem> need_fetch) {
		FileLogger.log(TAG, "HandleDataVersion:" + errCode);
        if (errCode == 0) {
        	// Stale types are requested one at a time, starting with the first in the list; the
        	// handlers for types 6 to 10 advance mFetchTypeIndex. With nothing stale, the gateway
        	// fetch starts at once.
        	if (need_fetch.size() > 0) {
	        	FileLogger.log(TAG, "HandleDataVersion, data needs to be updated");
        		mFetchTypeIndex = 0;
        		mUpdateDataList = need_fetch;
        		mCommHelper.sendRequest((short)mUpdateDataList.get(mFetchTypeIndex).type);
        	} else {
        		mCommHelper.sendFetchReadyGwCp();
        	}
        } else if (errCode == 14) {
        	FileLogger.log(TAG, "HandleDataVersion, user offline");
        	/* User offline, log in again */
        	mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        	mCommHelper.delayedRefresh(1500);
        } else {
        	// Any other error ends the fetch: the status returns to CONTROL and the action to
        	// NONE. A running spinner stops with the refresh-failed toast; otherwise the error
        	// text is shown.
        	mCommHelper.runStatus = RunStatus.RUNSTATUS_CONTROL;
			mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	IsOnUiThread = true;
		        	if(mRefreshLayout.isRefreshing()){
		        		FileLogger.log(TAG, "HandleDataVersion:refresh stop");
		        		mRefreshLayout.setRefreshing(false); 
						Toast.makeText(AddHostActivity.this, R.string.refresh_failed, Toast.LENGTH_SHORT).show();
		        	}else{
			        	Toast.makeText(AddHostActivity.this, mCommHelper.getErrorMessage(errCode), Toast.LENGTH_SHORT).show();
		        	}
		        	IsOnUiThread = false;
		        }
			});
        }
	}

	@Override
	public void HandleRpWrSvrResult(final short errCode, final short svrIndex, int gwId, int chipId, final short remain) {
		FileLogger.log(TAG, "HandleRpWrSvrResult, result:" + errCode + ", gw_id:" + gwId + ", chip_id:" + chipId + ", remian:" + remain);
		if (errCode == 0 || errCode == 7) {
			// The gwId from the reply is written into the selected scan entry before sendTargetCommand
			// sends it back. The selection is then cleared.
			mGwBaseInfoList.get(mScanSelectIndex).gwId = gwId;
			mCommHelper.sendTargetCommand((short) 0, svrIndex, mGwBaseInfoList.get(mScanSelectIndex));
			mScanSelectIndex = -1;
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	IsOnUiThread = true;
	            	// remain is formatted into the remain_time string.
	            	Toast.makeText(AddHostActivity.this, getResources().getString(R.string.remain_time, remain), Toast.LENGTH_SHORT).show();
	            	IsOnUiThread = false;
	            }
	        });
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					Toast.makeText(AddHostActivity.this, mCommHelper.getErrorMessage(errCode), Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			});
		}
	}
	
	/**
	 * Dispatches each fetched block by type. A refresh runs type 1 (gateways), 12 (user records),
	 * 13 (AV items), then 2 once per gateway, then 3 once per control point that needs parameters.
	 * Each case parses its buffer, syncs CommHelper and sends the next request. Types 6 to 10 are
	 * the data types named by the version check.
	 */
	@Override
	public void HandleFetchDataComplete(final short errCode, final short type, final byte[] buffer, final int bufferSize) {
		FileLogger.log(TAG, "HandleFetchDataComplete, result:" + errCode + ",type:" + type + ",size:" + bufferSize);
		if (errCode == 0) {
			int index;
			boolean isFetchOver;
		    switch (type) {
            case 1: {
                ArrayList<Byte> sensorFlags = new ArrayList<Byte>();
                ArrayList<GwCp> gwList = new ArrayList<GwCp>();
	    		index = 0;
	    		// Each gateway record is found by scanning for a magic marker, and the byte before
	    		// the marker is that gateway's sensor flag, so a start below 1 ends the loop.
	    		// parse returns the index after the record, or -1 on a size error.
	    		while (index < bufferSize) {
	    			int recordStart = mCommHelper.indexOfMagic(buffer, index);
	    			if (recordStart < 1) {
	    				break;
	    			}
	    			
	    			sensorFlags.add(buffer[recordStart - 1]);
	    			
	    			GwCp gw = new GwCp();
	    			index = gw.parse(buffer, recordStart);
	    			if (index == -1) {
	    				FileLogger.log(TAG, "GwCp size error");
	    				break;
	    			}
	    			
	    			// Records that fail normalizeCpId are logged and left out of gwList; parsing
	    			// continues with the next record.
	    			if (mCommHelper.normalizeCpId(gw)) {
                        gwList.add(gw);
                    } else {
                        FileLogger.log(TAG, "GwCp error");
                    }
	    		}
	    		
	    		mCommHelper.syncNodes(gwList, sensorFlags);
	    		/* Update host list */
	    		UpdateHostList(gwList);
		    	FileLogger.log(TAG, "fetch GwCp over, size：" + mCommHelper.gateways.size());
			    mCommHelper.pendingReply = true;
			    
			    // The gateway list is done. The cursor resets to 0 and the user-record fetch
			    // follows, whose reply is case 12.
			    mFetchDataIndex = 0;
				mCommHelper.sendFetchReadyMcmdCp();
		    	break;
            }
            case 2: {
                ArrayList<NvControlPoint> nvList = new ArrayList<NvControlPoint>();
                index = 0;
                while (index < bufferSize) {
                    NvControlPoint nvCp = new NvControlPoint();
                    index = nvCp.parse(buffer, index);
                    if (index == -1) {
                        FileLogger.log(TAG, "NvCp size error");
                        break;
                    }
                    nvList.add(nvCp);
                }
                // A negative cursor means the refresh was cancelled (back key, goback or a row
                // tap), so the parsed items are dropped.
                if (mFetchDataIndex < 0) {
                    break;
                }
                // Items are stored under the gateway at the cursor. The cursor then moves on and
                // the next gateway is queried, so the replies arrive in gateway order.
                mCommHelper.syncNvList(mCommHelper.gateways.get(mFetchDataIndex).gwId, nvList);
                FileLogger.log(TAG, "fetch NvCp over, GwId:" + mCommHelper.gateways.get(mFetchDataIndex).gwId);
                mCommHelper.pendingReply = true;
                mFetchDataIndex ++;
                if (mFetchDataIndex < mCommHelper.gateways.size()) {
                    mCommHelper.sendGwQuery(mCommHelper.gateways.get(mFetchDataIndex).gwId);
                    break;
                }
                // All gateways are done. The cursor now walks nvItems to find the first item that
                // needs its parameters.
                mFetchDataIndex = 0;
                
                isFetchOver = true;
                if (mCommHelper.nvItems.size() > 0) {
                    while (mFetchDataIndex < mCommHelper.nvItems.size()) {
                        // An item is skipped only when its flags bit with value 4 is set and its
                        // type is 12 or 14 to 19; any other item is requested. Example: type 15
                        // with flags 4 is skipped, while type 15 with flags 0, or type 3 with
                        // flags 4, is requested.
                        NvControlPoint nv = mCommHelper.nvItems.get(mFetchDataIndex);
                        /* Watched switches, lights, shades and sensors need no parameters */
                        if ((nv.flags & 4L) <= 0L || (nv.nvType != 14 && nv.nvType != 15 && nv.nvType != 16
                                && nv.nvType != 17 && nv.nvType != 18 && nv.nvType != 19 && nv.nvType != 12)) {
                            mCommHelper.sendIntShort(mCommHelper.nvItems.get(mFetchDataIndex).gwId,
                                    mCommHelper.nvItems.get(mFetchDataIndex).nvId);
                            isFetchOver = false;
                            break;
                        }
                        mFetchDataIndex++;
                    }
                }
                // A pending parameter request means the chain continues in case 3.
                if (!isFetchOver) {
                    break;
                }
                
                // The status after the fetch depends on whether a pull-to-refresh is showing:
                // FETCH_STATUS when it is, GETWIP otherwise, as after a bind.
                if(mRefreshLayout.isRefreshing()){
                    mCommHelper.runStatus = RunStatus.RUNSTATUS_FETCH_STATUS;
                }else{
                    mCommHelper.runStatus = RunStatus.RUNSTATUS_GETWIP;
                }
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                mFetchDataIndex = -1;
                // Requests the gateway status list. Then, on the UI thread, it stops the spinner,
                // resets the cursor, shows success and hides the progress dialog.
                mCommHelper.fetchGwWipList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;
                        FileLogger.log(TAG, "Fetch Nv:refresh stop");
                        mRefreshLayout.setRefreshing(false);
                        mFetchDataIndex = -1;
                        Toast.makeText(AddHostActivity.this, R.string.refresh_success, Toast.LENGTH_SHORT).show();
                        /* hide dialog */
                        ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
                        pd.dismiss();
                        IsOnUiThread = false;
                    }
                });
                break;
            }
		    case 3: {
		    	ArrayList<ExtendedPacket> list = new ArrayList<ExtendedPacket>();
	    		index = 0;
		    	while (index < bufferSize) {
		    		ExtendedPacket packet = new ExtendedPacket();
		    		index = packet.parse(buffer, index);
		    		
		    		list.add(packet);
		    	}
		    	// The reply belongs to the item at the cursor, left there by case 2 or by the
		    	// previous case 3. After storing it, the scan resumes from the next item.
		    	mCommHelper.syncChannels(mCommHelper.nvItems.get(mFetchDataIndex).gwId, 
		    			                 mCommHelper.nvItems.get(mFetchDataIndex).nvId, list);
		    	FileLogger.log(TAG, "fetch NvPara over, size:" + list.size() + 
		    			             ",GwId:" + mCommHelper.nvItems.get(mFetchDataIndex).gwId +
		    			             ",NvId:" + mCommHelper.nvItems.get(mFetchDataIndex).nvId);
		    	
			    mFetchDataIndex ++;
			    
			    isFetchOver = true;
                if (mCommHelper.nvItems.size() > 0) {
                    while (mFetchDataIndex < mCommHelper.nvItems.size()) {
                        NvControlPoint nv = mCommHelper.nvItems.get(mFetchDataIndex);
                        /* Watched switches, lights, shades and sensors need no parameters */
                        if ((nv.flags & 4L) <= 0L || (nv.nvType != 14 && nv.nvType != 15 && nv.nvType != 16
                                && nv.nvType != 17 && nv.nvType != 18 && nv.nvType != 19 && nv.nvType != 12)) {
                            mCommHelper.sendIntShort(mCommHelper.nvItems.get(mFetchDataIndex).gwId,
                                    mCommHelper.nvItems.get(mFetchDataIndex).nvId);
                            isFetchOver = false;
                            break;
                        }
                        mFetchDataIndex++;
                    }
                }
                if(!isFetchOver) {
                    break;
                }
                
                if(mRefreshLayout.isRefreshing()){
                    mCommHelper.runStatus = RunStatus.RUNSTATUS_FETCH_STATUS;
                }else{
                    mCommHelper.runStatus = RunStatus.RUNSTATUS_GETWIP;
                }
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                mFetchDataIndex = -1;
                mCommHelper.fetchGwWipList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;
                        FileLogger.log(TAG, "refresh over");
                        mRefreshLayout.setRefreshing(false);
                        mFetchDataIndex = -1;
                        Toast.makeText(AddHostActivity.this, R.string.refresh_success, Toast.LENGTH_SHORT).show();
                        /* hide dialog */
                        ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
                        pd.dismiss();
                        IsOnUiThread = false;
                    }
                });
                break;
		    }
		    case 6: {
		        if (mCommHelper.aliCps == null) {
                    mCommHelper.aliCps = new ArrayList<>();
                }
                ArrayList<ResponseBlock> typeList = new ArrayList<ResponseBlock>();
                index = 0;
                while (index < bufferSize) {
                    ResponseBlock entry = new ResponseBlock();
                    index = entry.parse(buffer, index);
                    typeList.add(entry);
                }

                mCommHelper.syncDevices(typeList);
                FileLogger.log(TAG, "fetch NvType over");
                mCommHelper.pendingReply = true;
                // Without a version list the types chain in a fixed order: 6, then 10, 7, 8, 9,
                // and finally sendFetchReadyGwCp. Each case names its successor, so inserting a type
                // means editing the case before it.
                if (mUpdateDataList == null) {
                    mCommHelper.sendRequest((short) 10);
                    break;
                }
                // With a version list the order follows need_fetch instead. Example: a list of
                // types 8 and 9 requests 9 after 8's reply and sends sendFetchReadyGwCp after 9's.
                mFetchTypeIndex++;
                if (mFetchTypeIndex < mUpdateDataList.size()) {
                    mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).type);
                } else {
                    mCommHelper.sendFetchReadyGwCp();
                }
                break;
		    }
		    case 7: {
		        // Same pattern as case 6: parse every entry, sync, then request 8 in the fixed
		        // chain, or else the next listed type.
		        if (mCommHelper.aliases == null) {
                    mCommHelper.aliases = new ArrayList<>();
                }
                ArrayList<SessionHeader> headers = new ArrayList<SessionHeader>();
                index = 0;
                while (index < bufferSize) {
                    SessionHeader abType = new SessionHeader();
                    index = abType.parse(buffer, index);
                    headers.add(abType);
                }

                mCommHelper.syncAliases(headers);
                FileLogger.log(TAG, "fetch AbType over");
                mCommHelper.pendingReply = true;

                if (mUpdateDataList == null) {
                    mCommHelper.sendRequest((short) 8);
                    break;
                }
                mFetchTypeIndex++;
                if (mFetchTypeIndex < mUpdateDataList.size()) {
                    mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).type);
                } else {
                    mCommHelper.sendFetchReadyGwCp();
                }
                break;
		    }
		    case 8: {
		        // In the fixed chain, type 9 follows this one.
		        if (mCommHelper.alarms == null) {
                    mCommHelper.alarms = new ArrayList<>();
                }
                ArrayList<Alarm> sdcpList = new ArrayList<Alarm>();
                index = 0;
                while (index < bufferSize) {
                    Alarm cp = new Alarm();
                    index = cp.parse(buffer, index);
                    sdcpList.add(cp);
                }

                mCommHelper.syncNvLinks(sdcpList);
                FileLogger.log(TAG, "fetch ChNv over");
                mCommHelper.pendingReply = true;

                if (mUpdateDataList == null) {
                    mCommHelper.sendRequest((short) 9);
                    break;
                }
                mFetchTypeIndex++;
                if (mFetchTypeIndex < mUpdateDataList.size()) {
                    mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).type);
                } else {
                    mCommHelper.sendFetchReadyGwCp();
                }
                break;
		    }
		    case 9: {
		        // Type 9 closes the fixed chain by starting the gateway fetch.
		        if (mCommHelper.gwDataLinks == null) {
                    mCommHelper.gwDataLinks = new ArrayList<>();
                }
                ArrayList<AliasEntry> shpList = new ArrayList<AliasEntry>();
                index = 0;
                while (index < bufferSize) {
                    AliasEntry cp = new AliasEntry();
                    index = cp.parse(buffer, index);
                    shpList.add(cp);
                }

                mCommHelper.syncGwDataLinks(shpList);
                FileLogger.log(TAG, "fetch NvAb over");
                mCommHelper.pendingReply = true;

                if (mUpdateDataList == null) {
                    mCommHelper.sendFetchReadyGwCp();
                    break;
                }
                mFetchTypeIndex++;
                if (mFetchTypeIndex < mUpdateDataList.size()) {
                    mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).type);
                } else {
                    mCommHelper.sendFetchReadyGwCp();
                }
                break;
		    }
		    case 10: {
		        if (mCommHelper.dataItems == null) {
                    mCommHelper.dataItems = new ArrayList<>();
                }
                
                ArrayList<HashBlock> dataItems = new ArrayList<HashBlock>();
                index = 0;
                while (index < bufferSize) {
                    HashBlock hash = new HashBlock();
                    index = hash.read(buffer, index);
                    // a record cut short by the end of the data is not taken
                    if (index > bufferSize) {
                        break;
                    }
                    dataItems.add(hash);
                }

                mCommHelper.syncNvCps(dataItems);
                FileLogger.log(TAG, "fetch SubType over");
                mCommHelper.pendingReply = true;
                if (mUpdateDataList == null) {
                    mCommHelper.sendRequest((short) 7);
                    break;
                }
                mFetchTypeIndex++;
                if (mFetchTypeIndex < mUpdateDataList.size()) {
                    mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).type);
                } else {
                    mCommHelper.sendFetchReadyGwCp();
                }
                break;
		    }
		    case 12: {
		        ArrayList<CmdSender> cp_list = new ArrayList<CmdSender>();
                index = 0;
                while (index < bufferSize) {
                    CmdSender mcmdCp = new CmdSender();
                    index = mcmdCp.parse(buffer, index);
                    if (index == -1) {
                        FileLogger.log(TAG, "McmdCp size error");
                        break;
                    }
                    cp_list.add(mcmdCp);
                }
                // User records are stored under the logged-in account. With no gateways the
                // refresh ends here, since the AV and control-point steps need at least one
                // gateway.
                mCommHelper.syncUserInfos(mCommHelper.getAccountId(), cp_list);
                FileLogger.log(TAG, "Fetch McmdCp over_3, size: " + mCommHelper.mcmdList.size() + "   ft_size: " + cp_list.size() + "   allsize: " + bufferSize);
                
                if (mCommHelper.gateways.size() > 0) {
                    mFetchDataIndex = 0;
                    mCommHelper.sendFetchReadyAvCp();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            FileLogger.log(TAG, "Fetch Nv:refresh stop");
                            mRefreshLayout.setRefreshing(false);
                            mFetchDataIndex = -1;
                            Toast.makeText(AddHostActivity.this, R.string.refresh_success, Toast.LENGTH_SHORT).show();
                            /* hide dialog */
                            ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
                            pd.dismiss();
                            IsOnUiThread = false;
                        }
                    });
                }
                break;
		    }
		    case 13: {
		    	ArrayList<AvInfo> av_list = new ArrayList<AvInfo>();
		    	index = 0;
		    	while (index < bufferSize) {
		    		AvInfo avCp = new AvInfo();
		    		index = avCp.parse(buffer, index);
		    		if (index == -1) {
		    			FileLogger.log(TAG, "AvCp size error");
		    			break;
		    		}
		    		av_list.add(avCp);
		    	}
	    		mCommHelper.syncAvCps(mCommHelper.getAccountId(), av_list);
	    		FileLogger.log(TAG, "Fetch AvCp over, size: " + mCommHelper.avControls.size() + "   ft_size: " + av_list.size() + "   allsize: " + bufferSize);
	    		// Starts the per-gateway control-point queries at gateway 0. Case 12 only sends
	    		// this step when gateways exist, so index 0 is there.
	    		mFetchDataIndex = 0;
		    	mCommHelper.sendGwQuery(mCommHelper.gateways.get(mFetchDataIndex).gwId);
		    	break;
		    }
            default:
                break;
		    }
		} else if (14 == errCode) {
			FileLogger.log(TAG, "FetchDataComplete, user offline");
			/* User offline, log in again */
			mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
		} else {
		    // Any error other than 14 stops the fetch chain.
		    mCommHelper.runStatus = RunStatus.RUNSTATUS_CONTROL;
            mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	IsOnUiThread = true;
		        	if(mRefreshLayout.isRefreshing()){
		        		FileLogger.log(TAG, "Fetch error:refresh stop");
		        		mRefreshLayout.setRefreshing(false);
		        		// Codes 12 and 13 during a refresh clear local data for the failed type. A
		        		// gateway fetch removes every gateway and row; a control-point fetch
		        		// removes every item. Both loops run from the end, so removals do not
		        		// shift the indices still to visit. These codes show no toast. Outside a
		        		// refresh nothing is shown or removed.
		        		if (errCode == 12 || errCode == 13) {
		        			if (type == 1) {
		        				int itemCount = mHostListAdapter.getItemCount();
		        				for (short index = (short) (itemCount - 1); index >= 0; index--) {
		        					mCommHelper.removeGateway(index);
		        					mHostListAdapter.removeItem(index);
		        				}
	        				} else if (type == 2) {
	        					int size = mCommHelper.nvItems.size();
	        					for (short index = (short) (size - 1); index >= 0; index--) {
		        					mCommHelper.removeNvControl(index);
		        				}
	        				}
		        		} else {
							Toast toast;
							if (errCode == -1) {
								toast = Toast.makeText(AddHostActivity.this, R.string.cmd_timeout, Toast.LENGTH_SHORT);
							} else {
								toast = Toast.makeText(AddHostActivity.this, 
										getResources().getString(R.string.refresh_failed) + ":" + errCode, Toast.LENGTH_SHORT);
							}
							toast.show();
		        		}
		        	}
		        	IsOnUiThread = false;
		        }});
		}
	}

	@Override
	public void HandleGetGwWip(final short count, final PacketHeader[] wip_list) {
		FileLogger.log(TAG, "HandleGetWip,Count:" + count);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
				// count, not the array length, bounds the loop. Each state goes to CommHelper, but
				// only gateways with a row here get a new icon and a fresh state request.
				for (int i = 0; i < count; i++) {
					/* Update gateway online status */
					mCommHelper.updateNvOnlineState(wip_list[i].state, wip_list[i].gwId);
					
					/* Update UI */
					int index = mHostListAdapter.indexOfId(wip_list[i].gwId);
					if (index >= 0) {
						mCommHelper.pendingReply = true;
						String resource = "";
			        	FileLogger.log(TAG, "yellow4,GwId:" + ",Online:" + wip_list[i].state);
			        	// State 0 means online; any other state shows the warning icon.
			        	if (wip_list[i].state == 0){
							/* Online icon */
							resource = "ic_check_circle_green";
					    } else {
					    	resource = "ic_error_circle_yellow"; 
					    }
			        	/* Get gateway status */
			        	mCommHelper.getGatewayStateById(wip_list[i].gwId);
			        	String title = getResources().getString(R.string.add_sub_device);
			        	mHostListAdapter.setItemImageAndInfo(index, resource, title);
					}
				}
				IsOnUiThread = false;
			}
		});
	}

	@Override
	public void HandleGwStateUpdate(final int gwId, final byte state, final boolean isOnline) {
		FileLogger.log(TAG, "HandleGwStateUpdate,GwId:" + gwId + ", GwState:" + state + ",Online:" + isOnline);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
				// Only gateways with a row here are updated. The icon follows isOnline and the
				// subtitle is reset.
				int index = mHostListAdapter.indexOfId(gwId);
				if (index >= 0) {
					mCommHelper.pendingReply = true;

					String resource = "";
		        	FileLogger.log(TAG, "yellow1,GwId:" + ",Online:" + isOnline);
		        	if (isOnline){
						/* Online icon */
						resource = "ic_check_circle_green";
				    } else{
				    	resource = "ic_error_circle_yellow"; 
				    }
		        	/* Get gateway status */
		        	mCommHelper.getGatewayStateById(gwId);
		        	String title = getResources().getString(R.string.add_sub_device);
		        	mHostListAdapter.setItemImageAndInfo(index, resource, title);
				}
				IsOnUiThread = false;
			}
		});
	}

	@Override
	public void HandleLoginResult(final short errCode, boolean isAutoLogin) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
			    /* hide dialog */
			    ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
			    pd.dismiss();
			    // Any non-zero code opens the login dialog once the progress dialog is hidden.
			    if (errCode != 0) {
			        LoginHelper.getInstance().showLoginDialog(AddHostActivity.this);
	             }
				IsOnUiThread = false;
			}
		});
	}

	@Override
	public void HandleStartGwCpWrSvr(final short errCode, int chipId) {
		FileLogger.log(TAG, "HandleStartGwCpWrSvr, result:" + errCode + ", chip_id:" + chipId);
		if (errCode == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					Toast.makeText(AddHostActivity.this, mCommHelper.getErrorMessage(errCode), Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			});
		}
	}

	@Override
    public void HandleShareCode(final short errCode, final int shareCode) {
		Runnable runable = null;
    	// Codes 0 and 23 both show the code. 19, 15 and other codes show their toasts. 14 logs in
    	// again and returns without posting anything. Every posted branch hides the progress
    	// dialog.
    	if (errCode == 0 ||
    			errCode == 23) {
            runable = new Runnable() {
	            @Override
	            public void run() {
	            	IsOnUiThread = true;
	            	/* hide dialog */
	            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.dismiss();
	            	if (shareCode != 0) {
	            		// The int is shown as unsigned: widening sign-extends it and the mask
	            		// keeps the low 32 bits. Example: -2 becomes 4294967294.
	            		showShareDialog("" + (0x00000000ffffffffL & shareCode));
	            	} else {
	            		Toast.makeText(AddHostActivity.this, R.string.share_failed, 
								 Toast.LENGTH_SHORT).show();
	            	}
	            	IsOnUiThread = false;
	            }
	        };
        } else if (errCode == 19) {
        	runable = new Runnable() {
	            @Override
	            public void run() {
	            	IsOnUiThread = true;
	            	Toast.makeText(AddHostActivity.this, R.string.gateway_offline, 
								 Toast.LENGTH_SHORT).show();
	            	/* hide dialog */
	            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.dismiss();
	            	IsOnUiThread = false;
	            }
	        };
        } else if (errCode == 15) {
        	runable = new Runnable() {
	            @Override
	            public void run() {
	            	IsOnUiThread = true;
	            	Toast.makeText(AddHostActivity.this, R.string.no_permission, 
								 Toast.LENGTH_SHORT).show();
	            	/* hide dialog */
	            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.dismiss();
	            	IsOnUiThread = false;
	            }
	        };
        } else if (errCode == 14) {
        	FileLogger.log(TAG, "ShareCode, user offline");
        	/* User offline, log in again */
        	mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        	mCommHelper.delayedRefresh(1500);
        	return;
        } else {
            runable = new Runnable() {
	            @Override
	            public void run() {
	            	IsOnUiThread = true;
	            	Toast.makeText(AddHostActivity.this, 
	            				getResources().getString(R.string.share_failed) + ":" + errCode,
								Toast.LENGTH_SHORT).show();
	            	/* hide dialog */
	            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.dismiss();
	            	IsOnUiThread = false;
	            }
	        };
        }
        runOnUiThread(runable);
	}

	
	@Override
	public void popViewItemClicked(int index) {
		FileLogger.log(TAG, "mylogin3");
		// Every menu choice first reloads the keys and schedules a refresh 1.5 seconds later.
		mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
		mCommHelper.delayedRefresh(1500);

		switch (index) {
		case 0:
			/* Add gateway */
			Application ctx = getApplication();
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},2);
			// The permission request is asynchronous, so this check sees the permission as it
			// stood before the prompt; a grant at the prompt opens the dialog from
			// onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Phase 2 marks adding a gateway, which lets the repeating broadcast and
				// HandleTmCmdAirKissReady act.
				mScanGw = 2;
				mCommHelper.operaAction = OperaAction.OPERAACTION_CONFIG;
				showWifiConnectDialog(AddHostActivity.this, R.string.add_gateway);
			}
			break;
        case 1:
            /* Scan QR code */
            mCommHelper.operaAction = OperaAction.OPERAACTION_CONFIG;
            Intent intent = new Intent();
            intent.setClass(AddHostActivity.this, ScanQRActivity.class);
            startActivityForResult(intent, 10);
            break;
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 2 matches the location request in popViewItemClicked, and a grant opens the
		// same add-gateway dialog. While a dialog is already open, the early return in
		// showWifiConnectDialog stops a second copy. A denial or an empty result does nothing.
		if (requestCode == 2 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mScanGw = 2;
			mCommHelper.operaAction = OperaAction.OPERAACTION_CONFIG;
			showWifiConnectDialog(AddHostActivity.this, R.string.add_gateway);
		}
	}

	@Override
	public void HandleGetGwLicCode(final short errCode, int gwId, final short licCode) {
		FileLogger.log(TAG, "HandleGetGwLicCode, result:" + errCode + ",GwId:" + gwId + ",Lic_code:" + licCode);
		if (errCode == 0) {
		    runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				  IsOnUiThread = true;
			      // The code is used only while a scanned row waits for it. It is stored on that
			      // row's entry, the production settings open and the state resets. Errors are
			      // shown only under the same condition.
			      if (mCurOperaState == STATE_SCAN_LOCALGWCP) {
			          if (mScanSelectIndex >= 0 && mScanSelectIndex < mGwBaseInfoList.size()) {
	                      mGwBaseInfoList.get(mScanSelectIndex).licCode = licCode;
	                      showProductionSetting(AddHostActivity.this, mGwBaseInfoList.get(mScanSelectIndex));
	                  }
	                  mCurOperaState = 0;
			      }
			      IsOnUiThread = false;
			  }
	        });
		} else {
			if (mCurOperaState == STATE_SCAN_LOCALGWCP && mScanSelectIndex >= 0 && mScanSelectIndex < mGwBaseInfoList.size()) {
				runOnUiThread(new Runnable() {
		            @Override
		            public void run(){
		                IsOnUiThread = true;
		                Toast.makeText(AddHostActivity.this, mCommHelper.getErrorMessage(errCode), Toast.LENGTH_SHORT).show();
		                IsOnUiThread = false;
		            }
		        });
			}
		}
	}
	
	@Override
	public void HandleTmCmdAirKissReady(final short errCode, final byte result, final int gwId) {
		if (errCode != 71 ||
				mScanGw < 2) {
			/* Only ack 71 while adding a gateway is handled */
			return;
		}
		// Clearing the phase first ends the ping loop and the broadcast, and sends any later ack
		// back out through the guard above.
		mScanGw = 0;
		// A result of 0xff (as a byte) ends the attempt and resets CommHelper. Any other result
		// sends bind command 7 for the account. The hx package variant passes an extra byte of
		// 100.
		if (result == (byte) 0xff) {
			/* Already bound */
			FileLogger.log(TAG, "HandleGwWifiState already bind");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	IsOnUiThread = true;
                	setBindResult(false, getResources().getString(R.string.gateway_has_bound));
                	IsOnUiThread = false;
                }
            });
	        mCommHelper.resetState();
		} else {
        	/* Bind host */
        	FileLogger.log(TAG, "lxjairkiss  Start svr Bind Gw:" + gwId);
			if (getResources().getString(R.string.hx_package_name).equals(getPackageName())) {
				FileLogger.log(TAG, " TmCmd_EditBindGw_Hx2");
				mCommHelper.sendUserCmd((byte) 7, mCommHelper.getAccountId(), gwId, (byte) 100);
			} else {
				FileLogger.log(TAG, " TmCmd_EditBindGw2");
				mCommHelper.sendUserCmd((byte) 7, mCommHelper.getAccountId(), gwId);
			}
        }
	}

	private void UpdateHostList(final ArrayList<GwCp> gw_list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
				// Matching is by gateway id. A matching row gets the fetched name; an unmatched
				// gateway is added at the end with the green icon.
				for (int index = 0 ; index < gw_list.size(); index++) {
					GwCp item = gw_list.get(index);
					boolean fIsUpdated = false;
					for (int guiIndex = 0; guiIndex < mHostListAdapter.getItemCount(); guiIndex ++) {
						if (mHostListAdapter.getItem(guiIndex).id == item.gwId) {
							/* Update the name */
							mHostListAdapter.setItemName(guiIndex, CommonUtils.fromNullTerminated(item.name));
							fIsUpdated = true;
						}
					}
					/* Insert */
					if (fIsUpdated == false) {
						String title = getResources().getString(R.string.add_sub_device);
						mHostListAdapter.insertItem(mHostListAdapter.getItemCount(), 
								new DeviceItem(item.gwId,
						                       "ic_check_circle_green", 
						                       CommonUtils.fromNullTerminated(item.name), 
						                       title, 
						                       getResources().getColor(R.color.gray),
						                       true));
					}
				}
				
				/* Delete the gw that does not exist any more */
				if (mHostListAdapter.getItemCount() > gw_list.size()) {
					// Every fetched gateway now has a row, so with distinct ids a stale row can
					// exist only when rows outnumber gateways. Walking backwards keeps the rows
					// still to check at their positions when one is removed.
					for(short index = (short) (mHostListAdapter.getItemCount() - 1); index >= 0; index--) {
						
						boolean fIsExisting = false;
						
						DeviceItem item = mHostListAdapter.getItem(index);
						for (int gwIndex = 0; gwIndex < gw_list.size(); gwIndex ++) {
							if (item.id == gw_list.get(gwIndex).gwId) {
								fIsExisting = true;
								break;
							}
						}
						
						if (fIsExisting == false) {
							/* Delete unbound gateway */
							mHostListAdapter.removeItem(index);
						}
					}
				}
				IsOnUiThread = false;
			}
		});
	}

	@Override
	public void HandleReadGwBind(final short errCode, final int gwId, final short count, final ChipSummary[] users) {
		FileLogger.log(TAG, "HandleReadGwBind:" + errCode + ",GwId:" + gwId + ",Count:" + count);
		if (errCode == 0) {
			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	IsOnUiThread = true;
	            	ArrayList<GwUser> uers = new ArrayList<GwUser>();
	            	// count bounds the loop. Each entry's role becomes the user's permission,
	            	// where 0 marks the owner in showUserManagement.
	            	for (int i = 0; i < count; i++) {
	            		GwUser item = new GwUser();
	            		item.userId = users[i].userId;
	            		item.name = CommonUtils.fromNullTerminated(users[i].userName);
	            		item.permission = users[i].role;
	            		uers.add(item);
	            		FileLogger.log(TAG, "UserId:"+users[i].userId+",id:"+String.valueOf(users[i].userId));
	            	}
	            	showUserManagement(gwId, uers);
	            	/* hide dialog */
	            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.dismiss();
	            	IsOnUiThread = false;
	            }
	        });
		} else  if (14 == errCode) {
			FileLogger.log(TAG, "ReadBindGw, user offline");
			/* User offline, log in again */
			mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
		} else {
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	IsOnUiThread = true;
		        	Toast.makeText(AddHostActivity.this, 
		        			getResources().getString(R.string.fetch_users_failed) + 
		        			":" + errCode,
							Toast.LENGTH_SHORT).show();
		        	/* hide dialog */
	            	ProgressDialogHelper pd = ProgressDialogHelper.getInstance(AddHostActivity.this);
	    			pd.dismiss();
	    			IsOnUiThread = false;
		        }
			});
		}
	}
	
    @Override
	public void HandleScanLocalDevice(final int svr_id, final int gw_id, final Endpoint svrt_endpoint, final Endpoint gw_endpoint) {
		FileLogger.log(TAG, "HandleScanLocalDevice, svr_id:" + svr_id + ",gw_id:" + gw_id + ",gw_ip:"
                + NetworkUtils.intToIp(gw_endpoint.ip) + ",gw_port:" + gw_endpoint.port);
        
        // With the scan dialog open, each new gateway id gets a row, and a repeated report of the
        // same id is ignored.
        if (mScanHostAdapter != null) {
            boolean isExist = false;
            final int count = mScanHostAdapter.getItemCount();
            for (int i = 0; i < count; i++) {
                if (mScanHostAdapter.getItem(i).id == gw_id) {
                    isExist = true;
                }
            }
            if (isExist == false) {
                final NvParamsEx nvParams = new NvParamsEx(svr_id, gw_id,
                        (short) 0xFFFF, gw_endpoint.ip, gw_endpoint.port);
                // The entry goes in at the same position as the row, which keeps mGwBaseInfoList
                // and the adapter aligned for the row click handler.
                mGwBaseInfoList.add(count, nvParams);
                final NameInfo gw = new NameInfo(gw_id, getResources().getString(R.string.gateway));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	IsOnUiThread = true;
                 		if (mScanHostAdapter != null) {
                 			mScanHostAdapter.insertItem(count, gw);
             			}
                 		IsOnUiThread = false;
                    }
                });
            }
        } else {
            // With no scan dialog, the reported gateway becomes the only entry. Phase 4 starts
            // with 12 Wi-Fi state queries allowed and its address is sent at once; the retries in
            // HandleGwWifiState resend the same call.
            mGetWifiStateCount = 12;
            mScanGw = 4;
            mGwBaseInfoList.clear();
            mGwBaseInfoList.add(new NvParamsEx(svr_id, gw_id,
                    (short) 0xFFFF, gw_endpoint.ip, gw_endpoint.port));
            mCommHelper.sendGwAddress(svr_id, gw_id, (short)0xffff, gw_endpoint);
        }
	}
    
    @Override
    public void HandleGwWifiState(short errCode, byte wifiState, byte wifiBind) {
        FileLogger.log(TAG, "HandleGwWifiState result:" + errCode + ",state:" + wifiState + ",bind:" + wifiBind);
        if (errCode == 0) {
        	// States 0 and 1 resend the address after 5 seconds while retries remain. The runnable
        	// reads entry 0 when it runs, not when it is posted.
        	if (wifiState == 1 ||
        			wifiState == 0) {
        		if (mGwBaseInfoList.size() > 0 && mGetWifiStateCount > 0) {
        			mGetWifiStateCount--;
        			Handler handler = new Handler();
	  	            Runnable runable = new Runnable() {
	  	                @Override
	  	                public void run() {
	        	        	mCommHelper.sendGwAddress(mGwBaseInfoList.get(0).svrId,
	    	        			mGwBaseInfoList.get(0).gwId,
	    	        			mGwBaseInfoList.get(0).licCode,
	    	        			new Endpoint(mGwBaseInfoList.get(0).ip,
	    	        			mGwBaseInfoList.get(0).port));
                        }
	                };
	                handler.postDelayed(runable, 5000);
        		}
            } else if (wifiState == 2) {
                // State 2 with a non-zero bind flag ends the attempt as already bound. With a zero
                // flag in phase 4, bind command 7 is sent once for the scanned gateway and the
                // entry list is cleared.
                if (wifiBind != 0) {
                	mScanGw = 0;
                	FileLogger.log(TAG, "HandleGwWifiState already bind");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	IsOnUiThread = true;
                        	setBindResult(false, getResources().getString(R.string.gateway_has_bound));
                        	IsOnUiThread = false;
                        }
                    });
			        mCommHelper.resetState();
                } else {
                    /* Not bound */
                    if (mScanGw == 4) {
                    	mScanGw = 0;
                    	if (mGwBaseInfoList.size() > 0) {
	                    	FileLogger.log(TAG, "lxjairkiss  Start Local Bind Gw:" + mGwBaseInfoList.get(0).gwId);
							if (getResources().getString(R.string.hx_package_name).equals(getPackageName())) {
								FileLogger.log(TAG, " TmCmd_EditBindGw_Hx");
								mCommHelper.sendUserCmd((byte) 7, mCommHelper.getAccountId(), mGwBaseInfoList.get(0).gwId, (byte) 100);
							} else {
								FileLogger.log(TAG, " TmCmd_EditBindGw");
								mCommHelper.sendUserCmd((byte) 7, mCommHelper.getAccountId(), mGwBaseInfoList.get(0).gwId);
							}
							mGwBaseInfoList.clear();
						} else {
                        	FileLogger.log(TAG, "the number of Gw is zero afer scanning");
                    	}
                    }
                }
            } else if (wifiState == 3) {
            	 // State 3 ends the attempt with the unregister text and resets the action.
            	 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                    	 IsOnUiThread = true;
                    	 mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
	                	 setBindResult(false, getResources().getString(R.string.unregister));
	                	 IsOnUiThread = false;
                     }
                 });
         	}
        } else if (errCode == 14) {
        	FileLogger.log(TAG, "GwWifiState, user offline");
        	mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
        	/* User offline, log in again */
        	mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        	mCommHelper.delayedRefresh(1500);
        } else {
        	/* Query the wifi state again */
        	if (mGwBaseInfoList.size() > 0 && mGetWifiStateCount > 0) {
    			mGetWifiStateCount--;
    			Handler handler = new Handler();
  	            Runnable runable = new Runnable() {
                    @Override
                    public void run() {
                    	mCommHelper.sendGwAddress(mGwBaseInfoList.get(0).svrId,
    	        			mGwBaseInfoList.get(0).gwId,
    	        			mGwBaseInfoList.get(0).licCode,
    	        			new Endpoint(mGwBaseInfoList.get(0).ip,
    	        			mGwBaseInfoList.get(0).port));
                    }
                };
                handler.postDelayed(runable, 5000);
    		}
        }
	}
    
    public void releaseCpuLock() {
		// Releases only a held lock and then forgets it, so later calls from the other dialog
		// exits do nothing.
		if (sCpuWakeLock != null) {
		    Log.d(TAG, "WakeLock.release");
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}

	public void showWifiConnectDialog(final Activity activity, int titleId) {
		// Only one Wi-Fi dialog at a time: a call while one is open returns without changes.
		if (mWifiConfigDialog != null) return;
		
        mWifiConfigDialog = new Dialog(activity, R.style.CustomDialog);
        final View dlgView = activity.getLayoutInflater().inflate(R.layout.wifi_connect, null);

        RelativeLayout toolbar = (RelativeLayout)dlgView.findViewById(R.id.tool_bar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams layout_params = toolbar.getLayoutParams();
		layout_params.height = ScreenUtils.getStatusBarHeight(this) +
				(int)getResources().getDimension(R.dimen.toolbar_hei);
		toolbar.setLayoutParams(layout_params);

		/* To get RelativeLayout center title*/
		TextView title = (TextView)dlgView.findViewById(android.support.v4.R.id.title);
		title.setText(titleId);

		Button goback = (Button)dlgView.findViewById(R.id.goback);
		goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				releaseCpuLock();
				mWifiConfigDialog.dismiss();
				mWifiConfigDialog = null;
				mScanGw = 0;
			}
		});

		Button menu = (Button)dlgView.findViewById(R.id.menu);
		menu.setVisibility(View.GONE);
		
		// The dialog has three panels shown in turn: input (SSID and password), ensure
		// (instructions and a checkbox) and animation (while provisioning runs).
		final NestedScrollView scroll_input = 
				(NestedScrollView) dlgView.findViewById(R.id.scrollview_input);
		scroll_input.setVisibility(View.VISIBLE);
		
		final NestedScrollView scroll_ensure = 
				(NestedScrollView) dlgView.findViewById(R.id.scrollview_ensure);
		scroll_ensure.setVisibility(View.GONE);
		
		final NestedScrollView scroll_animation =
				(NestedScrollView) dlgView.findViewById(R.id.scrollview_animation);
		scroll_animation.setVisibility(View.GONE);
		
		final TextInputEditText edit_ssid =
				(TextInputEditText) dlgView.findViewById(R.id.wifi_ssid);
        edit_ssid.setText(NetworkUtils.getSsid(activity));
        
		final TextInputEditText edit_pass =
				(TextInputEditText) dlgView.findViewById(R.id.wifi_pass);
		edit_pass.setFocusable(true);
		edit_pass.setFocusableInTouchMode(true);
		edit_pass.requestFocus();
		TextView ssid_help = (TextView) dlgView.findViewById(R.id.ssid_input_help);
		Button next = (Button) dlgView.findViewById(R.id.wifi_connect);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ssid = edit_ssid.getText().toString();
				String pwd = edit_pass.getText().toString();
				// An empty SSID, or the placeholder text for an unknown network, is rejected
				// before the password is checked.
				if (ssid.equals("<unknown ssid>") || ssid.equals("")) {
					Toast.makeText(AddHostActivity.this, R.string.error_wifi_ssid_hint, 
							Toast.LENGTH_SHORT).show();
				} else {
					/* The password needs at least 8 characters */
					if (pwd.length() >= 8) {
						scroll_input.setVisibility(View.GONE);
						scroll_ensure.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(AddHostActivity.this, R.string.error_wifi_pass_hint, 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			});
		
		TextView example1_tip = (TextView) dlgView.findViewById(R.id.text_example1_tip);

		ImageView example11 = (ImageView) dlgView.findViewById(R.id.imageview_example11);
		
		ImageView example12 = (ImageView) dlgView.findViewById(R.id.imageview_example12);

		RequestOptions glide_opt = new RequestOptions()
				.centerCrop()
				.error(android.R.drawable.stat_notify_error)
				.fitCenter()
				.priority(Priority.HIGH)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
		// The gf package shows one instruction image for each step. The hx package and all others
		// show both images.
		if (getResources().getString(R.string.gf_package_name).equals(getPackageName())) {
			example1_tip.setText(R.string.sclock_config_step1);
			Glide.with(this).load(R.drawable.sclock_config_step1).apply(glide_opt).into(example11);

			example12.setVisibility(View.GONE);
		} else if (getResources().getString(R.string.hx_package_name).equals(getPackageName())) {
			example1_tip.setText(R.string.scmaster_config_step1);
			Glide.with(this).load(R.drawable.scmaster_config_step1).apply(glide_opt).into(example11);

			Glide.with(this).load(R.drawable.sclock_config_step1).apply(glide_opt).into(example12);
		} else {
			example1_tip.setText(R.string.scmaster_config_step1);
			Glide.with(this).load(R.drawable.scmaster_config_step1).apply(glide_opt).into(example11);

			Glide.with(this).load(R.drawable.sclock_config_step1).apply(glide_opt).into(example12);
		}

		TextView example2_tip = (TextView) dlgView.findViewById(R.id.text_example2_tip);
		
		ImageView example21 = (ImageView) dlgView.findViewById(R.id.imageview_example21);
		
		ImageView example22 = (ImageView) dlgView.findViewById(R.id.imageview_example22);
		if (getResources().getString(R.string.gf_package_name).equals(getPackageName())) {
			example2_tip.setText(R.string.sclock_config_step2);
			Glide.with(this).load(R.drawable.sclock_config_step2).apply(glide_opt).into(example21);

			example22.setVisibility(View.GONE);
		} else if (getResources().getString(R.string.hx_package_name).equals(getPackageName())) {
			example2_tip.setText(R.string.scmaster_config_step2);
			Glide.with(this).load(R.drawable.scmaster_config_step2).apply(glide_opt).into(example21);

			Glide.with(this).load(R.drawable.sclock_config_step2).apply(glide_opt).into(example22);
		} else {
			example2_tip.setText(R.string.scmaster_config_step2);
			Glide.with(this).load(R.drawable.scmaster_config_step2).apply(glide_opt).into(example21);

			Glide.with(this).load(R.drawable.sclock_config_step2).apply(glide_opt).into(example22);
		}

		final Button confirm = (Button) dlgView.findViewById(R.id.setting_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ssid = edit_ssid.getText().toString();
				String pwd = edit_pass.getText().toString();
				String bssid = NetworkUtils.getBssid(activity);
				String number = Integer.toString(1);
				// The credentials are packed into s_cfg for the repeating broadcast. Its nonce
				// starts zeroed and onEspTouchSuccess fills it.
				s_cfg = new SessionKeys();
				s_cfg.setSessionKey(ssid.getBytes());
				s_cfg.setSignature(pwd.getBytes());
				s_cfg.setFlags((byte) 0);
				s_cfg.nonce[0] = 0;
				s_cfg.nonce[1] = 0;
				s_cfg.nonce[2] = 0;
				s_cfg.nonce[3] = 0;
				s_cfg.nonce[4] = 0;
				s_cfg.nonce[5] = 0;
				
                // The broadcast first runs after 5 seconds and reposts itself every 5 seconds
                // while mScanGw is 2 or more. A drop below 2 (success, failure, back key, bind
                // reply) stops it at the next run. With phase 1 it never sends.
                handler = new Handler();
		        runable = new Runnable() {
		            @Override
		            public void run() {
		            	if (mScanGw >= 2) {
		            		mCommHelper.sendAliCommand((byte) 0, s_cfg);
			                handler.postDelayed(this, 5000);
		            	}
		            }
		        };
		        handler.postDelayed(runable,5000);
	         
				// An earlier provisioning task is cancelled so that only one reports back.
				if (mEspTouchAsyncTask != null) {
					mEspTouchAsyncTask.cancelTask();
				}
				mEspTouchAsyncTask = new EspTouchTask(activity);
				mEspTouchAsyncTask.setListener(AddHostActivity.this);
				// The arguments are SSID, BSSID, password and the string 1. The task reports to
				// onEspTouchSuccess or onEspTouchFailed.
				mEspTouchAsyncTask.execute(ssid, bssid, pwd, number);

				/* Show dailog */
				final ProgressDialogHelper pd = 
			               ProgressDialogHelper.getInstance(activity);
				pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back on the progress dialog cancels provisioning and drops the phase to
						// 0. Returning false leaves the dialog's own back handling in place.
						if(keyCode == KeyEvent.KEYCODE_BACK){
							if (mEspTouchAsyncTask != null) {
								mEspTouchAsyncTask.cancelTask();
								pd.setOnKeyListener(null);
							}
							mScanGw = 0;
						}
						return false;
					}
				});
		        pd.showMessage(R.string.network_configing);
		        scroll_ensure.setVisibility(View.GONE);
				scroll_animation.setVisibility(View.VISIBLE);
			}});
		
		TextView setting_hint = (TextView) dlgView.findViewById(R.id.setting_hint);
		setting_hint.setText(R.string.config_wifi_instruction);
		
		CheckBox setting_check = (CheckBox) dlgView.findViewById(R.id.setting_check);
		
		setting_check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CheckBox checkbox, byte status) {
				// The confirm button follows the checkbox: it is enabled only while status is 1.
				confirm.setEnabled(status == 1);
			}
		});
		
		mWifiConfigDialog.setContentView(dlgView);
		mWifiConfigDialog.show();
		// The dismiss listener clears the field on every close so the next call can open a new
		// dialog. Cancel also releases the wake lock and ends the phase.
		mWifiConfigDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mWifiConfigDialog = null;
			}
		});
		mWifiConfigDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				releaseCpuLock();
				mScanGw = 0;
			}
		});
		Window dialogWindow = mWifiConfigDialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
		// Acquired last, after the dialog is shown. The goback, cancel and result handlers release
		// it.
		acquireCpuWakeLock(activity); /* Keep the screen on while configuring */
	}
	
	private void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock != null) {
			return;
		}
		
	    Log.d(TAG, "WakeLock.acquire");
		sCpuWakeLock = createPartialWakeLock(context);
		// The lock times out after 700000 ms, about 11 minutes 40 seconds, even if never released.
		// A lock already held is not replaced.
		sCpuWakeLock.acquire(700000L);
	}

	private PowerManager.WakeLock createPartialWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A screen-dim lock keeps the screen on at low brightness while the dialog is up.
		return pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "scr_on:scron");
	}
	
	/**
	 * Full-screen dialog for a share code. It shows the code as text, with the bitmap from
	 * com.google.zxing.b.a as the image background; goback only dismisses it.
	 */
	private void showShareDialog(String code) {
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		final View dlgView = getLayoutInflater().inflate(R.layout.share_layout, null);
		
		RelativeLayout toolbar = (RelativeLayout)dlgView.findViewById(R.id.tool_bar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layout_params = toolbar.getLayoutParams();
        layout_params.height = ScreenUtils.getStatusBarHeight(this)+
        		(int)getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(layout_params);
		
        Button goback = (Button) dlgView.findViewById(R.id.goback);
        goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
        
		/* To get RelativeLayout center title*/
		TextView title = (TextView)dlgView.findViewById(android.support.v4.R.id.title);
		title.setText(R.string.share_code);
        
		Button menu = (Button)dlgView.findViewById(R.id.menu);
		menu.setVisibility(View.INVISIBLE);
		
		/* Display the qr code */
		ImageView imageQR = (ImageView) dlgView.findViewById(R.id.image_qr);
		Bitmap bm = com.google.zxing.b.a(code,
				ScreenUtils.dpToPx(250, getResources()),
				ScreenUtils.dpToPx(250, getResources()));
		imageQR.setBackground(new BitmapDrawable(getResources(), bm));
		
		/* Display character for text */
		TextView inxCode = (TextView) dlgView.findViewById(R.id.txt_code);
		inxCode.setText(code);
		
		dialog.setContentView(dlgView);
		dialog.show();
		Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
	}
	
	public void showScanDeviceDialog(Context context, ArrayList<NameInfo> list) {
	    // Scan dialog. Rows come from HandleScanLocalDevice while mScanHostAdapter is non-null,
	    // and row i belongs to entry i of mGwBaseInfoList.
	    final Dialog dialog = new Dialog(context, R.style.CustomDialog);
	    final View dlgView = getLayoutInflater().inflate(R.layout.refresh_recycleview_layout, null);

	    RelativeLayout toolbar = (RelativeLayout)dlgView.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layout_params = toolbar.getLayoutParams();
        layout_params.height = ScreenUtils.getStatusBarHeight(this)+
        		(int)getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(layout_params);

        Button goback = (Button) dlgView.findViewById(R.id.goback);
        goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goback clears the adapter and the entries. A scan report after this takes the
                // local bind path in HandleScanLocalDevice.
                mScanHostAdapter = null;
                mGwBaseInfoList.clear();
                dialog.dismiss();
            }
        });

        /* To get RelativeLayout center title*/
        TextView title = (TextView)dlgView.findViewById(android.support.v4.R.id.title);
        title.setText(R.string.scan_gateway);

        Button menu = (Button)dlgView.findViewById(R.id.menu);
        menu.setVisibility(View.INVISIBLE);

        mScanHostAdapter = new NameInfoAdapter(AddHostActivity.this, list);
        NameInfoAdapter.NameClickListener itemClick = new NameInfoAdapter.NameClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // Picking a row asks that gateway for its lic code. STATE_SCAN_LOCALGWCP keeps the
                // entry list through the dismiss so HandleGetGwLicCode can fill it.
                mCurOperaState = STATE_SCAN_LOCALGWCP;
                mScanSelectIndex = index;
                NvParamsEx mNvParams = mGwBaseInfoList.get(mScanSelectIndex);
                Endpoint endpoint = new Endpoint(mNvParams.ip, mNvParams.port);
                mCommHelper.getGwLicCode(mNvParams.svrId, mNvParams.gwId, (byte) 1, endpoint);
                dialog.dismiss();
                mScanGw = 0;
            }
        };
        mScanHostAdapter.setOnItemClickListener(itemClick);

        LinearLayoutManager layout = new LinearLayoutManager(AddHostActivity.this, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = (RecyclerView)dlgView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(mScanHostAdapter);

        final SwipeRefreshLayout layout_refresh = (SwipeRefreshLayout)dlgView.findViewById(R.id.refresh_layout);
        layout_refresh.setColorSchemeColors(0xff00ff00);
        layout_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh clears both lists and scans again. The spinner stops after 512
                // ms, while results keep arriving.
                mGwBaseInfoList.clear();
                if (mScanHostAdapter != null) {
                    mScanHostAdapter.clear();
                }
                mCommHelper.scanSubnet(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout_refresh.setRefreshing(false);
                    }
                }, 512);
            }
        });

        // The first scan, started by the caller, shows the spinner for 12.8 seconds.
        layout_refresh.setRefreshing(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layout_refresh.setRefreshing(false);
            }
        }, 12800L);

        // Dismissal clears the adapter and, unless a row's lic code is awaited, mGwBaseInfoList.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mCurOperaState != STATE_SCAN_LOCALGWCP) mGwBaseInfoList.clear();
                mScanHostAdapter = null;
            }
        });
        dialog.setContentView(dlgView);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
	}
	
	private void showProductionSetting(final Context context, final NvParamsEx nvParams) {
	    LayoutInflater inflater = LayoutInflater.from(context); 
	    View setting_view = inflater.inflate(R.layout.production_setting, null, false);
	    final MaterialDialog.Builder builder = new MaterialDialog.Builder(AddHostActivity.this);
	    builder.setTitle("")
	        .setCustomView(setting_view)
	        .show();
	    // Stored values default to -1, meaning nothing saved, and those fields stay blank. The
	    // admin password is never filled in or saved.
	    int product_num = (Integer) PreferenceHelper.getPreference(-1, "ProductionNum", Integer.class, this);
	    short host_type = (Short) PreferenceHelper.getPreference((short)-1, "HostType", Short.class, this);
	    long admId = (Long)PreferenceHelper.getPreference((long)-1, "AdmId", Long.class, this);
	    final TextInputEditText production_num = (TextInputEditText) setting_view.findViewById(R.id.production_num);
	    final TextInputEditText gateway_type = (TextInputEditText) setting_view.findViewById(R.id.gateway_type);
	    final TextInputEditText admin_id = (TextInputEditText) setting_view.findViewById(R.id.admin_id);
	    final TextInputEditText admin_pwd = (TextInputEditText) setting_view.findViewById(R.id.admin_pwd);
	    if (product_num != -1) {
            production_num.setText("" + product_num);
        }
	    if (host_type != -1) {
            gateway_type.setText("" + host_type);
        }
        if (admId != -1) {
            admin_id.setText("" + admId);
        }
	    Button btn_confirm = (Button) setting_view.findViewById(R.id.button_confirm);
	    btn_confirm.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            /* Vertify if all blanks are filled */
	            if (production_num.getText().toString().equals("") ||
	                    gateway_type.getText().toString().equals("") ||
	                    admin_id.getText().toString().equals("") ||
	                    admin_pwd.getText().toString().equals("")) {
	                Toast.makeText(context, R.string.content_empty, Toast.LENGTH_SHORT).show();
	                return;
	            }
	            // All four fields must parse as numbers in range; for example, Short.valueOf
	            // rejects a type above 32767. Any parse failure shows the error toast and keeps
	            // the dialog open.
	            try {
	                int inputProductNum = Integer.valueOf(production_num.getText().toString());
	                short inputHostType = Short.valueOf(gateway_type.getText().toString());
                    long inputAdmId = Long.valueOf(admin_id.getText().toString());
                    int inputAdmPasswd = Integer.valueOf(admin_pwd.getText().toString());
                    // Values are saved before the request, so the next dialog is filled in even if
                    // the command fails.
                    PreferenceHelper.putPreference(inputProductNum, "ProductionNum", AddHostActivity.this);
                    PreferenceHelper.putPreference(inputHostType, "HostType", AddHostActivity.this);
                    PreferenceHelper.putPreference(inputAdmId, "AdmId", AddHostActivity.this);
                    FileLogger.log(TAG, "TmCmd_StartGwCpWrSvr"
                            + ", svr_id:" + nvParams.svrId
                            + ",gw_id:" + nvParams.gwId
                            + ",lic_code:" + Integer.toHexString(nvParams.licCode)
                            + ",ip:" + NetworkUtils.intToIp(nvParams.ip)
                            + ",port:" + nvParams.port);
                    // Command 1 carries the entered numbers and the chosen scan entry, including
                    // the lic code that HandleGetGwLicCode stored.
                    mCommHelper.sendNvCmd((byte) 1, 
                    		inputProductNum, 
                            inputAdmId, 
                            inputAdmPasswd, 
                            inputHostType, 
                            nvParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes once the request was sent.
                builder.dismiss();
	        }
	    });
	    
	    Button btn_cancel = (Button) setting_view.findViewById(R.id.button_cancel);
	    btn_cancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            builder.dismiss();
	        }
	    });
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Whatever FileLogger still holds is flushed each time the screen stops.
		FileLogger.flush();
	}
}
