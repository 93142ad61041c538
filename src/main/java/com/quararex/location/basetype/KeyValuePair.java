/*
 * Immutable pair implementing HttpClient's NameValuePair, so request parameters fit APIs taking
 * that interface. Null names or values are stored as given.
 */
package com.quararex.location.basetype;

import org.apache.http.NameValuePair;

/**
 * 请求参数的名称/值对
 */
public class KeyValuePair implements NameValuePair {

    private final String name;
    private final String value;

    public KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
