/*
 * Callbacks for a network switch and for a weak signal.
 */
package com.calmelin.sysutils;

/**
 * 功能：网络状态监听器
 */
public interface NetworkEventListener {
    void HandleSwitchNetwork();
    void HandleWeakSignal();
}
