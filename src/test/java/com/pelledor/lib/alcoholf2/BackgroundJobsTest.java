/*
 * Tests each background job the login screen starts. Each test launches the screen through Phone
 * against the StandIns web, LINE, OTA and FTP services. It then polls files on the app's storage
 * (card) and the requests those services received. waitFor gives each condition a bound in seconds
 * rather than a fixed sleep, because the jobs run on their own threads and timers. The helpers
 * filter received requests by employee id, so requests from other jobs do not disturb the counts.
 */
package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.HttpStandIn;
import standin.Phone;
import standin.StandIns;

/** The login screen's background jobs, each as the app starts it. */
public class BackgroundJobsTest extends KioskTest {
    /**
     * A server address other than the one the app uses now; temporaryFileIsResent writes it into a
     * queued line.
     */
    private static final String OLD_SERVER = "203.0.113.10";

    /**
     * Maps a path on the FTP server to the local folder its files land in.
     */
    private static File onFtp(String path) {
        return new File(StandIns.FTP_HOME, path);
    }

    /**
     * Matches on the raw body text, so any LINE message mentioning the id counts.
     */
    private static List<HttpStandIn.Request> lineMessagesAbout(String empId) {
        List<HttpStandIn.Request> found = new ArrayList<>();
        for (HttpStandIn.Request request : StandIns.line.received("/api/LINE/Message"))
            if (request.body.contains(empId))
                found.add(request);
        return found;
    }

    /**
     * Keeps the received order, which realtimeQueueIsSentInOrder relies on to check the send
     * order.
     */
    private static List<HttpStandIn.Request> insertsOf(String... empIds) {
        List<HttpStandIn.Request> found = new ArrayList<>();
        for (HttpStandIn.Request request : StandIns.web.received("/MDT_Alcohol.asmx/InsertAlcohol"))
            if (Arrays.asList(empIds).contains(request.params.get("emp_ID")))
                found.add(request);
        return found;
    }

    /** The station list fills station.txt, the lists and the saved station's LINE category; AlcoholBoot once. */
    @Test
    public void stationListAndBootReport() throws Exception {
        // Three stations under two operators; init.txt below picks StationB and leaves its LINE
        // category empty.
        StandIns.web.stations.add(Map.of("id", "1", "OperatorCode", "OP1", "station_name", "StationA", "LINE_category", "LINE-A"));
        StandIns.web.stations.add(Map.of("id", "2", "OperatorCode", "OP1", "station_name", "StationB", "LINE_category", "LINE-B"));
        StandIns.web.stations.add(Map.of("id", "3", "OperatorCode", "OP2", "station_name", "StationC", "LINE_category", "LINE-C"));
        // Empty third field (LINE category) and 3 as the fourth; the job fills in StationB's
        // category and writes the line back as "OP1;StationB;LINE-B;3;;" with two empty trailing
        // fields.
        write("init.txt", "OP1;StationB;;3");
        Phone.launch();
        // station.txt and init.txt are written separately, so both are awaited before either is
        // read.
        waitFor("station list", 20, () -> fileSays("station.txt", text -> text.split("\n").length == 3)
                && fileSays("init.txt", text -> text.contains("LINE-B")));
        // One line per station: id;operator;station name;LINE category, in the order the service
        // listed them.
        assertEquals("1;OP1;StationA;LINE-A\n2;OP1;StationB;LINE-B\n3;OP2;StationC;LINE-C\n", read("station.txt"));
        assertEquals("OP1;StationB;LINE-B;3;;", read("init.txt"));
        // Each operator appears once, in the order first seen.
        assertEquals(Arrays.asList("OP1", "OP2"), app.getOperatorlist());
        assertEquals(3, app.getStationlist().size());
        // The third station's "pos" is "1", not its list index 2.
        assertEquals("1", app.getStationlist().get(2).get("pos"));
        assertEquals("StationC", app.getStationlist().get(2).get("station_name"));
        // isFirstDeviceBoot must also be false, showing that the boot report has finished.
        waitFor("AlcoholBoot", 10, () -> !StandIns.web.received("/MDT_Alcohol.asmx/AlcoholBoot").isEmpty() && !app.isFirstDeviceBoot);
        Map<String, String> boot = StandIns.web.received("/MDT_Alcohol.asmx/AlcoholBoot").get(0).params;
        assertEquals(Phone.IMEI, boot.get("device_ID"));
        // times carries init.txt's fourth field, and soft_version the app's own version.
        assertEquals("0.47", boot.get("soft_version"));
        assertEquals("3", boot.get("times"));

        // The screen shows again (a second start of the login screen): the list again, no second boot report.
        Phone.launch();
        waitFor("second station list", 20, () -> StandIns.web.received("/MDT_Alcohol.asmx/Alcohol_Station_Info").size() >= 2);
        assertEquals(1, StandIns.web.received("/MDT_Alcohol.asmx/AlcoholBoot").size());
    }

    /** A device clock before UpdateDate shows txtalert, a later one hides it. */
    @Test
    public void clockCheckShowsAndHidesTheAlert() throws Exception {
        // A far-future UpdateDate puts the device clock before it.
        app.UpdateDate = "2099-01-01 00:00:00";
        MainActivity screen = Phone.launch().get();
        View alert = screen.findViewById(R.id.txtalert);
        waitFor("alert shown", 10, () -> alert.getVisibility() == View.VISIBLE);
        // Changed while the screen runs: the check repeats, so the alert goes INVISIBLE (not GONE)
        // within the wait.
        app.UpdateDate = "2000-01-01 00:00:00";
        waitFor("alert hidden", 20, () -> alert.getVisibility() == View.INVISIBLE);
    }

    /** A newer version due within 3 days is downloaded; at the next start, once due, the update service starts. */
    @Test
    public void appUpdateDownloadsAndStartsTheUpdateService() throws Exception {
        // One minute in the past, so the update is already due, which also counts as within the
        // 3-day window.
        long due = System.currentTimeMillis() / 1000L - 60;
        byte[] apk = "new version".getBytes("UTF-8");
        // 0.48 is newer than the app's 0.47.
        StandIns.ota.fileVersion = "0.48";
        StandIns.ota.updateTimestamp = due;
        StandIns.ota.file = apk;
        write("init.txt", "OP1;StationA");
        Phone.launch();
        // updatainfo_Ota.txt holds flag,timestamp,version; after the download the flag reads true.
        waitFor("download", 20, () -> fileSays("updatainfo_Ota.txt", text -> text.startsWith("true")));
        assertEquals("true," + due + ",0.48", read("updatainfo_Ota.txt"));
        assertArrayEquals(apk, Files.readAllBytes(new File(card, "alcohol_0.48.apk").toPath()));
        // The OTA request body is JSON; message joins operator and station from init.txt with a
        // hyphen.
        JSONObject asked = new JSONObject(StandIns.ota.received("/GetLastFileInfo/").get(0).body);
        assertEquals(Phone.IMEI, asked.getString("device_id"));
        assertEquals("0.47", asked.getString("cur_version"));
        assertEquals("OP1-StationA", asked.getString("message"));
        assertTrue(asked.has("VendorCode") && asked.has("model"));

        // The next start of the app: its start-up flags are back at their first values.
        app.isCheckUpdate = true;
        app.isCanCheckUpdate = false;
        Phone.launch();
        waitFor("update service", 10, () -> fileSays("updatainfo_Ota.txt", text -> text.startsWith("false")));
        assertEquals("false," + due + ",0.48", read("updatainfo_Ota.txt"));
        // Robolectric also records the printer service's binding among the started services.
        List<Intent> updates = new ArrayList<>();
        // Filtered by package so only the update service's start is counted.
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (started.getComponent().getPackageName().equals("com.example.chris.apk_service"))
                updates.add(started);
        assertEquals(1, updates.size());
        Intent service = updates.get(0);
        assertEquals("com.example.chris.apk_service.PelledorService", service.getComponent().getClassName());
        assertEquals("PELLEDOR_UPDATE", service.getStringExtra("ActionString"));
        assertEquals("1", service.getStringExtra("ActionValue"));
        assertEquals("Reboot", service.getStringExtra("SystemAction"));
        // The apk path and name tell the service where the downloaded file lies on the app's
        // storage.
        assertEquals(app.getPath(), service.getStringExtra("apk_path"));
        assertEquals("alcohol_0.48.apk", service.getStringExtra("apk_name"));
        assertEquals("com.pelledor.lib.alcoholf2", service.getStringExtra("apk_package_name"));
    }

    /** A queued line of temp.txt reaches the web service at today's address; a value above 0 sends the LINE message. */
    @Test
    public void temporaryFileIsResent() throws Exception {
        // Built as the app itself would queue it, then given another host; the insert still
        // arrives at the StandIns web service, so the resend rebuilds the address.
        String line = new httpconnect(app).get_alcohol_url("E13", "2024-01-02 08:00:00", "0.25", "E13.jpg", "0", "0",
                Phone.IMEI, "BUS-1", "StationA", "王小明").replace("127.0.0.1", OLD_SERVER);
        write("init.txt", "OP1;StationA;LINE-A");
        // Queued lines end in CRLF.
        write("temp.txt", line + "\r\n");
        Phone.launch();
        waitFor("resent line", 20, () -> insertsOf("E13").size() == 1);
        Map<String, String> sent = insertsOf("E13").get(0).params;
        assertEquals("2024-01-02 08:00:00", sent.get("check_datetime"));
        assertEquals("0.25", sent.get("alcohol_value"));
        assertEquals("王小明", sent.get("emp_Name"));
        // temp.txt is emptied after the round; the copy file is emptied only once its lines are
        // processed, awaited at the end.
        assertEquals("", read("temp.txt"));
        waitFor("LINE message", 10, () -> lineMessagesAbout("E13").size() == 1);
        JSONObject message = new JSONObject(lineMessagesAbout("E13").get(0).body);
        // The category comes from init.txt's third field; the message is sent because 0.25 is
        // above 0.
        assertEquals("LINE-A", message.getString("category"));
        // The heading is followed by operator and station joined without a separator.
        assertTrue(message.getString("Message").startsWith("酒測數據補送<br>OP1StationA<br>員工姓名:王小明"));
        assertTrue(message.getString("Message").contains("測試值:0.25mg/L"));
        waitFor("queue emptied", 20, () -> fileSays("temp_Copy.txt", String::isEmpty));
    }

    /** A photo listed in alcohol_pic.txt is uploaded from pic/ and deleted. */
    @Test
    public void queuedPhotoIsResent() throws Exception {
        byte[] photo = "photo 14".getBytes("UTF-8");
        write("pic/P14.jpg", "photo 14");
        // Each line is operator;folder;file name, giving the FTP path
        // Alcohol/operator/folder/name.
        write("alcohol_pic.txt", "OP1;20240102;P14.jpg\r\n");
        Phone.launch();
        File uploaded = onFtp("Alcohol/OP1/20240102/P14.jpg");
        // The local photo is deleted only after the upload, so its absence means the FTP copy is
        // complete.
        waitFor("photo resent", 20, () -> !new File(card, "pic/P14.jpg").exists());
        assertArrayEquals(photo, Files.readAllBytes(uploaded.toPath()));
        assertEquals("", read("alcohol_pic.txt"));
        waitFor("queue emptied", 20, () -> fileSays("alcohol_pic_Copy.txt", String::isEmpty));
    }

    /** Records in clsTS stay queued while the server is down, then are sent in order. */
    @Test
    public void realtimeQueueIsSentInOrder() throws Exception {
        write("init.txt", "OP1;StationA;LINE-A");
        Phone.launch();
        httpconnect http = new httpconnect(app);
        // Stopped before queuing, so the sender thread's first tries fail and both records stay in
        // clsTS.
        StandIns.web.stop();
        try {
            // One value of 0.00 and one above 0: only the second should bring a LINE message.
            for (String[] record : new String[][]{{"E15A", "0.00"}, {"E15B", "0.30"}}) {
                ClassSaveAlcohol saved = new ClassSaveAlcohol();
                saved.data = http.get_alcohol_url(record[0], "2024-01-02 09:00:00", record[1], record[0] + ".jpg",
                        "0", "0", Phone.IMEI, "BUS-1", "StationA", "陳大文");
                app.clsTS.AddAlcoholData(saved);
            }
            // The device log for today, named yyyy-MM-dd.txt.
            String log = "DeviceLog/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
            // The thread logs the queue's size before each try: a second entry with 2 follows a failed try.
            waitFor("a try with the server down", 45, () -> fileSays(log, text -> text.split("resend_Realtime while:2", -1).length > 2));
            assertEquals(2, app.clsTS.listOfAlcohol.size());
        } finally {
            // Restarted in finally, so the web service is back even if the wait above fails.
            StandIns.web.start();
        }
        waitFor("records sent", 20, () -> app.clsTS.listOfAlcohol.isEmpty() && insertsOf("E15A", "E15B").size() == 2);
        // Arrival order matches queue order.
        assertEquals("E15A", insertsOf("E15A", "E15B").get(0).params.get("emp_ID"));
        assertEquals("E15B", insertsOf("E15A", "E15B").get(1).params.get("emp_ID"));
        waitFor("LINE message", 10, () -> lineMessagesAbout("E15B").size() == 1);
        // A value of 0.00 sends no LINE message.
        assertTrue(lineMessagesAbout("E15A").isEmpty());
    }

    /** Past days' files in log/ and DeviceLog/ go zipped to Alcohol/LOG/device/yyyyMM/ and are deleted. */
    @Test
    public void pastLogsAreUploaded() throws Exception {
        // Only past days are zipped; the files for today must stay.
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        write("log/2024-01-01.txt", "old log");
        write("log/" + today + ".txt", "today's log");
        write("DeviceLog/2024-01-01.txt", "old device log");
        write("init.txt", "OP1;StationA");
        Phone.launch();
        waitFor("old logs deleted", 20, () -> !new File(card, "log/2024-01-01.txt").exists()
                && !new File(card, "DeviceLog/2024-01-01.txt").exists());
        assertTrue(new File(card, "log/" + today + ".txt").exists());
        // Today's device log was not written by the test; the app has created it while running.
        assertTrue(new File(card, "DeviceLog/" + today + ".txt").exists());
        // The month and day in the FTP path are those of the upload, not of the log; each kind
        // gets its own zip holding only the old file.
        String folder = "Alcohol/LOG/" + Phone.IMEI + "/" + new SimpleDateFormat("yyyyMM").format(now) + "/"
                + Phone.IMEI + "_";
        String day = new SimpleDateFormat("yyyyMMdd").format(now);
        for (String[] zip : new String[][]{{"alcohol", "old log"}, {"DeviceLog", "old device log"}}) {
            // The local zip is removed once uploaded.
            assertFalse(new File(card, Phone.IMEI + "_" + zip[0] + "_" + day + ".zip").exists());
            try (ZipFile uploaded = new ZipFile(onFtp(folder + zip[0] + "_" + day + ".zip"))) {
                List<String> names = new ArrayList<>();
                for (ZipEntry entry : Collections.list(uploaded.entries()))
                    names.add(entry.getName());
                assertEquals(Collections.singletonList("2024-01-01.txt"), names);
                assertEquals(zip[1], new String(uploaded.getInputStream(uploaded.getEntry("2024-01-01.txt")).readAllBytes(), "UTF-8"));
            }
        }
    }

    /** connectftppic uploads to Alcohol/operator/folder/; with the FTP server down the photo is listed for the resend. */
    @Test
    public void photoUploadOrListedForResend() throws Exception {
        write("init.txt", "OP1;StationA");
        MainActivity screen = Phone.launch().get();
        write("pic/P17A.jpg", "photo 17");
        // True after the upload, and the local photo is deleted.
        assertTrue(screen.httpconnect.connectftppic("OP1", "20240103", new File(card, "pic/P17A.jpg")));
        assertEquals("photo 17", new String(Files.readAllBytes(onFtp("Alcohol/OP1/20240103/P17A.jpg").toPath()), "UTF-8"));
        assertFalse(new File(card, "pic/P17A.jpg").exists());

        write("pic/P17B.jpg", "photo 17 B");
        // With FTP down the call returns false, keeps the photo and appends its line to
        // alcohol_pic.txt for the resend job.
        StandIns.ftp.stop();
        try {
            assertFalse(screen.httpconnect.connectftppic("OP1", "20240103", new File(card, "pic/P17B.jpg")));
        } finally {
            // Restarted on the same folder so the files stay in place for later tests.
            StandIns.ftp.start(StandIns.FTP_HOME);
        }
        assertTrue(new File(card, "pic/P17B.jpg").exists());
        assertEquals("OP1;20240103;P17B.jpg\r\n", read("alcohol_pic.txt"));
    }

    /** getip resolves the update server's name into Server_Address, once. */
    @Test
    public void serverAddressIsResolved() throws Exception {
        // An empty address makes the app resolve it; isCanGetIP turning false shows this runs only
        // once.
        app.Server_Address = "";
        Phone.launch();
        waitFor("server address", 10, () -> "127.0.0.1".equals(app.Server_Address) && !app.isCanGetIP);
        waitFor("keepalive at the resolved address", 15, () -> app.iConnect == 0);
    }
}
