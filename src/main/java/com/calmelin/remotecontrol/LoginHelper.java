/*
 * Builds and runs the app's account dialogs from one lazily created instance: a full-screen login
 * form with an image verification code, registration and password-recovery screens, and a
 * fingerprint prompt that fills in and submits the login form. Each path that submits data checks
 * the account text as a phone number or email, hands it to the shared CommHelper session, and
 * shows a progress message. The login form's views live in fields while its dialog is open and are
 * cleared on dismiss, which is how startFingerprintLogin knows whether there is a form to fill.
 * initFingerprint must run before startFingerprintLogin, because it creates the fingerprint object
 * and the session that method relies on.
 */
package com.calmelin.remotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.utils.VerifyCodeHelper;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.quanma.smarthome.R;

public class LoginHelper {
    /**
     * The single shared helper, created on the first getInstance call and reused after that.
     */
    private static LoginHelper instance = null;
    private final boolean enabled = false;

    /**
     * The login form views, set by showLoginDialog and reset to null by its dismiss listener. A
     * non-null confirmButton therefore means the login dialog has not been dismissed since it was
     * built.
     */
    private View loginView;
    private TextInputEditText accountInput;
    private TextInputEditText passwordInput;
    private TextInputEditText verifyInput;
    private Button confirmButton;

    /**
     * These are public so other code can reach the register and recovery screens. Each show call
     * replaces the reference with a new dialog.
     */
    public Dialog registerDialog;
    public TextInputLayout verifyLayout;
    /**
     * Locks the register screen's code button. A new countdown is started only when this is null
     * or already cancelled.
     */
    private CodeCountdownTask countdownTask;
    public Dialog forgetPassDialog;
    public TextInputLayout passwordLayout;

    /**
     * The fingerprint prompt. fingerprintDialog is set to null whenever the prompt closes, so the
     * next startFingerprintLogin builds a new one, and the delayed close tasks check it so they do
     * not close the prompt twice.
     */
    private View fingerprintView;
    private Dialog fingerprintDialog;
    /**
     * Created once in initFingerprint and used by startFingerprintLogin, which therefore depends
     * on initFingerprint having run.
     */
    private com.c.a.a.a.a_2 fingerprintManager;
    /**
     * The shared CommHelper. It is fetched lazily by showLoginDialog or initFingerprint and
     * fetched again just before the login and register submits.
     */
    private CommHelper session;

    private final String tag = "LoginHelper";
    /**
     * Reported by isLoginAvailable. Only setLoginReady changes it.
     */
    private boolean loginReady = false;

    /**
     * Checks instance outside the lock for speed, then again inside it, so two threads racing on
     * first use still create only one helper.
     */
    public static LoginHelper getInstance() {
        if (null == instance) {
            synchronized (LoginHelper.class) {
                if (null == instance) {
                    instance = new LoginHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Shows the fingerprint prompt and starts a check through fingerprintManager. Its callbacks
     * update the prompt's image and text, close it, and on the no-argument callback fill in and
     * click the open login form. The method returns early without showing anything when
     * isGfPackage is false, when a login form is open with an account other than the stored one,
     * or when either check on fingerprintManager fails.
     */
    public void startFingerprintLogin(final Activity activity) {
        if(!isGfPackage(activity)) {
            return;
        }

        if (null == activity) {
            return;
        }

        /* Owner account is allowed to use fingerprint login feature */
        if (null != accountInput
                && !session.getAccountString().equals(accountInput.getText().toString())) {
            return;
        }

        // Both c() and d() must return true. If either returns false, no prompt is shown.
        if (!fingerprintManager.c() || !fingerprintManager.d()) {
            return;
        }

        // The prompt is built only once. A second call while it is still open reuses it and only
        // repeats the a(5, ...) call below.
        if (null == fingerprintDialog) {
            fingerprintView = activity.getLayoutInflater().inflate(
                    R.layout.fingerprint_layout, null);
            AlertDialog.Builder builer = new AlertDialog.Builder(activity);
            builer.setView(fingerprintView);
            fingerprintDialog = builer.show();
            // Touching outside and pressing Back are both disabled, so the Cancel button and the
            // callbacks are the only ways to close the prompt.
            fingerprintDialog.setCanceledOnTouchOutside(false);
            fingerprintDialog.setCancelable(false);
            Button button = (Button) fingerprintView
                    .findViewById(R.id.button_cancel);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel clears both references, so the callbacks below skip their view
                    // updates and their delayed close tasks return early.
                    fingerprintManager.b();
                    fingerprintDialog.dismiss();
                    fingerprintDialog = null;
                    fingerprintView = null;
                }
            });
        }
        // The four callbacks share a pattern. Each one updates the prompt's icon and text if
        // fingerprintView still exists, then closes the dialog either after a one-second Handler
        // delay or at once, always calling b() before dismissing.
        fingerprintManager.a(5, new com.c.a.a.a.b.a.b() {
                    @Override
                    public void a() {
                        // fingerprintView is null if Cancel already closed the prompt. In that
                        // case only the delayed step runs, and it then finds fingerprintDialog
                        // null.
                        if (null != fingerprintView) {
                            ImageView imageFingerprint = (ImageView) fingerprintView.findViewById(
                                    R.id.image_fingerprint);
                            imageFingerprint.setBackgroundResource(
                                    R.drawable.ic_check_circle_green);
                            TextView txt = (TextView) fingerprintView
                                    .findViewById(R.id.txt_check_fingerprint);
                            txt.setText(R.string.verify_sucess);
                        }
                        /* Close the dialog after 1s, then fill in the login form and submit it */
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Cancel may have closed the prompt during the one-second wait. In
                                // that case nothing is filled in or submitted.
                                if (null == fingerprintDialog) {
                                    return;
                                }
                                fingerprintManager.b();
                                fingerprintDialog.dismiss();
                                fingerprintDialog = null;
                                fingerprintView = null;
                                // The form is filled only while the login dialog is still open.
                                // The verify field gets the same getCode() value that the confirm
                                // handler compares against, and the password field gets the stored
                                // account token. performClick then runs the normal login path
                                // without any typing.
                                if (null != verifyInput && null != passwordInput
                                        && null != confirmButton) {
                                    passwordInput.setText(CommonUtils.fromNullTerminated(session.getAccountToken()));
                                    verifyInput.setText(VerifyCodeHelper
                                            .getInstance().getCode());
                                    confirmButton.performClick();
                                }
                            }
                        }, 1000);
                    }

                    @Override
                    public void a(int remaided) {
                        if (null != fingerprintView) {
                            ImageView imageFingerprint = (ImageView) fingerprintView.findViewById(
                                    R.id.image_fingerprint);
                            imageFingerprint.setBackgroundResource(R.drawable.ic_warning_yellow);
                            TextView txt = (TextView) fingerprintView
                                    .findViewById(R.id.txt_check_fingerprint);
                            if (null != activity) {
                                // The remaining count is formatted into finger_not_match. For
                                // example, remaided = 2 puts 2 into the message.
                                txt.setText(activity.getResources().getString(R.string.finger_not_match, remaided));
                            } else {
                                txt.setText(R.string.verify_failed);
                            }
                        }
                        // At zero or below, the prompt closes at once rather than after the
                        // one-second delay. Only the dialog reference is cleared here, and
                        // fingerprintView stays set.
                        if (remaided <= 0) {
                            fingerprintManager.b();
                            fingerprintDialog.dismiss();
                            fingerprintDialog = null;
                        }
                    }

                    @Override
                    public void a(final boolean mTimeoutOrhardwareUnavailable) {
                        if (null != fingerprintView) {
                            ImageView imageFingerprint = (ImageView) fingerprintView.findViewById(
                                    R.id.image_fingerprint);
                            imageFingerprint.setBackgroundResource(R.drawable.ic_warning_yellow);
                            TextView txt = (TextView) fingerprintView
                                    .findViewById(R.id.txt_check_fingerprint);
                            txt.setText(R.string.verify_failed);
                        }
                        /* Close the dialog after 1s */
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (null == fingerprintDialog) {
                                    return;
                                }
                                fingerprintManager.b();
                                fingerprintDialog.dismiss();
                                fingerprintDialog = null;
                            }
                        }, 1000);
                    }

                    @Override
                    public void b() {
                        if (null != fingerprintView) {
                            ImageView imageFingerprint = (ImageView) fingerprintView.findViewById(
                                    R.id.image_fingerprint);
                            imageFingerprint.setBackgroundResource(R.drawable.ic_warning_yellow);
                            TextView txt = (TextView) fingerprintView
                                    .findViewById(R.id.txt_check_fingerprint);
                            txt.setText(R.string.finger_start_failed);
                        }
                        /* Close the dialog after 1s */
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (null == fingerprintDialog) {
                                    return;
                                }
                                fingerprintManager.b();
                                fingerprintDialog.dismiss();
                                fingerprintDialog = null;
                            }
                        }, 1000);
                    }

                }
        );
    }

    /**
     * Stores the flag under the FingerLogin key, which is the same key that isGfPackage reads.
     */
    public void saveFingerLogin(Context context, boolean enable){
        PreferenceHelper.putPreference(enable, "FingerLogin", context);
    }

    public void setLoginReady(boolean ready) {
        this.loginReady = ready;
    }

    /**
     * Reads the FingerLogin preference. The first argument passed is whether the running package
     * name equals gf_package_name. The result gates startFingerprintLogin, initFingerprint and the
     * Back-key rule of the login dialog.
     */
    public boolean isGfPackage(Context context) {
        return (boolean) PreferenceHelper.getPreference(
                context.getApplicationContext().getPackageName().equals(
                        context.getApplicationContext().getResources().getString(
                                R.string.gf_package_name)), "FingerLogin",
                Boolean.class, context);
    }

    /**
     * Builds and shows a new full-screen login dialog each time it is called, and stores its views
     * in the fields so the fingerprint path can fill them in. Confirm checks the typed
     * verification code, then the account format, then hands the credentials to the session and
     * dismisses the dialog.
     */
    public void showLoginDialog(final Activity activity) {
        if (null == activity) {
            return;
        }

        if (null != loginView) {
            loginView = null;
        }

        // session is needed below for the stored account and later by the key listener.
        if (null == session) {
            session = CommHelper.getInstance();
        }

        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        loginView = activity.getLayoutInflater().inflate(
                R.layout.login_layout, null);

        // The first verification image, 120 by 40 dp converted to pixels for this screen. The same
        // call runs again on each tap of the image and after each confirm.
        Bitmap bitmap = VerifyCodeHelper
                .getInstance()
                .createBitmap(ScreenUtils.dpToPx(120, activity.getResources()),
                        ScreenUtils.dpToPx(40, activity.getResources()),
                        0xFFFFFF);

        accountInput = (TextInputEditText) loginView.findViewById(R.id.edit_account);
        // The gf package accepts phone numbers only, so both the hint here and the validation in
        // the confirm handler switch on the package name.
        if (activity.getResources().getString(R.string.gf_package_name).equals(activity.getPackageName())){
            accountInput.setHint(R.string.input_phonenum_hint);
        }else {
            accountInput.setHint(R.string.input_phonenum_or_email_hint);
        }
        passwordInput = (TextInputEditText) loginView.findViewById(R.id.edit_pass);
        verifyInput = (TextInputEditText) loginView.findViewById(R.id.edit_vefify);
        final Button verifyButton = (Button) loginView
                .findViewById(R.id.button_verify);
        verifyButton.setBackground(new BitmapDrawable(activity.getResources(),
                bitmap));
        // Tapping the image draws a new bitmap in place of the old one.
        verifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = VerifyCodeHelper
                        .getInstance()
                        .createBitmap(ScreenUtils.dpToPx(120, activity.getResources()),
                                ScreenUtils.dpToPx(40, activity.getResources()),
                                0xFFFFFF);
                verifyButton.setBackground(new BitmapDrawable(activity
                        .getResources(), bitmap));
            }
        });
        String account = session.getAccountString();
        // Pre-fills the stored account. It also makes the owner-account comparisons in
        // startFingerprintLogin and the Back handler match until the user edits the field.
        if (null != account && !account.equals("")) {
            accountInput.setText(account);
        }
        confirmButton = (Button) loginView
                .findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both sides are lowercased, so the check ignores case. For example, a typed
                // "Ab3x" matches a code "aB3X".
                String verifyCode = VerifyCodeHelper.getInstance()
                        .getCode().toLowerCase();

                if (null == verifyInput
                        || !verifyInput.getText().toString().toLowerCase()
                                .equals(verifyCode)) {
                    Toast.makeText(activity, R.string.verifycode_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String account = accountInput.getText().toString();
                    String password = passwordInput.getText()
                            .toString();
                    boolean isValid = false;
                    // For gf, the account must be a valid phone number. Other packages accept
                    // either a valid email or a valid phone number.
                    if (activity.getResources().getString(R.string.gf_package_name).equals(activity.getPackageName())){
                        isValid = CommonUtils.isValidPhone(account);
                    }else {
                        isValid = CommonUtils.isValidEmail(account);
                        isValid = isValid || CommonUtils.isValidPhone(account);
                    }
                    if (isValid) {
                        session = CommHelper.getInstance();
                        // Sets the run status and action on the shared session before passing the
                        // account and password as bytes. Dismissing the dialog then runs the
                        // listener that clears the form fields.
                        session.runStatus = RunStatus.RUNSTATUS_LOGIN;
                        session.operaAction = OperaAction.OPERAACTION_LOGIN;
                        session.setConfigKeys(CommonUtils.stringToBytes(account), CommonUtils.stringToBytes(password));
                        dialog.dismiss();
                        ProgressDialogHelper.getInstance(activity).showMessage("");
                    } else {
                        Toast.makeText(activity, R.string.username_invalid, Toast.LENGTH_SHORT).show();
                    }
                }

                // This runs after both a failed and an accepted attempt, so every confirm redraws
                // the verification image.
                Bitmap bitmap = VerifyCodeHelper
                        .getInstance()
                        .createBitmap(ScreenUtils.dpToPx(120, activity.getResources()),
                                ScreenUtils.dpToPx(40, activity.getResources()),
                                0xFFFFFF);
                verifyButton.setBackground(new BitmapDrawable(activity
                        .getResources(), bitmap));
            }
        });

        TextView registerTxt = (TextView) loginView
                .findViewById(R.id.txt_register);
        registerTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRegisterDialog(activity);
            }
        });
        TextView forgetPasswordTxt = (TextView) loginView
                .findViewById(R.id.txt_forget);
        forgetPasswordTxt.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                showForgetPasswordDialog(activity);
            }
        });
        // Clears the form references so no later fingerprint callback fills or clicks views from a
        // closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                accountInput = null;
                passwordInput = null;
                verifyInput = null;
                confirmButton = null;
                loginView = null;
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes Back, so the dialog stays open. Back is consumed
                    // when isGfPackage is true, when the typed account differs from the stored
                    // one, or when getAccountStatus() is not 1. For example, a non-gf package with
                    // the own account and status 1 returns false, and Back closes the dialog.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        boolean ownAccount = false;
                        if (null != accountInput && session.getAccountString().equals(
                                accountInput.getText().toString())) {
                            ownAccount = true;
                        }
                        return isGfPackage(activity) || !ownAccount
                                || session.getAccountStatus() != 1;
                    }
                    // Other keys are not consumed and get their default handling.
                    return false;
                }
            }
        );
        dialog.setContentView(loginView);
        dialog.show();

        // These window changes run after show(). Removing the background and the decor padding and
        // setting width and height to MATCH_PARENT makes the dialog cover the whole screen. The
        // soft-input mode is set both by setSoftInputMode and in the params that are written back.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(null);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Returns false whenever the session has no stored account. Otherwise it returns the flag last
     * set by setLoginReady.
     */
    public boolean isLoginAvailable(Context context) {
        if (TextUtils.isEmpty(CommHelper.getInstance().getAccountString())) {
            return false;
        }

        return loginReady;
    }

    /**
     * Builds a new full-screen password-recovery dialog on each call and stores it in
     * forgetPassDialog, replacing any earlier one. Its submit uses session, so showLoginDialog or
     * initFingerprint must have set it first.
     */
    public void showForgetPasswordDialog(final Activity activity) {
        if (null == activity) {
            return;
        }

        forgetPassDialog = new Dialog(activity, R.style.CustomDialog);
        View forgetPassView = activity.getLayoutInflater().inflate(
                R.layout.forgetpass_layout, null);

        RelativeLayout toolbar = (RelativeLayout) forgetPassView.findViewById(
                R.id.tool_bar);
        toolbar.setBackgroundColor(
                activity.getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        // The toolbar is given the status bar height plus toolbar_hei, so its content sits below
        // the status bar inside the full-screen window.
        params.height = ScreenUtils.getStatusBarHeight(activity)
                + (int) activity.getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(params);
        Button back = (Button) forgetPassView.findViewById(
                R.id.goback);
        back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPassDialog.dismiss();
            }
        });
        TextView title = (TextView) forgetPassView.findViewById(
                android.support.v4.R.id.title);
        title.setText(R.string.password_recover);
        Button menu = (Button) forgetPassView.findViewById(
                R.id.menu);
        menu.setVisibility(View.GONE);

        final TextInputEditText account = (TextInputEditText) forgetPassView.findViewById(
                R.id.edit_account);
        String hintStr;
        if (activity.getResources().getString(R.string.gf_package_name).equals(activity.getPackageName())){
            hintStr = activity.getResources().getString(R.string.input_phonenum_hint);
        }else {
            hintStr = activity.getResources().getString(R.string.input_phonenum_or_email_hint);
        }
        account.setHint(hintStr);

        // These layouts are public. On each click, their visibility decides which kind of request
        // the submit button sends.
        passwordLayout = (TextInputLayout) forgetPassView.findViewById(R.id.editlayout_password);
        final TextInputEditText password = (TextInputEditText) forgetPassView.findViewById(
                R.id.edit_password);
        verifyLayout = (TextInputLayout) forgetPassView.findViewById(R.id.editlayout_verify);
        final TextInputEditText verify = (TextInputEditText) forgetPassView.findViewById(
                R.id.edit_verify);
        Button confirmBtn = (Button) forgetPassView.findViewById(R.id.button_next);
        confirmBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                String accountTxt = account.getText().toString();
                boolean isValid = false;
                // This uses the same account rule as login: phone only for gf, and email or phone
                // otherwise.
                if (activity.getResources().getString(R.string.gf_package_name).equals(activity.getPackageName())){
                    isValid = CommonUtils.isValidPhone(accountTxt);
                }else {
                    isValid = CommonUtils.isValidEmail(accountTxt);
                    isValid = isValid || CommonUtils.isValidPhone(accountTxt);
                }
                if (isValid) {
                    // When both the password and the verify layouts are showing, the account, new
                    // password and code go out through sendNameAndValue. Otherwise only the
                    // account is sent with sendPaddedString.
                    if (passwordLayout.getVisibility() != View.GONE && verifyLayout.getVisibility() != View.GONE) {
                        String passwordTxt = password.getText().toString();
                        String verifyTxt = verify.getText().toString();
                        session.sendNameAndValue(accountTxt, passwordTxt, verifyTxt);
                    } else {
                        // The qm package sends the account with a first byte of 18, and every
                        // other package sends it with 2.
                        if (activity.getResources().getString(R.string.qm_package_name).equals(activity.getPackageName())){
                            session.sendPaddedString((byte)18, accountTxt);
                        }else {
                            session.sendPaddedString((byte)2, accountTxt);
                        }
                    }
                    // The progress message is shown for both request kinds, but only after the
                    // account has passed validation.
                    ProgressDialogHelper.getInstance(activity).showMessage("");
                } else {
                    Toast.makeText(activity, R.string.username_invalid, Toast.LENGTH_LONG).show();
                }
            }
        });

        forgetPassDialog.setContentView(forgetPassView);
        forgetPassDialog.show();

        Window window = forgetPassDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Returns false without changing anything when isGfPackage is false. Otherwise it makes sure
     * session exists, creates fingerprintManager once with a(true) and an error callback, calls
     * a() on every call, and returns true.
     */
    public boolean initFingerprint(Context context) {
        if(!isGfPackage(context)) {
            return false;
        }

        if (null == session) {
            session = CommHelper.getInstance();
        }

        if (null == fingerprintManager) {
            fingerprintManager = new com.c.a.a.a.a_2(context.getApplicationContext());
            fingerprintManager.a(true);
            fingerprintManager
                    .a(new com.c.a.a.a.b.a.a_2() {
                            // The error callback is empty, so any Throwable passed to it is
                            // dropped.
                            @Override
                            public void a(Throwable throwable) {
                            }
                    }
            );
        }

        fingerprintManager.a();

        return true;
    }

    /**
     * Builds a new full-screen registration dialog on each call. The code button checks the
     * account, starts a 60-second lock on itself and asks the session for a code. The confirm
     * button sends the account, password and code through sendRegister.
     */
    public void showRegisterDialog(final Activity activity) {
        if (null == activity) {
            return;
        }

        registerDialog = new Dialog(activity, R.style.CustomDialog);
        View registerView = activity.getLayoutInflater().inflate(
                R.layout.register_layout, null);

        RelativeLayout toolbar = (RelativeLayout) registerView.findViewById(
                R.id.tool_bar);
        toolbar.setBackgroundColor(
                activity.getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        params.height = ScreenUtils.getStatusBarHeight(activity)
                + (int) activity.getResources().getDimension(R.dimen.toolbar_hei);
        toolbar.setLayoutParams(params);
        Button back = (Button) registerView.findViewById(
                R.id.goback);
        back.setBackgroundResource(R.drawable.ic_chevron_left_black);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog.dismiss();
            }
        });
        TextView title = (TextView) registerView.findViewById(
                android.support.v4.R.id.title);
        title.setText(R.string.register);
        Button menu = (Button) registerView.findViewById(
                R.id.menu);
        menu.setVisibility(View.GONE);

        final TextInputEditText account = (TextInputEditText) registerView.findViewById(
                R.id.edit_account);
        String hintStr;
        if (activity.getResources().getString(R.string.gf_package_name).equals(activity.getPackageName())){
            hintStr = activity.getResources().getString(R.string.input_phonenum_hint);
        }else {
            hintStr = activity.getResources().getString(R.string.input_phonenum_or_email_hint);
        }
        account.setHint(hintStr);

        final TextInputEditText password = (TextInputEditText) registerView.findViewById(
                R.id.edit_pass);
        final TextInputEditText verify = (TextInputEditText) registerView.findViewById(
                R.id.edit_vefify);
        Button verifyBtn = (Button) registerView.findViewById(R.id.button_verify);
        verifyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String accountTxt = account.getText().toString();
                boolean isValid = false;
                if (activity.getResources().getString(R.string.gf_package_name).equals(activity.getPackageName())){
                    isValid = CommonUtils.isValidPhone(accountTxt);
                }else {
                    isValid = CommonUtils.isValidEmail(accountTxt);
                    isValid = isValid || CommonUtils.isValidPhone(accountTxt);
                }
                if (isValid) {
                    // Prevents a second request while the countdown runs. The task is neither null
                    // nor cancelled until onCountdownFinished cancels it, and the button is also
                    // unclickable for that time.
                    if (null == countdownTask || countdownTask.isCancelled()) {
                        countdownTask = new CodeCountdownTask((Button) view);
                        // 60 produces sixty one-second steps, shown as 60s down to 1s.
                        countdownTask.execute(60);
                        // The qm package sends the account with a first byte of 17, and every
                        // other package sends it with 1.
                        if (activity.getResources().getString(R.string.qm_package_name).equals(activity.getPackageName())){
                            session.sendPaddedString((byte)17, accountTxt);
                        }else {
                            session.sendPaddedString((byte) 1, accountTxt);
                        }
                        ProgressDialogHelper.getInstance(activity).showMessage("");
                    }
                } else {
                    Toast.makeText(activity, R.string.invalid_phone_or_email, Toast.LENGTH_LONG).show();
                }
            }
        });
        Button confirmBtn = (Button) registerView.findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view) {
                    String accountTxt = account.getText().toString();
                    String passwordTxt = password.getText().toString();
                    String verifyTxt = verify.getText().toString();
                    // This step accepts either a valid email or a valid phone number in every
                    // package.
                    if (CommonUtils.isValidEmail(accountTxt)
                            || CommonUtils.isValidPhone(accountTxt)) {
                        session = CommHelper.getInstance();
                        session.sendRegister(accountTxt, passwordTxt, verifyTxt);
                        ProgressDialogHelper.getInstance(activity).showMessage("");
                    } else {
                        Toast.makeText(activity, R.string.invalid_phone_or_email, Toast.LENGTH_LONG).show();
                    }
                }
            }
        );
        registerDialog.setContentView(registerView);
        registerDialog.show();

        // This uses the same full-screen window setup as the recovery dialog.
        Window window = registerDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Disables the given button, shows a per-second countdown on it, and at the end re-enables it
     * with the get_code_again text. The sleeping runs on AsyncTask's background thread, and the
     * button changes run in its progress and post-execute callbacks on the UI thread.
     */
    class CodeCountdownTask extends AsyncTask<Integer, Integer, Void>{
        private Button button;

        /**
         * Making the button unclickable here, on the caller's thread, takes effect before the task
         * even starts.
         */
        public CodeCountdownTask(Button btn) {
            button = btn;
            button.setClickable(false);
        }

        @Override
        protected Void doInBackground(Integer... times) {
            return countdown(times);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            onCountdownProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCountdownFinished(result);
        }

        /*
        * This is the part where the timer is handled.
        */
        protected Void countdown(Integer... times) {
            // Each argument is counted down on its own. For 60, base is 60; the first pass lowers
            // count to 59 and publishes 60, and the last pass lowers it to 0 and publishes 1, with
            // a one-second sleep after each publish.
            for (int count : times) {
                int base = count;
                for (int i = 0; i < base; i++) {
                    count --;
                    // Publish the timer progress
                    publishProgress(count + 1);
                    // An interrupted or failed sleep is only printed, and the loop goes on to the
                    // next step.
                    try {
                        // Sleep for 1000 ms (1s)
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            return null;
        }

        protected void onCountdownProgress(Integer... data){
            // Each publish carries a single value, so the text is set once per step. For example,
            // 42 shows "42s".
            for (int time : data) {
                String tempstr = time + "s";
                button.setText(tempstr);
            }
        }

        protected void onCountdownFinished(Void result) {
            // Runs on the UI thread after the last sleep, roughly 60 seconds after execute(60).
            button.setClickable(true);
            button.setText(R.string.get_code_again);
            // Cancelling itself marks the task as cancelled, which is what lets the code button
            // start a new countdown.
            cancel(true);
        }
    }
}
