/*
 * Plain holder of two single-byte fields and a 16-byte token array.
 */
package com.calmelin.communicator.packet;

public class KeyBlock
{
    public byte major = 0;
    public byte minor = 0;
    public byte[] token = new byte[16];
}
