package com.calmelin.communicator.parameters;

/** The shown state of device nvId of gateway gwId (gwId 0 with a scene id for scenes). */
public class McmdItem {
    public int gwId;
    public short nvId;
    public McmdInfo info;

    public McmdItem(int gwId, short nvId, McmdInfo info) {
        this.gwId = gwId;
        this.nvId = nvId;
        this.info = info;
    }
}
