package com.calmelin.communicator.parameters;

/**
 * Link state of one gateway, kept at the same index as CommHelper.gateways: the route (linkState
 * 2 LAN, 3 P2P, 4 relay through the server), its LAN/WAN/server addresses, licence code and the
 * P2P attempt counters.
 */
public class GatewayState {
    public boolean licValid;
    public boolean responded;
    public boolean online;
    public boolean lastOnline;
    public boolean locked;
    public boolean synced;
    public boolean reloadNvData;
    public int retryCount;
    public byte linkState;
    public byte tryType;
    public byte p2pState;
    public int p2pReload;
    public int p2pTimeout;
    public int p2pRetry;
    public byte permission;
    public byte state;
    public int lanIp;
    public short lanPort;
    public int wanIp;
    public short wanPort;
    public int serverIp;
    public short serverPort;
    public short licCode;
    public short pwId;
}
