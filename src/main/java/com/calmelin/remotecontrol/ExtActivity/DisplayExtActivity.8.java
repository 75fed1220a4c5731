package com.calmelin.remotecontrol.ExtActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.calmelin.communicator.ExpressionParser;
import com.calmelin.communicator.ExpreItem;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.packet.Frame;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.display.ScreenUtils;
import com.calmelin.remotecontrol.AlarmPlanAdapter;
import com.calmelin.remotecontrol.IndexInfoAdapter;
import com.calmelin.remotecontrol.PhoneAdapter;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Full-screen dialogs for a gateway's security settings and a sensor's states, built from data
 * held by mCommHelper.
 */
public class DisplayExtActivity extends ExtActivity implements LockResultListener {

	private CommHelper mCommHelper;
	private GwCp mTmpGwCp;
	private IndexInfoAdapter mIndexNameInfoAdapter;

	/**
	 * Builds the security dialog from the frame parsed out of the gateway's packet. Save writes
	 * the controls back into that frame and sends it with command 8.
	 */
	public void showSecurityPropetyDialog(final Activity activity, final short GatewayId) {
		final Dialog efulldialog = new Dialog(activity, R.style.CustomDialog);
		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.security_property_layout, null, false);

		RelativeLayout toolbarLayout = (RelativeLayout) dialogView.findViewById(R.id.tool_bar);
		toolbarLayout.setBackgroundColor(activity.getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams lp = toolbarLayout.getLayoutParams();
		// The height adds the status bar height on top of toolbar_hei.
		lp.height = (int) getResources().getDimension(R.dimen.toolbar_hei) +
				ScreenUtils.getStatusBarHeight(this);
		toolbarLayout.setLayoutParams(lp);
		Button button_goback = (Button) dialogView.findViewById(R.id.goback);
		button_goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
		button_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				efulldialog.dismiss();
			}
		});

		TextView tv_title = (TextView) dialogView.findViewById(android.support.v4.R.id.title);
		tv_title.setText(R.string.security_setting);

		final Button button_save = (Button) dialogView.findViewById(R.id.menu);
		ViewGroup.LayoutParams lpp = button_save.getLayoutParams();
		lpp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lpp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		button_save.setLayoutParams(lpp);
		button_save.setText(R.string.save);
		button_save.setTextColor(getResources().getColor(R.color.purple));
		button_save.setBackgroundColor(Color.TRANSPARENT);
		button_save.setTextSize(16.0f);

		final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scroll_view);

		final GwCp gwcp = mCommHelper.getNode(GatewayId);
		GatewayState gatewayState = mCommHelper.gatewayStates.get(GatewayId);
		final Frame frame = new Frame();
		frame.parse(gwcp.packet.data, 0);

		RelativeLayout rllayout = (RelativeLayout) dialogView.findViewById(R.id.layout_hint_phone);
		RecyclerView rcyPhone = (RecyclerView) dialogView.findViewById(R.id.recyclerview_phone);

		// The save handler repeats this flagB test and reads the phone rows only when this list
		// was shown.
		if (frame.flagB != 1) {
			rcyPhone.setVisibility(View.VISIBLE);
			rllayout.setVisibility(View.VISIBLE);

			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
			rcyPhone.setLayoutManager(linearLayoutManager);
			PhoneAdapter adapter = new PhoneAdapter(activity, frame.blocks);
			rcyPhone.setAdapter(adapter);

		}


		AlarmPlanAdapter adapter = new AlarmPlanAdapter(activity, frame.entries);
		RecyclerView rcyPlan = (RecyclerView) dialogView.findViewById(R.id.recyclerview_alarm_disalarm);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		rcyPlan.setLayoutManager(linearLayoutManager);
		rcyPlan.setAdapter(adapter);

		// Twenty delay entries: 1 s, then 5, 10, and so on up to 95 s.
		final int len = 20;
		ArrayList<String> data = new ArrayList<>();
		data.add(0, "1" + getResources().getString(R.string.second));
		for (int i = 1; i < len; i++) {
			data.add(i, String.valueOf(i * 5) + getResources().getString(R.string.second));
		}
		final MaterialSpinner spinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_delay);
		spinner.setItems(data);
		// The spinner holds 1 s at index 0 and i*5 s at index i, so the stored delay maps back by
		// dividing by 5: 15 gives index 3, and a stored 1 gives index 0, the "1 second" entry.
		spinner.setSelectedIndex(frame.version / 5);

		final TextInputEditText disarmEdit = (TextInputEditText) dialogView.findViewById(R.id.edit_disarm);
		// Without status 1 the password row is hidden and the save handler leaves frame.counter
		// untouched.
		if (frame.status == 1) {
			disarmEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (disarmEdit.hasFocus()) {
						// While the password field has focus, each layout change scrolls down by
						// its bottom edge plus 100 dp.
						scrollView.scrollBy(0, bottom + ScreenUtils.dpToPx(100, DisplayExtActivity.this.getResources()));
					}
				}
			});

			disarmEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			disarmEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String editable = s.toString();
					// A value of zero is cleared entirely
					try {
						// Empty or non-numeric text makes the parse throw. That is caught, and the
						// text falls through to the digit filter. "0" and "000" are cleared, "007"
						// is kept.
						int total = Integer.valueOf(editable);
						if (total == 0){
							s.delete(0,editable.length());
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					String str = Pattern.compile("[^0-9]").matcher(editable).replaceAll("").trim();

					if (!str.equals(editable)) {
						s.replace(0, editable.length(), str);
					}

				}
			});

			// setInputType installs its own key listener in place of the digits-only one set
			// above, which is why the watcher strips non-digits itself.
			disarmEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			// Zero is left out so the field starts empty, as the watcher would clear it anyway.
			if (frame.counter != 0) {
				disarmEdit.setText("" + frame.counter);
			}
		} else {
			RelativeLayout dlayou = (RelativeLayout) dialogView.findViewById(R.id.layout_disarm);
			dlayou.setVisibility(View.GONE);
		}

		final MaterialSpinner vspinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_voice);
		if (frame.flagC == 0) {
			vspinner.setItems(new ArrayList<>(Arrays.asList(getResources().getString(R.string.enable), getResources().getString(R.string.disable))));
			// Items are enable then disable, so flagA 0 shows as enable.
			vspinner.setSelectedIndex(frame.flagA);
		} else {
			RelativeLayout flagAlayou = (RelativeLayout) dialogView.findViewById(R.id.layout_voice_off);
			flagAlayou.setVisibility(View.GONE);
		}

		/*********alarm out*************/

		FileLogger.log("DisplayExtActivity", "devlamp_8 ");

		final MaterialSpinner powerDCSpinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_power_dc_en);

		// The row is shown when flagE is 1 or the gateway is model 1001 at version 81 or more. The
		// save handler tests the same condition before reading this spinner, so the two must
		// change together.
		if ((frame.flagE != 1) && !((gwcp.version >= 81) && (gwcp.model == 1001))){
			RelativeLayout rl = (RelativeLayout) dialogView.findViewById(R.id.layout_power_dc_en);
			rl.setVisibility(View.GONE);
		} else {
			// Items are disable then enable, so the index is the flagF value and 0 disables.
			powerDCSpinner.setItems(new ArrayList<>(Arrays.asList(getResources().getString(R.string.disable), getResources().getString(R.string.enable))));
			powerDCSpinner.setSelectedIndex(frame.flagF);
		}

		ArrayList<String> alarmOutData = new ArrayList<>();
		AlarmOutNvCpList = new ArrayList<>();
		AlarmOutGwCpList = new ArrayList<>();
		int alarmIndex = 0;

		// Entry 0 stands for "no output"
		alarmOutData.add(alarmIndex, getString(R.string.empty));
		alarmIndex++;

		for (short i = 0; i < mCommHelper.gateways.size(); i++) {
			GatewayState gwTmpState = mCommHelper.gatewayStates.get(i);
			GwCp gwTmpGwCp = mCommHelper.getNode(i);
			FileLogger.log("DisplayExtActivity", "devlamp_8_1  gwcp:" + gwTmpGwCp + "  gwstatus:" + gwTmpState + "  pm:" + gwTmpState.permission + "  ver:" + gwcp.version);
			// A gateway's outputs are offered only if both it and the gateway being edited have
			// permission 0, and the edited one is at version 73 or more or has flagD above 0.
			if ((gwTmpState != null) && ((gwcp.version >= 73) || (frame.flagD > 0)) && (gwTmpState.permission == 0) && (gatewayState.permission == 0)) {
				FileLogger.log("DisplayExtActivity", "devlamp_8_1 " + i);
				AlarmOutGwCpList.add(gwTmpGwCp);
				for (short j = 0; j < mCommHelper.nvItems.size(); j++) {
					NvControlPoint nvtmp = mCommHelper.nvItems.get(j);
					FileLogger.log("DisplayExtActivity", "devlamp_8_2 " + j + "  " + nvtmp.deviceType + "  " + nvtmp.deviceType + (nvtmp.flags & 0x04l));
					// Only points of this gateway with flag bit 0x04 set and device type 1 are
					// listed. Label and list entry are added together so their positions stay one
					// apart.
					if ((nvtmp.gatewayId == gwTmpGwCp.id) && ((nvtmp.flags & 0x04l) > 0) && (nvtmp.deviceType == 1)) {
						FileLogger.log("DisplayExtActivity", "devlamp_8_3 " + j);
						// With more than two gateways the gateway name is prefixed, so outputs on
						// different gateways can be told apart.
						alarmOutData.add(alarmIndex, mCommHelper.gateways.size() > 2 ? String.format("%s . %s . %s",
								CommonUtils.getCharType(gwTmpGwCp.name), CommonUtils.getCharType(nvtmp.groupName), CommonUtils.getCharType(nvtmp.name)) :
								String.format("%s . %s", CommonUtils.getCharType(nvtmp.groupName), CommonUtils.getCharType(nvtmp.name)));
						AlarmOutNvCpList.add(nvtmp);
						alarmIndex++;
					}
				}
			}
		}

		// Preselect the output bound to each alarm slot; index 0 is the empty entry
		final MaterialSpinner AlarmOut0spinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_AlarmOut0);
		AlarmOut0spinner.setItems(alarmOutData);
		short alarmOutIndex = 0;
		for (alarmOutIndex = 0; alarmOutIndex < AlarmOutNvCpList.size(); alarmOutIndex++) {
			if ((AlarmOutNvCpList.get(alarmOutIndex).gatewayId == frame.records[0].gatewayId) &&
					(AlarmOutNvCpList.get(alarmOutIndex).address == frame.records[0].address)) {
				break;
			}
		}
		// Spinner entries sit one place after their AlarmOutNvCpList entry because entry 0 is the
		// empty one. An output not found in the list selects 0.
		AlarmOut0spinner.setSelectedIndex((alarmOutIndex < AlarmOutNvCpList.size()) ? alarmOutIndex + 1 : 0);

		final MaterialSpinner AlarmOut1spinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_AlarmOut1);
		AlarmOut1spinner.setItems(alarmOutData);
		for (alarmOutIndex = 0; alarmOutIndex < AlarmOutNvCpList.size(); alarmOutIndex++) {
			if ((AlarmOutNvCpList.get(alarmOutIndex).gatewayId == frame.records[1].gatewayId) &&
					(AlarmOutNvCpList.get(alarmOutIndex).address == frame.records[1].address)) {
				break;
			}
		}
		AlarmOut1spinner.setSelectedIndex((alarmOutIndex < AlarmOutNvCpList.size()) ? alarmOutIndex + 1 : 0);

		final MaterialSpinner AlarmOut2spinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_AlarmOut2);
		AlarmOut2spinner.setItems(alarmOutData);
		for (alarmOutIndex = 0; alarmOutIndex < AlarmOutNvCpList.size(); alarmOutIndex++) {
			if ((AlarmOutNvCpList.get(alarmOutIndex).gatewayId == frame.records[2].gatewayId) &&
					(AlarmOutNvCpList.get(alarmOutIndex).address == frame.records[2].address)) {
				break;
			}
		}
		AlarmOut2spinner.setSelectedIndex((alarmOutIndex < AlarmOutNvCpList.size()) ? alarmOutIndex + 1 : 0);

		final RecyclerView recyclerView = rcyPhone;
		final RecyclerView recyclerViewPlan = rcyPlan;
		button_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				GatewayState gateway = mCommHelper.getGatewayStateById(gwcp.id);
				// Permission is checked again by gateway id at save time. Only permission 0 may
				// write; otherwise a toast is shown and nothing is sent.
				if ((gateway == null) || gateway.permission != 0) {
					Toast.makeText(DisplayExtActivity.this, R.string.no_admin, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// With a disarm password in use, saving needs at least 6 characters, and the
				// watcher leaves only digits.
				if ((frame.status == 1) && (disarmEdit.getText().length() < 6)) {
					Toast.makeText(DisplayExtActivity.this, R.string.password_set_hint, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (frame.flagB != 1) {
					for (int i = 0; i < frame.blocks.length; i++) {
						// Each phone row is read in its own try, so a failing row leaves its block
						// as parsed and the rest are still saved.
						try {
							View view = recyclerView.getChildAt(i);
							PhoneAdapter.PhoneHolder phoneHolder = (PhoneAdapter.PhoneHolder) recyclerView.getChildViewHolder(view);
							String standNum = phoneHolder.number.getText().toString();
							String countryCode = phoneHolder.countryCode.getText().toString();
							String newNumDesc = null;
							byte[] newNum = null;
							if (getResources().getString(R.string.country_code).equals(countryCode)) {
								newNum = CommonUtils.stringToBytes(standNum);

							} else {
								// A country code other than the default string is stored as
								// code-number without the plus, e.g. "+44" and "12345" give
								// "44-12345". An empty number gives null and so a zeroed payload.
								newNumDesc = standNum.equals("") ? null : countryCode.replace("+", "") + "-" + standNum;
								newNum = newNumDesc == null ? null : CommonUtils.stringToBytes(newNumDesc);

							}
							// The payload is a fixed 16 bytes: longer numbers are cut at 16,
							// shorter ones padded with zeros.
							for (int j = 0; j < 16; j++) {
								if (newNum != null && j < newNum.length) {
									frame.blocks[i].payload[j] = (byte) (newNum[j]);
								} else {
									frame.blocks[i].payload[j] = (byte) 0;
								}
							}

							frame.blocks[i].header = phoneHolder.headerCheck.getCheckeState();
							frame.blocks[i].type = phoneHolder.typeCheck.getCheckeState();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				for (int i = 0; i < frame.entries.length; i++) {
					View view = recyclerViewPlan.getChildAt(i);
					AlarmPlanAdapter.PlanHolder planHolder = (AlarmPlanAdapter.PlanHolder) recyclerViewPlan.getChildViewHolder(view);
					byte topTime = (byte) planHolder.selectionSpinner.getSelectedIndex();
					// Selection index 0 is stored as -1.
					topTime = topTime == 0 ? -1 : topTime;
					frame.entries[i].selection = topTime;

					// Hours and minutes in milliseconds
					int tdist = ((byte) planHolder.hourSpinner.getSelectedIndex()) * 3600 * 1000 +
							((byte) planHolder.minuteSpinner.getSelectedIndex()) * 1 * 60 * 1000;
					// Hour 2 and minute 30 give 7,200,000 + 1,800,000 = 9,000,000 ms.
					frame.entries[i].time = tdist;
				}

				// Index times 5 gives the delay in seconds, at most 19*5 = 95, which fits in a
				// byte. Index 0 would give 0, so it is stored as 1 to match its "1 second" label.
				frame.version = (byte) (spinner.getSelectedIndex() * 5);
				frame.version = frame.version == 0 ? 1 : frame.version;

				try {
					if (frame.status == 1) {
						// A parse failure leaves frame.counter as it was.
						frame.counter = Integer.parseInt(disarmEdit.getText().toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (frame.flagC == 0) {
					frame.flagA = (byte) vspinner.getSelectedIndex();
				}

				if ((frame.flagE == 1) || ((gwcp.version >= 81) && (gwcp.model == 1001))) {
					frame.flagF = (byte) powerDCSpinner.getSelectedIndex();
				}

				// An alarm output already chosen for an earlier slot is cleared in later slots
				byte alarmOut0Ind = (byte) AlarmOut0spinner.getSelectedIndex();
				// Index 0 is stored as address and gatewayId -1. Any other index n maps to
				// AlarmOutNvCpList entry n - 1.
				if (alarmOut0Ind == 0) {
					frame.records[0].address = -1;
					frame.records[0].gatewayId = -1;
				} else {
					frame.records[0].address = AlarmOutNvCpList.get(alarmOut0Ind - 1).address;
					frame.records[0].gatewayId = AlarmOutNvCpList.get(alarmOut0Ind - 1).gatewayId;
				}

				// This holds the slot 1 index only when slot 1 really got an output, so slot 2 is
				// compared against what was kept. Left at 0, it matches only the empty entry,
				// which slot 2 clears anyway.
				byte alarmOut1Used = 0;
				byte alarmOut1Ind = (byte) AlarmOut1spinner.getSelectedIndex();
				if ((alarmOut1Ind == 0) || (alarmOut1Ind == alarmOut0Ind)) {
					frame.records[1].address = -1;
					frame.records[1].gatewayId = -1;
				} else {
					frame.records[1].address = AlarmOutNvCpList.get(alarmOut1Ind - 1).address;
					frame.records[1].gatewayId = AlarmOutNvCpList.get(alarmOut1Ind - 1).gatewayId;
					alarmOut1Used = alarmOut1Ind;
				}

				byte alarmOut2Ind = (byte) AlarmOut2spinner.getSelectedIndex();
				if ((alarmOut2Ind == 0) || (alarmOut2Ind == alarmOut0Ind) || (alarmOut2Ind == alarmOut1Used)) {
					frame.records[2].address = -1;
					frame.records[2].gatewayId = -1;
				} else {
					frame.records[2].address = AlarmOutNvCpList.get(alarmOut2Ind - 1).address;
					frame.records[2].gatewayId = AlarmOutNvCpList.get(alarmOut2Ind - 1).gatewayId;
				}

				// The edited frame is set on gwcp.copy(), kept in mTmpGwCp and sent with command
				// 8. The progress message follows the send call.
				mTmpGwCp = gwcp.copy();
				mTmpGwCp.packet.setFrame(frame);
				mCommHelper.sendPCommand((byte) 8, mTmpGwCp);

				ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");

			}
		});

		efulldialog.setContentView(dialogView);
		efulldialog.show();
		// After show(), the window is stretched to full width and height with no decor padding.
		Window dialogWindow = efulldialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams plp = dialogWindow.getAttributes();
		plp.width = WindowManager.LayoutParams.MATCH_PARENT;
		plp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(plp);
	}

	/**
	 * These lists are refilled on each call to showSecurityPropetyDialog. The save handler reads
	 * the fields, so it uses the lists of the latest call.
	 */
	private ArrayList<NvControlPoint> AlarmOutNvCpList;
	private ArrayList<GwCp> AlarmOutGwCpList;

	/**
	 * Shows a sensor's online, trigger, energy and tamper state from cellValue, with indexInfos
	 * listed below.
	 */
	public void showSensorStatesDialog(final Activity activity, final NvControlPoint nvControlPoint,
												 CellValue cellValue, final List<AvailableUserInfo> indexInfos) {
		int txtfinalid;
		final Dialog efulldialog = new Dialog(activity, R.style.CustomDialog);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.sensor_state_layout, null, false);
		RelativeLayout toolbarLayout = (RelativeLayout) dialogView.findViewById(R.id.tool_bar);
		toolbarLayout.setBackgroundColor(activity.getResources().getColor(R.color.toolbar));
		Button button_goback = (Button) dialogView.findViewById(R.id.goback);
		button_goback.setBackgroundResource(R.drawable.ic_chevron_left_black);
		button_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				efulldialog.dismiss();
			}
		});

		TextView tv_title = (TextView) dialogView.findViewById(android.support.v4.R.id.title);
		tv_title.setText(R.string.sensor_states);
		Button menuButton = (Button) dialogView.findViewById(R.id.menu);
		menuButton.setVisibility(View.INVISIBLE);

		TextView txtOnline = (TextView) dialogView.findViewById(R.id.txt_online);
		TextView txtTrigger = (TextView) dialogView.findViewById(R.id.txt_trigger);
		TextView txtEnergy = (TextView) dialogView.findViewById(R.id.txt_energy);
		TextView txtTamper = (TextView) dialogView.findViewById(R.id.txt_tamper);
		byte onlineState;
		String expressions = mCommHelper.getLinkedName(nvControlPoint.deviceType);
		// Sub type 6 maps to 1, sub type 4 to 0, anything else to 2
		if (nvControlPoint.subType == 6) {
			onlineState = 1;
		} else {
			onlineState = (byte) (nvControlPoint.subType == 4 ? 0 : 2);
		}
		List<ExpreItem> items = ExpressionParser.parseExpreList(expressions, cellValue.value, onlineState);
		if (items != null) {
			// With no cell value or a nonzero state, state 2 shows offline and anything else
			// invalid, and the detail fields are blanked.
			if ((cellValue == null) || (cellValue.state != 0)) {
				if ((cellValue != null) && (cellValue.state == 2)) {
					txtfinalid = R.string.offline;
				} else {
					txtfinalid = R.string.invalid;
				}

				txtOnline.setText(getResources().getString(txtfinalid));
				txtOnline.setTextColor(getResources().getColor(R.color.gray_light3));

				txtTrigger.setText("");
				txtEnergy.setText("");
				txtTamper.setText("");
			} else {
				txtOnline.setText(getResources().getString(R.string.online));
				txtOnline.setTextColor(getResources().getColor(R.color.green));
				// Details are filled only when at least 5 items were parsed: item 1 goes to
				// trigger, 3 to energy and 2 to tamper.
				if (items.size() >= 5) {
					ExpreItem item = items.get(1);
					txtTrigger.setText(item.text.equals("") ? getResources().getString(R.string.triggle_normal) : item.text);
					txtTrigger.setTextColor(item.state == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));

					item = items.get(3);
					txtEnergy.setText(item.text.equals("") ? getResources().getString(R.string.energy_normal) : item.text);
					txtEnergy.setTextColor(item.state == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));

					item = items.get(2);
					txtTamper.setText(item.text.equals("") ? getResources().getString(R.string.tamper_normal) : item.text);
					txtTamper.setTextColor(item.state == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));


					item = items.get(4);
					txtTamper.setText(item.text.equals("") ? getResources().getString(R.string.power_off) : item.text);
					txtTamper.setTextColor(item.state == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));
				}
			}
		}

		mIndexNameInfoAdapter = new IndexInfoAdapter(activity, indexInfos);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity,
				LinearLayoutManager.VERTICAL, false);
		RecyclerView recyclerview = (RecyclerView)dialogView.findViewById(R.id.recycler_view);
		recyclerview.setLayoutManager(linearLayoutManager);
		recyclerview.setItemAnimator(new DefaultItemAnimator());
		recyclerview.setAdapter(mIndexNameInfoAdapter);

		// An empty list still opens the dialog; the toast only reports that there is nothing to
		// show.
		if(indexInfos.size()==0){
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
		}

		efulldialog.setContentView(dialogView);
		efulldialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing and nulling on dismiss makes the next call build a fresh adapter.
				if(mIndexNameInfoAdapter!=null) {
					mIndexNameInfoAdapter.clear();
					mIndexNameInfoAdapter = null;
				}
			}
		});
		efulldialog.show();
		Window dialogWindow = efulldialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams plp = dialogWindow.getAttributes();
		plp.width = WindowManager.LayoutParams.MATCH_PARENT;
		plp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(plp);
	}
}
