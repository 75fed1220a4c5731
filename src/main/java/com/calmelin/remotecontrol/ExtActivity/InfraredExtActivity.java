/*
 * Runs a remote-control page for an infrared device. onCreate lays out the icon cells. When the UI
 * model also supplies label slots, the device is treated as an air conditioner: a status panel is
 * built and mNvDataDic is filled with the values allowed in each mode. Taps arrive in
 * HandleNodeClicked, which reads the tapped field out of the packed state value held by
 * CommHelper, works out the next value (through HandleACClicked for the AC case, or a simple cycle
 * otherwise), writes it back into the same CellValue and sends it through CommHelper.
 * showStatusView decodes the packed value for display, and onStop saves it with its low byte
 * cleared.
 */
package com.calmelin.remotecontrol.ExtActivity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.LockRecRecord;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.StatusRecord;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.display.ScreenUtils;
import com.calmelin.remotecontrol.PageFragment;
import com.calmelin.remotecontrol.infrared.InfraredUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.workspace.CellLayout;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class InfraredExtActivity extends ExtActivity implements LockResultListener {
	private static final String TAG = "InfraredExtActivity";
	private static final boolean DEBUG = false; 
	/**
	 * Used as dp for the label margins, and as raw pixels in the label width sum in
	 * initAcStatusView.
	 */
	private static final int TEXT_MARGIN = 10;
	private static final int TEXT_HEI = 30;
	private TextView mLblTemp, mLblMode, mLblFan, mLblScanTB, mLblScanLR;
	private RelativeLayout mStatusLayout;
	private CommHelper mCommHelper;
	private boolean isAc;
	/**
	 * Keyed by mode index 0 to 3; each entry maps "wspeed", "temp", "ud_sweep" and "lr_sweep" to
	 * the list of values allowed in that mode.
	 */
	private LinkedHashMap<Integer, LinkedHashMap> mNvDataDic;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IsOnUiThread = false;
		mCommHelper = CommHelper.getInstance();
		// Registering as listener and switching the helper's mode comes before anything else, so
		// callbacks reach this screen from the start.
		mCommHelper.setLockListener(this);
		mCommHelper.setMode(CommHelper.INTERFACE_LOCK);
		ArrayList<IconSlot> lblList = new ArrayList<IconSlot>();
		// Fills mIconList and lblList from the stored model; a non-empty lblList is what later
		// marks the page as an AC remote.
		LoadExtUiModel(mGwId, mNvId, mIconList, lblList);

		Rect rect = ScreenUtils.getScreenRect(this);
		// Without label slots the page height fits the icons: the lowest icon y, plus 30dp, plus
		// one default icon height. With label slots it fills the screen below the status bar and
		// toolbar.
		if(lblList.size() == 0) {
 
			int maxH = 0;
			for(int i = 0; i < mIconList.size(); i ++) {
				if(mIconList.get(i).y > maxH)
					maxH = mIconList.get(i).y;
			}
			maxH += ScreenUtils.dpToPx(30, this.getResources());
			Rect imageRcet = PageFragment.getImageSize(this, "ic0_default_0");
			maxH += imageRcet.height();
			mCellLayout.setSize(rect.width(), maxH);
		} else {
			int h = rect.height() - ScreenUtils.getStatusBarHeight((Context)this)- (int) this.getResources().getDimension(R.dimen.toolbar_hei);
			mCellLayout.setSize(rect.width(), h);
		}
		mCellLayout.addViewWithData(mIconList);

		final int nvIndex = mCommHelper.indexOfNvItem(mGwId, mNvId);
		// Only the first label slot is used, and it sets the size of the status panel.
		isAc = (lblList.size() > 0);
		if(isAc) {
			ProgressDialogHelper.getInstance(this).showMessage("");
			initAcStatusView(lblList.get(0).width, lblList.get(0).height);
			// The runnable fills mNvDataDic, then on the UI thread dismisses the progress dialog
			// and draws the status from the current state of this item.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadAcData();
					FileLogger.log(TAG, "HandleNodeClicked, LOAD");
					InfraredExtActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// IsOnUiThread stays true while the labels are updated, so onDestroy
							// waits for this block to finish.
							IsOnUiThread = true;
							ProgressDialogHelper.getInstance(InfraredExtActivity.this).dismiss();
							FileLogger.log(TAG, "HandleNodeClicked, RUN");
							CellValue cValue = mCommHelper.getNvState(nvIndex);
							showStatusView(cValue.value);
							IsOnUiThread = false;
						}
					});
				}
			}).run();
		}
	}

	@Override
	public void onDestroy() {
		// Spins until the UI runnable from onCreate has cleared IsOnUiThread.
		while(IsOnUiThread) {}
		super.onDestroy();
		if(mCommHelper != null) mCommHelper = null;
	}
	
	/**
	 * Set only around the status update posted from onCreate.
	 */
	private boolean IsOnUiThread;
	@Override
	protected void HandleNodeClicked(int gwid, short nvId, short b) {
		short gwIndex = mCommHelper.indexOfGateway(gwid);
		GatewayState gwState = mCommHelper.gatewayStates.get(gwIndex);
		// A missing or offline gateway ends the tap with a toast, and nothing is sent.
		if(gwState == null || !gwState.online) {
			Toast.makeText(this, R.string.gateway_offline, Toast.LENGTH_LONG).show();
			FileLogger.log(TAG, "HandleNodeClicked,offline:" + gwid);
			return ;
		}

		int nvIndex = mCommHelper.indexOfNvItem(gwid, nvId);
		// This is the shared CellValue, so each change made below also changes the state that
		// CommHelper holds.
		CellValue cValue = mCommHelper.nvStates.get(nvIndex);
		SessionHeader h = mCommHelper.findFieldDef(b);
		if(isAc) {
			// On an AC, every button except 507 (on/off) needs bit 0 of the state, the power bit,
			// to be set.
			if(b != 507) {//NOT ON-OFF
				if((cValue.value & 1) == 0) {
					Toast.makeText(this, R.string.error_ac_poweroff, Toast.LENGTH_LONG).show();
					return ;
				}
			} 
		}
		FileLogger.log(TAG, "HandleNodeClicked, pos:" + h.pos + "  count:" + h.count + "  min:" + h.min + "  max:" + h.max + "  ab:" + b);
		long bitMask = CommonUtils.bitMask(h.pos, h.count);
		long nowValue = cValue.value & bitMask;
		// The field is shifted down to bit 0 only when pos is 1 to 64; a field at pos 0 is already
		// aligned. The result is then clamped into [min, max].
		if(h.pos > 0 && h.pos < 65) nowValue = nowValue >> h.pos;
		if(nowValue < h.min) {
			nowValue = h.min;
		} else if(nowValue > h.max) {
			nowValue = h.max;
		}
		long newValue = 0;
		if(isAc && mNvDataDic != null && mNvDataDic.size() > 0) {
			FileLogger.log(TAG, "HandleNodeClicked, AC");
			newValue = HandleACClicked(b, nowValue, cValue);
			// Clears the field's bits and puts the new value back at its position, then lets
			// CommHelper normalize the flags before the panel is redrawn.
			cValue.value = (cValue.value & (~bitMask)) | (newValue << h.pos);
			cValue.value = mCommHelper.normalizeFlags(cValue.value);
			showStatusView(cValue.value);
		} else {
			FileLogger.log(TAG, "HandleNodeClicked, OHTER");
			newValue = nowValue;
			if(h.abType != 627) {//OFF
				FileLogger.log(TAG, "HandleNodeClicked, OHTER_KEY");
				// For any button type other than 627, the low byte becomes 1. A field with a real
				// range then steps by one and wraps, e.g. min 0, max 3, current 3 gives 4, which
				// becomes 0.
				cValue.value = (cValue.value & (~0xff)) | 1;//ON, KEY
				if(h.min != h.max) {					
					newValue ++;
					if(newValue > h.max) {
						newValue = h.min;
					}
				}
			} else {
				FileLogger.log(TAG, "HandleNodeClicked, OHTER_OFF");
				// Type 627 zeroes the whole state. Only the clamped current field value is written
				// back, so bit 0 stays clear unless that field covers it.
				cValue.value = 0;
			}
			cValue.value = (cValue.value & (~bitMask)) | (newValue << h.pos);
		}
		// While the power bit is clear, 0 is sent in place of the full state.
		long nv_data = (cValue.value & 1L) == 0 ? 0L : cValue.value;
		// For nvType 0x0e or 0x1a, a state whose bits 8-11 are zero and whose low byte is exactly
		// 1 is sent as plain 1. For example, 0x50001 goes out as 1 and its upper fields are
		// dropped.
		if((mCommHelper.nvItems.get(nvIndex).nvType == 0x0e
			||  mCommHelper.nvItems.get(nvIndex).nvType == 0x1a)
			&& (nv_data & 0xf00) == 0
			&& (nv_data & 0xff) == 1) {
			FileLogger.log(TAG, "HandleNodeClicked, 自动"
				+ "gwid:" + gwid + ", nv_id:" + nvId + ", nv_data:0x" + Long.toHexString(1L));
			nv_data = 1;
		}
		mCommHelper.handleNodeClicked(gwid, nvId, nv_data);
		// The cell key has the form gwid_nvId_button, the same form the cells are addressed by.
		mCellLayout.setClicked(gwid + "_" + nvId + "_" + b);
		SoundVibrator.getInstance(this).playSound("switch_2.wav");
	}
	
	/**
	 * Returns the new value for the tapped field, shifted down to bit 0. Any button not matched
	 * below returns nowValue unchanged. Mode is read from bits 8-11 of the state into the variable
	 * gwid.
	 */
	private long HandleACClicked(short b, long nowValue, CellValue cValue) {
		LinkedList data;
		LinkedHashMap dic;
		long newValue = nowValue;
		// Mode takes the smallest key greater than nowValue. With keys 0 to 3 it cycles 0, 1, 2, 3
		// and wraps to 0, because min stays 0 when no key is greater.
		if(b == 0x1f4) {//MODE
			long min = 0;
			for (Integer key : mNvDataDic.keySet()) {
				if(nowValue < key && (min == 0 || min > key)) {
					min = key;
				}
			}
			newValue = min;
			dic = mNvDataDic.get((int)min);
			byte temp_min = -1;
			// Temperature resets to the smallest value allowed in the new mode (16 with the loaded
			// lists) and is written into bits 16-23.
			for (Integer temp : (LinkedList<Integer>)dic.get("temp")) {
				if(temp_min == -1 || temp_min > temp)
					temp_min = (byte)temp.intValue();
			}
			cValue.value = cValue.value & (~(0xffL << 16));
			cValue.value |= ((long)(temp_min << 16));

			byte wspeed_min = -1;
			// The comparison keeps the largest listed entry: 3 for wind speed in bits 12-15, then
			// 1 for each sweep in bits 24-27 and 28-31.
			for (Integer wspeed : (LinkedList<Integer>)dic.get("wspeed")) {
				if(wspeed_min == -1 || wspeed_min < wspeed)
					wspeed_min = (byte)wspeed.intValue();
			}
			cValue.value = cValue.value & (~(0xfL << 12));
			cValue.value = cValue.value | (wspeed_min << 12);

			byte ud_sweep_min = -1;
			for (Integer ud_sweep : (LinkedList<Integer>)dic.get("ud_sweep")) {
 				if(ud_sweep_min == -1 || ud_sweep_min < ud_sweep) {
					ud_sweep_min = (byte)ud_sweep.intValue();
				}
			}
			cValue.value = cValue.value & (~(0xfL << 24));
			cValue.value = cValue.value | (ud_sweep_min << 24);

			byte lr_sweep_min = -1;
			for (Integer lr_sweep : (LinkedList<Integer>)dic.get("lr_sweep")) {
				if(lr_sweep_min == -1 || lr_sweep_min < lr_sweep) {
					lr_sweep_min = (byte)lr_sweep.intValue();
				}
			}
			cValue.value = cValue.value & (~(0xf << 28));
			cValue.value = cValue.value | (lr_sweep_min << 28);
		}else if(b == 501 
		|| b == 504 
		|| b == 505) {//风速/上下摆风/左右摆风
			byte value;
			byte gwid = (byte)((cValue.value >> 8) & 0xf);
			dic = mNvDataDic.get((int)gwid);
			data = null;
			if(b == 501) {//风速
				data = (LinkedList<Integer>)dic.get("wspeed");
			} else if(b == 504) {
				data = (LinkedList<Integer>)dic.get("ud_sweep");
			} else if(b == 505) {
				data = (LinkedList<Integer>)dic.get("lr_sweep");
			}
			value = 0;
			byte min = -1;
			byte max = 127;
			byte n;
			// Counts the entries above nowValue and keeps the smallest of them, while max ends up
			// as the smallest entry overall. A larger entry gives the next step; without one the
			// value wraps, e.g. wind speed 3 becomes 0.
			for (Integer cell : (LinkedList<Integer>)data) {
				n = (byte)cell.intValue();
				if(nowValue < n) {
					value ++;
					if(min == -1 || min > n)
						min = n;
				}
				if(max > n)
					max = n;
			}
			if(value != 0) {
				newValue = min;
			} else {
				newValue = max;
			}
		}  else if(b == 0x1f6) {					
			byte gwid = (byte)((cValue.value >> 8) & 0xf);
			LinkedList<Integer> list = (LinkedList<Integer>)mNvDataDic.get((int)gwid).get("temp");
			byte flag = 0;
			// A list of zero or one temperatures gives 0 or that single entry at once, without
			// stepping.
			if(list.size() <= 1) {
				if(list.size() == 1) {
					newValue = (byte)list.get(0).intValue();
				} else {
					newValue = 0;
				}
				return newValue;
			}
			byte min = -1;
			// Steps up to the next allowed temperature with no wrap: 20 becomes 21, and 30 stays
			// 30 because no entry is larger.
			for (Integer temp : list) {
				byte n = (byte)temp.intValue();
				if(nowValue < n) {
					flag ++;
					if(min == -1 || min > n)
						min = n;
				}
			}
			if(flag != 0) {
				newValue = min;
			}	
		} else if(b == 0x1f7) {					
			byte gwid = (byte)((cValue.value >> 8) & 0xf);
			LinkedList<Integer> list = (LinkedList<Integer>)mNvDataDic.get((int)gwid).get("temp");
			byte flag = 0;
			if(list.size() <= 1) {
				if(list.size() == 1) {
					newValue = (byte)list.get(0).intValue();
				} else {
					newValue = 0;
				}
				return newValue;
			}
			byte max = -1;
			for (Integer temp : list) {
				byte n = (byte)temp.intValue();
				// Steps down to the next lower allowed temperature with no wrap: 16 stays 16.
				if(nowValue > n) {
					flag ++;
					if(max == -1 || max < n)
						max = n;
				}
			}
			if(flag != 0) {
				newValue = max;
			}
		}else if(b == 0x1fb) {//ON-OFF
			// Toggles between 0 and 1 for button 507.
			if(nowValue == 0) {
				newValue = 1;
			} else {
				newValue = 0;
			}
		} 
		return newValue;
	}

	@Override
	public void HandleChOperate(short op, int gwid, ArrayList<McmdItem> items) {
		FileLogger.log(TAG, "HandleChOperate:" + op);
	}

	@Override
	public void HandleEditGwResult(short op, byte result) {
	}

	@Override
	public void HandleNvDataRd(short op, ArrayList<McmdItem> items) {		
	}

	@Override
	public void HandleNvDataUp(ArrayList<McmdItem> items) {
	}

	@Override
	public void HandleReadGwBind(short op, int gwid, short nextIndex,
			ChipSummary[] chips) {
	}

	@Override
	public void HandleReadWarnRecResult(short op, byte index, int result,
			short count, StatusRecord[] warns) {
	}

	@Override
	public void HandleReadSensorStates(short op, int[] states, long flags) {
	}

	@Override
	public void HandleNvDataDn(short mcmd, int gwid, ArrayList<McmdItem> items) {
	}

	@Override
	public void HandleLockRdPw(short op, byte index, short count, byte nextIndex,
			UserRecord[] users) {}

	@Override
	public void HandleLockEditPw(short op, byte result, short nodeId, UserRecord user) {
	}

	@Override
	public void HandleLockRdApp(short op, byte index, short count, byte nextIndex,
			AuthBlock[] apps) {
	}

	@Override
	public void HandleLockEditApp(short op, byte result) {
	}

	@Override
	public void HandleLockRdCard(short op, byte index, short count, byte nextIndex,
			CardUser[] cards) {
	}

	@Override
	public void HandleLockEditCard(short op, byte result) {
	}

	@Override
	public void HandleLockRdFinger(short op, byte index, short count, byte nextIndex,
			FingerRecord[] fingers) {
	}

	@Override
	public void HandleLockEditFinger(short op, byte result) {
	}

	@Override
	public void HandleLockRdRec(short op, byte index, short count, byte nextIndex,
			LockRecRecord[] records) {
	}

	@Override
	public void HandleLockEditAdmPw(short op) {
	}
	
	@Override
	public void HandleLockOperation(short op, byte result) {
	}

	@Override
	public void HandleLockAddFingerGwResult(byte op, byte result, FingerRecord finger) {
	}

	@Override
	public void HandleLockAddCardGwResult(byte op, byte result, CardUser card) {
	}
	
	private void initAcStatusView(int w, int h) {
		// The white panel gets the first label slot's size and sits 1dp below the toolbar inside
		// the cell layout.
		final int screenWidth = ScreenUtils.getScreenSize(this).width;
		mStatusLayout = new RelativeLayout(this);
		mStatusLayout.setId(R.id.ac_status_view);
		mStatusLayout.setBackgroundColor(0xffffffff);
		CellLayout.LayoutParams lp = new CellLayout.LayoutParams(w, h);
		lp.setX(0);
		lp.setY((int)(mToolbar.getY() + mToolbar.getHeight() + ScreenUtils.dpToPx(1, getResources())));
		mCellLayout.addView(mStatusLayout, lp);
				
		// The temperature label is centered at the top of the panel, TEXT_HEI dp down, in a large
		// font.
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp2.topMargin = ScreenUtils.dpToPx(TEXT_HEI, getResources());
		mLblTemp = new TextView(this);
		mLblTemp.setId(R.id.ac_temp);
		mLblTemp.setTextColor(0xff000000);
		mLblTemp.setGravity(Gravity.CENTER);
		mLblTemp.setTextSize(40);
		mStatusLayout.addView(mLblTemp, lp2);
		
		// Four labels share the bottom row. For example, a 1080px screen gives (1080 - 50) / 4 =
		// 257px each, and the labels are chained left to right by RIGHT_OF as mode, wind speed,
		// up-down sweep and left-right sweep.
		int width = (screenWidth - TEXT_MARGIN * 5) / 4;
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(width, ScreenUtils.dpToPx(TEXT_HEI, getResources()));
		lp3.bottomMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp3.leftMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		mLblMode = new TextView(this);
		mLblMode.setId(R.id.ac_mode);
		mLblMode.setTextColor(0xff000000);
		mLblMode.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mLblMode.setTextSize(14);
		mStatusLayout.addView(mLblMode, lp3);

		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(width, ScreenUtils.dpToPx(TEXT_HEI, getResources()));
		lp7.bottomMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp7.leftMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp7.addRule(RelativeLayout.RIGHT_OF, R.id.ac_mode);
		mLblFan = new TextView(this);
		mLblFan.setId(R.id.ac_windspeed);
		mLblFan.setTextColor(0xff000000);
		mLblFan.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mLblFan.setTextSize(14);
		mStatusLayout.addView(mLblFan, lp7);
		
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(width, ScreenUtils.dpToPx(TEXT_HEI, getResources()));
		lp4.bottomMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp4.leftMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp4.addRule(RelativeLayout.RIGHT_OF, R.id.ac_windspeed);
		mLblScanTB = new TextView(this);
		mLblScanTB.setId(R.id.ac_tb_scan);
		mLblScanTB.setTextColor(0xff000000);
		mLblScanTB.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mLblScanTB.setTextSize(14);
		mStatusLayout.addView(mLblScanTB, lp4);

		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(width, ScreenUtils.dpToPx(TEXT_HEI, getResources()));
		lp6.bottomMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp6.leftMargin = ScreenUtils.dpToPx(TEXT_MARGIN, getResources());
		lp6.addRule(RelativeLayout.RIGHT_OF, R.id.ac_tb_scan);
		mLblScanLR = new TextView(this);
		mLblScanLR.setId(R.id.ac_lr_scan);
		mLblScanLR.setTextColor(0xff000000);
		mLblScanLR.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mLblScanLR.setTextSize(14);
		mStatusLayout.addView(mLblScanLR, lp6);
	}
	
	/**
	 * Builds mNvDataDic in place: it is created on the first call and cleared on later ones. Every
	 * mode 0 to 3 gets wind speeds 0-3, temperatures 16-30 (15 values) and sweeps 0-1.
	 */
	private void loadAcData() {
		if(mNvDataDic == null) {
			mNvDataDic = new LinkedHashMap<Integer, LinkedHashMap>();
		} else {
			mNvDataDic.clear();
		}
		LinkedHashMap dic;
		LinkedList wspeed;
		LinkedList temp;
		LinkedList lr_sweep;
		LinkedList ud_sweep;
		wspeed = null;
		temp = null;
		lr_sweep = null;
		ud_sweep = null;
		for(byte gwid = 0; gwid < 4; gwid ++) {
			dic = mNvDataDic.get((int)gwid);
			if(dic != null) {
				wspeed = (LinkedList<Integer>)dic.get("wspeed");
				temp = (LinkedList<Integer>)dic.get("temp");
				ud_sweep = (LinkedList<Integer>)dic.get("ud_sweep");
				lr_sweep = (LinkedList<Integer>)dic.get("lr_sweep");
			} else {
				dic = new LinkedHashMap();
				wspeed = new LinkedList<Integer>();
				dic.put("wspeed", wspeed);
				temp = new LinkedList<Integer>();
				dic.put("temp", temp);
				ud_sweep = new LinkedList<Integer>();
				dic.put("ud_sweep", ud_sweep);
				lr_sweep = new LinkedList<Integer>();
				dic.put("lr_sweep", lr_sweep);
				mNvDataDic.put((int)gwid, dic);
			}
			// The contains checks add each value once, even though the loops nest. The sweep lists
			// fill during the first temperature pass.
			for(int i = 0; i < 4; i ++) {
				if(!wspeed.contains(i))
					wspeed.add(i); //wspeed
				for(int a = 16; a < 31; a ++) {
					if(!temp.contains(a)) {
						temp.add(a); //temp
						for(int b = 0; b < 2; b ++) {
							if(!ud_sweep.contains(b))
								ud_sweep.add(b); //ud_sweep

							for(int c = 0; c < 2; c ++) {
								if(!lr_sweep.contains(c))
									lr_sweep.add(c); //lr_sweep
							}
						}
					}
				}
			}
		}
	}
	
	private void showStatusView(long flags) {
		// Power off hides all five labels. INVISIBLE keeps the panel layout in place.
		if((flags & 1L) == 0) {
			mLblTemp.setVisibility(View.INVISIBLE);
			mLblMode.setVisibility(View.INVISIBLE);
			mLblFan.setVisibility(View.INVISIBLE);
			mLblScanTB.setVisibility(View.INVISIBLE);
			mLblScanLR.setVisibility(View.INVISIBLE);
		} else {
			mLblTemp.setVisibility(View.VISIBLE);
			// Temperature comes from bits 16-23, and 0 shows "--". For example, 26 shows as 26°C.
			byte temp = (byte)((flags >> 16) & 0xff);
			if(temp == 0) {
				mLblTemp.setText("--");
			} else {
				mLblTemp.setText(String.format("%02d°C", temp));
			}			
			mLblMode.setVisibility(View.VISIBLE);
			// Mode comes from bits 8-11 and wind speed from bits 12-15; the display names come
			// from InfraredUtils.
			mLblMode.setText(InfraredUtils.getModeName(getResources(), (byte)((flags >> 8) & 0x0f)));
			mLblFan.setVisibility(View.VISIBLE);
			mLblFan.setText(InfraredUtils.getWindSpeedName(getResources(), (byte)((flags >> 12) & 0x0f)));

			mLblScanTB.setVisibility(View.VISIBLE);
			// Bits 24-27 and 28-31 are read only as nonzero or zero, which shows the sweep text or
			// clears it.
			if(((flags >> 24) & 0x0f) != 0) {
				mLblScanTB.setText(this.getResources().getString(R.string.updown_sweep));
			} else {
				mLblScanTB.setText(""); 
			}
			mLblScanLR.setVisibility(View.VISIBLE);
			if(((flags >> 28) & 0x0f) != 0) {
				mLblScanLR.setText(this.getResources().getString(R.string.leftright_sweep));
			} else {
				mLblScanLR.setText("");//横扫
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// For an AC page the current state is saved with its low byte cleared, which also clears
		// the power bit. For example, 0x1A1101 is saved as 0x1A1100.
		final int nvIndex = mCommHelper.indexOfNvItem(mGwId, mNvId);
		if(nvIndex != -1 && isAc) {
			CellValue cValue = mCommHelper.nvStates.get(nvIndex);
			mCommHelper.saveNvValue(mGwId, mNvId, cValue.value & ~0xffL);
		}
	}
}
