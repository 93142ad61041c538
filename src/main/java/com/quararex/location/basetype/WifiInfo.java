package com.quararex.location.basetype;

/**
 * 扫描到的一个 Wi-Fi 热点
 */
public class WifiInfo {

    public String mac;
    public String ssid;
    /** 信号强度，dBm */
    public String signalStrength;
}
