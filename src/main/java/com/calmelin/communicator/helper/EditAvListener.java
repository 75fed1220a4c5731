/*
 * Single-method callback that receives a packet id and a status byte.
 */
package com.calmelin.communicator.helper;

public interface EditAvListener {
	void HandleEditAvResult (short mPacketID, byte bStatus);
}
