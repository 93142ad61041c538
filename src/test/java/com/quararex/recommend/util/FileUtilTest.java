package com.quararex.recommend.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilTest {

    @Test
    public void formatsKilobytesBelowOneMegabyteAndMegabytesFromIt() {
        assertEquals("512KB", FileUtil.formatSize(512 * 1024));
        assertEquals("1023KB", FileUtil.formatSize(1023 * 1024));
        assertEquals("1.0MB", FileUtil.formatSize(1024 * 1024));
        assertEquals("2.5MB", FileUtil.formatSize(5 * 512 * 1024));
    }
}
