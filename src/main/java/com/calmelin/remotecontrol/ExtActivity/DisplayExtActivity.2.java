package com.calmelin.remotecontrol.ExtActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.calmelin.display.ScreenUtils;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.remotecontrol.ButtonItemAdapter;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.checkbox.CheckBox;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.SettingLayout;
import com.calmelin.widget.workspace.CellLayout;
import com.quanma.smarthome.R;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DisplayExtActivity extends ExtActivity implements LockResultListener {
	private CommHelper mCommHelper;
	private ArrayList<DeviceItem> mDispList;
	private ButtonItemAdapter mDisplayAdapter;
	/**
	 * -1 means no bind-user choice has been made. Otherwise it is the index chosen in the bind
	 * picker.
	 */
	private short mPickerSelect=-1;
	private short mTmpNvId;
	/**
	 * Holds the finger, password or card record that the latest add, edit or delete command refers
	 * to. It is null when no lock-user dialog is active.
	 */
	private Object mTmpUser;
	private Dialog mLockEditDialog;

	// type: 0 = finger user, 1 = password user, 2 = card user
	private void showLockDelDialog(final byte type, final Object user) {
		DialogView dv = new DialogView();
		dv.setButton(getResources().getString(R.string.no), null, getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
			@Override
			public void onClick2(View l) {
				// The target user is kept in mTmpUser while the delete command is outstanding.
				mTmpUser = user;
				switch (type) {
				case 0:
					mCommHelper.sendGwCommandO(mGwId, mNvId, (byte) 6, (FingerRecord) user);
					break;
				case 1:
					mCommHelper.sendGwCommandAf(mGwId, mNvId, (byte) 8, (UserRecord) user);
					break;
				case 2:
					mCommHelper.sendGwCommandG(mGwId, mNvId, (byte) 7, (CardUser) user);
					break;
				}
				ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
			}
		});
		dv.showDialog(this, getResources().getString(R.string.delete_lock_user), getResources().getString(R.string.whether_continue));
	}

	// mode: 0 = add a new finger user, 1 = edit the given one
	private void showLockEditFinger(final String title, final int mode, final FingerRecord finger, final int index) {
		// Edit mode reads the name and hijack flag from finger, so it must be given. Add mode
		// ignores finger.
		if (mode == 1 && finger == null) {
			throw new InvalidParameterException("FingerUser cannot be null");
		}
		mLockEditDialog = new Dialog(this, R.style.CustomDialog);
		View v = LayoutInflater.from(this).inflate(R.layout.lock_editfinger_layout, null);
		RelativeLayout bar = (RelativeLayout) v.findViewById(R.id.tool_bar);
		bar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		// The toolbar height includes the status bar height, because the dialog window is full
		// screen.
		params.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
		bar.setLayoutParams(params);
		Button b0 = (Button) v.findViewById(R.id.goback);
		b0.setBackgroundResource(R.drawable.ic_chevron_left_black);
		b0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the fields here matches what the dismiss listener does anyway, so both
				// exit paths leave the same state.
				mTmpUser =  null;
				if (mLockEditDialog != null) {
					mLockEditDialog.dismiss();
					mLockEditDialog = null;
				}
			}
		});
		TextView t0 = (TextView) v.findViewById(android.support.v4.R.id.title);
		t0.setText(title);
		Button b1 = (Button) v.findViewById(R.id.menu);
		b1.setVisibility(View.GONE);
		final EditText text = (EditText) v.findViewById(R.id.edit_name);
		// In add mode the suggested name is the "finger" string followed by index, e.g. index 3
		// gives that text plus "3".
		text.setText(mode == 1 ? CommonUtils.bytesToString(finger.name) : getResources().getString(R.string.finger) + index);
		final CheckBox normalBox = (CheckBox) v.findViewById(R.id.check_normal);
		final CheckBox hijackBox = (CheckBox) v.findViewById(R.id.check_hijacking);
		if (mode == 1) {
			if (finger.hijack == 1) {
				hijackBox.setChecked((byte) 1);
				normalBox.setChecked((byte) 0);
			} else {
				hijackBox.setChecked((byte) 0);
				normalBox.setChecked((byte) 1);
			}
		} else {
			normalBox.setChecked((byte) 1);
			hijackBox.setChecked((byte) 0);
		}
		// Checking one box unchecks the other, so at most one is on. Unchecking never re-checks
		// the partner, so both can end up off.
		normalBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CheckBox ctl, byte newValue) {
				if (newValue == 1) {
					hijackBox.setChecked((byte) 0);
				}
			}
		});
		hijackBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CheckBox ctl, byte newValue) {
				if (newValue == 1) {
					normalBox.setChecked((byte) 0);
				}
			}
		});
		Button b2 = (Button) v.findViewById(R.id.button_confirm);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The limit counts encoded bytes, not characters. Android's default charset is
				// UTF-8, so seven three-byte characters make 21 bytes and are rejected while
				// twenty ASCII letters pass.
				byte[] name = text.getText().toString().getBytes();
				if (name.length > 20 || name.length == 0) {
					Toast.makeText(DisplayExtActivity.this, R.string.username_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
				if (mode == 0) {
					mTmpUser = new FingerRecord();
					((FingerRecord) mTmpUser).id[0] = (byte) 255;
					((FingerRecord) mTmpUser).id[1] = (byte) 255;
					// Zero-filling the whole 20-byte field before copying leaves no trailing bytes
					// from an earlier value when the new name is shorter.
					CommonUtils.fillBytes((byte) 0, ((FingerRecord) DisplayExtActivity.this.mTmpUser).name, 20);
					CommonUtils.copyBytes(((FingerRecord) DisplayExtActivity.this.mTmpUser).name, name, 20);
					((FingerRecord) mTmpUser).status = 0;
					// When both boxes are off, hijack is not assigned. A new record keeps
					// FingerRecord's default, and an edited one keeps its previous value.
					if (normalBox.getCheckeState() != 0) {
						((FingerRecord) mTmpUser).hijack = 0;
					} else if (hijackBox.getCheckeState() != 0) {
						((FingerRecord) mTmpUser).hijack = 1;
					}
					mCommHelper.sendGwCommandO(mGwId, mNvId, (byte) 3, (FingerRecord) mTmpUser);
				} else {
					CommonUtils.fillBytes((byte) 0, finger.name, 20);
					CommonUtils.copyBytes(finger.name, name, 20);
					if (normalBox.getCheckeState() != 0) {
						finger.hijack = 0;
					} else if (hijackBox.getCheckeState() != 0) {
						finger.hijack = 1;
					}
					// The edited record is changed in place before sending, so the caller's object
					// already holds the new name and hijack flag.
					mTmpUser = finger;
					mCommHelper.sendGwCommandO(mGwId, mNvId, (byte) 9, finger);
				}
				ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
			}
		});
		mLockEditDialog.setContentView(v);
		mLockEditDialog.show();
		// Any dismissal, including the back button, clears mTmpUser and the dialog field, so no
		// stale user outlives the dialog.
		mLockEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mTmpUser = null;
				mLockEditDialog = null;
			}
		});
		Window window = mLockEditDialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams wl = window.getAttributes();
		// -1 is MATCH_PARENT, so the dialog fills the screen.
		wl.width = -1;
		wl.height = -1;
		window.setAttributes(wl);
	}

	/**
	 * Sheet items are edit, delete and cancel in that order. Cancel has no branch here, and type
	 * picks which editor opens, as in showLockDelDialog.
	 */
	private void showLockEditUser(byte type, Object user, int index) {
		ArrayList<String> items = new ArrayList<>(Arrays.asList(new String[]{
				getResources().getString(R.string.edit),
				getResources().getString(R.string.delete),
				getResources().getString(R.string.cancel)
		}));
		BottomSheetHelper.showList(
				this, items, new BottomSheetHelper.OnSheetItemListener() {
					@Override
					public void onItemSelected(Dialog dialog, int which) {
						switch (which) {
							case 0:
								switch (type) {
									case 0:
										showLockEditFinger(getResources().getString(R.string.edit_finger), 1, (FingerRecord) user, index);
										break;
									case 1:
										showLockEditPw(getResources().getString(R.string.edit_pw), 1, (UserRecord) user, index);
										break;
									case 2:
										showLockEditCard(getResources().getString(R.string.edit_card), 1, (CardUser) user, index);
										break;
								}
								break;
							case 1:
								showLockDelDialog(type, user);
								break;
						}
					}
				});
	}
	private void showLockSettingDialog() {
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View view = getLayoutInflater().inflate(R.layout.setting_layout, null);
		RelativeLayout bar = (RelativeLayout) view.findViewById(R.id.tool_bar);
		bar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		params.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
		bar.setLayoutParams(params);
		Button b0 = (Button) view.findViewById(R.id.goback);
		b0.setBackgroundResource(R.drawable.ic_chevron_left_black);
		b0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView t0 = (TextView) view.findViewById(android.support.v4.R.id.title);
		t0.setText(R.string.lock_setting);
		Button b1 = (Button) view.findViewById(R.id.menu);
		b1.setVisibility(View.GONE);
		SettingLayout.OnItemClickListener listener = new SettingLayout.OnItemClickListener() {
			@Override
			public void onItemClick(SettingLayout layout, SettingLayout.Item info) {
				// Item ids are the string resource ids passed to addItem, so each case must use
				// the same id that was registered.
				switch (info.id) {
				case R.string.appuser_manage :
					ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
					mCommHelper.requestGwInfo(mGwId);
					break;
				case R.string.card_manage :
					ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
					mCommHelper.sendShortPairCode(mGwId, mNvId, (short) 0);
					break;
				case R.string.finger_manage :
					ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
					mCommHelper.sendShortPair(mGwId, mNvId, (short) 0);
					break;
				case R.string.lock_change_admpw :
					showAdmPwSettingDialog();
					break;
				case R.string.lock_record :
					ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
					mCommHelper.sendNvUpdate(mGwId, mNvId, (short) 0);
					break;
				case R.string.password_manage :
					ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
					mCommHelper.sendNvWrite(mGwId, mNvId, (short) 0);
					break;
				default :
					break;
				}
			}
		};
		SettingLayout settingLayout = (SettingLayout) view.findViewById(R.id.setting_layout);
		settingLayout.addItem(new SettingLayout.Item(R.string.finger_manage, getResources().getString(R.string.finger_manage), 0, null, true,
				SettingLayout.SEP.FILL, listener));
		settingLayout.addItem(new SettingLayout.Item(R.string.card_manage, getResources().getString(R.string.card_manage), 0, null, true,
				SettingLayout.SEP.FILL, listener));
		settingLayout.addItem(new SettingLayout.Item(R.string.password_manage, getResources().getString(R.string.password_manage), 0, null,
				true, SettingLayout.SEP.FILL, listener));
		settingLayout.addItem(new SettingLayout.Item(R.string.appuser_manage, getResources().getString(R.string.appuser_manage), 0, null,
				true, SettingLayout.SEP.NO, listener));
		// A 10 dp gap separates the record item from the management items.
		settingLayout.addSpace(ScreenUtils.dpToPx(10, getResources()));
		settingLayout.addItem(new SettingLayout.Item(R.string.lock_record, getResources().getString(R.string.lock_record), 0, null, true,
				SettingLayout.SEP.NO, listener));
		dialog.setContentView(view);
		dialog.show();
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = -1;
		wl.height = -1;
		window.setAttributes(wl);
	}

	private void showOptionsPicker(String title, List<String> options, com.bigkoo.pickerview.d.e listener) {
		com.bigkoo.pickerview.b.a builder = new com.bigkoo.pickerview.b.a(this, listener).a(title).b(20).c(0).a(0).a(true);
		OptionsPickerView pickerView = builder.a();
		pickerView.setPicker(options);
		Dialog dialog = pickerView.getDialog();
		if (dialog != null) {
			// 80 = Gravity.BOTTOM
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, 80);
			params.leftMargin = 0;
			params.rightMargin = 0;
			pickerView.getDialogContainerLayout().setLayoutParams(params);
			Window window = dialog.getWindow();
			if (window != null) {
				window.setWindowAnimations(R.style.picker_view_slide_anim);
				window.setGravity(80);
				// A dim amount of zero keeps the screen behind the picker from darkening.
				window.setDimAmount(0.0f);
				window.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams wl = window.getAttributes();
				wl.width = -1;
				wl.height = -1;
				window.setAttributes(wl);
			}
		}
		pickerView.show();
	}

	private void showSelectToBindAppUser(final TextView target, List<GwUser> users, List<Object> authBlocks) {
		final List<String> names = new ArrayList<>();
		String name;
		if (users != null) {
			byte[] crc16Bytes;
			for (int i = 0; i < users.size(); i++) {
				boolean isBinded = false;
				// a user is bound when an auth block starts with the CRC16 of its account
				short crc16 = CommEncrypt.CRC16A001(CommonUtils.toBytes(((GwUser)users.get(i)).account), 8);
				for (int j = 0; authBlocks != null && j < authBlocks.size(); j++) {
					Object obj = authBlocks.get(j);
					if (obj instanceof AuthBlock) {
						crc16Bytes = ((AuthBlock) obj).header;
						if (crc16Bytes[0] == (byte) crc16 && crc16Bytes[1] == (byte) (crc16 >> 8)) {
							isBinded = true;
							break;
						}
					}
				}
				name = ((GwUser)users.get(i)).name;
				if (isBinded) {
					name = name + "-" + getResources().getString(R.string.already_bind);
				}
				names.add(name);
			}
		} else {
			name = mCommHelper.getAccountString();
			names.add(name);
		}
		showOptionsPicker(getResources().getString(R.string.bind_user), names, new com.bigkoo.pickerview.d.e() {
			@Override
			public boolean a(int options1, int option2, int options3, View v) {
				// Binding is detected by searching for the "already bound" suffix text. Any name
				// that itself contains that text is also refused, and mPickerSelect stays
				// unchanged.
				if (((String)names.get(options1)).contains(getResources().getString(R.string.already_bind))) {
					Toast.makeText(DisplayExtActivity.this, R.string.already_bind, Toast.LENGTH_SHORT).show();
					return false;
				}
				// With a user list, this index lines up with users, because names was built in the
				// same order. Without one it can only be 0.
				mPickerSelect = (short) options1;
				target.setText((CharSequence) names.get(mPickerSelect));
				return true;
			}
		});
	}
	private void showSensorItems(ArrayList<CellInfo> list) {
		this.mDispList = new ArrayList<>();
		List<NvControlPoint> nvItems = this.mCommHelper.nvItems;
		List<CellValue> nvStates = this.mCommHelper.nvStates;
		for (CellInfo slot : list) {
			// slot.index is used for both nvItems and nvStates, so the two lists must be parallel
			// and hold that index.
			McmdInfo state = this.mCommHelper.buildNvState(this, nvItems.get(slot.index), nvStates.get(slot.index).value, slot.option);
			int color;
			DeviceItem whiteItem = new DeviceItem();
			whiteItem.icon = this.mCommHelper.requestGwLicCode(((NvControlPoint) nvItems.get(slot.index)).deviceType, (byte) 0);
			whiteItem.nvId = ((NvControlPoint) nvItems.get(slot.index)).nvId;
			whiteItem.name = CommonUtils.bytesToString(((NvControlPoint) nvItems.get(slot.index)).name);
			whiteItem.values = state.values;
			whiteItem.text = EatUnnecessaryMessage(CommonUtils.join(state.values, " "));
			// Colors are ARGB ints: -65536 is 0xFFFF0000, and -10656149 is 0xFF5D666B. A state not
			// listed here leaves DeviceItem's default color.
			switch (state.state) {
				case NVSTATE_NORMAL:
				color = -10656149;
				whiteItem.color = color;
				break;
				case NVSTATE_ALARM:
				color = -65536;
				whiteItem.color = color;
				break;
				case NVSTATE_HIGHLIGHT:
				color = -14236675;
				whiteItem.color = color;
				break;
				case NVSTATE_WARN:
				color = -40704;
				whiteItem.color = color;
				break;
				case NVSTATE_OFFLINE:
				case NVSTATE_INVALID:
				color = 3421236;
				whiteItem.color = color;
				break;
			}
			// only control types 3 and 7 react to a click
			if (((NvControlPoint) nvItems.get(slot.index)).controlType == (byte) 3 || ((NvControlPoint) nvItems.get(slot.index)).controlType == (byte) 7) {
				whiteItem.clickable = true;
			} else {
				whiteItem.clickable = false;
			}
			this.mDispList.add(whiteItem);
		}
		// With an empty slot list nothing is added, which also keeps list.get(0) below from
		// failing.
		if (this.mDispList.size() > 0) {
			RecyclerView recyclerView = new RecyclerView(this);
			recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
			this.mDisplayAdapter = new ButtonItemAdapter(this, false, this.mDispList);
			this.mDisplayAdapter.setUseAltInfo(true);
			this.mDisplayAdapter.setShowInfo(true);
			this.mDisplayAdapter.setOnItemClickListener(new ButtonItemAdapter.ButtonItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					if (DisplayExtActivity.this.mDisplayAdapter.getItem(position).clickable) {
						// Remembers which control point was clicked before the command is sent.
						// nvId is narrowed to short.
						DisplayExtActivity.this.mTmpNvId = (short) ((DeviceItem) DisplayExtActivity.this.mDispList.get(position)).nvId;
						ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
						mCommHelper.sendShortCmd(DisplayExtActivity.this.mGwId, DisplayExtActivity.this.mTmpNvId);
					}
				}
			});
			recyclerView.setAdapter(DisplayExtActivity.this.mDisplayAdapter);
			// Only the first slot positions the list. Its height runs from that slot's y to the
			// screen bottom minus 30 px, e.g. 1920 - 400 - 30 = 1490. The slot's own height is
			// only logged.
			CellLayout.LayoutParams params = new CellLayout.LayoutParams(list.get(0).width,ScreenUtils.getScreenBounds(this).height() -list.get(0).y -30);
			params.setX(list.get(0).x);
			params.setY(list.get(0).y);
			FileLogger.log("DisplayExtActivity", "lxjext A w:"+list.get(0).width+ "   h:"+list.get(0).height);
			FileLogger.log("DisplayExtActivity", "lxjext A x:"+list.get(0).x+ "   y:"+list.get(0).y);
			this.mCellLayout.addView(recyclerView, params);
		}
	}

	private void showTimePicker(Calendar startDate, Calendar endDate, com.bigkoo.pickerview.d.g listener) {
		com.bigkoo.pickerview.b.b pickerBuilder = new com.bigkoo.pickerview.b.b(this, listener).a(getResources().getString(R.string.choose_time))
				.a(new boolean[]{true, true, true, true, true, true}).a(0)
				.a(startDate, endDate).a(true);
		TimePickerView timePicker = pickerBuilder.a();
		Dialog dialog = timePicker.getDialog();
		if (dialog != null) {
			// 80 = Gravity.BOTTOM
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, 80);
			params.leftMargin = 0;
			params.rightMargin = 0;
			timePicker.getDialogContainerLayout().setLayoutParams(params);
			Window window = dialog.getWindow();
			if (window != null) {
				window.setWindowAnimations(R.style.picker_view_slide_anim);
				window.setGravity(80);
				window.setDimAmount(0.0f);
				window.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams wl = window.getAttributes();
				wl.width = -1;
				wl.height = -1;
				window.setAttributes(wl);
			}
		}
		timePicker.show();
	}

	// Parses "yyyy-MM-dd HH:mm:ss" into {yy, MM, dd, HH, mm, ss}
	private byte[] stringToTime(String str) {
		byte[] bytes = new byte[6];
		try {
			String[] timeStr = str.split(" ");
			if (timeStr.length == 2) {
				int i;
				String[] date = timeStr[0].split("-");
				bytes[0] = (byte) (Integer.valueOf(date[0]).intValue() % 100);
				for (i = 1; i < date.length; i = (byte) (i + 1)) {
					bytes[i] = (byte) Integer.valueOf(date[i]).intValue();
				}
				String[] time = timeStr[1].split(":");
				for (i = 0; i < time.length; i = (byte) (i + 1)) {
					int i2 = i + 3;
					bytes[i2] = (byte) Integer.valueOf(time[i]).intValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
