/*
 * Pairs an int IPv4 address with a short port number.
 */
package com.calmelin.net.udp;

public class Endpoint {
    public int ip;
    public short port;

    public Endpoint(int ip, short port)
    {
        this.ip = ip;
        this.port = port;
    }
}
