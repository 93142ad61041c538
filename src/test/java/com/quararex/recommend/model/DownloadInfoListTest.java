/*
 * Checks DownloadInfoList, the in-memory download queue: adding skips null, replaces an entry
 * whose app key matches ignoring case, and keeps the newest distinct entries at the front. It also
 * tallies failed, wifi-waiting and running statuses, finds an entry by key, url, local path or
 * package name ignoring case, and deletes by key.
 */
package com.quararex.recommend.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DownloadInfoListTest {

    private static DownloadInfo info(String key, int status) {
        DownloadInfo info = new DownloadInfo();
        info.strAppKey = key;
        info.strFileUrl = "http://host/" + key + ".apk";
        info.strLocalPath = "/sdcard/" + key + ".apk";
        info.strPkgName = "pkg." + key;
        info.nStatus = status;
        return info;
    }

    @Test
    public void countsEachStatusAndKeepsNewestFirst() {
        DownloadInfoList list = new DownloadInfoList();
        list.addDownloadInfo(info("a", DownloadInfo.DOWNLOAD_STATUS_FAILED));
        list.addDownloadInfo(info("b", DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI));
        list.addDownloadInfo(info("c", DownloadInfo.DOWNLOAD_STATUS_RUNNING));
        list.addDownloadInfo(info("d", DownloadInfo.DOWNLOAD_STATUS_CANCEL));
        // Upper-case "A" matches the existing "a" key, so the queue stays at four entries: d, c,
        // b, then A in a's old slot.
        DownloadInfo again = info("A", DownloadInfo.DOWNLOAD_STATUS_RUNNING);
        list.addDownloadInfo(again);
        list.addDownloadInfo(null);

        assertEquals(4, list.getSize());
        assertSame(again, list.getDownloadInfo("a")); // a known key takes the new entry in its place
        // Zero, because the only failed entry was a, and the running A replaced it; running then
        // counts c and A.
        assertEquals(0, list.getFailedSize());
        assertEquals(1, list.getWiFiDownloadSize());
        assertEquals(2, list.getRunningSize());
        // d is first as the newest distinct key; A did not move to the front when it replaced a.
        assertEquals("d", list.getAt(0).strAppKey);
    }

    @Test
    public void looksUpByKeyUrlPathAndPackageIgnoringCase() {
        DownloadInfoList list = new DownloadInfoList();
        DownloadInfo a = info("a", DownloadInfo.DOWNLOAD_STATUS_FAILED);
        list.addDownloadInfo(a);

        assertSame(a, list.getDownloadInfo("A"));
        assertSame(a, list.getDownloadInfoByUrl("HTTP://HOST/A.APK"));
        assertSame(a, list.getDownloadInfoByPath("/sdcard/a.apk"));
        assertSame(a, list.getDownloadInfoByPkgName("PKG.A"));
        assertNull(list.getDownloadInfo(null));
        assertNull(list.getDownloadInfo("b"));

        list.deleteDownloadInfo("a");
        assertEquals(0, list.getSize());
    }
}
