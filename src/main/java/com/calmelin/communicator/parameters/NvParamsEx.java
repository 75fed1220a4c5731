package com.calmelin.communicator.parameters;

/** A gateway reached directly: the server id it belongs to, its id and lic code, and its socket address. */
public class NvParamsEx {
    public int svrId;
    public int gwId;
    public short licCode;
    public int ip;
    public short port;

    public NvParamsEx(int svrId, int gwId, short licCode, int ip, short port) {
        this.svrId = svrId;
        this.gwId = gwId;
        this.licCode = licCode;
        this.ip = ip;
        this.port = port;
    }
}
