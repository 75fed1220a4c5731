package com.calmelin.communicator.parameters;

/** A direct link to a gateway: source id, gateway id, its lic code and socket address. */
public class GwLinkInfo {
    public int accountId;
    public int gwId;
    public short sessionId;
    public int ip;
    public short port;
}
