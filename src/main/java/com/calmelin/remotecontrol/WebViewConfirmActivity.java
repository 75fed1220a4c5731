/*
 * Shows a page in a WebView under a toolbar whose title, back label and menu label come from the
 * launching intent, and reports how the user left through CONFIRM_ID. The back key and the back
 * button both return 0 as extra and result code; the menu button returns -1. JavaScript is
 * enabled, and JsBridge is exposed as "android" only while the loaded pages stay under the app's
 * asset folder.
 */
package com.calmelin.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmelin.display.ScreenUtils;
import com.quanma.smarthome.R;

public class WebViewConfirmActivity extends Activity
            implements View.OnClickListener{
    private static final String TAG = "WebViewConfirmActivity";
    private static final boolean DEBUG = false;

    RelativeLayout mToolBar;
    Button mBtnGoback;
    TextView mTxtViewTitle;
    Button mBtnMenu;
    private WebView mWebView;

    /**
     * JsBridge is added only when the starting URL is an asset path without ".."; a null url skips
     * it.
     */
    private void loadLocalHtml(WebView webView,String url){
        webView.getSettings().setJavaScriptEnabled(true);
        if (url != null && url.startsWith("file:///android_asset/") && !url.contains("..")) {
            webView.addJavascriptInterface(new JsBridge(this), "android");
        }
        // This WebViewClient keeps link navigation inside this WebView and withdraws JsBridge
        // before any page outside the asset prefix loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                if (target == null || !target.startsWith("file:///android_asset/") || target.contains("..")) {
                    view.removeJavascriptInterface("android");
                }
                // Once withdrawn, the interface is not added back here, even if a later link leads
                // to an asset page again.
                return false;
            }
        });
        webView.loadUrl(url);
    }
    private Handler mHandler;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key finishes with the same CONFIRM_ID 0 and result code 0 as the back button,
        // and returns true so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("CONFIRM_ID",0);
            setResult(0,intent);

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent =this.getIntent();
        // Any of these extras may be missing; a null title shows as empty, a null menu label hides
        // the menu, and a null URL is passed on to loadLocalHtml.
        String urlstr =  intent.getStringExtra("URL_STR");
        String title = intent.getStringExtra("TITTLE_STR");
        String menustr = intent.getStringExtra("MENU_STR");
        String gobackstr = intent.getStringExtra("GOBACK_STR");

        ScreenUtils.setFullScreen(this, false);
        setContentView(R.layout.show_content_layout);
        ButterKnife.bind(this);

        mToolBar.setBackgroundColor(getResources().getColor(R.color.toolbar));

        ViewGroup.LayoutParams mLayoutParams = mToolBar.getLayoutParams();
        mLayoutParams.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().
                getDimension(R.dimen.toolbar_hei);

        mToolBar.setLayoutParams(mLayoutParams);

        // Without GOBACK_STR the button shows the chevron icon; with it, the button becomes a
        // transparent text label sized to its content.
        if(gobackstr == null){
            mBtnGoback.setBackgroundResource( R.drawable.ic_chevron_left_black);
        }else{
            mBtnGoback.setText(gobackstr);
            mBtnGoback.setTextSize(20);
            mBtnGoback.setBackgroundColor(Color.TRANSPARENT);
            mLayoutParams = mBtnGoback.getLayoutParams();
            mLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mBtnGoback.setLayoutParams(mLayoutParams);
        }
        mBtnGoback.setOnClickListener(this);

        mBtnMenu = (Button)findViewById(R.id.menu);
        mBtnMenu.setText(menustr);
        mBtnMenu.setTextColor(getResources().getColor(R.color.green));
        mBtnMenu.setBackgroundColor(Color.TRANSPARENT);
        mBtnMenu.setTextSize(20);
        mBtnMenu.setOnClickListener(this);
        mLayoutParams = mBtnMenu.getLayoutParams();
        mLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        mBtnMenu.setLayoutParams(mLayoutParams);
        // GONE takes the menu button out of the layout when no MENU_STR was given, so its listener
        // cannot fire.
        if(menustr == null){
            mBtnMenu.setVisibility(View.GONE);
        }

        mTxtViewTitle.setText(title);

        mWebView = (WebView) findViewById(R.id.webview_content);
        this.loadLocalHtml(mWebView,urlstr);
        mWebView.setVisibility(View.VISIBLE);
    }
    @Override
    public void onClick(View view) {
        Log.d(TAG,"mcmdstep_S_0_ ");
        Intent intent = new Intent();
        // Menu clicks keep -1, which becomes both the CONFIRM_ID extra and the result code; clicks
        // from any other view return without finishing.
        int confirm_id = -1;
        int id = view.getId();
        switch (id) {
            case R.id.goback:
                confirm_id = 0;
                break;
            case R.id.menu:
              break;
            default:
                return;
        }
        intent.putExtra("CONFIRM_ID",confirm_id);
        setResult(confirm_id,intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy and the field cleared so nothing uses it
        // afterwards.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
