package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.MaterialDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for adding devices. It shows full-screen dialogs for RS485 add and scan, CS assignment
 * and alarm trigger setup, and sends the resulting commands through mCommHelper.
 */
public class AddDeviceActivity extends AppCompatActivity implements DeviceResultListener, View.OnClickListener,
		ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener {
	private CommHelper mCommHelper;
	private NvCpBaseInfo mNvCpBaseInfo;
	/**
	 * Holds the alarm trigger choice while the dialog is open: 0 when the first item is checked, 1
	 * otherwise.
	 */
	private byte mConfigValue;
	private int mGwId;
	/**
	 * Set to -1 whenever the CS dialog is closed.
	 */
	private int mIndex;

	private NvControlPoint mTmpNvCp;
	private CheckNameAdapter mCsViewAdapter;
	private SwipeRefreshLayout mCsRefreshView;

	/**
	 * Handles message what values 0, 1 and 2 by restoring the normal background of mButton_0,
	 * mButton_1 or mButton_2. Any other value is ignored, and exceptions are only printed.
	 */
	class ButtonResetHandler extends Handler {
		public ButtonResetHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				Button button;
				// 复位按钮背景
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

	/** 显示RS485添加NV提示界面 */
	private void showRs485AddNvDialog(String toolbarText, String textHint, Integer resImageId) {
		FileLogger.log("AddDeviceActivity", "showRs485AddNvDialog");
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View content = this.getLayoutInflater().inflate(R.layout.add_rs485_layout, null);

		RelativeLayout mRelToolbar = (RelativeLayout) content.findViewById(R.id.tool_bar);
		mRelToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams rellayoutParam = mRelToolbar.getLayoutParams();
		// The toolbar height is the status bar height plus the toolbar_hei dimension, so the bar
		// reaches under the status bar. For example, 24 px + 56 px = 80 px.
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
				// Leaving the dialog sends a scan request with -1 in all short slots and 0 in the
				// long one before dismissing.
				mCommHelper.sendRs485Scan(mNvCpBaseInfo.id, (short) -1, (short)-1, 0L, (short) -1);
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
				.e()
				.a(android.R.drawable.stat_notify_error)
				.g()
				.priority(Priority.HIGH)
				.diskCacheStrategy(DiskCacheStrategy.e);
		Glide.with(this).load(resImageId).apply(options).into(operaTip);

		Button mFinishAddNvButton = (Button) content.findViewById(R.id.button_finish);
		mFinishAddNvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileLogger.log("AddDeviceActivity", "btn_finish");
				mCommHelper.sendRs485Scan(mNvCpBaseInfo.id, (short) -1, (short)-1, 0L, (short) -1);
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// The back key is consumed here, so the default cancel cannot close the dialog
				// without first sending the -1 scan request.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					FileLogger.log("AddDeviceActivity", "btn_bak2");
					mCommHelper.sendRs485Scan(mNvCpBaseInfo.id, (short) -1, (short)-1, 0L, (short) -1);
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
				mCommHelper.sendRs485Scan(mNvCpBaseInfo.id, (short) -1, (short)-1, 0L, (short) -1);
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
				.e()
				.a(android.R.drawable.stat_notify_error)
				.g()
				.priority(Priority.HIGH)
				.diskCacheStrategy(DiskCacheStrategy.e);
		Glide.with(this).load(resImgId).apply(options).into(operaTip);

		Button mScanButton = (Button) content.findViewById(R.id.button_scan);
		mScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FileLogger.log("AddDeviceActivity", "btn_scan");
				// Scan sends the caller's flag in the last slot and leaves the dialog open. Every
				// path that closes the dialog sends -1 in that slot first.
				mCommHelper.sendRs485Scan(mNvCpBaseInfo.id, (short) -1, (short)-1, 0L, flag);
			}
		});

		Button mFinishAddNvButton = (Button) content.findViewById(R.id.button_finish);
		mFinishAddNvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileLogger.log("AddDeviceActivity", "btn_finish");
				mCommHelper.sendRs485Scan(mNvCpBaseInfo.id, (short) -1, (short)-1, 0L, (short) -1);
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					FileLogger.log("AddDeviceActivity", "btn_bak2");
					mCommHelper.sendRs485Scan(mNvCpBaseInfo.id, (short) -1, (short)-1, 0L, (short) -1);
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

	private void showSetCSDialog(final short csId, final ArrayList<CheckUserInfo> users) {
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View content = this.getLayoutInflater().inflate(R.layout.refresh_recycleview_layout, null);

		RelativeLayout mRelToolbar = (RelativeLayout) content.findViewById(R.id.tool_bar);
		mRelToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams rellayoutParam = mRelToolbar.getLayoutParams();
		rellayoutParam.height = ScreenUtils.getStatusBarHeight((Context) this)
				+ (int) getResources().getDimension(R.dimen.toolbar_hei);
		mRelToolbar.setLayoutParams(rellayoutParam);
		// The title is built from the control point's location and name, for example "<set_cs>
		// Hall:Lamp".
		NvControlPoint cp = mCommHelper.getControlPoint(mGwId, csId);
		String titleString = getString(R.string.set_cs) +
				"    " + CommonUtils.toText(cp.location) + ":" + CommonUtils.toText(cp.name);

		TextView titleLabel = (TextView) content.findViewById(android.support.v4.R.id.title);
		titleLabel.setText(titleString);

		Button topBarBackButton = (Button) content.findViewById(R.id.goback);
		topBarBackButton.setBackgroundResource(R.drawable.ic_chevron_left_black);
		topBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These fields are cleared so that code outside the dialog can tell it is closed.
				// The dismiss listener clears them again for every other way the dialog closes.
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
				// With an empty user list, the spinner is stopped and no list request is sent. The
				// null check is needed because closing the dialog clears mCsRefreshView.
				if (users.isEmpty()) {
					if (mCsRefreshView != null)
						mCsRefreshView.setRefreshing(false);
					return;
				}
				mCommHelper.requestCsList(mGwId, csId);
			}
		});

		// 类似ListView
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		mCsViewAdapter = new CheckNameAdapter(this,false, users);
		mCsViewAdapter.setItemSelectListener(new CheckNameAdapter.OnItemSelectListener() {
			@Override
			public void onItemSelect(View view, int position, boolean wasChecked) {
				CheckUserInfo info = mCsViewAdapter.getItems().get(position);
				// mIndex records the row that was clicked last and goes back to -1 when the dialog
				// closes.
				mIndex = (short)position;
				CsInfo csInfo = new CsInfo((short)info.id, (short)info.index);
				if (!wasChecked) { // 勾选
					boolean chk = true;
					// Type 20 allows only one checked entry. If any row is already checked, the
					// click is undone, a toast is shown, and no command or progress dialog
					// follows.
					if (mCommHelper.getControlPoint(mGwId, csInfo.id).type == 20 && mCsViewAdapter != null) { // 该类型只能设置一个设备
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
					// Command 7 is sent when a row is checked and 9 when it is unchecked. The
					// progress dialog is shown after either one.
					mCommHelper.sendCsCommand(mGwId, (byte) 7, csInfo);
				} else { // 取消勾选
					mCommHelper.sendCsCommand(mGwId, (byte) 9, csInfo);
				}
				ProgressDialogHelper.getInstance(AddDeviceActivity.this).show("");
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
				// This runs on every dismissal, including the back button above, so the three
				// fields never outlive the dialog.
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
		// mConfigValue starts as the current value and changes only when the first item is
		// toggled. A value of 0 pre-checks both items, anything else only the second, and toggling
		// the second item never changes the result.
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
							// A checked first item (flag 1) stores 0 and an unchecked one stores
							// 1, so the stored value is the inverse of the first item's check
							// state.
							if (flag == 1)
								mConfigValue = 0;
							else
								mConfigValue = 1;
						}
					}
				}).setPositiveButton(R.string.confirm, new MaterialDialog.OnButtonListener() {
			@Override
			public boolean onButtonClick(DialogInterface dialog, int whichButton) {
				// Edits go to a new object filled from cp, so the config of cp itself is not
				// changed here. mTmpNvCp keeps the pending copy after the dialog closes.
				mTmpNvCp = new NvControlPoint();
				mTmpNvCp.copyFrom(cp);
				// 按选择设置或清除触发配置位
				if (mConfigValue == 1)
					mTmpNvCp.config |= 0x10000L;
				else
					mTmpNvCp.config &= ~0x10000L;
				// The stored control point is updated before its index is looked up by deviceId
				// and type, and that index is sent with the command below.
				mCommHelper.updateControlPoint(mTmpNvCp);
				int index = mCommHelper.getControlPointIndex(mTmpNvCp.deviceId, mTmpNvCp.type);
				// 按配置位0x40选择发送的命令
				if((mTmpNvCp.config & 0x40L) != 0) {
					// Config bit 0x40 selects the command: 8 when it is set and 2 when it is
					// clear. Both send the same index and copy.
					mCommHelper.sendNvCommand((byte) 8, (short) index, mTmpNvCp);
				} else {
					mCommHelper.sendNvCommand((byte) 2, (short) index, mTmpNvCp);
				}
				ProgressDialogHelper.getInstance(AddDeviceActivity.this).show("");
				return false;
			}
		})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

}
