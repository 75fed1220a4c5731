package com.calmelin.communicator.packet;

/** One step of a scene: set device nvId of gateway gwId to value; 14 bytes in a CmdSender. */
public class McmdStep {
    public int gwId;
    public short nvId;
    public long value;

    public void copy(McmdStep o) {
        gwId = o.gwId;
        nvId = o.nvId;
        value = o.value;
    }
}
