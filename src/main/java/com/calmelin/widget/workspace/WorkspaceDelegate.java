/*
 * Callbacks through which the workspace gets a page's icons and passes on page touches and
 * finished page changes.
 */
package com.calmelin.widget.workspace;

import android.view.MotionEvent;
import android.view.View;

import com.calmelin.widget.IconInfo;

import java.util.ArrayList;

public interface WorkspaceDelegate {
    ArrayList<IconInfo> getPageItems(int page, byte direction);

    boolean onPageTouch(View view, MotionEvent event);

    void onPageChanged(int page, byte direction);
}
