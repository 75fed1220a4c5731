package com.calmelin.communicator.packet;

/** One entry of a NvData reply or report: device nvId, its error byte and its value. */
public class NvValue {
    public short nvId;
    public byte dataError;
    public long value;
}
