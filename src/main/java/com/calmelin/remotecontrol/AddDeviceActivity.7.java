package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.layout.RippleIntroView;
import com.quanma.smarthome.R;

import java.util.ArrayList;

/**
 * Screen for adding a device, including a full-screen dialog for learning RF codes. The dialog's
 * listeners read and update mOperaAddStatus, mIndex and the mButton_/mLayout_ fields, so all of it
 * runs on the main thread.
 */
public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener, DeviceResultListener,
        ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener {
    private RippleIntroView mLayout_0, mLayout_1, mLayout_2, mLayout_3;
    private Button mButton_0, mButton_1, mButton_2, mButton_3;
    private Dialog mCharSortDialog;
    private Dialog mDeviceTypeDialog;
    // 最后一次添加操作的存储字段
    private byte mOperaAddStatus;
    private CommHelper mCommHelper;
    private NvCpBaseInfo mNvCpBaseInfo;
    // 得到的选择的码表 添加的位置、相关数据大小、AB类码数据
    private int mIndex;
    /**
     * Only its size is read here. One entry turns the next button into a finish button.
     */
    private ArrayList<SessionHeader> mSelectAbTypeList;

    // 恢复学码按钮的背景
    class LearnButtonHandler extends Handler {
        public LearnButtonHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The button fields are assigned only when their row is built. Posting a message for a
            // row that was never built throws a NullPointerException, which is caught and printed
            // here.
            try {
                Button button;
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

    /**
     * Builds and shows the learn dialog with up to four learn rows, one per header. Rows 1 to 3
     * appear only when machineType is neither 4 nor 5, bit 10 of funcFlag is clear, and enough
     * headers exist.
     */
    private void showRfLearnCodeDialog(final ArrayList<SessionHeader> headers)
    {
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog");
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);//dialog 风格全屏
        View view = getLayoutInflater().inflate(R.layout.add_rflearn_layout, null);
        //获取当前布局下的基本控件
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.tool_bar);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.toolbar));// 设置颜色
        ViewGroup.LayoutParams layoutParams_parent = relativeLayout.getLayoutParams();
        // The toolbar extends under the status bar. For example, a 72 px status bar plus a
        // toolbar_hei of 168 px gives 240 px; the float dimension is truncated by the cast.
        layoutParams_parent.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        relativeLayout.setLayoutParams(layoutParams_parent);

        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_1");
        Button menuGoBack = (Button) view.findViewById(R.id.goback);
        menuGoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        menuGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long nv_data = 0;
                short nv_data2 = 0, ext_data = -1;
                // 正在添加
                if (mOperaAddStatus != 0) {
                    if (FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                        nv_data = 0;
                        nv_data2 = 1;
                    } else {
                        // An unset index falls back to row 0. If there are no headers, or too few
                        // for mIndex, nv_data stays 0.
                        if (mIndex == -1) {
                            mIndex = 0;
                        }
                        if (headers.size() > mIndex) {
                            nv_data = headers.get(mIndex).versionB;
                        }
                        nv_data2 = 0;
                    }
                    mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, ext_data);
                }
                // The dialog closes whether or not a frame was sent.
                dialog.dismiss();
            }
        });
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_2");
        TextView titleName = (TextView) view.findViewById(android.support.v4.R.id.title);
        titleName.setText(R.string.add_rf_device);
        Button renameString = (Button) view.findViewById(R.id.menu);
        renameString.setVisibility(View.GONE);
        // Status 3 passes false as the first argument; every other status passes true.
        if (mOperaAddStatus == 3) {
            showRenameView(view, false, true);
        } else {
            showRenameView(view, true, true);
        }
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_3");
        TextView textHint = (TextView) view.findViewById(R.id.text_opera_hint);
        ImageView imageView = (ImageView) view.findViewById(R.id.opera_tip);
        // These defaults hold for device types 7 and 8 and for any case that only changes the
        // icon.
        int iconRes = R.drawable.learn_switch, hintStrRes = R.string.learn_infrabody_tip;
        switch (mNvCpBaseInfo.devType) {
            case 6:
                iconRes = R.drawable.learn_door_wind;
                hintStrRes = R.string.learn_sensorwind_tip;
                break;
            case 7:
                iconRes = R.drawable.learn_infra_body;
                break;
            case 8:
                iconRes = R.drawable.learn_infra_fence;
                break;
            case 10:
                iconRes = R.drawable.learn_sensor_gas;
                hintStrRes = R.string.learn_sensorgas_tip;
                break;
            case 11:
                iconRes = R.drawable.learn_sensor_smoke;
                hintStrRes = R.string.learn_sensorsmoke_tip;
                break;
            case 12:
                iconRes = R.drawable.learn_sensor_water;
                hintStrRes = R.string.learn_sensorwater_tip;
                break;
            case 15:
                iconRes = R.drawable.learn_remoter_step1;
                hintStrRes = R.string.learn_remote_tip;
                break;
            case 32:
                iconRes = R.drawable.rf4_key_hint;
                hintStrRes = R.string.learn_remote_tip;
                break;
            case 33:
                iconRes = R.drawable.learn_sos;
                hintStrRes = R.string.learn_sensorgas_tip;
                break;
            case 17:
            case 18:
            case 19:
                hintStrRes = R.string.learn_slbidir_hint;
                TextView tvPromptExt = (TextView) view.findViewById(R.id.text_hint_ext);
                tvPromptExt.setVisibility(View.VISIBLE);
                // The note is built by joining two strings, with no separator added.
                tvPromptExt.setText(getResources().getString(R.string.note) + getResources().getString(R.string.learncode_in_onehour));
                break;
            // The extra hint view is made visible, but its text is left as the layout supplies it.
            default:
                hintStrRes = R.string.learn_remote_tip;
                TextView text_hint = (TextView) view.findViewById(R.id.text_hint_ext);
                text_hint.setVisibility(View.VISIBLE);
                break;
        }
        // Steps are numbered in the order the user performs them: "1." learn (below), then "2."
        // the device-specific hint.
        textHint.setText(hintStrRes != 0 ? "2." + getResources().getString(hintStrRes) : "");
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_4");
        RequestOptions requestOptions = new RequestOptions()
                .e()
                .a(android.R.drawable.stat_notify_error)
                .g()
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.e);
        Glide.with(this)
                .load(iconRes)
                .apply(requestOptions)
                .into(imageView);
        TextView textLearn = (TextView) view.findViewById(R.id.text_learn);
        textLearn.setText("1." + getResources().getString(R.string.click_to_learn));
        mLayout_0 = (RippleIntroView) view.findViewById(R.id.layout_learn_0);
        mLayout_1 = (RippleIntroView) view.findViewById(R.id.layout_learn_1);
        mLayout_2 = (RippleIntroView) view.findViewById(R.id.layout_learn_2);
        mLayout_3 = (RippleIntroView) view.findViewById(R.id.layout_learn_3);
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_5");
        // Row 0 exists whenever rows exist at all. Without these flags, at least one header is
        // needed, because headers.get(0) is read for its label.
        if (5 == mNvCpBaseInfo.machineType
                || 4 == mNvCpBaseInfo.machineType
                || FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)
                || headers.size() >= 1) {
            if (mOperaAddStatus == 5) {
                mLayout_0.startAnimation();
            } else {
                mLayout_0.stopAnimation();
            }
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6");
            mButton_0 = (Button) view.findViewById(R.id.button_learn_0);
            String str1 = CommonUtils.fromNullTerminated(headers.get(0).digestOne);
            mButton_0.setText(getResources().getString(R.string.learn_some_code, str1));
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_1");
            // With a single header, or under these flags, the row gets the generic learn label
            // instead of the header's digest.
            if (5 == mNvCpBaseInfo.machineType
                    || 4 == mNvCpBaseInfo.machineType
                    || FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)
                    || headers.size() == 1) {
                mButton_0.setText(R.string.learn_code);
            }
            mButton_0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    short nv_data2;
                    long nv_data;
                    // With bit 10 set, every learn button sends the same 0/1 pair, and mIndex is
                    // left unchanged.
                    if (FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                        nv_data = 0;
                        nv_data2 = 1;
                    } else {
                        mIndex = 0;
                        nv_data = headers.get(mIndex).versionB;
                        nv_data2 = 0;
                    }
                    FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_0   nv_data = " + nv_data);
                    // While this row's ripple is animating, a click sends -1, the same value the
                    // back paths send. Otherwise it sends the device's machineType.
                    if (mLayout_0.isAnimation) {
                        mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, (short) -1);
                    } else {
                        mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, mNvCpBaseInfo.machineType);
                    }
                }
            });
            // These conditions mirror the row-0 test, minus the single-header case. They decide
            // whether rows 1 and up are built; unbuilt rows are hidden.
            if (5 != mNvCpBaseInfo.machineType
                    && 4 != mNvCpBaseInfo.machineType
                    && !FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)
                    && headers.size() >= 2) {
                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_7");
                mLayout_1.stopAnimation();
                // Buttons 1 to 3 stay null unless their row is built. Code that touches them later
                // checks for null first.
                mButton_1 = (Button) view.findViewById(R.id.button_learn_1);
                String str2 = CommonUtils.fromNullTerminated(headers.get(1).digestOne);
                mButton_1.setText(getResources().getString(R.string.learn_some_code, str2));
                mButton_1.setClickable(false);
                mButton_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        short nv_data2;
                        long nv_data;
                        if (FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                            nv_data = 0;
                            nv_data2 = 1;
                        } else {
                            mIndex = 1;
                            nv_data = headers.get(mIndex).versionB;
                            nv_data2 = 0;
                        }
                        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_1   nv_data = " + nv_data);
                        if (mLayout_1.isAnimation) {
                            mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, (short) -1);
                        } else {
                            mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, mNvCpBaseInfo.machineType);
                        }
                    }
                });
                if (headers.size() >= 3) {
                    FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_8");
                    mLayout_2.stopAnimation();
                    mButton_2 = (Button) view.findViewById(R.id.button_learn_2);
                    String str3 = CommonUtils.fromNullTerminated(headers.get(2).digestOne);
                    mButton_2.setText(getResources().getString(R.string.learn_some_code, str3));
                    mButton_2.setClickable(false);
                    mButton_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            short nv_data2;
                            long nv_data;
                            if (FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                                nv_data = 0;
                                nv_data2 = 1;
                            } else {
                                mIndex = 2;
                                nv_data = headers.get(mIndex).versionB;
                                nv_data2 = 0;
                            }
                            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_2   nv_data = " + nv_data);
                            if (mLayout_2.isAnimation) {
                                mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, (short) -1);
                            } else {
                                mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, mNvCpBaseInfo.machineType);
                            }
                        }
                    });
                    if (headers.size() >= 4) {
                        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_9");
                        mLayout_3.stopAnimation();
                        mButton_3 = (Button) view.findViewById(R.id.button_learn_3);
                        String str4 = CommonUtils.fromNullTerminated(headers.get(3).digestOne);
                        mButton_3.setText(getResources().getString(R.string.learn_some_code, str4));
                        mButton_3.setClickable(false);
                        mButton_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                short nv_data2;
                                long nv_data;
                                if (FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                                    nv_data = 0;
                                    nv_data2 = 1;
                                } else {
                                    mIndex = 3;
                                    nv_data = headers.get(mIndex).versionB;
                                    nv_data2 = 0;
                                }
                                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_3   nv_data = " + nv_data);
                                if (mLayout_3.isAnimation) {
                                    mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, (short) -1);
                                } else {
                                    mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, mNvCpBaseInfo.machineType);
                                }
                            }
                        });
                    } else {
                        mLayout_3.setVisibility(View.GONE);
                    }
                } else {
                    mLayout_2.setVisibility(View.GONE);
                    mLayout_3.setVisibility(View.GONE);
                }
            } else {
                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_5");
                mLayout_1.setVisibility(View.GONE);
                mLayout_2.setVisibility(View.GONE);
                mLayout_3.setVisibility(View.GONE);
                FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_6");
            }
        } else {
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_7");
            mLayout_0.setVisibility(View.GONE);
            mLayout_1.setVisibility(View.GONE);
            mLayout_2.setVisibility(View.GONE);
            mLayout_3.setVisibility(View.GONE);
            FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_8");
        }
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_6_9");
        final Button buttonTemp = (Button) view.findViewById(R.id.button_next);
        // Finish replaces the next label when only one AB-type entry was selected, or when bit 10
        // is set.
        if(mSelectAbTypeList.size() == 1){
            buttonTemp.setText(R.string.finish);
        } else if(mNvCpBaseInfo != null && FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
            buttonTemp.setText(R.string.finish);
        }
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_10");
        buttonTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileLogger.log("AddDeviceActivity", "Next click,mOperaAddStatus:" + mOperaAddStatus);
                // Status 7 ends the add flow from this dialog.
                if (7 == mOperaAddStatus) {
                    mIndex = headers.size();
                    if (mIndex < headers.size()) {
                        if (!FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                            long nv_data;
                            short nv_data2;
                            if (headers.size() == 2) {
                                if(mButton_0 != null)  mButton_0.setClickable(true);
                                if(mButton_1 != null) mButton_1.setClickable(false);
                                if(mLayout_1 != null) mLayout_1.stopAnimation();
                                if (!FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                                    nv_data = headers.get(mIndex).versionB;
                                    nv_data2 = 0;
                                } else {
                                    nv_data = 0;
                                    nv_data2 = 1;
                                }
                            } else if (headers.size() == 3) {
                                if (mIndex == 1) {
                                    if(mButton_0 != null) mButton_0.setClickable(false);
                                    if(mLayout_0 != null) mLayout_0.stopAnimation();
                                    if(mButton_1 != null) mButton_1.setClickable(true);
                                } else if (mIndex == 2) {
                                    if(mButton_1 != null) mButton_1.setClickable(false);
                                    if(mLayout_1 != null) mLayout_1.stopAnimation();
                                    if(mButton_2 != null) mButton_2.setClickable(true);
                                }
                                if (!FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                                    nv_data = headers.get(mIndex).versionB;
                                    nv_data2 = 0;
                                } else {
                                    nv_data = 0;
                                    nv_data2 = 1;
                                }
                            } else {
                                return;
                            }
                            mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, mNvCpBaseInfo.machineType);
                            return;
                        }
                    }
                    // All three dialogs of the flow are closed. The two outer ones are nulled so
                    // the null checks here skip them on any later call.
                    clearData();
                    dialog.dismiss();
                    if (mCharSortDialog != null) {
                        mCharSortDialog.dismiss();
                        mCharSortDialog = null;
                    }
                    if (mDeviceTypeDialog != null) {
                        mDeviceTypeDialog.dismiss();
                        mDeviceTypeDialog = null;
                    }
                } else {
                    FileLogger.log("AddDeviceActivity", "Finish Add, CurIndex:" + mIndex + ",Size:" + headers.size());
                    // If the gateway reports the parameter area as not writable, the user is asked
                    // before leaving. The first listener closes everything; the second leaves the
                    // learn dialog open.
                    if (!mCommHelper.isNvWritable(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId)) {
                        showWhetherSaveDialog(R.string.alert, R.string.no_para_whether_exit, new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {
                                clearData();
                                dialog.dismiss();
                                if (mCharSortDialog != null) {
                                    mCharSortDialog.dismiss();
                                    mCharSortDialog = null;
                                }
                                if (mDeviceTypeDialog != null) {
                                    mDeviceTypeDialog.dismiss();
                                    mDeviceTypeDialog = null;
                                }
                            }
                        }, new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v) {

                            }
                        });
                    } else {
                        clearData();
                        dialog.dismiss();
                        if (mCharSortDialog != null) {
                            mCharSortDialog.dismiss();
                            mCharSortDialog = null;
                        }
                        if (mDeviceTypeDialog != null) {
                            mDeviceTypeDialog.dismiss();
                            mDeviceTypeDialog = null;
                        }
                    }
                }
            }

        });
        // 响应返回键按钮
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_11");
        // Back is always consumed, so this key never closes the dialog. Only the go-back and next
        // buttons dismiss it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //判断是否存在
                    if (mOperaAddStatus != 0) {
                        // With no valid row chosen (mIndex still -1, or past the list), back sends
                        // nothing.
                        if (mIndex >= headers.size() || mIndex < 0) {
                            return true;
                        }
                        long nv_data;
                        short nv_data2;
                        if (FrameCodes.hasBit10(mNvCpBaseInfo.funcFlag)) {
                            nv_data = 0;
                            nv_data2 = 1;
                        } else {
                            nv_data = headers.get(mIndex).versionB;
                            nv_data2 = 0;
                        }
                        mCommHelper.sendGwShortsLong(mNvCpBaseInfo.nvId, mNvCpBaseInfo.cpId, nv_data2, nv_data, (short) -1);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        FileLogger.log("AddDeviceActivity", "showRfLearnCodeDialog_12");
        // Content is set before show(). Window padding and size are changed after it, on the live
        // window.
        dialog.setContentView(view);//自定义布局
        dialog.show();
        Window window = dialog.getWindow();
        // Zero decor padding plus MATCH_PARENT on both axes lets the CustomDialog fill the whole
        // screen.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
}
