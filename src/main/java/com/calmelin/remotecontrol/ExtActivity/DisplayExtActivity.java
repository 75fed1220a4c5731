package com.calmelin.remotecontrol.ExtActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.display.ScreenUtils;
import com.calmelin.remotecontrol.CheckNameAdapter;
import com.calmelin.remotecontrol.ButtonItemAdapter;
import com.calmelin.remotecontrol.IndexInfoAdapter;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.utils.DateInfo;
import com.calmelin.utils.DateUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.BcdUtils;
import com.calmelin.widget.badgeview.BadgeView;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.workspace.NodeView;
import com.quanma.smarthome.R;
import com.scwang.smartrefresh.SmartRefreshLayout;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisplayExtActivity extends ExtActivity implements LockResultListener {
    private static final String TAG = "DisplayExtActivity";
    private static final boolean DEBUG = false;

    private CommHelper mCommHelper;

    private Dialog mLockEditDialog;


    private List<GwUser> mGwUsers;


    private short mSelectedIndex = -1;

    private List<Object> mLockUsers;

    private IndexInfoAdapter mIndexNameInfoAdapter;

    private SmartRefreshLayout mSmartRefreshLayout;

    private ArrayList<DeviceItem> mDispList;

    private boolean IsCellTabReady = false;
    private boolean IsOnUiThread = false;

    private Date mTmpDate = null;

    private boolean readWarnRec = false;

    private ArrayList<NvControlPoint> AlarmOutNvCpList;
    private ArrayList<GwCp> AlarmOutGwCpList;

    private GwCp mTmpGwCp;
    private Object mTmpUser;
    private short mTmpNvId;



    private short mPickerSelect = -1;


    private ButtonItemAdapter mDisplayAdapter;


    private CheckNameAdapter mCheckNameInfoAdapter;



    /**
     * Reads TextInputLayout's private passwordToggledVisible field by reflection. Any failure,
     * such as the field being absent, yields false instead of throwing.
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
     * Repeats until isValidLockPass accepts the code, so it returns only once a code not already
     * taken in users turns up. nextInt(1000000) yields 0 to 999999, padded to six digits: 4217
     * becomes "004217".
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
     * For type 0 a code clashes only when the same account name already has it. For any other type
     * a code held by any user clashes. Each entry is cast to UserRecord, and a null list accepts
     * every code.
     */
    private boolean isValidLockPass(String accountName, String pwd, byte type, List<Object> lockUser) {
        boolean isValid = true;
        byte[] temp = new byte[3];
        String tmpPwd;
        for (int i = 0; lockUser != null && i < lockUser.size(); i++) {
            UserRecord cbPair = (UserRecord) lockUser.get(i);
            CommEncrypt.LockPwDecode(temp, cbPair.addressField);
            // Three BCD bytes carry six decimal digits. %06d restores leading zeros so the text
            // compares equal to codes built by generaDiffLockPass.
            tmpPwd = String.format("%06d", BcdUtils.bcdToInt(temp));
            if (type == 0) {
                if (CommonUtils.getCharType(cbPair.nameField).equals(accountName) && tmpPwd.toString().equals(pwd)) {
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
     * Packs a time as year, month, day, hour, minute, second, with the year cut to two digits:
     * 2024 becomes 24.
     */
    private byte[] getAssignTime(long date) {
        DateInfo dateInfo = DateUtils.toDateInfo(date, (short) 1970);
        byte year = (byte) (dateInfo.year % 100);
        byte[] assign_time = new byte[]{year, dateInfo.month, dateInfo.day, dateInfo.hour, dateInfo.minute, dateInfo.second};
        return assign_time;
    }


    /**
     * Finds the AuthBlock whose first two header bytes hold the account CRC, low byte first. For
     * example, CRC 0x1234 matches header[0] == 0x34 and header[1] == 0x12. Returns -1 for a null
     * user or no match. Every entry in mLockUsers must be an AuthBlock.
     */
    private int getIndexOfLockUser(GwUser user) {
        int position = -1;

        if (user == null) {
            return position;
        }
        int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.getCharType(user.account), 8);
        for (int i = 0; mLockUsers != null && i < mLockUsers.size(); i++) {
            AuthBlock accountPara = (AuthBlock) mLockUsers.get(i);
            if (accountPara.header[0] == (byte) crc16A001 && accountPara.header[1] == (byte) (crc16A001 >> 8)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Uses the same CRC byte order as getIndexOfLockUser. With no gateway user list it compares
     * only against the current account. Returns null when nothing matches, and user must hold at
     * least two bytes.
     */
    private String parseLockBindAppUserName(byte[] user, List<GwUser> mGwUsers) {
        String userName = null;
        if (mGwUsers != null) {
            for (int i = 0; i < mGwUsers.size(); i++) {
                GwUser gwUser = mGwUsers.get(i);
                int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.getCharType(gwUser.account), 8);
                if (user[0] == (byte) crc16A001 && user[1] == (byte) (crc16A001 >> 8)) {
                    userName = gwUser.name;
                    break;
                }
            }
        } else {
            int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.getCharType(mCommHelper.getAccountId()), 8);
            if (user[0] == (byte) crc16A001 && user[1] == (byte) (crc16A001 >> 8)) {
                userName = mCommHelper.getAccountString();
            }
        }
        return userName;
    }

    /**
     * block[3] selects the operation text and block[4] the outcome, with 0 meaning success. An
     * unknown operation code yields only the outcome text. The block must hold at least five
     * bytes.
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

        // Chinese text needs no separator between the operation and the outcome; other languages
        // get a space.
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

    private void showAdmPwSettingDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View mRootView = getLayoutInflater().inflate(R.layout.change_pass_layout, null);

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
                // Both codes must be exactly six characters; the repeat entry is checked only
                // against the new code.
                if (newPwd.length() == 6 && oldPwd.length() == 6) {
                    if (newPwd.equals(newPwdAgain)) {
                        byte[] oldBlock = new byte[9];
                        // Each code is BCD-encoded into a 9-byte block with a random byte.
                        // Math.random() * 255 stays below 255, so the byte is 0 to 254.
                        CommEncrypt.LockPwEncode(oldBlock, BcdUtils.intToBcd(Integer.parseInt(oldPwd)),
                                (byte) (int) (Math.random() * 255.0));
                        byte[] newBlock = new byte[9];
                        CommEncrypt.LockPwEncode(newBlock, BcdUtils.intToBcd(Integer.parseInt(newPwd)),
                                (byte) (int) (Math.random() * 255.0));
                        mCommHelper.changeLockAdminPassword(mGwId, mNvId, oldBlock, newBlock);
                        // The request is sent before the progress dialog shows, and the change
                        // dialog closes without waiting for the result.
                        ProgressDialogHelper.with(DisplayExtActivity.this).show("");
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

        // Window attributes are applied after show(). Zero decor padding plus MATCH_PARENT in both
        // directions makes the dialog cover the whole screen.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置属性
        WindowManager.LayoutParams wLayParams = window.getAttributes();

        wLayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wLayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wLayParams);
    }

    /**
     * The count comes from the "WarnInfo" preferences under the key gwId_nvId and defaults to 0.
     * The first matching NodeView gets a new badge. A child already wrapped in a
     * BadgeViewContainer just has its existing badge updated.
     */
    private void showAlarmRecBadge() {
        if (mCellLayout != null) {
            int warnCount = (Integer) PreferenceHelper.getValue(Integer.valueOf(0), "WarnInfo",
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
     * type picks the record kind for add and edit: 0 finger, 1 password, 2 card. Any other value
     * leaves the add button doing nothing.
     */
    private void showLockAvailableUsers(String title, final byte type, List<AvailableUserInfo> availables) {
        // This local hides the field of the same name, so the field keeps whatever refresh layout
        // it held before this dialog opened.
        SmartRefreshLayout mSmartRefreshLayout;

        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View mRootView = getLayoutInflater().inflate(R.layout.smartrefresh_recyclerview_layout, null, false);

        RelativeLayout relativeLayout = (RelativeLayout) mRootView.findViewById(R.id.tool_bar);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams linearParams = (ViewGroup.LayoutParams) relativeLayout.getLayoutParams();
        linearParams.height = (int) getResources().getDimension(R.dimen.toolbar_hei) + ScreenUtils.getStatusBarHeight(this);
        relativeLayout.setLayoutParams(linearParams);

        Button goBack = (Button) mRootView.findViewById(R.id.goback);
        goBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and dismiss both clear the adapter and drop mTmpUser, so a reopened list
                // starts empty of stale state.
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
                        // New entries are offered index mLockUsers.size() + 1, one past the
                        // current count.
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
                // Rows are looked up in mLockUsers by adapter position, so availables must list
                // users in the same order as mLockUsers or the wrong user opens.
                Object object = mLockUsers.get(position);
                // The selected position is kept as a short for later edit callbacks.
                mSelectedIndex = (short) position;
                showLockEditUser(type, object, mLockUsers.size() + 1);
            }
        });
        mIndexNameInfoAdapter.setOnItemClickListener(new IndexInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The cast below follows type: 0 expects FingerRecord, 1 UserRecord and 2 CardUser
                // entries in mLockUsers.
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
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing from the back button runs this listener as well, so the null check
                // turns the second cleanup into a no-op.
                if (null != mIndexNameInfoAdapter) {
                    mIndexNameInfoAdapter.clear();
                    mIndexNameInfoAdapter = null;
                }
                mTmpUser = null;
            }
        });
        dialog.setContentView(mRootView);
        dialog.show();

        // Same full-screen window setup as the password change dialog.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置属性
        WindowManager.LayoutParams wLayParams = window.getAttributes();

        wLayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wLayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wLayParams);
    }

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
                // Dropping mGwUsers here and on dismiss means the next check list must supply a
                // fresh gateway user list.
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
        mCheckNameInfoAdapter.setOnCheckedChangeListener(new CheckNameAdapter.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, int position, boolean isChecked) {
                mSelectedIndex = (short) position;
                if (isChecked) {
                    // Checking a row sends the account's existing AuthBlock with command 51;
                    // nothing is sent when the account has no block yet.
                    int index = getIndexOfLockUser(mGwUsers.get(position));
                    if (index != -1) {
                        ProgressDialogHelper.with(DisplayExtActivity.this).show("");
                        mCommHelper.sendLockUserCommand(mGwId, mNvId, (byte) 51, (AuthBlock) mLockUsers.get(index));
                    }
                } else {
                    // Unchecking builds a fresh AuthBlock keyed by the account's CRC, low byte
                    // first, and opens the add dialog for it.
                    int crc16A001 = CommEncrypt.CRC16A001(CommonUtils.getCharType(mGwUsers.get(position).account), 8);
                    AuthBlock appUser = new AuthBlock();
                    appUser.header[0] = (byte) crc16A001;
                    appUser.header[1] = (byte) (crc16A001 >> 8);
                    showLockEditApp(getResources().getString(R.string.add_appuser), 0, appUser, mLockUsers.size() + 1);
                }
            }
        });
        mCheckNameInfoAdapter.setOnItemClickListener(new CheckNameAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, boolean isChecked) {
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
        // Once mGwUsers is null, parseLockBindAppUserName matches a record only against the
        // current account.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCheckNameInfoAdapter = null;
                mGwUsers = null;
            }
        });
        dialog.setContentView(mRootView);
        dialog.show();

        // Same full-screen window setup as the password change dialog.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置属性
        WindowManager.LayoutParams wLayParams = window.getAttributes();

        wLayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wLayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wLayParams);
    }

}
