/*
 * Receives either a failure signal or a BSSID and host address string.
 */
package com.calmelin.communicator.helper;

public abstract interface EspTouchListener 
{
	void onEspTouchFailed();
	void onEspTouchSuccess(String sBSSidName, String mBInAddr);
}
