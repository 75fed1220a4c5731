/*
 * Wraps the native UdpSendReceive calls as a UDP endpoint with one receive thread and one send
 * thread. start binds a port through bindPort, then creates the receive thread and a single-thread
 * executor and sets running. send queues each packet on that executor, and the receive loop passes
 * each ReceiveData result to the listener until stop clears running. start must have succeeded
 * before send is called, because the executor only exists between start and stop.
 */
package com.calmelin.net.udp;

import android.util.Log;

import com.calmelin.net.Config;
import com.calmelin.ndk.UdpSendReceive;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpSocket {
    private Packet packet;
    private Thread receiveThread = null;
    /**
     * Volatile so that the receive and send threads see stop's write without locking.
     */
    private volatile boolean running = false;
    private static final boolean debug = Config.debug;
    public short port = 0;

    private ReceiveListener listener;
    private ExecutorService executor;

    private Runnable receiveLoop = new Runnable() {
        public void run() {
            if (debug) Log.d("AsyncUdpSocketJni", "mRxRunnable:" + running);
            // These arrays are reused on every pass, so the listener gets the same data array each
            // time and must copy anything it keeps before returning.
            byte[] data = new byte[1460];
            int[] size = new int[1];
            byte[] addr = new byte [4];
            int[] port = new int[1];
            int result = 0;
            String remoteAddr = "";

            while (running) {
                try {
                    // The return value is passed on as the size; the size array is never read
                    // back.
                    result = UdpSendReceive.ReceiveData(data, size, addr, port);
                    remoteAddr = ipToString(addr);
                    if (debug) Log.d("AsyncUdpSocketJni", "Receive from:" + remoteAddr + ",port:" + port[0] + ",size:" + result);
                    if (listener != null)
                        listener.onReceive(data, result, remoteAddr, port[0]);
                } catch (Exception e)
                {
                    if (debug) if (debug) Log.d("AsyncUdpSocketJni", "socket error");
                    e.printStackTrace();
                }
            }
        }
    };

    public UdpSocket(ReceiveListener listener) {
        this.listener = listener;
    }

    public static String ipToString(final byte[] ip) {
        StringBuffer stringBuffer = new StringBuffer();
        if (ip.length != 4 && ip.length != 6) {
            return "127.0.0.0";
        }
        stringBuffer.append(0xFF&ip[0]);
        for (int i = 1; i < ip.length;i++){
            stringBuffer.append(".");
            stringBuffer.append(0xFF&ip[i]);
        }
        return stringBuffer.toString();
    }

    public void send(final Packet packet) {
        if (packet == null) {
            if (debug) Log.d("AsyncUdpSocketJni", "send data eror!");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int result;
                // The shared field is written only by the executor's single thread, so queued
                // packets are handled one at a time in send order.
                UdpSocket.this.packet = packet;
                if (running)
                {
                    // Bytes 19 and 20 are combined low byte first into the value logged as sn, and
                    // byte 18 is logged as cmd, so packet.data must hold at least 21 bytes.
                    int SN = 0xFF&UdpSocket.this.packet.data[19];
                    SN = (short) (SN | (0xFF&UdpSocket.this.packet.data[20])<<8);
                    Log.d("AsyncUdpSocketJni", "send IP:" + UdpSocket.this.packet.address + ",port:" + UdpSocket.this.packet.port + ", cmd:0x" + Integer.toHexString(0xFF & UdpSocket.this.packet.data[18]) + " ,sn:" + SN);
                    result = UdpSendReceive.SendData(UdpSocket.this.packet.data, UdpSocket.this.packet.length, UdpSocket.this.packet.address.getHostAddress(), UdpSocket.this.packet.port);
                    if (result < 0) {
                        if (debug) Log.e("AsyncUdpSocketJni", "UDP send failed:" + result);
                    }
                }
            }
        });
    }

    public boolean bindPort() {
        // A port left at 0 gets a random start from 6000 to 6199, and each failed UdpInit moves to
        // the next port for up to 10 tries, so a start of 6100 tries 6100 through 6109; the port
        // that worked stays in the field for later starts.
        if (port == 0) port = (short)(Math.random() * 200.0 + 6000.0);
        int ret = 0;
        for (int i = 0; i < 10; i++)
        {
            ret = UdpSendReceive.UdpInit(port);
            if (ret < 0)
            {
                port++;
            } else {
                if (debug) Log.d("AsyncUdpSocketJni", "port:" + port);
                break;
            }
        }
        if (ret >= 0)
            return true;
        return false;
    }

    public boolean start() {
        if (bindPort()) {
            if (debug) Log.d("AsyncUdpSocketJni", "create SocketConnect");
            receiveThread = new Thread(receiveLoop);
            executor = Executors.newSingleThreadExecutor();
            // running is set before the thread starts, so the loop's first check sees true.
            running = true;
            receiveThread.start();
        }
        return running;
    }

    public boolean stop() {
        // Clearing running first lets the loop exit once its current ReceiveData call returns;
        // shutdownNow drops sends that have not run yet, and the null executor means send must
        // wait until start runs again.
        running = false;
        UdpSendReceive.UdpDeInit();
        if (receiveThread != null) {
            if (debug) Log.d("AsyncUdpSocketJni", "thread close");
            receiveThread.interrupt();
            receiveThread = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        return true;
    }
}
