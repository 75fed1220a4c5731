package com.calmelin.remotecontrol;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.packet.Frame;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddDeviceActivity extends  AppCompatActivity implements View.OnClickListener, DeviceResultListener, ButtonAdapter.ButtonItemClickListener, ButtonAdapter.ButtonItemLongClickListener {

    private static final boolean DEBUG = DebugFlags.debug;


    private CommHelper mCommHelper;
    private Button mButton_0;
    private Button mButton_1;
    private Button mButton_2;
    private ArrayList<GwCp> AlarmOutGwCpList;
    private ArrayList<NvControlPoint> AlarmOutNvCpList;
    private GwCp mTmpGwCp;
    private byte mPermission;

    /**
     * Puts a button's normal background back. msg.what selects button 0, 1 or 2, and any other
     * value does nothing.
     */
    class ButtonResetHandler extends Handler {
        public ButtonResetHandler(Looper looper) {
            super(looper);
        }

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
    /**
     * Builds and shows a full-screen dialog for the security settings of the node nodeId. The
     * dialog is filled from the node's stored block, and Save writes the edited values back and
     * sends them.
     */
    public void showSecurityPropetyDialog(final Activity activity, final short nodeId){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        View view = activity.getLayoutInflater().inflate(R.layout.security_property_layout, null, false);
        RelativeLayout rl_toolbar = (RelativeLayout) view.findViewById(R.id.tool_bar);
        rl_toolbar.setBackgroundColor(activity.getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = rl_toolbar.getLayoutParams();
        // The toolbar is made taller by the status bar height, since the dialog fills the whole
        // window.
        layoutParams.height = (int)getResources().getDimension(R.dimen.toolbar_hei)+ ScreenUtils.getStatusBarHeight(this);
        rl_toolbar.setLayoutParams(layoutParams);
        //返回按钮
        Button bt_goback = (Button) view.findViewById(R.id.goback);
        bt_goback.setBackgroundResource(R.drawable.ic_chevron_left_black);

        bt_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tv_title = (TextView) view.findViewById(R.id.title);
        tv_title.setText(R.string.security_setting);
        //保存按钮
        Button bt_save = (Button) view.findViewById(R.id.menu);
        ViewGroup.LayoutParams bt_layout = (ViewGroup.LayoutParams)bt_save.getLayoutParams();
        bt_layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        bt_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        bt_save.setLayoutParams(bt_layout);
        bt_save.setText(R.string.save);
        bt_save.setTextColor(getResources().getColor(R.color.purple));
        bt_save.setBackgroundColor(0x00000000);
        bt_save.setTextSize(16f);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        final GwCp mGwCp = mCommHelper.getNode(nodeId);
        final GatewayState gatewayState = mCommHelper.gatewayStates.get(nodeId);
        final Frame frame = new Frame();
        // Edits are made on this parsed frame and go into the gateway's block only when saving.
        frame.parse(mCommHelper.getNode(nodeId).nvBlock.raw, 0);
        final RecyclerView phoneList = (RecyclerView) view.findViewById(R.id.recyclerview_phone);
        RelativeLayout hintPhone = (RelativeLayout) view.findViewById(R.id.layout_hint_phone);
        // The phone list is shown only when flagB is not 1.
        if (frame.flagB != 1) {
            phoneList.setVisibility(View.VISIBLE);
            hintPhone.setVisibility(View.VISIBLE);
            PhoneAdapter phoneAdapter = new PhoneAdapter(activity, frame.blocks);
            LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            phoneList.setLayoutManager(manager);
            phoneList.setAdapter(phoneAdapter);
        }
        AlarmPlanAdapter alarmPlanAdapter = new AlarmPlanAdapter(activity, frame.entries);
        final RecyclerView alarmList = (RecyclerView) view.findViewById(R.id.recyclerview_alarm_disalarm);
        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        alarmList.setLayoutManager(manager);
        alarmList.setAdapter(alarmPlanAdapter);
        //初始化延时Spinner数据
        List<String> data_list = new ArrayList<String>();
        // Builds 20 delay entries. Entry 0 reads 1 second and entry i reads i*5 seconds, so they
        // run 1, 5, 10 ... 95.
        data_list.add(0, 1+ getResources().getString(R.string.second));
        for (int i = 1; i < 20; i++) {
            data_list.add(i, String.valueOf(i*5) + getResources().getString(R.string.second));
        }
        final MaterialSpinner delay_spinner = (MaterialSpinner) view.findViewById(R.id.spinner_delay);
        delay_spinner.setItems(data_list);
        // This reverses the save mapping: 1 gives index 0, 15 gives index 3, and 95 gives index
        // 19.
        delay_spinner.setSelectedIndex(frame.version / 5);
        final TextInputEditText edit_disarm = (TextInputEditText) view.findViewById(R.id.edit_disarm);
        // The disarm password row is shown only when status is 1, and saving checks the same
        // condition before reading it.
        if (frame.status != 1) {
            RelativeLayout disarm = (RelativeLayout) view.findViewById(R.id.layout_disarm);
            disarm.setVisibility(View.GONE);
        }else{
            edit_disarm.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,int oleft, int otop, int oright, int obottom) {
                    //判断键盘状态
                    if(edit_disarm.hasFocus()) {
                        // A layout change while the field has focus is taken as the keyboard
                        // opening. The view scrolls by the field's bottom plus 100dp to keep it in
                        // view.
                        scrollView.scrollBy(0, bottom+ScreenUtils.dpToPx(100,getResources()));
                    }
                }
            });
            edit_disarm.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            edit_disarm.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            String editStr = s.toString();
                            try {
                                int digit = Integer.valueOf(editStr);
                                // A value that parses to zero, such as "0" or "000", clears the
                                // field. An empty field throws and is ignored. "0123" parses to
                                // 123 and is kept.
                                if (digit == 0) {
                                    s.delete(0, editStr.length());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Strips any non-digit characters, so the field holds only digits even
                            // after the text input type set below.
                            String regEx = "[^0-9]";
                            Pattern p = Pattern.compile(regEx);
                            Matcher m = p.matcher(editStr);
                            String digitStr = m.replaceAll("").trim();
                            if (!digitStr.equals(editStr)) {
                                s.replace(0, editStr.length(), digitStr);
                            }
                        }
                    }

            );
            edit_disarm.setInputType(InputType.TYPE_CLASS_TEXT);
            // A stored counter of 0 leaves the field empty instead of showing "0".
            if (frame.counter != 0) {
                edit_disarm.setText("" + frame.counter);
            }
        }

        final MaterialSpinner voice_spinner = (MaterialSpinner) view.findViewById(R.id.spinner_voice);
        if (frame.flagC == 0) {
            // Index 0 means enable here, while on the power spinner below index 0 means disable.
            List<String> voice_data_list = new ArrayList<String>(Arrays.asList(getResources().getString(R.string.enable), getResources().getString(R.string.disable)));
            voice_spinner.setItems(voice_data_list);
            voice_spinner.setSelectedIndex(frame.flagA);
        } else {
            RelativeLayout voice_layout = (RelativeLayout) view.findViewById(R.id.layout_voice_off);
            voice_layout.setVisibility(View.GONE);
        }
        final MaterialSpinner power_dc_spinner = (MaterialSpinner) view.findViewById(R.id.spinner_power_dc_en);
        if (frame.flagE == 1
                || (mGwCp.version >= 81 && mGwCp.productType == 0x03E9)) {
            List<String> power_data_list = new ArrayList<String>(Arrays.asList(getResources().getString(R.string.disable), getResources().getString(R.string.enable)));
            power_dc_spinner.setItems(power_data_list);
            power_dc_spinner.setSelectedIndex(frame.flagF);
        } else {
            RelativeLayout power_layout = (RelativeLayout) view.findViewById(R.id.layout_power_dc_en);
            power_layout.setVisibility(View.GONE);
        }

        //报警继电器输出
        List<String> data_list_1 = new ArrayList<String>();
        AlarmOutNvCpList = new ArrayList<>();
        AlarmOutGwCpList = new ArrayList<>();
        int count_num = 1;

        // Entry 0 means no output, so each spinner position is one more than its index in
        // AlarmOutNvCpList. Every lookup below adds or subtracts 1 for this.
        data_list_1.add(0, getString(R.string.empty));

        for (short k = 0; k < mCommHelper.gateways.size(); ++k) {
            GatewayState mState = mCommHelper.gatewayStates.get(k);
            GwCp mGwCp_1 = mCommHelper.getNode(k);
            FileLogger.log("AddDeviceActivity", "lxjlamp_8_1  gwcp:" + mGwCp_1 + "  gwstatus:" + mState + "  pm:" + (mState != null ? String.valueOf(mState.powerMode) : "null") + "  ver:" + mGwCp.version);
            // A gateway's outputs are offered only if its state exists and both it and this
            // dialog's gateway have powerMode 0. The gateway's version must also be at least 80,
            // or flagD must be positive.
            if ((null != mState) && (((mGwCp.version >=80 || frame.flagD > 0))) &&
                    (mState.powerMode == 0x00) && (gatewayState.powerMode == 0x00 )){
                FileLogger.log("AddDeviceActivity", "lxjlamp_8_1 "+ k);
                AlarmOutGwCpList.add(mGwCp_1);
                for (short j = 0; j < mCommHelper.nvItems.size(); ++j) {
                    NvControlPoint mNvCp = mCommHelper.nvItems.get(j);
                    FileLogger.log("AddDeviceActivity", "lxjlamp_8_2 "+ j +"  "+mNvCp.kind +"  "+mNvCp.kind +(mNvCp.flags & 0x04));
                    // An output must belong to this gateway, have bit 0x04 set in flags, and be of
                    // kind 1.
                    if ((mNvCp.gwId == mGwCp_1.id) && (((mNvCp.flags & 0x04) > 0) && (mNvCp.kind == 1))) {
                        FileLogger.log("AddDeviceActivity", "lxjlamp_8_3 " + j);
                        // The gateway name is added as a prefix only when more than two gateways
                        // exist.
                        if (mCommHelper.gateways.size() > 2){
                            data_list_1.add(count_num, String.format("%s . %s . %s",
                                    CommonUtils.fromNullTerminated(mGwCp_1.nameBytes),
                                    CommonUtils.fromNullTerminated(mNvCp.nameA),
                                    CommonUtils.fromNullTerminated(mNvCp.nameB)));
                        }else{
                            data_list_1.add(count_num, String.format("%s . %s",
                                    CommonUtils.fromNullTerminated(mNvCp.nameA),
                                    CommonUtils.fromNullTerminated(mNvCp.nameB)));
                        }
                        AlarmOutNvCpList.add(mNvCp);
                        count_num++;
                    }
                }
            }
        }
        final MaterialSpinner alarmout_spinner_0 = (MaterialSpinner) view.findViewById(R.id.spinner_AlarmOut0);
        alarmout_spinner_0.setItems(data_list_1);
        // i is declared outside the loops because its value after each loop is the match position.
        short i = 0;
        for (i = 0; i < AlarmOutNvCpList.size(); ++i) {
            if (AlarmOutNvCpList.get(i).gwId == frame.records[0].value &&
                    AlarmOutNvCpList.get(i).nvId == frame.records[0].version) {

                break;
            }
        }
        // If the loop finds no match, i ends equal to the list size and the empty entry is
        // selected. Otherwise the matching output is selected, shifted by one.
        alarmout_spinner_0.setSelectedIndex(i < AlarmOutNvCpList.size() ? (i + 1) : 0);

        final MaterialSpinner alarmout_spinner_1 = (MaterialSpinner) view.findViewById(R.id.spinner_AlarmOut1);
        alarmout_spinner_1.setItems(data_list_1);
        for (i = 0; i < AlarmOutNvCpList.size(); ++i) {
            if (AlarmOutNvCpList.get(i).gwId == frame.records[1].value &&
                    AlarmOutNvCpList.get(i).nvId == frame.records[1].version) {
                break;
            }
        }
        alarmout_spinner_1.setSelectedIndex(i < AlarmOutNvCpList.size() ? (i + 1) : 0);

        final MaterialSpinner alarmout_spinner_2 = (MaterialSpinner) view.findViewById(R.id.spinner_AlarmOut2);
        alarmout_spinner_2.setItems(data_list_1);
        for (i = 0; i < AlarmOutNvCpList.size(); ++i) {
            if (AlarmOutNvCpList.get(i).gwId == frame.records[2].value &&
                    AlarmOutNvCpList.get(i).nvId == frame.records[2].version) {
                break;
            }
        }
        if (i < AlarmOutNvCpList.size()) {
            alarmout_spinner_2.setSelectedIndex(i+1);
        } else {
            alarmout_spinner_2.setSelectedIndex(0);
        }
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only permission value 0 may save. Any other value shows a toast and changes
                // nothing.
                if (mPermission != 0) {
                    Toast.makeText(AddDeviceActivity.this, R.string.no_admin, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (frame.status == 1) {
                    // When the disarm field is shown, saving requires at least 6 digits.
                    if (edit_disarm.getText().length() < 6) {
                        Toast.makeText(AddDeviceActivity.this, R.string.password_set_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // This uses the same condition as the one that showed the phone list, so blocks
                // are written only when they were editable.
                if (frame.flagB != 1) {
                    // Phone values are read back from the row views. Each row has its own catch,
                    // so an error in one row leaves that block unchanged and does not stop the
                    // others.
                    for (int i = 0; i < frame.blocks.length; ++i) {
                        try {
                            View childAt = phoneList.getChildAt(i);
                            PhoneAdapter.PhoneHolder childViewHolder = (PhoneAdapter.PhoneHolder) phoneList.getChildViewHolder(childAt);
                            String phone = childViewHolder.phoneInput.getText().toString();
                            String codenumber = childViewHolder.codeView.getText().toString();
                            final byte[] phoneData;
                            // If the code equals the default country code, the number is stored
                            // with no prefix. Otherwise it is stored as code-number without '+',
                            // so "+44" and "123" become "44-123". An empty number clears the slot.
                            if (getResources().getString(R.string.country_code).equals(codenumber)) {
                                phoneData = CommonUtils.stringToBytes(phone);
                                Log.d("AddDeviceActivity", "code_phone SaveB:  " + codenumber + "-" + phone);
                            } else if (!phone.equals("")) {
                                codenumber = codenumber.replace("+", "");
                                String codephone = codenumber + "-" + phone;
                                phoneData = CommonUtils.stringToBytes(codephone);
                                Log.d("AddDeviceActivity", "code_phone SaveA:  " + codenumber + "-" + phone);
                            } else {
                                phoneData = null;
                            }
                            // Always writes exactly 16 bytes. Shorter data is padded with zeros
                            // and longer data is cut at 16.
                            for (int j = 0; j < 16; ++j) {
                                if (null == phoneData || j >= phoneData.length) {
                                    frame.blocks[i].phoneBytes[j] = 0;
                                } else {
                                    frame.blocks[i].phoneBytes[j] = phoneData[j];
                                }
                            }
                            frame.blocks[i].callEnabled = childViewHolder.callCheck.getCheckeState();
                            frame.blocks[i].smsEnabled = childViewHolder.messageCheck.getCheckeState();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (int j = 0; j < frame.entries.length; ++j) {
                    View childAt = alarmList.getChildAt(j);
                    AlarmPlanAdapter.PlanHolder childViewHolder = (AlarmPlanAdapter.PlanHolder) alarmList.getChildViewHolder(childAt);
                    byte mode = (byte) childViewHolder.actionSpinner.getSelectedIndex();
                    // Action index 0 is stored as 0xff, and any other action is stored as its own
                    // index.
                    frame.entries[j].flag = mode == 0 ? (byte) 0xff : mode;
                    // Stores the plan time in milliseconds, with the hour index as hours and the
                    // minute index as minutes. For example, hour 2 and minute 30 give 2*3,600,000
                    // + 30*60,000 = 9,000,000.
                    int time = (byte) childViewHolder.hourSpinner.getSelectedIndex() * 60 * 60 * 1000 + (byte) childViewHolder.minuteSpinner.getSelectedIndex() * 1 * 60 * 1000;
                    frame.entries[j].value = time;
                }
                // Index 0 is labelled 1 second but gives 0 here, so it is turned into 1 and the
                // stored delay matches the label. Other indexes store index*5, so index 3 stores
                // 15.
                frame.version = (byte) (delay_spinner.getSelectedIndex() * 5);
                frame.version = frame.version == 0 ? 1 : frame.version;
                try {
                    if (frame.status == 1) {
                        String etPassword = edit_disarm.getText().toString(); //parse
                        frame.counter = Integer.parseInt(etPassword);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // flagA is read only when the voice spinner was populated, and this matches the
                // check when the dialog is built.
                if (frame.flagC == 0) {
                    frame.flagA = (byte) voice_spinner.getSelectedIndex();
                }
                // This repeats the condition that showed the power spinner, so flagF is written
                // only when its spinner was shown. The two conditions must be kept in step.
                if ((frame.flagE == 1)
                        || (mGwCp.version >= 81
                        && mGwCp.productType == 0x03E9) ) {
                    frame.flagF = (byte) power_dc_spinner.getSelectedIndex();
                }
                // Index 0 stores -1 in both record fields to mark the slot as unused.
                int AlarmOut_0 = (byte) alarmout_spinner_0.getSelectedIndex();
                if (AlarmOut_0 != 0) {
                    frame.records[0].version = AlarmOutNvCpList.get(AlarmOut_0 - 1).nvId;
                    frame.records[0].value = AlarmOutNvCpList.get(AlarmOut_0 - 1).gwId;
                } else {
                    frame.records[0].version = -1;
                    frame.records[0].value = -1;
                }
                int AlarmOut_1 = (byte) alarmout_spinner_1.getSelectedIndex();
                // A slot that repeats an earlier slot's output is cleared to -1 like an empty one,
                // so an output appears at most once across the three records.
                if (AlarmOut_1 == 0 || AlarmOut_1 == AlarmOut_0) {
                    frame.records[1].version = -1;
                    frame.records[1].value = -1;
                    AlarmOut_1 = 0;
                } else {
                    frame.records[1].version = AlarmOutNvCpList.get(AlarmOut_1 - 1).nvId;
                    frame.records[1].value = AlarmOutNvCpList.get(AlarmOut_1 - 1).gwId;
                }
                int AlarmOut_2 = (byte) alarmout_spinner_2.getSelectedIndex();
                if (AlarmOut_2 == 0 || AlarmOut_2 == AlarmOut_0 || AlarmOut_2 == AlarmOut_1) {
                    frame.records[2].version = -1;
                    frame.records[2].value = -1;
                } else {
                    frame.records[2].version = AlarmOutNvCpList.get(AlarmOut_2 - 1).nvId;
                    frame.records[2].value = AlarmOutNvCpList.get(AlarmOut_2 - 1).gwId;
                }
                if (DEBUG) {
                    for (int k = 0; k < frame.blocks.length; ++k) {
                        Log.d("AddDeviceActivity",
                                "PhoneNum:" + CommonUtils.fromNullTerminated(frame.blocks[k].phoneBytes) +
                                        ",CallEn:" + (int) frame.blocks[k].callEnabled +
                                        ",SmsEn:" + (int) frame.blocks[k].smsEnabled);
                    }
                    Log.d("AddDeviceActivity", "Delay:" + (int) frame.version +
                            ",Pass:******");
                }
                // Applies the edited frame to the gateway's block and sends it with command 0x08.
                // The progress dialog stays up after this call returns.
                mTmpGwCp = mCommHelper.gateways.get(nodeId).getGwCp();
                mTmpGwCp.nvBlock.applyFrame(frame);
                //保存数据
                mCommHelper.sendPCommand((byte) 0x08, mTmpGwCp);
                //显示dialog
                ProgressDialogHelper.getInstance(activity).showMessage("");
            }
        });
        dialog.setContentView(view);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setSoftInputMode(1024);
        View decor = dialogWindow.getDecorView();
        decor.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams2 = dialogWindow.getAttributes();
        layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialogWindow.setAttributes(layoutParams2);
    }
}
