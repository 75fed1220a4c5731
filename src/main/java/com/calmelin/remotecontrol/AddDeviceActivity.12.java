package com.calmelin.remotecontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.NvTypeChecker;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.ContactItem;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.communicator.parameters.NvStateEnum;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.RippleIntroView;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for adding and testing devices. Communicator callbacks may arrive off the UI thread, so
 * every view change is posted with runOnUiThread or a main-looper Handler. IsOnUiThread is set
 * only while that posted work runs.
 */
public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener, DeviceResultListener, ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener {
    private CommHelper mCommHelper;
    private ButtonItemAdapter mDeviceAdapter;
    private NvCpBaseInfo mNvCpBaseInfo;
    private RelativeLayout mLayoutLearn, mLayoutOpera, mLayoutName;
    private RippleIntroView mLayout_0, mLayout_1, mLayout_2;
    private Button mButton_0, mButton_1, mButton_2;


    private ArrayList<HashBlock> mSelectSubTypeList;
    private ArrayList<ResponseBlock> mSelectNvTypeList;
    private ArrayList<SessionHeader> mSelectAbTypeList;
    private int mIndex;
    private byte mOperaAddStatus;
    private int mGwId;
    private NvControlPoint mTmpNvCp;
    private int mSelectIndex;


    private int mLockRandom;

    private boolean IsOnUiThread;

    private DialogView mDialogView;

    private ExtendedPacket mTmpNvPara;


    /**
     * Releases the selection state and view references. Each list is cleared before it is dropped,
     * so anything still holding the same list sees it empty. Later UI work that touches the nulled
     * buttons throws; dispLearnState and ButtonResetHandler catch that.
     */
    public void clearData() {
        if (mSelectSubTypeList != null)
            mSelectSubTypeList.clear();
        mSelectSubTypeList = null;
        if (mSelectNvTypeList != null)
            mSelectNvTypeList.clear();
        mSelectNvTypeList = null;
        if (mSelectAbTypeList != null)
            mSelectAbTypeList.clear();
        mSelectAbTypeList = null;
        mTmpNvPara = null;
        mNvCpBaseInfo = null;
        mTmpNvCp = null;
        // -1 means no key index is selected.
        mIndex = -1;
        mOperaAddStatus = 0;

        mLayoutLearn = null;
        mLayoutOpera = null;
        mLayoutName = null;
        mLayout_0 = null;
        mLayout_2 = null;
        mLayout_1 = null;
        mButton_0 = null;
        mButton_2 = null;
        mButton_1 = null;
    }

    public void dispLearnState(final int textResId, final short learnState) {
        // Android resource ids are never 0, so 0 means there is no text to show.
        if (textResId == 0) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                // The catch lets the flag below be reset even if a button was nulled by clearData.
                try {
                    // A learnState of 51 leaves every button unchanged.
                    if (learnState != 51) {
                        // single-key devices show their learn state on the middle button
                        if ((mSelectAbTypeList.size() == 1) || NvTypeChecker.isSingleKeyType(mNvCpBaseInfo.typeId)) {
                            mButton_1.setText(textResId);
                        } else if (mSelectAbTypeList.size() == 2) {
                            if (mIndex == 0)
                                mButton_0.setText(textResId);
                            else if (mIndex == 1)
                                mButton_2.setText(textResId);
                        } else if (mSelectAbTypeList.size() == 3) {
                            if (mIndex == 0)
                                mButton_0.setText(textResId);
                            else if (mIndex == 1)
                                mButton_1.setText(textResId);
                            else if (mIndex == 2)
                                mButton_2.setText(textResId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                IsOnUiThread = false;
            }
        });
    }

    @Override
    public void HandleLockBind(final short rpCode, final byte subCmd) {
        FileLogger.log("AddDeviceActivity", "HandleLockBind:" + rpCode + ",SubCmd:" + subCmd);

        if (rpCode == 0) {
            Runnable task = null;

            switch (subCmd) {
                case 1:
                    task = new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            // The random value is zero-padded to six digits. For example, 42
                            // becomes "000042".
                            String checkCode = String.format("%06d", mLockRandom);
                            // A dialog that already exists is reused and only its content is
                            // updated. Confirming it clears mLockRandom.
                            if (mDialogView == null) {
                                mDialogView = new DialogView();
                                mDialogView.setCancelable(false);
                                mDialogView.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {

                                    @Override
                                    public void onClick2(View view) {
                                        mDialogView.dismiss();
                                        mDialogView = null;
                                        mLockRandom = 0;
                                    }
                                }, null, null);
                                mDialogView.setTitle(getResources().getString(R.string.alert), 20);
                            }
                            mDialogView.setContent(getResources().getString(R.string.lock_input_checkcode, checkCode.toString()), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();

                            IsOnUiThread = false;
                        }
                    };
                    break;

                case 2:
                    task = new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            // The bounds check skips the row update when mSelectIndex is -1 or
                            // outside the adapter's range.
                            if ((mDeviceAdapter != null) && (mSelectIndex >= 0) && (mSelectIndex < mDeviceAdapter.getItemCount())) {
                                mDeviceAdapter.setItemInfoAndColor(mSelectIndex, getResources().getString(R.string.unbind), getResources().getColor(R.color.orange));
                                short nodeId = (short) mDeviceAdapter.getItem(mSelectIndex).id;
                                int itemIndex = mCommHelper.indexOfNvItem(mGwId, nodeId);
                                // Masking with ~0xff0000 clears bits 16 to 23 of the cached state
                                // and leaves the rest. For example, 0x00AB1203 becomes 0x00001203.
                                if (itemIndex != -1)
                                    mCommHelper.nvStates.get(itemIndex).value &= ~0xff0000L;
                            }
                            // The selection is reset so that a later reply cannot update the same
                            // row again.
                            mSelectIndex = -1;
                            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                            Toast.makeText(AddDeviceActivity.this, R.string.remove_bind_success, Toast.LENGTH_LONG).show();
                            IsOnUiThread = false;
                        }
                    };
                    break;
            }
            // When rpCode is 0, a subCmd other than 1 or 2 does nothing.
            if (task != null)
                runOnUiThread(task);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    Toast toast = null;
                    if (subCmd == 1) {
                        // On bind, rpCode 65 is reported as already bound, and the row's info text
                        // is cleared.
                        if (rpCode == 65) {
                            toast = Toast.makeText(AddDeviceActivity.this, R.string.already_bind, Toast.LENGTH_SHORT);
                            if ((mDeviceAdapter != null) && (mSelectIndex >= 0) && (mSelectIndex < mDeviceAdapter.getItemCount())) {
                                mDeviceAdapter.setItemInfoAndColor(mSelectIndex, "", getResources().getColor(R.color.orange));
                                short nodeId = (short) mDeviceAdapter.getItem(mSelectIndex).id;
                                int itemIndex = mCommHelper.indexOfNvItem(mGwId, nodeId);
                                // Masking with ~0xfe0000 clears bits 17 to 23 but keeps bit 16.
                                // For example, 0x00FF0001 becomes 0x00010001.
                                if (itemIndex != -1)
                                    mCommHelper.nvStates.get(itemIndex).value &= ~0xfe0000L;
                            }
                        } else {
                            toast = Toast.makeText(AddDeviceActivity.this,
                                    getResources().getString(R.string.bind_failed) + ":" + rpCode,
                                    Toast.LENGTH_SHORT);
                        }
                    } else if (subCmd == 2) {
                        toast = Toast.makeText(AddDeviceActivity.this,
                                getResources().getString(R.string.remove_bind_failed) + ":" + rpCode,
                                Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(AddDeviceActivity.this,
                                getResources().getString(R.string.unknow) + ":" + rpCode,
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                    IsOnUiThread = false;
                }
            });
        }
    }

    @Override
    public void HandleLockBindGwResult(byte subCode, short result, final byte gwId) {
        FileLogger.log("AddDeviceActivity", "HandleLockBindGwResult:" + gwId + ",SubCmd:" + subCode);

        if (subCode == -127) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IsOnUiThread = true;
                    // mDialogView is shared with the check-code dialog, so any earlier dialog is
                    // dismissed before it is replaced.
                    if (mDialogView != null) {
                        mDialogView.dismiss();
                        mDialogView = null;
                    }
                    mDialogView = new DialogView();
                    mDialogView.setButton(getResources().getString(R.string.exit), new DialogView.OnDialogButtonListener() {
                        @Override
                        public void onClick2(View view) {
                            mDialogView.dismiss();
                            mDialogView = null;
                        }
                    }, null, null);
                    mDialogView.setTitle(getResources().getString(R.string.alert), 20);

                    // Here gwId carries the outcome: 0 shows success, 1 failure and 2 timeout. Any
                    // other value builds the dialog but never shows it.
                    switch (gwId) {
                        case 0:
                            if ((mDeviceAdapter != null) && (mSelectIndex >= 0) && (mSelectIndex < mDeviceAdapter.getItemCount())) {
                                mDeviceAdapter.setItemInfoAndColor(mSelectIndex, "", getResources().getColor(R.color.orange));
                                short nodeId = (short) mDeviceAdapter.getItem(mSelectIndex).id;
                                int itemIndex = mCommHelper.indexOfNvItem(mGwId, nodeId);
                                // This uses the same mask as the already-bound path in
                                // HandleLockBind, so bit 16 survives a successful gateway bind.
                                if (itemIndex != -1)
                                    mCommHelper.nvStates.get(itemIndex).value &= ~0xfe0000L;
                            }
                            mDialogView.setContent(getResources().getString(R.string.bind_success), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            // After success, the licence code is requested for the screen's own
                            // gateway mGwId, not for the gwId argument.
                            mCommHelper.requestGwLicCode(mGwId, (byte) 1);
                            break;
                        case 1:
                            mDialogView.setContent(getResources().getString(R.string.bind_failed), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            break;
                        case 2:
                            mDialogView.setContent(getResources().getString(R.string.timeout), 18);
                            mDialogView.showDialog(AddDeviceActivity.this);
                            break;
                    }
                    mSelectIndex = -1;
                    IsOnUiThread = false;
                }
            });
        }
    }

    @Override
    public void HandleLockGetCtei(final short rpCode, final byte callmode, final byte[] sessionKey, final byte linkType, final int mac, final int ip) {
        FileLogger.log("AddDeviceActivity", "HandleLockGetCtei:" + rpCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                if (rpCode == 0) {
                    String title = "";
                    // callmode 64 gives the lock title and 65 the gateway title. Any other value
                    // leaves the title empty.
                    if (callmode == 64) {
                        title = getResources().getString(R.string.lock_ctei_info);
                    } else if (callmode == 65) {
                        title = getResources().getString(R.string.gw_ctei_info);
                    }
                    showLockCTEIDialog(title, sessionKey, linkType, mac, ip);
                } else {
                    Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.unknow) + ":" + rpCode, Toast.LENGTH_SHORT).show();
                }
                IsOnUiThread = false;
            }
        });
    }

    public void HandleLoginResult(final short linkType, boolean canGetUserLevel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                // A non-zero linkType opens the login dialog again.
                if (linkType != 0) {
                    LoginHelper.getInstance().showLoginDialog(AddDeviceActivity.this);
                }
                IsOnUiThread = false;
            }
        });
    }

    @Override
    public void HandleNvFullControlSwitch(final short rpCode, byte subParaKind) {
        FileLogger.log("AddDeviceActivity", "HandleNvFullControlSwitch:" + rpCode + ", SubCmd:" + subParaKind);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                Toast toast;
                // Only rpCode 0 counts as success. Any other code is shown with its number.
                if (rpCode == 0) {
                    toast = Toast.makeText(AddDeviceActivity.this, R.string.edit_success, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(AddDeviceActivity.this,
                            getResources().getString(R.string.unknow) + ":" + rpCode,
                            Toast.LENGTH_LONG);
                }
                toast.show();
                IsOnUiThread = false;
            }
        });
    }

    @Override
    public void HandleRfLearnTest(ArrayList<McmdItem> mMcmdItems) {
        FileLogger.log("AddDeviceActivity", mMcmdItems == null ? "HandleRfLearnTest: _null" : "HandleRfLearnTest: " + mMcmdItems.size());
        for (int i = 0; (mMcmdItems != null) && (i < mMcmdItems.size()); i++) {
            // Items that belong to another gateway are skipped.
            if (mGwId != mMcmdItems.get(i).gwId) continue;
            short nodeId = mMcmdItems.get(i).nodeId;
            NvStateEnum state = mMcmdItems.get(i).nvStatus.state;
            final int itemIndex = mDeviceAdapter.indexOfId(nodeId);
            String imageName = mDeviceAdapter.getItemName(itemIndex);
            // The last character of the name encodes the state and is replaced below. For example,
            // "lamp0" becomes "lamp" and then "lamp1".
            imageName = imageName.substring(0, imageName.length() - 1);

            if (itemIndex != -1) {
                // the last character of the image name selects the state image
                final String newLabel = (imageName != null) ? ((state == NvStateEnum.NVSTATE_HIGHLIGHT) ? imageName + "1" : ((state == NvStateEnum.NVSTATE_ALARM) ? imageName + "2" : imageName + "0")) : imageName;
                // The image update is posted to the main looper because this callback may run on
                // another thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.setItemImage(itemIndex, newLabel);
                    }
                });
            }
        }

        // The test check runs only while a learned parameter is pending. It matches statusCode
        // against each item's nodeId.
        if (mTmpNvPara == null) return;
        for (int i = 0; (mMcmdItems != null) && (i < mMcmdItems.size()); i++) {
            if ((mTmpNvPara != null) && (mTmpNvPara.statusCode == mMcmdItems.get(i).nodeId)) {
                // mOperaAddStatus is set before dispTestSuccess is called.
                mOperaAddStatus = 7;
                dispTestSuccess();
            }
        }
    }

    @Override
    public void HandleSendRfCode(final short rpCode, int nvId) {
        FileLogger.log("AddDeviceActivity", "HandleSendRfCode:" + rpCode + ",OperaStatus:" + mOperaAddStatus);
        // A zero rpCode needs no handling here.
        if (rpCode != 0) {
            switch (rpCode) {
                case 14: {
                    FileLogger.log("AddDeviceActivity", "SendRfCode, user offline");
                    // A user who is offline is logged in again with the stored key and token. The
                    // code is not resent; the user is asked to retry.
                    mCommHelper.login(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            Toast.makeText(AddDeviceActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
                            IsOnUiThread = false;
                        }
                    });
                    break;
                }
                default:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IsOnUiThread = true;
                            Toast.makeText(AddDeviceActivity.this,
                                    getResources().getString(R.string.send_failed) + ":" + rpCode,
                                    Toast.LENGTH_SHORT).show();
                            IsOnUiThread = false;
                        }
                    });
                    break;

            }
        }
    }

    public void IconBtnOnClick(View view) {
        // The tag must hold the node id as an Integer. A null tag or one of another type throws
        // here.
        int nodeId = (Integer) view.getTag();

        int itemIndex = mCommHelper.indexOfNvItem(mGwId, (short) nodeId);
        NvControlPoint tmpNcp = mCommHelper.findNvItem(mGwId, (short) nodeId);

        if (tmpNcp != null) {
            // Nothing is sent unless bit 2 (value 4) of flags is set.
            if ((tmpNcp.flags & 4L) > 0) {
                SoundVibrator.getInstance(AddDeviceActivity.this).playSound("switch_2.wav");
                if (tmpNcp.type == 5) {
                    long wValue = mCommHelper.nvStates.get(itemIndex).value;
                    // Only the low byte is toggled, between 3 and 2, and any other low byte
                    // becomes 3. ~0xFF is an int, but it widens to a long with its sign, so the
                    // upper 56 bits are kept. For example, 0x1207 becomes 0x1203, and 0x1203
                    // becomes 0x1202.
                    if ((wValue & 0xFF) != 3)
                        wValue = (wValue & ~0xFF) | 3;
                    else
                        wValue = (wValue & ~0xFF) | 2;
                    mCommHelper.handleNodeClicked(mGwId, (short) nodeId, wValue);
                } else {
                    long wValue = mCommHelper.nvStates.get(itemIndex).value;
                    long newValue = 0;
                    // Types 12 and 15 to 19 always send 1, whatever the current value.
                    if ((tmpNcp.type != 15) && (tmpNcp.type != 16)
                            && (tmpNcp.type != 17) && (tmpNcp.type != 18)
                            && (tmpNcp.type != 19) && (tmpNcp.type != 12)) {
                        // Types 14 and 26 send 1 ORed with alt only when the low byte is 0.
                        // Otherwise newValue stays 0.
                        if ((tmpNcp.type == 14) || (tmpNcp.type == 26)) {
                            if ((wValue & 0xFF) == 0) {
                                newValue = 1 | mCommHelper.nvStates.get(itemIndex).alt;
                            }
                        } else {
                            // For all remaining types, only bit 0 is flipped. For example, 0x12
                            // becomes 0x13.
                            newValue = wValue ^ 1;
                        }
                    } else {
                        newValue = 1;
                    }
                    mCommHelper.handleNodeClicked(mGwId, (short) nodeId, newValue);
                }
            }
            CommonUtils.fromNullTerminated(tmpNcp.info);
        }
    }

    public List<ContactItem> getDispList(short subKind, ArrayList<HashBlock> subTypeList) {
        List<ContactItem> list = new ArrayList<ContactItem>();
        // A null list throws here. An empty list gives an empty result.
        for (int i = 0; i < subTypeList.size(); i++) {
            // The key comes from reserved and the value from firstBuffer, both read up to their
            // first null byte.
            String key = CommonUtils.fromNullTerminated(subTypeList.get(i).reserved);
            String value = CommonUtils.fromNullTerminated(subTypeList.get(i).firstBuffer);
            list.add(new ContactItem(key, value));
        }
        return list;
    }

    /**
     * Restores a button's normal background. msg.what 0 to 2 selects the button, and other values
     * are ignored.
     */
    class ButtonResetHandler extends Handler {

        public ButtonResetHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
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

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
