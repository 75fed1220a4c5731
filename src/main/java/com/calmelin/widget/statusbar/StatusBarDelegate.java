package com.calmelin.widget.statusbar;

/**
 * Receives menu button clicks from StatusBarView.
 */
public interface StatusBarDelegate {
    // called when the menu button is clicked
    void onMenuClick();
}
