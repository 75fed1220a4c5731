/*
 * Callbacks for lock, unlock, boot completion and shutdown events.
 */
package com.calmelin.sysutils;

/**
 * 功能：系统事件监听器
 */
public interface SystemEventListener {
    void HandleLockScreen();
    void HandleUnlockScreen();
    void HandleBootCompleted();
    void HandleShutDown();
}
