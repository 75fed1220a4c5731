/*
 * Callback that UdpSocket's receive loop calls with each ReceiveData result and its sender.
 */
package com.calmelin.net.udp;

public interface ReceiveListener {
    void onReceive(byte[] data, int size, String ip, int port);
}
