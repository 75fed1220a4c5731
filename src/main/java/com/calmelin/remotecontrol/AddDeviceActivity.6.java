package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.LogUtils;
import com.calmelin.widget.checkbox.CheckBox;
import com.calmelin.widget.layout.RippleIntroView;
import com.quanma.smarthome.R;

import java.util.ArrayList;

/**
 * Screen for adding devices. The RF custom-code dialog below is driven by mOperaAddStatus, which
 * the Next button reads and sometimes advances.
 */
public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener,
        DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener,
        ButtonItemAdapter.ButtonItemLongClickListener {
    private int mGwId;
    private CommHelper mCommHelper;

    private ArrayList<SessionHeader> mSelectAbTypeList;
    private int mIndex;
    private Dialog mDeviceTypeDialog;

    private byte mOperaAddStatus;

    private NvControlPoint mTmpNvCp;
    private ExtendedPacket mTmpNvPara;
    private NvCpBaseInfo mNvCpBaseInfo;

    private Dialog mCharSortDialog;

    // Restores the normal background of result button 0, 1 or 2 given by msg.what
    class ButtonResetHandler extends Handler {
        public ButtonResetHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what values 0, 1 and 2 are handled; any other value does nothing, and
            // exceptions are printed rather than thrown.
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
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and shows a full-screen dialog whose Next button acts according to mOperaAddStatus.
     * Status 1 or 2 requests adding the device, and 3 generates parameter content. Status 6 shows
     * step two and moves to 11, and 11 clears the data and closes every dialog. Status 9 sends the
     * control point; any other value does nothing.
     */
    private void showRfCustomCodeDialog(ArrayList<SessionHeader> typeList){
        LogUtils.log("AddDeviceActivity","showRfCustomCodeDialog");
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.add_rfcustom_layout,null);

        RelativeLayout rl=(RelativeLayout)v.findViewById(R.id.tool_bar);
        rl.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
        // The toolbar height includes the status bar so that it reaches under it. For example, a
        // 24 px status bar plus a 56 px toolbar_hei gives 80 px.
        layoutParams.height = ScreenUtils.getStatusBarHeight((Context)this)+(int)getResources().getDimension(R.dimen.toolbar_hei);
        rl.setLayoutParams(layoutParams);

        Button bt1=(Button)v.findViewById(R.id.goback);
        bt1.setBackgroundResource(R.drawable.ic_chevron_left_black);
        bt1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView)v.findViewById(android.support.v4.R.id.title)).setText(R.string.add_rf_device);
        ((Button)v.findViewById(R.id.menu)).setVisibility(View.GONE);

        // The rename view is hidden only in states 3 and 6.
        showRenameView(v,mOperaAddStatus!=3&&mOperaAddStatus!=6,true);

        int customTitleId=0;
        int imgId=0;
        // Device types 16 and 14 get their own step-one image and tip; only type 16 also shows the
        // one-hour learning note.
        switch (mNvCpBaseInfo.deviceType){
            case 16://for jp switch
                imgId=R.drawable.custom_jp_switch_step1;
                customTitleId=R.string.custom_jpswitch_tip1;
                TextView tv_note=(TextView)v.findViewById(R.id.text_hint_ext);
                tv_note.setVisibility(View.VISIBLE);
                tv_note.setText(getResources().getString(R.string.note)+
                        getResources().getString(R.string.learncode_in_onehour));
                break;
            case 14://for jp warn
                imgId=R.drawable.custom_jp_warn_step1;
                customTitleId=R.string.custom_jpwarn_tip1;
                break;
            default:
                imgId=R.drawable.custom_switch_step1;
                customTitleId=R.string.custom_switch_tip1;
                break;
        }

        final CheckBox cb=(CheckBox)v.findViewById(R.id.check_box);
        final Button bn=(Button)v.findViewById(R.id.button_next);
        TextView hint=(TextView)v.findViewById(R.id.text_opera_hint);
        if(customTitleId!=0) {
            hint.setText("1." + getResources().getString(customTitleId));
        }else{
            hint.setText("1.");
        }
        ImageView iv=(ImageView)v.findViewById(R.id.opera_tip);
        RequestOptions options = new RequestOptions()
                .e().a(android.R.drawable.stat_notify_error)
                .g().priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.e);
        Glide.with(this).load(Integer.valueOf(imgId)).apply(options).into(iv);
        // Next stays disabled until the check box reports status 1.
        bn.setEnabled(false);
        // The label is "next" for code types 4 and 5 or learn-type flags, because those need a
        // further step; every other type finishes here. The same test is used in state 3 below.
        bn.setText((mNvCpBaseInfo.codeType!=5&&
                mNvCpBaseInfo.codeType!=4 &&
                !FrameCodes.isLearnType(mNvCpBaseInfo.flags))?R.string.finish:R.string.next);
        bn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                LogUtils.log("AddDeviceActivity", "Next click,mOperaAddStatus:" + mOperaAddStatus);
                if (mOperaAddStatus == 1 ||
                        mOperaAddStatus == 2) {
                    mCommHelper.requestAddDevice(mGwId);
                } else if (mOperaAddStatus == 6) {
                    LogUtils.log("AddDeviceActivity", "Finish Add, CurIndex:" + mIndex + ",Size:" + mSelectAbTypeList.size());
                    // Any device type other than 14 falls back to the jp switch step-two image and
                    // tip.
                    int imgId=R.drawable.custom_jp_switch_step2;
                    int customTitleId_q=R.string.custom_jpswitch_tip2;
                    if (mNvCpBaseInfo.deviceType == 14) {//for jp warn
                        imgId=R.drawable.custom_jp_warn_step2;
                        customTitleId_q=R.string.custom_jpwarn_tip2;
                    }
                    if(customTitleId_q!=0){
                        hint.setText(customTitleId_q);
                    }
                    RequestOptions options = new RequestOptions()
                            .e().a(android.R.drawable.stat_notify_error)
                            .g().priority(Priority.HIGH)
                            .diskCacheStrategy(DiskCacheStrategy.e);
                    Glide.with(AddDeviceActivity.this).load(Integer.valueOf(imgId)).apply(options).into(iv);

                    final RippleIntroView rippleIntroView=(RippleIntroView)(v.findViewById(R.id.layout_custom_ripple));
                    rippleIntroView.setVisibility(View.VISIBLE);
                    cb.setVisibility(View.INVISIBLE);
                    Button button = (Button)v.findViewById(R.id.button_custom_ripple);
                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // Each press resends the custom code, using mTmpNvPara as it stands at
                            // the moment of the press.
                            mCommHelper.sendCustomCode(mGwId, mTmpNvPara.paraId, mTmpNvPara.paraData);
                        }
                    });
                    // From now on the next press of Next finishes and closes the dialogs.
                    mOperaAddStatus=11;
                    bn.setText(R.string.finish);
                    return;
                } else if (mOperaAddStatus == 11) {
                    // Data is cleared before the dialogs are dismissed. The type and sort dialogs
                    // may never have been created, hence the null checks.
                    clearData();
                    dialog.dismiss();
                    if(mCharSortDialog!=null){
                        mCharSortDialog.dismiss();
                    }
                    if(mDeviceTypeDialog!=null){
                        mDeviceTypeDialog.dismiss();
                    }
                    return;
                } else if (mOperaAddStatus == 3) {
                    int codeType=0;
                    long data=0;
                    // Learn-type codes send codeType 1 with data 0. Other codes send the nvData of
                    // the selected entry at mIndex, so mIndex must be valid in mSelectAbTypeList.
                    if(mNvCpBaseInfo.codeType==5||
                            mNvCpBaseInfo.codeType==4 ||
                            FrameCodes.isLearnType(mNvCpBaseInfo.flags)){
                        codeType=1;
                    }else {
                        data = mSelectAbTypeList.get(mIndex).nvData;
                    }
                    LogUtils.log("AddDeviceActivity", "GeneraParaContent, GwId:" + mNvCpBaseInfo.gwId + ",NvId:" + mNvCpBaseInfo.nvId +
                            ",CdType:"+codeType+",NvData:" + data + ",CodeType:" + mNvCpBaseInfo.codeType);
                    mCommHelper.generateParaContent(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) codeType,
                            data, mNvCpBaseInfo.codeType);
                } else {
                    if (mOperaAddStatus == 9) {
                        short nvdata = mCommHelper.getNvData(mNvCpBaseInfo.cpId, mNvCpBaseInfo.deviceType);
                        // A value of -1 means no data could be found. The user is told, and the
                        // state is left unchanged so that Next can be retried.
                        if (nvdata == -1) {
                            LogUtils.log("AddDeviceActivity", "error_data_3");
                            Toast.makeText(AddDeviceActivity.this, R.string.error_data, Toast.LENGTH_LONG).show();
                            return;
                        }
                        mTmpNvCp = mCommHelper.createNvCp(mNvCpBaseInfo, (byte) 0, mSelectAbTypeList);
                        // Flag bit 0x40 selects command 7 instead of 1 for sending the control
                        // point.
                        if (((mNvCpBaseInfo.flags & 0x40L)==0)) {
                            mCommHelper.sendNvCp((byte)1, nvdata, mTmpNvCp);
                        }else if((mNvCpBaseInfo.flags & 0x40L)!=0){
                            mCommHelper.sendNvCp((byte)7, nvdata, mTmpNvCp);
                        }
                    }
                    return;
                }
                // The loading dialog is reached only from states 1, 2 and 3; every other branch
                // returns first.
                com.calmelin.widget.dialog.LoadingDialog.getInstance(AddDeviceActivity.this).show("");
            }
        });
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CheckBox checkBox, byte check_status) {
                if(check_status==1){
                    bn.setEnabled(true);
                }else{
                    bn.setEnabled(false);
                }
            }
        });

        dialog.setContentView(v);
        dialog.show();
        // The window attributes are changed after show() so that the dialog fills the screen with
        // no decor padding.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度
        window.setAttributes(lp);
    }

}
