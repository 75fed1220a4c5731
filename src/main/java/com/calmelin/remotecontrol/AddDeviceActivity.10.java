package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.SettingLayout;
import com.quanma.smarthome.R;

import java.util.ArrayList;

public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener, DeviceResultListener,
		ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener {

	/**
	 * The value 1 means a firmware upgrade is waiting for its version reply. 0 ends that state.
	 */
	private byte mCurOperaState;
	private byte mOperaAddStatus;
	private CommHelper mCommHelper;
	private GwCp mTmpGwCp;
	private NvControlPoint mTmpNvCp;
	private NvCpBaseInfo mNvCpBaseInfo;

	private int mGwId;
	private int mIndex;

	private ButtonItemAdapter mDeviceAdapter;
	/**
	 * -1 means no item is selected. Delete success and any add/edit/delete failure set it.
	 */
	private int mSelectIndex;
	private Dialog mDeviceTypeDialog;
	private Dialog mCharSortDialog;
	private ArrayList<SessionHeader> mSelectAbTypeList;

	private SettingLayout mSettingLayout;
	/**
	 * True only while a posted runnable is running on the UI thread.
	 */
	private boolean IsOnUiThread;

	private Dialog mAddDeviceDialog;
	private RelativeLayout mLayoutName;
	private RelativeLayout mLayoutOpera;

	/**
	 * The target firmware version. A reply only ends the upgrade when its version equals this
	 * value.
	 */
	private static int NewGwVersion;

	@Override
	public void HandleEditGwResult(final short result, final byte SubCmd, final GwCp gateway) {
		FileLogger.log("AddDeviceActivity", "HandleEditGw:" + result + ",Cmd:" + SubCmd);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				IsOnUiThread = true;
				if (result == 0) {
					// SubCmd 2 and 8 are gateway renames. The cached gateway is replaced and keeps
					// its existing session info.
					if (SubCmd == 8 || SubCmd == 2) {
						String name = CommonUtils.fromNullTerminated(mTmpGwCp.name);
						if (mSettingLayout != null) {
							SettingLayout.SettingItem setting_linearlayout = mSettingLayout.getItem(R.string.gateway_name);
							if (setting_linearlayout != null) {
								setting_linearlayout.value = name;
								mSettingLayout.refreshItem(setting_linearlayout);
							}
						}
						FileLogger.log("AddDeviceActivity", "rename:" + name);
						mDeviceAdapter.setItemName(mSelectIndex, name);
						if (mTmpGwCp != null) {
							mCommHelper.pendingReply = true;
							short gw_id = mCommHelper.getGatewayIndex(mTmpGwCp.gwId);
							mCommHelper.setGatewayAt(gw_id, mTmpGwCp, mCommHelper.gatewayStates.get(gw_id).sessionInfo);
						}
						mTmpGwCp = null;

						ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
						Toast.makeText(AddDeviceActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
					} else if (SubCmd == 4 && mCurOperaState == 1) {
						// reply to the firmware version query after an upgrade
						short gw_id = mCommHelper.getGatewayIndex(gateway.gwId);
						GwCp tmp_gwCp = mCommHelper.getNode(gw_id);
						FileLogger.log("AddDeviceActivity", "firmware localVersion:" + Integer.toHexString(tmp_gwCp.version) + ",netVersion:" + Integer.toHexString(gateway.version));
						// If the gateway still reports another version, it is queried again and
						// the progress dialog stays up.
						if (gateway.version != NewGwVersion) {
							checkFirmwareVersion();
						} else {
							if (mSettingLayout != null) {
								SettingLayout.SettingItem setting_linearlayout = mSettingLayout.getItem(R.string.firmware_version);
								// Only the low byte is shown, so version 0x1A2 appears as "a2".
								setting_linearlayout.value = Integer.toHexString(gateway.version & 0xFF);
								mSettingLayout.refreshItem(setting_linearlayout);
							}
							tmp_gwCp.version = gateway.version;
							mCommHelper.setGwCp(gw_id, tmp_gwCp);
							mCurOperaState = 0;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this, R.string.update_success, Toast.LENGTH_LONG).show();
						}
					}
				} else if (result == 14) {
					FileLogger.log("AddDeviceActivity", "EditGw, user offline");

					mCommHelper.sendGwLongs(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
					mCommHelper.delayedRefresh(1500);
				} else {
					// A failed reply during an upgrade also triggers a new version query.
					if (SubCmd == 4 && mCurOperaState == 1) {
						checkFirmwareVersion();
					}
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
				}
				IsOnUiThread = false;
			}
		});
	}

	@Override
	public void HandleEditNv(final short result, final byte SubCmd, final NvControlPoint nvcp) {
		FileLogger.log("AddDeviceActivity", "HandleEditNv, result:" + result + ",SubCmd:" + SubCmd);
		Runnable cmd = null;
		// Result 7 is treated the same as 0 here.
		if (result == 0 || 7 == result) {
			if (SubCmd == 1 || SubCmd == 7) {
				// With no base info there is no add in progress, so the reply is dropped and the
				// progress dialog is left as it is.
				if (mNvCpBaseInfo == null) {
					FileLogger.log("AddDeviceActivity", "Data is clean");
					return;
				}

				FileLogger.log("AddDeviceActivity", "add NvCp success, GwId:" + mTmpNvCp.gwId + ",NvId:" + (mTmpNvCp.nvId & 0xFF));
				// A negative result means the local list took no entry, which leads to the "too
				// many devices" toast instead.
				if (mCommHelper.addNvCp(mTmpNvCp) >= 0) {
					mCommHelper.pendingReply = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							// Flags 0x80 or 0x100 keep the add dialog open and switch it from the
							// name page to the operation page. Any other add closes every dialog
							// and marks the add as done (11).
							if ((mNvCpBaseInfo.flags & (0x80)) != 0 || (mNvCpBaseInfo.flags & (0x100)) != 0) {
								if (mLayoutName != null && mLayoutOpera != null) {
									mLayoutName.setVisibility(View.GONE);
									mLayoutOpera.setVisibility(View.VISIBLE);
									ViewParent viewParent = mLayoutOpera.getParent();
									if (viewParent instanceof ScrollView) {
										((ScrollView) viewParent).setVisibility(View.VISIBLE);
									}
								}
							} else {
								mOperaAddStatus = 11;
								if (mDeviceTypeDialog != null) {
									mDeviceTypeDialog.dismiss();
								}
								if (mCharSortDialog != null) {
									mCharSortDialog.dismiss();
								}
								if (mAddDeviceDialog != null) {
									mAddDeviceDialog.dismiss();
								}
							}

							if (mTmpNvCp != null) {
								String name = mCommHelper.getLightName(mTmpNvCp.deviceType, (byte) 0);
								String nvmachine = "";
								if (!mCommHelper.isNvWritable(mTmpNvCp.gwId, mTmpNvCp.nvId)) {
									nvmachine = getResources().getString(R.string.empty_code_relearn);
								}
								String cp_name = CommonUtils.fromNullTerminated(mTmpNvCp.roomName)
										+ ":" + CommonUtils.fromNullTerminated(mTmpNvCp.name);
								DeviceItem item_1 = new DeviceItem(mTmpNvCp.nvId, name, cp_name, nvmachine, getResources().getColor(R.color.orange), false);
								mDeviceAdapter.addItem(item_1);
								mTmpNvCp = null;
							}

							IsOnUiThread = false;
						}
					});

					// This repeats the flag test from the UI runnable because the code-generation
					// request is sent from this thread, right after the runnable is posted.
					if ((mNvCpBaseInfo.flags & (0x80)) != 0 || (mNvCpBaseInfo.flags & (0x100)) != 0) {
						if (mSelectAbTypeList.size() > 0) {
							mIndex = 0;
							// flag 0x100: ask the gateway to generate the code for the new device
							if ((mNvCpBaseInfo.flags & (0x100)) != 0) {
								mOperaAddStatus = 3;
								long nv_data = 0;
								long codeType = 0;
								// With bit 10 set, the request uses code type 1 and nv_data stays
								// 0. Otherwise nv_data comes from the first selected type, which
								// is why mIndex is reset to 0.
								if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
									codeType = 1;
								} else {
									nv_data = mSelectAbTypeList.get(mIndex).versionB;
								}
								ProgressDialogHelper.getInstance(this).showMessage("");
								mCommHelper.sendChannelCommand(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) codeType, nv_data, mNvCpBaseInfo.codeType);
								FileLogger.log("AddDeviceActivity", "start to genera rf code,GwId:" + mNvCpBaseInfo.gwId + ",NvId:" + mNvCpBaseInfo.nvId + ",CodeType:" + mNvCpBaseInfo.codeType + ",nv_data:0x" + Long.toHexString(nv_data));
							}
						}
					}
					return;
				} else {
					cmd = new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							Toast.makeText(AddDeviceActivity.this, R.string.error_nv_over, Toast.LENGTH_SHORT).show();
							IsOnUiThread = false;
						}
					};
				}
			} else if (SubCmd == 3 || SubCmd == 9) {
				// The index comes from the current selection. mSelectIndex has to still point at
				// the deleted item when the reply arrives.
				int index = mCommHelper.indexOfNvItem(mGwId, (short) mDeviceAdapter.getItem(mSelectIndex).nvId);
				// If the local removal fails, the reply is dropped with no toast and no dismiss.
				if (!mCommHelper.removeNvControl(index)) return;
				mCommHelper.pendingReply = true;
				cmd = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						mDeviceAdapter.removeItem(mSelectIndex);
						mSelectIndex = -1;
						ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
						Toast.makeText(AddDeviceActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();

						IsOnUiThread = false;
					}
				};

			} else if (SubCmd == 2 || SubCmd == 8) {
				// Status 9 means this edit reply finishes an add. The pending entry is stored, the
				// add dialogs close and the add data is cleared.
				if (mOperaAddStatus == 9) {
					if (mTmpNvCp != null) {
						mCommHelper.addNvCp(mTmpNvCp);
						mTmpNvCp = null;
					}
					cmd = new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this, R.string.add_success, Toast.LENGTH_LONG).show();
							if (mAddDeviceDialog != null) {
								mAddDeviceDialog.dismiss();
								mAddDeviceDialog = null;
							}
							if (mDeviceTypeDialog != null) {
								mDeviceTypeDialog.dismiss();
								mDeviceTypeDialog = null;
							}
							clearData();
							IsOnUiThread = false;
						}
					};
				} else {
					// An edit reply with no pending entry is ignored. The progress dialog stays
					// up.
					if (mTmpNvCp == null) return;
					mCommHelper.pendingReply = true;
					DeviceItem item_1 = mDeviceAdapter.getItem(mSelectIndex);
					int index = mCommHelper.indexOfNvItem(mGwId, (short) item_1.nvId);
					// The cached entry is replaced before the UI runnable runs. mTmpNvCp is not
					// cleared on this path, so the runnable can still read it.
					mCommHelper.setNvAt(index, mTmpNvCp);

					cmd = new Runnable() {
						@Override
						public void run() {
							IsOnUiThread = true;
							if (mSettingLayout != null) {
								SettingLayout.SettingItem setting_linearlayout = mSettingLayout.getItem(R.string.device_name);
								setting_linearlayout.value = CommonUtils.fromNullTerminated(mTmpNvCp.name);
								mSettingLayout.refreshItem(setting_linearlayout);

								setting_linearlayout = mSettingLayout.getItem(R.string.room_name);
								setting_linearlayout.value = CommonUtils.fromNullTerminated(mTmpNvCp.roomName);
								mSettingLayout.refreshItem(setting_linearlayout);

								// bit 25 set means the device is hidden on the UI
								int hide_val = (int) ((mTmpNvCp.flags & (1L << 25)) != 0 ? 0 : 1);
								setting_linearlayout = mSettingLayout.getItem(R.string.show_on_ui);
								setting_linearlayout.value = hide_val != 0 ? getResources().getString(R.string.yes) : getResources().getString(R.string.no);
								mSettingLayout.refreshItem(setting_linearlayout);

								setting_linearlayout = mSettingLayout.getItem(R.string.volume_step_length);
								if (setting_linearlayout != null) {
									// Bits 27-30 hold a 4-bit step length that is shown plus one,
									// so the range is 1 to 16; a field of 0b0011 shows as 4.
									long val = ((mTmpNvCp.flags & (0xfL << 27)) >> 27) + 1;
									setting_linearlayout.value = val + "";
									mSettingLayout.refreshItem(setting_linearlayout);
								}

								setting_linearlayout = mSettingLayout.getItem(R.string.outdoor_unit_id);
								if (setting_linearlayout != null) {
									// Bits 40-47 hold the outdoor unit id, 0 to 255. The mask is
									// applied before the shift, so sign extension cannot leak in.
									long val = (mTmpNvCp.flags & (0xffL << 40)) >> 40;
									setting_linearlayout.value = val + "";
									mSettingLayout.refreshItem(setting_linearlayout);
								}

								setting_linearlayout = mSettingLayout.getItem(R.string.indoor_unit_id);
								if (setting_linearlayout != null) {
									// Bits 48-55 hold the indoor unit id, 0 to 255. Bit 63 is
									// outside the mask, so the signed shift still gives a
									// non-negative value.
									long val = (mTmpNvCp.flags & (0xffL << 48)) >> 48;
									setting_linearlayout.value = val + "";
									mSettingLayout.refreshItem(setting_linearlayout);
								}

								setting_linearlayout = mSettingLayout.getItem(R.string.alarm_trigger);
								if (setting_linearlayout != null) {
									// A set bit 16 means the alarm fires only in leave mode; a
									// clear bit means it fires in every mode.
									boolean trigger = (mTmpNvCp.flags & (1L << 16)) != 0;
									setting_linearlayout.value = trigger ? getResources().getString(R.string.result_leave_alarm)
											: getResources().getString(R.string.result_all_alarm);
									mSettingLayout.refreshItem(setting_linearlayout);
								}

							}

							String cp_name = CommonUtils.fromNullTerminated(mTmpNvCp.roomName)
									+ ":" + CommonUtils.fromNullTerminated(mTmpNvCp.name);
							mDeviceAdapter.setItemName(mSelectIndex, cp_name);
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();

							IsOnUiThread = false;
						}
					};
				}
			} else {
				return;
			}

		} else if (14 == result) {
			FileLogger.log("AddDeviceActivity", "EditNv, user offline");
			mCommHelper.sendGwLongs(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
			return;
		} else if (9 == result) {
			int index = mCommHelper.indexOfNvItem(mGwId, (short) mDeviceAdapter.getItem(mSelectIndex).nvId);
			if (!mCommHelper.removeNvControl(index)) return;
			mCommHelper.pendingReply = true;
			cmd = new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					mDeviceAdapter.removeItem(mSelectIndex);
					mSelectIndex = -1;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			};
		} else if (19 == result) {
			cmd = new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			};
		} else if (63 == result) {
			ProgressDialogHelper.getInstance(this).dismiss();
			Toast.makeText(this, R.string.firmware_low, Toast.LENGTH_SHORT).show();
			return;
		} else if (-1 == result) {

			cmd = new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this, R.string.cmd_timeout, Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			};
		} else {
			// Error text depends on the command: add (1/7, or 2/8 while status is 9), delete
			// (3/9), edit (2/8). Other commands use the generic message. The selection is cleared
			// in every case.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					String error = "";
					if (SubCmd == 1 || SubCmd == 7) {
						error = getResources().getString(R.string.add_failed) + ":" + result;
					} else if (SubCmd == 3 || SubCmd == 9) {
						error = getResources().getString(R.string.del_failed) + ":" + result;
					} else if (SubCmd == 2 || SubCmd == 8) {
						if (mOperaAddStatus == 9) {
							error = getResources().getString(R.string.add_failed) + ":" + result;
						} else {
							error = getResources().getString(R.string.edit_failure) + ":" + result;
						}
					} else {
						error = mCommHelper.getErrorMessage(result);
					}
					Toast.makeText(AddDeviceActivity.this, error, Toast.LENGTH_SHORT).show();
					mSelectIndex = -1;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					IsOnUiThread = false;
				}
			});
			return;
		}
		// This is the single dispatch point for cmd. Every branch that leaves cmd null returns
		// before this line.
		runOnUiThread(cmd);
	}

	/**
	 * Restores the normal background of button 0, 1 or 2 on the given looper. Any other msg.what
	 * is ignored.
	 */
	class ButtonResetHandler extends Handler {
		public ButtonResetHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Exceptions are only printed, so a failed reset never reaches the looper.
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
					default:
						break;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

}
