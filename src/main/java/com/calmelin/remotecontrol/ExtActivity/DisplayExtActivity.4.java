package com.calmelin.remotecontrol.ExtActivity;

import android.app.Dialog;
import android.widget.Toast;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.remotecontrol.IndexInfoAdapter;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.quanma.smarthome.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives lock result callbacks, keeps mLockUsers in step with the list adapter, and shows the
 * outcome on the main thread.
 */
public class DisplayExtActivity extends ExtActivity implements LockResultListener
{
    private CommHelper mCommHelper;
    private List<GwUser> mGwUsers;

    // lock
    private List<Object> mLockUsers;
    /**
     * A value of -1 means nothing is selected; edit and delete results change the lists only when
     * this is 0 or more.
     */
    private short mSelectedIndex = -1;
    private IndexInfoAdapter mIndexNameInfoAdapter;
    /**
     * Set to null after dismissing, so a later result never dismisses the same dialog twice.
     */
    private Dialog mLockEditDialog;
    /**
     * Holds the pending edited record; an edit result casts it to UserRecord and stores it at
     * mSelectedIndex.
     */
    private Object mTmpUser;
    /**
     * True only while one of the posted runnables is running.
     */
    private boolean IsOnUiThread;

    // sub_cmd: 5 add, 11 edit, 8 delete
    @Override
    public void HandleLockEditPw(final short result, final byte sub_cmd, final short record_idx, UserRecord user)
    {
        FileLogger.log("DisplayExtActivity", "HandleLockEditPw:" + result + ",sub_cmd:" + sub_cmd);
        final UserRecord validuser = user;
        // Toasts, dialogs and adapter changes must happen on the main thread, so all handling is
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                // A result of 0 is success, -1 is a failure that also asks the user to retry
                // later, and any other value is a plain failure.
                if (0 == result) {
                    if (5 == sub_cmd) {
                        if (validuser != null) {
                            // The new record is appended, so the adapter item added below has the
                            // same position in its list.
                            mLockUsers.add(validuser);
                            if (null != mIndexNameInfoAdapter) {
                                String checkStr = "";
                                StringBuilder sb = new StringBuilder();
                                // Flag 0 has no detail text. Flag 1 shows the macFirst to
                                // macSecond window. Flag 2 shows macSecond and checksum through
                                // the unlock_count_at string. Any other flag gives an empty type
                                // and detail.
                                if (validuser.flagByte == 0) {
                                    sb.append(getResources().getString(R.string.normal));
                                    sb.append(getResources().getString(R.string.type));
                                } else if (validuser.flagByte == 1) {
                                    sb.append(getResources().getString(R.string.temporary));
                                    sb.append("1");
                                    sb.append(getResources().getString(R.string.type));
                                    checkStr = timeToString(validuser.macFirst) + "\r\n~"+timeToString(validuser.macSecond);
                                } else if (validuser.flagByte == 2) {
                                    sb.append(getResources().getString(R.string.temporary));
                                    sb.append("2");
                                    sb.append(getResources().getString(R.string.type));
                                    checkStr = getResources().getString(R.string.unlock_count_at, timeToString(validuser.macSecond), validuser.checksum);
                                }
                                mIndexNameInfoAdapter.addItem(new AvailableUserInfo(CommonUtils.fromNullTerminated(validuser.nameField), sb.toString(), checkStr));
                            }
                        }
                        // Cleared only after an add; an edit result leaves it set.
                        mTmpUser = null;
                        if (null != mLockEditDialog) {
                            mLockEditDialog.dismiss();
                            mLockEditDialog = null;
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
                    } else if (11 == sub_cmd) {
                        if (mSelectedIndex >= 0) {
                            if (null != mTmpUser && null != mLockUsers) {
                                // mLockUsers and the adapter are indexed alike, so both are
                                // updated at the same position.
                                mLockUsers.set(mSelectedIndex, mTmpUser);
                                AvailableUserInfo info = mIndexNameInfoAdapter.getItem(mSelectedIndex);
                                info.name = CommonUtils.fromNullTerminated(((UserRecord)mTmpUser).nameField);
                                StringBuilder sb = new StringBuilder();
                                String checkStr = "";
                                if (((UserRecord)mTmpUser).flagByte == 0) {
                                    sb.append(getResources().getString(R.string.normal));
                                    sb.append(getResources().getString(R.string.type));
                                    // Switching to the normal type clears any earlier detail text.
                                    info.detail = checkStr;
                                } else {
                                    if (((UserRecord) mTmpUser).flagByte == 1) {
                                        sb.append(getResources().getString(R.string.temporary));
                                        sb.append("1");
                                        sb.append(getResources().getString(R.string.type));
                                        checkStr = timeToString(((UserRecord) mTmpUser).macFirst) + "\r\n~" + timeToString(((UserRecord) mTmpUser).macSecond);
                                        info.detail = checkStr;
                                    } else if (((UserRecord) mTmpUser).flagByte == 2) {
                                        sb.append(getResources().getString(R.string.temporary));
                                        sb.append("2");
                                        sb.append(getResources().getString(R.string.type));
                                        checkStr = getResources().getString(R.string.unlock_count_at, timeToString(((UserRecord) mTmpUser).macSecond), ((UserRecord) mTmpUser).checksum);
                                        info.detail = checkStr;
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
                            // The short index widens to int, so this removes by position, not by
                            // object.
                            mLockUsers.remove(mSelectedIndex);
                            // Removed at the same position to keep the adapter in line with
                            // mLockUsers.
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
                // Reached on every result path, so the progress dialog always closes once an edit
                // result arrives.
                ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                IsOnUiThread=false;
            }
        });
    }

    // sub_cmd: 16 open the lock, 23 password check
    @Override
    public void HandleLockOperation(final short result, final byte sub_cmd) {
        FileLogger.log("DisplayExtActivity", "HandleLockOperation:" + result + ",SubCmd:" + sub_cmd);
        Runnable runnable;
        // Only sub_cmd 16 and 23 are handled; any other value returns without posting anything.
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
                    // A successful password check shows nothing.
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
     * Builds the check list by matching each gateway user against the lock's records. While Tag is
     * 0 it requests the next page without touching the UI.
     */
    @Override
    public void HandleLockRdApp(final short result, final byte Tag, final short index_idx, final byte user_count, final AuthBlock[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdApp:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<CheckUserInfo> checkUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else {
                // Cleared for every page, so after paging ends this list holds only the last
                // page's records.
                mLockUsers.clear();
            }
            // Bounded by both the reported count and the array length. user_count is a signed
            // byte, so a count above 127 is negative and adds nothing.
            for (int i = 0; i < user_count && i < users.length; i++) {
                mLockUsers.add(users[i]);
            }
            if (null != mGwUsers) {

                for (int i = 0; i < mGwUsers.size(); i++) {
                    String matchUserName = null;
                    for (int j = 0; j < user_count && j < users.length; j++) {
                        byte[] idCode = CommonUtils.getCharType(mGwUsers.get(i).idCode);
                        // CRC over the first 8 bytes of the gateway user's id code. The lock
                        // stores it low byte first, so 0x1234 matches userCrc[0] = 0x34 and
                        // userCrc[1] = 0x12.
                        short nCrc16 = CommEncrypt.CRC16A001(idCode, 8);
                        byte bLowCrc16 = (byte)nCrc16;
                        byte bHighCrc16 = (byte)(nCrc16>>8);

                        // The first matching record gives the name; later matches are ignored.
                        if (users[j].userCrc[0] == bLowCrc16 && users[j].userCrc[1] == bHighCrc16) {
                            matchUserName = CommonUtils.fromNullTerminated(users[j].nameField);
                            break;
                        }
                    }
                    // A gateway user counts as authorised only when some record's CRC matched.
                    // With no match the name shown is empty.
                    boolean hasAuth = matchUserName != null;
                    matchUserName = matchUserName == null ? "" : matchUserName;
                    // The index is the list size, so it equals the entry's position.
                    checkUsers.add(new CheckUserInfo(hasAuth, checkUsers.size(), mGwUsers.get(i).displayName, matchUserName));
                }
            }
            // The progress dialog stays open until the final page, with Tag not 0, arrives or a
            // read fails.
            if (0 == Tag) {//There are more to get
                // The next start index is cast through byte, so it wraps into -128..127. For
                // example, 120 + 10 = 130 is sent as -126.
                mCommHelper.sendNvRestore(mGwId, mNvId, (short) (byte) (index_idx + user_count));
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
     * Reads card records page by page into mLockUsers and a display list, then opens the card list
     * after the last page.
     */
    @Override
    public void HandleLockRdCard(final short result, final byte Tag, final short index_idx, final byte user_count, final CardUser[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdCard:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<AvailableUserInfo> cardUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else {
                mLockUsers.clear();
            }
            for (int i = 0; i < user_count && i < users.length; i++) {
                mLockUsers.add(users[i]);
                // The index is the list size, so each item's index matches its position in
                // mLockUsers.
                cardUsers.add(new AvailableUserInfo(cardUsers.size(), CommonUtils.fromNullTerminated(users[i].nameField), "", ""));
            }
            if (0 == Tag) {//There are more to get
                // Same paging rule as the other reads: the start index wraps through byte, and no
                // UI runs until the last page.
                mCommHelper.sendShortPairCode(mGwId, mNvId, (short) (byte) (index_idx + user_count));
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread =true;
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    // The byte passed is 2 for cards, 0 for fingers and 1 for passwords.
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
     * Reads fingerprint records page by page. Flag 1 is labelled anti-hijacking and any other flag
     * normal.
     */
    @Override
    public void HandleLockRdFinger(final short result, final byte Tag, final short index_idx, final byte user_count, final FingerRecord[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdFinger:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<AvailableUserInfo> fingerUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else {
                mLockUsers.clear();
            }
            for (int i = 0; i < user_count && i < users.length; i++) {
                mLockUsers.add(users[i]);
                StringBuilder sb = new StringBuilder();
                if (1 == users[i].flagByte) {
                    sb.append(getResources().getString(R.string.anti_hijacking));
                } else {
                    sb.append(getResources().getString(R.string.normal));
                }
                sb.append(getResources().getString(R.string.type));
                fingerUsers.add(new AvailableUserInfo(fingerUsers.size(), CommonUtils.fromNullTerminated(users[i].nameField), sb.toString(), ""));
            }
            if (0 == Tag) {//There are more to get
                // The start index for the next page wraps through byte, as in the other reads.
                mCommHelper.sendShortPair(mGwId, mNvId, (short) (byte) (index_idx + user_count));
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
     * Reads password records page by page. The type and detail text follow the same flag rules as
     * an add or edit result.
     */
    @Override
    public void HandleLockRdPw(final short result, final byte Tag, final short index_idx, final byte user_count, final UserRecord[] users) {
        FileLogger.log("DisplayExtActivity", "HandleLockRdPw:" + result + ",finish:" + Tag + ",index:" + index_idx + ",count:" + user_count);
        Runnable runnable;
        if (result == 0) {
            final List<AvailableUserInfo> pwUsers = new ArrayList<>();
            if (null == mLockUsers) {
                mLockUsers = new ArrayList<>();
            } else {
                mLockUsers.clear();
            }
            for (int i = 0; i < user_count && i < users.length; i++) {
                String checkStr = "";
                mLockUsers.add(users[i]);
                StringBuilder sb = new StringBuilder();
                if (users[i].flagByte == 0) {
                    sb.append(getResources().getString(R.string.normal));
                    sb.append(getResources().getString(R.string.type));
                } else if (users[i].flagByte == 1) {
                    sb.append(getResources().getString(R.string.temporary));
                    sb.append("1");
                    sb.append(getResources().getString(R.string.type));

                    checkStr = timeToString(users[i].macFirst) + "\r\n~" + timeToString(users[i].macSecond);
                } else if (users[i].flagByte == 2) {
                    sb.append(getResources().getString(R.string.temporary));
                    sb.append("2");
                    sb.append(getResources().getString(R.string.type));
                    checkStr = getResources().getString(R.string.unlock_count_at, timeToString(users[i].macSecond), users[i].checksum);
                }
                pwUsers.add(new AvailableUserInfo(pwUsers.size(), CommonUtils.fromNullTerminated(users[i].nameField), sb.toString(), checkStr));
            }
            if (0 == Tag) {//There are more to get
                // The start index for the next page wraps through byte. The list opens only once
                // Tag is not 0.
                mCommHelper.sendNvWrite(mGwId, mNvId, (short) (byte) (index_idx + user_count));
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
}
