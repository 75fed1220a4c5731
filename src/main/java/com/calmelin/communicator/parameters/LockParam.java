package com.calmelin.communicator.parameters;

/** A lock operation waiting for the lock's random number: its type (0x10 open, 0x17 password), the lock and 3 data bytes. */
public class LockParam {
    public byte dataType;
    public int gwId;
    public short nvId;
    public byte[] data = new byte[3];
}
