package com.calmelin.remotecontrol.ExtActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.calmelin.communicator.helper.LockResultListener;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.FingerUser;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.GwUser;
import com.calmelin.display.ScreenUtils;
import com.calmelin.remotecontrol.ButtonItemAdapter;
import com.calmelin.remotecontrol.PageFragment;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.CommonUtils;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.workspace.NodeView;
import com.quanma.smarthome.R;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class DisplayExtActivity extends ExtActivity implements LockResultListener {
    private CommHelper mCommHelper;
    private ButtonItemAdapter mDisplayAdapter;
    private Dialog mLockEditDialog;
    private boolean IsOnUiThread;
    private boolean IsCellTabReady;

    private short mSelectedIndex = -1;

    private List<GwUser> mGwUsers;

    private Object mTmpUser;

    private short mPickerSelect = -1;

    private boolean readWarnRec = false;

    public void UpdateGwState(int GwId, boolean State) {
        FileLogger.log("DisplayExtActivity", "UpdateCell,GwId:" + GwId + ",Online:" + State);
        if (mGwId != GwId) {
            return;
        }

        SessionHeader nodeInfo;
        String tmpIconName;

        for (int i = 0; i < mIconList.size(); i++) {
            tmpIconName = "ic0_default";
            nodeInfo = mCommHelper.getNodeInfo((short) mIconList.get(i).nodeId);
            if (nodeInfo != null) {
                tmpIconName = CommonUtils.fromNullTerminated(nodeInfo.digestTwo);
            }
            // The icon drawable is looked up by name, so a drawable named base + "_0" (online) or
            // base + "_3" (offline) must exist for every node. Nodes without info fall back to the
            // "ic0_default" base.
            mIconList.get(i).iconName = State ? tmpIconName + "_0" : tmpIconName + "_3";

            if (mCellLayout != null) {
                try {
                    // Relies on child i of mCellLayout belonging to mIconList entry i, the order
                    // in which onCreate adds them.
                    NodeView nodeview = (NodeView) mCellLayout.getChildAt(i);
                    int resId = getResources().getIdentifier(mIconList.get(i).iconName, "drawable", getPackageName());
                    nodeview.SetNodeIcon(getResources().getDrawable(resId));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mDisplayAdapter != null) {
            // msg stays null while online, so items get no info text. Offline, every item gets the
            // offline string.
            String msg = null;
            int color;
            for (int index = 0; index < mDisplayAdapter.getItemCount(); index++) {
                if (State) {
                    color = -10656149;
                } else {
                    msg = getResources().getString(R.string.offline);
                    color = 3421236;
                }

                mDisplayAdapter.setItemInfoAndColor(index, msg, color);
            }
        }
    }

    public void UpdateNvState(int GwId, short NvId, String display, int color) {
        if (GwId != mGwId) {
            return;
        }

        // Updates that arrive before onCreate has built the cell layout and sensor items are
        // dropped, not queued.
        if (!IsCellTabReady) {
            return;
        }

        FileLogger.log("DisplayExtActivity", "UpdateUI,GwId:" + GwId + ",NvId:" + NvId + ",Msg:" + display);
        String disp;
        if (mDisplayAdapter != null) {
            for (int index = 0; index < mDisplayAdapter.getItemCount(); index++) {
                // Only the first item with a matching nvId is updated.
                if (mDisplayAdapter.getItem(index).nvId == NvId) {
                    // Spaces are stripped from the text in both cases. The raw text is still
                    // passed alongside it.
                    disp = mDisplayAdapter.getItem(index).eatMessage ? EatUnnecessaryMessage(CommonUtils.removeSubstring(
                            display, " ")) : CommonUtils.removeSubstring(display, " ");
                    mDisplayAdapter.updateItemInfoAndColor(index, display, disp, color);
                    break;
                }
            }
        }
    }

    public void UpdateNvdata(final int GwId, final short NvId, final McmdInfo info) {
        // May be called off the UI thread, so the view update is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set for the length of the update so onDestroy can wait for it.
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
                    // Invalid and offline nodes share the colour UpdateGwState uses for an offline
                    // gateway. Unlisted states keep the default colour.
                    case NVSTATE_INVALID:
                    case NVSTATE_OFFLINE:
                        color = 3421236;
                        break;
                    default:
                        break;
                }
                UpdateNvState(GwId, NvId, info.message, color);
                IsOnUiThread = false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IsOnUiThread = false;
        IsCellTabReady = false;

        this.mCommHelper = CommHelper.getInstance();
        // The listener and mode are set before the UI model is loaded.
        mCommHelper.setLockListener(this);

        mCommHelper.setMode(CommHelper.INTERFACE_LOCK);

        ArrayList<IconSlot> sensorList = new ArrayList<>();
        LoadExtUiModel(mGwId, mNvId, mIconList, sensorList);
        Rect rec = ScreenUtils.getScreenRect(this);
        // Example: highest icon posY 400 px, 30 dp at density 2 = 60 px, icon height 96 px, gives
        // a layout height of 556 px.
        if (sensorList.size() == 0) {// without sensor items the cell layout only has to fit the icons
            int height = 0;
            for (int i = 0; i < mIconList.size(); i++) {
                if (mIconList.get(i).posY > height) {
                    height = mIconList.get(i).posY;
                }
            }
            mCellLayout.setSize(rec.width(), height
                    + ScreenUtils.dpToPx(30, this.getResources())
                    + PageFragment.getImageSize(this, "ic0_default_0").height());
        } else {
            // With sensor items, the layout takes the full screen below the status bar and
            // toolbar.
            mCellLayout.setSize(rec.width(), rec.height() - ScreenUtils.getStatusBarHeight(this)
                    - (int) getResources().getDimension(R.dimen.toolbar_hei));

        }
        // Logs the full-screen height even when the icon-only height was used.
        FileLogger.log("DisplayExtActivity", "lxjext w" + rec.width() +
                "    h" + (rec.height() - ScreenUtils.getStatusBarHeight(this) - (int) getResources().getDimension(R.dimen.toolbar_hei)));

        mCellLayout.addViewWithData(mIconList);

        showAlarmRecBadge();

        showSensorItems(sensorList);

        // Set last so UpdateNvState only acts once icons and sensor items exist.
        IsCellTabReady = true;
    }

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

    @Override
    public void onResume() {
        super.onResume();
        FileLogger.log("DisplayExtActivity", "onResume");
        // One-shot: the flag is cleared before sending, so each time it is set yields a single
        // request starting at index 0.
        if (readWarnRec) {
            readWarnRec = false;
            mSelectedIndex = 0;
            mCommHelper.sendShortCommand(mGwId, mSelectedIndex);
            ProgressDialogHelper.getInstance(this).showMessage("");
        }
    }

    /**
     * mode 1 edits an existing user and requires one. mode 0 adds a user, reusing user when it is
     * given.
     */
    public void showLockEditApp(String title, final int mode, final FingerUser user, int index) {

        if (mode == 1 && user == null) {
            throw new InvalidParameterException("FingerUser cannot be null");
        }

        mLockEditDialog = new Dialog(this, R.style.CustomDialog);

        View app = LayoutInflater.from(this)
                .inflate(R.layout.lock_editapp_layout, null);

        RelativeLayout bar = (RelativeLayout) app.findViewById(R.id.tool_bar);
        bar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        // The bar height includes the status bar, so the toolbar reaches under it.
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

        // Reset on every open. The confirm handler refuses to send while it is -1, so a fresh add
        // cannot go out until a bound user is chosen.
        mPickerSelect = -1;
        final TextView bindButton = (TextView) app.findViewById(R.id.button_bind);
        if (user != null) {
            String bindName = parseLockBindAppUserName(user.header, mGwUsers);
            if (bindName != null) {
                mPickerSelect = 0;
                bindButton.setText(bindName);
            }
        }

        final EditText nameEdit = (EditText) app.findViewById(R.id.edit_name);

        // Example: mode 0 with index 3 shows the remote-unlock label followed by "3".
        nameEdit.setText(mode == 1 ? CommonUtils
                .fromNullTerminated(user.payload) : getResources().getString(R.string.remote_unlock) + index);

        Button confirm = (Button) app.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getBytes uses the default charset, UTF-8 on Android. The 20-byte limit can
                // therefore mean fewer characters: seven 3-byte characters (21 bytes) are
                // rejected.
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
                            // The CRC is taken from the picked gateway user's account, or from
                            // this app's own account id when there is no user list.
                            crc = CommEncrypt.CRC16A001(
                                    CommonUtils.fromNullTerminated(mGwUsers
                                            .get(mPickerSelect).account),
                                    8);
                        } else {
                            crc = CommEncrypt.CRC16A001(
                                    CommonUtils.fromNullTerminated(mCommHelper
                                            .getAccountId()),
                                    8);
                        }
                        // The CRC is stored low byte first. Example: 0x1234 gives header[0] = 0x34
                        // and header[1] = 0x12.
                        mTmpUser = new FingerUser();
                        ((FingerUser) mTmpUser).header[0] = (byte) crc;
                        ((FingerUser) mTmpUser).header[1] = (byte) (crc >> 8);

                    } else {
                        mTmpUser = user;
                    }
                    // Zero-filling before the copy leaves a shorter name followed by zeros, which
                    // is how fromNullTerminated reads it back.
                    CommonUtils.fillBytes((byte) 0,
                            ((FingerUser) mTmpUser).payload,
                            20);
                    CommonUtils.copyBytesPadded(
                            ((FingerUser) mTmpUser).payload, byteUserName,
                            20);
                    ((FingerUser) mTmpUser).type = 3;

                    // encode the default password 0xFFFFFF for the lock
                    byte tmpCrc1Pwd1 = (byte) (Math.random() * 0xFF);
                    byte[] tmpCrcEncode = new byte[9];
                    byte[] rawPassword = {(byte) 0xFF, (byte) 0xFF,
                            (byte) 0xFF
                    };
                    CommEncrypt.LockPwEncode(tmpCrcEncode, rawPassword,
                            tmpCrc1Pwd1);
                    // padding receives all 9 bytes of the encoded buffer.
                    CommonUtils
                            .fillBytes((byte) 0, ((FingerUser) mTmpUser).padding,
                                    9);
                    CommonUtils.copyBytesPadded(((FingerUser) mTmpUser).padding,
                            tmpCrcEncode, tmpCrcEncode.length);

                    // Adding sends command 18. Editing below sends 20 with the same payload
                    // layout.
                    mCommHelper.sendGwCommandD(mGwId, mNvId,
                            (byte) 18, (FingerUser) mTmpUser);
                } else {
                    CommonUtils.fillBytes((byte) 0, user.payload,
                            20);
                    CommonUtils.copyBytesPadded(user.payload, byteUserName,
                            20);

                    // encode the default password 0xFFFFFF for the lock
                    byte tmpCrc1Pwd1 = (byte) (Math.random() * 0xFF);
                    byte[] tmpCrcEncode = new byte[9];
                    byte[] rawPassword = {(byte) 0xFF, (byte) 0xFF,
                            (byte) 0xFF
                    };
                    CommEncrypt.LockPwEncode(tmpCrcEncode, rawPassword,
                            tmpCrc1Pwd1);

                    CommonUtils.fillBytes((byte) 0, user.padding,
                            tmpCrcEncode.length);
                    CommonUtils.copyBytesPadded(user.padding, tmpCrcEncode,
                            tmpCrcEncode.length);

                    // The user being sent is kept in mTmpUser.
                    mTmpUser = user;
                    mCommHelper.sendGwCommandD(mGwId, mNvId,
                            (byte) 20, user);
                }

                ProgressDialogHelper.getInstance(DisplayExtActivity.this).showMessage("");
            }
        });

        // The dismiss listener is attached after show(). It clears only the dialog reference and
        // leaves mTmpUser as it is.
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
        // -1 is MATCH_PARENT. Together with the zero decor padding, the dialog fills the whole
        // window.
        lp.width = -1;
        lp.height = -1;
        alertWindow.setAttributes(lp);
    }

    /**
     * Same mode rules as showLockEditApp. Cards have no bound-user picker, so confirm needs only a
     * valid name.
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
                // Leaving the dialog discards the user being prepared.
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
                .fromNullTerminated(user.payload) : getResources().getString(R.string.card) + index);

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

                    // New cards carry 0xFF in both header bytes rather than an account CRC.
                    mTmpUser = new CardUser();
                    ((CardUser) mTmpUser).header[0] = (byte) 0xFF;
                    ((CardUser) mTmpUser).header[1] = (byte) 0xFF;

                    CommonUtils.fillBytes((byte) 0, ((CardUser) mTmpUser).payload, 20);
                    CommonUtils.copyBytesPadded(((CardUser) mTmpUser).payload, byteUserName, 20);
                    ((CardUser) mTmpUser).type = 2;
                    ((CardUser) mTmpUser).flag = 0;
                    // Adding sends command 4 and editing sends 10. Editing changes only the name
                    // in the existing user.
                    mCommHelper.sendGwCommandG(mGwId, mNvId, (byte) 4, (CardUser) mTmpUser);
                } else {
                    CommonUtils.fillBytes((byte) 0, user.payload, 20);
                    CommonUtils.copyBytesPadded(user.payload, byteUserName, 20);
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
                // Any dismissal, including one after confirm, clears mTmpUser.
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

        lp.width = -1;
        lp.height = -1;

        alertWindow.setAttributes(lp);
    }
}
