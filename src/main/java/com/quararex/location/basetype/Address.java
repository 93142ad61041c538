/*
 * Public fields with Java defaults, 0 for the numbers and null for the address, and no validation.
 */
package com.quararex.location.basetype;

/**
 * 定位结果：坐标、精度（米）和文字地址
 */
public class Address {

    public double mLat;
    public double mLng;
    public float mAcc;
    public String mAddress;
}
