/*
 * Runs the main screen of a remote-control client. The screen has a toolbar, a navigation drawer,
 * an advertising banner and a list whose row at layout position 2 holds a ViewPager of
 * PageFragment pages, one per room name. As the UserListener of the CommHelper singleton, it
 * receives server replies, moves view work onto the UI thread, and drives the multi-step data
 * download that starts in HandleDataVersion and continues through HandleFetchDataComplete, using
 * mFetchTypeIndex, mFetchDataIndex, mUpdateDataList and isRefresh as shared cursors. Device state
 * replies pass through UpdateNvdata, which picks colors and an icon name, then through
 * UpdateNvState to every page. onCreate must bind the views and prepare CommHelper before
 * initView, and it registers itself as the listener before any login starts.
 */
package com.calmelin.remotecontrol;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.calmelin.advertising.AdItem;
import com.calmelin.advertising.AdLoader;
import com.calmelin.common.PathUtils;
import com.calmelin.display.ScreenUtils;
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.UserListener;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.Identifier;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.PacketHeader;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.Token;
import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.communicator.parameters.DataVersionItem;
import com.calmelin.communicator.parameters.DeviceItem;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.remotecontrol.ExtActivity.DisplayExtActivity;
import com.calmelin.remotecontrol.loader.GlideImageLoader;
import com.calmelin.remotecontrol.theme.ThemeManager;
import com.calmelin.remotecontrol.videoclient.CameraManager;
import com.calmelin.remotecontrol.videoclient.hik.HikYSClient;
import com.calmelin.sysutils.ActivityManager;
import com.calmelin.sysutils.BadgeNotifier;
import com.calmelin.sysutils.NetworkEventListener;
import com.calmelin.sysutils.SystemEventListener;
import com.calmelin.sysutils.SysMonitor;
import com.calmelin.update.ApkDownloadTask;
import com.calmelin.update.SoftUpdater;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.MailSender;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.utils.CommonUtils;
import com.calmelin.widget.dialog.DialogView;
import com.calmelin.widget.dialog.MaterialDialog;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.layout.SettingLayout;
import com.calmelin.widget.popover.PopoverMenu;
import com.quanma.smarthome.R;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles the drawer, list scroll, network and screen events, popover and banner
 * callbacks, plus every CommHelper reply routed to it. Most Handle methods post their view work
 * through runOnUiThread, so they work from any calling thread. HandleUnlockScreen and the first
 * step of HandleEditUserInfo run directly on the caller's thread.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnRefreshListener, LRecyclerView.LScrollListener, UserListener, NetworkEventListener, SystemEventListener, PopoverMenu.PopoverItemListener, OnBannerListener {
    private static final String TAG = "MainActivity";
    /**
     * Copied from DebugFlags.debug at class load. It gates the Log.d calls and the extra
     * lookup-and-log block in HandleEditAliNv.
     */
    private static final boolean  DEBUG = DebugFlags.debug;
    /**
     * AppState singleton. onCreate stores this activity in its mainActivity field, and
     * HandleSwitchNetwork reaches the cameras and displaySettings through it.
     */
    private AppState mJPLGlobal;
    /**
     * While false, UpdateGwState and UpdateNvState return at once, so no page update lands in a
     * half-built pager. bindViewToAllPage clears it during rebinding and sets it again only if
     * binding finishes without an exception.
     */
    private boolean IsCellTabReady;
    /**
     * Adapter of the open voice config dialog, or null when that dialog is closed.
     * HandleEditAliIdRd uses null to decide between opening the dialog and replacing its rows.
     */
    private ButtonItemAdapter mVoiceAdapter;
    private TabPagerAdapter mRecyclerDataAdpter;
    /**
     * Created and initialised in onCreate. HandleSwitchNetwork stops all video through it after
     * the network changes.
     */
    public  CameraManager mMyCameras;
    /**
     * Toolbar menu shown by the right navi button. Its item positions 0 to 5 match the cases in
     * popViewItemClicked, and a touch-up anywhere on the activity dismisses it.
     */
    public PopoverMenu mPopover;
    public ThemeManager mThemeManager;
    /**
     * Kept in a field so the mail callback in userFeedbackMailSend can close the feedback dialog.
     * It is set to null after that dismissal.
     */
    private Dialog mUserFeedbackDialog;
    /**
     * Non-null only between updateAdvertising and its load callback, which clears it after
     * refreshing the banner.
     */
    private AdLoader mAdManager;
    private Banner mBanner;
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;
    TextView mNaviButtonLeft;
    TextView mNaviButtonRight;

    RelativeLayout mToolBar;

    LRecyclerView mLRecyclerView;
    /**
     * Open voice nv dialog. HandleEditAliNv closes it on a successful sub-command 10, and its own
     * back button closes it too.
     */
    private Dialog mVoiceNvDialog;
    private CheckNameAdapter mVoiceNvAdapter;
    private SwipeRefreshLayout mVoiceNvRefreshView;
    private SwipeRefreshLayout mVoiceRefreshView;
    /**
     * Last ad list loaded. Its positions line up with the banner image list built from it, so
     * OnBannerClick can index it by banner position after a bounds check.
     */
    private List<AdItem> mAdvertisers;
    /**
     * New password typed in the change-password dialog. HandleEditUserInfo uses it on success to
     * reconfigure the login keys and then sets it back to null.
     */
    private String new_pass;
    private TextView mTextViewAttach;
    /**
     * Found lazily by findViewPager inside the list row at layout position 2, then reused by every
     * method that updates pages.
     */
    private ViewPager mViewPager;
    /**
     * Cursor for the download steps: an index into gateways during gateway queries and into
     * nvItems during parameter fetches. It holds -1 when no download is running or one has been
     * cancelled.
     */
    private int mFetchDataIndex;
    /**
     * Position in mUpdateDataList of the data type that was last requested. Each finished type
     * from 6 to 10 moves it on by one.
     */
    private int mFetchTypeIndex;
    /**
     * Voice entry whose nv list is being edited, or -1. It is set when a voice row is clicked,
     * passed to showVoiceNvConfigDialog, and reset when that dialog is left or dismissed.
     */
    private byte mSelectVoiceId=-1;
    /**
     * Row position in the voice nv list whose add or delete is waiting for HandleEditAliNv, or -1.
     * The server picker in the settings dialog borrows the same field for the tapped server index
     * and sets it back to -1 when done.
     */
    private short mSelectNvIndex=-1;
    /**
     * Changed data types from the last successful version check. When it is null,
     * HandleFetchDataComplete walks types in its fixed built-in order instead.
     */
    private ArrayList<DataVersionItem> mUpdateDataList;
    private DeviceItem mTmpVoiceData;
    /**
     * Image picked as the feedback attachment, or null for none. Clicking the attachment text
     * while it is set clears it instead of picking again.
     */
    private File mAttachFile;
    /**
     * True from the refresh item in the popover until the download finishes or fails, or until the
     * back key, the left navi button or another popover item cancels it. It chooses between the
     * refresh toasts and the first-load toasts. It also decides whether a finished download moves
     * to FETCH_STATUS (refresh) or GETWIP (first load).
     */
    private boolean isRefresh=false;
    /** 使用的通讯模块 */
    private CommHelper mCommHelper;
    /**
     * ButterKnife binding created in onCreate and released in onDestroy.
     */
    private Unbinder mUnbinder;

    /**
     * Privacy consent bits, stored under key "agree_bit" in "PrivacyUser". Bit 0 is set when the
     * policy page returns RESULT_OK. While the low byte is zero the policy counts as not accepted.
     */
    private int agree_bit;
    
    /**
     * Searches a view tree for the first ViewPager. It returns the view itself if it is one, then
     * checks each direct child, then recurses into each child in order. It returns null for a null
     * view, a non-group leaf or a tree with no pager.
     */
    private ViewPager findViewPager(View view) {
        if (view != null) {
            if (view instanceof ViewPager) {
                return (ViewPager)view;
            }else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)view;
                // Direct children are tested before any recursion. A pager one level down is
                // therefore found even when an earlier sibling hides a deeper pager.
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                    View childAt = viewGroup.getChildAt(i);
                    if (childAt instanceof ViewPager) {
                        return (ViewPager) childAt;
                    }
                }
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                    // Recursion returns the first pager found in a child subtree. Later children
                    // are then not searched.
                    View pager = findViewPager(viewGroup.getChildAt(i));
                    if( pager != null) return (ViewPager)pager;
                }
            }
        }
        return  null;
    }
    
    /**
     * Sets up the CommHelper singleton for the saved server and loads its cached tables. onCreate
     * calls it only when the helper is not yet ready.
     */
    private void initCommHelper(){
        FileLogger.log(TAG, "initCommHelper");
        mCommHelper =  CommHelper.getInstance();
        // "ServerSelect" defaults to index 0.
        SharedPreferences preferences = getSharedPreferences("ServerSetting", Context.MODE_PRIVATE);
        // The server index saved by the settings dialog. After a new choice is saved, it only
        // takes effect the next time this runs, which is why the dialog asks for a restart.
        int serverIndex = preferences.getInt("ServerSelect", 0);
        // init must run before the load calls, which read tables through the initialised helper.
        mCommHelper.init(this, serverIndex);
        mCommHelper.loadNvTypes();
        mCommHelper.loadGwDataLinks();
        mCommHelper.loadSubTypes();
        mCommHelper.loadAbTypes();
        mCommHelper.loadAlarms();
        // Gateway and nv control lists are loaded only if init left the helper ready. Otherwise
        // they stay empty until a download fills them.
        if( mCommHelper.isReady() ){
            mCommHelper.loadGatewayList();
            mCommHelper.loadNvControlList();
        }
    }

    /**
     * Shows the about page as a full-screen dialog. It has the version line, an update check and
     * links to the privacy policy and user agreement.
     */
    private void showAboutDialog(){
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.about_layout, null);
        RelativeLayout mtoolBar = dialogView.findViewById(R.id.tool_bar);
        mtoolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mtoolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        // Toolbar height is the status bar height plus toolbar_hei, because the status bar is
        // transparent and the toolbar draws under it. For example, a 24 px status bar and a 56 px
        // dimension give 80 px. Every dialog built here repeats this sizing.
        layoutParams.height = stutusBarHeight+(int)getResources().getDimension(R.dimen.toolbar_hei);
        mtoolBar.setLayoutParams(layoutParams);
        Button GoBack = (Button)dialogView.findViewById(R.id.goback);
        GoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        GoBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView Title = (TextView) dialogView.findViewById(R.id.title);
        Title.setText(R.string.about);
        Button Menu = (Button)dialogView.findViewById(R.id.menu);
        Menu.setVisibility(View.GONE);
        String name = getResources().getString(R.string.soft_flag);
        // Only an ASCII lowercase first letter is raised, by subtracting 32 (for example 'q'
        // becomes 'Q'). String.replace swaps every occurrence of that letter, so a flag such as
        // "abca" becomes "AbcA".
        char c = name.charAt(0);
        if(c>='a'&&c<='z'){
         name = name.replace(c,(char) (c-32));
     }
        TextView mVersion =(TextView) dialogView.findViewById(R.id.txt_version);
        mVersion.setText(name+" v"+ SoftUpdater.getVersionName(this));
        RelativeLayout setting_checkupdate = dialogView.findViewById(R.id.setting_checkupdate);
        setting_checkupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftUpdater softUpdate = new SoftUpdater(MainActivity.this);
                // Both outcomes show a DialogView and dismiss the progress dialog that the click
                // handler opens after starting the check.
                softUpdate.setListener(new SoftUpdater.UpdateListener() {
                    @Override
                    public void onUpdateStatus(byte status, String msg) {
                        DialogView alertDialog = DialogView.getDialogView();
                        alertDialog.setButton(getString(R.string.confirm), null, null, null);
                        alertDialog.showDialog(MainActivity.this, getString(R.string.alert), msg);
                        ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    }

                    @Override
                    public void onUpdateAvailable(SoftUpdater.VersionInfo info) {
                        // The description carries literal backslash-n and backslash-r pairs. They
                        // are turned into real line breaks before being shown.
                        String contentStr = info.description.replace("\\n", "\n").replace("\\r", "\r");
                        final String urlStr = info.downloadUrl;
                        DialogView alertDialog = DialogView.getDialogView();
                        alertDialog.setButton(getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
                            @Override
                            public void onClick2(View v2) {
                                // The APK download starts only when the user confirms. Cancel does
                                // nothing further.
                                ApkDownloadTask apkDownloadTask = new ApkDownloadTask(MainActivity.this, urlStr);
                                apkDownloadTask.execute();
                            }
                        }, getString(R.string.cancel), null);
                        alertDialog.showDialog(MainActivity.this, getString(R.string.version_upgrade), contentStr);
                        ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    }
                });
                softUpdate.checkUpdate();
                ProgressDialogHelper.getInstance(MainActivity.this).showMessage("");
            }
        });
        RelativeLayout privacy_policy = dialogView.findViewById(R.id.privacy_policy);
        privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("URL_STR", getResources().getString(R.string.privacy_url));
                intent.putExtra("TITTLE_STR", "");
                intent.setClass(MainActivity.this, WebViewConfirmActivity.class);
                // Request 41 is the same code as the startup consent page. A result from here goes
                // through the agree_bit logic in onActivityResult, and there a non-OK result with
                // no bits set clears the session and finishes the activity.
                startActivityForResult(intent, 41);
            }
        });

        RelativeLayout user_agreement = dialogView.findViewById(R.id.user_agreement);
        user_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("URL_STR", getResources().getString(R.string.useragree_url));
                intent.putExtra("TITTLE_STR", "");
                intent.setClass(MainActivity.this, WebViewConfirmActivity.class);
                // Request 42 has no branch in onActivityResult. Returning from the agreement page
                // only resets the CommHelper mode.
                startActivityForResult(intent, 42);
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
        Window window = dialog.getWindow();
        // Padding is removed and the size set to MATCH_PARENT after show(), so the CustomDialog
        // window fills the screen. Every full-screen dialog in this class repeats these steps.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutparam = window.getAttributes();
        layoutparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutparam);
    }

    /**
     * Confirms account cancellation by asking for the current password. The server's answer
     * arrives in HandleCancellationResult, which closes the progress dialog shown here.
     */
    private void showCancellation(){
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.input_pass_layout, null);
        RelativeLayout mtoolBar = dialogView.findViewById(R.id.tool_bar);
        mtoolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mtoolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        layoutParams.height = stutusBarHeight+(int)getResources().getDimension(R.dimen.toolbar_hei);
        mtoolBar.setLayoutParams(layoutParams);
        Button GoBack = (Button)dialogView.findViewById(R.id.goback);
        GoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        GoBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView Title = (TextView) dialogView.findViewById(R.id.title);
        Title.setText(R.string.change_pass);
        Button Menu = (Button)dialogView.findViewById(R.id.menu);
        Menu.setVisibility(View.GONE);
        TextInputEditText mtext_input = (TextInputEditText)dialogView.findViewById(R.id.input_pass);
        Button mBitButton = (Button)dialogView.findViewById(R.id.pass_confirm);
        mBitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored token is a null-terminated byte array, converted to a String before
                // an exact, case-sensitive comparison with the input.
                String mAccountToken = CommonUtils.fromNullTerminated(mCommHelper.getAccountToken());
                String mInput = mtext_input.getText().toString();
                if(mAccountToken.equals(mInput)){
                    // The account name and the typed password go to setPairCode as bytes. The
                    // dialog closes at once, and the result toast comes from the callback.
                    mCommHelper.setPairCode(CommonUtils.stringToBytes(mCommHelper.getAccountString()),CommonUtils.stringToBytes(mInput));
                    ProgressDialogHelper.getInstance(MainActivity.this).showMessage("");
                    dialog.dismiss();
                }else{
                    Toast.makeText(MainActivity.this,R.string.error_pass,Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutparam = window.getAttributes();
        layoutparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutparam);
    }

    /**
     * Lets the user change the password: the old one must equal the stored token, and the new one
     * must be typed twice identically.
     */
    private void showChangeUserPass(){
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.change_pass_layout, null);
        RelativeLayout mtoolBar = dialogView.findViewById(R.id.tool_bar);
        mtoolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mtoolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        layoutParams.height = stutusBarHeight+(int)getResources().getDimension(R.dimen.toolbar_hei);
        mtoolBar.setLayoutParams(layoutParams);
        Button GoBack = (Button)dialogView.findViewById(R.id.goback);
        GoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        GoBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView Title = (TextView) dialogView.findViewById(R.id.title);
        Title.setText(R.string.change_pass);
        Button Menu = (Button)dialogView.findViewById(R.id.menu);
        Menu.setVisibility(View.GONE);
        TextInputEditText textinput_old = (TextInputEditText)dialogView.findViewById(R.id.old_pass);
        TextInputEditText textinput_new = (TextInputEditText)dialogView.findViewById(R.id.new_pass);
        TextInputEditText textinput_new2 = (TextInputEditText)dialogView.findViewById(R.id.new_pass_again);
        Button mBitButton = (Button)dialogView.findViewById(R.id.pass_confirm);
        mBitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mAccountToken = CommonUtils.fromNullTerminated(mCommHelper.getAccountToken());
                String input_old = textinput_old.getText().toString();
                // The old password is checked first, so a wrong old password never reaches the
                // new-password comparison.
                if(!mAccountToken.equals(input_old)){
                    Toast.makeText(MainActivity.this, R.string.error_pass, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stored in the field before the comparison, so HandleEditUserInfo can later set
                // the login keys to it after a successful change.
                new_pass = textinput_new.getText().toString();
                String input_new2 = textinput_new2.getText().toString();
                if(new_pass.equals(input_new2)){
                    // New password first, old second. The reply arrives in HandleEditUserInfo.
                    mCommHelper.sendAccountCommand(CommonUtils.stringToBytes(new_pass),CommonUtils.stringToBytes(input_old));
                    ProgressDialogHelper.getInstance(MainActivity.this).showMessage("");
                    dialog.dismiss();
                }else{
                    Toast.makeText(MainActivity.this, R.string.pass_differ, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutparam = window.getAttributes();
        layoutparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutparam);
    }

    /**
     * Builds the feedback form: reply email, message text and an optional image attachment, sent
     * by mail through userFeedbackMailSend.
     */
    private void showFeedbackDialog(){
        mUserFeedbackDialog = new Dialog(this, R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.feedback_layout, null);
        RelativeLayout mtoolBar = dialogView.findViewById(R.id.tool_bar);
        mtoolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mtoolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        layoutParams.height = stutusBarHeight+(int)getResources().getDimension(R.dimen.toolbar_hei);
        mtoolBar.setLayoutParams(layoutParams);
        Button GoBack = (Button)dialogView.findViewById(R.id.goback);
        GoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        GoBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mUserFeedbackDialog.dismiss();
            }
        });
        TextView Title = (TextView) dialogView.findViewById(R.id.title);
        Title.setText(R.string.feedback);
        Button Menu = (Button)dialogView.findViewById(R.id.menu);
        Menu.setVisibility(View.GONE);
        TextInputEditText email = (TextInputEditText)dialogView.findViewById(R.id.edit_email);
        TextInputEditText feedback = (TextInputEditText)dialogView.findViewById(R.id.edit_feedback);
        mTextViewAttach =(TextView) dialogView.findViewById(R.id.txt_attach);
        mTextViewAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no attachment, an image picker is opened under request 11, and
                // onActivityResult sets mAttachFile from its result. With one attached, the same
                // click removes it and restores the label.
                if(mAttachFile==null){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 11);
                }else{
                    mAttachFile = null;
                    mTextViewAttach.setText(R.string.add_attchment);
                    Toast.makeText(MainActivity.this, R.string.del_attchment_success, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button button = (Button)dialogView.findViewById(R.id.button_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mEmail = email.getText().toString();
                // Only a valid email address sends. mAttachFile is read at click time, so the
                // current attachment state is the one mailed.
                if(CommonUtils.isValidEmail(mEmail)){
                    ProgressDialogHelper.getInstance(MainActivity.this).showMessage("");
                    userFeedbackMailSend(feedback.getText().toString(),mAttachFile,mEmail);
                } else{
                    Toast.makeText(MainActivity.this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mUserFeedbackDialog.setContentView(dialogView);
        mUserFeedbackDialog.show();
        Window window = mUserFeedbackDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutparam = window.getAttributes();
        layoutparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutparam);
    }

    /**
     * Opens the help page with its title, and with MENU_STR empty. Request 43 has no branch of its
     * own in onActivityResult.
     */
    private void showHelpDialog(){
        Intent intent = new Intent();
        intent.putExtra("URL_STR", getResources().getString(R.string.help_url));
        intent.putExtra("TITTLE_STR", getString(R.string.help));
        intent.putExtra("MENU_STR", "");
        intent.setClass(MainActivity.this, WebViewConfirmActivity.class);
        startActivityForResult(intent, 43);
    }

    /**
     * Builds the settings list: user name, change password, security login switch, an optional
     * server picker and account cancellation. Clicks are routed by item.id, which is the item's
     * string resource id.
     */
    private void showUserSetttingDialog(){
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.setting_layout, null);
        RelativeLayout mtoolBar = dialogView.findViewById(R.id.tool_bar);
        mtoolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mtoolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        layoutParams.height = stutusBarHeight+(int)getResources().getDimension(R.dimen.toolbar_hei);
        mtoolBar.setLayoutParams(layoutParams);
        Button GoBack = (Button)dialogView.findViewById(R.id.goback);
        GoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        GoBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView Title = (TextView) dialogView.findViewById(R.id.title);
        Title.setText(R.string.setting);
        Button Menu = (Button)dialogView.findViewById(R.id.menu);
        Menu.setVisibility(View.GONE);
        SettingLayout settingLayout = (SettingLayout) dialogView.findViewById(R.id.setting_layout);
        SettingLayout.OnItemClickListener itemListener = new SettingLayout.OnItemClickListener(){
            @Override
            public void onItemClick(SettingLayout lay, SettingLayout.Item item) {
                switch (item.id) {
                    case R.string.change_pass:
                        showChangeUserPass();
                        break;
                    case R.string.select_server:
                        // The picker starts on the saved index, defaulting to 0. The two entries
                        // are server_address_1 and server_address_2 in that order.
                        SharedPreferences preferences = getSharedPreferences("ServerSetting", Context.MODE_PRIVATE);
                        int serverIndex = preferences.getInt("ServerSelect", 0);
                        String servers[] = {getResources().getString(R.string.server_address_1), getResources().getString(R.string.server_address_2)};
                        new MaterialDialog.Builder(MainActivity.this)
                                .setTitle(R.string.select_server)
                                .setSingleChoiceItems(servers, serverIndex, new MaterialDialog.OnButtonListener() {
                                    @Override
                                    public boolean onButtonClick(DialogInterface dialog, int which) {
                                        // mSelectNvIndex holds the tapped choice until the
                                        // positive button runs.
                                        mSelectNvIndex = (short) which;
                                        return true;
                                    }
                                })
                                .setPositiveButton("确定", new MaterialDialog.OnButtonListener() {
                                    @Override
                                    public boolean onButtonClick(DialogInterface dialog, int which) {
                                        SettingLayout.Item settingItem = settingLayout.getItem(R.string.select_server);
                                        // If nothing was tapped, the saved index is kept. For
                                        // example, with index 1 saved and OK pressed at once, the
                                        // value becomes 1, server_address_2 is shown and 1 is
                                        // stored again.
                                        if (mSelectNvIndex < 0) mSelectNvIndex = (short) serverIndex;
                                        // Any value other than 1 is shown as the first server.
                                        if (mSelectNvIndex == 1) {
                                            settingItem.value = getResources().getString(R.string.server_address_2);
                                        } else {
                                            settingItem.value = getResources().getString(R.string.server_address_1);
                                        }
                                        settingLayout.refreshItem(settingItem);

                                        SharedPreferences preferences = getSharedPreferences("ServerSetting", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putInt("ServerSelect", mSelectNvIndex);
                                        // commit writes synchronously, so the choice is on disk
                                        // before the restart toast appears.
                                        editor.commit();
                                        Toast.makeText(getApplicationContext(), R.string.setting_finish_restart, Toast.LENGTH_LONG).show();
                                        // Reset to -1 so the nv dialog, which shares this field,
                                        // does not see a stale server index.
                                        mSelectNvIndex = -1;
                                        return false;
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        break;
                    case R.string.open_security_login:
                        // Turning the switch on saves the fingerprint preference and initialises
                        // fingerprint support. Turning it off only saves the preference.
                        if (item.checked) {
                            LoginHelper.getInstance().saveFingerLogin(MainActivity.this, true);
                            LoginHelper.getInstance().initFingerprint(MainActivity.this);
                        } else {
                            LoginHelper.getInstance().saveFingerLogin(MainActivity.this, false);
                        }
                        break;
                    case R.string.cancellation_hint:
                        showCancellation();
                        break;
                    default:
                        break;
                }
            }
        };
        settingLayout.addItem(new SettingLayout.Item(R.string.user_name, getResources().getString(R.string.user_name), 0, mCommHelper.getAccountString(), false, SettingLayout.SEP.FILL,itemListener));
        settingLayout.addItem(new SettingLayout.Item(R.string.change_pass, getResources().getString(R.string.change_pass), 0, null, true, SettingLayout.SEP.FILL,itemListener));
        // The switch starts checked according to isGfPackage.
        boolean is_gpfpackage = LoginHelper.getInstance().isGfPackage(this);
        settingLayout.addItem(new SettingLayout.Item(R.string.open_security_login, getResources().getString(R.string.open_security_login), 0, is_gpfpackage, SettingLayout.SEP.NO,itemListener));
        // The server picker appears only when soft_flag does not contain "release".
        if(!getResources().getString(R.string.soft_flag).contains("release")){
            SharedPreferences preferences = getSharedPreferences("ServerSetting", Context.MODE_PRIVATE);
            int serverIndex = preferences.getInt("ServerSelect", 0);
            String serverSelect = (serverIndex == 1) ? getResources().getString(R.string.server_address_2) : getResources().getString(R.string.server_address_1);
            settingLayout.addSpace(ScreenUtils.dpToPx(10, getResources()));
            settingLayout.addItem(new SettingLayout.Item(R.string.select_server, getResources().getString(R.string.select_server), 0, serverSelect, true, SettingLayout.SEP.NO, itemListener));
        }
        settingLayout.addItem(new SettingLayout.Item(R.string.cancellation_hint, getResources().getString(R.string.cancellation_hint), 0, null, true, SettingLayout.SEP.FILL,itemListener));
        dialog.setContentView(dialogView);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutparam = window.getAttributes();
        layoutparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutparam);
    }

    /**
     * Shows the voice entries in a full-screen list. Clicking an entry whose info is "1" sends
     * sendEditAliasType for its id, while other entries show the under-development toast.
     */
    private void showVoiceConfigDialog(Activity context, ArrayList<DeviceItem> items) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        View dialogView = context.getLayoutInflater().inflate(R.layout.refresh_recycleview_layout, null);
        RelativeLayout mtoolBar = dialogView.findViewById(R.id.tool_bar);
        mtoolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mtoolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        layoutParams.height = stutusBarHeight+(int)getResources().getDimension(R.dimen.toolbar_hei);
        mtoolBar.setLayoutParams(layoutParams);
        TextView Title = dialogView.findViewById(R.id.title);
        Title.setText(R.string.config_voice);
        Button GoBack = (Button)dialogView.findViewById(R.id.goback);
        GoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        GoBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clearing the adapter and refresh view tells HandleEditAliIdRd that no dialog is
                // open, so the next list reply opens a new one. The dismiss listener repeats this
                // for other ways of closing.
                mVoiceAdapter = null;
                mVoiceRefreshView = null;
                dialog.dismiss();
            }
        });

        Button Menu = dialogView.findViewById(R.id.menu);
        Menu.setVisibility(View.INVISIBLE);
        mVoiceRefreshView = dialogView.findViewById(R.id.refresh_layout);
        mVoiceRefreshView.setColorSchemeColors(Color.GREEN);
        // Swipe refresh is disabled. The listener only runs if something calls setRefreshing or
        // the layout is enabled later.
        mVoiceRefreshView.setEnabled(false);
        mVoiceRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCommHelper.getSelectedNvPlaceholder();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false);
        mVoiceAdapter = new ButtonItemAdapter(this, true, items);
        mVoiceAdapter.setShowInfo(false);
        mVoiceAdapter.setOnItemClickListener(new ButtonItemAdapter.ButtonItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DeviceItem item = mVoiceAdapter.getItem(position);
                // info holds token.flagOne as text (see HandleEditAliIdRd), so "1" marks an entry
                // that can be configured.
                if( item.info.equals("1") ) {
                    // Stored before the request because HandleEditAliNvRd opens the nv dialog with
                    // mSelectVoiceId as its index.
                    mSelectVoiceId = (byte) item.id;
                    mCommHelper.sendEditAliasType(mSelectVoiceId);
                    ProgressDialogHelper.getInstance(MainActivity.this).showMessage("");
                }else{
                    Toast.makeText(MainActivity.this, R.string.under_development, Toast.LENGTH_SHORT).show();
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mVoiceAdapter);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mVoiceAdapter = null;
                mVoiceRefreshView = null;
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutparam = window.getAttributes();
        layoutparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutparam);
    }

    /**
     * Fills the banner from the locally cached ads first, then asks AdLoader to fetch new ones. On
     * success the banner is refreshed from the reloaded list.
     */
    private void updateAdvertising() {
        mAdManager = new AdLoader(MainActivity.this, new AdLoader.LoadCallback() {
            @Override
            public void onResult(boolean result) {
                // View work is posted to the UI thread whichever thread delivers onResult.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( result ){
                            List<String> images=new ArrayList<>();
                            // The list is reloaded from AdLoader instead of being passed in, so
                            // mAdvertisers and the banner images stay in the same order.
                            mAdvertisers = mAdManager.loadAds();
                            for( int i=0; mAdvertisers!=null && i<mAdvertisers.size(); i++){
                                images.add(mAdvertisers.get(i).imageUrl);
                            }
                            mBanner.update(images);
                        }
                        mAdManager = null;
                    }
                });
            }
        });
        // Read before fetch, so the banner starts with whatever was cached, possibly an empty or
        // null list.
        mAdvertisers = mAdManager.loadAds();
        List<String> images=new ArrayList<>();
        for( int i=0; mAdvertisers!=null && i<mAdvertisers.size(); i++){
            images.add(mAdvertisers.get(i).imageUrl);
        }
        // This activity is the banner click listener, and GlideImageLoader loads each URL.
        mBanner.setImages(images).setImageLoader(new GlideImageLoader()).setOnBannerListener(this).start();
        mAdManager.fetch(getResources().getString(R.string.advertising_url));
    }
    //用户反馈邮箱发送
    private void userFeedbackMailSend(String content, File file,String eMail) {
        // The body is the user's text, followed by CRLF-separated lines with the app label and the
        // reply email.
        StringBuffer buffer = new StringBuffer();
        buffer.append(content);
        buffer.append("\r\nAppName:"+CommonUtils.getAppLabel(this));
        buffer.append("\r\nUser email:"+eMail);
        // Mail host and port can be overridden in "ServerSetting" under MailHost and MailPort.
        // Otherwise the defaults in the call are used.
        SharedPreferences mailSetting = getSharedPreferences("ServerSetting", Context.MODE_PRIVATE); // the mail server, the code's by default
        MailSender mSender = new MailSender("feedback-sender@mail.example", "SMTP_PASSWORD_PLACEHOLDER", mailSetting.getString("MailHost", "smtp.qq.com"), mailSetting.getString("MailPort", "25"));
        mSender.setCallback(new MailSender.MailCallback() {
            @Override
            public void onResult(final boolean result, final String msg) {
                if (DEBUG) Log.d(TAG, "userFeedbackMailSend, result:" + result + ",message:" + msg);
                // Both outcomes close the progress dialog, show a send toast and close the
                // feedback dialog if it is still open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                        Toast.makeText(MainActivity.this, result ? R.string.send_success : R.string.send_failed, Toast.LENGTH_SHORT).show();
                        if (mUserFeedbackDialog != null) {
                            mUserFeedbackDialog.dismiss();
                            mUserFeedbackDialog = null;
                        }
                    }
                });
            }
        });
        // A message with an attachment uses a separate MailSender call from a text-only one.
        if (file == null) {
            mSender.sendText("feedback-inbox@mail.example", "Android software user feedback", buffer.toString());//单纯发送文本消息
        } else {
            mSender.sendWithAttachment("feedback-inbox@mail.example", "Android software user feedback", buffer.toString(), file);//发送带附件的消息
        }
    }

    /**
     * alam_id 0 stops any playing alarm sound. Ids 1 and 2 loop different sounds with the same
     * vibration pattern, and id 2 stops both sound and vibration after 10000 ms. For any nonzero
     * id, while the activity is stopped, a notification is shown and a per-device warning count is
     * raised.
     */
    @Override
    public void HandleAlarmSound(final int gw_id, final short nv_id, final byte alam_id,String msg) {
        FileLogger.log(TAG, "Alarm0_1");
        if (alam_id == 0) {
            FileLogger.log(TAG, "Alarm0_2");
            // Stop is called only if something is playing.
            if(SoundVibrator.getInstance(this).isPlaying()){
                SoundVibrator.getInstance(this).stopAll();
                FileLogger.log(TAG, "Alarm is stop");
            }
        } else {
            FileLogger.log(TAG, "Alarm0_3");
            if (alam_id == 1) {
                FileLogger.log(TAG, "Alarm0_4");
                SoundVibrator.getInstance(this).playMusic("alarm_0.wav", true);
                SoundVibrator.getInstance(this).vibratePattern(new long[]{800, 300, 500, 500,300,1000 }, true);
            } else if (alam_id == 2) {
                FileLogger.log(TAG, "Alarm0_5");
                SoundVibrator.getInstance(this).playMusic("alarm_6.mp3", true);
                SoundVibrator.getInstance(this).vibratePattern(new long[]{800, 300, 500, 500,300,1000 }, true);
                FileLogger.log(TAG, "Alarm0_7");
                // The Handler is bound to the calling thread's looper, and its delayed runnable
                // stops both sound and vibration after ten seconds.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        SoundVibrator.getInstance(MainActivity.this).stopAll();
                        SoundVibrator.getInstance(MainActivity.this).cancelVibrate();
                    }
                }, 10000);
            }
            // Badge and count updates happen only when the activity stage is Stopped. In the
            // foreground, the sound and vibration are the only signal.
            if( ActivityManager.getInstance().getStage()== ActivityManager.LifecycleStage.LifecycleStage_Stopped ) {
                BadgeNotifier.getInstance().showNotification(this, getResources().getString(R.string.security_alarm), msg);
                // Counts are kept per gateway and nv pair under key "gwId_nvId" in the "WarnInfo"
                // preferences, starting at 0. For example, the third alarm for gateway 5, nv 3
                // stores 3 under "5_3".
                String key = gw_id+"_"+nv_id;
                int warn_count = (int) PreferenceHelper.getPreferenceIn(0,"WarnInfo",key, Integer.class, this);
                warn_count += 1;
                PreferenceHelper.putPreferenceIn(warn_count, "WarnInfo", key, this);
            }
        }
    }
    @Override
    public void HandleBootCompleted() {

    }

    /**
     * Shows the result of an account cancellation request. Success rebuilds the room tabs and
     * pages. Failures map to fixed messages for -1, 6 and 60, and any other code goes to
     * CommHelper's error text.
     */
    @Override
    public void HandleCancellationResult(final short result) {
        FileLogger.log(TAG, "HandleCancellationResult, result:" + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                Toast toast;
                switch (result) {
                    case 0:
                        // UpdateTitleTab runs before bindViewToAllPage so the pager adapter
                        // matches the reloaded room names before the pages bind.
                        UpdateTitleTab();
                        bindViewToAllPage();
                        toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.cancellation_success), Toast.LENGTH_LONG);
                        break;
                    case -1:
                        toast = Toast.makeText(MainActivity.this, R.string.cmd_timeout, Toast.LENGTH_LONG);
                        break;
                    case 6:
                        toast = Toast.makeText(MainActivity.this, R.string.error_pass, Toast.LENGTH_LONG);
                        break;
                    case 60:
                        toast = Toast.makeText(MainActivity.this, R.string.login_error_too_more, Toast.LENGTH_LONG);
                        break;
                    default:
                        String msg = mCommHelper.getErrorMessage(result);
                        toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
                        break;
                }
                toast.show();
            }
        });
    }
    /**
     * Handles the reply to a channel operation. Success pushes each returned state into the pages.
     * Other results retry, re-login, refresh the licence or report the error.
     */
    @Override
    public void HandleChOperate(final short result, final int gw_id, final ArrayList<McmdItem> update_infos) {
        FileLogger.log(TAG, "HandleChOperate, result:" + result);
        // update_infos may be null on success, and then nothing is updated.
        if (result == 0) {
            if (update_infos != null) {
                for (int i = 0; i < update_infos.size(); i++) {
                    McmdItem item = update_infos.get(i);
                    UpdateNvdata(item.gwId, item.nvId, item.info);
                }
            }
        } else if (result == -1) {
            // A -1 result asks for the sensor state of that one gateway. The toast then says
            // timeout or offline depending on the gateway's recorded online flag.
            int items[] = {gw_id};
            mCommHelper.sendSensorRequest((short) 1, items);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int index = mCommHelper.indexOfGateway(gw_id);
                    String msg = mCommHelper.gatewayStates.get(index).online ? getResources().getString(R.string.cmd_timeout) : getResources().getString(R.string.gateway_offline);
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (result == 14) {
            // 14, which the code logs as user offline, reapplies the stored account key and token
            // and schedules a refresh in 1500 ms.
            FileLogger.log(TAG, "ChOperate, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        } else if (result == 53 || result == 54 || result == 55) {
            // 53, 54 and 55 request the gateway's licence code with argument 0 and schedule a
            // refresh in 1500 ms.
            mCommHelper.getGwLicCode(gw_id, (byte)0);
            mCommHelper.delayedRefresh(1500);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Starts a data download. A non-empty list of changed types is walked with mFetchTypeIndex
     * from its first entry. An empty or null list goes straight to sendFetchReadyGwCp.
     */
    @Override
    public void HandleDataVersion(final short result, final ArrayList<DataVersionItem> update_infos) {
        if( update_infos != null )
            FileLogger.log(TAG, "HandleDataVersion:"+result+",Count:"+update_infos.size());
        // On success the download either walks the changed types or skips straight to
        // sendFetchReadyGwCp. Result 14 re-logs in. Any other result ends the download and returns
        // to control.
        if (result == 0) {
            if( update_infos != null && update_infos.size()>0 ){
                FileLogger.log(TAG, "HandleDataVersion, data needs to be updated");
                mFetchTypeIndex = 0;
                // The list is stored before the first request, so HandleFetchDataComplete sees it
                // when the first type arrives and follows the list instead of the fixed order.
                mUpdateDataList = update_infos;
                mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).dataType);
            }else {
                mCommHelper.sendFetchReadyGwCp();
            }
        } else if (result == 14) {
            FileLogger.log(TAG, "HandleDataVersion, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        } else {
            // A failed version check puts the helper back in control state and clears the fetch
            // cursor and refresh action, so no download step is left pending.
            mCommHelper.runStatus = RunStatus.RUNSTATUS_CONTROL;
            mFetchDataIndex = -1;
            mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast;
                    // A user-started refresh reports a generic refresh failure. A first load
                    // reports the server's error text instead.
                    if( isRefresh ) {
                        isRefresh = false;
                        toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.refresh_failed), Toast.LENGTH_SHORT);
                    }else{
                        toast = Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                }
            });
        }
    }

    /**
     * Handles add (sub-command 1) and delete (sub-command 3) of a voice entry. The entry is added
     * to or removed from the open voice list, and the progress dialog always closes.
     */
    @Override
    public void HandleEditAliId(final short result, final byte submd_id, final byte ali_id) {
        FileLogger.log(TAG, "HandleEditAliId, Result:" + result + ",SubCmd:" + submd_id + ",AliId:" + ali_id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( result == 0 ) {
                    if( submd_id == 1 ){
                        // The added row comes from mTmpVoiceData, which is appended at the end of
                        // the list and then cleared. With no pending row, success only closes the
                        // progress dialog.
                        if( mTmpVoiceData!=null ) {
                            mVoiceAdapter.insertItem(mVoiceAdapter.getItemCount(),mTmpVoiceData);

                            Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.add_success), Toast.LENGTH_SHORT);
                            toast.show();
                            mTmpVoiceData=null;
                        }
                    }else if( submd_id == 3 ) {
                        // A deleted entry is located by its ali id, not by its row position.
                        mVoiceAdapter.removeItemById(ali_id);
                        Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.del_success), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } else {
                    String msg;
                    // Add and delete failures show the raw result number after the message. Other
                    // sub-commands use CommHelper's error text.
                    if( submd_id == 1 ) {
                        msg = getResources().getString(R.string.add_failed) + ":" + result;
                    }else if( submd_id == 3 ) {
                        msg = getResources().getString(R.string.del_failed) + ":" + result;
                    }else {
                        msg = mCommHelper.getErrorMessage(result);
                    }
                    Toast toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
                    toast.show();
                }
                ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
            }
        });
    }

    /**
     * Receives the voice entry list (sub-command 4 only; other sub-commands are ignored) and opens
     * or refreshes the voice config dialog.
     */
    @Override
    public void HandleEditAliIdRd(final short result, final byte submd_id, final byte count, final Token[] token) {
        FileLogger.log(TAG, "HandleEditAliIdRd, Result:" + result + ",SubCmd:" + submd_id + ",Count:" + count);
        if( submd_id == 4 ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FileLogger.log(TAG, "ReceiveEditAliIdRd, Count:"+count);
                    if (result == 0) {
                        ArrayList<DeviceItem> voiceItems = new ArrayList<>();
                        // count comes from the reply and bounds the loop, so the token array must
                        // hold at least count entries.
                        for( int i=0; i<count; i++){
                            // flagTwo == 1 gets the green check icon, and any other value gets the
                            // warning icon.
                            String icon = (token[i].flagTwo==1) ? "ic_check_green" : "ic_warning_yellow";
                            // flagOne is stored as text in info, which the row click handler
                            // compares with "1".
                            DeviceItem voiceItem = new DeviceItem(token[i].kind, icon, CommonUtils.fromNullTerminated(token[i].data), ""+token[i].flagOne, 0, true);
                            voiceItems.add(voiceItem);
                        }
                        // A null adapter means the dialog is closed, so a new one opens. An open
                        // dialog just gets its rows replaced.
                        if( mVoiceAdapter == null ) {
                            showVoiceConfigDialog(MainActivity.this, voiceItems);
                        }else{
                            mVoiceAdapter.setItems(voiceItems);
                        }
                    } else if (result == 14) {
                        // For 14 the account key and token are reapplied and a refresh follows
                        // 1500 ms later.
                        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                        mCommHelper.delayedRefresh(1500);
                    } else {
                        Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
                    }
                    // Only reset if the dialog is open. It may have been closed while the request
                    // was pending.
                    if( mVoiceRefreshView != null ) {
                        mVoiceRefreshView.setRefreshing(false);
                    }
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                }
            });
        }
    }

    /**
     * Handles the reply to a voice nv add (1), delete (3) or confirm (10). It updates the checkbox
     * of the row in mSelectNvIndex or closes the dialog, and clears mSelectNvIndex whatever the
     * outcome.
     */
    @Override
    public void HandleEditAliNv(final short result, final byte submd_id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    String log;
                    if (mSelectNvIndex >= 0) {
                        // In debug builds the row position is mapped through the adapter to an
                        // nvItems index, so the log can show that nv's name.
                        int nvIndex = mVoiceNvAdapter.getItems().get(mSelectNvIndex).index;
                        log = "ReceiveEditAliNv, res:" + result + ",SubCmd:" + submd_id + ",nv:" + CommonUtils.fromNullTerminated(mCommHelper.getNvControl(nvIndex).name);
                    } else {
                        log = "ReceiveEditAliNv, res:" + result + ",SubCmd:" + submd_id;
                    }
                    FileLogger.log(TAG, log);
                }
                if (result == 0) {
                    Toast toast;
                    if (submd_id == 1) {
                        // A successful add checks the row and a successful delete unchecks it, so
                        // the checkbox follows the server and not the tap.
                        if (mSelectNvIndex != -1 && mVoiceNvAdapter != null) {
                            mVoiceNvAdapter.setItemChecked(mSelectNvIndex, true);
                        }
                        toast = Toast.makeText(MainActivity.this, R.string.add_success, Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (submd_id == 3) {
                        if (mSelectNvIndex != -1 && mVoiceNvAdapter != null) {
                            mVoiceNvAdapter.setItemChecked(mSelectNvIndex, false);
                        }
                        toast = Toast.makeText(MainActivity.this, R.string.del_success, Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (submd_id == 10) {
                        if (mVoiceNvDialog != null) {
                            mVoiceNvDialog.dismiss();
                            mVoiceNvDialog = null;
                        }
                    }
                } else {
                    Toast toast;
                    if (submd_id == 1) {
                        String msg = getResources().getString(R.string.add_failed) + ":" + result;
                        toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (submd_id == 3) {
                        String msg = getResources().getString(R.string.del_failed) + ":" + result;
                        toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        String msg = mCommHelper.getErrorMessage(result);
                        toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                // Cleared after every reply so a later reply cannot touch an old row.
                mSelectNvIndex = -1;

                ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
            }
        });
    }

    /**
     * Receives which nv items are linked to the selected voice entry (sub-command 4 only). It
     * builds or reuses the candidate list, ticks the linked ones, and opens or refreshes the nv
     * dialog.
     */
    @Override
    public void HandleEditAliNvRd(final short result, final byte submd_id, final byte nv_count, final byte count, final Identifier[] ids) {
        if( submd_id == 4 ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        List<CheckUserInfo> snList = new ArrayList<>();
                        // Candidate rows store a position in nvItems, so the list is rebuilt only
                        // while no dialog is open. An open dialog keeps its existing rows.
                        ArrayList<NvControlPoint> nvList = mCommHelper.nvItems;
                        if (mVoiceNvAdapter == null) {
                            for (int i = 0; i < nvList.size(); i++) {
                                HashBlock dataItem = mCommHelper.findDataItem(nvList.get(i).subType);
                                // An nv is offered only if its subType's HashBlock has bit 0x800
                                // set in cp. Among those, items whose block has subPp 51 are
                                // offered only for nvType 12, 14, 15, 16 or 17. For example, cp
                                // 0x0801, subPp 51 and nvType 14 is listed, while the same block
                                // with nvType 3 is not.
                                if (dataItem != null && (dataItem.cp & 0x800) != 0 && !(dataItem.subPp == 51 && nvList.get(i).nvType != 14 && nvList.get(i).nvType != 15 && nvList.get(i).nvType != 16 && nvList.get(i).nvType != 17 && nvList.get(i).nvType != 12)){
                                    CheckUserInfo sn = new CheckUserInfo(false, i, CommonUtils.fromNullTerminated(nvList.get(i).name), CommonUtils.fromNullTerminated(nvList.get(i).name));
                                    snList.add(sn);
                                }
                            }
                        } else {
                            snList = mVoiceNvAdapter.getItems();
                        }
                        // Each returned id is compared with every row. A row is ticked when value
                        // equals the nv's gwId and word equals its nvId. Rows are never unticked
                        // here, so a reused list keeps earlier ticks.
                        for (int i = 0; i < count; i++) {
                            for (int j = 0; j < snList.size(); j++) {
                                int nvIndex = snList.get(j).index;
                                if ((ids[i].value == nvList.get(nvIndex).gwId) && (ids[i].word == nvList.get(nvIndex).nvId)) {
                                    snList.get(j).checked = true;
                                }
                            }
                        }
                        if (mVoiceNvAdapter == null) {
                            // The nv dialog opens for mSelectVoiceId, which was set when the voice
                            // row was clicked.
                            showVoiceNvConfigDialog(MainActivity.this, mSelectVoiceId, snList);
                        } else {
                            mVoiceNvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT).show();
                    }
                    if (mVoiceNvRefreshView != null) {
                        mVoiceNvRefreshView.setRefreshing(false);
                    }
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                }
            });
        }
    }

    /**
     * Result of a password change. Success with a pending new_pass reconfigures the login with the
     * new password and refreshes after 1500 ms, so the session logs in again with it.
     */
    @Override
    public void HandleEditUserInfo(final short result) {
        ProgressDialogHelper.getInstance(this).dismiss();
        if( result == 0 ){
            if(new_pass!=null) {
                mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), CommonUtils.stringToBytes(new_pass));
                mCommHelper.delayedRefresh(1500);
                // Cleared so a later success without a new password does not reuse the old value.
                new_pass = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.change_pass_success, Toast.LENGTH_SHORT).show();
                }
            });
        }else if (result == 14) {
            FileLogger.log(TAG, "EditUserInfo, user offline");
            // For 14 the current key and token are reapplied before the delayed refresh.
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.change_pass_failed) + ":" + result, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Takes one downloaded data block and sends the request for the next step of the download.
     * With no version list (mUpdateDataList null), the types run in the fixed order 6, 10, 7, 8, 9
     * and then sendFetchReadyGwCp. With a list, each of types 6 to 10 moves mFetchTypeIndex on and
     * requests the next listed type, calling sendFetchReadyGwCp after the last one. Type 2 repeats once
     * per gateway and type 3 once per nv that needs parameters. Both end by posting a UI rebuild
     * and calling fetchGwWipList.
     */
    @Override
    public void HandleFetchDataComplete(final short result, final short type_id, final byte[] data, final int length) {
        FileLogger.log(TAG, "HandleFetchDataComplete, result:" + result + ", dataType:" + type_id + ",Size:" + length);
        // Only result 0 parses data. 14 re-logs in. Any other failure reports and still moves on
        // to fetchGwWipList with the same runStatus rules as a normal finish.
        if( result==0 ) {
            switch (type_id) {
                // Type 1 holds gateway records, each found by indexOfMagic. The byte just before
                // each match goes into tsList, and the record parsed from that offset goes into
                // cpList if normalizeCpId accepts it.
                case 1: {
                    int cur_ts_size = 0;
                    ArrayList<Byte> tsList = new ArrayList<>();
                    ArrayList<GwCp> cpList = new ArrayList<>();
                    while( cur_ts_size<length ){
                        int cur_size = mCommHelper.indexOfMagic(data, cur_ts_size);
                        // A match below 1 ends the scan, because the byte at match-1 is read next.
                        if( cur_size<1 ) break;
                        tsList.add(data[cur_size-1]);
                        GwCp cp = new GwCp();
                        // parse returns the offset after the record, or -1 when its size does not
                        // fit. -1 stops the scan and keeps the records already read.
                        cur_ts_size = cp.parse(data, cur_size);
                        if( cur_ts_size==-1 ){
                            FileLogger.log(TAG, "GwCp size error");
                            break;
                        }
                        if( mCommHelper.normalizeCpId(cp) ){
                            cpList.add(cp);
                        }else{
                            FileLogger.log(TAG, "GwCp error");
                        }
                    }
                    // Gateways are synced from the parsed lists before the next request, so later
                    // steps index mCommHelper.gateways.
                    mCommHelper.syncNodes(cpList, tsList);
                    FileLogger.log(TAG, "Fetch GwCp over, size"+mCommHelper.gateways.size());
                    // The cursor starts at gateway 0 and the sequence continues with
                    // sendFetchReadyMcmdCp.
                    mFetchDataIndex = 0;
                    mCommHelper.sendFetchReadyMcmdCp();
                    break;
                }
                // Type 2 is the nv list of the gateway at mFetchDataIndex. Gateways are queried
                // one at a time until every one has replied.
                case 2: {
                    int curSize=0;
                    ArrayList<NvControlPoint> nvControls = new ArrayList<>();
                    while (curSize < length) {
                        NvControlPoint nvControl = new NvControlPoint();
                        curSize = nvControl.parse(data, curSize);
                        if( curSize==-1 ){
                            FileLogger.log(TAG, "NvCp size error");
                            break;
                        }
                        nvControls.add(nvControl);
                    }
                    // The reply carries no gateway id here. It is attached to the gateway at the
                    // cursor, so the query order and the reply order must match.
                    mCommHelper.syncNvList(mCommHelper.gateways.get(mFetchDataIndex).gwId, nvControls);
                    FileLogger.log(TAG, "fetch NvCp over,GwId:" + mCommHelper.gateways.get(mFetchDataIndex).gwId);
                    mFetchDataIndex += 1;
                    if (mFetchDataIndex < mCommHelper.gateways.size()) {
                        mCommHelper.sendGwQuery(mCommHelper.gateways.get(mFetchDataIndex).gwId);
                    }else{
                        // With all gateways done, the cursor is reused as an index into nvItems to
                        // find the first nv that needs parameters.
                        mFetchDataIndex=0;
                        // Stays true when no nv needs parameters, which finishes the download here
                        // without a type 3 step.
                        Boolean find_light = true;
                        if( mCommHelper.nvItems.size()>0 ) {
                            // request the parameters of the next nv that still needs them
                            for (; mFetchDataIndex < mCommHelper.nvItems.size(); mFetchDataIndex++) {
                                NvControlPoint nv = mCommHelper.nvItems.get(mFetchDataIndex);
                                // An nv is skipped only when flag bit 4 is set and its kind is 12
                                // or 14 to 19. Every other nv gets its own sendIntShort call,
                                // one at a time.
                                if( (nv.flags&4) >0 &&
                                        ( nv.nvType==14 || nv.nvType==15 || nv.nvType==16 || nv.nvType==17 ||
                                          nv.nvType==18 || nv.nvType==19 || nv.nvType==12 ) ){
                                    continue;
                                }else{
                                    mCommHelper.sendIntShort(mCommHelper.nvItems.get(mFetchDataIndex).gwId, mCommHelper.nvItems.get(mFetchDataIndex).nvId);
                                    find_light=false;
                                    break;
                                }
                            }
                        }
                        if( find_light ) {
                            // isRefresh is copied before posting because the posted runnable
                            // clears it. The runStatus choice below must see the value from before
                            // that clear.
                            final boolean wasRefresh = isRefresh;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if( isRefresh ) {
                                        isRefresh = false;
                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
                                    }
                                    UpdateTitleTab();
                                    bindViewToAllPage();

                                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                                }
                            });
                            // A first load moves to GETWIP and a refresh to FETCH_STATUS. Either
                            // way the action and cursor are cleared and the gateway online list is
                            // requested.
                            if( !wasRefresh ) {
                                mCommHelper.runStatus = RunStatus.RUNSTATUS_GETWIP;
                            }else{
                                mCommHelper.runStatus = RunStatus.RUNSTATUS_FETCH_STATUS;
                            }
                            mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                            mFetchDataIndex = -1;
                            mCommHelper.fetchGwWipList();
                        }
                    }
                    break;
                }
                // Type 3 holds the parameters of the nv at mFetchDataIndex. After syncing them the
                // cursor moves on to the next nv that needs parameters, or the download finishes.
                case 3: {
                    ArrayList<ExtendedPacket> nvParams = new ArrayList<>();
                    int curSize=0;
                    while (curSize < length) {
                        ExtendedPacket nvParam = new ExtendedPacket();
                        curSize = nvParam.parse(data, curSize);
                        nvParams.add(nvParam);
                    }
                    // Parameters go to the gwId and nvId of the nv at the cursor, so the request
                    // order and the reply order must match.
                    mCommHelper.syncChannels(mCommHelper.nvItems.get(mFetchDataIndex).gwId, mCommHelper.nvItems.get(mFetchDataIndex).nvId, nvParams);
                    FileLogger.log(TAG, "fetch NvPara Over, size:"+nvParams.size()+",GwId:" + mCommHelper.nvItems.get(mFetchDataIndex).gwId+",NvId:" + mCommHelper.nvItems.get(mFetchDataIndex).nvId);
                    mFetchDataIndex +=1;
                    Boolean find_light = true;
                    // The skip rule is the same as in type 2. An nv with flag bit 4 and type 12 or
                    // 14 to 19 gets no request.
                    if( mCommHelper.nvItems.size()>0 ) {
                        for (; mFetchDataIndex < mCommHelper.nvItems.size(); mFetchDataIndex++) {
                            NvControlPoint nv = mCommHelper.nvItems.get(mFetchDataIndex);
                            if( (nv.flags&4) >0 &&
                                    ( nv.nvType == 14 || nv.nvType == 15 || nv.nvType == 16 || nv.nvType == 17 ||
                                      nv.nvType == 18 || nv.nvType == 19 || nv.nvType == 12 ) ){
                                continue;
                            }else{
                                mCommHelper.sendIntShort(mCommHelper.nvItems.get(mFetchDataIndex).gwId, mCommHelper.nvItems.get(mFetchDataIndex).nvId);
                                find_light=false;
                                break;
                            }
                        }
                    }
                    if( find_light ) {
                        final boolean wasRefresh = isRefresh;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if( isRefresh ) {
                                    isRefresh = false;
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
                                }
                                UpdateTitleTab();
                                bindViewToAllPage();

                                ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                            }
                        });
                        if( !wasRefresh ) {
                            mCommHelper.runStatus = RunStatus.RUNSTATUS_GETWIP;
                        }else{
                            mCommHelper.runStatus = RunStatus.RUNSTATUS_FETCH_STATUS;
                        }
                        mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                        mFetchDataIndex = -1;
                        mCommHelper.fetchGwWipList();
                    }
                    break;
                }
                // Type 6 is the first type in the fixed order and is followed by 10. With a
                // version list, the next listed type is requested instead, or sendFetchReadyGwCp
                // after the last one.
                case 6: {
                    // The target list is created on first use so syncDevices has a list to fill.
                    if(mCommHelper.aliCps==null) mCommHelper.aliCps = new ArrayList<>();
                    ArrayList<ResponseBlock> rbList = new ArrayList<>();
                    int cursize = 0;
                    while (cursize < length) {
                        ResponseBlock block = new ResponseBlock();
                        cursize = block.parse(data, cursize);
                        rbList.add(block);
                    }
                    mCommHelper.syncDevices(rbList);
                    FileLogger.log(TAG, "fetch NvType over");
                    // Reset so a gateway or nv cursor left from an earlier run does not carry into
                    // the gateway steps.
                    mFetchDataIndex = -1;
                    if( mUpdateDataList == null ){
                        mCommHelper.sendRequest((short) 10);
                    }else{
                        mFetchTypeIndex += 1;
                        if( mFetchTypeIndex<mUpdateDataList.size() ){
                            mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).dataType);
                        }else{
                            mCommHelper.sendFetchReadyGwCp();
                        }
                    }
                    break;
                }
                // default sits before case 8, but Java matches case labels regardless of order.
                // Only types with no label, such as 4, 5 or 11, fall to this no-op.
                default:
                    break;
                // Type 8 follows 7 in the fixed order and is followed by 9.
                case 8: {
                    if(mCommHelper.alarms==null) mCommHelper.alarms = new ArrayList<>();
                    ArrayList<Alarm> SimalarmList = new ArrayList<>();
                    int Simalarmcursize = 0;
                    while(Simalarmcursize < length) {
                        Alarm simALarm = new Alarm();
                        Simalarmcursize = simALarm.parse(data, Simalarmcursize);
                        SimalarmList.add(simALarm);
                    }

                    mCommHelper.syncNvLinks(SimalarmList);
                    FileLogger.log(TAG, "fetch ChNv over");
                    if( mUpdateDataList == null ){
                        mCommHelper.sendRequest((short) 9);
                    }else{
                        mFetchTypeIndex += 1;
                        if( mFetchTypeIndex<mUpdateDataList.size() ){
                            mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).dataType);
                        }else{
                            mCommHelper.sendFetchReadyGwCp();
                        }
                    }
                    break;
                }
                // Type 7 follows 10 in the fixed order and is followed by 8.
                case 7: {
                    if(mCommHelper.aliases==null) mCommHelper.aliases = new ArrayList<>();
                    ArrayList<SessionHeader> abList = new ArrayList<>();
                    int cursize_ab=0;
                    while( cursize_ab<length ){
                        SessionHeader abType = new SessionHeader();
                        cursize_ab = abType.parse(data, cursize_ab);
                        abList.add(abType);
                    }
                    mCommHelper.syncAliases(abList);
                    FileLogger.log(TAG, "fetch AbType over");
                    if( mUpdateDataList == null ){
                        mCommHelper.sendRequest((short) 8);
                    }else{
                        mFetchTypeIndex += 1;
                        if( mFetchTypeIndex<mUpdateDataList.size() ){
                            mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).dataType);
                        }else{
                            mCommHelper.sendFetchReadyGwCp();
                        }
                    }
                    break;
                }
                // Type 9 holds alias entries synced into gwDataLinks.
                case 9: {
                    if(mCommHelper.gwDataLinks==null) mCommHelper.gwDataLinks = new ArrayList<>();
                    ArrayList<AliasEntry> linkList = new ArrayList<>();
                    int cursize_link=0;
                    while( cursize_link<length ){
                        AliasEntry linkBlock = new AliasEntry();
                        cursize_link = linkBlock.parse(data, cursize_link);
                        linkList.add(linkBlock);
                    }
                    mCommHelper.syncGwDataLinks(linkList);
                    FileLogger.log(TAG, "fetch NvAb over");
                    // Type 9 is last in the fixed order, so it ends with sendFetchReadyGwCp.
                    if( mUpdateDataList == null ){
                        mCommHelper.sendFetchReadyGwCp();
                    }else{
                        mFetchTypeIndex += 1;
                        if( mFetchTypeIndex<mUpdateDataList.size() ){
                            mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).dataType);
                        }else{
                            mCommHelper.sendFetchReadyGwCp();
                        }
                    }
                    break;
                }
                // Type 10 follows 6 in the fixed order and is followed by 7.
                case 10: {
                    if(mCommHelper.dataItems==null) mCommHelper.dataItems = new ArrayList<>();
                    ArrayList<HashBlock> cpList = new ArrayList<>();
                    int cursize_cp=0;
                    while( cursize_cp<length ){
                        HashBlock cpBlock = new HashBlock();
                        // read returns the offset after the block. A value past length means the
                        // last block ran over the end of the data.
                        cursize_cp = cpBlock.read(data, cursize_cp);
                        // a record cut short by the end of the data is not taken
                        if( cursize_cp>length ) break;
                        cpList.add(cpBlock);
                    }
                    mCommHelper.syncNvCps(cpList);
                    FileLogger.log(TAG, "fetch SubType over");
                    if( mUpdateDataList == null ){
                        mCommHelper.sendRequest((short) 7);
                    }else{
                        mFetchTypeIndex += 1;
                        if( mFetchTypeIndex<mUpdateDataList.size() ){
                            mCommHelper.sendRequest((short) mUpdateDataList.get(mFetchTypeIndex).dataType);
                        }else{
                            mCommHelper.sendFetchReadyGwCp();
                        }
                    }
                    break;
                }
                // Type 12 holds cmd sender records for the current account. The log lines before
                // and after the sync show how many were kept.
                case 12: {
                    int mcmd_size=0;
                    ArrayList<CmdSender> CmdsdList = new ArrayList<>();
                    while(mcmd_size<length) {
                        CmdSender atem = new CmdSender();
                        mcmd_size = atem.parse(data,mcmd_size);
                        // A -1 from parse stops the loop and keeps only the records read so far.
                        if( mcmd_size==-1 ){
                            FileLogger.log(TAG, "McmdCp size error");
                            break;
                        }
                        CmdsdList.add(atem);
                    }
                    FileLogger.log(TAG, "Fetch McmdCp over_1, size: "+mCommHelper.mcmdList.size()+"   ft_size: "+CmdsdList.size()+"   allsize: "+length);
                    mCommHelper.syncUserInfos(mCommHelper.getAccountId(), CmdsdList);
                    FileLogger.log(TAG, "Fetch McmdCp over_2, size: "+mCommHelper.mcmdList.size()+"   ft_size: "+CmdsdList.size()+"   allsize: "+length);
                    // With at least one gateway, the sequence continues with sendFetchReadyAvCp, with
                    // mFetchDataIndex back at 0. With none, the UI is rebuilt and the state
                    // returns to control straight away.
                    if( mCommHelper.gateways.size()>0 ) {
                        mFetchDataIndex = 0;
                        mCommHelper.sendFetchReadyAvCp();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateTitleTab();
                                bindViewToAllPage();

                                ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                                if( isRefresh ) {
                                    isRefresh = false;
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
                                }
                                mCommHelper.runStatus = RunStatus.RUNSTATUS_CONTROL;
                                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                                mFetchDataIndex = -1;
                            }
                        });
                    }
                    break;
                }
                // Type 13 holds av records for the account. The nv stage then starts with a query
                // for gateway 0, which is why type 12 continues here only when at least one
                // gateway exists.
                case 13: {
                    int AvInfo_Size=0;
                    ArrayList<AvInfo> AvInfoArray=new ArrayList<>();
                    while( AvInfo_Size<length ){
                        AvInfo av_info = new AvInfo();
                        AvInfo_Size = av_info.parse(data, AvInfo_Size);
                        if( AvInfo_Size==-1 ){
                            FileLogger.log(TAG, "AvCp size error");
                            break;
                        }
                        AvInfoArray.add(av_info);
                    }
                    mCommHelper.syncAvCps(mCommHelper.getAccountId(), AvInfoArray);
                    FileLogger.log(TAG, "Fetch AvCp over, size: "+mCommHelper.avControls.size()+"   ft_size: "+AvInfoArray.size()+"   allsize: "+length);
                    mFetchDataIndex = 0;
                    mCommHelper.sendGwQuery(mCommHelper.gateways.get(mFetchDataIndex).gwId);
                    break;
                }
            }
        }else if( result == 14 ){
            FileLogger.log(TAG, "FetchDataComplete, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        }else{
            // Copied before posting for the same reason as in the finish paths: the runnable
            // clears isRefresh.
            final boolean wasRefresh = isRefresh;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    if( isRefresh ) {
                        isRefresh = false;
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.fetch_data_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            if( !wasRefresh ) {
                mCommHelper.runStatus = RunStatus.RUNSTATUS_GETWIP;
            }else{
                mCommHelper.runStatus = RunStatus.RUNSTATUS_FETCH_STATUS;
            }
            mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            mFetchDataIndex = -1;
            mCommHelper.fetchGwWipList();
        }
    }

    /**
     * Reloads room names and tells the pager adapter to rebuild. If the current page index is now
     * out of range, it moves to the last page.
     */
    public void UpdateTitleTab(){
        FileLogger.log(TAG, "UpdateTitleTab");
        // Room names are reloaded first because the pager adapter reads the same roomNames list.
        mCommHelper.loadRoomNames();
        if( mViewPager == null ) {
            // The pager lives in the list row at layout position 2. If that row holds none, the
            // tab update is skipped.
            mViewPager = findViewPager(mLRecyclerView.findViewHolderForLayoutPosition(2).itemView);
            if (mViewPager == null) return;
        }

        if( mViewPager.getAdapter()!=null ) {
            ((MyViewPagerAdapter) mViewPager.getAdapter()).notifyDataSetChanged();
            // For example, with 3 rooms and page 3 selected, the pager moves to page 2.
            if(mCommHelper.roomNames.size()<=mViewPager.getCurrentItem()){
                mViewPager.setCurrentItem(mCommHelper.roomNames.size()-1);
            }
        }
    }

    /**
     * Result of a verification code request. Success shows the sent hint and, for sub-command 2,
     * reveals the password and code fields of the login helper. Result 57 shows a wait time, and
     * any other result shows CommHelper's error text.
     */
    @Override
    public void HandleGetCheckCodeResult(final short result, final byte submd_id, final int due_time) {
        FileLogger.log(TAG, "HandleGetCheckCodeResult:" + result + ",SubCmd:" + submd_id + ", DueTime:" + due_time);
        if (result == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (submd_id == 2) {
                        if (LoginHelper.getInstance().passwordLayout != null)
                            LoginHelper.getInstance().passwordLayout.setVisibility(View.VISIBLE);
                        if (LoginHelper.getInstance().verifyLayout != null) {
                            LoginHelper.getInstance().verifyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    Toast toast = Toast.makeText(MainActivity.this, R.string.verify_send_success_hint, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else if (result == 57) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text;
                    // due_time is in seconds. 90000 shows 1 day, 7200 shows 2 hours, and 300 shows
                    // 5 minutes. Values of exactly 86400 or 3600 fall to the next smaller unit, so
                    // 3600 shows 60 minutes.
                    if(due_time>86400){
                        text   = getResources().getString(R.string.frequent_opera_after_day, due_time/86400);
                    }else if(due_time>3600){
                        text   = getResources().getString(R.string.frequent_opera_after_hour, due_time/3600);
                    }else{
                        text   = getResources().getString(R.string.frequent_opera_atter_minute, due_time/60);
                    }
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    Toast toast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    Toast toast = Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Gateway online list. The view is updated only for entries where updateNvOnlineState returns
     * true. State 2 is shown as offline and any other state as online.
     */
    @Override
    public void HandleGetGwWip(final short count, final PacketHeader[] list) {
        FileLogger.log(TAG, "HandleGetWip,Count:" + count);
        // All entries are handled in one UI-thread pass. count must not exceed the list length.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    // The view changes only when the helper reports that the stored state changed,
                    // which avoids redrawing unchanged gateways.
                    if( mCommHelper.updateNvOnlineState(list[i].state, list[i].gwId) ) {
                        UpdateGwState(list[i].gwId, (list[i].state != 2));
                    }
                }
            }
        });
    }

    @Override
    public void HandleGwStateUpdate(final int gwId, final byte gwState, final boolean online) {
        FileLogger.log(TAG, "HandleGwStateUpdate,GwId:" + gwId + ", GwState:" + gwState + ",Online:" + online);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateGwState(gwId, online);
            }
        });
    }

    @Override
    public void HandleLockOperation(final short result, final byte submdId) {
        FileLogger.log(TAG, "HandleLockOperation:" + result + ",SubCmd:" + submdId);
        if (submdId == 0x10) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast;
                    switch( result ) {
                        case 0:
                            toast=Toast.makeText(MainActivity.this, R.string.lock_open_success, Toast.LENGTH_LONG);
                            break;
                        case 10:
                            toast=Toast.makeText(MainActivity.this, getResources().getString(R.string.system_busy), Toast.LENGTH_LONG);
                            break;
                        case 67:
                            toast=Toast.makeText(MainActivity.this, R.string.no_permission, Toast.LENGTH_LONG);
                            break;
                        default:
                            toast=Toast.makeText(MainActivity.this, getResources().getString(R.string.lock_open_failed)+":"+result, Toast.LENGTH_LONG);
                            break;
                    }
                    toast.show();
                }
            });
        }
    }

    @Override
    public void HandleLockScreen() {
        FileLogger.log(TAG, "lock screen");
        CommHelper.getInstance().setGwFlag(true);
    }
    @Override
    public void HandleLoginResult(final short result,final boolean keepLogin) {
        FileLogger.log(TAG, "HandleLoginResult, result:" + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != 0) {
                    // A failure outside the LOGIN state, such as during a re-login, shows the
                    // toast without reopening the dialog.
                    if (mCommHelper.runStatus == RunStatus.RUNSTATUS_LOGIN) {
                        LoginHelper.getInstance().showLoginDialog(MainActivity.this);
                    }
                }

                if( !keepLogin ) {
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                }
                Toast toast;
                switch (result) {
                    case 0:
                        if( mNavigationView!=null ){
                            // The header views are updated only if the drawer has been bound,
                            // since this can arrive before initView completes.
                            View headerView = mNavigationView.getHeaderView(0);
                            ImageView imgPortrait= headerView.findViewById(R.id.img_portrait);
                            imgPortrait.setImageResource(R.drawable.portrait);
                            TextView txtAccount= headerView.findViewById(R.id.txt_account);
                            txtAccount.setText(mCommHelper.getAccountString());
                        }
                        return;
                    case -1:
                        toast = Toast.makeText(MainActivity.this, R.string.cmd_timeout, Toast.LENGTH_LONG);
                        break;
                    case 1:
                        toast = Toast.makeText(MainActivity.this, R.string.username_invalid, Toast.LENGTH_LONG);
                        break;
                    case 4:
                        toast = Toast.makeText(MainActivity.this, R.string.user_not_exist, Toast.LENGTH_LONG);
                        break;
                    case 6:
                        toast = Toast.makeText(MainActivity.this, R.string.error_pass, Toast.LENGTH_LONG);
                        break;
                    case 60:
                        toast = Toast.makeText(MainActivity.this, R.string.login_error_too_more, Toast.LENGTH_LONG);
                        break;
                    default:
                        toast = Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_LONG);
                        break;
                }
                toast.show();
            }
        });
    }

    @Override
    public void HandleLogoutResult(final short result) {
        FileLogger.log(TAG, "HandleLogoutResult:" + result);
    }

    @Override
    public void HandleMcmdState(final byte mcmdId, final ArrayList<McmdItem> updateItems) {
        FileLogger.log(TAG,"iconInfom_N, do mcmd_id:"+mcmdId);
        for(int i=0; updateItems!=null&&i<updateItems.size(); i++) {
            McmdItem item = updateItems.get(i);
            if(item.info.message.equals("invalid_operation")){
                item.info.message = String.format("%s %d", getString(R.string.invalid_operation), item.info.index);
            }
            FileLogger.log(TAG,"iconInfom_N1, :"+item.info.message);
            UpdateNvdata(item.gwId, item.nvId, item.info);
        }
    }

    @Override
    public void HandleNvDataDn(final short result, final int gwId, final ArrayList<McmdItem> updateItems) {
        FileLogger.log(TAG, "HandleNvData, dn result_A:" + result);
        if( result==0 ) {
            if( updateItems!=null ) {
                for (int i = 0; i < updateItems.size(); i++) {
                    McmdItem item = updateItems.get(i);
                    UpdateNvdata(item.gwId, item.nvId, item.info);
                }
            }
        }else if( result == -1 ){
            int items[]={gwId};
            mCommHelper.sendSensorRequest((short) 1, items);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int index = mCommHelper.indexOfGateway(gwId);
                    String msg = mCommHelper.gatewayStates.get(index).online ? getResources().getString(R.string.cmd_timeout) : getResources().getString(R.string.gateway_offline);
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }else if( result==14 ){
            FileLogger.log(TAG, "NvDataDn, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
                }
            });
        }else if( result==53 || result==54 || result==55 ){
            mCommHelper.getGwLicCode(gwId, (byte)0);
            mCommHelper.delayedRefresh(1500);
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.send_failed) + ":" + result, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void HandleNvDataRd(final short result, final ArrayList<McmdItem> updateInfos) {
        FileLogger.log(TAG, "HandleNvDataRd, result:" + result + (updateInfos != null ? ("  count:" + updateInfos.size()) : "  update_infos is null"));
        if (result == 0) {
            for (int i = 0; updateInfos != null && i < updateInfos.size(); i++) {
                McmdItem item = updateInfos.get(i);
                UpdateNvdata(item.gwId, item.nvId, item.info);
                FileLogger.log(TAG, "HandleNvDataRd, gw:" + item.gwId + "  nv:" + item.nvId + "  dat:" + item.info.message);
            }
        }else if (result == 14) {
            FileLogger.log(TAG, "NvDataRd, user offline");
            mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
            mCommHelper.delayedRefresh(1500);
        }
    }

    @Override
    public void HandleNvDataUp(final ArrayList<McmdItem> updateItems) {
        FileLogger.log(TAG, updateItems != null ? ("didReceive HandleNvData, up size:" + updateItems.size()) : "didReceive HandleNvData, up update_infos is null");
        for (int i = 0; updateItems != null && i < updateItems.size(); i++) {
            McmdItem item = updateItems.get(i);
            UpdateNvdata(item.gwId, item.nvId, item.info);
        }
    }

    @Override
    public void HandlePasswordResetResult(final short result) {
        FileLogger.log(TAG, "HandlePasswordResetResult" +result);
        if( result==0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(LoginHelper.getInstance().forgetPassDialog!=null) {
                        LoginHelper.getInstance().forgetPassDialog.dismiss();
                        LoginHelper.getInstance().forgetPassDialog = null;
                    }
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    Toast toast = Toast.makeText(MainActivity.this, R.string.reset_password_success, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }else if(result==58){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    Toast.makeText(MainActivity.this, R.string.verifycode_error, Toast.LENGTH_LONG ).show();
                }
            });
        }else if(result==4){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    Toast.makeText(MainActivity.this, R.string.user_not_exist, Toast.LENGTH_LONG ).show();
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                    Toast toast = Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    @Override
    public void HandleShutDown() {

    }

    @Override
    public void HandleSwitchNetwork() {
        try {
            FileLogger.log(TAG, "Network changed,isLogin:" + mCommHelper.getAccountStatus() +  ",runStatus:"+mCommHelper.runStatus);
            // Only an account whose status is 1 is re-logged in after a network switch. Video is
            // stopped before the network is refreshed.
            if( mCommHelper.getAccountStatus()==1 ) {
                // Sets the display settings mode to 3 for the re-login period.
                mJPLGlobal.displaySettings.mode = 3;
                mJPLGlobal.mainActivity.mMyCameras.stopAllVideo();
                mCommHelper.refreshNetwork();
                mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                mCommHelper.runStatus = RunStatus.RUNSTATUS_RELOGIN;
                FileLogger.log(TAG, "SwichNetwork, user offline");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void HandleUnlockScreen() {
        FileLogger.log(TAG, "Unlock screen");
        CommHelper.getInstance().setGwFlag(false);
        for(int i=0; i<30; i++){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt restores the thread's interrupt flag and stops the wait. The
                // re-login below still runs.
                Thread.currentThread().interrupt();
                break;
            }
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Waiting ends early as soon as a network is available. After 3 seconds the re-login
            // goes ahead anyway.
            if(info!=null && info.isAvailable()){
                break;
            }
        }
        mCommHelper.refreshNetwork();
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mCommHelper.runStatus = RunStatus.RUNSTATUS_RELOGIN;
    }

    @Override
    public void HandleUpdatePass() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginHelper.getInstance().showLoginDialog(MainActivity.this);
            }
        });
    }

    @Override
    public void HandleUserRegisterResult(final short result) {
        FileLogger.log(TAG, "HandleUserRegisterResult:" + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.getInstance(MainActivity.this).dismiss();
                Toast toast;
                switch (result) {
                    case 0:
                        FileLogger.log(TAG, "UserRegister, auto login");
                        Toast.makeText(MainActivity.this, R.string.register_success, Toast.LENGTH_LONG).show();
                        if( LoginHelper.getInstance().registerDialog!=null ) {
                            LoginHelper.getInstance().registerDialog.dismiss();
                            LoginHelper.getInstance().registerDialog = null;
                        }
                        return;
                    case 1:
                        toast = Toast.makeText(MainActivity.this, R.string.username_invalid, Toast.LENGTH_LONG);
                        break;
                    case 2:
                        toast = Toast.makeText(MainActivity.this, R.string.password_invalid, Toast.LENGTH_LONG);
                        break;
                    case 3:
                        toast = Toast.makeText(MainActivity.this, R.string.user_exist, Toast.LENGTH_LONG);
                        break;
                    case 58:
                        toast = Toast.makeText(MainActivity.this, R.string.verifycode_error, Toast.LENGTH_LONG);
                        break;
                        default:
                            toast = Toast.makeText(MainActivity.this, mCommHelper.getErrorMessage(result), Toast.LENGTH_SHORT);
                            break;
                }
                toast.show();
            }
        });
    }

    @Override
    public void HandleWeakSignal() {

    }

    public void IconBtnOnClick(View v) {    // button 响应事件
        v.getTag();
    }
    @Override
    public void OnBannerClick(int position) {
        // The position is checked against the loaded ad list, which can be null or shorter than
        // the banner.
        if(mAdvertisers!=null && position<mAdvertisers.size()) {
            String linkUrl = mAdvertisers.get(position).linkUrl;
            Log.d(TAG, "scroll Click");
        }
    }
    public void PlaySoundOnce(String fileName) {
        SoundVibrator.getInstance(this).playSound(fileName);
    }

    /**
     * Forwards a gateway online change to every page fragment. It does nothing until the pages are
     * ready and a pager has been found.
     */
    public void UpdateGwState(final int gw_id, final boolean online) {
        FileLogger.log(TAG, "UpdateGwState,GwId:" + gw_id + ",State:" + online);
        if( !IsCellTabReady ) return;
        if( mViewPager==null ) {
            mViewPager = findViewPager(mLRecyclerView.findViewHolderForLayoutPosition(2).itemView);
            if( mViewPager==null )
                return;
        }
        MyViewPagerAdapter pagerAdapter = (MyViewPagerAdapter)mViewPager.getAdapter();
        for(int i=0; pagerAdapter!=null && i<pagerAdapter.mPageFragments.size(); i++) {

            PageFragment Page = pagerAdapter.mPageFragments.get(i);
            if( Page!=null ) {
                Page.UpdateGwState(gw_id, online);
            }
        }
    }
    /**
     * Forwards a device icon, colors and message to every page fragment, which picks out the
     * matching gateway and nv. gw_id 0 and other gateways run the same steps.
     */
    public void UpdateNvState(final int gw_id, final short nv_id, final String res, final int text_color, final String msg, final int btn_color) {
        if( !IsCellTabReady ) return;
        if( gw_id==0){
            if( mViewPager==null ) {
                mViewPager = findViewPager(mLRecyclerView.findViewHolderForLayoutPosition(2).itemView);
                if( mViewPager==null ) return;
            }
            FileLogger.log(TAG, "UpdateNvState,GwId:" + gw_id + ",NvId:" + nv_id + ",IconName:" + res+",Msg:"+msg);
            MyViewPagerAdapter pagerAdapter = (MyViewPagerAdapter)mViewPager.getAdapter();
            if( pagerAdapter==null ){
                FileLogger.log(TAG, "UpdateNvState, adapter is null");
            }
            for(int i=0; pagerAdapter!=null && i<pagerAdapter.mPageFragments.size(); i++) {
                PageFragment Page = pagerAdapter.mPageFragments.get(i);
                if( Page!=null ) {
                    FileLogger.log(TAG, "UpdateNvState,GwId:" + gw_id + ",NvId:" + nv_id + ",IconName:" + res+",Msg:"+msg+",i:"+i+",size:"+pagerAdapter.mPageFragments.size());
                    Page.UpdateNvState(gw_id, nv_id, res, text_color, msg, btn_color);
                }
            }
        }else {
            if( mViewPager==null ) {
                mViewPager = findViewPager(mLRecyclerView.findViewHolderForLayoutPosition(2).itemView);
                if( mViewPager==null ) return;
            }
            FileLogger.log(TAG, "UpdateNvState,GwId:" + gw_id + ",NvId:" + nv_id + ",IconName:" + res+",Msg:"+msg);
            MyViewPagerAdapter pagerAdapter = (MyViewPagerAdapter)mViewPager.getAdapter();
            if( pagerAdapter==null ){
                FileLogger.log(TAG, "UpdateNvState, adapter is null");
            }
            for(int i=0; pagerAdapter!=null && i<pagerAdapter.mPageFragments.size(); i++) {
                PageFragment Page = pagerAdapter.mPageFragments.get(i);
                if( Page!=null ) {
                    FileLogger.log(TAG, "UpdateNvState,GwId:" + gw_id + ",NvId:" + nv_id + ",IconName:" + res+",Msg:"+msg+",i:"+i+",size:"+pagerAdapter.mPageFragments.size());
                    Page.UpdateNvState(gw_id, nv_id, res, text_color, msg, btn_color);
                }
            }
        }
    }
    /**
     * Turns a device state into display values on the UI thread. It picks icon and button colors
     * and a sound flag (0, 1 or 2), derives the icon resource name, and hands everything to
     * UpdateNvState.
     */
    public void UpdateNvdata(final int gwId, final short nvId, final McmdInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileLogger.log(TAG, "UpdateNvdata, GwId:" + gwId + ",NvId:" + nvId + ",NvDat:" + info.state);
                // The flag stays 2 for WARN and ALARM. HIGHLIGHT sets 1, while INVALID, OFFLINE
                // and any other state set 0.
                int audible = 2;
                int icon_color;
                int backgroudn_color;
                switch (info.state) {
                    case NVSTATE_HIGHLIGHT:
                        icon_color = 0xFF26C3FD;
                        backgroudn_color = 0xFF5D666B;
                        audible = 1;
                        break;
                    case NVSTATE_WARN:
                        icon_color = 0xFFFF0000;
                        backgroudn_color = 0xFFFF6100;
                        break;
                    case NVSTATE_ALARM:
                        icon_color = 0xFFFF0000;
                        backgroudn_color = 0xFFFF0000;
                        break;
                    case NVSTATE_INVALID:
                    case NVSTATE_OFFLINE:
                        icon_color = 0xFF343434;
                        backgroudn_color = 0xFF343434;
                        audible = 0;
                        break;
                    default:
                        icon_color = 0xFF000000;
                        backgroudn_color = 0xFF5D666B;
                        audible = 0;
                        break;
                }
                String res;
                // gwId 0 uses the fixed base name "dev40_mcmd", where flag 0 gives "_0" and flags
                // 1 or 2 give "_1". For example, a WARN state gives "dev40_mcmd_1".
                if (gwId == 0) {
                    res = (audible == 0) ? String.format("%s_0", "dev40_mcmd") : String.format("%s_1", "dev40_mcmd");
                } else {
                    NvControlPoint nv = mCommHelper.findNvItem(gwId, nvId);
                    // An nv not known to the helper produces no page update.
                    if (nv == null) return;
                    res = mCommHelper.getLightName(nv.nvType, (byte) audible);
                }
                UpdateNvState(gwId, nvId, res, icon_color, info.message, backgroudn_color);
            }
        });
    }

    /**
     * Rebinds every page fragment to the current data. IsCellTabReady is cleared during the rebind
     * so concurrent updates are dropped rather than applied to half-bound pages. An exception is
     * printed and leaves it false, so later updates are ignored until a rebind succeeds.
     */
    public void bindViewToAllPage(){
        try {
            IsCellTabReady = false;
            FileLogger.log(TAG, "av bindViewToAllPage");
            // The list view is looked up if needed, so this works even if called before initView
            // has set it.
            if( mLRecyclerView == null )
                mLRecyclerView = (LRecyclerView)findViewById(R.id.lrecyclerview);
            if( mViewPager == null )
                mViewPager = findViewPager(mLRecyclerView.findViewHolderForLayoutPosition(2).itemView);
            MyViewPagerAdapter alterAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
            for (int i = 0; alterAdapter != null && i < alterAdapter.mPageFragments.size(); i++) {
                PageFragment Page = alterAdapter.mPageFragments.get(i);
                if (Page != null) {
                    Page.bindViewToPage();
                }
            }
            IsCellTabReady = true;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds the main screen after ButterKnife has bound the toolbar, drawer and list, and after
     * mCommHelper is set, because the list adapter is built on its roomNames list.
     */
    public void initView(Bundle savedInstanceState) {
        mPopover = new PopoverMenu(this, this);
        mPopover.setBackgroundColor(getResources().getColor(R.color.popover));

        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mToolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        layoutParams.height = stutusBarHeight + (int) getResources().getDimension(R.dimen.toolbar_hei);
        mToolBar.setLayoutParams(layoutParams);

        mNaviButtonLeft.setBackgroundResource(R.drawable.ic_person_black);
        mNaviButtonRight.setBackgroundResource(R.drawable.ic_more_vert_black);

        View headView = LayoutInflater.from(this).inflate(R.layout.banner_layout, (ViewGroup) findViewById(android.R.id.content), false);
        mBanner = headView.findViewById(R.id.banner);
        RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) mBanner.getLayoutParams();
        // The banner's top margin is the toolbar height plus 10 dp, so it starts below the
        // toolbar, which overlays the list.
        marginParams.topMargin =  layoutParams.height + ScreenUtils.dpToPx(10, getResources());
        // Called after mBanner is assigned, since updateAdvertising fills and starts the banner.
        updateAdvertising();
        // The adapter is given the helper's roomNames list, so a reload in UpdateTitleTab reaches
        // the tabs without a new adapter.
        mRecyclerDataAdpter = new TabPagerAdapter(MainActivity.this, mCommHelper.roomNames);
        LRecyclerViewAdapter lRecyclerViewAdapter = new LRecyclerViewAdapter(mRecyclerDataAdpter);
        lRecyclerViewAdapter.addHeaderView(headView);
        mLRecyclerView.setAdapter(lRecyclerViewAdapter);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Pull refresh and load more are switched off. Data refresh runs through the popover's
        // refresh item instead.
        mLRecyclerView.setPullRefreshEnabled(false);
        mLRecyclerView.setLoadMoreEnabled(false);
        mLRecyclerView.setHasSubScrollView(true);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        View headerView = mNavigationView.getHeaderView(0);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
        });
        ImageView imgPortrait= headerView.findViewById(R.id.img_portrait);
        imgPortrait.setImageResource(R.drawable.portrait);
        TextView txtAccount= headerView.findViewById(R.id.txt_account);
        // The account name starts empty and is filled in by HandleLoginResult after a successful
        // login.
        txtAccount.setText("");
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FileLogger.log(TAG, "onActivityResult");
        // Every return from a child screen reclaims CommHelper for this activity by setting
        // INTERFACE_MAIN.
        mCommHelper = CommHelper.getInstance();
        mCommHelper.setMode(CommHelper.INTERFACE_MAIN);
        // Result codes other than RESULT_OK and RESULT_CANCELED are ignored. Within those, each
        // handled request code has its own branch.
        if( resultCode== RESULT_OK || resultCode==RESULT_CANCELED) {
            // Requests 3 and 53 only rebind the pages.
            if (requestCode == 3 || requestCode == 53) {
                bindViewToAllPage();
            } else if (requestCode == 11) {
                if (data != null) {
                    // The picked image's URI is turned into a file path for the mail attachment.
                    String path = PathUtils.getPath(MainActivity.this, data.getData());
                    mAttachFile = new File(path);
                    if (mAttachFile != null) {
                        if(mTextViewAttach!=null){
                            mTextViewAttach.setText(R.string.attached);
                        }
                        Toast.makeText(this, R.string.add_attchment_success, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == 1 || requestCode == 31 || requestCode == 51) {
                FileLogger.log(TAG, "isDataChange:" + mCommHelper.pendingReply);
                UpdateTitleTab();
                bindViewToAllPage();
                if( mCommHelper.pendingReply ){
                    mCommHelper.pendingReply = false;
                }
            }else if(requestCode==41){
                FileLogger.log(TAG, "WebViewConfirmActivity ----------:  ok  "+resultCode);
                if( resultCode==RESULT_OK ){
                    agree_bit |= 0x0001;
                }
                if( (agree_bit&0x00FF)==0 ){
                    mCommHelper.clearSession();
                    finish();
                }else{
                    PreferenceHelper.putPreferenceIn(agree_bit, "agree_bit", "PrivacyUser", this);
                }
            }
        }
    }

    /**
     * Toolbar buttons. The left one cancels a running refresh and opens the drawer, and the right
     * one toggles the popover menu.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navi_button_left:
                // Opening the drawer abandons a user refresh. The progress dialog closes only if
                // the helper is still in the REFRESH action.
                if( isRefresh ) {
                    isRefresh = false;
                    mFetchDataIndex = -1;
                    if( mCommHelper.operaAction==OperaAction.OPERAACTION_REFRESH ){
                        mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                        ProgressDialogHelper.getInstance(this).dismiss();
                    }
                }
                if( mPopover.isShowing() ) mPopover.dismiss();
                showDrawer();
                break;
            case R.id.navi_button_right:
            {
                if (mPopover.isShowing()) {
                    mPopover.dismiss();
                } else {
                    // The popover opens 5 dp below the horizontal center of the button. The entry
                    // order must match the positions handled in popViewItemClicked.
                    Rect rect = ScreenUtils.getViewRect(this, view);
                    Point point = new Point(rect.centerX(), rect.bottom + ScreenUtils.dpToPx(5, getResources()));
                    ArrayList<String> popList = new ArrayList<>();
                    popList.add(getResources().getString(R.string.gateway_device_manage));
                    popList.add(getResources().getString(R.string.voice_assistant));
                    popList.add(getResources().getString(R.string.mcmd_manage));
                    popList.add(getResources().getString(R.string.av_manage));
                    popList.add(getResources().getString(R.string.refresh));
                    popList.add(getResources().getString(R.string.help));
                    mPopover.showAtPoint(point, 2, popList, (ViewGroup) mToolBar.getParent());
                }
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters. Views must be bound before initView, CommHelper must be ready
        // before initView reads roomNames, and the listener must be set before login so replies
        // reach this activity.
        super.onCreate(savedInstanceState);
        IsCellTabReady = false;
        FileLogger.log(TAG, "onCreate_1");
        new_pass = null;
        Application application = getApplication();
        try {
            PackageInfo appInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            FileLogger.log(TAG, "onCreate_3");
            //获取到目标版本
            int  targetSdkVersion = appInfo.applicationInfo.targetSdkVersion;
            Log.d("JPLApplication", "av targetSdkVersion = " + targetSdkVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The video library is initialised before CameraManager is created. onDestroy releases it
        // through CameraManager.releaseLib.
        HikYSClient.InitLib(application);
        mJPLGlobal= AppState.getInstance();
        // Registers this activity in AppState, so code holding AppState can reach mMyCameras.
        mJPLGlobal.mainActivity = this;
        mThemeManager = ThemeManager.getInstance(this);
        mMyCameras = new CameraManager(this);
        mMyCameras.init(application);

        ScreenUtils.setStatusBarTransparent(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);

        setContentView(R.layout.activity_main);
        // Binding must come after setContentView, because ButterKnife looks up the view fields in
        // the content view.
        mUnbinder = ButterKnife.bind(this);

        SysMonitor monitor = SysMonitor.getInstance(this);
        // This activity receives network and screen events, which arrive as HandleSwitchNetwork,
        // HandleLockScreen and HandleUnlockScreen.
        monitor.setNetworkListener(this);
        monitor.setScreenListener(this);
        monitor.register(this);

        BadgeNotifier.getInstance().loadBadgeCount(this);
        BadgeNotifier.getInstance().setTargetActivity(DisplayExtActivity.class);

        mCommHelper = CommHelper.getInstance();
        // The singleton may already be ready from an earlier instance. Then the saved tables are
        // not reloaded.
        if( !mCommHelper.isReady() ){
            initCommHelper();
        }
        mCommHelper.setMainListener(this);
        initView(savedInstanceState);

        // A saved account with a network either starts fingerprint login, when isGfPackage is
        // true, or logs in directly by applying the stored key and token. Without a network, or
        // with no saved account, the login dialog is shown.
        if( !TextUtils.isEmpty(mCommHelper.getAccountString()) ) {
            if (NetworkUtils.getNetworkType(this) != 0 ) {
                if (LoginHelper.getInstance().isGfPackage(this)) {
                    LoginHelper.getInstance().showLoginDialog(this);
                    LoginHelper.getInstance().initFingerprint(this);
                    LoginHelper.getInstance().startFingerprintLogin(this);
                }else {
                    mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
                }
                FileLogger.log(TAG, "OnCreate login");
            } else{
                Toast.makeText(MainActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                LoginHelper.getInstance().showLoginDialog(this);
            }
        }else{
            LoginHelper.getInstance().showLoginDialog(this);
        }
        // Defaults to 0 when nothing is stored, which shows the privacy page with agree and
        // not-now buttons under request 41.
        agree_bit = (int)PreferenceHelper.getPreferenceIn(0,"agree_bit","PrivacyUser", Integer.class, this);
        if((agree_bit&0x00FF)==0 ) {
            Intent intent = new Intent();
            intent.putExtra("URL_STR", getResources().getString(R.string.privacy_check_url));
            intent.putExtra("MENU_STR", getString(R.string.agree));
            intent.putExtra("GOBACK_STR", getString(R.string.not_use_temporarily));
            intent.setClass(MainActivity.this, WebViewConfirmActivity.class);
            startActivityForResult(intent, 41);
        }
        // Set again at the end so the main interface is the active mode once setup is done.
        mCommHelper.setMode(CommHelper.INTERFACE_MAIN);
        // Page updates are allowed from here on. They still need the pager to be found in the
        // list.
        IsCellTabReady = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from SysMonitor, silences any alarm, releases the video library and unbinds
        // the views.
        SysMonitor.getInstance(this).unregister(this);
        SoundVibrator.getInstance(this).stopAll();
        CameraManager.releaseLib((Context) getApplication());
        mUnbinder.unbind();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key cancels a running refresh. Otherwise it sends the task to the background
        // instead of finishing. super is not called for the back key, so the default finish never
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if( mCommHelper.operaAction==OperaAction.OPERAACTION_REFRESH ){
                isRefresh=false;
                mFetchDataIndex = -1;
                mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
                ProgressDialogHelper.getInstance(this).dismiss();
            }else{
                moveTaskToBack(true);
            }
            // 表示按返回键时的操作
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (DEBUG) Log.d(TAG, "Navigation Item " + item.getTitle().toString() + ",order:" + item.getOrder() + ",GroupId:" + item.getGroupId() + ",ItemId:" + item.getItemId());
        // Drawer items open their dialogs or the login screen. exit clears the session and
        // finishes. The drawer closes after any item.
        switch( item.getItemId() ) {
            case R.id.feedback:
                showFeedbackDialog();
                break;
            case R.id.setting:
                showUserSetttingDialog();
                break;
            case R.id.help:
                showHelpDialog();
                break;
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.switch_user:
                LoginHelper.getInstance().showLoginDialog(this);
                break;
            case R.id.exit:
                mCommHelper.clearSession();
                finish();
                break;
        }
        mDrawerLayout.closeDrawer(mNavigationView);
        return true;
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "scroll onRefresh");
        new Handler().postDelayed(new Runnable(){
            public void run() {
                mLRecyclerView.refreshComplete(0);
            }
        }, 2000);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onScrollDown() {
        Log.d(TAG, "scroll DOWN" );
    }

    @Override
    public void onScrollStateChanged(int state) {
        Log.d(TAG, "scroll state" + state);
    }

    @Override
    public void onScrollUp() {
        Log.d(TAG, "scroll UP");
    }

    /**
     * Fades the toolbar background as the list scrolls, with the banner height as the range. For
     * example, y 150 with a 300 px banner gives alpha 127. From the banner height on, alpha is 255.
     */
    @Override
    public void onScrolled(int xx, int y){
        Log.d(TAG, "scroll x:" + xx + "   y:"+y);
        int mBannerHeight = mBanner.getHeight();
        // A negative offset makes the toolbar fully transparent.
        if (y<0) {
            Log.d(TAG, "scroll ---");
            mToolBar.getBackground().setAlpha(0);
        } else if (y < mBannerHeight) {
            Log.d(TAG, "scroll <<<");
            float factor = (float) y / (float) mBannerHeight * 255.0F;
            mToolBar.getBackground().setAlpha((int) factor);
        } else {
            Log.d(TAG, "scroll >>>");
            mToolBar.getBackground().setAlpha(255);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The banner scrolls only while the activity is visible. onStop stops it and flushes the
        // file log.
        mBanner.startAutoPlay();
    }
    @Override
    protected void onStop() {
        super.onStop();
        mBanner.stopAutoPlay();
        FileLogger.flush();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling runs first. A finger lift anywhere on the activity then closes an
        // open popover.
        boolean result = super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            if( mPopover.isShowing() ) mPopover.dismiss();
        }
        return result;
    }
    @Override
    public void popViewItemClicked(int position) {
        if( isRefresh ) {
            isRefresh = false;
            mFetchDataIndex = -1;
            mCommHelper.operaAction = OperaAction.OPERAACTION_NONE;
            ProgressDialogHelper.getInstance(this).dismiss();
        }
        if( DEBUG ) Log.d(TAG, "mylogin1");
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mCommHelper.delayedRefresh(1500);
        Intent intent;
        switch (position) {
            case 0:
                intent = new Intent();
                intent.setClass(this, AddHostActivity.class);
                startActivityForResult(intent, 1);
                break;
            case 1:
                ProgressDialogHelper.getInstance(this).showMessage("");
                // Position 1 requests the voice entry list. The reply in HandleEditAliIdRd opens
                // the voice config dialog.
                mCommHelper.getSelectedNvPlaceholder();
                break;
            case 2:
                Log.d(TAG, "mcmd");
                intent = new Intent();
                intent.setClass(this, AddMcmdActivity.class);
                startActivityForResult(intent, 31);
                break;
            case 3:
                Log.d(TAG, "av");
                intent = new Intent();
                intent.setClass(this, AddAvActivity.class);
                startActivityForResult(intent, 51);
                break;
            case 4:
                // A refresh starts only if none is running. It marks isRefresh, sets the REFRESH
                // action and resets the helper's state, and the resulting download reports through
                // the refresh toasts.
                if( mCommHelper.operaAction!=OperaAction.OPERAACTION_REFRESH ) {
                    isRefresh = true;
                    mCommHelper.operaAction = OperaAction.OPERAACTION_REFRESH;
                    mCommHelper.resetState();
                    ProgressDialogHelper.getInstance(this).showMessage("");
                }
                break;
            case 5:
                showHelpDialog();
                break;
            default:
                break;
        }
    }
    public void showDrawer() {
        if (mDrawerLayout != null && mNavigationView != null)
            mDrawerLayout.openDrawer(mNavigationView);
    }

    /**
     * Shows the nv items that can be linked to voice entry liliIndex as a checkable list. Ticking
     * a row sends an add or delete, and the next button sends sub-command 10 to finish the setup.
     */
    public void showVoiceNvConfigDialog(final Activity context, final byte liliIndex, List<CheckUserInfo> nvList) {
        mVoiceNvDialog = new Dialog(context, R.style.CustomDialog);
        View dialogView = context.getLayoutInflater().inflate(R.layout.refresh_recycleview_layout, null);
        RelativeLayout mtoolBar = dialogView.findViewById(R.id.tool_bar);
        mtoolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mtoolBar.getLayoutParams();
        int stutusBarHeight = ScreenUtils.getStatusBarHeight(this);
        layoutParams.height = stutusBarHeight+(int)getResources().getDimension(R.dimen.toolbar_hei);
        mtoolBar.setLayoutParams(layoutParams);
        TextView Title = dialogView.findViewById(R.id.title);
        Title.setText(R.string.config_voice_nv);
        Button GoBack = (Button)dialogView.findViewById(R.id.goback);
        GoBack.setBackgroundResource(R.drawable.ic_chevron_left_black);
        GoBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Leaving resets the shared selection fields and adapters, so later
                // HandleEditAliNvRd replies open a new dialog.
                mSelectNvIndex = -1;
                mSelectVoiceId = -1;
                mVoiceNvAdapter = null;
                mVoiceNvRefreshView = null;
                mVoiceNvDialog.dismiss();
                mVoiceNvDialog = null;
            }
        });

        Button Menu = dialogView.findViewById(R.id.menu);
        ViewGroup.LayoutParams menuParams = Menu.getLayoutParams();
        menuParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        menuParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        Menu.setLayoutParams(menuParams);
        // The menu button becomes a text button labelled next.
        Menu.setText(R.string.next);
        Menu.setTextColor(getResources().getColor(R.color.red));
        Menu.setBackgroundColor(0);
        Menu.setTextSize(16);
        Menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title, msg;
                // Index 0 shows the first-time setup text. Other indexes show the
                // under-development text, but their confirm button still sends sub-command 10.
                if (liliIndex == 0) {
                    title = getResources().getString(R.string.tmall_genie_config);
                    msg = getResources().getString(R.string.tmall_first_config);
                } else {
                    title = getResources().getString(R.string.config_voice);
                    msg = getResources().getString(R.string.under_development);
                }
                DialogView alertDialog = new DialogView();
                alertDialog.setButton(getResources().getString(R.string.confirm), new DialogView.OnDialogButtonListener() {
                    @Override
                    public void onClick2(View v2) {
                        ProgressDialogHelper.getInstance(MainActivity.this).showMessage("");

                        // Sub-command 10 with gateway 0 and nv 0. A successful reply closes this
                        // dialog in HandleEditAliNv.
                        mCommHelper.sendNvCmd((byte) 10, liliIndex, 0, (short) 0);
                    }
                },null,null);
                alertDialog.showDialog(MainActivity.this, title, msg);
            }
        });

        mVoiceNvRefreshView = dialogView.findViewById(R.id.refresh_layout);
        mVoiceNvRefreshView.setColorSchemeColors(Color.GREEN);
        // Swipe refresh is disabled. The listener would re-request the nv list for liliIndex.
        mVoiceNvRefreshView.setEnabled(false);
        mVoiceNvRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCommHelper.sendEditAliasType(liliIndex);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false);
        mVoiceNvAdapter = new CheckNameAdapter(this, false, nvList);
        mVoiceNvAdapter.setItemSelectListener(new CheckNameAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(View v, int position, boolean checkState) {
                try {
                    int index = mVoiceNvAdapter.getItems().get(position).index;
                    // The row stores a position in nvItems. Positions outside the current list
                    // send nothing.
                    if ((index >= 0) && (index < mCommHelper.nvItems.size())) {
                        NvControlPoint nv = mCommHelper.nvItems.get(index);
                        if (nv != null) {
                            // checkState true sends sub-command 3 and false sends 1.
                            // HandleEditAliNv then unticks the row after 3 and ticks it after 1.
                            mCommHelper.sendNvCmd(checkState ? (byte) 3 : (byte) 1, liliIndex, nv.gwId, nv.nvId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The row is recorded even if no command was sent, so the next HandleEditAliNv
                // reply acts on this row.
                mSelectNvIndex = (short) position;
                ProgressDialogHelper.getInstance(MainActivity.this).showMessage("");
            }
        });
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mVoiceNvAdapter);
        // Any dismissal clears the same fields as the back button, so HandleEditAliNvRd and
        // HandleEditAliNv see no dialog.
        mVoiceNvDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mSelectNvIndex = -1;
                mSelectVoiceId = -1;
                mVoiceNvAdapter = null;
                mVoiceNvRefreshView = null;
            }
        });
        mVoiceNvDialog.setContentView(dialogView);
        mVoiceNvDialog.show();
        Window window = mVoiceNvDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutparam = window.getAttributes();
        layoutparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutparam);
    }
}
