package com.calmelin.remotecontrol.ExtActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.calmelin.communicator.ExpreItem;
import com.calmelin.communicator.ExpressionParser;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.Frame;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.LockRecRecord;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.StatusRecord;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.display.ScreenUtils;
import com.calmelin.parameters.CellInfo;
import com.calmelin.remotecontrol.AlarmPlanAdapter;
import com.calmelin.remotecontrol.ButtonItemAdapter;
import com.calmelin.remotecontrol.CheckNameAdapter;
import com.calmelin.remotecontrol.IndexInfoAdapter;
import com.calmelin.remotecontrol.PageFragment;
import com.calmelin.remotecontrol.PhoneAdapter;
import com.calmelin.sysutils.BadgeNotifier;
import com.calmelin.utils.BcdUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.DateInfo;
import com.calmelin.utils.DateUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.widget.badgeview.BadgeView;
import com.calmelin.widget.checkbox.CheckBox;
import com.calmelin.widget.dialog.BottomSheetHelper;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.SettingLayout;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.calmelin.widget.workspace.CellLayout;
import com.calmelin.widget.workspace.NodeView;
import com.quanma.smarthome.R;
import com.scwang.smartrefresh.SmartRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the LockResultListener callbacks that CommHelper invokes with lock, gateway and node
 * results; onCreate registers the instance with setLockListener. Fields inherited from
 * ExtActivity, such as mGwId, mNvId, mIconList and mCellLayout, name the node this screen shows
 * and hold its icon layout.
 */
public class DisplayExtActivity extends ExtActivity implements LockResultListener {
    private static final String TAG = "DisplayExtActivity";
    private static final boolean DEBUG = false;

    /**
     * Shared CommHelper instance taken from CommHelper.getInstance in onCreate; command sends,
     * table lookups and error strings all go through it, and onDestroy drops the reference.
     */
    private CommHelper mCommHelper;

    /**
     * The one add or edit dialog for a finger, card, password or app-account user that is
     * currently open. Successful result handlers dismiss it and set it to null; on failure it
     * stays open with the entered values, and its own dismiss listener also clears the field.
     */
    private Dialog mLockEditDialog;


    /**
     * Accounts bound to the gateway, rebuilt by HandleReadGwBind and matched against lock auth
     * blocks through the CRC16A001 of each userId. Positions match the rows of the app-account
     * check list, so mSelectedIndex indexes both. When the list is null, the current account from
     * mCommHelper stands in for it; closing the check list sets it back to null.
     */
    private List<GwUser> mGwUsers;


    /**
     * A value of -1 means nothing is selected; edit and delete results change the lists only when
     * this is 0 or more.
     * The value is -1 until the first page arrives. After that it holds the offset for the next
     * lock or warning record request.
     */
    private short mSelectedIndex = -1;

    // lock
    private List<Object> mLockUsers;

    /**
     * Adapter of the list dialog currently shown: the lock-user list, a record list or the
     * sensor-states list. Record callbacks test it for null to choose between appending a page to
     * an open dialog and opening a new one, so each of those dialogs clears it when closed.
     */
    private IndexInfoAdapter mIndexNameInfoAdapter;

    /**
     * Refresh layout of the open record dialog, set by showRecordDialog and cleared when that
     * dialog closes. Record callbacks call finishLoadMore on it so the load-more indicator stops
     * after each page or failure.
     */
    private SmartRefreshLayout mSmartRefreshLayout;

    /**
     * Sensor rows built by showSensorItems in the same order as mDisplayAdapter, so the click
     * handler can read a row's nvId by its adapter position.
     */
    private ArrayList<DeviceItem> mDispList;

    /**
     * Becomes true only at the end of onCreate, after the cell layout and sensor list exist;
     * UpdateNvState drops node updates until then.
     */
    private boolean IsCellTabReady = false;
    /**
     * Set to true at the start and false at the end of each runnable posted here with
     * runOnUiThread; onDestroy loops while it is true.
     */
    private boolean IsOnUiThread = false;

    /**
     * Start time picked in the password dialog; the end-time picker opens at this time instead of
     * now. Cleared when that dialog closes or its back button is pressed.
     */
    private Date mTmpDate = null;

    /**
     * When onResume finds this true, it clears it and reads the alarm records again from offset 0.
     */
    private boolean readWarnRec = false;

    /**
     * Alarm-output nodes offered by the security dialog, rebuilt each time it opens. List position
     * p appears as spinner index p + 1, because spinner index 0 is the empty choice; save maps a
     * spinner index back with index - 1.
     */
    private ArrayList<NvControlPoint> AlarmOutNvCpList;
    /**
     * Gateways whose outputs qualified for the alarm-output list while the security dialog was
     * built.
     */
    private ArrayList<GwCp> AlarmOutGwCpList;

    /**
     * Copy of the gateway entry carrying the serialized security frame the security dialog last
     * sent. HandleEditGwResult writes it into the gateway table on success for sub commands 2 and
     * 8 and then clears it.
     */
    private GwCp mTmpGwCp;
    /**
     * Holds the finger, password or card record that the latest add, edit or delete command refers
     * to. It is null when no lock-user dialog is active.
     * Pending user built before a request is sent. Each callback that reads it casts it to
     * AuthBlock, CardUser or FingerRecord.
     * Holds the pending edited record; an edit result casts it to UserRecord and stores it at
     * mSelectedIndex.
     */
    private Object mTmpUser;
    /**
     * nvId of the sensor row last tapped; HandleReadSensorStates uses it to name each period and
     * to find the row's node and state.
     */
    private short mTmpNvId;



    /**
     * Position chosen in the bind-account picker. The app-user dialog resets it to -1 and refuses
     * to confirm while it stays -1; it becomes 0 when the edited block already matches a known
     * account, and showSelectToBindAppUser sets it to the picked row.
     */
    private short mPickerSelect = -1;


    /**
     * Adapter of the sensor list added by showSensorItems; it stays null when the screen has no
     * sensor slots, and the state updaters then skip the list.
     */
    private ButtonItemAdapter mDisplayAdapter;


    /**
     * Adapter of the app-account check list; its rows follow mGwUsers by position, and
     * HandleLockEditApp updates it only while it is non-null.
     */
    private CheckNameAdapter mCheckNameInfoAdapter;



    /**
     * Reads TextInputLayout's private passwordToggledVisible field by reflection to learn whether
     * the password is shown in clear text. Any failure, such as the field not existing, is printed
     * and treated as hidden (false). The password dialog uses the answer to decide whether to
     * invoke the toggle, so the toggle is flipped only when its state differs from the one wanted.
     */
    private boolean isTextInputPassVisiable(TextInputLayout layout) {
        try {
            Class<?> cls = Class.forName("android.support.design.widget.TextInputLayout");
            Field field = cls.getDeclaredField("passwordToggledVisible");
            field.setAccessible(true);
            boolean isVisiable = (Boolean) field.get(layout);
            return isVisiable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Draws codes from SecureRandom until isValidLockPass accepts one for the given name, type and
     * records, and returns it. nextInt(1000000) yields 0 to 999999, which CommonUtils.zeroPad
     * turns into a six-place string, so a draw of 4821 becomes a six-character code. Each rejected
     * draw is followed by another.
     */
    private String generaDiffLockPass(String accountName, byte type, List<Object> users) {
        SecureRandom random = new SecureRandom();
        String tmpPassWord;
        do {
            tmpPassWord = CommonUtils.zeroPad(random.nextInt(1000000), 6);
        } while (!this.isValidLockPass(accountName, tmpPassWord, type, users));
        return tmpPassWord;
    }

    /**
     * Decides whether pwd may be used. Each record is cast to UserRecord, its 9-byte password is
     * decoded by LockPwDecode into 3 BCD bytes, and the BCD value is formatted as six digits for
     * comparison. With type 0 only a record with the same name and the same code conflicts; any
     * other type conflicts with any record holding the same code. A null or empty list accepts
     * every code.
     */
    private boolean isValidLockPass(String accountName, String pwd, byte type, List<Object> lockUser) {
        boolean isValid = true;
        byte[] temp = new byte[3];
        String tmpPwd;
        for (int i = 0; lockUser != null && i < lockUser.size(); i++) {
            UserRecord user = (UserRecord) lockUser.get(i);
            CommEncrypt.LockPwDecode(temp, user.password);
            // %06d restores leading zeros, so a decoded value of 42 compares as 000042, matching
            // the six characters typed in the dialog.
            tmpPwd = String.format("%06d", BcdUtils.bcdToInt(temp));
            if (type == 0) {
                if (CommonUtils.fromNullTerminated(user.name).equals(accountName) && tmpPwd.toString().equals(pwd)) {
                    isValid = false;
                    break;
                }
            } else {
                if (tmpPwd.toString().equals(pwd)) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }


    /**
     * Converts epoch milliseconds to the 6-byte lock time layout {year mod 100, month, day, hour,
     * minute, second}, the layout stringToTime produces and timeToString reads. Only the last two
     * year digits are kept, which timeToString later prefixes with 20.
     */
    private byte[] getAssignTime(long date) {
        DateInfo dateInfo = DateUtils.toDateInfo(date, (short) 1970);
        byte year = (byte) (dateInfo.year % 100);
        byte[] assign_time = new byte[]{year, dateInfo.month, dateInfo.day, dateInfo.hour, dateInfo.minute, dateInfo.second};
        return assign_time;
    }


    /**
     * Finds the AuthBlock whose two userCrc bytes hold the account CRC, low byte first. For
     * example, CRC 0x1234 matches userCrc[0] == 0x34 and userCrc[1] == 0x12. Returns -1 for a null
     * user or no match. Every entry in mLockUsers must be an AuthBlock.
     */
    private int getIndexOfLockUser(GwUser user) {
        int position = -1;

        if (user == null) {
            return position;
        }
        // The 8 bytes of userId feed CRC16A001; every place in the class that matches an account
        // to a block derives the CRC the same way, so they must stay in step.
        int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.longToBytes(user.userId), 8);
        for (int i = 0; mLockUsers != null && i < mLockUsers.size(); i++) {
            AuthBlock accountPara = (AuthBlock) mLockUsers.get(i);
            if (accountPara.userCrc[0] == (byte) crc16A001 && accountPara.userCrc[1] == (byte) (crc16A001 >> 8)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Names the account bound to a block from its two CRC bytes. With an account list, returns the
     * first account whose CRC16A001 over the 8 userId bytes matches user[0] as low byte and
     * user[1] as high byte. Without a list, only the current account is tried and its account
     * string returned. Returns null when nothing matches.
     */
    private String parseLockBindAppUserName(byte[] user, List<GwUser> mGwUsers) {
        String userName = null;
        if (mGwUsers != null) {
            for (int i = 0; i < mGwUsers.size(); i++) {
                GwUser gwUser = mGwUsers.get(i);
                int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.longToBytes(gwUser.userId), 8);
                if (user[0] == (byte) crc16A001 && user[1] == (byte) (crc16A001 >> 8)) {
                    userName = gwUser.name;
                    break;
                }
            }
        } else {
            int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.longToBytes(mCommHelper.getAccountId()), 8);
            if (user[0] == (byte) crc16A001 && user[1] == (byte) (crc16A001 >> 8)) {
                userName = mCommHelper.getAccountString();
            }
        }
        return userName;
    }

    /**
     * Builds the display text for a lock record's operation: block[3] selects the action string,
     * and block[4] adds success when 0 or failure otherwise. A code not listed adds no action
     * text, leaving only the result word. For example block[3] = 0x11 with block[4] = 0 gives
     * add_pw, a space, then successfully in a non-Chinese locale.
     */
    private String parseLockOpera(byte[] block) {
        StringBuilder strLockOpera = new StringBuilder();
        switch (block[3]) {
            case 0x09:
                strLockOpera.append(this.getResources().getString(R.string.edit_finger));
                break;
            case 0x0A:
                strLockOpera.append(this.getResources().getString(R.string.edit_card));
                break;
            case 0x23:
                strLockOpera.append(this.getResources().getString(R.string.edit_pw));
                break;
            case 0x19:
                strLockOpera.append(this.getResources().getString(R.string.add_card));
                break;
            case 0x11:
                strLockOpera.append(this.getResources().getString(R.string.add_pw));
                break;
            case 0x15:
                strLockOpera.append(this.getResources().getString(R.string.add_finger));
                break;
            case 0x1e:
                strLockOpera.append(this.getResources().getString(R.string.lock_open));
                break;
            case 0x10:
                strLockOpera.append(this.getResources().getString(R.string.lock_unbind));
                break;
            case 0x28:
                strLockOpera.append(this.getResources().getString(R.string.lock_bind));
                break;
            case 0x1B:
                strLockOpera.append(this.getResources().getString(R.string.del_card));
                break;
            case 0x12:
                strLockOpera.append(this.getResources().getString(R.string.add_appuser));
                break;
            case 0x13:
                strLockOpera.append(this.getResources().getString(R.string.del_pw));
                break;
            case 0x17:
                strLockOpera.append(this.getResources().getString(R.string.del_finger));
                break;
            case 0x14:
                strLockOpera.append(this.getResources().getString(R.string.edit_appuser));
                break;
            case 0x33:
                strLockOpera.append(this.getResources().getString(R.string.del_appuser));
                break;
            case 0x16:
                strLockOpera.append(this.getResources().getString(R.string.change_lock_admpw));
            default:
                break;
        }

        // Languages whose code contains zh join the two strings directly; every other language
        // gets a space between action and result.
        if (!(CommonUtils.getLanguage(this).contains("zh"))) {
            strLockOpera.append(" ");
        }
        if (block[4] == 0) {
            strLockOpera.append(this.getResources().getString(R.string.successfully));
        } else {
            strLockOpera.append(this.getResources().getString(R.string.failure));
        }

        return strLockOpera.toString();
    }

    /**
     * Full-screen dialog for changing the lock administrator password. Both old and new entries
     * must be exactly six characters and the new one typed twice; each is packed to BCD and
     * encoded into its own 9-byte block with a fresh random byte, then both are sent together.
     * HandleLockEditAdmPw reports the outcome and dismisses the progress dialog shown here.
     */
    private void showAdmPwSettingDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View mRootView = getLayoutInflater().inflate(R.layout.change_pass_layout, null);

        RelativeLayout relativeLayout = (RelativeLayout) mRootView.findViewById(R.id.tool_bar);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams linearParams = relativeLayout.getLayoutParams();
        // The bar's height is the status bar height plus the toolbar dimension; the same sizing
        // recurs in each full-screen dialog below.
        linearParams.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        relativeLayout.setLayoutParams(linearParams);

        Button goBack = (Button) mRootView.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView titleBar = (TextView) mRootView.findViewById(android.support.v4.R.id.title);
        titleBar.setText(R.string.lock_change_admpw);

        Button menu = (Button) mRootView.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        final TextInputEditText oldPass = (TextInputEditText) mRootView.findViewById(R.id.old_pass);
        final TextInputEditText newPass = (TextInputEditText) mRootView.findViewById(R.id.new_pass);
        final TextInputEditText newPassAgain = (TextInputEditText) mRootView.findViewById(R.id.new_pass_again);
        Button confirm = (Button) mRootView.findViewById(R.id.pass_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = oldPass.getText().toString();
                String newPwd = newPass.getText().toString();
                String newPwdAgain = newPassAgain.getText().toString();
                // Lengths are checked before equality, so two six-character entries that differ
                // show pass_differ while any other length shows password_invalid.
                if (newPwd.length() == 6 && oldPwd.length() == 6) {
                    if (newPwd.equals(newPwdAgain)) {
                        byte[] oldBlock = new byte[9];
                        // Integer.parseInt of the six characters gives the int handed to intToBcd;
                        // leading zeros vanish in the int, so 001234 parses to 1234.
                        CommEncrypt.LockPwEncode(oldBlock, BcdUtils.intToBcd(Integer.parseInt(oldPwd)),
                                (byte) (int) (Math.random() * 255.0));
                        byte[] newBlock = new byte[9];
                        CommEncrypt.LockPwEncode(newBlock, BcdUtils.intToBcd(Integer.parseInt(newPwd)),
                                (byte) (int) (Math.random() * 255.0));
                        // Old block first, then new block; the dialog closes right away and only
                        // the progress dialog remains until the result callback.
                        mCommHelper.sendGwBytePair(mGwId, mNvId, oldBlock, newBlock);
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
                        dialog.dismiss();
                    } else {
                        Toast.makeText(DisplayExtActivity.this, R.string.pass_differ, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DisplayExtActivity.this, R.string.password_invalid, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setContentView(mRootView);
        dialog.show();

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置属性
        WindowManager.LayoutParams wLayParams = window.getAttributes();

        wLayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wLayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wLayParams);
    }

    /**
     * Shows the stored alarm count on the node with type 106. The count comes from the WarnInfo
     * preferences under the key gwId_nvId, default 0. Children are scanned in order: a NodeView
     * whose tag's third underscore field is 106 gets a new BadgeView bound to it, and a
     * BadgeViewContainer has its first BadgeView child updated instead. The method returns after
     * the first match and does nothing without a cell layout.
     */
    private void showAlarmRecBadge() {
        if (mCellLayout != null) {
            // For gateway 5 and node 3 the key is 5_3; HandleReadWarnRecResult writes 0 under the
            // same key when the alarm list opens.
            int warnCount = (Integer) PreferenceHelper.getPreferenceIn(Integer.valueOf(0), "WarnInfo",
                    mGwId + "_" + (int) mNvId, Integer.class, this);
            for (int i = 0; i < mCellLayout.getChildCount(); i++) {
                View child = mCellLayout.getChildAt(i);
                if (child instanceof NodeView) {
                    // the node tagged with type 106 carries the alarm record badge
                    if (Integer.valueOf(((NodeView) child).GetNodeTag().split("_")[2]).intValue() == 106) {
                        new BadgeView(this).bindTarget(child).setBadgeNum(warnCount);
                        mCellLayout.invalidate();
                        return;
                    }
                } else if (child instanceof BadgeView.BadgeViewContainer) {
                    BadgeView.BadgeViewContainer container = (BadgeView.BadgeViewContainer) child;
                    for (int j = 0; j < container.getChildCount(); j++) {
                        View badgeChild = container.getChildAt(j);
                        if (badgeChild instanceof BadgeView) {
                            ((BadgeView) badgeChild).setBadgeNum(warnCount);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the lock users of one kind, with type 0 for fingers, 1 for passwords and 2 for cards.
     * Row positions equal positions in mLockUsers, so a tap or long press sets mSelectedIndex to
     * that position before opening the edit dialog or the edit/delete sheet, and the result
     * handlers then update the same row. The add button passes mLockUsers.size() + 1 as the
     * default name number, so three stored users suggest number 4.
     */
    private void showLockAvailableUsers(String title, final byte type, List<AvailableUserInfo> availables) {
        // This local shadows the field of the same name, which therefore keeps its value while
        // this list is open.
        SmartRefreshLayout mSmartRefreshLayout;

        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View mRootView = getLayoutInflater().inflate(R.layout.smartrefresh_recyclerview_layout, null, false);

        RelativeLayout relativeLayout = (RelativeLayout) mRootView.findViewById(R.id.tool_bar);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams linearParams = relativeLayout.getLayoutParams();
        linearParams.height = (int) getResources().getDimension(R.dimen.toolbar_hei) + ScreenUtils.getStatusBarHeight(this);
        relativeLayout.setLayoutParams(linearParams);

        Button goBack = (Button) mRootView.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared adapter and pending record makes later add results skip the
                // row append for this closed list.
                if (null != mIndexNameInfoAdapter) {
                    mIndexNameInfoAdapter.clear();
                    mIndexNameInfoAdapter = null;
                }
                mTmpUser = null;
                dialog.dismiss();
            }
        });
        TextView titleBar = (TextView) mRootView.findViewById(android.support.v4.R.id.title);
        titleBar.setText(title);

        Button menu = mRootView.findViewById(R.id.menu);
        menu.setBackgroundResource(R.drawable.ic_add_black);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 0:
                        showLockEditFinger(getResources().getString(R.string.add_finger), 0, null, mLockUsers.size() + 1);
                        break;
                    case 1:
                        showLockEditPw(getResources().getString(R.string.add_pw), 0, null, mLockUsers.size() + 1);
                        break;
                    case 2:
                        showLockEditCard(getResources().getString(R.string.add_card), 0, null, mLockUsers.size() + 1);
                        break;
                }
            }
        });

        mSmartRefreshLayout = mRootView.findViewById(R.id.smart_refresh_layout);
        // Refresh and load-more are off because the list is built only after every page has been
        // read.
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setEnableLoadMore(false);

        mIndexNameInfoAdapter = new IndexInfoAdapter(this, availables);
        LinearLayoutManager linearManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        RecyclerView mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);
        mRecycleView.setLayoutManager(linearManager);
        mRecycleView.setItemAnimator(new DefaultItemAnimator());
        mRecycleView.setAdapter(mIndexNameInfoAdapter);
        mIndexNameInfoAdapter.setOnItemLongClickListener(new IndexInfoAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // mLockUsers.get(position) is the same object that the edit dialogs later change
                // in place.
                Object object = mLockUsers.get(position);
                mSelectedIndex = (short) position;
                showLockEditUser(type, object, mLockUsers.size() + 1);
            }
        });
        mIndexNameInfoAdapter.setOnItemClickListener(new IndexInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Object object = mLockUsers.get(position);
                mSelectedIndex = (short) position;
                switch (type) {
                    case 0:
                        showLockEditFinger(getResources().getString(R.string.edit_finger), 1, (FingerRecord) object, mLockUsers.size() + 1);
                        break;
                    case 1:
                        showLockEditPw(getResources().getString(R.string.edit_pw), 1, (UserRecord) object, mLockUsers.size() + 1);
                        break;
                    case 2:
                        showLockEditCard(getResources().getString(R.string.edit_card), 1, (CardUser) object, mLockUsers.size() + 1);
                        break;
                }
            }
        });
        // Also runs after the back button's dismiss, so both ways of closing leave the adapter and
        // mTmpUser cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != mIndexNameInfoAdapter) {
                    mIndexNameInfoAdapter.clear();
                    mIndexNameInfoAdapter = null;
                }
                mTmpUser = null;
            }
        });
        dialog.setContentView(mRootView);
        dialog.show();

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置属性
        WindowManager.LayoutParams wLayParams = window.getAttributes();

        wLayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wLayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wLayParams);
    }

    /**
     * Lists each gateway account with a check mark showing whether an auth block on the lock
     * carries its CRC. The check listener sends sub command 51 to delete the matching block when
     * the adapter reports isChecked true, and otherwise opens the add dialog with a block
     * prefilled with that account's CRC. Selecting a checked row opens the edit dialog for its
     * block. mSelectedIndex records the row so HandleLockEditApp can update the same account.
     */
    private void showLockCheckUsers(String title, List<CheckUserInfo> checkUsers) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View mRootView = getLayoutInflater().inflate(R.layout.smartrefresh_recyclerview_layout, null, false);

        RelativeLayout relativeLayout = (RelativeLayout) mRootView.findViewById(R.id.tool_bar);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams linearParams = relativeLayout.getLayoutParams();
        linearParams.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        relativeLayout.setLayoutParams(linearParams);

        Button goBack = (Button) mRootView.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mGwUsers is dropped on close, so a later app-user dialog falls back to the
                // current account until the accounts are read again.
                mGwUsers = null;
                dialog.dismiss();
            }
        });
        TextView titleBar = (TextView) mRootView.findViewById(android.support.v4.R.id.title);
        titleBar.setText(title);

        Button menu = (Button) mRootView.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        SmartRefreshLayout smartRefreshLayout = (SmartRefreshLayout) mRootView.findViewById(R.id.smart_refresh_layout);
        smartRefreshLayout.setEnableRefresh(false);
        smartRefreshLayout.setEnableLoadMore(false);

        mCheckNameInfoAdapter = new CheckNameAdapter(this, true, checkUsers);
        mCheckNameInfoAdapter.setCheckClickListener(new CheckNameAdapter.OnCheckClickListener() {
            @Override
            public void onCheckClick(View view, int position, boolean isChecked) {
                mSelectedIndex = (short) position;
                if (isChecked) {
                    // getIndexOfLockUser returns -1 when no block matches; then nothing is sent
                    // and no progress is shown.
                    int index = getIndexOfLockUser(mGwUsers.get(position));
                    if (index != -1) {
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
                        mCommHelper.sendGwCommandD(mGwId, mNvId, (byte) 51, (AuthBlock) mLockUsers.get(index));
                    }
                } else {
                    // The account's CRC is stored low byte first, as getIndexOfLockUser expects,
                    // so the added block will be found for this row afterwards.
                    int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.longToBytes(mGwUsers.get(position).userId), 8);
                    AuthBlock appUser = new AuthBlock();
                    appUser.userCrc[0] = (byte) crc16A001;
                    appUser.userCrc[1] = (byte) (crc16A001 >> 8);
                    showLockEditApp(getResources().getString(R.string.add_appuser), 0, appUser, mLockUsers.size() + 1);
                }
            }
        });
        mCheckNameInfoAdapter.setItemSelectListener(new CheckNameAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(View view, int position, boolean isChecked) {
                // Only rows reported as checked open the edit dialog, and only when a block for
                // that account exists.
                if (isChecked) {
                    mSelectedIndex = (short) position;
                    int index = getIndexOfLockUser(mGwUsers.get(position));
                    if (index != -1) {
                        showLockEditApp(getResources().getString(R.string.edit_appuser), 1,
                                (AuthBlock) mLockUsers.get(index), mLockUsers.size() + 1);
                    }
                }
            }
        });
        LinearLayoutManager linearManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);
        mRecycleView.setLayoutManager(linearManager);
        mRecycleView.setItemAnimator(new DefaultItemAnimator());
        mRecycleView.setAdapter(mCheckNameInfoAdapter);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCheckNameInfoAdapter = null;
                mGwUsers = null;
            }
        });
        dialog.setContentView(mRootView);
        dialog.show();

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置属性
        WindowManager.LayoutParams wLayParams = window.getAttributes();

        wLayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wLayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wLayParams);
    }


	// type: 0 = finger user, 1 = password user, 2 = card user
	private void showLockDelDialog(final byte type, final Object user) {
		// Confirms a delete, then keeps the record in mTmpUser and sends the delete sub command
		// for its kind: 6 for a finger, 8 for a password, 7 for a card. The matching result
		// handler removes the row at mSelectedIndex, which the list set when the row was
		// long-pressed. Choosing no has a null listener and does nothing.
		DialogView dv = new DialogView();
		dv.setButton(getResources().getString(R.string.no), null, getResources().getString(R.string.yes), new DialogView.OnDialogButtonListener() {
			@Override
			public void onClick2(View l) {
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
		// Edit mode needs the record it edits; add mode builds a new FingerRecord on confirm, and
		// index only numbers the default name in add mode.
		if (mode == 1 && finger == null) {
			throw new InvalidParameterException("FingerUser cannot be null");
		}
		mLockEditDialog = new Dialog(this, R.style.CustomDialog);
		View v = LayoutInflater.from(this).inflate(R.layout.lock_editfinger_layout, null);
		RelativeLayout bar = (RelativeLayout) v.findViewById(R.id.tool_bar);
		bar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		params.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
		bar.setLayoutParams(params);
		Button goBack = (Button) v.findViewById(R.id.goback);
		goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
		goBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTmpUser =  null;
				if (mLockEditDialog != null) {
					mLockEditDialog.dismiss();
					mLockEditDialog = null;
				}
			}
		});
		TextView titleBar = (TextView) v.findViewById(android.support.v4.R.id.title);
		titleBar.setText(title);
		Button menu = (Button) v.findViewById(R.id.menu);
		menu.setVisibility(View.GONE);
		final EditText text = (EditText) v.findViewById(R.id.edit_name);
		// Add mode suggests the finger string followed by the index, for example finger4 when
		// three records exist.
		text.setText(mode == 1 ? CommonUtils.fromNullTerminated(finger.name) : getResources().getString(R.string.finger) + index);
		final CheckBox normalBox = (CheckBox) v.findViewById(R.id.check_normal);
		final CheckBox hijackBox = (CheckBox) v.findViewById(R.id.check_hijacking);
		// hijack 1 checks the anti-hijack box; any other value checks the normal box.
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
		// Checking one box unchecks the other. Unchecking does not re-check the other, so both may
		// end unchecked, and confirm then leaves hijack at its previous value.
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
		Button confirm = (Button) v.findViewById(R.id.button_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getBytes encodes the name in the platform charset; 1 to 20 bytes are accepted so
				// it fits the 20-byte name field.
				byte[] name = text.getText().toString().getBytes();
				if (name.length > 20 || name.length == 0) {
					Toast.makeText(DisplayExtActivity.this, R.string.username_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
				if (mode == 0) {
					// A new record gets header bytes 0xFF 0xFF, a zero-filled name holding the
					// typed bytes, type 0 and the chosen hijack flag; HandleLockEditFinger reports
					// its sub command 3 without touching the list.
					mTmpUser = new FingerRecord();
					((FingerRecord) mTmpUser).header[0] = (byte) 255;
					((FingerRecord) mTmpUser).header[1] = (byte) 255;
					CommonUtils.fillBytes((byte) 0, ((FingerRecord) DisplayExtActivity.this.mTmpUser).name, 20);
					CommonUtils.copyBytesPadded(((FingerRecord) DisplayExtActivity.this.mTmpUser).name, name, 20);
					((FingerRecord) mTmpUser).type = 0;
					if (normalBox.getCheckeState() != 0) {
						((FingerRecord) mTmpUser).hijack = 0;
					} else if (hijackBox.getCheckeState() != 0) {
						((FingerRecord) mTmpUser).hijack = 1;
					}
					mCommHelper.sendGwCommandO(mGwId, mNvId, (byte) 3, (FingerRecord) mTmpUser);
				} else {
					// Edit mode changes the passed record itself, the object held in mLockUsers,
					// then sends it with sub command 9; HandleLockEditFinger puts mTmpUser back at
					// mSelectedIndex and refreshes the row text.
					CommonUtils.fillBytes((byte) 0, finger.name, 20);
					CommonUtils.copyBytesPadded(finger.name, name, 20);
					if (normalBox.getCheckeState() != 0) {
						finger.hijack = 0;
					} else if (hijackBox.getCheckeState() != 0) {
						finger.hijack = 1;
					}
					mTmpUser = finger;
					mCommHelper.sendGwCommandO(mGwId, mNvId, (byte) 9, finger);
				}
				ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
			}
		});
		mLockEditDialog.setContentView(v);
		mLockEditDialog.show();
		// Dismissing by any route clears mTmpUser and the dialog field.
		mLockEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mTmpUser = null;
				mLockEditDialog = null;
			}
		});
		Window window = mLockEditDialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams wl = window.getAttributes();
		// MATCH_PARENT both ways, so the dialog fills the screen.
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
	}

	/**
	 * Bottom sheet for a long-pressed lock user: item 0 opens the edit dialog of the matching
	 * kind, item 1 the delete confirmation, and item 2 (cancel) matches no case. type and user
	 * must stay effectively final because the anonymous listener captures them.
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

	/**
	 * Lock settings menu. Each item's id is its own string resource id, which the listener
	 * switches on. The manage items and the record item show progress and start a read from offset
	 * 0: fingers with sendShortPair, cards with sendShortPairCode, passwords with sendNvWrite,
	 * records with sendNvUpdate, and app users by requesting gateway info first. The read
	 * callbacks send the same request for later pages, so each pairing must stay consistent.
	 */
	private void showLockSettingDialog() {
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View view = getLayoutInflater().inflate(R.layout.setting_layout, null);
		RelativeLayout bar = (RelativeLayout) view.findViewById(R.id.tool_bar);
		bar.setBackgroundColor(getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		params.height = ScreenUtils.getStatusBarHeight((Context) this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
		bar.setLayoutParams(params);
		Button goBack = (Button) view.findViewById(R.id.goback);
		goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
		goBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView titleBar = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleBar.setText(R.string.lock_setting);
		Button menu = (Button) view.findViewById(R.id.menu);
		menu.setVisibility(View.GONE);
		SettingLayout.OnItemClickListener listener = new SettingLayout.OnItemClickListener() {
			@Override
			public void onItemClick(SettingLayout layout, SettingLayout.Item info) {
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
		// A 10 dp gap separates the record item from the four manage items.
		settingLayout.addSpace(ScreenUtils.dpToPx(10, getResources()));
		settingLayout.addItem(new SettingLayout.Item(R.string.lock_record, getResources().getString(R.string.lock_record), 0, null, true,
				SettingLayout.SEP.NO, listener));
		dialog.setContentView(view);
		dialog.show();
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
	}

	/**
	 * Opens an options picker with the given title, entries and selection listener. Its dialog
	 * container is given full width at the bottom with no side margins, and the window slides in
	 * at the bottom with no dimming and no decor padding.
	 */
	private void showOptionsPicker(String title, List<String> options, com.bigkoo.pickerview.d.e listener) {
		com.bigkoo.pickerview.b.a builder = new com.bigkoo.pickerview.b.a(this, listener).a(title).b(20).c(0).a(0).a(true);
		OptionsPickerView pickerView = builder.a();
		pickerView.setPicker(options);
		Dialog dialog = pickerView.getDialog();
		if (dialog != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			params.leftMargin = 0;
			params.rightMargin = 0;
			pickerView.getDialogContainerLayout().setLayoutParams(params);
			Window window = dialog.getWindow();
			if (window != null) {
				window.setWindowAnimations(R.style.picker_view_slide_anim);
				window.setGravity(Gravity.BOTTOM);
				window.setDimAmount(0.0f);
				window.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams wl = window.getAttributes();
				wl.width = WindowManager.LayoutParams.MATCH_PARENT;
				wl.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(wl);
			}
		}
		pickerView.show();
	}

	/**
	 * Builds the account names for the bind picker. An account is marked with -already_bind when
	 * any AuthBlock in authBlocks carries its CRC, low byte first; entries of other types are
	 * ignored. Without an account list only the current account is offered. Picking a marked entry
	 * shows a toast and returns false; any other pick is stored in mPickerSelect and shown on
	 * target.
	 */
	private void showSelectToBindAppUser(final TextView target, List<GwUser> users, List<Object> authBlocks) {
		final List<String> names = new ArrayList<>();
		String name;
		if (users != null) {
			byte[] crc16Bytes;
			for (int i = 0; i < users.size(); i++) {
				boolean isBinded = false;
				// a user is bound when an auth block starts with the CRC16 of its account
				short crc16 = CommEncrypt.CRC16A001(CommonUtils.longToBytes(users.get(i).userId), 8);
				for (int j = 0; authBlocks != null && j < authBlocks.size(); j++) {
					Object obj = authBlocks.get(j);
					if (obj instanceof AuthBlock) {
						crc16Bytes = ((AuthBlock) obj).userCrc;
						if (crc16Bytes[0] == (byte) crc16 && crc16Bytes[1] == (byte) (crc16 >> 8)) {
							isBinded = true;
							break;
						}
					}
				}
				name = users.get(i).name;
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
				// The test is a substring match on the displayed name, so an account name that
				// itself contains the already_bind text is treated as bound.
				if (names.get(options1).contains(getResources().getString(R.string.already_bind))) {
					Toast.makeText(DisplayExtActivity.this, R.string.already_bind, Toast.LENGTH_SHORT).show();
					return false;
				}
				mPickerSelect = (short) options1;
				target.setText((CharSequence) names.get(mPickerSelect));
				return true;
			}
		});
	}

	/**
	 * Turns the sensor slots from the UI model into one vertical list. Each slot.index points into
	 * mCommHelper.nvItems and nvStates, which give the name, icon and state text. Rows are
	 * tappable when nvPp is 3 or 7; a tap stores the row's nvId and requests sensor states, which
	 * HandleReadSensorStates shows. The list takes the first slot's position and width, and
	 * nothing is added when there are no slots.
	 */
	private void showSensorItems(ArrayList<IconSlot> list) {
		this.mDispList = new ArrayList<>();
		List<NvControlPoint> nvItems = this.mCommHelper.nvItems;
		List<CellValue> nvStates = this.mCommHelper.nvStates;
		for (IconSlot slot : list) {
			// buildNvState yields the message and state for the slot's raw value.
			McmdInfo state = this.mCommHelper.buildNvState(this, nvItems.get(slot.index), nvStates.get(slot.index).state, slot.value);
			int color;
			DeviceItem whiteItem = new DeviceItem();
			whiteItem.imageName = this.mCommHelper.getLightName(((NvControlPoint) nvItems.get(slot.index)).nvType, (byte) 0);
			whiteItem.id = ((NvControlPoint) nvItems.get(slot.index)).nvId;
			whiteItem.name = CommonUtils.fromNullTerminated(((NvControlPoint) nvItems.get(slot.index)).name);
			whiteItem.info = state.message;
			// altInfo is the message without spaces after EatUnnecessaryMessage; the adapter shows
			// it because setUseAltInfo is true.
			whiteItem.altInfo = EatUnnecessaryMessage(CommonUtils.removeSubstring(state.message, " "));
			// The colours chosen here are the same per-state values UpdateNvdata uses, so rows
			// keep a consistent colour when live updates arrive; a state not listed leaves
			// infoColor unset.
			switch (state.state) {
				case NVSTATE_NORMAL:
				color = -10656149;
				whiteItem.infoColor = color;
				break;
				case NVSTATE_ALARM:
				color = -65536;
				whiteItem.infoColor = color;
				break;
				case NVSTATE_HIGHLIGHT:
				color = -14236675;
				whiteItem.infoColor = color;
				break;
				case NVSTATE_WARN:
				color = -40704;
				whiteItem.infoColor = color;
				break;
				case NVSTATE_OFFLINE:
				case NVSTATE_INVALID:
				color = 0xFF343434;
				whiteItem.infoColor = color;
				break;
			}
			// only control types 3 and 7 react to a click
			if (((NvControlPoint) nvItems.get(slot.index)).nvPp == (byte) 3 || ((NvControlPoint) nvItems.get(slot.index)).nvPp == (byte) 7) {
				whiteItem.clickable = true;
			} else {
				whiteItem.clickable = false;
			}
			this.mDispList.add(whiteItem);
		}
		if (this.mDispList.size() > 0) {
			RecyclerView recyclerView = new RecyclerView(this);
			// Orientation 1 is LinearLayoutManager.VERTICAL.
			recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
			this.mDisplayAdapter = new ButtonItemAdapter(this, false, this.mDispList);
			this.mDisplayAdapter.setUseAltInfo(true);
			this.mDisplayAdapter.setShowInfo(true);
			this.mDisplayAdapter.setOnItemClickListener(new ButtonItemAdapter.ButtonItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					if (DisplayExtActivity.this.mDisplayAdapter.getItem(position).clickable) {
						DisplayExtActivity.this.mTmpNvId = (short) DisplayExtActivity.this.mDispList.get(position).id;
						ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
						mCommHelper.sendReadSensorStates(DisplayExtActivity.this.mGwId, DisplayExtActivity.this.mTmpNvId);
					}
				}
			});
			recyclerView.setAdapter(DisplayExtActivity.this.mDisplayAdapter);
			// Height runs from the first slot's y down to the screen bottom less 30 px; on a
			// screen 1920 px tall with y = 400 it is 1490.
			CellLayout.LayoutParams params = new CellLayout.LayoutParams(list.get(0).width,ScreenUtils.getScreenRect(this).height() -list.get(0).y -30);
			params.setX(list.get(0).x);
			params.setY(list.get(0).y);
			FileLogger.log("DisplayExtActivity", "lxjext A w:"+list.get(0).width+ "   h:"+list.get(0).height);
			FileLogger.log("DisplayExtActivity", "lxjext A x:"+list.get(0).x+ "   y:"+list.get(0).y);
			this.mCellLayout.addView(recyclerView, params);
		}
	}

	/**
	 * Opens a date-time picker limited to startDate through endDate with the given listener, laid
	 * out at the bottom of the screen like showOptionsPicker.
	 */
	private void showTimePicker(Calendar startDate, Calendar endDate, com.bigkoo.pickerview.d.g listener) {
		com.bigkoo.pickerview.b.b pickerBuilder = new com.bigkoo.pickerview.b.b(this, listener).a(getResources().getString(R.string.choose_time))
				.a(new boolean[]{true, true, true, true, true, true}).a(0)
				.a(startDate, endDate).a(true);
		TimePickerView timePicker = pickerBuilder.a();
		Dialog dialog = timePicker.getDialog();
		if (dialog != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			params.leftMargin = 0;
			params.rightMargin = 0;
			timePicker.getDialogContainerLayout().setLayoutParams(params);
			Window window = dialog.getWindow();
			if (window != null) {
				window.setWindowAnimations(R.style.picker_view_slide_anim);
				window.setGravity(Gravity.BOTTOM);
				window.setDimAmount(0.0f);
				window.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams wl = window.getAttributes();
				wl.width = WindowManager.LayoutParams.MATCH_PARENT;
				wl.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(wl);
			}
		}
		timePicker.show();
	}

	// Parses "yyyy-MM-dd HH:mm:ss" into {yy, MM, dd, HH, mm, ss}
	private byte[] stringToTime(String str) {
		// A string without exactly one space returns six zeros; a part that fails to parse stops
		// the fill, prints the error and returns the bytes set so far. Only the year is reduced
		// modulo 100, the other parts are cast to byte as they are. The password dialog writes its
		// start and end text in this pattern, both in its defaults and from the picker.
		byte[] bytes = new byte[6];
		try {
			String[] timeStr = str.split(" ");
			if (timeStr.length == 2) {
				int i;
				String[] date = timeStr[0].split("-");
				bytes[0] = (byte) (Integer.valueOf(date[0]).intValue() % 100);
				for (i = 1; i < date.length; i = i + 1) {
					bytes[i] = (byte) Integer.valueOf(date[i]).intValue();
				}
				String[] time = timeStr[1].split(":");
				for (i = 0; i < time.length; i = i + 1) {
					bytes[i + 3] = (byte) Integer.valueOf(time[i]).intValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

    /**
     * Formats the 6-byte lock time as yyyy-MM-dd HH:mm:ss by prefixing 20 to the year byte and
     * padding each field below 10 with a leading 0; a year byte of 7 becomes 2007 and a minute
     * byte of 5 becomes 05. It reverses stringToTime for years 2000 to 2099.
     */
    private String timeToString(byte[] t) {
        StringBuilder builder = new StringBuilder();
        builder.append("20");
        if (t[0] < 10) {
            builder.append("0");
        }
        builder.append(t[0]);
        builder.append("-");

        if (t[1] < 10) {
            builder.append("0");
        }
        builder.append(t[1]);
        builder.append("-");

        if (t[2] < 10) {
            builder.append("0");
        }
        builder.append(t[2]);
        builder.append(" ");

        if (t[3] < 10) {
            builder.append("0");
        }
        builder.append(t[3]);
        builder.append(":");

        if (t[4] < 10) {
            builder.append("0");
        }
        builder.append(t[4]);
        builder.append(":");

        if (t[5] < 10) {
            builder.append("0");
        }
        builder.append(t[5]);

        return builder.toString();
    }

    /**
     * Result of a channel operation. Result 0 applies each returned item through UpdateNvdata.
     * Result -1 asks that gateway for a fresh sensor report and shows cmd_timeout if the gateway
     * is still online or gateway_offline if not. Result 14 re-applies the account key and token
     * and asks the user to retry later. Any other code shows mCommHelper's error message for it.
     */
    @Override
    public void HandleChOperate(short result, final int gwIndex, ArrayList<McmdItem> list) {
        FileLogger.log("DisplayExtActivity", "HandleChOperate, result:" + result);
        if (result == 0) {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    McmdItem item = list.get(i);
                    UpdateNvdata(item.gwId, item.nvId, item.info);
                }
            }
        } else if (result == -1) {
            // sendSensorRequest takes a count and an array of gateway ids; here the array holds
            // the one gateway.
            int[] indexes = new int[1];
            indexes[0] = gwIndex;
            mCommHelper.sendSensorRequest((short) 1, indexes);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    // indexOfGateway converts the gateway id into its position in gatewayStates.
                    short index = mCommHelper.indexOfGateway(gwIndex);
                    if (mCommHelper.gatewayStates.get(index).online) {
                        Toast.makeText(DisplayExtActivity.this, R.string.cmd_timeout, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DisplayExtActivity.this, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
                    }
                    IsOnUiThread = false;
                }
            });
        } else if (result == 14) {
            FileLogger.log("DisplayExtActivity", "ChOperate, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast.makeText(DisplayExtActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast.makeText(DisplayExtActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Result of the gateway edit sent from the security dialog. With result 0 only sub commands 2
     * and 8 act: mTmpGwCp replaces the gateway entry, keeping its current permission, then
     * progress closes with edit_success. Result 14 re-applies keys and schedules a refresh after
     * 1500 ms; other failures close progress and show the error.
     */
    @Override
    public void HandleEditGwResult(short result, byte sub_cmd) {
        if (result == 0) {
            if (sub_cmd == 2 || sub_cmd == 8) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;
                        if (mTmpGwCp != null) {
                            short index = mCommHelper.indexOfGateway(mTmpGwCp.gwId);
                            mCommHelper.setGatewayAt(index, mTmpGwCp, mCommHelper.gatewayStates.get(index).permission);
                        }
                        mTmpGwCp = null;
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                        IsOnUiThread = false;
                    }
                });
            }
        } else if (result == 14) {
            FileLogger.log("DisplayExtActivity", "ReceiveEditGw, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    Toast.makeText(DisplayExtActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Result of adding a card on the lock. With result 0 the card record reported back, if any, is
     * appended to mLockUsers and, when the card list is open, as a new row numbered by the current
     * row count, keeping list and rows aligned; the add dialog then closes. Result 1 shows
     * add_failed and 2 timeout while the add dialog stays open; progress closes for every result.
     */
    @Override
    public void HandleLockAddCardGwResult(byte sub_cmd, final byte result, final CardUser info) {
        FileLogger.log("DisplayExtActivity", "HandleLockAddCardGwResult:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    if (info != null) {
                        // The stored list gains the card whether or not a card list is open; only
                        // the row append depends on the adapter.
                        mLockUsers.add(info);
                        if (mIndexNameInfoAdapter != null) {
                            String name = CommonUtils.fromNullTerminated(info.name);
                            mIndexNameInfoAdapter.addItem(new AvailableUserInfo(mIndexNameInfoAdapter.getItemCount(), name, "", ""));
                        }
                    }
                    mTmpUser = null;
                    if (mLockEditDialog != null) {
                        mLockEditDialog.dismiss();
                        mLockEditDialog = null;
                    }
                    Toast.makeText(DisplayExtActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
                } else if (result == 1) {
                    Toast.makeText(DisplayExtActivity.this, R.string.add_failed, Toast.LENGTH_SHORT).show();
                } else if (result == 2) {
                    Toast.makeText(DisplayExtActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                }
                ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Same flow as the card add result, for fingers; the appended row's second text names the
     * hijack mode.
     */
    @Override
    public void HandleLockAddFingerGwResult(byte sub_cmd, final byte result, final FingerRecord info) {
        FileLogger.log("DisplayExtActivity", "HandleLockAddFingerGwResult:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    if (info != null) {
                        mLockUsers.add(info);
                        if (mIndexNameInfoAdapter != null) {
                            String name = CommonUtils.fromNullTerminated(info.name);
                            String mode = "";
                            // Hijack flag 1 is labelled anti-hijacking and any other flag normal.
                            // The label is followed by the type string.
                            if (info.hijack == 1) {
                                //anti hijacking 
                                StringBuilder mbuilder = new StringBuilder();
                                mbuilder.append(getResources().getString(R.string.anti_hijacking)).append(getResources().getString(R.string.type));
                                mode = mbuilder.toString();
                            } else {
                                StringBuilder mbuilder = new StringBuilder();
                                mbuilder.append(getResources().getString(R.string.normal)).append(getResources().getString(R.string.type));
                                mode = mbuilder.toString();
                            }
                            mIndexNameInfoAdapter.addItem(new AvailableUserInfo(mIndexNameInfoAdapter.getItemCount(), name, mode, ""));
                        }
                    }
                    mTmpUser = null;
                    if (mLockEditDialog != null) {
                        mLockEditDialog.dismiss();
                        mLockEditDialog = null;
                    }
                    Toast.makeText(DisplayExtActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
                } else if (result == 1) {
                    Toast.makeText(DisplayExtActivity.this, R.string.add_failed, Toast.LENGTH_SHORT).show();
                } else if (result == 2) {
                    Toast.makeText(DisplayExtActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                }
                ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Closes progress and reports the administrator password change; a nonzero result is appended
     * to change_pass_failed.
     */
    @Override
    public void HandleLockEditAdmPw(final short result) {
        FileLogger.log("DisplayExtActivity", "HandleLockEditAdmPw:" + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                if (result == 0) {
                    Toast.makeText(DisplayExtActivity.this, R.string.change_pass_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.change_pass_failed) + ":" + result, Toast.LENGTH_SHORT).show();
                }
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Result of the app-account commands sent by the check list and showLockEditApp: 18 adds, 51
     * deletes, 20 edits. Add appends mTmpUser to mLockUsers and marks row mSelectedIndex checked
     * with the block's name. Delete and edit find the block through the CRC of mGwUsers at
     * mSelectedIndex and remove or replace it, then update that row. Failures only show a toast,
     * and progress closes in every case.
     */
    @Override
    public void HandleLockEditApp(final short result, final byte sub_cmd) {
        FileLogger.log("DisplayExtActivity", "HandleLockEditApp:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    if (sub_cmd == 18) {
                        if (mTmpUser != null) {
                            mLockUsers.add(mTmpUser);
                            // When mSelectedIndex is -1 the row update is skipped, but the block
                            // is still kept in mLockUsers.
                            if (mCheckNameInfoAdapter != null && mSelectedIndex >= 0) {
                                String name = mGwUsers.get(mSelectedIndex).name;
                                String pass = CommonUtils.fromNullTerminated(((AuthBlock) mTmpUser).name);
                                mCheckNameInfoAdapter.updateItem(mSelectedIndex, true, name, pass);
                            }
                            mSelectedIndex = -1;
                        }
                        if (mLockEditDialog != null) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 51) {
                        if (mSelectedIndex >= 0 && mLockUsers != null) {
                            int index = getIndexOfLockUser(mGwUsers.get(mSelectedIndex));
                            if (index != -1) {
                                mLockUsers.remove(index);
                            }
                            if (mCheckNameInfoAdapter != null) {
                                String name = mGwUsers.get(mSelectedIndex).name;
                                mCheckNameInfoAdapter.updateItem(mSelectedIndex, false, name, "");
                            }
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 20) {
                        if (mSelectedIndex >= 0 && mTmpUser != null && mLockUsers != null) {
                            int index = getIndexOfLockUser(mGwUsers.get(mSelectedIndex));
                            if (index != -1) {
                                mLockUsers.set(index, mTmpUser);
                            }
                            if (mCheckNameInfoAdapter != null) {
                                String name = mGwUsers.get(mSelectedIndex).name;
                                String pass = CommonUtils.fromNullTerminated(((AuthBlock) mTmpUser).name);
                                mCheckNameInfoAdapter.updateItem(mSelectedIndex, true, name, pass);
                            }
                        }
                        mSelectedIndex = -1;
                        if (mLockEditDialog != null) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (sub_cmd == 18) {
                        Toast.makeText(DisplayExtActivity.this, R.string.add_failed, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 51) {
                        Toast.makeText(DisplayExtActivity.this, R.string.del_failed, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 20) {
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_failure, Toast.LENGTH_SHORT).show();
                    }
                }
                ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Result of card edits: 4 add, 7 delete, 10 rename. Delete removes index mSelectedIndex from
     * both mLockUsers and the list adapter so positions stay aligned; rename stores mTmpUser there
     * and redraws the row. A successful add changes nothing here and leaves the progress dialog
     * showing, while every failure closes it.
     */
    @Override
    public void HandleLockEditCard(final short result, final byte sub_cmd) {
        FileLogger.log("DisplayExtActivity", "HandleLockEditCard:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    if (sub_cmd == 4) {
                        // nothing to update for a successful add here
                    } else if (sub_cmd == 7) {
                        if (mSelectedIndex >= 0 && mLockUsers != null) {
                            // The short index widens to int, so List.remove(int) removes by
                            // position rather than by object; the finger and password deletes rely
                            // on the same overload.
                            mLockUsers.remove(mSelectedIndex);
                            mIndexNameInfoAdapter.removeItem(mSelectedIndex);
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    } else if (sub_cmd == 10) {
                        if (mSelectedIndex >= 0 && mTmpUser != null && mLockUsers != null) {
                            mLockUsers.set(mSelectedIndex, mTmpUser);
                            mIndexNameInfoAdapter.getItem(mSelectedIndex).name = CommonUtils.fromNullTerminated(((CardUser) mTmpUser).name);
                            mIndexNameInfoAdapter.notifyItemChanged(mSelectedIndex);
                        }
                        if (mLockEditDialog != null) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    }
                } else {
                    if (sub_cmd == 4) {
                        Toast.makeText(DisplayExtActivity.this, R.string.add_failed, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 10) {
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_failure, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 7) {
                        Toast.makeText(DisplayExtActivity.this, R.string.del_failed, Toast.LENGTH_SHORT).show();
                    }
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                }
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Result of finger edits: 3 add, 9 edit, 6 delete, following the card handler's pattern. An
     * edit puts mTmpUser at mSelectedIndex and rebuilds the row's name and hijack text.
     */
    @Override
    public void HandleLockEditFinger(final short result, final byte sub_cmd) {
        FileLogger.log("DisplayExtActivity", "HandleLockEditFinger:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    if (sub_cmd == 3) {
                        //do nothing;
                    } else if (sub_cmd == 9) {
                        if (mSelectedIndex >= 0 && mTmpUser != null && mLockUsers != null) {
                            mLockUsers.set(mSelectedIndex, mTmpUser);

                            // mTmpUser is read here, before the edit dialog is dismissed below;
                            // that dialog's dismiss listener clears mTmpUser.
                            AvailableUserInfo info = mIndexNameInfoAdapter.getItem(mSelectedIndex);
                            info.name = CommonUtils.fromNullTerminated(((FingerRecord) mTmpUser).name);

                            StringBuilder mbuilder = new StringBuilder();
                            if (((FingerRecord) mTmpUser).hijack == 1) {
                                //anti hijacking 
                                mbuilder.append(getResources().getString(R.string.anti_hijacking)).append(getResources().getString(R.string.type));
                            } else {
                                mbuilder.append(getResources().getString(R.string.normal)).append(getResources().getString(R.string.type));
                            }
                            info.info = mbuilder.toString();

                            mIndexNameInfoAdapter.setItem(mSelectedIndex, info);
                        }
                        if (mLockEditDialog != null) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 6) {
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                        Toast.makeText(DisplayExtActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
                        if (mSelectedIndex >= 0 && mLockUsers != null) {
                            mLockUsers.remove(mSelectedIndex);
                            mIndexNameInfoAdapter.removeItem(mSelectedIndex);
                        }
                    }
                } else {
                    if (sub_cmd == 3) {
                        Toast.makeText(DisplayExtActivity.this, R.string.add_failed, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 9) {
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_failure, Toast.LENGTH_SHORT).show();
                    } else if (sub_cmd == 6) {
                        Toast.makeText(DisplayExtActivity.this, R.string.del_failed, Toast.LENGTH_SHORT).show();
                    }
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                }
                IsOnUiThread = false;
            }
        });
    }

    // sub_cmd: 5 add, 11 edit, 8 delete
    @Override
    public void HandleLockEditPw(final short result, final byte sub_cmd, final short record_idx, UserRecord user)
    {
        // Handles password results. An add appends the record passed in by the callback, not
        // mTmpUser, with the same type and detail text as HandleLockRdPw. An edit stores mTmpUser
        // at mSelectedIndex and rebuilds that row, and a delete removes the row. Result -1 adds
        // the retry_later hint to the failure toast, other failures show the plain toast, and
        // progress closes for every result.
        FileLogger.log("DisplayExtActivity", "HandleLockEditPw:" + result + ",sub_cmd:" + sub_cmd);
        // user is copied to a final local so the posted runnable can capture it.
        final UserRecord validuser = user;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (0 == result) {
                    if (5 == sub_cmd) {
                        if (validuser != null) {
                            mLockUsers.add(validuser);
                            if (null != mIndexNameInfoAdapter) {
                                String checkStr = "";
                                StringBuilder sb = new StringBuilder();
                                // Flag 0 has no detail text. Flag 1 shows the startTime to
                                // endTime window. Flag 2 shows endTime and unlockCount through
                                // the unlock_count_at string. Any other flag gives an empty type
                                // and detail.
                                if (validuser.flagByte == 0) {
                                    sb.append(getResources().getString(R.string.normal));
                                    sb.append(getResources().getString(R.string.type));
                                } else if (validuser.flagByte == 1) {
                                    sb.append(getResources().getString(R.string.temporary));
                                    sb.append("1");
                                    sb.append(getResources().getString(R.string.type));
                                    checkStr = timeToString(validuser.startTime) + "\r\n~"+timeToString(validuser.endTime);
                                } else if (validuser.flagByte == 2) {
                                    sb.append(getResources().getString(R.string.temporary));
                                    sb.append("2");
                                    sb.append(getResources().getString(R.string.type));
                                    checkStr = getResources().getString(R.string.unlock_count_at, timeToString(validuser.endTime), validuser.unlockCount);
                                }
                                mIndexNameInfoAdapter.addItem(new AvailableUserInfo(mIndexNameInfoAdapter.getItemCount(), CommonUtils.fromNullTerminated(validuser.name), sb.toString(), checkStr));
                            }
                        }
                        mTmpUser = null;
                        if (null != mLockEditDialog) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
                    } else if (11 == sub_cmd) {
                        if (mSelectedIndex >= 0) {
                            if (null != mTmpUser && null != mLockUsers) {
                                mLockUsers.set(mSelectedIndex, mTmpUser);
                                AvailableUserInfo info = mIndexNameInfoAdapter.getItem(mSelectedIndex);
                                info.name = CommonUtils.fromNullTerminated(((UserRecord)mTmpUser).name);
                                StringBuilder sb = new StringBuilder();
                                String checkStr = "";
                                // Flag 0 sets the detail to an empty string, so a row that was
                                // temporary loses its old time text; a flag other than 0, 1 or 2
                                // leaves the detail as it was and blanks the type text.
                                if (((UserRecord)mTmpUser).flagByte == 0) {
                                    sb.append(getResources().getString(R.string.normal));
                                    sb.append(getResources().getString(R.string.type));
                                    info.info = checkStr;
                                } else {
                                    if (((UserRecord) mTmpUser).flagByte == 1) {
                                        sb.append(getResources().getString(R.string.temporary));
                                        sb.append("1");
                                        sb.append(getResources().getString(R.string.type));
                                        checkStr = timeToString(((UserRecord) mTmpUser).startTime) + "\r\n~" + timeToString(((UserRecord) mTmpUser).endTime);
                                        info.info = checkStr;
                                    } else if (((UserRecord) mTmpUser).flagByte == 2) {
                                        sb.append(getResources().getString(R.string.temporary));
                                        sb.append("2");
                                        sb.append(getResources().getString(R.string.type));
                                        checkStr = getResources().getString(R.string.unlock_count_at, timeToString(((UserRecord) mTmpUser).endTime), ((UserRecord) mTmpUser).unlockCount);
                                        info.info = checkStr;
                                    }
                                }
                                info.typeInfo = sb.toString();
                                mIndexNameInfoAdapter.setItem(mSelectedIndex, info);
                            }
                        }
                        if (null != mLockEditDialog) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                    } else if (8 == sub_cmd) {
                        if (mSelectedIndex >= 0 && null != mLockUsers) {
                            mLockUsers.remove(mSelectedIndex);
                            mIndexNameInfoAdapter.removeItem(mSelectedIndex);
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
                    }
                }
                else if(-1 == result){
                    StringBuilder sb = new StringBuilder();
                    if(5 == sub_cmd){
                        sb.append(getResources().getString(R.string.add_failed)).append(",").append(getResources().getString(R.string.retry_later));
                        Toast.makeText(DisplayExtActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                    }else if(11 == sub_cmd){
                        sb.append(getResources().getString(R.string.edit_failure)).append(",").append(getResources().getString(R.string.retry_later));
                        Toast.makeText(DisplayExtActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                    }else if(8 == sub_cmd){
                        sb.append(getResources().getString(R.string.del_failed)).append(",").append(getResources().getString(R.string.retry_later));
                        Toast.makeText(DisplayExtActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                    }
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                }else{
                    if(5 == sub_cmd){
                        Toast.makeText(DisplayExtActivity.this, R.string.add_failed, Toast.LENGTH_SHORT).show();
                    }else if(11 == sub_cmd){
                        Toast.makeText(DisplayExtActivity.this, R.string.edit_failure, Toast.LENGTH_SHORT).show();
                    }else if(8 == sub_cmd){
                        Toast.makeText(DisplayExtActivity.this, R.string.del_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                IsOnUiThread=false;
            }
        });
    }

    // sub_cmd: 16 open the lock, 23 password check
    @Override
    public void HandleLockOperation(final short result, final byte sub_cmd) {
        // Sub command 16 reports an unlock: 0 success, 67 no permission, 10 busy, anything else
        // the failure code. Sub command 23 shows a toast only when the code is nonzero. Other sub
        // commands return without posting anything.
        FileLogger.log("DisplayExtActivity", "HandleLockOperation:" + result + ",SubCmd:" + sub_cmd);
        Runnable runnable;
        if (sub_cmd == 16) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    if (0 == result) {
                        Toast.makeText(DisplayExtActivity.this, R.string.lock_open_success, Toast.LENGTH_LONG).show();
                    } else if (67 == result) {//No permission
                        Toast.makeText(DisplayExtActivity.this, R.string.no_permission, Toast.LENGTH_LONG).show();
                    } else if(result == 10){
                        Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.system_busy), Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.lock_open_failed) + ":" + result, Toast.LENGTH_LONG).show();
                    }
                    IsOnUiThread =false;
                }
            };
        } else {
            if (sub_cmd != 23) {
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    if (0 != result) {
                        Toast.makeText(DisplayExtActivity.this,getResources().getString(R.string.error_pass) + ":" + result, Toast.LENGTH_LONG).show();
                    }
                    IsOnUiThread =false;
                }
            };
        }
        runOnUiThread(runnable);
    }

    /**
     * Reads the lock's app-account auth blocks page by page; page index 0 clears mLockUsers and
     * each page is appended. After each page the check rows are rebuilt for every gateway account,
     * matching a block by CRC and taking the block's name as the row's second text; with no
     * account list the rows stay empty. While Tag is 0 the next page is requested, and on the last
     * page progress closes and showLockCheckUsers opens. Every entry of mLockUsers is cast to
     * AuthBlock here.
     */
    @Override
    public void HandleLockRdApp(final short result, final byte Tag, final short index_idx, final byte user_count, final AuthBlock[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdApp:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<CheckUserInfo> checkUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else if (index_idx == 0) {
                // Cleared on the first page only, so after paging ends this list holds the
                // records of every page.
                mLockUsers.clear();
            }
            // The loop stops at user_count or the array length, whichever is smaller, so a count
            // larger than the array cannot overrun it.
            for (int i = 0; i < user_count && i < users.length; i++) {
                mLockUsers.add(users[i]);
            }
            if (null != mGwUsers) {

                for (int i = 0; i < mGwUsers.size(); i++) {
                    String matchUserName = null;
                    for (int j = 0; j < mLockUsers.size(); j++) {
                        AuthBlock block = (AuthBlock) mLockUsers.get(j);
                        byte[] idCode = CommonUtils.longToBytes(mGwUsers.get(i).userId);
                        short nCrc16 = CommEncrypt.CRC16A001(idCode, 8);
                        byte bLowCrc16 = (byte)nCrc16;
                        byte bHighCrc16 = (byte)(nCrc16>>8);

                        if (block.userCrc[0] == bLowCrc16 && block.userCrc[1] == bHighCrc16) {
                            matchUserName = CommonUtils.fromNullTerminated(block.name);
                            break;
                        }
                    }
                    boolean hasAuth = matchUserName != null;
                    matchUserName = matchUserName == null ? "" : matchUserName;
                    // checkUsers.size() before the add numbers rows 0, 1, 2 in the order of
                    // mGwUsers.
                    checkUsers.add(new CheckUserInfo(hasAuth, checkUsers.size(), mGwUsers.get(i).name, matchUserName));
                }
            }
            if (0 == Tag) {//There are more to get
                // The next start index follows this page. For example, 120 + 10 = 130 is sent as
                // 130.
                mCommHelper.sendNvRestore(mGwId, mNvId, (short) (index_idx + user_count));
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    showLockCheckUsers(getResources().getString(R.string.appuser_manage), checkUsers);
                    IsOnUiThread =false;
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.fetch_data_failed)+":"+result, Toast.LENGTH_SHORT).show();
                    IsOnUiThread =false;
                }
            };
        }
        runOnUiThread(runnable);
    }

    /**
     * Reads card users in pages like the app-account read. The rows are rebuilt from all of
     * mLockUsers after every page, so the list opened after the last page covers every page.
     */
    @Override
    public void HandleLockRdCard(final short result, final byte Tag, final short index_idx, final byte user_count, final CardUser[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdCard:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<AvailableUserInfo> cardUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else if (index_idx == 0) {
                mLockUsers.clear();
            }
            for (int i = 0; i < user_count && i < users.length; i++) {
                mLockUsers.add(users[i]);
            }
            for (int i = 0; i < mLockUsers.size(); i++) {
                cardUsers.add(new AvailableUserInfo(cardUsers.size(), CommonUtils.fromNullTerminated(((CardUser) mLockUsers.get(i)).name), "", ""));
            }
            if (0 == Tag) {//There are more to get
                // Same paging rule as the other reads: the next start index follows this page,
                // and no UI runs until the last page.
                mCommHelper.sendShortPairCode(mGwId, mNvId, (short) (index_idx + user_count));
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    showLockAvailableUsers(getResources().getString(R.string.card_manage), (byte) 2, cardUsers);
                    IsOnUiThread =false;
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.fetch_data_failed)+":"+result, Toast.LENGTH_SHORT).show();
                    IsOnUiThread =false;
                }
            };
        }
        runOnUiThread(runnable);
    }

    /**
     * Reads finger users in pages; each row's second text is the anti-hijacking or normal mode
     * followed by the type string.
     */
    @Override
    public void HandleLockRdFinger(final short result, final byte Tag, final short index_idx, final byte user_count, final FingerRecord[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdFinger:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<AvailableUserInfo> fingerUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else if (index_idx == 0) {
                mLockUsers.clear();
            }
            for (int i = 0; i < user_count && i < users.length; i++) {
                mLockUsers.add(users[i]);
            }
            for (int i = 0; i < mLockUsers.size(); i++) {
                FingerRecord user = (FingerRecord) mLockUsers.get(i);
                StringBuilder sb = new StringBuilder();
                if (1 == user.hijack) {
                    sb.append(getResources().getString(R.string.anti_hijacking));
                } else {
                    sb.append(getResources().getString(R.string.normal));
                }
                sb.append(getResources().getString(R.string.type));
                fingerUsers.add(new AvailableUserInfo(fingerUsers.size(), CommonUtils.fromNullTerminated(user.name), sb.toString(), ""));
            }
            if (0 == Tag) {//There are more to get
                // The start index for the next page follows this page, as in the other reads.
                mCommHelper.sendShortPair(mGwId, mNvId, (short) (index_idx + user_count));
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    showLockAvailableUsers(getResources().getString(R.string.finger_manage), (byte) 0, fingerUsers);
                    IsOnUiThread =false;
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.fetch_data_failed)+":"+result, Toast.LENGTH_SHORT).show();
                    IsOnUiThread =false;
                }
            };
        }
        runOnUiThread(runnable);
    }

    /**
     * Reads password users in pages; the type and detail texts are built per flagByte the same way
     * as in HandleLockEditPw.
     */
    @Override
    public void HandleLockRdPw(final short result, final byte Tag, final short index_idx, final byte user_count, final UserRecord[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdPw:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<AvailableUserInfo> pwUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else if (index_idx == 0) {
                mLockUsers.clear();
            }
            for (int i = 0; i < user_count && i < users.length; i++) {
                mLockUsers.add(users[i]);
            }
            for (int i = 0; i < mLockUsers.size(); i++) {
                String checkStr = "";
                UserRecord user = (UserRecord) mLockUsers.get(i);
                StringBuilder sb = new StringBuilder();
                if (user.flagByte == 0) {
                    sb.append(getResources().getString(R.string.normal));
                    sb.append(getResources().getString(R.string.type));
                } else if (user.flagByte == 1) {
                    sb.append(getResources().getString(R.string.temporary));
                    sb.append("1");
                    sb.append(getResources().getString(R.string.type));

                    // The window is shown as the start time, a line break, then a tilde and the
                    // end time.
                    checkStr = timeToString(user.startTime) + "\r\n~" + timeToString(user.endTime);
                } else if (user.flagByte == 2) {
                    sb.append(getResources().getString(R.string.temporary));
                    sb.append("2");
                    sb.append(getResources().getString(R.string.type));
                    checkStr = getResources().getString(R.string.unlock_count_at, timeToString(user.endTime), user.unlockCount);
                }
                pwUsers.add(new AvailableUserInfo(pwUsers.size(), CommonUtils.fromNullTerminated(user.name), sb.toString(), checkStr));
            }
            if (0 == Tag) {//There are more to get
                // The start index for the next page follows this page. The list opens only once
                // Tag is not 0.
                mCommHelper.sendNvWrite(mGwId, mNvId, (short) (index_idx + user_count));
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    showLockAvailableUsers(getResources().getString(R.string.password_manage), (byte) 1, pwUsers);
                    IsOnUiThread =false;
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.fetch_data_failed)+":"+result, Toast.LENGTH_SHORT).show();
                    IsOnUiThread =false;
                }
            };
        }
        runOnUiThread(runnable);
    }

    /**
     * Turns one page of lock records into rows numbered from index + 1: the date and time, then
     * the user name and the operation text from parseLockOpera. When a record list is open the
     * page is appended; otherwise a record dialog opens whose load-more asks for records from
     * mSelectedIndex. A nonzero finish shows fetch_over, and a failure shows the code.
     */
    @Override
    public void HandleLockRdRec(short result, byte finish, short index, byte count, LockRecRecord[] records) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleLockRdRec:" + result + ",finish:" + finish + ",index:" + index + ",count:" + count);
        if (result == 0) {
            final ArrayList<AvailableUserInfo> infoArray = new ArrayList<>();
            for (int i = 0; i < count && i < records.length; i++) {
                StringBuilder builder = new StringBuilder();
                StringBuilder builder1 = new StringBuilder();

                builder.append(DateUtils.daysToDateString(records[i].date))
                        .append(" ").append(com.calmelin.utils.DateUtils.formatHourMinute(records[i].time));

                builder1.append(com.calmelin.utils.CommonUtils.fromNullTerminated(records[i].userName))
                        .append(":").append(parseLockOpera(records[i].operation));
                // Row numbers continue across pages; index 20 gives 21., 22. and so on.
                String Id = index + i + 1 + ".";
                infoArray.add(new AvailableUserInfo(Id, builder.toString(), builder1.toString()));
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    if (mSmartRefreshLayout != null)
                        mSmartRefreshLayout.finishLoadMore(true);

                    if (mIndexNameInfoAdapter != null) {
                        mIndexNameInfoAdapter.addItems(infoArray);
                    } else {
                        showRecordDialog(getResources().getString(R.string.lock_record), infoArray, new com.scwang.smartrefresh.b.b() {
                            @Override
                            public void a(com.scwang.smartrefresh.a.j refreshLayout) {
                                com.calmelin.utils.FileLogger.log("DisplayExtActivity", "onLoadMore:" + mSelectedIndex);
                                // mSelectedIndex is read when load-more fires, after this callback
                                // has advanced it past the last page.
                                mCommHelper.sendNvUpdate(mGwId, mNvId, mSelectedIndex);
                            }
                        });
                    }
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    if (finish != 0) {
                        Toast.makeText(DisplayExtActivity.this, R.string.fetch_over, Toast.LENGTH_SHORT).show();
                    }
                    IsOnUiThread = false;
                }
            });

            // Set on the calling thread after the runnable is posted; with index 0 and count 10
            // the next load-more asks for offset 10.
            mSelectedIndex = (short) (index + count);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.fetch_data_failed) + ":" + result, Toast.LENGTH_SHORT).show();
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Handles a tap on a node icon. It first re-applies the account keys and schedules a refresh,
     * then stops with gateway_offline when the gateway state is missing or offline. Key 20 caches
     * trigger data, 106 starts the alarm record read, 21 opens lock settings, 104 opens the
     * security dialog, and any other key sends the byte FrameCodes.resolveTypeValue gives for it.
     * Keys 106 and 104 need a node with nvPp 3, keys 21 and 104 need gateway permission 0, and the
     * click sound plays only when the switch finishes without returning.
     */
    @Override
    protected void HandleNodeClicked(int gwId, short nvId, short key) {
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mCommHelper.delayedRefresh(1500);
        short index = mCommHelper.indexOfGateway(gwId);
        GatewayState index1 = mCommHelper.gatewayStates.get(index);

        if (index1 == null || !index1.online) {
            Toast.makeText(DisplayExtActivity.this, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
            com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleNodeClicked,offline:" + gwId);
            return;
        }

        switch (key) {
            case 20:
                mCommHelper.cacheTriggerData(gwId, nvId, (byte) 16, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff});
                // The clicked tag is gwId_nvId_key, for example 5_3_20, the same format
                // showAlarmRecBadge splits.
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;

            case 106:
                if (mCommHelper.findNvItem(gwId, nvId).nvPp != 3)
                    return;
                // Offset 0 starts a fresh read; HandleReadWarnRecResult then advances
                // mSelectedIndex page by page.
                mSelectedIndex = 0;
                mCommHelper.sendShortCommand(gwId, (short) 0);
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);

                ProgressDialogHelper.getInstance(this).showMessage("");

                break;

            case 21:
                if (mCommHelper.gatewayStates.get(index).permission == 0) {
                    showLockSettingDialog();
                } else {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;

            case 104:
                if (mCommHelper.findNvItem(gwId, nvId).nvPp != 3)
                    return;

                if (mCommHelper.gatewayStates.get(index).permission == 0) {
                    // index is the gateway's position in the tables, which the security dialog
                    // uses with getNode and gatewayStates.
                    showSecurityPropetyDialog(this, index);
                } else {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;

            default:
                mCommHelper.sendCommandWithByte(gwId, nvId, (byte) FrameCodes.resolveTypeValue(key));
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;
        }

        com.calmelin.utils.SoundVibrator.getInstance(this).playSound("switch_2.wav");
    }

    /**
     * Follows HandleChOperate for results 0, -1 and 14; any other failure shows send_failed with
     * the code.
     */
    @Override
    public void HandleNvDataDn(short result, int gwId, ArrayList<McmdItem> mCmdItems) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleNvDataDn, result:" + result);
        if (result == 0) {
            for (int i = 0; mCmdItems != null && i < mCmdItems.size(); i++) {
                UpdateNvdata(mCmdItems.get(i).gwId, mCmdItems.get(i).nvId, mCmdItems.get(i).info);
            }
        } else if (result == -1) {
            final int[] gwIds = {gwId};
            mCommHelper.sendSensorRequest((short) 1, gwIds);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    short index = mCommHelper.indexOfGateway(gwId);
                    GatewayState index1 = mCommHelper.gatewayStates.get(index);

                    Toast.makeText(DisplayExtActivity.this, (index1.online ? R.string.cmd_timeout : R.string.gateway_offline), Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        } else if (result == 14) {
            com.calmelin.utils.FileLogger.log("DisplayExtActivity", "NvDataDn, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast.makeText(DisplayExtActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.send_failed) + ":" + result, Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Applies read node data on success; result 14 re-applies keys and schedules a refresh after
     * 1500 ms, and other results are ignored.
     */
    @Override
    public void HandleNvDataRd(short result, ArrayList<McmdItem> mCmdItems) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleNvDataRd, result:" + result);
        if (result == 0) {
            for (int i = 0; mCmdItems != null && i < mCmdItems.size(); i++) {
                UpdateNvdata(mCmdItems.get(i).gwId, mCmdItems.get(i).nvId, mCmdItems.get(i).info);
            }
        } else if (result == 14) {
            com.calmelin.utils.FileLogger.log("DisplayExtActivity", "NvDataRd, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        }
    }

    /**
     * Applies each item through UpdateNvdata; a null list does nothing.
     */
    @Override
    public void HandleNvDataUp(ArrayList<McmdItem> mCmdItems) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleNvDataUp");
        for (int i = 0; mCmdItems != null && i < mCmdItems.size(); i++) {
            UpdateNvdata(mCmdItems.get(i).gwId, mCmdItems.get(i).nvId, mCmdItems.get(i).info);
        }

    }

    /**
     * Rebuilds mGwUsers from the first Count bound accounts, so BindGw must hold at least Count
     * entries. Result 14 re-applies keys and schedules a refresh; other failures show the code and
     * close progress.
     */
    @Override
    public void HandleReadGwBind(short result, int GwId, short Count, ChipSummary[] BindGw) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleReadGwBind:" + result + ",GwId:" + GwId + ",Count:" + Count);
        if (result == 0) {
            if (mGwUsers == null) {
                mGwUsers = new ArrayList<>();
            } else {
                mGwUsers.clear();
            }

            for (int i = 0; i < Count; i++) {
                GwUser user = new GwUser();
                user.userId = BindGw[i].userId;
                user.name = com.calmelin.utils.CommonUtils.fromNullTerminated(BindGw[i].userName);
                user.permission = BindGw[i].role;
                mGwUsers.add(user);
                com.calmelin.utils.FileLogger.log("DisplayExtActivity", "UserId:" + BindGw[i].userId);
            }

            // Offset 0 starts the lock's app-account block read, which HandleLockRdApp pages
            // through after clearing mLockUsers.
            mCommHelper.sendNvRestore(mGwId, mNvId, (short) 0);
        } else if (result == 14) {
            com.calmelin.utils.FileLogger.log("DisplayExtActivity", "ReadBindGw, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.fetch_data_failed) + ":" + result, Toast.LENGTH_SHORT).show();
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Shows a sensor's trigger history. SensorState packs up to 32 periods of two bits each,
     * period i in bits 2i and 2i+1; period 0 runs from TimeValues[0] to now and period i from
     * TimeValues[i] to TimeValues[i - 1]. For SensorState 6 (binary 0110), period 0 holds 2 and
     * shows not_triggered, period 1 holds 1 and shows triggered, and period 2 holds 0 and ends the
     * list. Any nonzero value other than 1 shows not_triggered.
     */
    @Override
    public void HandleReadSensorStates(short result, int[] TimeValues, long SensorState) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleReadSensorStates:" + result + ",States:" + SensorState);
        if (result == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;

                    ArrayList<AvailableUserInfo> infoArray = new ArrayList<>();
                    // two bits per period; 0 ends the list, 1 means triggered
                    for (int i = 0; i < 32; i++) {
                        // Shifting by 2i and masking with 3 isolates period i; for i = 1 that is
                        // bits 2 and 3.
                        byte state = (byte) ((SensorState >> (i * 2)) & 0x3);
                        if (state == 0)
                            break;

                        AvailableUserInfo info = new AvailableUserInfo();

                        info.indexNo = i == 0 ? ((com.calmelin.utils.DateUtils.formatHourMinute(TimeValues[0]) + "~") + com.calmelin.utils.DateUtils.getCurrentHourMinute())
                                : (com.calmelin.utils.DateUtils.formatHourMinute(TimeValues[i]) + "~" + com.calmelin.utils.DateUtils.formatHourMinute(TimeValues[i - 1]));
                        info.name = com.calmelin.utils.CommonUtils.fromNullTerminated(mCommHelper.findNvItem(mGwId, mTmpNvId).name);
                        info.info = getResources().getString(state == (byte) 1 ? R.string.triggered : R.string.not_triggered);

                        infoArray.add(info);
                    }

                    CellValue value = null;
                    NvControlPoint nv = null;

                    if (mDisplayAdapter != null) {
                        // The tapped row is found by mTmpNvId; when it is missing, nv and value
                        // stay null and the dialog fills no sensor details.
                        DeviceItem deviceItem = mDisplayAdapter.getItem(mDisplayAdapter.indexOfId(mTmpNvId));

                        if (deviceItem != null) {
                            int index = mCommHelper.indexOfNvItem(mGwId, (short) deviceItem.id);
                            nv = mCommHelper.nvItems.get(index);
                            value = mCommHelper.getNvState(index);
                        }
                    }

                    showSensorStatesDialog(DisplayExtActivity.this, nv, value, infoArray);
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    IsOnUiThread = false;

                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    Toast.makeText(DisplayExtActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        }
    }

    /**
     * Turns a page of alarm records into rows numbered from index + 1; records whose node is not
     * found are skipped without using a number. State 0 reads disarm. Otherwise each linked field
     * of the node's nvPp is masked out of the state, and a nonzero field is described by its
     * expression hint or by the name of a fixed-value field, a later field replacing an earlier
     * text. Result 11 marks the end of records; other failures show cmd_timeout for -1 or the
     * error message.
     */
    @Override
    public void HandleReadWarnRecResult(short result, byte finish, int index, short count, StatusRecord[] rec) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "ReceiveWarnRec, result:" + result + ",Index:" + index + ",Count:" + count);
        if (result == 0) {
            ArrayList<AvailableUserInfo> infoArray = new ArrayList<>();

            int number = index + 1;
            for (int k = 0; k < count; k++) {
                NvControlPoint nv = mCommHelper.findNvItem(rec[k].gwId, rec[k].nvId);
                com.calmelin.utils.FileLogger.log("DisplayExtActivity", "GwId:" + rec[k].gwId + ",NvId:" + rec[k].nvId + ", Nv is null:" + (nv == null));
                if (nv == null)
                    continue;

                AvailableUserInfo info = new AvailableUserInfo();
                info.indexNo = (number++) + ".";
                info.name = com.calmelin.utils.DateUtils.daysToDateString(rec[k].date) + " " + com.calmelin.utils.DateUtils.formatHourMinute(rec[k].time);

                if (rec[k].state != 0) {
                    ArrayList<SessionHeader> defs = mCommHelper.getLinkedFieldDefs(nv.nvPp);
                    for (int n = 0; n < defs.size(); n++) {
                        SessionHeader def = defs.get(n);
                        // val is the state ANDed with CommonUtils.bitMask(def.pos, def.count); it
                        // stays unshifted here, while the expression receives it shifted right by
                        // def.pos.
                        short val = (short) ((short) (int) com.calmelin.utils.CommonUtils.bitMask(def.pos, def.count) & rec[k].state);

                        if (val != 0) {
                            // field value is described by an expression
                            if ((def.cp & 0x10000L) != 0) {
                                String s = com.calmelin.utils.CommonUtils.fromNullTerminated(def.hint);

                                // subType 6 maps to base 1, 4 to 0 and any other value to 2, the
                                // same mapping showSensorStatesDialog applies.
                                int base = nv.subType == 6 ? 1 : (nv.subType == 4 ? 0 : 2);
                                info.info = ExpressionParser.parseExpre(s, val >> def.pos, " ", (byte) base);
                            } else {
                                // A field whose min equals max names a single value; the unshifted
                                // val must equal it exactly.
                                if (def.min == def.max && val == def.min) {
                                    info.info = com.calmelin.utils.CommonUtils.fromNullTerminated(def.name);
                                }
                            }
                        }
                    }
                } else {
                    info.info = getResources().getString(R.string.disarm);
                }

                // The node name is prefixed last, so each row reads name, colon, detail.
                info.info = com.calmelin.utils.CommonUtils.fromNullTerminated(nv.name) + ":" + info.info;
                infoArray.add(info);
            }

            final ArrayList<AvailableUserInfo> infoArray1 = infoArray;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    if (mSmartRefreshLayout != null)
                        mSmartRefreshLayout.finishLoadMore(true);

                    if (mIndexNameInfoAdapter != null) {
                        mIndexNameInfoAdapter.addItems(infoArray1);
                    } else {
                        showRecordDialog(getResources().getString(R.string.alarm_record), infoArray1, new com.scwang.smartrefresh.b.b() {
                            @Override
                            public void a(com.scwang.smartrefresh.a.j refreshLayout) {
                                com.calmelin.utils.FileLogger.log("DisplayExtActivity", "Record_onLoadMore, index:" + mSelectedIndex);
                                mCommHelper.sendShortCommand(mGwId, mSelectedIndex);
                            }
                        });

                        // Only the first page opens the dialog; that moment clears the app badge,
                        // stores 0 alarms for this node and redraws the node's badge.
                        BadgeNotifier.getInstance().clearBadge(DisplayExtActivity.this);
                        PreferenceHelper.putPreferenceIn(0, "WarnInfo", mGwId + "_" + mNvId, DisplayExtActivity.this);

                        showAlarmRecBadge();
                    }

                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    if (finish != 0) {
                        Toast.makeText(DisplayExtActivity.this, R.string.fetch_over, Toast.LENGTH_SHORT).show();
                    }
                    IsOnUiThread = false;
                }
            });
            // Next offset for load-more; index 30 with count 10 gives 40.
            mSelectedIndex = (short) (index + count);
            Log.d("DisplayExtActivity", "Record_17");
        } else if (result == 11) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    if (mSmartRefreshLayout != null)
                        mSmartRefreshLayout.finishLoadMore(true);
                    Toast.makeText(DisplayExtActivity.this, R.string.fetch_over, Toast.LENGTH_SHORT).show();
                    IsOnUiThread = false;
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast toast = result == -1 ? Toast.makeText(DisplayExtActivity.this, R.string.cmd_timeout, Toast.LENGTH_SHORT) :
                            Toast.makeText(DisplayExtActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT);
                    toast.show();
                    if (mSmartRefreshLayout != null)
                        mSmartRefreshLayout.finishLoadMore(false);
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    IsOnUiThread = false;
                }
            });
        }
    }

    public void IconBtnOnClick(View v) {
        v.getTag();
    }

    /**
     * Updates icons and sensor rows when this screen's gateway goes online or offline; other
     * gateways are ignored. Each icon takes its base name from its field definition, or
     * ic0_default, with suffix _0 online and _3 offline. The icon at list position i is applied to
     * the cell child at the same position, so children and mIconList must share order; a child
     * that is not a NodeView or a missing drawable is printed and skipped.
     */
    public void UpdateGwState(int GwId, boolean State) {
        FileLogger.log("DisplayExtActivity", "UpdateCell,GwId:" + GwId + ",Online:" + State);
        if (mGwId != GwId) {
            return;
        }

        SessionHeader nodeInfo;
        String tmpIconName;

        for (int i = 0; i < mIconList.size(); i++) {
            tmpIconName = "ic0_default";
            nodeInfo = mCommHelper.findFieldDef((short) mIconList.get(i).typeId);
            if (nodeInfo != null) {
                tmpIconName = CommonUtils.fromNullTerminated(nodeInfo.icon);
            }
            mIconList.get(i).imageName = State ? tmpIconName + "_0" : tmpIconName + "_3";

            if (mCellLayout != null) {
                try {
                    NodeView nodeview = (NodeView) mCellLayout.getChildAt(i);
                    // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
                    // Resources.NotFoundException, which the catch absorbs.
                    int resId = getResources().getIdentifier(mIconList.get(i).imageName, "drawable", getPackageName());
                    nodeview.SetNodeIcon(getResources().getDrawable(resId));
                } catch (Resources.NotFoundException | ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mDisplayAdapter != null) {
            String msg = null;
            int color;
            for (int index = 0; index < mDisplayAdapter.getItemCount(); index++) {
                // Online rows get a null message with the normal colour; offline rows get the
                // offline text and the offline colour.
                if (State) {
                    color = -10656149;
                } else {
                    msg = getResources().getString(R.string.offline);
                    color = 0xFF343434;
                }

                mDisplayAdapter.setItemInfoAndColor(index, msg, color);
            }
        }
    }

    /**
     * Writes a node's new text and colour into its sensor row. Updates for other gateways, or
     * before onCreate has finished, are dropped. The first row with that nvId receives the full
     * text and a short form: spaces removed, then passed through EatUnnecessaryMessage when the
     * row's eatMessage is set.
     */
    public void UpdateNvState(int GwId, short NvId, String display, int color) {
        if (GwId != mGwId) {
            return;
        }

        if (!IsCellTabReady) {
            return;
        }

        FileLogger.log("DisplayExtActivity", "UpdateUI,GwId:" + GwId + ",NvId:" + NvId + ",Msg:" + display);
        String disp;
        if (mDisplayAdapter != null) {
            for (int index = 0; index < mDisplayAdapter.getItemCount(); index++) {
                if (mDisplayAdapter.getItem(index).id == NvId) {
                    disp = mDisplayAdapter.getItem(index).eatMessage ? EatUnnecessaryMessage(CommonUtils.removeSubstring(
                            display, " ")) : CommonUtils.removeSubstring(display, " ");
                    // display keeps its spaces as the row's full text; disp is the short form.
                    mDisplayAdapter.updateItemInfoAndColor(index, display, disp, color);
                    break;
                }
            }
        }
    }

    /**
     * Posts the update to the UI thread with a colour chosen from the state: highlight, warn,
     * alarm, and invalid or offline each get their own value, and any other state the normal one.
     */
    public void UpdateNvdata(final int GwId, final short NvId, final McmdInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                // pick the text color from the node state
                int color = -10656149;
                switch (info.state) {
                    case NVSTATE_HIGHLIGHT:
                        color = -14236675;
                        break;
                    case NVSTATE_WARN:
                        color = -40704;
                        break;
                    case NVSTATE_ALARM:
                        color = -65536;
                        break;
                    case NVSTATE_INVALID:
                    case NVSTATE_OFFLINE:
                        color = 0xFF343434;
                        break;
                    default:
                        break;
                }
                UpdateNvState(GwId, NvId, info.message, color);
                IsOnUiThread = false;
            }
        });
    }

    /**
     * Registers as lock listener, switches CommHelper to its lock interface mode, and loads the
     * icon and sensor slots for mGwId and mNvId through LoadExtUiModel. The cell height fits the
     * icons alone when no sensor slot exists, and otherwise fills the screen below the status bar
     * and toolbar so the sensor list has room. IsCellTabReady becomes true only after icons, badge
     * and sensor list are in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IsOnUiThread = false;
        IsCellTabReady = false;

        this.mCommHelper = CommHelper.getInstance();
        mCommHelper.setLockListener(this);

        // Lock interface mode is set before the UI model is loaded and any command is sent from
        // this screen.
        mCommHelper.setMode(CommHelper.INTERFACE_LOCK);

        ArrayList<IconSlot> sensorList = new ArrayList<>();
        LoadExtUiModel(mGwId, mNvId, mIconList, sensorList);
        Rect rec = ScreenUtils.getScreenRect(this);
        if (sensorList.size() == 0) {// without sensor items the cell layout only has to fit the icons
            int height = 0;
            for (int i = 0; i < mIconList.size(); i++) {
                if (mIconList.get(i).y > height) {
                    height = mIconList.get(i).y;
                }
            }
            // For icons at y 0, 200 and 350 the height is 350 plus 30 dp plus the default icon
            // height, leaving room below the lowest icon.
            mCellLayout.setSize(rec.width(), height
                    + ScreenUtils.dpToPx(30, this.getResources())
                    + PageFragment.getImageSize(this, "ic0_default_0").height());
        } else {
            mCellLayout.setSize(rec.width(), rec.height() - ScreenUtils.getStatusBarHeight(this)
                    - (int) getResources().getDimension(R.dimen.toolbar_hei));

        }
        FileLogger.log("DisplayExtActivity", "lxjext w" + rec.width() +
                "    h" + (rec.height() - ScreenUtils.getStatusBarHeight(this) - (int) getResources().getDimension(R.dimen.toolbar_hei)));

        mCellLayout.addViewWithData(mIconList);

        showAlarmRecBadge();

        showSensorItems(sensorList);

        IsCellTabReady = true;
    }

    /**
     * Loops while IsOnUiThread is true, then lets the base class finish and drops the CommHelper
     * reference.
     */
    @Override
    public void onDestroy() {
        // wait until a pending UI update has finished
        while (IsOnUiThread) {
        }

        super.onDestroy();

        if (mCommHelper != null) {
            mCommHelper = null;
        }
    }

    /**
     * When readWarnRec is set, the flag is cleared and alarm records are read again from offset 0
     * with progress shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        FileLogger.log("DisplayExtActivity", "onResume");
        if (readWarnRec) {
            readWarnRec = false;
            mSelectedIndex = 0;
            mCommHelper.sendShortCommand(mGwId, mSelectedIndex);
            ProgressDialogHelper.getInstance(this).showMessage("");
        }
    }

    /**
     * Add or edit dialog for an app-account auth block on the lock; mode 1 needs the block.
     * Confirm requires a name of 1 to 20 bytes and a bound account, meaning mPickerSelect is not
     * -1. Add mode sends the block with sub command 18 and edit mode with 20; both store a
     * zero-filled name and the same fixed encoded password, and HandleLockEditApp handles the
     * result. Dismissing this dialog clears only the dialog field, so mTmpUser survives for the
     * result handler.
     */
    public void showLockEditApp(String title, final int mode, final AuthBlock user, int index) {

        if (mode == 1 && user == null) {
            throw new InvalidParameterException("FingerUser cannot be null");
        }

        mLockEditDialog = new Dialog(this, R.style.CustomDialog);

        View app = LayoutInflater.from(this)
                .inflate(R.layout.lock_editapp_layout, null);

        RelativeLayout bar = (RelativeLayout) app.findViewById(R.id.tool_bar);
        bar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        params.height = ScreenUtils.getStatusBarHeight(this)
                + (int) getResources().getDimension(R.dimen.toolbar_hei);

        bar.setLayoutParams(params);

        Button back = (Button) (app.findViewById(R.id.goback));
        back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLockEditDialog != null) {
                    mLockEditDialog.dismiss();
                    mLockEditDialog = null;
                }
            }
        });
        TextView tv_title = (TextView) app.findViewById(R.id.title);
        tv_title.setText(title);
        Button btnMenu = (Button) app.findViewById(R.id.menu);
        btnMenu.setVisibility(View.GONE);

        mPickerSelect = -1;
        final TextView bindButton = (TextView) app.findViewById(R.id.button_bind);
        if (user != null) {
            // A block whose CRC matches a known account shows that account's name and sets
            // mPickerSelect to 0, which allows confirm.
            String bindName = parseLockBindAppUserName(user.userCrc, mGwUsers);
            if (bindName != null) {
                mPickerSelect = 0;
                bindButton.setText(bindName);
            }
        }

        final EditText nameEdit = (EditText) app.findViewById(R.id.edit_name);

        // Add mode suggests remote_unlock followed by the index.
        nameEdit.setText(mode == 1 ? CommonUtils
                .fromNullTerminated(user.name) : getResources().getString(R.string.remote_unlock) + index);

        Button confirm = (Button) app.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                byte[] byteUserName = nameEdit.getText().toString().getBytes();

                if (byteUserName.length > 20 || byteUserName.length == 0) {
                    Toast.makeText(DisplayExtActivity.this,
                            R.string.username_invalid, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (mPickerSelect == -1) {
                    Toast.makeText(DisplayExtActivity.this,
                            R.string.select_bind_user, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mode == 0) {
                    if (user == null) {
                        short crc;
                        if (mGwUsers != null) {
                            // With an account list, the CRC comes from the account at
                            // mPickerSelect; with mPickerSelect 0 that is the first account.
                            crc = CommEncrypt.CRC16A001(
                                    CommonUtils.longToBytes(mGwUsers
                                            .get(mPickerSelect).userId),
                                    8);
                        } else {
                            crc = CommEncrypt.CRC16A001(
                                    CommonUtils.longToBytes(mCommHelper
                                            .getAccountId()),
                                    8);
                        }
                        // The CRC is stored low byte first. Example: 0x1234 gives userCrc[0] = 0x34
                        // and userCrc[1] = 0x12.
                        mTmpUser = new AuthBlock();
                        ((AuthBlock) mTmpUser).userCrc[0] = (byte) crc;
                        ((AuthBlock) mTmpUser).userCrc[1] = (byte) (crc >> 8);

                    } else {
                        // A block passed in by the check list keeps the CRC it was given there.
                        mTmpUser = user;
                    }
                    CommonUtils.fillBytes((byte) 0,
                            ((AuthBlock) mTmpUser).name,
                            20);
                    CommonUtils.copyBytesPadded(
                            ((AuthBlock) mTmpUser).name, byteUserName,
                            20);
                    ((AuthBlock) mTmpUser).type = 3;

                    // encode the default password 0xFFFFFF for the lock
                    byte tmpCrc1Pwd1 = (byte) (Math.random() * 0xFF);
                    byte[] tmpCrcEncode = new byte[9];
                    byte[] rawPassword = {(byte) 0xFF, (byte) 0xFF,
                            (byte) 0xFF
                    };
                    CommEncrypt.LockPwEncode(tmpCrcEncode, rawPassword,
                            tmpCrc1Pwd1);
                    // password receives all 9 bytes of the encoded buffer.
                    CommonUtils
                            .fillBytes((byte) 0, ((AuthBlock) mTmpUser).password,
                                    9);
                    CommonUtils.copyBytesPadded(((AuthBlock) mTmpUser).password,
                            tmpCrcEncode, tmpCrcEncode.length);

                    mCommHelper.sendGwCommandD(mGwId, mNvId,
                            (byte) 18, (AuthBlock) mTmpUser);
                } else {
                    CommonUtils.fillBytes((byte) 0, user.name,
                            20);
                    CommonUtils.copyBytesPadded(user.name, byteUserName,
                            20);

                    // encode the default password 0xFFFFFF for the lock
                    byte tmpCrc1Pwd1 = (byte) (Math.random() * 0xFF);
                    byte[] tmpCrcEncode = new byte[9];
                    byte[] rawPassword = {(byte) 0xFF, (byte) 0xFF,
                            (byte) 0xFF
                    };
                    CommEncrypt.LockPwEncode(tmpCrcEncode, rawPassword,
                            tmpCrc1Pwd1);

                    CommonUtils.fillBytes((byte) 0, user.password,
                            tmpCrcEncode.length);
                    CommonUtils.copyBytesPadded(user.password, tmpCrcEncode,
                            tmpCrcEncode.length);

                    mTmpUser = user;
                    mCommHelper.sendGwCommandD(mGwId, mNvId,
                            (byte) 20, user);
                }

                ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
            }
        });

        mLockEditDialog.setContentView(app);
        mLockEditDialog.show();
        mLockEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                mLockEditDialog = null;

            }
        });

        Window alertWindow = mLockEditDialog.getWindow();
        View rootView = alertWindow.getDecorView();
        int vPadding = 0;
        int hPadding = 0;
        rootView.setPadding(hPadding, vPadding, hPadding, vPadding);
        WindowManager.LayoutParams lp = alertWindow.getAttributes();
        // Together with the zero decor padding, MATCH_PARENT makes the dialog fill the whole
        // window.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertWindow.setAttributes(lp);
    }

    /**
     * Add or rename dialog for a card user; mode 1 needs the card. Add sends a new CardUser with
     * header 0xFF 0xFF, type 2 and payload 0 under sub command 4; rename changes the given record
     * in place and sends it under 10. HandleLockEditCard handles both results, and dismissing
     * clears mTmpUser and the dialog field.
     */
    public void showLockEditCard(String title, final int mode, final CardUser user,
                          int index) {

        if (mode == 1 && user == null) {
            throw new InvalidParameterException("FingerUser cannot be null");
        }

        mLockEditDialog = new Dialog(this, R.style.CustomDialog);

        View app = LayoutInflater.from(this).inflate(R.layout.lock_editcard_layout, null);

        RelativeLayout bar = (RelativeLayout) app.findViewById(R.id.tool_bar);
        bar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        params.height = ScreenUtils.getStatusBarHeight(this)
                + (int) getResources().getDimension(R.dimen.toolbar_hei);

        bar.setLayoutParams(params);
        Button back = (Button) (app.findViewById(R.id.goback));
        back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTmpUser = null;
                if (mLockEditDialog != null) {
                    mLockEditDialog.dismiss();
                    mLockEditDialog = null;
                }
            }
        });
        TextView tv_title = (TextView) app.findViewById(R.id.title);
        tv_title.setText(title);
        Button btnMenu = (Button) app.findViewById(R.id.menu);
        btnMenu.setVisibility(View.GONE);

        final EditText nameEdit = (EditText) app.findViewById(R.id.edit_name);

        nameEdit.setText(mode == 1 ? CommonUtils
                .fromNullTerminated(user.name) : getResources().getString(R.string.card) + index);

        Button confirm = (Button) app.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                byte[] byteUserName = nameEdit.getText().toString().getBytes();

                if (byteUserName.length > 20 || byteUserName.length == 0) {
                    Toast.makeText(DisplayExtActivity.this, R.string.username_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mode == 0) {

                    mTmpUser = new CardUser();
                    ((CardUser) mTmpUser).header[0] = (byte) 0xFF;
                    ((CardUser) mTmpUser).header[1] = (byte) 0xFF;

                    CommonUtils.fillBytes((byte) 0, ((CardUser) mTmpUser).name, 20);
                    CommonUtils.copyBytesPadded(((CardUser) mTmpUser).name, byteUserName, 20);
                    ((CardUser) mTmpUser).type = 2;
                    ((CardUser) mTmpUser).payload = 0;
                    mCommHelper.sendGwCommandG(mGwId, mNvId, (byte) 4, (CardUser) mTmpUser);
                } else {
                    CommonUtils.fillBytes((byte) 0, user.name, 20);
                    CommonUtils.copyBytesPadded(user.name, byteUserName, 20);
                    mTmpUser = user;
                    mCommHelper.sendGwCommandG(mGwId, mNvId, (byte) 10, user);
                }

                ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
            }
        });

        mLockEditDialog.setContentView(app);
        mLockEditDialog.show();
        mLockEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                mTmpUser = null;
                mLockEditDialog = null;
            }
        });

        Window alertWindow = mLockEditDialog.getWindow();
        View rootView = alertWindow.getDecorView();
        int vPadding = 0;
        int hPadding = 0;
        rootView.setPadding(hPadding, vPadding, hPadding, vPadding);
        WindowManager.LayoutParams lp = alertWindow.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        alertWindow.setAttributes(lp);
    }

    // mode 0 adds a new password user, mode 1 edits the given user.
    // 普通用户 - 临时用户1 - 临时用户2
    public void showLockEditPw(String title, final int mode, final UserRecord user, int index) {
        // Edit mode needs the record; add mode builds a new UserRecord on confirm and uses index
        // only in the default name.
        if (mode == 1 && user == null) {
            throw new InvalidParameterException("FingerUser cannot be null");
        }

        mLockEditDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.lock_editpw_layout, null);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight(this) + (int) this.getResources().getDimension(
                R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button go_back = (Button) view.findViewById(R.id.goback);
        go_back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        go_back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTmpUser = null;
                        mTmpDate = null;
                        if (mLockEditDialog != null) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                    }
                }
        );
        TextView title_txt = (TextView) view.findViewById(android.support.v4.R.id.title);
        title_txt.setText(title);
        Button menu = (Button) view.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        final EditText editName = (EditText) view.findViewById(R.id.edit_name);
        editName.setText(
                mode == 1 ? CommonUtils.fromNullTerminated(user.name) :
                        getResources().getString(R.string.password) + index);

        final CheckBox checkNormal = (CheckBox) view.findViewById(R.id.check_normal);
        final CheckBox checkTemp1 = (CheckBox) view.findViewById(R.id.check_temp1);
        final CheckBox checkTemp2 = (CheckBox) view.findViewById(R.id.check_temp2);

        final RelativeLayout layoutTime = (RelativeLayout) view.findViewById(R.id.layout_time);
        final TextView buttonStart = (TextView) view.findViewById(R.id.button_start);
        final TextView buttonEnd = (TextView) view.findViewById(R.id.button_end);

        final LinearLayout layoutUnlock = (LinearLayout) view.findViewById(R.id.layout_unlock_count);
        final TextView buttonUnlockCount = (TextView) view.findViewById(R.id.button_unlock_times);
        final TextInputLayout layoutPassword = (TextInputLayout) view.findViewById(R.id.layout_password);
        final TextInputEditText editPassword = (TextInputEditText) view.findViewById(R.id.edit_password);
        if (mode == 1) {
            // flagByte selects the user type. 0 is normal. 1 is temporary with a time window in
            // startTime/endTime. 2 is temporary with an unlock count in unlockCount. Any other value
            // leaves the checkboxes and rows as inflated, but the password is still decoded below.
            if (user.flagByte == 0) {
                checkNormal.setChecked((byte) 1);
                checkTemp1.setChecked((byte) 0);
                checkTemp2.setChecked((byte) 0);
                layoutTime.setVisibility(View.GONE);
                layoutUnlock.setVisibility(View.GONE);
                //隐藏密码
                if (isTextInputPassVisiable(layoutPassword)) {
                    // passwordVisibilityToggleRequested(true) flips the toggle, so it is invoked
                    // only when the current state differs: a normal user's code ends hidden and a
                    // temporary user's shown.
                    Class clazz = TextInputLayout.class;
                    try {
                        Method m = clazz.getDeclaredMethod("passwordVisibilityToggleRequested",
                                boolean.class);
                        m.setAccessible(true);
                        m.invoke(layoutPassword, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (user.flagByte == 1) {
                checkNormal.setChecked((byte) 0);
                checkTemp1.setChecked((byte) 1);
                checkTemp2.setChecked((byte) 0);
                layoutTime.setVisibility(View.VISIBLE);
                layoutUnlock.setVisibility(View.GONE);
                buttonStart.setText(timeToString(user.startTime));
                buttonEnd.setText(timeToString(user.endTime));
                if (!isTextInputPassVisiable(layoutPassword)) {
                    Class clazz = TextInputLayout.class;
                    try {
                        Method m = clazz.getDeclaredMethod("passwordVisibilityToggleRequested",
                                boolean.class);
                        m.setAccessible(true);
                        m.invoke(layoutPassword, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (user.flagByte == 2) {
                checkNormal.setChecked((byte) 0);
                checkTemp1.setChecked((byte) 0);
                checkTemp2.setChecked((byte) 1);
                layoutTime.setVisibility(View.GONE);
                layoutUnlock.setVisibility(View.VISIBLE);
                buttonUnlockCount.setText(user.unlockCount + "");
                if (!isTextInputPassVisiable(layoutPassword)) {
                    Class clazz = TextInputLayout.class;
                    try {
                        Method m = clazz.getDeclaredMethod("passwordVisibilityToggleRequested",
                                boolean.class);
                        m.setAccessible(true);
                        m.invoke(layoutPassword, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The stored password is decoded into 3 BCD bytes and shown as six digits whatever the
            // flag.
            byte[] addresses = new byte[3];
            CommEncrypt.LockPwDecode(addresses, user.password);
            editPassword.setText(String.format("%06d", BcdUtils.bcdToInt(addresses)));
        } else {
            checkNormal.setChecked((byte) 1);
            checkTemp1.setChecked((byte) 0);
            checkTemp2.setChecked((byte) 0);
            layoutTime.setVisibility(View.GONE);
            layoutUnlock.setVisibility(View.GONE);
            // Add mode defaults the window to now through the same time one day later, with
            // seconds 00, in the yyyy-MM-dd HH:mm:ss form stringToTime expects; at 09:15 both
            // texts end in 09:15:00.
            DateInfo date = DateUtils.toDateInfo(DateUtils.currentTimeMillis(),
                    (short) 1970);
            buttonStart.setText(String.format("%04d-%02d-%02d %02d:%02d:00", date.year, date.month,
                    date.day, date.hour, date.minute));
            DateInfo nextDay = DateUtils.toDateInfo(DateUtils.currentTimeMillis() + 24 * 60 * 60 * 1000L,
                    (short) 1970);
            buttonEnd.setText(String.format("%04d-%02d-%02d %02d:%02d:00", nextDay.year, nextDay.month,
                    nextDay.day, nextDay.hour, nextDay.minute));
        }

        checkNormal.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckBox checkBox, byte state) {
                if (state == 1) {
                    checkTemp1.setChecked((byte) 0);
                    checkTemp2.setChecked((byte) 0);
                    layoutTime.setVisibility(View.GONE);
                    layoutUnlock.setVisibility(View.GONE);
                    // In edit mode each type choice restores the stored code; in add mode normal
                    // clears the field for manual entry, while the temporary types fill a
                    // generated code that no stored record uses.
                    if (mode == 1) {
                        byte[] addresses = new byte[3];
                        CommEncrypt.LockPwDecode(addresses, user.password);
                        editPassword.setText(String.format("%06d", BcdUtils.bcdToInt(addresses)));
                    } else {
                        editPassword.setText("");
                    }
                    //隐藏密码
                    if (isTextInputPassVisiable(layoutPassword)) {
                        Class clazz = TextInputLayout.class;
                        try {
                            Method m = clazz.getDeclaredMethod("passwordVisibilityToggleRequested",
                                    boolean.class);
                            m.setAccessible(true);
                            m.invoke(layoutPassword, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        checkTemp1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckBox checkBox, byte state) {
                if (state == 1) {
                    checkNormal.setChecked((byte) 0);
                    checkTemp2.setChecked((byte) 0);
                    layoutTime.setVisibility(View.VISIBLE);
                    layoutUnlock.setVisibility(View.GONE);
                    if (mode == 1) {
                        byte[] addresses = new byte[3];
                        CommEncrypt.LockPwDecode(addresses, user.password);
                        editPassword.setText(String.format("%06d", BcdUtils.bcdToInt(addresses)));
                    } else {
                        // Generated against mLockUsers with type 1, so the code differs from every
                        // stored password.
                        editPassword.setText(
                                generaDiffLockPass(editName.getText().toString(),
                                        (byte) 1, mLockUsers));
                    }

                    //显示密码
                    if (!isTextInputPassVisiable(layoutPassword)) {
                        Class clazz = TextInputLayout.class;
                        try {
                            Method m = clazz.getDeclaredMethod("passwordVisibilityToggleRequested",
                                    boolean.class);
                            m.setAccessible(true);
                            m.invoke(layoutPassword, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        checkTemp2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckBox checkBox, byte state) {
                if (state == 1) {
                    checkNormal.setChecked((byte) 0);
                    checkTemp1.setChecked((byte) 0);
                    layoutTime.setVisibility(View.GONE);
                    layoutUnlock.setVisibility(View.VISIBLE);
                    if (mode == 1) {
                        byte[] addresses = new byte[3];
                        CommEncrypt.LockPwDecode(addresses, user.password);
                        editPassword.setText(String.format("%06d", BcdUtils.bcdToInt(addresses)));
                    } else {
                        editPassword.setText(
                                generaDiffLockPass(editName.getText().toString(),
                                        (byte) 2, mLockUsers));
                    }

                    //显示密码
                    if (!isTextInputPassVisiable(layoutPassword)) {
                        Class clazz = TextInputLayout.class;
                        try {
                            Method m = clazz.getDeclaredMethod("passwordVisibilityToggleRequested",
                                    boolean.class);
                            m.setAccessible(true);
                            m.invoke(layoutPassword, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start picker spans from now to 20 years ahead; the chosen date is kept in
                // mTmpDate for the end picker.
                Calendar selectedDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                endDate.set(selectedDate.get(Calendar.YEAR) + 20, selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH));
                showTimePicker(selectedDate, endDate, new com.bigkoo.pickerview.d.g() {
                    @Override
                    public boolean a(Date date, View v) {//选中事件回调
                        mTmpDate = date;
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        buttonStart.setText(format.format(date));
                        return true;
                    }
                });
            }
        });

        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end picker opens at the chosen start, or now, and spans 20 years from it.
                Calendar selectedDate = Calendar.getInstance();
                if (mTmpDate != null) {
                    selectedDate.setTime(mTmpDate);
                }
                Calendar endDate = Calendar.getInstance();
                endDate.set(selectedDate.get(Calendar.YEAR) + 20, selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH));
                showTimePicker(selectedDate, endDate, new com.bigkoo.pickerview.d.g() {
                    @Override
                    public boolean a(Date date, View v) {//选中事件回调
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        buttonEnd.setText(format.format(date));
                        return true;
                    }
                });
            }
        });

        // Unlock counts offered are "1" to "10". The chosen text is later parsed and stored as a
        // byte in unlockCount.
        final ArrayList<String> unlockList = new ArrayList<>();
        for (short i = 0; i < 10; i++) {
            unlockList.add(String.valueOf(i + 1));
        }
        buttonUnlockCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsPicker(getResources().getString(R.string.unlock_limit), unlockList,
                        new com.bigkoo.pickerview.d.e() {
                            @Override
                            public boolean a(int options1, int options2, int options3, View v) {
                                //返回的分别是三个级别的选中位置
                                if (options1 >= 0 && options1 < unlockList.size()) {
                                    buttonUnlockCount.setText(unlockList.get(options1));
                                }
                                return true;
                            }
                        });
            }
        });

        final Button confirm = (Button) view.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBytes uses the platform charset, which is UTF-8 on Android, so the 20-byte
                // limit counts bytes, not characters. Seven three-byte Chinese characters make 21
                // bytes and are rejected. The limit matches the 20-byte name filled below.
                byte[] nameBytes = editName.getText().toString().getBytes();
                String password = editPassword.getText().toString();
                // Normal checked gives 0; otherwise temp1 gives 1 and temp2 gives 2, and with no
                // box checked the type stays 0.
                int type = 0;
                if (checkNormal.getCheckeState() == (byte) 0) {
                    if (checkTemp1.getCheckeState() != (byte) 0) {
                        type = 1;
                    } else if (checkTemp2.getCheckeState() != (byte) 0) {
                        type = 2;
                    }
                }
                // The name is checked first, then the password length, which must be exactly six
                // characters.
                if (nameBytes.length > 20 || nameBytes.length == 0) {
                    Toast.makeText(DisplayExtActivity.this, R.string.username_invalid,
                            Toast.LENGTH_SHORT).show();
                } else if (password == null || password.length() != 6) {
                    Toast.makeText(DisplayExtActivity.this, R.string.password_invalid,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The new name and password are checked against the other records in
                    // mLockUsers. A rejection shows the same-password error and nothing is sent.
                    List<Object> otherUsers = mLockUsers == null ? null : new ArrayList<Object>(mLockUsers);
                    // Editing removes the record from a copy of the list, so keeping the same code
                    // is accepted and mLockUsers itself is not changed.
                    if (mode == 1 && otherUsers != null) {
                        otherUsers.remove(user);
                    }
                    if (isValidLockPass(editName.getText().toString(), password, (byte) type,
                            otherUsers)) {
                        byte[] passwordBytes;
                        if (mode == 0) {
                            // A new record gets magic bytes -1 (0xFF), typeByte 1 and flagByte set
                            // to the chosen type, and is sent below with sub command 5.
                            mTmpUser = new UserRecord();
                            ((UserRecord) mTmpUser).magic[0] = -1;
                            ((UserRecord) mTmpUser).magic[1] = -1;
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) mTmpUser).name, 20);
                            CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).name, nameBytes,
                                    20);

                            ((UserRecord) mTmpUser).typeByte = 1;
                            ((UserRecord) mTmpUser).flagByte = (byte) type;
                            // Type 1 copies the two displayed times; type 2 sets a window from now
                            // to one hour later and an unlock count parsed from the picker text,
                            // for example 3 from the text 3.
                            if (type == 1) {
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).startTime,
                                        stringToTime(buttonStart.getText().toString()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).endTime,
                                        stringToTime(buttonEnd.getText().toString()), 6);
                            } else if (type == 2) {
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).startTime,
                                        getAssignTime(System.currentTimeMillis()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).endTime,
                                        getAssignTime(System.currentTimeMillis() + 60 * 60 * 1000),
                                        6);
                                ((UserRecord) mTmpUser).unlockCount =
                                        (byte) Integer
                                                .valueOf
                                                        (buttonUnlockCount.getText().toString())
                                                .intValue();
                            }

                            // The six digits are packed as BCD and encoded with a random byte into
                            // a 9-byte buffer. (int)(Math.random() * 255.0) ranges over 0..254.
                            // The record's password is cleared before the copy so no old bytes remain.
                            passwordBytes = BcdUtils.intToBcd(Integer.parseInt(password));
                            byte[] passwordAddress = new byte[9];
                            CommEncrypt.LockPwEncode(passwordAddress, passwordBytes,
                                    (byte) (int) (Math.random() * 255.0));
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) mTmpUser).password, 9);
                            CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).password,
                                    passwordAddress, 9);
                            mCommHelper.sendGwCommandAf(mGwId, mNvId, (byte) 5,
                                    (UserRecord) mTmpUser);
                        } else {
                            // Edit mode changes the record itself, the object held in mLockUsers,
                            // so the list entry carries the new values before the result returns;
                            // a change to type 0 keeps the old start, end and unlock count bytes.
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) user).name, 20);
                            CommonUtils.copyBytesPadded(((UserRecord) user).name, nameBytes, 20);
                            user.flagByte = (byte) type;
                            if (type == 1) {
                                CommonUtils.copyBytesPadded(((UserRecord) user).startTime,
                                        stringToTime(buttonStart.getText().toString()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) user).endTime,
                                        stringToTime(buttonEnd.getText().toString()), 6);
                            } else if (type == 2) {
                                CommonUtils.copyBytesPadded(((UserRecord) user).startTime,
                                        getAssignTime(System.currentTimeMillis()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) user).endTime,
                                        getAssignTime(System.currentTimeMillis() + 60 * 60 * 1000),
                                        6);
                                user.unlockCount = (byte) Integer.valueOf(buttonUnlockCount.getText()
                                        .toString()).intValue();
                            }
                            passwordBytes = BcdUtils.intToBcd(Integer.parseInt(password));
                            byte[] passwordAddress = new byte[9];
                            CommEncrypt.LockPwEncode(passwordAddress, passwordBytes,
                                    (byte) (int) (Math.random() * 255.0));
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) user).password, 9);
                            CommonUtils.copyBytesPadded(((UserRecord) user).password,
                                    passwordAddress, 9);
                            mTmpUser = user;
                            // Sub command 11 marks an edit for HandleLockEditPw, which sets
                            // mTmpUser back at mSelectedIndex.
                            mCommHelper.sendGwCommandAf(mGwId, mNvId, (byte) 11,
                                    user);
                        }
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");

                    } else {
                        Toast.makeText(DisplayExtActivity.this, R.string.error_same_password,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mLockEditDialog.setContentView(view);
        mLockEditDialog.show();
        // Any close clears the picked start time, the pending record and the dialog field.
        mLockEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mTmpDate = null;
                mTmpUser = null;
                mLockEditDialog = null;
            }
        });

        Window window = mLockEditDialog.getWindow();
        //去掉dialog默认的padding
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置dialog的宽高为屏幕的宽高
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

    /**
     * Record list with load-more. It sets the mSmartRefreshLayout and mIndexNameInfoAdapter fields
     * that the lock and alarm record callbacks test, and the listener asks for the next page. Back
     * and dismiss reset mSelectedIndex to -1 and clear both fields, so the next first page opens a
     * new dialog.
     */
    public void showRecordDialog(String title, ArrayList<AvailableUserInfo> datas,
            final com.scwang.smartrefresh.b.b listener) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View layout = getLayoutInflater()
                .inflate(R.layout.smartrefresh_recyclerview_layout, null, false);

        RelativeLayout toolbar = (RelativeLayout) layout.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight(this) + (int) this.getResources().getDimension(
                R.dimen.toolbar_hei);
        toolbar.setLayoutParams(lp);

        Button go_back = (Button) layout.findViewById(R.id.goback);
        go_back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        go_back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedIndex = -1;
                        if (mIndexNameInfoAdapter != null) {
                            mIndexNameInfoAdapter.clear();
                            mIndexNameInfoAdapter = null;
                        }
                        mSmartRefreshLayout = null;
                        dialog.dismiss();
                    }
                }
        );
        TextView title_txt = (TextView) layout.findViewById(android.support.v4.R.id.title);
        title_txt.setText(title);
        Button menu = (Button) layout.findViewById(R.id.menu);
        menu.setVisibility(View.INVISIBLE);
        mSmartRefreshLayout = (SmartRefreshLayout) layout.findViewById(R.id.smart_refresh_layout);
        // Only load-more is used; pull-to-refresh stays off.
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setOnLoadMoreListener(listener);

        mIndexNameInfoAdapter = new IndexInfoAdapter(this, datas);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        RecyclerView fingerRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        fingerRecyclerView.setLayoutManager(layoutManager);
        fingerRecyclerView.setItemAnimator(new DefaultItemAnimator());
        fingerRecyclerView.setAdapter(mIndexNameInfoAdapter);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mSelectedIndex = -1;
                if (mIndexNameInfoAdapter != null) {
                    mIndexNameInfoAdapter.clear();
                    mIndexNameInfoAdapter = null;
                }
                mSmartRefreshLayout = null;
            }
        });
        dialog.setContentView(layout);
        dialog.show();

        Window window = dialog.getWindow();
        //去掉dialog默认的padding
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置dialog的宽高为屏幕的宽高
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lps);
    }

	/**
	 * Security settings dialog for the gateway at table position GatewayId. The gateway's nvBlock
	 * is parsed into a Frame whose fields decide the sections shown: phone numbers unless flagB is
	 * 1, the disarm code when status is 1, the voice switch when flagC is 0, and the DC power
	 * switch under the test below. Save requires admin permission, writes every section back into
	 * the frame, serializes it into a copy of the gateway entry kept in mTmpGwCp and sends it with
	 * sendPCommand 8.
	 */
	public void showSecurityPropetyDialog(final Activity activity, final short GatewayId) {
		final Dialog efulldialog = new Dialog(activity, R.style.CustomDialog);
		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.security_property_layout, null, false);

		RelativeLayout toolbarLayout = (RelativeLayout) dialogView.findViewById(R.id.tool_bar);
		toolbarLayout.setBackgroundColor(activity.getResources().getColor(R.color.toolbar));
		ViewGroup.LayoutParams lp = toolbarLayout.getLayoutParams();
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
		// Frame.parse reads the block from offset 0; the frame object is kept and changed by the
		// save handler.
		frame.parse(gwcp.nvBlock, 0);

		RelativeLayout rllayout = (RelativeLayout) dialogView.findViewById(R.id.layout_hint_phone);
		RecyclerView rcyPhone = (RecyclerView) dialogView.findViewById(R.id.recyclerview_phone);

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

		final int len = 20;
		// Delay options are 1 second at index 0 and index times 5 seconds after it: 1, 5, 10 up to
		// 95.
		ArrayList<String> data = new ArrayList<>();
		data.add(0, "1" + getResources().getString(R.string.second));
		for (int i = 1; i < len; i++) {
			data.add(i, String.valueOf(i * 5) + getResources().getString(R.string.second));
		}
		final MaterialSpinner spinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_delay);
		spinner.setItems(data);
		// frame.version holds the delay in seconds; 15 selects index 3, while 1 selects index 0
		// because 1 / 5 is 0.
		spinner.setSelectedIndex(frame.version / 5);

		final TextInputEditText disarmEdit = (TextInputEditText) dialogView.findViewById(R.id.edit_disarm);
		if (frame.status == 1) {
			disarmEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (disarmEdit.hasFocus()) {
						// Scrolls the form while the code field has focus so the field stays in
						// view.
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
						// Text that does not parse as a number falls through to the digit filter
						// below.
						int total = Integer.valueOf(editable);
						if (total == 0){
							s.delete(0,editable.length());
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Removes every non-digit character and writes the result back only when it
					// changed, so unchanged text is not written again.
					String str = Pattern.compile("[^0-9]").matcher(editable).replaceAll("").trim();

					if (!str.equals(editable)) {
						s.replace(0, editable.length(), str);
					}

				}
			});

			disarmEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			// A counter of 0 leaves the field empty, so the save check asks for a code.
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
			// flagA is used as the index: 0 enable, 1 disable.
			vspinner.setSelectedIndex(frame.flagA);
		} else {
			RelativeLayout flagAlayou = (RelativeLayout) dialogView.findViewById(R.id.layout_voice_off);
			flagAlayou.setVisibility(View.GONE);
		}

		/*********alarm out*************/

		FileLogger.log("DisplayExtActivity", "devlamp_8 ");

		final MaterialSpinner powerDCSpinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_power_dc_en);

		// Shown when flagE is 1 or the gateway is of type 1001 with version 81 or newer; save
		// repeats the same test before writing flagF.
		if ((frame.flagE != 1) && !((gwcp.version >= 81) && (gwcp.gwType == 1001))){
			RelativeLayout rl = (RelativeLayout) dialogView.findViewById(R.id.layout_power_dc_en);
			rl.setVisibility(View.GONE);
		} else {
			// This spinner lists disable before enable, so flagF 0 means disabled, the reverse of
			// the voice spinner's order.
			powerDCSpinner.setItems(new ArrayList<>(Arrays.asList(getResources().getString(R.string.disable), getResources().getString(R.string.enable))));
			powerDCSpinner.setSelectedIndex(frame.flagF);
		}

		ArrayList<String> alarmOutData = new ArrayList<>();
		// Both lists restart empty each time the dialog opens, so spinner indexes always refer to
		// this build.
		AlarmOutNvCpList = new ArrayList<>();
		AlarmOutGwCpList = new ArrayList<>();
		int alarmIndex = 0;

		// Entry 0 stands for "no output"
		alarmOutData.add(alarmIndex, getString(R.string.empty));
		alarmIndex++;

		// A gateway's outputs are offered only when its state exists, both it and this gateway
		// have permission 0, and this gateway has version 73 or newer or flagD above 0. The
		// outputs are nodes on that gateway with bit 0x04 set in flags and nvType 1.
		for (short i = 0; i < mCommHelper.gateways.size(); i++) {
			GatewayState gwTmpState = mCommHelper.gatewayStates.get(i);
			GwCp gwTmpGwCp = mCommHelper.getNode(i);
			FileLogger.log("DisplayExtActivity", "devlamp_8_1  gwcp:" + gwTmpGwCp + "  gwstatus:" + gwTmpState + "  pm:" + gwTmpState.permission + "  ver:" + gwcp.version);
			if ((gwTmpState != null) && ((gwcp.version >= 73) || (frame.flagD > 0)) && (gwTmpState.permission == 0) && (gatewayState.permission == 0)) {
				FileLogger.log("DisplayExtActivity", "devlamp_8_1 " + i);
				AlarmOutGwCpList.add(gwTmpGwCp);
				for (short j = 0; j < mCommHelper.nvItems.size(); j++) {
					NvControlPoint nvtmp = mCommHelper.nvItems.get(j);
					FileLogger.log("DisplayExtActivity", "devlamp_8_2 " + j + "  " + nvtmp.nvType + "  " + nvtmp.nvType + (nvtmp.flags & 0x04l));
					if ((nvtmp.gwId == gwTmpGwCp.gwId) && ((nvtmp.flags & 0x04l) > 0) && (nvtmp.nvType == 1)) {
						FileLogger.log("DisplayExtActivity", "devlamp_8_3 " + j);
						// Labels include the gateway name only when more than two gateways are
						// known.
						alarmOutData.add(alarmIndex, mCommHelper.gateways.size() > 2 ? String.format("%s . %s . %s",
								CommonUtils.fromNullTerminated(gwTmpGwCp.name), CommonUtils.fromNullTerminated(nvtmp.location), CommonUtils.fromNullTerminated(nvtmp.name)) :
								String.format("%s . %s", CommonUtils.fromNullTerminated(nvtmp.location), CommonUtils.fromNullTerminated(nvtmp.name)));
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
		// Each slot k stores the output's gwId in records[k].value and its nvId in
		// records[k].version. A match at list position 2 selects spinner index 3; no match selects
		// 0, the empty entry.
		for (alarmOutIndex = 0; alarmOutIndex < AlarmOutNvCpList.size(); alarmOutIndex++) {
			if ((AlarmOutNvCpList.get(alarmOutIndex).gwId == frame.records[0].value) &&
					(AlarmOutNvCpList.get(alarmOutIndex).nvId == frame.records[0].version)) {
				break;
			}
		}
		AlarmOut0spinner.setSelectedIndex((alarmOutIndex < AlarmOutNvCpList.size()) ? alarmOutIndex + 1 : 0);

		final MaterialSpinner AlarmOut1spinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_AlarmOut1);
		AlarmOut1spinner.setItems(alarmOutData);
		for (alarmOutIndex = 0; alarmOutIndex < AlarmOutNvCpList.size(); alarmOutIndex++) {
			if ((AlarmOutNvCpList.get(alarmOutIndex).gwId == frame.records[1].value) &&
					(AlarmOutNvCpList.get(alarmOutIndex).nvId == frame.records[1].version)) {
				break;
			}
		}
		AlarmOut1spinner.setSelectedIndex((alarmOutIndex < AlarmOutNvCpList.size()) ? alarmOutIndex + 1 : 0);

		final MaterialSpinner AlarmOut2spinner = (MaterialSpinner) dialogView.findViewById(R.id.spinner_AlarmOut2);
		AlarmOut2spinner.setItems(alarmOutData);
		for (alarmOutIndex = 0; alarmOutIndex < AlarmOutNvCpList.size(); alarmOutIndex++) {
			if ((AlarmOutNvCpList.get(alarmOutIndex).gwId == frame.records[2].value) &&
					(AlarmOutNvCpList.get(alarmOutIndex).nvId == frame.records[2].version)) {
				break;
			}
		}
		AlarmOut2spinner.setSelectedIndex((alarmOutIndex < AlarmOutNvCpList.size()) ? alarmOutIndex + 1 : 0);

		final RecyclerView recyclerView = rcyPhone;
		final RecyclerView recyclerViewPlan = rcyPlan;
		button_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Permission is checked again at save time from the current gateway state;
				// anything but 0 stops the save.
				GatewayState gateway = mCommHelper.getGatewayStateById(gwcp.gwId);
				if ((gateway == null) || gateway.permission != 0) {
					Toast.makeText(DisplayExtActivity.this, R.string.no_admin, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// When the disarm section is shown, the code needs at least 6 digits.
				if ((frame.status == 1) && (disarmEdit.getText().length() < 6)) {
					Toast.makeText(DisplayExtActivity.this, R.string.password_set_hint, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Phone rows are read from the visible children by position. With the default
				// country-code text the number is stored as typed; otherwise it becomes
				// code-number without the plus, so +44 with 12345 becomes 44-12345, and an empty
				// number clears the slot. The 16-byte token takes the number's bytes and is zero
				// padded, so longer numbers are cut at 16 bytes. A row that throws is printed and
				// left unchanged.
				if (frame.flagB != 1) {
					for (int i = 0; i < frame.blocks.length; i++) {
						try {
							View view = recyclerView.getChildAt(i);
							PhoneAdapter.PhoneHolder phoneHolder = (PhoneAdapter.PhoneHolder) recyclerView.getChildViewHolder(view);
							String standNum = phoneHolder.phoneInput.getText().toString();
							String countryCode = phoneHolder.codeView.getText().toString();
							String newNumDesc = null;
							byte[] newNum = null;
							if (getResources().getString(R.string.country_code).equals(countryCode)) {
								newNum = CommonUtils.stringToBytes(standNum);

							} else {
								newNumDesc = standNum.equals("") ? null : countryCode.replace("+", "") + "-" + standNum;
								newNum = newNumDesc == null ? null : CommonUtils.stringToBytes(newNumDesc);

							}
							for (int j = 0; j < 16; j++) {
								if (newNum != null && j < newNum.length) {
									frame.blocks[i].token[j] = (byte) (newNum[j]);
								} else {
									frame.blocks[i].token[j] = (byte) 0;
								}
							}

							// The call and message check states are stored in major and minor.
							frame.blocks[i].major = phoneHolder.callCheck.getCheckeState();
							frame.blocks[i].minor = phoneHolder.messageCheck.getCheckeState();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				for (int i = 0; i < frame.entries.length; i++) {
					View view = recyclerViewPlan.getChildAt(i);
					AlarmPlanAdapter.PlanHolder planHolder = (AlarmPlanAdapter.PlanHolder) recyclerViewPlan.getChildViewHolder(view);
					// Action index 0 is stored as -1, other indexes as they are. The offset is
					// hour index times 3600000 plus minute index times 60000, so 7 and 30 give
					// 27000000.
					byte topTime = (byte) planHolder.actionSpinner.getSelectedIndex();
					topTime = topTime == 0 ? -1 : topTime;
					frame.entries[i].flag = topTime;

					// Hours and minutes in milliseconds
					int tdist = ((byte) planHolder.hourSpinner.getSelectedIndex()) * 3600 * 1000 +
							((byte) planHolder.minuteSpinner.getSelectedIndex()) * 1 * 60 * 1000;
					frame.entries[i].value = tdist;
				}

				// Delay index 3 stores 15; index 0 stores 1, since 0 is replaced by 1.
				frame.version = (byte) (spinner.getSelectedIndex() * 5);
				frame.version = frame.version == 0 ? 1 : frame.version;

				try {
					if (frame.status == 1) {
						// A parse failure leaves frame.counter as it was and nothing is sent.
						frame.counter = Integer.parseInt(disarmEdit.getText().toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(DisplayExtActivity.this, R.string.password_set_hint, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (frame.flagC == 0) {
					frame.flagA = (byte) vspinner.getSelectedIndex();
				}

				if ((frame.flagE == 1) || ((gwcp.version >= 81) && (gwcp.gwType == 1001))) {
					frame.flagF = (byte) powerDCSpinner.getSelectedIndex();
				}

				// An alarm output already chosen for an earlier slot is cleared in later slots
				byte alarmOut0Ind = (byte) AlarmOut0spinner.getSelectedIndex();
				if (alarmOut0Ind == 0) {
					frame.records[0].version = -1;
					frame.records[0].value = -1;
				} else {
					frame.records[0].version = AlarmOutNvCpList.get(alarmOut0Ind - 1).nvId;
					frame.records[0].value = AlarmOutNvCpList.get(alarmOut0Ind - 1).gwId;
				}

				// alarmOut1Used stays 0 when slot 1 is empty or duplicated, and 0 already means
				// empty for slot 2, so slot 2 is compared only with outputs in use. If slots 0 and
				// 1 both pick index 2, slot 1 is cleared to -1, -1.
				byte alarmOut1Used = 0;
				byte alarmOut1Ind = (byte) AlarmOut1spinner.getSelectedIndex();
				if ((alarmOut1Ind == 0) || (alarmOut1Ind == alarmOut0Ind)) {
					frame.records[1].version = -1;
					frame.records[1].value = -1;
				} else {
					frame.records[1].version = AlarmOutNvCpList.get(alarmOut1Ind - 1).nvId;
					frame.records[1].value = AlarmOutNvCpList.get(alarmOut1Ind - 1).gwId;
					alarmOut1Used = alarmOut1Ind;
				}

				byte alarmOut2Ind = (byte) AlarmOut2spinner.getSelectedIndex();
				if ((alarmOut2Ind == 0) || (alarmOut2Ind == alarmOut0Ind) || (alarmOut2Ind == alarmOut1Used)) {
					frame.records[2].version = -1;
					frame.records[2].value = -1;
				} else {
					frame.records[2].version = AlarmOutNvCpList.get(alarmOut2Ind - 1).nvId;
					frame.records[2].value = AlarmOutNvCpList.get(alarmOut2Ind - 1).gwId;
				}

				(mTmpGwCp = new GwCp()).copy(gwcp);
				// The original gateway entry stays untouched; HandleEditGwResult installs this
				// copy only after the gateway reports success.
				mTmpGwCp.nvBlock = frame.serialize();
				mCommHelper.sendPCommand((byte) 8, mTmpGwCp);

				ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");

			}
		});

		efulldialog.setContentView(dialogView);
		efulldialog.show();
		Window dialogWindow = efulldialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams plp = dialogWindow.getAttributes();
		plp.width = WindowManager.LayoutParams.MATCH_PARENT;
		plp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(plp);
	}

	/**
	 * Shows a sensor's online, trigger, energy, tamper and power state from cellValue, with indexInfos
	 * listed below.
	 */
	public void showSensorStatesDialog(final Activity activity, final NvControlPoint nvControlPoint,
												 CellValue cellValue, final List<AvailableUserInfo> indexInfos) {
		// getLinkedName supplies the expression text for the node's nvPp; without a node or a cell
		// value the item list is empty and no sensor details are filled.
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
		TextView txtPower = (TextView) dialogView.findViewById(R.id.txt_power);
		byte onlineState;
		String expressions = nvControlPoint == null ? null : mCommHelper.getLinkedName(nvControlPoint.nvPp);
		// Sub type 6 maps to 1, sub type 4 to 0, anything else to 2
		if (nvControlPoint != null && nvControlPoint.subType == 6) {
			onlineState = 1;
		} else {
			onlineState = (byte) (nvControlPoint != null && nvControlPoint.subType == 4 ? 0 : 2);
		}
		List<ExpreItem> items = (nvControlPoint == null || cellValue == null) ? new ArrayList<ExpreItem>()
				: ExpressionParser.parseExpreList(expressions, cellValue.value, onlineState);
		if (items != null) {
			// Cell state 0 means online; state 2 shows offline, and any other nonzero state or a
			// missing cell value shows invalid, with the trigger, energy and tamper texts blanked.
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
				// trigger, 3 to energy, 2 to tamper and 4 to power.
				if (items.size() >= 5) {
					ExpreItem item = items.get(1);
					txtTrigger.setText(item.text.equals("") ? getResources().getString(R.string.triggle_normal) : item.text);
					txtTrigger.setTextColor(item.value == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));

					item = items.get(3);
					txtEnergy.setText(item.text.equals("") ? getResources().getString(R.string.energy_normal) : item.text);
					txtEnergy.setTextColor(item.value == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));

					item = items.get(2);
					txtTamper.setText(item.text.equals("") ? getResources().getString(R.string.tamper_normal) : item.text);
					txtTamper.setTextColor(item.value == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));


					item = items.get(4);
					txtPower.setText(item.text.equals("") ? getResources().getString(R.string.power_off) : item.text);
					txtPower.setTextColor(item.value == 1 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green));
				}
			}
		}

		// Replaces the shared adapter field; closing this dialog clears it, which record callbacks
		// read as no open list.
		mIndexNameInfoAdapter = new IndexInfoAdapter(activity, indexInfos);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity,
				LinearLayoutManager.VERTICAL, false);
		RecyclerView recyclerview = (RecyclerView)dialogView.findViewById(R.id.recycler_view);
		recyclerview.setLayoutManager(linearLayoutManager);
		recyclerview.setItemAnimator(new DefaultItemAnimator());
		recyclerview.setAdapter(mIndexNameInfoAdapter);

		// An empty period list shows no_data while the dialog still opens.
		if(indexInfos.size()==0){
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
		}

		efulldialog.setContentView(dialogView);
		efulldialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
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
