package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.ImageNameInfo;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.display.ScreenUtils;
import com.calmelin.remotecontrol.infrared.InfraredView;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.RippleIntroView;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener,
		DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener,
		ButtonItemAdapter.ButtonItemLongClickListener {
	private static final boolean DEBUG = DebugFlags.debug;
	private boolean IsOnUiThread;
	private CommHelper mCommHelper;
	private SwipeRefreshLayout mCsRefreshView;
	private CsViewAdapter mCsViewAdapter;
	private Dialog mDeviceTypeDialog;
	private int mGwId;
	private int mIndex;
	private RippleIntroView mLayout_0;
	private RippleIntroView mLayout_1;
	private RippleIntroView mLayout_2;
	private RippleIntroView mLayout_3;
	private NvCpBaseInfo mNvCpBaseInfo;
	private byte mOperaAddStatus;
	private ArrayList<SessionHeader> mSelectAbTypeList;
	private ArrayList<HashBlock> mSelectSubTypeList;
	private ExtendedPacket mTmpNvPara;

	// Restores the normal background of the button whose index is in msg.what
	class ButtonResetHandler extends Handler {
		/**
		 * Messages are handled on the given looper's thread. Buttons must only be touched from the
		 * UI looper.
		 */
		public ButtonResetHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Button btn = null;
			try {
				switch (msg.what) {
				case 0:
					btn = mButton_0;
					break;
				case 1:
					btn = mButton_1;
					break;
				case 2:
					btn = mButton_2;
					break;
				// Only what values 0 to 2 map to a button. Other values are ignored.
				default:
					return;
				}
				btn.setBackgroundResource(R.drawable.button_normal_shape_1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a full-screen dialog listing the given device types in two columns. A tap sets up
	 * mNvCpBaseInfo and opens the flow for that type.
	 */
	private void showTypeSelectDialog(final ArrayList<ResponseBlock> items) {
		mDeviceTypeDialog = new Dialog(this, R.style.CustomDialog);
		View typeDialogView = this.getLayoutInflater().inflate(
				R.layout.refresh_recycleview_layout, null);
		RelativeLayout layout = (RelativeLayout) typeDialogView
				.findViewById(R.id.tool_bar);
		layout.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		// Toolbar height includes the status bar because the dialog is full screen. For example, a
		// 56 px toolbar and a 24 px status bar give 80 px.
		params.height = (int) getResources().getDimension(R.dimen.toolbar_hei)
				+ ScreenUtils.getStatusBarHeight(this);
		layout.setLayoutParams(params);
		Button goback = (Button) typeDialogView.findViewById(R.id.goback);
		goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeviceTypeDialog.dismiss();
			}
		});
		TextView tb_title = (TextView) typeDialogView
				.findViewById(android.support.v4.R.id.title);
		tb_title.setText(R.string.select_device_type);
		Button right_menu = (Button) typeDialogView.findViewById(R.id.menu);
		right_menu.setVisibility(View.GONE);

		ArrayList<ImageNameInfo> typeInfos = new ArrayList<ImageNameInfo>();
		// The index is a short, so this assumes fewer than 32768 items.
		for (short i = 0; i < items.size(); i++) {
			String ind = CommonUtils.getCharType(items.get(i).d) + "_0";
			typeInfos.add(new ImageNameInfo(items.get(i).a, ind, CommonUtils
					.getCharType(items.get(i).b), CommonUtils
					.getCharType(items.get(i).e), getResources().getColor(
					R.color.gray_light3)));
		}
		ImageInfoAdapter mTypeAdapter = new ImageInfoAdapter(this, true,
				typeInfos);
		mTypeAdapter.setOnItemClickListener(new ImageInfoAdapter.ImageClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The position is checked against items so a stale adapter position shows an error
				// instead of throwing.
				if (position < 0 || position >= items.size()) {
					FileLogger.log("AddDeviceActivity", "error_data_5   pos:" + position
							+ "  size:" + items.size());
					Toast.makeText(AddDeviceActivity.this, R.string.error_data,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (DEBUG)
					Log.d("AddDeviceActivity", "mylogin4");
				mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),
						mCommHelper.getAccountToken());
				mCommHelper.delayedRefresh(1500);

				short NvType = items.get(position).a;
				// One NvCpBaseInfo is reused across selections. Fields a, c, d and l are
				// overwritten on every click, and any others keep their earlier values.
				if (mNvCpBaseInfo == null)
					mNvCpBaseInfo = new NvCpBaseInfo();
				mNvCpBaseInfo.a = (int) mGwId;
				mNvCpBaseInfo.c = NvType;
				mNvCpBaseInfo.d = items.get(position).c;
				mNvCpBaseInfo.l = 0;
				FileLogger.log("AddDeviceActivity", "Select Nv, NvType:" + mNvCpBaseInfo.c
						+ "NvPp:" + mNvCpBaseInfo.d);

				// Type 27 sends command 301 to the gateway before showing the RS-485 add dialog.
				// Type 28 only opens the scan dialog and passes 351 to it.
				if (mNvCpBaseInfo.c == 27) {
					mCommHelper.sendGwShortsLong(mNvCpBaseInfo.a,
							(short) -1, (short) -1, 0L, (short) 301);
					showRs485AddNvDialog(getString(R.string.add_rs485_device),
							getString(R.string.add_rs485_tips),
							R.drawable.learn_switch);
				} else if (mNvCpBaseInfo.c == 28) {
					showRs485ScanNvDialog(getString(R.string.scan_zh_ac_device),
							getString(R.string.scan_zh_ac_tips),
							R.drawable.sclock_config_step2,
							getString(R.string.scan_zh_ac_error_tips),
							(short) 351);
				} else if (mNvCpBaseInfo.c == 12
						|| mNvCpBaseInfo.c == 13
						|| mNvCpBaseInfo.c == 14
						|| mNvCpBaseInfo.c == 15
						|| mNvCpBaseInfo.c == 17
						|| mNvCpBaseInfo.c == 18
						|| mNvCpBaseInfo.c == 19
						|| mNvCpBaseInfo.c == 21) {
					mNvCpBaseInfo.e = 50;
					mNvCpBaseInfo.f = mCommHelper
							.findDataItem((short) 50).d;
					mNvCpBaseInfo.g = 51;
					// Type 21 stays in this activity with a fresh mSelectAbTypeList. The other
					// types hand the selection to InfraredView under request code 4.
					if (mNvCpBaseInfo.c == 21) {
						mSelectAbTypeList = new ArrayList<SessionHeader>();
						FileLogger.log("AddDeviceActivity", "error_data_6   pos:" + position
								+ "  size:" + items.size());
						showInfraredCustomDialog();
						FileLogger.log("AddDeviceActivity", "error_data_7   pos:" + position
								+ "  size:" + items.size());
					} else {
						Intent intent = new Intent();
						intent.putExtra("GwId", mGwId);
						intent.putExtra("NvCpBaseInfo", mNvCpBaseInfo);
						intent.setClass(AddDeviceActivity.this,
								InfraredView.class);
						AddDeviceActivity.this.startActivityForResult(intent,
								4);
					}
				} else {
					mSelectSubTypeList = mCommHelper.findDataItemsByNv(
							(int) mGwId, NvType);
					showCharSortDialiog(getDispList(NvType, mSelectSubTypeList));
				}
			}
		});

		RecyclerView recyclerView = (RecyclerView) typeDialogView
				.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		recyclerView.setAdapter(mTypeAdapter);

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) typeDialogView
				.findViewById(R.id.refresh_layout);
		refreshLayout.setEnabled(false);

		// Every dismissal, including the back arrow, runs clearData.
		mDeviceTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				clearData();
			}
		});

		mDeviceTypeDialog.setContentView(typeDialogView);
		mDeviceTypeDialog.show();
		Window dialogWindow = mDeviceTypeDialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	private void showWhetherSaveDialog(int stringTitleId, int stringMessageId,
			DialogView.OnDialogButtonListener listenerCancel,
			DialogView.OnDialogButtonListener listenerConfirm) {
		DialogView dialog = new DialogView();
		dialog.setButton(getResources().getString(R.string.no), listenerCancel,
				getResources().getString(R.string.yes), listenerConfirm);
		dialog.showDialog(this, getResources().getString(stringTitleId),
				getResources().getString(stringMessageId));
	}


	/**
	 * Posts to the UI thread. Code 51 touches only mLayout_1. Any other code stops every visible
	 * layout and, when starting, restarts only the one at mIndex. An mIndex outside 0..3 leaves
	 * all of them stopped. Exceptions are printed and swallowed.
	 */
	private void startLearnAinimation(final boolean start, final short code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// IsOnUiThread is true only while a posted runnable runs. Every runnable here sets
				// it on entry and clears it on exit.
				IsOnUiThread = true;
				try {
					if (start) {
						if (code == 51) {
							mLayout_1.startAnimation();
						} else {
							if (mLayout_0.getVisibility() != View.GONE)
								mLayout_0.stopAnimation();
							if (mLayout_1.getVisibility() != View.GONE)
								mLayout_1.stopAnimation();
							if (mLayout_2.getVisibility() != View.GONE)
								mLayout_2.stopAnimation();
							if (mLayout_3.getVisibility() != View.GONE)
								mLayout_3.stopAnimation();

							if (mIndex == 0) {
								if (mLayout_0.getVisibility() != View.GONE) {
									mLayout_0.startAnimation();
								}
							} else if (mIndex == 1) {
								if (mLayout_1.getVisibility() != View.GONE) {
									mLayout_1.startAnimation();
								}
							} else if (mIndex == 2) {
								if (mLayout_2.getVisibility() != View.GONE) {
									mLayout_2.startAnimation();
								}
							} else if (mIndex == 3) {
								if (mLayout_3.getVisibility() != View.GONE) {
									mLayout_3.startAnimation();
								}
							}
						}
					} else {
						if (code == 51) {
							mLayout_1.stopAnimation();
						} else {
							if (mLayout_0.getVisibility() != View.GONE)
								mLayout_0.stopAnimation();
							if (mLayout_1.getVisibility() != View.GONE)
								mLayout_1.stopAnimation();
							if (mLayout_2.getVisibility() != View.GONE)
								mLayout_2.stopAnimation();
							if (mLayout_3.getVisibility() != View.GONE)
								mLayout_3.stopAnimation();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				IsOnUiThread = false;
			}
		});
	}

	@Override
	public void HandleChLearnReady(final short status, final short NvCpStatus) {
		FileLogger.log("AddDeviceActivity", "HandleChLearnReady, result:" + status + ",CodeType:"
				+ NvCpStatus);
		if (status == 0) {
			if (NvCpStatus == -1) {
				mOperaAddStatus = 3;
				// -1 is passed as the code rather than 51, so this stops all visible layouts, not
				// just mLayout_1.
				startLearnAinimation(false, NvCpStatus);
			} else {
				mOperaAddStatus = 5;
				startLearnAinimation(true, NvCpStatus);
			}
		} else if (status == 14) {
			FileLogger.log("AddDeviceActivity", "ChLearnReady, user offline");
			mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),
					mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
		} else if (status == 53 || status == 54
				|| status == 55) {
			mCommHelper.requestGwLicCode(mGwId, (byte) 0);
			mCommHelper.delayedRefresh(1500);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					mOperaAddStatus = 3;
					Toast.makeText(
							AddDeviceActivity.this,
							getResources().getString(
									R.string.prapare_learncode_failed) + ":" + status,
							Toast.LENGTH_SHORT).show();
					IsOnUiThread = false;
				}
			});
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IsOnUiThread = true;
				ProgressDialogHelper.getInstance(AddDeviceActivity.this)
						.dismiss();
				IsOnUiThread = false;
			}
		});
	}

	@Override
	public void HandleChLearnResult(byte result, short NvCodeStatus, ExtendedPacket rec_result) {
		FileLogger.log("AddDeviceActivity", "HandleChLearnResult, result:" + result);
		// A null mNvCpBaseInfo means no type selection is active, so a late learn result is logged
		// and dropped.
		if (mNvCpBaseInfo == null) {
			FileLogger.log("AddDeviceActivity", "Data is clean");
			return;
		}
		if (result == 0) {
			if (DEBUG) {
				FileLogger.log("AddDeviceActivity", "HandleChLearnResult, " + " GwId:" + rec_result.a
						+ ",NvId:" + rec_result.b + ",CdType:" + rec_result.c
						+ ",NvData:" + rec_result.d + ",CodeType:"
						+ rec_result.f.a);

				int data;
				// Debug-only hex dump of the first e code bytes, without zero padding. For
				// example, bytes 0x1A, 0x05 log as "0x1a,0x5". Element 0 is read before the loop,
				// so the buffer must hold at least one byte even when e is 0.
				String strTmp = "0x" + Integer.toHexString(rec_result.f.b[0] & 0xFF);
				for (int i = 1; i < rec_result.e; i++) {
					data = rec_result.f.b[i] & 0xFF;
					strTmp += "," + "0x" + Integer.toHexString(data);
				}
				FileLogger.log("AddDeviceActivity", "RfCode:" + strTmp);
			}
			mCommHelper.sendGwShort(rec_result.a, (byte) 0, NvCodeStatus);
			// Only a code that passes isSpecialFrame moves the state to 6 and is saved. Otherwise
			// the gateway is still acknowledged above, but the state, animation and progress
			// dialog are left as they are.
			if (FrameCodes.isSpecialFrame(rec_result.f)) {
				FileLogger.log("AddDeviceActivity", "checkRfCode success");
				mOperaAddStatus = 6;

				mTmpNvPara = rec_result;
				if (mNvCpBaseInfo.d != 21) {
					dispLearnState(R.string.learn_sucess, mNvCpBaseInfo.g);
				}

				startLearnAinimation(false, mNvCpBaseInfo.g);
				// Bit 64 of f selects edit sub-commands 7/8 instead of 1/2. Within each pair, l ==
				// 0 picks the first. l is set to 0 whenever a type is chosen from the type dialog.
				if ((mNvCpBaseInfo.f & 64) != 0) {
					mCommHelper.editNvPara(
							mNvCpBaseInfo.l == 0 ? (byte) 7
									: (byte) 8, mTmpNvPara);
				} else {
					mCommHelper.editNvPara(
							mNvCpBaseInfo.l == 0 ? (byte) 1
									: (byte) 2, mTmpNvPara);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						ProgressDialogHelper.getInstance(AddDeviceActivity.this)
								.showMessage("");
						IsOnUiThread = false;
					}
				});
			}
		} else if (result == 14) {
			FileLogger.log("AddDeviceActivity", "ChLearnResult, user offline");
			mCommHelper.setConfigKeys(mCommHelper.getAccountKey(),
					mCommHelper.getAccountToken());
			mCommHelper.delayedRefresh(1500);
		} else {
			mOperaAddStatus = 3;
			dispLearnState(R.string.learn_fail, mNvCpBaseInfo.g);
		}
	}

	@Override
	public void HandleEditCs(final short op_result, final byte subCmd, final int count,
			final CsInfo[] csInfos) {
		FileLogger.log("AddDeviceActivity", "HandleEditCs:" + op_result + ", SubCmd:" + subCmd
				+ ",Count:" + count);
		if (op_result == 0) {
			Runnable mRunnable = null;
			if (subCmd == 4) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						if (mCsRefreshView != null)
							mCsRefreshView.setRefreshing(false);
						if (mCsViewAdapter != null) {
							List<CheckUserInfo> tmpArray = mCsViewAdapter
									.getItems();
							// Stops at the first null entry. Every row whose a and b both match is
							// checked, so duplicate rows are all marked.
							for (int i = 0; i < count; i++) {
								if (csInfos[i] == null)
									break;
								for (int j = 0; j < tmpArray.size(); j++) {
									if (tmpArray.get(j).a == csInfos[i].a
											&& tmpArray.get(j).b == csInfos[i].b) {
										mCsViewAdapter.setItemChecked(j, true);
									}
								}
							}
						}
						ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
						IsOnUiThread = false;
					}
				};
			} else if (subCmd == 1
					|| subCmd == 7) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						// mIndex is reset to -1 once applied, so a repeated reply changes nothing.
						// While it is out of range, the progress dialog stays open and no toast is
						// shown.
						if (mIndex >= 0
								&& mIndex < mCsViewAdapter.getItems().size()) {
							mCsViewAdapter.setItemChecked(mIndex, true);
							mIndex = -1;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this,
									R.string.add_cs_success, Toast.LENGTH_SHORT)
									.show();
						}
						IsOnUiThread = false;
					}
				};
			} else if (subCmd == 3
					|| subCmd == 9) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						IsOnUiThread = true;
						if (mIndex >= 0
								&& mIndex < mCsViewAdapter.getItems().size()) {
							mCsViewAdapter.setItemChecked(mIndex, false);
							mIndex = -1;
							ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
							Toast.makeText(AddDeviceActivity.this,
									R.string.del_cs_success, Toast.LENGTH_SHORT)
									.show();
						}
						IsOnUiThread = false;
					}
				};
			} else {
				return;
			}
			runOnUiThread(mRunnable);
		} else if (24 == op_result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					Toast.makeText(AddDeviceActivity.this,
							R.string.error_empty_code, Toast.LENGTH_SHORT)
							.show();
					IsOnUiThread = false;
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsOnUiThread = true;
					Toast.makeText(
							AddDeviceActivity.this,
							getResources().getString(
									R.string.unknow) + ":" + op_result,
							Toast.LENGTH_SHORT).show();
					ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
					IsOnUiThread = false;
				}
			});
		}
	}

}
