/*
 * Holds one process-wide, mutable set of state: screen configuration, display settings, device
 * status bytes and references to two activities, all as public fields that callers read and write
 * directly. The single instance is created on the first getInstance call and reused afterwards.
 * The three nested groups are inner classes, so each is created with, and tied to, that instance.
 */
package com.calmelin.remotecontrol;

/**
 * 全局应用状态管理类
 */
public class AppState
{
    /**
     * Null until the first getInstance call; every later call returns this same object.
     */
    private static AppState instance;
    
    // ============ 屏幕配置状态 ============
    public ScreenConfig screenConfig = new ScreenConfig();
    
    // ============ 显示配置状态 ============
    public DisplaySettings displaySettings = new DisplaySettings();
    
    // ============ 设备信息状态 ============
    public DeviceStatus deviceStatus = new DeviceStatus();
    
    // ============ Activity 实例 ============
    public MainActivity mainActivity;
    public AvExtActivity avExtActivity;
    
    /**
     * 屏幕配置类
     */
    public class ScreenConfig
    {
        /**
         * Defaults of 320 by 480 match the default width and height in DisplaySettings.
         */
        public int width = 320;
        public int height = 480;
        public float scale = 1.0f;
        public int rotation = 0;
        public boolean showStatusBar = false;
        public boolean landscape = false;
    }
    
    /**
     * 显示配置类
     */
    public class DisplaySettings
    {
        public boolean enabled = false;
        public int offsetX = 0;
        public int offsetY = 0;
        public int width = 320;
        public int height = 480;
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        public float zoomX = 1.0f;
        public float zoomY = 1.0f;
        public boolean fullScreen = false;
        public byte colorMode = 1;
        public int mode = 0;
        public byte qualityMode = 0;
        public int frameCount = 0;
        public byte protocolVersion = 1;
        public byte connectionFlag = 0;
        public byte retryFlag = 0;
        public String serverAddress = "127.0.0.1";
        public int serverPort = 0;
    }
    
    /**
     * 设备状态类
     */
    public class DeviceStatus
    {
        public byte stateFlag = 0;
        public byte modeFlag = 0;
        public byte typeFlag = 0;
        /**
         * Fixed-length buffers of 13, 13 and 6 bytes, allocated once when the instance is built.
         */
        public byte[] firstBlock = new byte[13];
        public byte[] secondBlock = new byte[13];
        public byte[] addressBytes = new byte[6];
    }
    
    /**
     * 获取单例实例
     */
    public static AppState getInstance()
    {
        // The check runs on each call, so the object is built only when first requested.
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
}
