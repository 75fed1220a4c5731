package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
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
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.packet.ByteStatus;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.quanma.smarthome.R;

import java.util.ArrayList;

/**
 * Lists the gateway given by the GW_ID extra as the first row, followed by every device item of
 * that gateway. Only permission 0 can add devices from the menu or open the long-press operations.
 */
public class AddDeviceActivity extends AppCompatActivity
		implements  View.OnClickListener, 
		            DeviceResultListener,
            		ButtonItemAdapter.ButtonItemClickListener,
            		ButtonItemAdapter.ButtonItemLongClickListener {
    private static final boolean DEBUG = DebugFlags.debug ;

    
    @BindView(R.id.tool_bar) RelativeLayout mToolBar;      
	@BindView(R.id.goback) Button mBtnGoback;
	@BindView(R.id.menu) Button mBtnMenu;
	@BindView(R.id.bar_title) TextView mTxtViewTitle;	
	@Nullable @BindView(R.id.swipe_container) SwipeRefreshLayout  mRefreshLayout ;
	@Nullable @BindView(R.id.recycle_view) RecyclerView mRecyclerView ;
    
    private CommHelper mCommHelper ;

    
    private ButtonItemAdapter mDeviceAdapter;

	private int mGwId;
	private byte mPermission ;

    private Dialog mDeviceTypeDialog;
	private NvCpBaseInfo mNvCpBaseInfo;
    
    private ArrayList<ResponseBlock> mSelectNvTypeList; 
    private PageFetcher mFirmwareUpdate;

	private boolean     IsOnUiThread;
	
	class  ButtonResetHandler extends Handler {
		
        public ButtonResetHandler(Looper looper) {
			super(looper);
		}

		/**
		 * 处理一个新消息
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					mButton_0.setBackgroundResource(R.drawable.button_normal_shape_1);
					break;
				case 1:
					mButton_1.setBackgroundResource(R.drawable.button_normal_shape_1);
					break;
				case 2:
					mButton_2.setBackgroundResource(R.drawable.button_normal_shape_1);
					break;	
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		
	}

    @Override
    protected void onActivityResult(int requestcode,
                                    int resultCode, Intent intent) {
        super.onActivityResult(requestcode, resultCode, intent);
        FileLogger.log("AddDeviceActivity", "onActivityResult, requestCode:" + requestcode);

        // The singleton's listeners are set again on every return, so events reach this activity
        // whatever the launched screen registered.
        mCommHelper = CommHelper.getInstance();
        mCommHelper.setRfListener(this);
        mCommHelper.setLockListener(CommHelper.INTERFACE_ADMIN);
        // For request 4 the type dialog and the pending base info are cleared whatever the result.
        // A row is added only when the result code is 1.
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
           			// A newly added device has no reported state yet, so it takes the off name
           			// variant (0).
           			String name =  mCommHelper.getLightName(nvEntry.lightType,(byte)0);
    	            String status = "";
    	            boolean isWriteable = mCommHelper.isNvWritable(nvEntry.gwId, nvEntry.nvId);
    	            if(!isWriteable) {
    	            	status = getResources().getString(R.string.empty_code_relearn);           	
                    }
    	            String  appCodeLong = CommonUtils.fromNullTerminated(nvEntry.appCode);
    	            String lightDte = appCodeLong + ":"+ CommonUtils.fromNullTerminated(nvEntry.nvCode);
    	            DeviceItem dvItem = new DeviceItem(nvId,name,
    	            		lightDte,status,getResources().getColor(R.color.orange),false);
    	            mDeviceAdapter.addItem(dvItem);
           		}
           		
            }
        }

    }

    @Override
    public void onClick(View v) {
        if(DEBUG)Log.d("AddDeviceActivity","onclick:" + v.getId());
        switch (v.getId()) {
            case R.id.goback: {
            	Intent data = new Intent();
            	// Going back reports result code 0 with DATA_RESULT false, the same as the back
            	// key.
            	data.putExtra("DATA_RESULT", false);
            	setResult(0, data);
                finish();
                break;
            }
            case R.id.menu:
                short index = mCommHelper.indexOfGateway(mGwId);
                GatewayState state = mCommHelper.gatewayStates.get(index);
                // Adding a device needs the gateway online and admin permission, checked in that
                // order, so an offline gateway shows the offline message even to non-admins.
                if (state != null && state.online == true) {
                    if(mPermission == 0) {
                        mSelectNvTypeList =  mCommHelper.findAlarms(mGwId, true);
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

    @Override
    protected void   onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IsOnUiThread = false;
        ScreenUtils.setStatusBarTransparent(this, true);
        ScreenUtils.setStatusBarColor(this,R.color.translucent);
        setContentView(R.layout.refresh_recycleview_layout);
        // Defaults to -1 when the extra is absent. The lookups below then find no gateway.
        mGwId     = getIntent().getIntExtra("GW_ID", -1);
        FileLogger.log("AddDeviceActivity", "onCreate, gw_id:" + mGwId);
       	mCommHelper = CommHelper.getInstance();  
       	mCommHelper.setRfListener(this);  
       	mCommHelper.setLockListener(CommHelper.INTERFACE_ADMIN);
         	
      	// An unknown gateway gets permission 1. Only 0 enables the add button and long-press
      	// operations, so admin actions stay off.
      	GatewayState gwState = mCommHelper.getGatewayStateById(mGwId);
    	if(gwState != null) {
    		mPermission = gwState.permission;
    	}else {
    		mPermission = 1;
    	}
        ButterKnife.bind(this);
		/* 设置toolbar的背景颜色 */
		mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		/*调整Toolbar的高度*/
		ViewGroup.LayoutParams params = mToolBar.getLayoutParams();			
		// The status bar is made transparent above, so the toolbar grows by its height to keep its
		// content below it. For example, a 24 px status bar plus a 56 px toolbar dimension gives
		// 80 px.
		params.height = ScreenUtils.getStatusBarHeight((Context)this)
				         +(int) getResources().getDimension(R.dimen.toolbar_hei) ;
		mToolBar.setLayoutParams(params);
		
        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(this);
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
	    String gwAddr = CommonUtils.fromNullTerminated(gw.address);	    	    
	    // The gateway row is keyed 0xffff. The firmware check in onResume finds it by that id to
	    // change its info text and colour.
	    dvList.add(new DeviceItem(0xffff,gtName,
	    		gwAddr,name,
	    		   getResources().getColor(R.color.orange),false));
	    // nvItems and nvStates are read with the same index i, so both lists must hold the same
	    // devices in the same order.
	    for(int i=0;i<nvTemplate.size();i++) {
	    	if(nvTemplate.get(i).gwId == mGwId) {
	    		boolean flag = false;
	    		// A missing state entry is allowed and is handled as null below.
	    		CellValue entry = mCommHelper.nvStates.get(i);
	        	
	        	String status ="";
	    		String lightDte = "" ;
	        	// For type 13 the status shows unbind only when a state exists and its ByteStatus
	        	// state is not 1. With no state the status stays empty. Other types show relearn
	        	// when the item is not writable.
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



	            // The on/off flag picks which variant of the light name is shown.
	            name =  mCommHelper.getLightName(nvTemplate.get(i).lightType, (byte)(flag?1:0));

	
	            String  appCodeLong = CommonUtils.fromNullTerminated(nvTemplate.get(i).appCode);
	            	lightDte = appCodeLong + ":" + CommonUtils.fromNullTerminated(nvTemplate.get(i).nvCode);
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
	 @Override
	public boolean    onKeyDown(int keyCode, KeyEvent event) {
		 if(DEBUG)Log.d("AddDeviceActivity","onKeyDown, KeyCode:" + keyCode);
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	        // While the list is refreshing, back is not consumed and the activity stays open.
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

	@Override
	protected void onResume() {
		super.onResume();
    	short index = mCommHelper.indexOfGateway(mGwId);
    	// The firmware check runs only for a gateway that is known.
    	if(index != -1) {
    		
            GwCp  gwCp = mCommHelper.gateways.get(index);
            GatewayState gwState = mCommHelper.gatewayStates.get(index);
    		// Only one fetch runs at a time. The field is cleared in the callback, so a later
    		// resume can check again.
    		if(mFirmwareUpdate == null) {
    			// The ids are masked to their low 16 bits so a negative value prints unsigned; for
    			// example, -1 becomes 65535.
    			String url =String.format("http://updates.example/fwUpdate/esp8266/gw_%d_%d.html", 
                        (int)(gwCp.productId&0xffff), 
                        (int)(gwCp.hardwareId&0xffff));
                if(DEBUG)Log.d("AddDeviceActivity","checkFirmwareUpdate:" + url);

                mFirmwareUpdate = new PageFetcher(url,new PageFetcher.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        int j;
                        FileLogger.log("AddDeviceActivity", "getNewVersion:" + result);
                        // A newer version than the gateway reports marks the gateway row as
                        // needing an update. Otherwise the normal property text is restored.
                        if(result > gwCp.fwVersion) {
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
	@Override
	protected void onStop() {
		super.onStop();
		// Buffered log lines are written out whenever the activity leaves the screen.
		FileLogger.flush();
	}


}
