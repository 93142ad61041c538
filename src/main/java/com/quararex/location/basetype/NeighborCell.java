package com.quararex.location.basetype;

/**
 * 基站信息。GSM/WCDMA/LTE 使用 lac、cid，CDMA 使用 bid、nid、sid；
 * mcc、mnc 只在当前服务基站上填写。所有值都按请求参数原样保存为字符串。
 */
public class NeighborCell {

    public String mcc;
    public String mnc;
    public String lac;
    public String cid;
    public String bid;
    public String nid;
    public String sid;
    /** 信号强度，dBm */
    public String signalStrength;
}
