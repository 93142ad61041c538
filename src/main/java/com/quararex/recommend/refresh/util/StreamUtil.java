package com.quararex.recommend.refresh.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Reads in to its end and decodes the bytes with charset (UTF-8 when null or blank). The
     * stream is left open for the caller to close.
     */
    public static String readString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString(charset == null || charset.trim().length() == 0 ? "UTF-8" : charset);
    }
}
