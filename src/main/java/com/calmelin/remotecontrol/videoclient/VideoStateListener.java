/*
 * Callbacks reporting a camera's online and connection state, or a failed camera index.
 */
package com.calmelin.remotecontrol.videoclient;

public interface VideoStateListener {
	void UpdateVideState(String mYs7DevId, boolean onLine, boolean bIsConect, String sDevName);
	void HandleCamFailed(byte camIdx);
}
