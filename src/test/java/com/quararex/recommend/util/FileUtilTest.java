package com.quararex.recommend.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void formatsKilobytesBelowOneMegabyteAndMegabytesFromIt() {
        assertEquals("512KB", FileUtil.formatSize(512 * 1024));
        assertEquals("1023KB", FileUtil.formatSize(1023 * 1024));
        assertEquals("1.0MB", FileUtil.formatSize(1024 * 1024));
        assertEquals("2.5MB", FileUtil.formatSize(5 * 512 * 1024));
    }

    @Test
    public void appendingFallsBackToTheInternalFileAndKeepsWhatItHolds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.write(context.getFileStreamPath("part.apk").toPath(), "abc".getBytes());
        File notADirectory = File.createTempFile("storage", null); // the external file can't be made

        StringBuffer path = new StringBuffer();
        FileOutputStream out = FileUtil.openOutputStream(context, notADirectory.getPath(), "part.apk", true, path);
        out.write('d');
        out.close();

        assertEquals(context.getFileStreamPath("part.apk").getPath(), path.toString());
        assertEquals("abcd", new String(Files.readAllBytes(new File(path.toString()).toPath())));
    }
}
