/*
 * Static helpers that read the device's network state through ConnectivityManager, WifiManager and
 * NetworkInterface, and convert IPv4 addresses between dotted strings, ints and bytes. The int
 * form keeps the first octet in the lowest byte, the same order getLocalIp's Wi-Fi path reads from
 * WifiInfo. ipToInt, intToIp, getLocalAddress and intToInetAddress all depend on that order.
 * getNetworkType's code chooses how getLocalIp looks up the address, and getMacBytes parses the
 * text from getMacAddress2 into six bytes.
 */
package com.calmelin.net.udp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {
    /**
     * Returns 0 when there is no active network, when it is not connected, or when its type name
     * is not MOBILE, WIFI or ETHERNET; those three names give 1, 2 and 3.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert CM != null;
        NetworkInfo networkInfo = CM.getActiveNetworkInfo();
        if (networkInfo != null) {
            // This log is written whatever Config.debug is set to.
            Log.d("GetNetworkType2", "TypeName:" + networkInfo.getTypeName() + ",SubtypeName:" + networkInfo.getSubtypeName() + ",Type:" + networkInfo.getType() + ",isAvailable:" + networkInfo.isAvailable() + ",isConnected:" +
                    networkInfo.isConnected()+",ExtraInfo:"+networkInfo.getExtraInfo() + ",state:" + networkInfo.getState() + ",reason:" + networkInfo.getReason());
        }
        int netType = 0;
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getTypeName().equals("MOBILE")) {
                netType = 1;
            } else if (networkInfo.getTypeName().equals("WIFI")) {
                netType = 2;
            } else if (networkInfo.getTypeName().equals("ETHERNET")) {
                netType = 3;
            }
        }
        return netType;
    }

    public static int ipToInt(String ipAddress) {
        int ret = 0;
        if (ipAddress == null)
            return ret;
        String[] strs = ipAddress.split("\\.");
        if (strs.length != 4)
            return 0;
        try {
            byte[] result = new byte[4];
            for (byte i = 0;i < 4;i++)
            {
                // Each part is masked to 8 bits, so "300" becomes 44; a part that is not a number
                // throws before the second loop runs, leaving ret at 0.
                result[i] = (byte)(Integer.parseInt(strs[i]) & 0xFF);
            }
            for (byte i = 0;i < 4;i++)
            {
                ret |= ((result[i]&0xFF) << (i*8));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static String intToIp(int intip) {
        byte[] result = new byte[4];
        for (byte i = 0;i < 4;i++)
            result[i] = (byte)((intip >> (i*8))&0xFF);

        return "" + (0xFF&result[0]) + "." + (0xFF&result[1]) + "." + (0xFF&result[2]) + "." + (0xFF&result[3]);
    }

    public static String getLocalIp(Context context, int connecttype)
    {
        if (connecttype == 2)
        {
            if (context != null)
            {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert wifiManager != null;
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                // The low byte is printed first, the same order that ipToInt packs.
                return (ipAddress & 0xFF) + "." +
                        ((ipAddress >> 8) & 0xFF) + "." +
                        ((ipAddress >> 16) & 0xFF) + "." +
                        ( ipAddress >> 24 & 0xFF) ;
            }
        } else if (connecttype != 0) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // The first address in interface enumeration order wins if it is not
                        // loopback, has no colon (which excludes IPv6 text) and is not 10.0.2.15.
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().indexOf(":")==-1 && !inetAddress.getHostAddress().equals("10.0.2.15")) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "127.0.0.1";
    }

    /**
     * The phone's address as a gateway lic-code request carries it: the IPv4 address, first octet
     * first, then two zero port bytes.
     */
    public static byte[] getLocalAddress(Context context) {
        byte[] addr = new byte[6];
        int ip = ipToInt(getLocalIp(context, getNetworkType(context)));
        for (int i = 0; i < 4; i++)
            addr[i] = (byte) (ip >> (i * 8));
        return addr;
    }

    /**
     * Reads the SSID's raw bytes from ScanResult's wifiSsid field by reflection and decodes them
     * as ISO-8859-1, so each byte becomes exactly one char. If no scan result matches within about
     * 100 ms, or the reflection fails, Ssid is returned unchanged. The calling thread blocks while
     * this polls.
     */
    public static String resolveSsid(Context context, String Ssid) {
        String realSsid = Ssid;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;
        wifiManager.startScan();
        long t1 = System.currentTimeMillis();
        boolean foundId = false;
        try {
            do {
                // Sleeping 20 ms before each look at the scan list limits the loop to about five
                // passes within its 100 ms window.
                Thread.sleep(20);
                List<ScanResult> list = wifiManager.getScanResults();
                for (ScanResult scanResult : list) {
                    if (scanResult.SSID == null)
                        continue;
                    if (scanResult.SSID.equals(Ssid)) {
                        Class scanResultClass;
                        Field field;
                        try {
                            scanResultClass = ScanResult.class;
                            field = scanResultClass.getDeclaredField("wifiSsid");
                            field.setAccessible(true);
                            Class wifiSsidClass = field.getType();
                            Object wifiSsid = field.get(scanResult);
                            Method mSSID = wifiSsidClass.getDeclaredMethod("getOctets");
                            byte[] SsidBuf = (byte[])mSSID.invoke(wifiSsid);
                            assert SsidBuf != null;
                            realSsid = new String(SsidBuf, "ISO-8859-1");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // A match ends the search even when the reflection failed, in which case
                        // realSsid is still the input.
                        foundId = true;
                        break;
                    }
                }
            } while (System.currentTimeMillis() - t1 < 100 && !foundId);
        } catch (InterruptedException e) {
            // interrupted: return what has been resolved so far
        }
        return realSsid;
    }

    /**
     * Returns a level from 0 to 99 by scaling the RSSI into 100 levels, or 0 when WifiInfo reports
     * no BSSID.
     */
    public static int getSignalLevel(Context context) {
        int singalLevel = 0;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid =  wifiInfo.getBSSID();
        if (ssid != null)
        {
            int speed = wifiInfo.getLinkSpeed();
            singalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
        }

        return singalLevel;
    }

    /**
     * Uses the same byte order as intToIp, and returns null only if getByAddress throws.
     */
    public static InetAddress intToInetAddress(int ip) {
        byte[] result = new byte[4];
        for (byte i = 0;i < 4;i++)
            result[i] = (byte)((ip >> (i*8))&0xFF);

        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(result);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return inetAddress;
    }

    public static String getBssid(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert CM != null;
        NetworkInfo networkInfo = CM.getActiveNetworkInfo();
        String bssid = null;
        // This checks only that the active network, of any type, is connected; otherwise the
        // result is null.
        if (wifiInfo != null && networkInfo != null && networkInfo.isConnected())
        {
            bssid = wifiInfo.getBSSID();
        }
        return bssid;
    }

    public static String getSsid(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert CM != null;
        NetworkInfo networkInfo = CM.getActiveNetworkInfo();
        String ssid = null;
        if (wifiInfo != null && networkInfo != null && networkInfo.isConnected()) {
            int length = wifiInfo.getSSID().length();
            // Strips one pair of surrounding double quotes, so a name reported as "Home" with
            // quotes becomes Home; a name without them is returned as is.
            if(wifiInfo.getSSID().startsWith("\"") && wifiInfo.getSSID().endsWith("\""))
                ssid = wifiInfo.getSSID().substring(1,length-1);
            else
                ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    // android7.0以后获取手机MAC的方法，通过WifiInfo的getMacAddress方法已经获取不到mac地址了，包括蓝牙的
    public static String getMacAddress2(Context context) {
// 如果是6.0以下，直接通过wifimanager获取
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the address comes from WifiInfo in uppercase, or 02:00:00:00:00:00 when
            // it is empty; every branch ends at that same fallback on an exception or when nothing
            // matches.
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert wifiManager != null;
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String macAddress = wifiInfo.getMacAddress();
                if (!TextUtils.isEmpty(macAddress)) {
                    macAddress = macAddress.toUpperCase(Locale.ENGLISH);
                } else {
                    macAddress = "02:00:00:00:00:00";
                }
                return macAddress;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // This branch covers API 23 only, running cat on the wlan0 sysfs file and returning
            // the first line it prints, trimmed.
            Process process = null;
            LineNumberReader input = null;
            try {
                process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                input = new LineNumberReader(ir);
                String line = "";
                while (line != null) {
                    line = input.readLine();
                    if (line != null) {
                        return line.trim();
                    }
                }
                // Reached only when the command's output has no line at all.
                return "02:00:00:00:00:00";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reader is closed and the process destroyed on every exit from the try,
                // including the early return of a line.
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return "02:00:00:00:00:00";
            }
// 遍历网络接口
            try {
                // From API 24 on, the wlan0 hardware address is formatted as uppercase hex pairs;
                // a wlan0 without a hardware address gives an empty string, and no wlan0 gives the
                // fallback.
                List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : networkInterfaces) {
                    if (nif.getName().toLowerCase().equals("wlan0")) {
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            return "";
                        }
                        StringBuilder macAddress = new StringBuilder();
                        for (byte b : macBytes) {
                            // %02X prints a byte as its unsigned value, so (byte)0xAB gives "AB:"
                            // and the bytes 0x1A, 0x2B build "1A:2B:".
                            macAddress.append(String.format("%02X:", b));
                        }
                        if (!TextUtils.isEmpty(macAddress)) {
                            // Drops the trailing colon left by the last pair.
                            macAddress.deleteCharAt(macAddress.length() - 1);
                        }
                        return macAddress.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Parses getMacAddress2's text into bytes, one per colon-separated group, so
     * "02:00:00:00:00:00" gives {2,0,0,0,0,0}; any bytes past the groups present stay 0.
     */
    public static byte[] getMacBytes(Context context)
    {
        byte[] macBytes = new byte[6];
        String macAddress = NetworkUtils.getMacAddress2(context);
        String[] strings = macAddress.split(":");
        for (byte i = 0;i < strings.length;i++) {
            macBytes[i] = 0;
            for (byte j = 0; j < strings[i].length(); j++) {
                // Each character shifts the byte left by 4 before a hex digit is ORed in, so "1A"
                // builds 0x1 and then 0x1A; a character that is not a hex digit still shifts but
                // adds nothing.
                macBytes[i] <<= 4;
                int mac = strings[i].charAt(j);
                if (mac >= '0' && mac <= '9') {
                    macBytes[i] |= mac - '0';
                } else if (mac >= 'A' && mac <= 'F') {
                    macBytes[i] |= mac - 'A' + 10;
                } else if  (mac >= 'a' && mac <= 'f') {
                    macBytes[i] |= mac - 'a' + 10;
                }
            }
        }
        return macBytes;
    }
}
