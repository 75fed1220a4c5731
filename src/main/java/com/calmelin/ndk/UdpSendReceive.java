package com.calmelin.ndk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The app's one UDP socket: bound by UdpInit, used by SendData and ReceiveData, closed by UdpDeInit. */
public class UdpSendReceive {
    private static DatagramSocket socket;

    /** Binds the socket to the port; returns the port, or -1 when it is taken. */
    public static synchronized int UdpInit(short port) {
        UdpDeInit();
        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(0xFFFF & port));
            socket = s;
            return 0xFFFF & port;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized void UdpDeInit() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** Sends the first len bytes of data to ip:port; returns the count sent, or -1. */
    public static int SendData(byte[] data, int len, String ip, short port) {
        DatagramSocket s = socket;
        if (s == null) return -1;
        try {
            s.send(new DatagramPacket(data, len, InetAddress.getByName(ip), 0xFFFF & port));
            return len;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Waits for one datagram into data; size[0], addr (first octet first) and port[0] describe it. Returns its size, or -1. */
    public static int ReceiveData(byte[] data, int[] size, byte[] addr, int[] port) {
        DatagramSocket s = socket;
        if (s == null) {
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return -1;
        }
        try {
            DatagramPacket p = new DatagramPacket(data, data.length);
            s.receive(p);
            byte[] a = p.getAddress().getAddress();
            System.arraycopy(a, 0, addr, 0, Math.min(a.length, addr.length));
            port[0] = p.getPort();
            size[0] = p.getLength();
            return p.getLength();
        } catch (Exception e) {
            return -1;
        }
    }
}
