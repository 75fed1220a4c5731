package com.calmelin.remotecontrol.ExtActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.remotecontrol.IndexInfoAdapter;
import com.calmelin.utils.DateInfo;
import com.calmelin.utils.DateUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.BcdUtils;
import com.calmelin.display.ScreenUtils;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.checkbox.CheckBox;
import com.quanma.smarthome.R;
import com.scwang.smartrefresh.SmartRefreshLayout;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity for a lock device that hosts two full-screen dialogs: one to add or edit a password
 * user and one to page through user records. The dialog, the record being sent and the chosen
 * start time live in fields so the listeners can reach them, and every dismissal clears them
 * again.
 */
public class DisplayExtActivity extends ExtActivity implements LockResultListener {

    private Dialog mLockEditDialog;

    private List<Object> mLockUsers;

    private Date mTmpDate = null;

    private Object mTmpUser;

    private IndexInfoAdapter mIndexNameInfoAdapter;

    private SmartRefreshLayout mSmartRefreshLayout;

    private short mSelectedIndex = -1;

    private CommHelper mCommHelper;


    // mode 0 adds a new password user, mode 1 edits the given user.
    // 普通用户 - 临时用户1 - 临时用户2
    public void showLockEditPw(String title, final int mode, final UserRecord user, int index) {
        // Mode 1 reads the name, type, times and password from the record, so it needs one. Mode 0
        // never touches user and builds a fresh record on confirm.
        if (mode == 1 && user == null) {
            throw new InvalidParameterException("FingerUser cannot be null");
        }

        mLockEditDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.lock_editpw_layout, null);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        // The toolbar height is the status bar height plus toolbar_hei. For example, 24 px plus 56
        // px gives an 80 px bar.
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
        // The menu button is GONE here. The record dialog below uses INVISIBLE, which keeps the
        // button's space in the toolbar.
        menu.setVisibility(View.GONE);

        final EditText editName = (EditText) view.findViewById(R.id.edit_name);
        editName.setText(
                mode == 1 ? CommonUtils.fromNullTerminated(user.nameField) :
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
            // macFirst/macSecond. 2 is temporary with an unlock count in checksum. Any other value
            // leaves the checkboxes and rows as inflated, but the password is still decoded below.
            if (user.flagByte == 0) {
                checkNormal.setChecked((byte) 1);
                checkTemp1.setChecked((byte) 0);
                checkTemp2.setChecked((byte) 0);
                layoutTime.setVisibility(View.GONE);
                layoutUnlock.setVisibility(View.GONE);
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
            } else if (user.flagByte == 1) {
                checkNormal.setChecked((byte) 0);
                checkTemp1.setChecked((byte) 1);
                checkTemp2.setChecked((byte) 0);
                layoutTime.setVisibility(View.VISIBLE);
                layoutUnlock.setVisibility(View.GONE);
                buttonStart.setText(timeToString(user.macFirst));
                buttonEnd.setText(timeToString(user.macSecond));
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
                buttonUnlockCount.setText(user.checksum + "");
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
            // The stored field is decoded into three BCD bytes and shown as six digits. If
            // bcdToInt returns 12345, the field shows "012345", so leading zeros survive.
            byte[] addresses = new byte[3];
            CommEncrypt.LockPwDecode(addresses, user.addressField);
            editPassword.setText(String.format("%06d", BcdUtils.bcdToInt(addresses)));
        } else {
            checkNormal.setChecked((byte) 1);
            checkTemp1.setChecked((byte) 0);
            checkTemp2.setChecked((byte) 0);
            layoutTime.setVisibility(View.GONE);
            layoutUnlock.setVisibility(View.GONE);
            // A new user defaults to a normal type with a window from now to the same time one day
            // later. The text uses the same yyyy-MM-dd HH:mm:ss layout the pickers write, because
            // the confirm step parses it back with stringToTime.
            DateInfo date = DateUtils.toDateInfo(DateUtils.currentTimeMillis(),
                    (short) 1970);
            buttonStart.setText(String.format("%04d-%02d-%02d %02d:%02d:00", date.year, date.month,
                    date.day, date.hour, date.minute));
            buttonEnd.setText(String.format("%04d-%02d-%02d %02d:%02d:00", date.year, date.month,
                    date.day + 1, date.hour, date.minute));
        }

        // The three checkboxes act as one choice: checking one unchecks the other two. Unchecking
        // (state 0) does nothing, so all three can end up unchecked, and confirm then treats that
        // as type 0.
        checkNormal.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckBox checkBox, byte state) {
                if (state == 1) {
                    checkTemp1.setChecked((byte) 0);
                    checkTemp2.setChecked((byte) 0);
                    layoutTime.setVisibility(View.GONE);
                    layoutUnlock.setVisibility(View.GONE);
                    // In edit mode, switching type restores the stored password. In add mode,
                    // normal clears the field for typing, while the temporary types below fill in
                    // a password from generaDiffLockPass for that type and the current users.
                    if (mode == 1) {
                        byte[] addresses = new byte[3];
                        CommEncrypt.LockPwDecode(addresses, user.addressField);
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
                        CommEncrypt.LockPwDecode(addresses, user.addressField);
                        editPassword.setText(String.format("%06d", BcdUtils.bcdToInt(addresses)));
                    } else {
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
                        CommEncrypt.LockPwDecode(addresses, user.addressField);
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
                Calendar selectedDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                endDate.set(selectedDate.get(Calendar.YEAR) + 20, selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH));
                showTimePicker(selectedDate, endDate, new com.bigkoo.pickerview.d.g() {
                    @Override
                    public boolean a(Date date, View v) {//选中事件回调
                        // The chosen start is kept so the end picker opens from it.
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
                Calendar selectedDate = Calendar.getInstance();
                // The end picker starts from the chosen start, or from now if none was picked. Its
                // limit is 20 years past that starting date.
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
        // byte in checksum.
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
                            public boolean a(int i, int i2, int i3, View v) {
                                //返回的分别是三个级别的选中位置
                                if (i >= 0 && i < unlockList.size()) {
                                    buttonUnlockCount.setText(unlockList.get(i));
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
                // bytes and are rejected. The limit matches the 20-byte nameField filled below.
                byte[] nameBytes = editName.getText().toString().getBytes();
                String password = editPassword.getText().toString();
                int type = 0;
                // type stays 0 when the normal box is checked or when no box is checked.
                if (checkNormal.getCheckeState() == (byte) 0) {
                    if (checkTemp1.getCheckeState() != (byte) 0) {
                        type = 1;
                    } else if (checkTemp2.getCheckeState() != (byte) 0) {
                        type = 2;
                    }
                }
                if (nameBytes.length > 20 || nameBytes.length == 0) {
                    Toast.makeText(DisplayExtActivity.this, R.string.username_invalid,
                            Toast.LENGTH_SHORT).show();
                } else if (password == null || password.length() != 6) {
                    Toast.makeText(DisplayExtActivity.this, R.string.password_invalid,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The new name and password are checked against mLockUsers. A rejection shows
                    // the same-password error and nothing is sent.
                    if (isValidLockPass(editName.getText().toString(), password, (byte) type,
                            mLockUsers)) {
                        byte[] passwordBytes;
                        if (mode == 0) {
                            // The new record gets 0xFF in both magic bytes and typeByte 1. The
                            // name is zero-filled first so a short name keeps trailing zeros,
                            // which fromNullTerminated relies on when reading it back.
                            mTmpUser = new UserRecord();
                            ((UserRecord) mTmpUser).magic[0] = -1;
                            ((UserRecord) mTmpUser).magic[1] = -1;
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) mTmpUser).nameField, 20);
                            CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).nameField, nameBytes,
                                    20);

                            ((UserRecord) mTmpUser).typeByte = 1;
                            ((UserRecord) mTmpUser).flagByte = (byte) type;
                            if (type == 1) {
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).macFirst,
                                        stringToTime(buttonStart.getText().toString()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).macSecond,
                                        stringToTime(buttonEnd.getText().toString()), 6);
                            } else if (type == 2) {
                                // A count-limited user gets a fixed one-hour window: now to now +
                                // 3,600,000 ms.
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).macFirst,
                                        getAssignTime(System.currentTimeMillis()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).macSecond,
                                        getAssignTime(System.currentTimeMillis() + 60 * 60 * 1000),
                                        6);
                                ((UserRecord) mTmpUser).checksum =
                                        (byte) Integer
                                                .valueOf
                                                        (buttonUnlockCount.getText().toString())
                                                .intValue();
                            }

                            // The six digits are packed as BCD and encoded with a random byte into
                            // a 9-byte buffer. (int)(Math.random() * 255.0) ranges over 0..254.
                            // addressField is cleared before the copy so no old bytes remain.
                            passwordBytes = BcdUtils.intToBcd(Integer.parseInt(password));
                            byte[] passwordAddress = new byte[9];
                            CommEncrypt.LockPwEncode(passwordAddress, passwordBytes,
                                    (byte) (int) (Math.random() * 255.0));
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) mTmpUser).addressField, 9);
                            CommonUtils.copyBytesPadded(((UserRecord) mTmpUser).addressField,
                                    passwordAddress, 9);
                            // New records go out with command code 5. Edited ones go out below
                            // with code 11.
                            mCommHelper.sendUserCommand(mGwId, mNvId, (byte) 5,
                                    (UserRecord) mTmpUser);
                        } else {
                            // Edit mode changes the passed record in place. Its magic and typeByte
                            // are kept as they were.
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) user).nameField, 20);
                            CommonUtils.copyBytesPadded(((UserRecord) user).nameField, nameBytes, 20);
                            user.flagByte = (byte) type;
                            if (type == 1) {
                                CommonUtils.copyBytesPadded(((UserRecord) user).macFirst,
                                        stringToTime(buttonStart.getText().toString()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) user).macSecond,
                                        stringToTime(buttonEnd.getText().toString()), 6);
                            } else if (type == 2) {
                                CommonUtils.copyBytesPadded(((UserRecord) user).macFirst,
                                        getAssignTime(System.currentTimeMillis()), 6);
                                CommonUtils.copyBytesPadded(((UserRecord) user).macSecond,
                                        getAssignTime(System.currentTimeMillis() + 60 * 60 * 1000),
                                        6);
                                user.checksum = (byte) Integer.valueOf(buttonUnlockCount.getText()
                                        .toString()).intValue();
                            }
                            passwordBytes = BcdUtils.intToBcd(Integer.parseInt(password));
                            byte[] passwordAddress = new byte[9];
                            CommEncrypt.LockPwEncode(passwordAddress, passwordBytes,
                                    (byte) (int) (Math.random() * 255.0));
                            CommonUtils.fillBytes((byte) 0, ((UserRecord) user).addressField, 9);
                            CommonUtils.copyBytesPadded(((UserRecord) user).addressField,
                                    passwordAddress, 9);
                            // mTmpUser is set before sending, so it refers to the record in flight
                            // when the result arrives.
                            mTmpUser = user;
                            mCommHelper.sendUserCommand(mGwId, mNvId, (byte) 11,
                                    (UserRecord) user);
                        }
                        // The progress message is shown after the command is sent. The edit dialog
                        // stays open.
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
        // Every dismissal clears the temporary start time, the pending record and the dialog
        // reference, not only the back button. The back button clears them too and then dismisses,
        // which runs this again.
        mLockEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mTmpDate = null;
                mTmpUser = null;
                mLockEditDialog = null;
            }
        });

        // Padding and MATCH_PARENT are applied after show() so the dialog fills the screen instead
        // of using the style's default size.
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
     * Shows records with load-more only; pull-to-refresh is off, and the caller's listener fetches
     * further pages. The adapter and refresh layout stay in fields while the dialog is open so
     * later pages can reach them.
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
                        // The back button resets the selection to -1 and releases the adapter and
                        // refresh layout. The dismiss listener below does the same for any other
                        // way of closing.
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
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setOnLoadMoreListener(listener);

        mIndexNameInfoAdapter = new IndexInfoAdapter(this, datas);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        RecyclerView fingerRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        fingerRecyclerView.setLayoutManager(layoutManager);
        fingerRecyclerView.setItemAnimator(new DefaultItemAnimator());
        fingerRecyclerView.setAdapter(mIndexNameInfoAdapter);

        // Clearing the adapter and nulling the fields means a later showRecordDialog always starts
        // with a new adapter and no selection.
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
}
