package com.quararex.recommend.model;

/**
 * One row of r_appkeyvalue: a value stored by the HTML5 page (AppSDK.setData/getData) under a
 * key, with an absolute expiry time in milliseconds.
 */
public class KeyValue
{
	public String key;
	public String value;
	/** Expiry, ms since the epoch. Unset (setData with time "0") means never expires. */
	public long expire = Long.MAX_VALUE;
}
