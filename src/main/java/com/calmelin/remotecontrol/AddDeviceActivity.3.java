package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.ContactItem;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.BcdUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.DateUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.InputDialog;
import com.calmelin.widget.dialog.MaterialDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.RippleIntroView;
import com.calmelin.widget.layout.SettingLayout;
import com.quanma.smarthome.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.yokeyword.indexablerv.IndexableLayout;

public class AddDeviceActivity extends AppCompatActivity implements OnClickListener,
		DeviceResultListener, ButtonAdapter.ButtonItemClickListener, ButtonAdapter.ButtonItemLongClickListener {
	private static final String TAG = "AddDeviceActivity";
	private static final boolean DEBUG = DebugFlags.debug;

	private Button mButton_1;

	private RelativeLayout mLayoutOpera;
	private RelativeLayout mLayoutLearn;
	private RippleIntroView mLayout_1;

	private CommHelper mCommHelper;
	private NvCpBaseInfo mNvCpBaseInfo;
	private ArrayList<SessionHeader> mSelectAbTypeList;
	private ArrayList<HashBlock> mSelectSubTypeList;

	private int mIndex;
	private int mSelectType;
	private int mGwId;
	private int mLockRandom;
	private NvControlPoint mTmpNvCp;
	private byte mOperaAddStatus;
	
	private long mTmpNvData;

	private Dialog mAddDeviceDialog;
	private Dialog mDeviceTypeDialog;
	private Dialog mCharSortDialog;

	/**
	 * Restores the normal background of button 0, 1 or 2, chosen by msg.what. Other values are
	 * ignored.
	 */
	class ButtonResetHandler extends Handler {
		public ButtonResetHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// mButton_1 is assigned only in showInfraLearnCodeView, so a reset before that view is
			// shown hits a null button. The exception is caught and only printed.
			try {
				Button btn;
				switch (msg.what)
				{
					case 0:
						btn = mButton_0;
						break;
                    case 1:
                        btn = mButton_1;
                        break;
                    case 2:
                        btn = mButton_2;
                        break;
                    default:
                        return;
                }

                btn.setBackgroundResource(R.drawable.button_normal_shape_1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    private void showCharSortDialiog(List<ContactItem> list) {
        mCharSortDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogv = inflater.inflate(R.layout.charsort_layout, null);

        RelativeLayout toolbar = (RelativeLayout) dialogv.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        // Toolbar height is the status-bar height plus toolbar_hei. For example, 24 px + 56 px
        // gives an 80 px bar.
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button goBack = (Button) dialogv.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mCharSortDialog.dismiss();
            }
        });

        TextView title = (TextView) dialogv.findViewById(R.id.title);
        title.setText(R.string.select_producter);
        Button menu = (Button) dialogv.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        IndexableLayout indexableLayout = (IndexableLayout) dialogv.findViewById(R.id.indexableLayout);
        indexableLayout.setLayoutManager(new LinearLayoutManager(this));

        final ContactAdapter contactAdapter = new ContactAdapter(this);
        indexableLayout.setAdapter(contactAdapter);
        indexableLayout.setOverlayStyle_Center();
        contactAdapter.a(list);
        indexableLayout.setCompareMode(0);
        contactAdapter.a(new me.yokeyword.indexablerv.d.b() {
            public void a(View v, int originalPosition, int currentPosition, Object entity) {
                boolean result = false;
                // originalPosition is used as an index into mSelectSubTypeList, so the list given
                // to this dialog must be in the same order as mSelectSubTypeList. A null
                // mNvCpBaseInfo or an out-of-range position falls through to the error toast.
                if (mNvCpBaseInfo != null && mSelectSubTypeList.size() > originalPosition) {
                    short sequence = mSelectSubTypeList.get(originalPosition).sequence;
                    mNvCpBaseInfo.entryId = sequence;

                    // This loop always matches at least at originalPosition itself, so result is
                    // true whenever the guard above passed. If several entries share one sequence,
                    // the first one's checksum and timestamp are used.
                    for (int i = 0; i < mSelectSubTypeList.size(); i++) {
                        if (sequence == mSelectSubTypeList.get(i).sequence) {
                            mNvCpBaseInfo.subPp = mSelectSubTypeList.get(i).checksum;
                            mNvCpBaseInfo.subCp = mSelectSubTypeList.get(i).timestamp;
                            FileLogger.log(TAG, "showCharSortDialiog, SubPP:" + (int) mNvCpBaseInfo.subPp + ",SubCp:" + mNvCpBaseInfo.subCp);
                            result = true;
                            break;
                        }
                    }
                }

                if (result) {
                    // The status is set before the gateway query, so it is already 1 when any
                    // reply to that query is handled.
                    mOperaAddStatus = 1;
                    mSelectAbTypeList = mCommHelper.sendGwQuery(mNvCpBaseInfo.deviceType);

                    // Device type 13 opens no follow-up dialog. Bit 0x80 is tested first, so a
                    // subCp with both 0x80 and 0x100 set goes to the learn-code dialog. The last
                    // branch is reached only when neither bit is set.
                    if (mNvCpBaseInfo.deviceType != 13) {
                        // flag 0x80: learn code, flag 0x100: custom code
                        if ((mNvCpBaseInfo.subCp & 0x80L) != 0) {
                            FileLogger.log(TAG, "LearnCode show Dialog,Size:" + mSelectAbTypeList.size());
                            showRfLearnCodeDialog(mSelectAbTypeList);
                        } else if ((mNvCpBaseInfo.subCp & 0x100L) != 0) {
                            FileLogger.log(TAG, "CustomCode show Dialog,Size:" + mSelectAbTypeList.size());
                            showRfCustomCodeDialog(mSelectAbTypeList);
                        } else if ((mNvCpBaseInfo.subCp & 0x80L) == 0
                                && (mNvCpBaseInfo.subCp & 0x100L) == 0) {
                            FileLogger.log(TAG, "normal nv_data, finish");
                            showAddNormalAbDialog();
                        }
                    }
                } else {
                    FileLogger.log(TAG, "error_data_4");
                    Toast.makeText(AddDeviceActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mCharSortDialog.setContentView(dialogv);
        mCharSortDialog.show();
        Window window = mCharSortDialog.getWindow();
        // Clearing the decor padding and setting MATCH_PARENT width and height makes the dialog
        // window fill the screen edge to edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

    private void showCheckOkDialog(int msg, int result) {
        DialogView pd = new DialogView();
        pd.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick(View v) {
            }
        }, null, null);
        pd.showDialog(this, getResources().getString(msg), getResources().getString(result));
    }

    private void showFullControlDialog(final int gwid, final short item) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.alloff_mode));
        items.add(getResources().getString(R.string.allcontrol_mode));
        new MaterialDialog.Builder(this).setTitle(R.string.setting_allcontrol)
        .setSingleChoiceItems(items, -1, new MaterialDialog.OnButtonListener() {
            @Override
            public boolean onButtonClick(DialogInterface dialog, int which) {
                // The first item (all-off) sends 112 and any other choice sends 96. No item is
                // preselected (-1), so nothing is sent until the user picks one.
                mCommHelper.sendCommandWithByte(gwid, item, which == 0 ? (byte) 112 : (byte) 96);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                return false;
            }
        })
        .show();
    }

    /**
     * Swaps the operation panel for the learn panel. Learn sends learnValue for the current item,
     * Next returns to the operation panel for the following slot, and Finish builds and stores the
     * control point.
     */
    private void showInfraLearnCodeView(final View baseView, final long learnValue, String text) {
        mLayoutOpera.setVisibility(View.GONE);
        mLayoutLearn.setVisibility(View.VISIBLE);

        TextView currentHint = (TextView) baseView.findViewById(R.id.text_current_hint);
        currentHint.setText(text);

        mLayout_1 = (RippleIntroView) baseView.findViewById(R.id.layout_learn);
        mButton_1 = (Button) baseView.findViewById(R.id.button_learn);
        mButton_1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.itemId, (short) 0, learnValue, mNvCpBaseInfo.subPp);
            }
        });

        Button buttonNext = (Button) baseView.findViewById(R.id.button_nextone);
        buttonNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mLayoutLearn.setVisibility(View.GONE);
                mLayoutOpera.setVisibility(View.VISIBLE);
                // The index is advanced before the redraw, so the counter shows the next slot
                // number.
                mIndex++;
                showInfraredSetting(baseView);
            }
        });

        Button buttonFinish = (Button) baseView.findViewById(R.id.button_finish);
        buttonFinish.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The NV index is looked up from the ids in mNvCpBaseInfo before the control point
                // is built, so editNv targets the entry those ids name.
                short nvIndex = mCommHelper.getNvIndex(mNvCpBaseInfo.originId, mNvCpBaseInfo.entryId);
                mTmpNvCp = mCommHelper.buildNvCp(mNvCpBaseInfo, (byte) 0, mSelectAbTypeList);
                if (DEBUG) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("finish add infrared, mainCount:").append(mTmpNvCp.mainCount).append(", mainAb:");
                    // The first value is appended without a separator and each later one with a
                    // leading comma, e.g. "3,7,9". A count of 0 leaves the list empty.
                    if (mTmpNvCp.mainCount > 0) sb.append(mTmpNvCp.mainAbs[0]);
                    for (int i = 1; i < mTmpNvCp.mainCount; i++) {
                        sb.append("," + (int) mTmpNvCp.mainAbs[i]);
                    }
                    sb.append(", extCount:").append(mTmpNvCp.extCount).append(", extAb:");
                    if (mTmpNvCp.extCount > 0) sb.append(mTmpNvCp.extAbs[0]);
                    for (int i = 1; i < mTmpNvCp.extCount; i++) {
                        sb.append("," + (int) mTmpNvCp.extAbs[i]);
                    }

                    Log.d(TAG, sb.toString());
                }

                // Flag 0x40 on the control point selects edit op 8; otherwise op 2 is sent. The
                // rename path below uses the same rule.
                byte op = (mTmpNvCp.flags & 0x40L) != 0 ? (byte) 8 : (byte) 2;
                mCommHelper.editNv(op, nvIndex, mTmpNvCp);
                // Status 9 is set after editNv is sent and before the progress dialog is shown.
                mOperaAddStatus = 9;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
            }
        });
    }

    private void showInfraredCustomDialog() {
        mAddDeviceDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogv = inflater.inflate(R.layout.add_infrared_custom_layout, null);

        RelativeLayout toolbar = (RelativeLayout) dialogv.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button goBack = (Button) dialogv.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mAddDeviceDialog != null) {
                    mAddDeviceDialog.dismiss();
                    mAddDeviceDialog = null;
                }
                // Back closes both this dialog and the device-type dialog and clears the pending
                // data. The fields are set to null so a later entry builds fresh dialogs.
                clearData();

                if (mDeviceTypeDialog != null) {
                    mDeviceTypeDialog.dismiss();
                    mDeviceTypeDialog = null;
                }
            }
        });

        TextView title = (TextView) dialogv.findViewById(R.id.title);
        title.setText(R.string.infrared_custom_learncode);
        Button menu = (Button) dialogv.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        showRenameView(dialogv, true, false);

        // Counters are reset before the first showInfraredSetting call, so the slot counter starts
        // at 1 and the type starts at index 0.
        mIndex = 0;
        mSelectType = 0;
        mTmpNvData = 0;
        // The learn panel is looked up here because showInfraLearnCodeView toggles its visibility.
        mLayoutLearn = (RelativeLayout) dialogv.findViewById(R.id.layout_learncode);
        showInfraredSetting(dialogv);

        mAddDeviceDialog.setContentView(dialogv);
        mAddDeviceDialog.show();
        Window window = mAddDeviceDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

    private void showInfraredSetting(final View baseView) {
        TextView currentNo = (TextView) baseView.findViewById(R.id.text_no);
        // The counter is shown 1-based: mIndex 0 displays "1".
        currentNo.setText(String.valueOf(mIndex + 1));

        final TextView hintView = (TextView) baseView.findViewById(R.id.text_hint);

        loadInfraredButton(baseView, mSelectType);

        final TextView typeButton = (TextView) baseView.findViewById(R.id.button_infrtype);
        typeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.select_device_type);
                // The order of this list matters: option1 is stored as mSelectType, and index 0
                // (air conditioner) is the only type that gets the AC hint.
                final List<String> items = Arrays.asList(getResources().getString(R.string.air_conditioner),
                        getResources().getString(R.string.tv),
                        getResources().getString(R.string.stb),
                        getResources().getString(R.string.netbox),
                        getResources().getString(R.string.projector),
                        getResources().getString(R.string.audio),
                        getResources().getString(R.string.fan)
                );

                showOptionsPicker(title, items, new com.bigkoo.pickerview.d.e() {
                    @Override
                    public boolean a(int option1, int option2, int option3, View v) {
                        mSelectType = option1;
                        if (mSelectType == 0) {
                            hintView.setText(R.string.infrared_ac_config_hint);
                        } else {
                            hintView.setText(R.string.infrared_other_config_hint);
                        }

                        loadInfraredButton(baseView, mSelectType);
                        typeButton.setText(items.get(option1));
                        return true;
                    }
                });
            }
        });
    }

    private void showLockBindAlert(final short item, final boolean isBound) {
        DialogView pd = new DialogView();
        pd.setButton(getResources().getString(R.string.no), null, getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
            @Override
            public void onClick(View v) {
                if (!isBound) {
                    // Binding sends a random value in 0..999999, at most six decimal digits,
                    // BCD-encoded with sub-command 1. The value is kept in mLockRandom. Unbinding
                    // sends sub-command 2 with no payload.
                    mLockRandom = new SecureRandom().nextInt(1000000);
                    mCommHelper.sendGwBytes(mGwId, item, (byte) 1, BcdUtils.intToBcd(mLockRandom));
                } else {
                    mCommHelper.sendGwBytes(mGwId, item, (byte) 2, null);
                }
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
            }
        });

        // Both branches use the same alert title. Only the message differs between bind and
        // unbind.
        String title = isBound ? getResources().getString(R.string.alert) : getResources().getString(R.string.alert);
        String label = isBound ? getResources().getString(R.string.whether_lock_unbind) : getResources().getString(R.string.whether_lock_bind);
        pd.showDialog(this, title, label);
    }

    /**
     * Shows a read-only page with the serial number, the registration state and the registration
     * date and time.
     */
    private void showLockCTEIDialog(String title, byte[] serialNum, byte isRegestered, int regTime, int regAuthDate) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogv = inflater.inflate(R.layout.setting_layout, null);

        RelativeLayout toolbar = (RelativeLayout) dialogv.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button goBack = (Button) dialogv.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });

        TextView titleView = (TextView) dialogv.findViewById(R.id.title);
        titleView.setText(title);
        Button menu = (Button) dialogv.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        SettingLayout layout = (SettingLayout) dialogv.findViewById(R.id.setting_layout);
        SettingLayout.Item item;

        item = new SettingLayout.Item(0, getResources().getString(R.string.ctei_serial_num), 0, CommonUtils.fromNullTerminated(serialNum), false, SettingLayout.SEP.FILL, null);
        layout.addItem(item);

        String value;
        // State 0 is unregistered, 1 is registered and 2 is expired. Any other value shows an
        // empty text.
        if (isRegestered == 0) {
            value = getResources().getString(R.string.unregistered);
        } else if (isRegestered == 1) {
            value = getResources().getString(R.string.registered);
        } else if (isRegestered == 2) {
            value = getResources().getString(R.string.reg_expired);
        } else {
            value = "";
        }

        item = new SettingLayout.Item(1, getResources().getString(R.string.whether_registered), 0, value, false, SettingLayout.SEP.FILL, null);
        layout.addItem(item);

        // regTime is converted as a day count to a date and regAuthDate as hour and minute. The
        // two are joined with a space.
        String dateStr = DateUtils.daysToDateString(regTime);
        String timeStr = DateUtils.formatHourMinute(regAuthDate);
        item = new SettingLayout.Item(2, getResources().getString(R.string.reg_time), 0, dateStr + " " + timeStr, false, SettingLayout.SEP.NO, null);
        layout.addItem(item);

        dialog.setContentView(dialogv);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

    private void showNvOrRoomRenameDialog(final int orignId, final short entryId, String title, ArrayList<String> listNames, final boolean isChangeRoom) {
        InputDialog.InputValidator validator = new InputDialog.InputValidator() {
            @Override
            public boolean validate(String value) {
                // Returning false on an empty or null value shows a toast and sends nothing.
                if (value == null || value.equals("")) {
                    Toast.makeText(AddDeviceActivity.this, R.string.empty_alert, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The edit is made on a new NvControlPoint filled from the stored item via
                // copyFrom.
                mTmpNvCp = new NvControlPoint();
                mTmpNvCp.copyFrom(mCommHelper.findNvItem(orignId, entryId));

                if (isChangeRoom) {
                    // The 20-byte field is zeroed first, so a shorter new name leaves none of the
                    // old name's bytes behind. The input dialog also caps entry at 20.
                    CommonUtils.fillBytes((byte)0, mTmpNvCp.roomName, 20);
                    CommonUtils.copyBytesPadded(mTmpNvCp.roomName, CommonUtils.stringToBytes(value), 20);
                } else {
                    CommonUtils.fillBytes((byte)0, mTmpNvCp.name, 20);
                    CommonUtils.copyBytesPadded(mTmpNvCp.name, CommonUtils.stringToBytes(value), 20);
                }

                // checkNvCp runs before the index lookup and the send, so editNv receives the
                // checked copy.
                mCommHelper.checkNvCp(mTmpNvCp);

                short nvIndex = mCommHelper.getNvIndex(mTmpNvCp.originId, mTmpNvCp.entryId);
                byte op = (mTmpNvCp.flags & 0x40L) != 0 ? (byte) 8 : (byte) 2;
                mCommHelper.editNv(op, nvIndex, mTmpNvCp);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage("");
                return true;
            }
        };

        InputDialog.showInputDialog(this, getResources().getString(R.string.rename), title, 20, listNames, validator);
    }
}
