package com.calmelin.remotecontrol.ExtActivity;

import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.calmelin.communicator.ExpressionParser;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.LockRecRecord;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.StatusRecord;
import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.remotecontrol.ButtonItemAdapter;
import com.calmelin.remotecontrol.IndexInfoAdapter;
import com.calmelin.sysutils.BadgeNotifier;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.utils.DateUtils;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.quanma.smarthome.R;
import com.scwang.smartrefresh.SmartRefreshLayout;
import java.util.ArrayList;
import java.util.List;

// Display screen: handles lock records, node clicks, NV data, gateway binding,
// sensor states and warning records.
public class DisplayExtActivity extends ExtActivity implements LockResultListener {
    /**
     * The value is -1 until the first page arrives. After that it holds the offset for the next
     * lock or warning record request.
     */
    private short mSelectedIndex = -1;
    private List<GwUser> mGwUsers;
    private IndexInfoAdapter mIndexNameInfoAdapter;

    private SmartRefreshLayout mSmartRefreshLayout;

    private CommHelper mCommHelper;
    private boolean IsOnUiThread;

    private short mTmpNvId;
    private ButtonItemAdapter mDisplayAdapter;
    @Override
    public void HandleLockRdRec(short result, byte finish, short index, byte count, LockRecRecord[] records) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleLockRdRec:" + result + ",finish:" + finish + ",index:" + index + ",count:" + count);
        if (result == 0) {
            final ArrayList<AvailableUserInfo> infoArray = new ArrayList<>();
            // The loop is bounded by both count and the array length, so a count larger than the
            // records array cannot index past its end.
            for (int i = 0; i < count && i < records.length; i++) {
                StringBuilder builder = new StringBuilder();
                StringBuilder builder1 = new StringBuilder();

                builder.append(DateUtils.daysToDateString(records[i].date))
                        .append(" ").append(com.calmelin.utils.DateUtils.formatHourMinute(records[i].time));

                builder1.append(com.calmelin.utils.CommonUtils.fromNullTerminated(records[i].userName))
                        .append(":").append(parseLockOpera(records[i].operation));
                // Numbering is 1-based and continues across pages. For example, with index 10 the
                // first record shows as "11.".
                String Id = index + i + 1 + ".";
                infoArray.add(new AvailableUserInfo(Id, builder.toString(), builder1.toString()));
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // IsOnUiThread is true only while one of these UI runnables is running.
                    IsOnUiThread = true;
                    if (mSmartRefreshLayout != null)
                        mSmartRefreshLayout.finishLoadMore(true);

                    // When the adapter already exists, a later page is appended to it. Otherwise
                    // this page opens the record dialog, whose load-more callback asks for the
                    // next page.
                    if (mIndexNameInfoAdapter != null) {
                        mIndexNameInfoAdapter.addItems(infoArray);
                    } else {
                        showRecordDialog(getResources().getString(R.string.lock_record), infoArray, new com.scwang.smartrefresh.b.b() {
                            @Override
                            public void a(com.scwang.smartrefresh.a.j refreshLayout) {
                                com.calmelin.utils.FileLogger.log("DisplayExtActivity", "onLoadMore:" + mSelectedIndex);
                                mCommHelper.sendNvUpdate(mGwId, mNvId, mSelectedIndex);
                            }
                        });
                    }
                    ProgressDialogHelper.getInstance(DisplayExtActivity.this).dismiss();
                    // A nonzero finish means the device has no more records to send.
                    if (finish != 0) {
                        Toast.makeText(DisplayExtActivity.this, R.string.fetch_over, Toast.LENGTH_SHORT).show();
                    }
                    IsOnUiThread = false;
                }
            });

            // The next load-more request starts after this page. For example, with index 0 and
            // count 10, the next sendNvUpdate asks from 10. This is set on the callback thread,
            // while the UI runnable above may still be pending.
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


    @Override
    protected void HandleNodeClicked(int gwId, short nvId, short key) {
        // The account keys are refreshed and a delayed refresh is scheduled on every click, even
        // when the gateway turns out to be offline.
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mCommHelper.delayedRefresh(1500);
        short index = mCommHelper.indexOfGateway(gwId);
        GatewayState index1 = mCommHelper.gatewayStates.get(index);

        // A missing or offline gateway state stops the click before any command is sent, and no
        // click sound plays.
        if (index1 == null || !index1.online) {
            Toast.makeText(DisplayExtActivity.this, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
            com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleNodeClicked,offline:" + gwId);
            return;
        }

        switch (key) {
            case 20:
                mCommHelper.cacheTriggerData(gwId, nvId, (byte) 16, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff});
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;

            case 106:
                if (mCommHelper.findNvItem(gwId, nvId).category != 3)
                    return;
                // Paging restarts at 0 before the first lock-record request.
                mSelectedIndex = 0;
                mCommHelper.sendShortCommand(gwId, (short) 0);
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);

                // The progress dialog stays up until a record or failure callback dismisses it.
                ProgressDialogHelper.getInstance(this).showMessage("");

                break;

            case 21:
                // Lock settings open only with authority 0; any other authority gets a
                // no-permission message.
                if (mCommHelper.gatewayStates.get(index).authority == 0) {
                    showLockSettingDialog();
                } else {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;

            case 104:
                // Keys 104 and 106 act only on NV items of category 3; otherwise the method
                // returns without a sound.
                if (mCommHelper.findNvItem(gwId, nvId).category != 3)
                    return;

                if (mCommHelper.gatewayStates.get(index).authority == 0) {
                    showSecurityPropetyDialog(this, index);
                } else {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;

            default:
                // Any other key is sent as a single command byte resolved from the key.
                mCommHelper.sendCommandWithByte(gwId, nvId, FrameCodes.resolveTypeValue(key));
                mCellLayout.setClicked(gwId + "_" + nvId + "_" + key);
                break;
        }

        // The click sound plays only when the switch finishes without an early return.
        com.calmelin.utils.SoundVibrator.getInstance(this).playSound("switch_2.wav");
    }

    @Override
    public void HandleNvDataDn(short result, int gwId, ArrayList<McmdItem> mCmdItems) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleNvDataDn, result:" + result);
        if (result == 0) {
            for (int i = 0; mCmdItems != null && i < mCmdItems.size(); i++) {
                UpdateNvdata(mCmdItems.get(i).gwId, mCmdItems.get(i).nvId, mCmdItems.get(i).info);
            }
        } else if (result == -1) {
            // On result -1 the gateway's sensor state is requested again, and the message tells a
            // timeout apart from an offline gateway.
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
            // Result 14 means the user is offline, so the account keys are set again before a
            // later retry.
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

    @Override
    public void HandleNvDataUp(ArrayList<McmdItem> mCmdItems) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleNvDataUp");
        for (int i = 0; mCmdItems != null && i < mCmdItems.size(); i++) {
            UpdateNvdata(mCmdItems.get(i).gwId, mCmdItems.get(i).nvId, mCmdItems.get(i).info);
        }

    }

    @Override
    public void HandleReadGwBind(short result, int GwId, short Count, ChipSummary[] BindGw) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "HandleReadGwBind:" + result + ",GwId:" + GwId + ",Count:" + Count);
        if (result == 0) {
            // The list is reused and cleared, so a repeated read replaces the users instead of
            // appending to them.
            if (mGwUsers == null) {
                mGwUsers = new ArrayList<>();
            } else {
                mGwUsers.clear();
            }

            // BindGw must hold at least Count entries.
            for (int i = 0; i < Count; i++) {
                GwUser user = new GwUser();
                user.userId = BindGw[i].userId;
                user.userName = com.calmelin.utils.CommonUtils.fromNullTerminated(BindGw[i].userName);
                user.role = BindGw[i].role;
                mGwUsers.add(user);
                com.calmelin.utils.FileLogger.log("DisplayExtActivity", "UserId:" + BindGw[i].userId);
            }

            // Once the bound users are loaded, the NV restore request starts from index 0.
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
                        // Each period takes two bits, so period i sits at bits 2i and 2i+1, and 32
                        // periods fill the 64-bit long. For example, SensorState 0b0110 gives
                        // period 0 = 2 (not triggered), period 1 = 1 (triggered), and period 2 =
                        // 0, which stops the loop.
                        byte state = (byte) ((SensorState >> (i * 2)) & 0x3);
                        if (state == 0)
                            break;

                        AvailableUserInfo info = new AvailableUserInfo();

                        // Period 0 runs from TimeValues[0] up to the current time, and period i
                        // runs from TimeValues[i] to TimeValues[i - 1], so the list is newest
                        // first. TimeValues needs an entry for every nonzero period.
                        info.index = i == 0 ? ((com.calmelin.utils.DateUtils.formatHourMinute(TimeValues[0]) + "~") + com.calmelin.utils.DateUtils.getCurrentHourMinute())
                                : (com.calmelin.utils.DateUtils.formatHourMinute(TimeValues[i]) + "~" + com.calmelin.utils.DateUtils.formatHourMinute(TimeValues[i - 1]));
                        // Each period's title is the name of the NV held in mTmpNvId.
                        info.title = com.calmelin.utils.CommonUtils.fromNullTerminated(mCommHelper.findNvItem(mGwId, mTmpNvId).name);
                        // Only state 1 shows as triggered; states 2 and 3 both show as not
                        // triggered.
                        info.detail = getResources().getString(state == (byte) 1 ? R.string.triggered : R.string.not_triggered);

                        infoArray.add(info);
                    }

                    CellValue value = null;
                    NvControlPoint nv = null;

                    // nv and value stay null when the adapter or its item is missing, and the
                    // dialog receives those nulls.
                    if (mDisplayAdapter != null) {
                        DeviceItem deviceItem = mDisplayAdapter.getItem(mDisplayAdapter.indexOfId(mTmpNvId));

                        if (deviceItem != null) {
                            int index = mCommHelper.indexOfNvItem(mGwId, (short) deviceItem.nvId);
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


    @Override
    public void HandleReadWarnRecResult(short result, byte finish, int index, short count, StatusRecord[] rec) {
        com.calmelin.utils.FileLogger.log("DisplayExtActivity", "ReceiveWarnRec, result:" + result + ",Index:" + index + ",Count:" + count);
        if (result == 0) {
            ArrayList<AvailableUserInfo> infoArray = new ArrayList<>();

            // Display numbers continue from the page offset and advance only for records whose NV
            // is found. For example, with index 20 and the second record skipped, the lines read
            // 21, 22 and so on, with no gap.
            int number = index + 1;
            for (int k = 0; k < count; k++) {
                NvControlPoint nv = mCommHelper.findNvItem(rec[k].gwId, rec[k].nvId);
                com.calmelin.utils.FileLogger.log("DisplayExtActivity", "GwId:" + rec[k].gwId + ",NvId:" + rec[k].nvId + ", Nv is null:" + (nv == null));
                if (nv == null)
                    continue;

                AvailableUserInfo info = new AvailableUserInfo();
                info.index = (number++) + ".";
                info.title = com.calmelin.utils.DateUtils.daysToDateString(rec[k].date) + " " + com.calmelin.utils.DateUtils.formatHourMinute(rec[k].time);

                if (rec[k].state != 0) {
                    ArrayList<SessionHeader> defs = mCommHelper.getLinkedFieldDefs(nv.modelId);
                    for (int n = 0; n < defs.size(); n++) {
                        SessionHeader def = defs.get(n);
                        // The mask keeps only this field's bits of the record state, and the
                        // result stays at its bit position. The casts to short keep just the low
                        // 16 bits of the mask.
                        short val = (short) ((short) (int) com.calmelin.utils.CommonUtils.bitMask(def.startBit, def.endBit) & rec[k].state);

                        if (val != 0) {
                            // field value is described by an expression
                            if ((def.flags & 0x10000L) != 0) {
                                String s = com.calmelin.utils.CommonUtils.fromNullTerminated(def.expression);

                                // The format argument is 1 for valueFormat 6, 0 for valueFormat 4,
                                // and 2 for any other format.
                                int base = nv.valueFormat == 6 ? 1 : (nv.valueFormat == 4 ? 0 : 2);
                                // The expression gets the field value shifted down to bit 0.
                                info.detail = ExpressionParser.parseExpre(s, val >> def.startBit, " ", (byte) base);
                            } else {
                                // A fixed-value field shows its label only when minValue equals
                                // maxValue and the masked value matches it. When several fields
                                // match, the last one in defs sets the detail.
                                if (def.minValue == def.maxValue && val == def.minValue) {
                                    info.detail = com.calmelin.utils.CommonUtils.fromNullTerminated(def.label);
                                }
                            }
                        }
                    }
                } else {
                    // A record state of 0 is shown as disarmed.
                    info.detail = getResources().getString(R.string.disarm);
                }

                info.detail = com.calmelin.utils.CommonUtils.fromNullTerminated(nv.name) + ":" + info.detail;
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

                        // The badge and the stored warning entry for this gateway and NV are
                        // cleared only when the record dialog first opens, not on later pages.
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
            // The next page starts at index + count, counting skipped records too. For example,
            // with index 20 and count 10, the next request asks from 30.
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
                    // Result -1 is reported as a command timeout; any other code uses the helper's
                    // error message.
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
}
