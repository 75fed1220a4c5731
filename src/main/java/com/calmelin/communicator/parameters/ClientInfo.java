package com.calmelin.communicator.parameters;

/** This phone as a client: the id it sends, its local and WAN (as the server sees it) addresses and link state. */
public class ClientInfo {
    public int clientId;
    public int localIp;
    public short localPort;
    public int wanIp;
    public short wanPort;
    public byte linkState;
    public boolean enabled;
}
