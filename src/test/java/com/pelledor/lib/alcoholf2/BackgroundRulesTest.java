/*
 * Tests the rules beneath the background jobs: the update check's version and time window, the
 * ten-line limit of a resend round, deletion only after a verified upload, and the operator list's
 * handling of seven operators. Apart from the update check and the resend round, which run from a
 * launched screen, the tests call httpconnect directly on the KioskTest app.
 */
package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import standin.Phone;
import standin.StandIns;

/** The rules the background jobs rest on. */
public class BackgroundRulesTest extends KioskTest {
    /**
     * True while any live thread is a MainActivity.update, so a wait can tell that a check has
     * ended.
     */
    private static boolean updateCheckRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MainActivity.update && thread.isAlive())
                return true;
        return false;
    }

    /**
     * Nothing downloaded: no .apk on the card and no updatainfo_Ota.txt.
     */
    private boolean noApk() {
        String[] names = card.list((dir, name) -> name.endsWith(".apk"));
        return names.length == 0 && !new File(card, "updatainfo_Ota.txt").exists();
    }

    /** Runs the update check once; it must have asked the OTA service. */
    private static void checkForUpdate(MainActivity screen) {
        // Counting before and after right away means ckver_New must send its request before
        // returning.
        int asked = StandIns.ota.received("/GetLastFileInfo/").size();
        screen.ckver_New();
        assertEquals(asked + 1, StandIns.ota.received("/GetLastFileInfo/").size());
    }

    /** Only a newer version due within 3 days (or overdue) is downloaded. */
    @Test
    public void updateWindowAndVersionCompare() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        // Same version as the app, so the start-up check downloads nothing.
        StandIns.ota.fileVersion = "0.47";
        StandIns.ota.updateTimestamp = now;
        StandIns.ota.file = "apk".getBytes("UTF-8");
        MainActivity screen = Phone.launch().get();
        waitFor("start-up update check", 20, () -> !StandIns.ota.received("/GetLastFileInfo/").isEmpty() && !updateCheckRunning());
        assertTrue("equal version", noApk());
        // once checked, the 30 s network round starts no further check
        int asked = StandIns.ota.received("/GetLastFileInfo/").size();
        // Advances the main looper past one 30-second network round.
        Phone.run(Duration.ofSeconds(31));
        waitFor("update check to end", 10, () -> !updateCheckRunning());
        assertEquals(asked, StandIns.ota.received("/GetLastFileInfo/").size());

        StandIns.ota.fileVersion = "0.46";
        checkForUpdate(screen);
        assertTrue("older version", noApk());

        StandIns.ota.fileVersion = "0.48";
        // Four days out lies beyond the 3-day window: no download, not even a GetFile request.
        StandIns.ota.updateTimestamp = now + 4 * 24 * 3600;
        checkForUpdate(screen);
        assertTrue("newer version due in 4 days", noApk());
        assertTrue(StandIns.ota.received("/GetFile/").isEmpty());

        // Two days out is within the window, so the file is fetched and the flag, timestamp and
        // version are recorded.
        StandIns.ota.updateTimestamp = now + 2 * 24 * 3600;
        checkForUpdate(screen);
        assertEquals("apk", read("alcohol_0.48.apk"));
        assertEquals("true," + (now + 2 * 24 * 3600) + ",0.48", read("updatainfo_Ota.txt"));
    }

    /** As the temp.txt resend: ten lines a round; what is left is renamed to the copy file for the next round. */
    @Test
    public void tenResendsARoundAndTheRestRenamed() throws Exception {
        // Ten lines for photos that do not exist fill the first round; the two lines in rest are
        // left for the second.
        StringBuilder queue = new StringBuilder();
        for (int i = 1; i <= 10; i++)
            queue.append("OP1;20240105;gone").append(i).append(".jpg\r\n");
        String rest = "OP1;20240105;P11.jpg\r\nOP1;20240105;gone12.jpg\r\n";
        write("alcohol_pic.txt", queue + rest);
        write("pic/P11.jpg", "photo 11");
        Phone.launch();
        File uploaded = new File(StandIns.FTP_HOME, "Alcohol/OP1/20240105/P11.jpg");
        waitFor("second round", 20, uploaded::exists);
        // After the first round the leftover lines sit in the copy file and alcohol_pic.txt is
        // empty.
        assertEquals(rest, read("alcohol_pic_Copy.txt"));
        assertEquals("", read("alcohol_pic.txt"));
        // The line for the missing gone12.jpg is used up as well, so the copy file empties.
        waitFor("queue done", 25, () -> fileSays("alcohol_pic_Copy.txt", String::isEmpty));
        assertFalse(new File(card, "pic/P11.jpg").exists());
    }

    /** A file is deleted only when the server's listing shows it with the same size. */
    @Test
    public void filesStayUnlessTheUploadIsVerified() throws Exception {
        httpconnect http = new httpconnect(app);
        app.setOperatorCode("OP1");
        app.setDevice_ID(Phone.IMEI);
        // On the server a folder holds each name: the upload fails and the listing shows another size.
        new File(StandIns.FTP_HOME, "Alcohol/OP1/20240106/P.jpg").mkdirs();
        Date now = new Date();
        String zip = Phone.IMEI + "_alcohol_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".zip";
        new File(StandIns.FTP_HOME, "Alcohol/LOG/" + Phone.IMEI + "/" + new SimpleDateFormat("yyyyMM").format(now) + "/" + zip).mkdirs();
        File photo = new File(card, "pic/P.jpg");
        write("pic/P.jpg", "photo");

        // The failed upload keeps the photo and lists it for the resend.
        http.connectftppic("OP1", "20240106", photo);
        assertTrue(photo.exists());
        assertEquals("OP1;20240106;P.jpg\r\n", read("alcohol_pic.txt"));

        // The resend variant also returns false and leaves the photo.
        assertFalse(http.connectftppicresend("OP1", "20240106", photo));
        assertTrue(photo.exists());

        write("log/2024-01-01.txt", "old log");
        // The failed log upload keeps the old log and leaves no zip on the card.
        http.zipfile();
        assertTrue(new File(card, "log/2024-01-01.txt").exists());
        assertFalse(new File(card, zip).exists());
    }

    /** With seven or more operators the last one is repeated at the end of the list. */
    @Test
    public void sevenOperatorsRepeatTheLast() throws Exception {
        httpconnect http = new httpconnect(app);
        // Six operators give exactly six entries; adding a seventh gives eight, with OP7 twice,
        // while the station list holds seven.
        for (int i = 1; i <= 6; i++)
            StandIns.web.stations.add(Map.of("id", "" + i, "OperatorCode", "OP" + i, "station_name", "S" + i, "LINE_category", "L" + i));
        assertTrue(http.getstationlist());
        assertEquals(Arrays.asList("OP1", "OP2", "OP3", "OP4", "OP5", "OP6"), app.getOperatorlist());
        StandIns.web.stations.add(Map.of("id", "7", "OperatorCode", "OP7", "station_name", "S7", "LINE_category", "L7"));
        assertTrue(http.getstationlist());
        assertEquals(Arrays.asList("OP1", "OP2", "OP3", "OP4", "OP5", "OP6", "OP7", "OP7"), app.getOperatorlist());
        assertEquals(7, app.getStationlist().size());
    }
}
