/*
 * Inflates content_fragment into a RelativeLayout for MainActivity and otherwise only logs its
 * lifecycle steps when DEBUG is true; setBackground, bindViewToPage and UpdateRotateOrientation
 * take no action.
 */
package com.calmelin.remotecontrol;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmelin.remotecontrol.theme.ThemeManager;
import com.quanma.smarthome.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class ContentFragment extends Fragment {
    private final String TAG = "ContentFragment";
    /**
     * Gates every Log.d call in the lifecycle methods.
     */
    private final boolean DEBUG =  true;
    /**
     * Root of the inflated layout; the cast requires content_fragment to have a RelativeLayout
     * root, else ClassCastException.
     */
    private RelativeLayout mParentViewGroup;
    private MainActivity mCtrlActivity;
    private ThemeManager mThemeManager;
    private boolean isBindView =false;

    public void setBackground(Drawable background, int screenState, int loadingState) {
    }

    public void bindViewToPage(int index, int cameraNO, int visualCameras) {
    }

    public void UpdateRotateOrientation(int currentodrientation) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG)
            Log.d(TAG, "onCreate");
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mCtrlActivity = (MainActivity) getActivity();
        // The ThemeManager is fetched for the host activity once per creation.
        mThemeManager = ThemeManager.getInstance(mCtrlActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (DEBUG)
            Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mParentViewGroup = (RelativeLayout) inflater.inflate(R.layout.content_fragment, container, false);
        return mParentViewGroup;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG)
            Log.d(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG)
            Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG)
            Log.d(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG)
            Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG)
            Log.d(TAG, "onStop");
    }
}
