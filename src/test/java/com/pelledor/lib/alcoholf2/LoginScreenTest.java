package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import print.Print;
import standin.Phone;
import standin.StandIns;

/** The login screen's jobs, each as a user meets it. */
public class LoginScreenTest extends KioskTest {
    static final String MAC = "00:11:22:33:44:55";

    /** The files a kiosk keeps on its card, with a paired printer of the given name. */
    private void kiosk(String printer) throws IOException {
        Phone.pair(MAC + ";" + printer);
        StandIns.web.stations.add(Map.of("id", "1", "OperatorCode", "OP01", "station_name", "總站", "LINE_category", "line01"));
        write("init.txt", "OP01;總站;line01;3");
        write("btdata.txt", printer + ";" + MAC);
        write("btdata1.txt", "true");
        write("station.txt", "1;OP01;總站;line01\n");
        write("DriverData.txt", "90002,李大同\r\n");
        write("wifiinit.txt", "KioskNet;secret;WPA2");
    }

    private static void click(MainActivity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue(shadowOf(view).checkedPerformClick());
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void offline(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type = 0; type <= 1; type++)
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Lets the phone's clock pass, a second at a time. */
    static void seconds(int seconds) {
        for (int i = 0; i < seconds; i++)
            Phone.run(Duration.ofSeconds(1));
    }

    /** Types the ID, waits until login is enabled (about 12 s) and presses it. */
    private static void login(MainActivity screen, String id) {
        ((EditText) screen.findViewById(R.id.edempid)).setText(id);
        seconds(13);
        waitFor("login to enable", 15, () -> screen.findViewById(R.id.login).isEnabled());
        assertEquals("", text(screen, R.id.status));
        click(screen, R.id.login);
    }

    private static Intent started(MainActivity screen, int seconds) {
        Intent[] next = new Intent[1];
        waitFor("an activity start", seconds, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void startShowsTheSavedKiosk() throws Exception {
        kiosk("BT Printer");
        MainActivity screen = Phone.launch().get();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        waitFor("the printer option", 5, () -> screen.findViewById(R.id.txttestp).getVisibility() == View.VISIBLE);
        Phone.run(Duration.ofSeconds(1));
        assertTrue(text(screen, R.id.txtTime).matches("\\d\\d:\\d\\d"));
        assertEquals(R.drawable.connecting,
                shadowOf(((ImageView) screen.findViewById(R.id.imgConnect_1)).getDrawable()).getCreatedFromResId());
        assertEquals("OP01/總站/line01/3", app.getOperatorCode() + "/" + app.getStation() + "/" + app.getLine() + "/" + app.getDevicetimes());
        assertEquals("KioskNet", app.getSSID());
        assertTrue(Print.IsOpened());
        assertTrue(GlobalVariable.getBinder() != null);
        waitFor("the station data", 10, () -> new File(card, "stationdata.txt").exists());
        assertEquals("OP01;總站;line01", read("stationdata.txt"));
        waitFor("the boot report", 10, () -> !StandIns.web.received("/AlcoholBoot").isEmpty());
        Map<String, String> boot = StandIns.web.received("/AlcoholBoot").get(0).params;
        assertEquals(Phone.IMEI + "/0.47/3", boot.get("device_ID") + "/" + boot.get("soft_version") + "/" + boot.get("times"));
        waitFor("the driver cache", 10, () -> app.iSDCardDriverCount == 1);
        assertFalse(StandIns.web.received("/Alcohol_Station_Info").isEmpty());
    }

    @Test
    public void loginOnlineOpensTheBreathTest() throws Exception {
        kiosk("BT Printer");
        StandIns.web.drivers.put("OP01/90001", "王小明");
        MainActivity screen = Phone.launch().get();
        waitFor("the driver cache", 10, () -> app.iSDCardDriverCount == 1);
        login(screen, "90001");
        Intent intent = started(screen, 15);
        assertEquals(alcoholact.class.getName(), intent.getComponent().getClassName());
        assertEquals("王小明", app.getName());
        assertEquals("90001", app.getEmpid());
        assertEquals("90002,李大同\r\n90001,王小明\r\n", read("DriverData.txt"));
        assertEquals("OP01;總站;line01;3;BT Printer;" + MAC, read("init.txt"));
    }

    @Test
    public void loginOfflineUsesTheDriverCache() throws Exception {
        kiosk("BT Printer");
        offline(app);
        MainActivity screen = Phone.launch().get();
        waitFor("the driver cache", 10, () -> app.iSDCardDriverCount == 1);
        assertEquals("總站", app.getStationlist().get(0).get("station_name"));
        login(screen, "99999");
        waitFor("the refusal", 15, () -> text(screen, R.id.status).equals("尚未連接網路"));
        started(screen, 15);
        login(screen, "90002");
        Intent intent = started(screen, 15);
        assertEquals(alcoholact.class.getName(), intent.getComponent().getClassName());
        assertEquals("李大同", app.getName());
        assertTrue(StandIns.web.received("/GetUserName_20220912").isEmpty());
    }

    /** The test print on a "BT Printer". */
    @Test
    public void testPrintOnTheBtPrinter() throws Exception {
        kiosk("BT Printer");
        MainActivity screen = Phone.launch().get();
        waitFor("the printer option", 5, () -> screen.findViewById(R.id.txttestp).getVisibility() == View.VISIBLE);
        click(screen, R.id.txttestp);
        String receipt = printed();
        assertTrue(receipt, receipt.contains("測試列印\n") && receipt.contains("場站:總站\n") && receipt.contains("測試值:0.0mg/L\n"));
        assertTrue(receipt.endsWith("\u001DVB\u0002"));
    }

    /** No printer paired. */
    @Test
    public void noPairedPrinterIsReported() throws Exception {
        kiosk("BT Printer");
        Phone.pair();
        Phone.launch();
        assertEquals("尚未連結印表機", dialogMessage());
        assertFalse(Print.IsOpened());
    }

    @Test
    public void settingsAndWifiButtonsOpenTheirScreens() throws Exception {
        kiosk("BT Printer");
        MainActivity screen = Phone.launch().get();
        EditText id = screen.findViewById(R.id.edempid);
        id.setText("167");
        click(screen, R.id.btnsetting);
        assertNull(shadowOf(screen).getNextStartedActivity());
        id.setText("168");
        click(screen, R.id.btnsetting);
        assertEquals(setting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        seconds(4);
        click(screen, R.id.btnwifisetting);
        assertEquals(wifisetting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeKeysChangeTheMediaVolume() throws Exception {
        kiosk("BT Printer");
        MainActivity screen = Phone.launch().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The start without wifiinit.txt logs the missing file's stack trace. */
    @Test
    public void logsGoToTheDaysDeviceLog() throws Exception {
        kiosk("BT Printer");
        new File(card, "wifiinit.txt").delete();
        Phone.launch();
        String log = read("DeviceLog/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}=> login onCreate\n.*"));
        assertTrue(log, log.contains("=> java.io.FileNotFoundException: " + card + "/wifiinit.txt"));
        assertTrue(log, log.contains("\tat com.pelledor.lib.alcoholf2.MainActivity.initdata("));
    }

    // The rules and error paths the jobs rest on.

    /** Without the card: first 請檢查SD卡, after ten seconds the SD error text and icon. */
    @Test
    public void noCardShowsTheSdError() throws Exception {
        kiosk("BT Printer");
        StandIns.delete(StandIns.SD_CARD.toPath());
        // An unmounted card: its mount point is missing and cannot be made, as /storage on the kiosk.
        Files.createSymbolicLink(StandIns.SD_CARD.toPath(), Path.of("/proc/no-card"));
        try {
            MainActivity screen = Phone.launch().get();
            seconds(2);
            assertEquals("請檢查SD卡", text(screen, R.id.txtupdata));
            seconds(10);
            assertEquals("SD卡錯誤 無法儲存資料 請檢查SD卡", text(screen, R.id.status));
            assertEquals(R.drawable.sderror,
                    shadowOf(((ImageView) screen.findViewById(R.id.imgSD)).getDrawable()).getCreatedFromResId());
            assertFalse(app.getSDok());
        } finally {
            Files.delete(StandIns.SD_CARD.toPath());
            card.mkdirs();
        }
    }

    /** Login refusals: the empty ID and an ID the web service does not know. */
    @Test
    public void loginRefusesEmptyAndUnknownIds() throws Exception {
        kiosk("BT Printer");
        MainActivity screen = Phone.launch().get();
        login(screen, "");
        assertEquals("請輸入員工編號", text(screen, R.id.status));
        seconds(3);
        ((EditText) screen.findViewById(R.id.edempid)).setText("99999");
        click(screen, R.id.login);
        waitFor("the refusal", 15, () -> text(screen, R.id.status).equals("登入失敗查無此人"));
        assertEquals("", app.getName());
        assertEquals("OP01", StandIns.web.received("/GetUserName_20220912").get(0).params.get("OperatorCode"));
    }

    /** Login enables only after more than ten ticks of the one-second clock. */
    @Test
    public void loginEnablesAfterTenSeconds() throws Exception {
        kiosk("BT Printer");
        MainActivity screen = Phone.launch().get();
        ImageView button = screen.findViewById(R.id.login);
        seconds(11);
        assertFalse(button.isEnabled());
        assertEquals(R.drawable.btn_dock, shadowOf(button.getDrawable()).getCreatedFromResId());
        seconds(2);
        assertTrue(button.isEnabled());
        assertEquals(R.drawable.btn_dock_selected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /** A press is ignored for three ticks after the last one. */
    @Test
    public void keydownDebounce() throws Exception {
        kiosk("BT Printer");
        MainActivity screen = Phone.launch().get();
        click(screen, R.id.btnwifisetting);
        click(screen, R.id.btnwifisetting);
        assertTrue(shadowOf(screen).getNextStartedActivity() != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        seconds(2);
        click(screen, R.id.btnwifisetting);
        assertNull(shadowOf(screen).getNextStartedActivity());
        seconds(3);
        click(screen, R.id.btnwifisetting);
        assertTrue(shadowOf(screen).getNextStartedActivity() != null);
    }

    /** init.txt: each field count sets the fields it has and keeps the others. */
    @Test
    public void initFieldCounts() throws Exception {
        kiosk("BT Printer");
        StandIns.web.stations.clear();
        ActivityController<MainActivity> screen = Phone.launch();
        String[] inits = {"OP02", "OP03;北站", "OP04;南站;line04", "OP05;東站;line05;7", "OP06;西站;line06;8;BT Printer;" + MAC};
        String[] states = {"OP02/總站/line01/3", "OP03/北站/line01/3", "OP04/南站/line04/3", "OP05/東站/line05/7", "OP06/西站/line06/8"};
        for (int i = 0; i < inits.length; i++) {
            waitFor("the station data", 10, () -> new File(card, "stationdata.txt").exists());
            new File(card, "stationdata.txt").delete();
            write("init.txt", inits[i]);
            screen.pause().stop().restart().start().resume();
            assertEquals(inits[i], states[i], app.getOperatorCode() + "/" + app.getStation() + "/" + app.getLine() + "/" + app.getDevicetimes());
        }
    }

    /** DriverData.txt keeps 100 drivers: a known ID's new name replaces its line, a new ID drops the oldest. */
    @Test
    public void driverCacheKeepsTheLastHundred() throws Exception {
        kiosk("BT Printer");
        StringBuilder cache = new StringBuilder();
        for (int i = 0; i < 100; i++)
            cache.append(10000 + i).append(",司機").append(i).append("\r\n");
        write("DriverData.txt", cache.toString());
        StandIns.web.drivers.put("OP01/10050", "新名字");
        StandIns.web.drivers.put("OP01/90001", "王小明");
        MainActivity screen = Phone.launch().get();
        waitFor("the driver cache", 10, () -> app.iSDCardDriverCount == 100);
        login(screen, "10050");
        started(screen, 15);
        String[] lines = read("DriverData.txt").split("\r\n");
        assertEquals(100, lines.length);
        assertEquals("10050,新名字", lines[50]);
        login(screen, "90001");
        started(screen, 15);
        lines = read("DriverData.txt").split("\r\n");
        assertEquals(100, lines.length);
        assertEquals("10001,司機1", lines[0]);
        assertEquals("10050,新名字", lines[49]);
        assertEquals("90001,王小明", lines[99]);
    }

    /** The test print on another printer: the TSC label through the bound PosprinterService. */
    @Test
    public void testPrintOnALabelPrinter() throws Exception {
        kiosk("Label Printer");
        MainActivity screen = Phone.launch().get();
        waitFor("the printer link", 5, () -> app.isIsopen());
        assertEquals(1, app.getPrinterdev());
        seconds(1);
        click(screen, R.id.txttestp);
        String label = printed();
        assertTrue(label, label.contains("TEXT 10,45,\"TST24.BF2\",0,1,1,\"場站:總站\"\r\n") && label.endsWith("PRINT 1\r\n"));
    }

    /** With the printer option off the test print is hidden and prints nothing. */
    @Test
    public void printerOptionOffPrintsNothing() throws Exception {
        kiosk("BT Printer");
        write("btdata1.txt", "false");
        MainActivity screen = Phone.launch().get();
        waitFor("the printer option", 5, () -> screen.findViewById(R.id.txttestp).getVisibility() == View.INVISIBLE);
        screen.contest(screen.findViewById(R.id.txttestp));
        assertEquals("", printed());
    }

    /** A BT Printer whose port does not open. */
    @Test
    public void printerThatDoesNotOpenIsReported() throws Exception {
        kiosk("BT Printer");
        Phone.pair("66:77:88:99:AA:BB;BT Printer");
        Phone.launch();
        assertEquals("找不到印表機", dialogMessage());
    }

    /** The printer's Bluetooth connection changes. */
    @Test
    public void printerDisconnectIsReported() throws Exception {
        kiosk("BT Printer");
        Phone.launch();
        assertNull(dialogMessage());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        Phone.run(Duration.ofMillis(100));
        assertEquals("印表機斷線　請檢查印表機", dialogMessage());
    }
}
