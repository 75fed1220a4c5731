package com.calmelin.remotecontrol.ExtActivity;

import android.app.Dialog;
import android.widget.Toast;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.remotecontrol.CheckNameAdapter;
import com.calmelin.remotecontrol.IndexInfoAdapter;
import com.calmelin.utils.CommonUtilsHolder;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.quanma.smarthome.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows the gateway users and the lock's users and reacts to LockResultListener
 * results. Each callback posts its UI work through runOnUiThread, so adapter, dialog and toast
 * changes happen on the UI thread whichever thread delivers the result.
 */
public class DisplayExtActivity extends ExtActivity implements LockResultListener {
    private CheckNameAdapter mCheckNameInfoAdapter;
    private IndexInfoAdapter mIndexNameInfoAdapter;
    private List<GwUser> mGwUsers;
    /**
     * Holds CardUser, FingerRecord or AuthBlock objects. For card and finger results its positions
     * must match the rows of mIndexNameInfoAdapter, because edits and deletes use mSelectedIndex
     * for both.
     */
    private List<Object> mLockUsers;
    private GwCp mTmpGwCp;
    private Dialog mLockEditDialog;
    /**
     * -1 means no row is selected, and every branch that uses it checks for >= 0 first.
     */
    private short mSelectedIndex = -1;
    /**
     * Pending user built before a request is sent. Each callback that reads it casts it to
     * AuthBlock, CardUser or FingerRecord.
     */
    private Object mTmpUser;
    /**
     * True only while one of the posted runnables is running.
     */
    private boolean IsOnUiThread;
    private CommHelper mCommHelper;

    /**
     * Formats six bytes (year within the century, month, day, hour, minute, second) as "20YY-MM-DD
     * hh:mm:ss". t must hold at least six entries. A field below 10 gets a leading zero, so 7
     * becomes "07" while 12 stays "12".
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
     * Result 0 applies the returned items, -1 is a timeout, 14 means the account is offline, and
     * any other code shows its error message.
     */
    @Override
    public void HandleChOperate(short result, final int gwIndex, ArrayList<McmdItem> list) {
        FileLogger.log("DisplayExtActivity", "HandleChOperate, result:" + result);
        if (result == 0) {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    McmdItem item = list.get(i);
                    // Each item is written to nvdata at its own index and offset. A null list
                    // changes nothing.
                    UpdateNvdata(item.index, item.offset, item.data);
                }
            }
        } else if (result == -1) {
            // Requests fresh sensor state for just this one gateway; the count 1 matches the
            // one-entry array.
            int[] indexes = new int[1];
            indexes[0] = gwIndex;
            mCommHelper.sendSensorRequest((short) 1, indexes);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    // The online flag is read when the runnable runs, and it chooses between the
                    // timeout and the offline message.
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
            // Sends the stored account key and token again before the user is asked to retry.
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

    @Override
    public void HandleEditGwResult(short result, byte sub_cmd) {
        if (result == 0) {
            // Only sub commands 2 and 8 apply the pending gateway copy. Any other successful sub
            // command leaves the state and the dialogs as they are.
            if (sub_cmd == 2 || sub_cmd == 8) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsOnUiThread = true;
                        if (mTmpGwCp != null) {
                            short index = mCommHelper.indexOfGateway(mTmpGwCp.id);
                            // Replaces the gateway slot with mTmpGwCp but keeps that slot's
                            // existing extra value. mTmpGwCp is cleared afterwards even when it
                            // was null.
                            mCommHelper.setGatewayAt(index, mTmpGwCp, mCommHelper.gatewayStates.get(index).extra);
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
            // Sends the stored keys again, then schedules a refresh after 1500 ms.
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

    @Override
    public void HandleLockAddCardGwResult(byte sub_cmd, final byte result, final CardUser info) {
        FileLogger.log("DisplayExtActivity", "HandleLockAddCardGwResult:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    if (info != null) {
                        // The new card is appended to both the list and the adapter, so their
                        // positions stay matched.
                        mLockUsers.add(info);
                        if (mIndexNameInfoAdapter != null) {
                            String name = CommonUtilsHolder.fromNullTerminated(info.name);
                            mIndexNameInfoAdapter.addItem(new AvailableUserInfo(name, "", ""));
                        }
                    }
                    // Cleared only on success. On result 1 or 2 the edit dialog stays open and
                    // mTmpUser is kept.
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
                // The progress dialog is dismissed for every result, including codes other than 0
                // to 2, which show no toast.
                ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                IsOnUiThread = false;
            }
        });
    }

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
                            String name = CommonUtilsHolder.fromNullTerminated(info.name);
                            String mode = "";
                            // Type 1 is labelled anti-hijacking and any other type normal. The
                            // label is followed by the type string.
                            if (info.type == 1) {
                                //anti hijacking 
                                StringBuilder mbuilder = new StringBuilder();
                                mbuilder.append(getResources().getString(R.string.anti_hijacking)).append(getResources().getString(R.string.type));
                                mode = mbuilder.toString();
                            } else {
                                StringBuilder mbuilder = new StringBuilder();
                                mbuilder.append(getResources().getString(R.string.normal)).append(getResources().getString(R.string.type));
                                mode = mbuilder.toString();
                            }
                            mIndexNameInfoAdapter.addItem(new AvailableUserInfo(name, mode, ""));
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
                    // The failure code is appended to the message.
                    Toast.makeText(DisplayExtActivity.this, getResources().getString(R.string.change_pass_failed) + ":" + result, Toast.LENGTH_SHORT).show();
                }
                IsOnUiThread = false;
            }
        });
    }

    @Override
    public void HandleLockEditApp(final short result, final byte sub_cmd) {
        FileLogger.log("DisplayExtActivity", "HandleLockEditApp:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    // Sub command 18 adds, 51 deletes and 20 edits. Here mSelectedIndex indexes
                    // mGwUsers and mCheckNameInfoAdapter, not mLockUsers.
                    if (sub_cmd == 18) {
                        if (mTmpUser != null) {
                            mLockUsers.add(mTmpUser);
                            if (mCheckNameInfoAdapter != null && mSelectedIndex >= 0) {
                                String name = mGwUsers.get(mSelectedIndex).name;
                                // mTmpUser must be an AuthBlock here, or the cast throws
                                // ClassCastException.
                                String pass = CommonUtilsHolder.fromNullTerminated(((AuthBlock) mTmpUser).payload);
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
                            // The lock user's position is looked up by its gateway user. On -1
                            // mLockUsers is left unchanged, but the row is still cleared.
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
                            // As with delete, a missing lock user leaves mLockUsers unchanged,
                            // while the row still shows the new password.
                            int index = getIndexOfLockUser(mGwUsers.get(mSelectedIndex));
                            if (index != -1) {
                                mLockUsers.set(index, mTmpUser);
                            }
                            if (mCheckNameInfoAdapter != null) {
                                String name = mGwUsers.get(mSelectedIndex).name;
                                String pass = CommonUtilsHolder.fromNullTerminated(((AuthBlock) mTmpUser).payload);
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
                    // On failure the edit dialog, mTmpUser and mSelectedIndex are left unchanged.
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

    @Override
    public void HandleLockEditCard(final short result, final byte sub_cmd) {
        FileLogger.log("DisplayExtActivity", "HandleLockEditCard:" + result + ",sub_cmd:" + sub_cmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                if (result == 0) {
                    // Sub command 4 adds, 7 deletes and 10 edits. Added cards reach the lists
                    // through HandleLockAddCardGwResult.
                    if (sub_cmd == 4) {
                        // nothing to update for a successful add here
                    } else if (sub_cmd == 7) {
                        if (mSelectedIndex >= 0 && mLockUsers != null) {
                            // Removes by position from both the list and the adapter, which relies
                            // on the two keeping the same order.
                            mLockUsers.remove(mSelectedIndex);
                            mIndexNameInfoAdapter.removeItem(mSelectedIndex);
                        }
                        Toast.makeText(DisplayExtActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
                        ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    } else if (sub_cmd == 10) {
                        if (mSelectedIndex >= 0 && mTmpUser != null && mLockUsers != null) {
                            mLockUsers.set(mSelectedIndex, mTmpUser);
                            // mTmpUser must be a CardUser here. The row is renamed in place and
                            // only that row is redrawn.
                            mIndexNameInfoAdapter.getItem(mSelectedIndex).name = CommonUtilsHolder.fromNullTerminated(((CardUser) mTmpUser).name);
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
                            // mTmpUser must be a FingerRecord here. Both the row's name and its
                            // type label are rebuilt from it.
                            mLockUsers.set(mSelectedIndex, mTmpUser);

                            AvailableUserInfo info = mIndexNameInfoAdapter.getItem(mSelectedIndex);
                            info.name = CommonUtilsHolder.fromNullTerminated(((FingerRecord) mTmpUser).name);

                            StringBuilder mbuilder = new StringBuilder();
                            if (((FingerRecord) mTmpUser).type == 1) {
                                //anti hijacking 
                                mbuilder.append(getResources().getString(R.string.anti_hijacking)).append(getResources().getString(R.string.type));
                            } else {
                                mbuilder.append(getResources().getString(R.string.normal)).append(getResources().getString(R.string.type));
                            }
                            info.detail = mbuilder.toString();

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
                            // Removes by position from both, which relies on the same matched
                            // order as the card list.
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


}
