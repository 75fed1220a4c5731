package com.calmelin.communicator.parameters;

/** What the add-device screen gathered for a new device, from which CommHelper.buildNvCp builds its NvControlPoint. */
public class NvCpBaseInfo {
    public int gwId;
    public short nvId;
    public short nvType;
    public byte nvPp;
    public short subType;
    public long flags;
    public byte pollMode;
    public byte[] name = new byte[20];
    public byte[] desc = new byte[20];
    public byte[] area = new byte[20];
}
