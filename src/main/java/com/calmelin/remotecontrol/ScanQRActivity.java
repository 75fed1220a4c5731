/*
 * Runs a camera QR scan screen on top of CaptureActivity and returns the result of rawResult.a()
 * to the caller under the QR_CODE extra with result code 0. The same extra and code are returned
 * when the user types a code in the full-screen input dialog opened by the menu button, while the
 * back button returns result code 1 with no extra. ButterKnife.bind in onCreate fills mSurfaceView
 * and mAutoScannerView, which onResume and getSurfaceView rely on, and onDestroy releases that
 * binding.
 */
package com.calmelin.remotecontrol;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.zxing.client.AutoScannerView;
import com.google.zxing.client.CaptureActivity;
import com.google.zxing.core.g;
import com.calmelin.display.ScreenUtils;
import com.quanma.smarthome.R;

public class ScanQRActivity extends CaptureActivity {
    private static final String TAG = "ScanQRActivity";
    private static final boolean DEBUG = false;

    /**
     * Filled by the ButterKnife binding; null before onCreate binds and after onDestroy unbinds.
     */
    SurfaceView mSurfaceView;
    AutoScannerView mAutoScannerView;
    private Unbinder mUnbinder;

    @Override
    public SurfaceView getSurfaceView() {
        // Falls back to a direct lookup of the same view id when the binding has not filled the
        // field yet.
        if(mSurfaceView == null){
            return (SurfaceView)findViewById(R.id.preview_view);
        }
        return mSurfaceView;
    }

    @Override
    public void dealDecode(g rawResult, Bitmap barcode, float scaleFactor) {
        Log.i(TAG,"dealDecode ~~~~~ " + rawResult.a() + " " + barcode + " " + scaleFactor);
        playBeepSoundAndVibrate(true,false);
        Intent intent = new Intent();
        intent.putExtra("QR_CODE",rawResult.a());
        // Result code 0 marks a returned code; the back button uses 1.
        setResult(0,intent);
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
    @Override
    protected void onResume() {
        super.onResume();

        // Hands the scanner overlay the camera manager from CaptureActivity on each resume;
        // mAutoScannerView must already be bound, which onCreate does.
        mAutoScannerView.setCameraManager(cameraManager);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

               // set fullscreen status
        ScreenUtils.setFullScreen(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);
        setContentView(R.layout.activity_scanqr);
        mUnbinder = ButterKnife.bind(this);

        RelativeLayout mToolBar = (RelativeLayout) findViewById(R.id.tool_bar);
        ViewGroup.LayoutParams layoutParam1 = mToolBar.getLayoutParams();
        // Height is the status bar height plus toolbar_hei, so the toolbar also covers the status
        // bar area on this full-screen layout; e.g. 24 px plus 48 px gives 72 px.
        layoutParam1.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei);

        mToolBar.setLayoutParams(layoutParam1);

        Button goback = (Button) findViewById(R.id.goback);

        goback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Result code 1 with an empty intent tells the caller no code was read.
                setResult(1,intent);
                finish();
            }
        });

        final Button btn_menu = (Button) findViewById(R.id.menu);
        btn_menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
    }
    /**
     * Builds a full-screen dialog on the same toolbar layout: its back button dismisses only the
     * dialog, the menu button is hidden, and the confirm button returns whatever text is in the
     * field, empty included, exactly as a scan would, then closes the activity too.
     */
    private void showInputDialog() {
        final Dialog dialog = new Dialog(this,R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.sharecode_input_layout, null);
        RelativeLayout mToolBar = (RelativeLayout)layout.findViewById(R.id.tool_bar);
        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams layoutParams = mToolBar.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeight(this) + (int)getResources().
                getDimension(R.dimen.toolbar_hei);
        mToolBar.setLayoutParams(layoutParams);

        Button button = (Button)layout.findViewById(R.id.goback);
        button.setBackgroundResource( R.drawable.ic_chevron_left_black);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView txtview_title = (TextView)layout.findViewById(android.support.v4.R.id.title);
        txtview_title.setText(R.string.input_code);

        button = (Button)layout.findViewById(R.id.menu);
        // INVISIBLE keeps the button's space, so the title stays where the layout places it.
        button.setVisibility(View.INVISIBLE);

        final EditText editText = (EditText)layout.findViewById(R.id.edit_input);

        button = (Button)layout.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish so its window does not outlive the
                // finishing activity.
                dialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("QR_CODE",editText.getText().toString());
                setResult(0,intent);
                finish();
            }
        });

        dialog.setContentView(layout);
        dialog.show();
        // Adjusted after show: zero decor padding and MATCH_PARENT width and height make the
        // dialog fill the screen instead of taking the theme's size.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0,0,0);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbind clears the bound views; a second call throws IllegalStateException.
        mUnbinder.unbind();
     }

}
