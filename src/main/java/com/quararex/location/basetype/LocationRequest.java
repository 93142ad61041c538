package com.quararex.location.basetype;

import java.util.List;

/**
 * 一次定位请求所用的设备数据
 */
public class LocationRequest {

    /** 当前服务基站，没有时为 null */
    public NeighborCell cell;
    public List<NeighborCell> neighborCells;
    /** 按信号强度从强到弱排列，只有前五个会被上传 */
    public List<WifiInfo> wifiList;
    /** 为 true 时不上传 lat、lng、acc */
    public boolean noGps = true;
    public String lat;
    public String lng;
    public String acc;
}
