package com.calmelin.communicator.parameters;

/**
 * Header fields and destination of one request: sourceId, targetIp/targetPort (the gateway's WAN
 * address when the server relays, else 0), gwId (destination node), userId, licCode (session or
 * gateway code), cp (0 request, 1 response) and the socket address the datagram goes to.
 */
public class CommandParams {
    public int sourceId;
    public int targetIp;
    public short targetPort;
    public int gwId;
    public int userId;
    public short licCode;
    public byte cp;
    public int socketIp;
    public short socketPort;
}
