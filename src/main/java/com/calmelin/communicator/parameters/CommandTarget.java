package com.calmelin.communicator.parameters;

/** Where a target command goes: source id, destination node, code, and the socket address. */
public class CommandTarget {
    public int cpId;
    public int nodeId;
    public short channel;
    public int address;
    public short port;
}
