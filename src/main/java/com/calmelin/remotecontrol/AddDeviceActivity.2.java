package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.parameters.DeviceLabels;
import com.calmelin.remotecontrol.infrared.InfraredUtils;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.spinner.SpinnerEditText;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener,
        DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener,
        ButtonItemAdapter.ButtonItemLongClickListener {
    private static final boolean DEBUG = DebugFlags.debug; //for debug
    private Dialog mAddDeviceDialog;
    private CommHelper mCommHelper;
    private int mGwId;
    private int mIndex;
    private RelativeLayout mLayoutName;
    private RelativeLayout mLayoutOpera;
    private NvCpBaseInfo mNvCpBaseInfo;
    private byte mOperaAddStatus;
    /**
     * Packed air-conditioner state, one field per bit range: bits 0-7 power (0 off, 1 on), 8-11
     * mode, 12-15 wind speed, 16-23 target temperature in °C, 24-27 up/down sweep and 28-31
     * left/right sweep. For other infrared keys it holds the key code from InfraredUtils.getCode
     * instead.
     */
    private long mTmpNvData;

    /**
     * Restores the normal background of button 0, 1 or 2, chosen by msg.what, on the given looper.
     * Other values do nothing. Any exception is printed and swallowed, so handling stops there.
     */
    class ButtonResetHandler extends Handler {
        public ButtonResetHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {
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
     * Fills the learn-code layout. Type 0 shows the air-conditioner presets, chosen by mIndex: 0
     * is off, 1 is on, 2 is cooling at 16°C, and anything higher edits the state already held in
     * mTmpNvData. Any other type shows the generic key picker. Both paths hand the final
     * mTmpNvData to addAbTypeToList and showInfraLearnCodeView.
     */
    private void loadInfraredButton(final View layout, final int type) {
        RelativeLayout layoutPreset = (RelativeLayout)layout.findViewById(R.id.layout_airconditioner);
        RelativeLayout layoutOther = (RelativeLayout)layout.findViewById(R.id.layout_infrared_other);
        if (type == 0) {
            layoutPreset.setVisibility(View.VISIBLE);
            layoutOther.setVisibility(View.GONE);
            if (mIndex == 0) {//close
                mTmpNvData = 0;
            } else if (mIndex == 1) {//open
                mTmpNvData = 1;
            } else if (mIndex == 2) {//refrigeration 16
                mTmpNvData = mTmpNvData & (~0xFFl);
                mTmpNvData = mTmpNvData | 0x1;//off, on: 0x00, 0x01

                mTmpNvData = mTmpNvData & (~0xf00l);
                mTmpNvData = mTmpNvData | (0x3 << 8); //working mode: 0x03

                mTmpNvData = mTmpNvData & (~0xff0000l);
                mTmpNvData = mTmpNvData | (0x10 << 16); //target temperature: 16°C

                mTmpNvData = mTmpNvData & (~0xf000l);
                mTmpNvData = mTmpNvData | (0x3 << 12); //wind speed: 0x3

                mTmpNvData = mTmpNvData & (~0xf000000l);
                mTmpNvData = mTmpNvData | (0x1 << 24); //up and down scan: 0x1

                mTmpNvData = mTmpNvData & (~0xf0000000l);
                mTmpNvData = mTmpNvData | (0x1 << 28); //left and right scan: 0x1
            }
            TextView btPower = (TextView)layout.findViewById(R.id.button_power);
            // The power button is never enabled on any path here, so its value comes only from the
            // preset or the stored state.
            btPower.setEnabled(false);
            if (mIndex == 0) {
                btPower.setText(R.string.close);
            } else if (mIndex <= 2) {
                btPower.setText(R.string.open);
            } else {
                byte index = (byte)(mTmpNvData & 0xFF);
                btPower.setText(index != 0 ? this.getResources().getString(R.string.open) :
                    this.getResources().getString(R.string.close));
            }
            btPower.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_power);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.close),
                        getResources().getString(R.string.open)));
                    final TextView tv = btPower;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            // ~0xFF is an int, but it is negative, so widening to long
                            // sign-extends it and only bits 0-7 are cleared. Picker position 0 is
                            // close and 1 is open, matching the power field values.
                            mTmpNvData = mTmpNvData & (~0xFF);
                            mTmpNvData = mTmpNvData | option1;
                            return true;
                        }
                    });
                }
            });

            final TextView btMode = (TextView)layout.findViewById(R.id.button_mode);
            final TextView btTemp = (TextView)layout.findViewById(R.id.button_temperature);
            // Presets 0 and 1 carry only power, so mode and the other fields show "--" and are
            // locked further down.
            if (mIndex <= 1) { //close or open
                btMode.setText("--");
            } else if (mIndex == 2) {
                btMode.setText(R.string.mode_refrigeration);
            } else {
                byte b = (byte)((mTmpNvData >> 8) & 0xf);
                String s = InfraredUtils.getModeName(getResources(), b);
                btMode.setText(s);
            }
            btMode.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_mode);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.mode_auto),
                        getResources().getString(R.string.mode_dehumidify),
                        getResources().getString(R.string.mode_heating),
                        getResources().getString(R.string.mode_refrigeration),
                        getResources().getString(R.string.mode_airsuply)));
                    final TextView tv = btMode;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xf00);
                            // The picker position is the mode value: auto 0, dehumidify 1, heating
                            // 2, cooling 3, air supply 4. So the cooling preset's 0x3 shows as
                            // cooling.
                            mTmpNvData = mTmpNvData | (option1 << 8);
                            // Auto mode carries no target temperature, so the field is zeroed and
                            // the button locked. Any other mode restarts the temperature at 16°C,
                            // so the field is never left at zero.
                            if (option1 == 0) { //auto
                                mTmpNvData = mTmpNvData & (~0xff0000l);
                                btTemp.setEnabled(false);
                                btTemp.setText("--");
                            } else {
                                btTemp.setEnabled(true);
                                mTmpNvData = mTmpNvData & (~0xff0000l);
                                mTmpNvData = mTmpNvData | (0x10 << 16);
                                btTemp.setText("16℃");
                            }

                            return true;
                        }
                    });
                }
            });

            if (mIndex > 1) {
                // Mode 0 is auto, which has no target temperature, so "--" is shown instead of the
                // temperature byte.
                byte modeIndex = (byte)((mTmpNvData >> 8) & 0xf);
                if(modeIndex != 0) {
                    byte b = (byte)((mTmpNvData >> 16) & 0xff);
                    if (mIndex != 2 && b < 30) {
                        b = (byte)(b + 1);
                        mTmpNvData = mTmpNvData & (~0xff0000l);
                        mTmpNvData = mTmpNvData | (b << 16);
                    }

                    btTemp.setText(b + "℃");
                } else {
                    btTemp.setText("--");
                }
            } else {
                btTemp.setText("--");
            }
            btTemp.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_temp);
                    final List<String> list = new ArrayList<>();
                    // The list runs from 16 to 30°C, so picker position n is written as n + 16;
                    // position 0 writes 0x10.
                    for (int i = 16; i < 31; i++) {
                        list.add(i + "℃");
                    }
                    final TextView tv = btTemp;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xff0000);
                            mTmpNvData = mTmpNvData | ((option1 + 16) << 16);
                            return true;
                        }
                    });
                }
            });

            TextView btAirSpeed = (TextView)layout.findViewById(R.id.button_airspeed);
            if (mIndex <= 1) { //close or open
                btAirSpeed.setText("--");
            } else {
                byte b = (byte)((mTmpNvData >> 12) & 0xf);
                String s = InfraredUtils.getWindSpeedName(getResources(), b);
                btAirSpeed.setText(s);
            }
            btAirSpeed.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_airspeed);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.wspeed_auto),
                        getResources().getString(R.string.wspeed_one),
                        getResources().getString(R.string.wspeed_two),
                        getResources().getString(R.string.wspeed_three)));
                    final TextView tv = btAirSpeed;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xf000);
                            // Picker positions match the wind speed values: auto is 0, then speeds
                            // one to three are 1 to 3. The cooling preset's 0x3 is speed three.
                            mTmpNvData = mTmpNvData | (option1 << 12);
                            return true;
                        }
                    });
                }
            });

            TextView btUdscan = (TextView)layout.findViewById(R.id.button_udscan);
            if (mIndex <= 1) { //close or open
                btUdscan.setText("--");
            } else {
                byte b = (byte)((mTmpNvData >> 24) & 0xf);
                btUdscan.setText(b != 0 ? this.getResources().getString(R.string.start) :
                    this.getResources().getString(R.string.stop));
            }
            btUdscan.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_udsweep);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.stop),
                        getResources().getString(R.string.start)));
                    final TextView tv = btUdscan;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            mTmpNvData = mTmpNvData & (~0xf000000);
                            // Stop is position 0 and start is position 1, matching the
                            // zero/non-zero test used when the sweep fields are displayed.
                            mTmpNvData = mTmpNvData | (option1 << 24);
                            return true;
                        }
                    });
                }
            });

            TextView btLrscan = (TextView)layout.findViewById(R.id.button_lrscan);
            if (mIndex <= 1) { //close or open
                btLrscan.setText("--");
            } else {
                byte b = (byte)((mTmpNvData >> 28) & 0xf);
                btLrscan.setText(b != 0 ? this.getResources().getString(R.string.start) :
                    this.getResources().getString(R.string.stop));
            }
            btLrscan.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_ac_lrsweep);
                    final List<String> list = new ArrayList<>(
                        Arrays.asList(getResources().getString(R.string.stop),
                        getResources().getString(R.string.start)));
                    final TextView tv = btLrscan;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            // This mask needs the L suffix. Unlike the other masks, ~0xf0000000 as
                            // an int is the positive 0x0FFFFFFF, which would also clear bits 32
                            // and up when widened. The value 1 << 28 still fits a positive int.
                            mTmpNvData = mTmpNvData & (~0xf0000000L);
                            mTmpNvData = mTmpNvData | (option1 << 28);
                            return true;
                        }
                    });
                }
            });

            // mTmpNvData is read when Next is pressed, not when the listeners are set, so it
            // includes every picker change made before that.
            Button buttonNext = (Button)layout.findViewById(R.id.button_ac_next);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (DEBUG) {
                        Log.d("AddDeviceActivity", "infrared custom:" + mIndex +",NvData:" + Long.toHexString(mTmpNvData));
                    }

                    addAbTypeToList(type, mTmpNvData);
                    StringBuilder label = new StringBuilder();
                    label.append(getResources().getString(R.string.infra_ac_curstate));
                    label.append(getResources().getString(R.string.power));
                    // Captions and values are separated by a space, except in Chinese locales.
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btPower.getText());
                    label.append(", ");
                    label.append(btMode.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.temperature));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btTemp.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.air_speed));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btAirSpeed.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.sweep_up_down));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btUdscan.getText());
                    label.append(", ");
                    label.append(getResources().getString(R.string.sweep_left_right));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btLrscan.getText());
                    showInfraLearnCodeView(layout, mTmpNvData, label.toString());
                }
            });

            // Presets 0 and 1 lock every editable field; higher presets unlock them all.
            if (mIndex <= 1) { //close or open
                btTemp.setEnabled(false);
                btMode.setEnabled(false);
                btAirSpeed.setEnabled(false);
                btUdscan.setEnabled(false);
                btLrscan.setEnabled(false);
            } else {
                btTemp.setEnabled(true);
                btMode.setEnabled(true);
                btAirSpeed.setEnabled(true);
                btUdscan.setEnabled(true);
                btLrscan.setEnabled(true);
            }
        } else {
            layoutPreset.setVisibility(View.GONE);
            layoutOther.setVisibility(View.VISIBLE);
            TextView btType = (TextView)layout.findViewById(R.id.button_bttype);
            btType.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String title = getResources().getString(R.string.select_infrared_button);
                    boolean zh = CommonUtils.getLanguage(AddDeviceActivity.this).equals("zh");
                    final List<String> list = InfraredUtils.getKeyNames(zh);
                    final TextView tv = btType;
                    showOptionsPicker(title, list, new com.bigkoo.pickerview.d.e(){
                        @Override
                        public boolean a(int option1, int option2, int option3, View v) {
                            tv.setText(list.get(option1));
                            // For other keys the stored value becomes the code of the chosen
                            // picker entry, replacing any air-conditioner state.
                            mTmpNvData = InfraredUtils.getCode(option1);
                            return true;
                        }
                    });
                }
            });
            Button buttonNext = (Button)layout.findViewById(R.id.button_other_next);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    addAbTypeToList(type, mTmpNvData);
                    StringBuilder label = new StringBuilder();
                    label.append(getResources().getString(R.string.infra_other_curstate));
                    label.append(getResources().getString(R.string.learn_button));
                    if (!CommonUtils.getLanguage(AddDeviceActivity.this).contains("zh")) {
                        label.append(" ");
                    }
                    label.append(btType.getText());
                    showInfraLearnCodeView(layout, mTmpNvData, label.toString());
                }
            });
            // Defaults to the code of the first key, so Next still sends a code without a pick.
            // The click handlers above read the field only when clicked.
            mTmpNvData = InfraredUtils.getCode(0);
        }
    }

    /**
     * Builds the full-screen dialog that names a new device and picks its room. Tapping the name
     * button writes the names into mNvCpBaseInfo and sends the add request to gateway mGwId.
     */
    private void showAddNormalAbDialog() {
        FileLogger.log("AddDeviceActivity", "showAddNormalAbDialog");
        mAddDeviceDialog = new Dialog(this, R.style.CustomDialog);
        View layoutNormal =
            getLayoutInflater().inflate(R.layout.add_normal_layout, null);
        RelativeLayout toolbar = (RelativeLayout)layoutNormal.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        // The toolbar grows by the status bar height because the dialog window is stretched to the
        // full screen below.
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) +
            (int)getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);
        Button back = (Button)layoutNormal.findViewById(R.id.goback);
        back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mAddDeviceDialog.dismiss();
            }
        });

        TextView title = (TextView)layoutNormal.findViewById(android.support.v4.R.id.title);
        title.setText(R.string.add_normal_device);
        Button buttonMenu = (Button)layoutNormal.findViewById(R.id.menu);
        buttonMenu.setVisibility(View.GONE);

        RelativeLayout layoutName = (RelativeLayout)layoutNormal.findViewById(R.id.layout_normal_name);
        mLayoutName = layoutName;
        RelativeLayout layoutOpera = (RelativeLayout)layoutNormal.findViewById(R.id.layout_normal_opera);
        mLayoutOpera = layoutOpera;
        final SpinnerEditText spinnerEditTextNv = (SpinnerEditText)layoutNormal.findViewById(R.id.spinner_nv);
        spinnerEditTextNv.setSelectedItemPosition(0);
        spinnerEditTextNv.setAlwaysShowAllItemList(true);
        List<String> listNv = DeviceLabels.deviceTypeNames(this, mNvCpBaseInfo.category, mNvCpBaseInfo.subCategory);
        spinnerEditTextNv.setList(listNv);

        final SpinnerEditText spinnerEditTextRoom = (SpinnerEditText)layoutNormal.findViewById(R.id.spinner_room);
        spinnerEditTextRoom.setSelectedItemPosition(0);
        spinnerEditTextRoom.setAlwaysShowAllItemList(true);
        List<String> listRoom = null;
        if ((mNvCpBaseInfo.flags & 0x200L) != 0L) {
            // the gateway fixes the room, so only its own room is offered
            NvControlPoint credentials = mCommHelper.getControlPoint(mGwId);
            // Offers exactly one room: the gateway's stored room name up to its first zero byte.
            // The spinner is then locked.
            listRoom = new ArrayList<>(Arrays.asList(CommonUtils.fromNullTerminated(
                credentials.roomName)));
            spinnerEditTextRoom.setEnabled(false);
        } else {
            listRoom = DeviceLabels.roomNames(this);
        }
        spinnerEditTextRoom.setList(listRoom);

        // Type 26 gets bits 32, 40 and 48 set in flags. These values exceed the int range, hence
        // the L literals. This happens when the dialog opens, before any name is sent.
        if(mNvCpBaseInfo.type==26){
            mNvCpBaseInfo.flags |= 0x100000000L;
            mNvCpBaseInfo.flags|=0x10000000000L;
            mNvCpBaseInfo.flags|=0x1000000000000L;
            Log.d("AddDeviceActivity","dev _1");

        }
        Button buttonName = (Button)layoutNormal.findViewById(R.id.button_name);
        buttonName.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String sNvTitle = spinnerEditTextNv.getText().toString();
                String sRoomTitle = spinnerEditTextRoom.getText().toString();
                // Each 20-byte field is zeroed before copying, so a shorter new name leaves no
                // tail of an older one. Name and label both take the device-type text.
                CommonUtils.fillBytes((byte)0, mNvCpBaseInfo.nvName, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.nvName, CommonUtils.stringToBytes(sNvTitle), 20);
                CommonUtils.fillBytes((byte)0, mNvCpBaseInfo.nvLabel, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.nvLabel, CommonUtils.stringToBytes(sNvTitle), 20);
                CommonUtils.fillBytes((byte)0, mNvCpBaseInfo.roomName, 20);
                CommonUtils.copyBytesPadded(mNvCpBaseInfo.roomName, CommonUtils.stringToBytes(sRoomTitle), 20);
                // Set before the request goes out, so the status is already in place when a result
                // arrives.
                mOperaAddStatus = 2;
                mCommHelper.sendAddRequest(mGwId);
                // An empty message shows a progress indicator without text while the request is
                // pending.
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
            }
        });

        mAddDeviceDialog.setContentView(layoutNormal);
        mAddDeviceDialog.show();
        // The window attributes are changed after show(). Width and height are set to match the
        // parent, so the dialog covers the whole screen with no decor padding.
        Window win = mAddDeviceDialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp2 = win.getAttributes();
        lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp2.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp2);
    }

}
