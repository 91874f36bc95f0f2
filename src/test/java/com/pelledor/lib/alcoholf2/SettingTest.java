/*
 * Exercises the setting screen reached from the login screen by typing 168 and pressing settings.
 * It covers the operator and station spinners built from the station list, saving to init.txt and
 * stationdata.txt with an AlcoholMapping request, Bluetooth discovery and printer connection, the
 * printer option box, back, the five-tap system settings shortcut and the three-tick press delay.
 * openSettings keeps the login activity and the setting controller in fields, because later steps
 * press login buttons or cycle the setting lifecycle. Devices are shadow BluetoothDevices sent in
 * as ACTION_FOUND broadcasts, and spinner contents are read through their adapters.
 */
package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.HttpStandIn;
import standin.Phone;
import standin.StandIns;
import standin.WebService;

public class SettingTest extends KioskTest {
    /**
     * Same values as BluetoothClass.Device.Major.IMAGING and AUDIO, used as the class of found
     * devices; only imaging devices should be listed.
     */
    static final int IMAGING = 1536, AUDIO = 1024;
    /**
     * Set by openSettings; the setting intent is taken from it, and tests press its buttons after
     * returning.
     */
    MainActivity login;
    /**
     * Kept so a test can drive the setting screen through pause, stop, restart and resume.
     */
    ActivityController<setting> settingScreen;

    /** Operator and station spinners from the station list; save stores and maps them. */
    @Test
    public void savesTheChosenOperatorAndStation() throws Exception {
        // Two stations under A and one under B give the operator list A, B, which is why
        // openSettings waits for two operators.
        station("101", "A", "A1", "LA");
        station("102", "A", "A2", "LA2");
        station("201", "B", "B1", "LB");
        setting screen = openSettings(2);
        Spinner operators = screen.findViewById(R.id.spop);
        assertEquals(List.of("A", "B"), items(operators));
        // The first operator is selected at start, so only A's stations are listed.
        assertEquals(List.of("A1", "A2"), items(screen.findViewById(R.id.spstation)));
        select(operators, 1);
        assertEquals(List.of("B1"), items(screen.findViewById(R.id.spstation)));
        // Saving with B and B1 chosen should write B;B1;LB to the files and send the chosen
        // station's id, 201.
        button(screen, "儲存").performClick();
        Phone.run(Duration.ofMillis(100));
        assertEquals("儲存成功", text(screen, R.id.status));
        String info = text(screen, R.id.info);
        assertTrue(info, info.contains("業者: B\n場站: B1\nLINE: LB\n") && info.contains("ID: " + Phone.IMEI));
        assertTrue(read("init.txt").startsWith("B;B1;LB;"));
        // Waits for a non-empty file rather than for it to exist, so a file created but not yet
        // written is not read.
        waitFor("stationdata.txt", 10, () -> new File(card, "stationdata.txt").length() > 0);
        assertEquals("B;B1;LB", read("stationdata.txt"));
        waitFor("AlcoholMapping", 15, () -> !StandIns.web.received("/AlcoholMapping").isEmpty());
        Map<String, String> sent = StandIns.web.received("/AlcoholMapping").get(0).params;
        assertEquals(Phone.IMEI, sent.get("device_ID"));
        assertEquals("201", sent.get("id"));
    }

    /** Imaging-class devices found during discovery, each address once, listed when it ends. */
    @Test
    public void scanListsImagingDevicesOnce() throws Exception {
        setting screen = openSettings(0);
        startScan(screen);
        // Five finds: one address twice, an audio device and a device with no name. Only the three
        // imaging addresses should be listed, the repeat once, in the order found.
        found(device("00:11:22:33:44:01", "BT Printer", IMAGING), device("00:11:22:33:44:02", "Headset", AUDIO),
                device("00:11:22:33:44:01", "BT Printer", IMAGING), device("00:11:22:33:44:03", "Label", IMAGING),
                device("00:11:22:33:44:05", null, IMAGING));
        // Nothing is listed until discovery ends.
        assertEquals(List.of(), items(screen.findViewById(R.id.spbtname)));
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Phone.run(Duration.ofMillis(100));
        // a device whose name is not known yet is listed by its address
        assertEquals(List.of("BT Printer", "Label", "00:11:22:33:44:05"), items(screen.findViewById(R.id.spbtname)));
        assertEquals("藍芽搜尋結束", text(screen, R.id.status));
    }

    /** A BT Printer opens through print.Print; other printers through the binder. */
    @Test
    public void connectsTheChosenPrinter() throws Exception {
        // Three of the four devices found below are paired; BT Printer 9 is found but not paired.
        Phone.pair("00:11:22:33:44:01;BT Printer", "00:11:22:33:44:03;Label", "00:11:22:33:44:04;Label 2");
        setting screen = openSettings(0);
        startScan(screen);
        found(device("00:11:22:33:44:01", "BT Printer", IMAGING), device("00:11:22:33:44:09", "BT Printer 9", IMAGING),
                device("00:11:22:33:44:03", "Label", IMAGING), device("00:11:22:33:44:04", "Label 2", IMAGING));
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Phone.run(Duration.ofMillis(100));
        // Position 1 is the unpaired BT Printer 9, so the connection fails and btdata.txt is not
        // written.
        connect(screen, 1, "連線失敗");
        assertFalse(new File(card, "btdata.txt").exists());
        // Position 0 is the paired BT Printer, which opens through Print and is saved in
        // btdata.txt and at the end of init.txt.
        connect(screen, 0, "連線成功");
        assertEquals("BT Printer;00:11:22:33:44:01", read("btdata.txt"));
        assertTrue(read("init.txt").endsWith(";BT Printer;00:11:22:33:44:01"));
        assertTrue(text(screen, R.id.info).endsWith("BT: BT Printer"));
        // Position 2 is Label, which connects through the binder and sets printerdev to 1.
        connect(screen, 2, "連線成功");
        assertEquals(1, app.getPrinterdev());
        assertEquals("Label;00:11:22:33:44:03", read("btdata.txt"));
        // another label printer, from the 藍芽連接 label: the linked port is disconnected, then it connects
        connect(screen, R.id.txtconnn, 3, "連線成功");
        assertTrue(read("init.txt").endsWith(";Label 2;00:11:22:33:44:04"));
        // Going back to Label through the test button again writes it to btdata.txt.
        connect(screen, R.id.test, 2, "連線成功");
        assertEquals("Label;00:11:22:33:44:03", read("btdata.txt"));
        // a BT Printer from the 藍芽連接 label is kept in btdata.txt as well
        connect(screen, R.id.txtconnn, 0, "連線成功");
        assertEquals("BT Printer;00:11:22:33:44:01", read("btdata.txt"));
    }

    /** After a BT Printer was opened at start: a label printer chosen then connects through the binder. */
    @Test
    public void switchesFromTheBtPrinterToALabelPrinter() throws Exception {
        Phone.pair("00:11:22:33:44:01;BT Printer", "00:11:22:33:44:03;Label");
        // With the BT Printer saved, launch opens it at once, as the isIsopen check confirms.
        write("init.txt", "A;A1;LA;0;BT Printer;00:11:22:33:44:01");
        write("btdata.txt", "BT Printer;00:11:22:33:44:01");
        setting screen = openSettings(0);
        assertTrue(app.isIsopen());
        startScan(screen);
        found(device("00:11:22:33:44:03", "Label", IMAGING));
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Phone.run(Duration.ofMillis(100));
        // Only Label was found, so position 0 is Label.
        connect(screen, 0, "連線成功");
        assertEquals("Label;00:11:22:33:44:03", read("btdata.txt"));
    }

    /** The printer option box flips, shows or hides the labels, is kept; 測試列印 follows it. */
    @Test
    public void printerOptionFlipsAndIsKept() throws Exception {
        Phone.pair("00:11:22:33:44:01;BT Printer");
        write("init.txt", "A;A1;LA;0;BT Printer;00:11:22:33:44:01");
        write("btdata.txt", "BT Printer;00:11:22:33:44:01");
        setting screen = openSettings(0);
        ImageView box = screen.findViewById(R.id.Light_boxYes);
        // btdata1.txt was never written to this card, and the box starts ticked.
        assertEquals(R.drawable.task_security_tick, shadowOf(box.getDrawable()).getCreatedFromResId());
        box.performClick();
        assertEquals(R.drawable.task_security_box, shadowOf(box.getDrawable()).getCreatedFromResId());
        waitFor("labels hidden", 5, () -> screen.findViewById(R.id.txtbtscan).getVisibility() == View.INVISIBLE
                && screen.findViewById(R.id.txtconnn).getVisibility() == View.INVISIBLE);
        // Five bytes is the whole of false and four bytes the whole of true, so the wait ends only
        // when the new value has been written in full.
        waitFor("btdata1.txt false", 5, () -> new File(card, "btdata1.txt").length() == 5);
        assertEquals("false", read("btdata1.txt"));
        // Three seconds let the login screen's press delay pass before its test print is pressed.
        Phone.run(Duration.ofSeconds(3));
        String before = printed();
        login.findViewById(R.id.txttestp).performClick();
        // With the option off, the login screen's test print adds nothing to the printer output.
        assertEquals(before, printed());
        box.performClick();
        assertEquals(R.drawable.task_security_tick, shadowOf(box.getDrawable()).getCreatedFromResId());
        waitFor("labels shown", 5, () -> screen.findViewById(R.id.txtbtscan).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.txtconnn).getVisibility() == View.VISIBLE);
        waitFor("btdata1.txt true", 5, () -> new File(card, "btdata1.txt").length() == 4);
        assertEquals("true", read("btdata1.txt"));
        login.findViewById(R.id.txttestp).performClick();
        assertTrue(printed().contains("測試列印"));
    }

    /** Five taps on the info text open the system settings, back closes; on both screens. */
    @Test
    public void backAndSystemSettingsShortcut() throws Exception {
        setting screen = openSettings(0);
        shortcut(screen, R.id.info);
        button(screen, "返回").performClick();
        assertTrue(screen.isFinishing());
        // The login screen's press delay must pass before the Wi-Fi button there is pressed.
        Phone.run(Duration.ofSeconds(3));
        login.findViewById(R.id.btnwifisetting).performClick();
        wifisetting wifiScreen = Robolectric.buildActivity(wifisetting.class, started(wifisetting.class)).setup().get();
        shortcut(wifiScreen, R.id.wifiinfo);
        button(wifiScreen, "返回").performClick();
        assertTrue(wifiScreen.isFinishing());
    }

    /** Seven operators: the last one is listed twice and both entries filter the stations by its position. */
    @Test
    public void repeatedLastOperatorAndStationFilter() throws Exception {
        // Six operators with one station each, then OP7 with six stations; eight operator entries
        // are expected, which is what openSettings waits for.
        for (int i = 1; i <= 6; i++)
            station(String.valueOf(i), "OP" + i, "S" + i, "L" + i);
        for (int i = 1; i <= 6; i++)
            station("7" + i, "OP7", "T" + i, "M" + i);
        setting screen = openSettings(8);
        Spinner operators = screen.findViewById(R.id.spop);
        assertEquals(List.of("OP1", "OP2", "OP3", "OP4", "OP5", "OP6", "OP7", "OP7"), items(operators));
        // Position 2 is OP3, whose only station is S3.
        select(operators, 2);
        assertEquals(List.of("S3"), items(screen.findViewById(R.id.spstation)));
        select(operators, 6);
        // six or more stations: the last one is listed twice
        assertEquals(List.of("T1", "T2", "T3", "T4", "T5", "T6", "T6"), items(screen.findViewById(R.id.spstation)));
        // Position 7, the repeated OP7, gives the same stations as position 6.
        select(operators, 7);
        assertEquals(List.of("T1", "T2", "T3", "T4", "T5", "T6", "T6"), items(screen.findViewById(R.id.spstation)));
        // Position 4 is T5, so its id 75 is sent and its names begin init.txt.
        select(screen.findViewById(R.id.spstation), 4);
        button(screen, "儲存").performClick();
        waitFor("AlcoholMapping", 15, () -> !StandIns.web.received("/AlcoholMapping").isEmpty());
        assertEquals("75", StandIns.web.received("/AlcoholMapping").get(0).params.get("id"));
        assertTrue(read("init.txt").startsWith("OP7;T5;M5;"));
    }

    /** keydown: a button press is ignored until three ticks of the clock have passed. */
    @Test
    public void buttonsWaitThreeTicksAfterAPress() throws Exception {
        setting screen = openSettings(0);
        // After the save press, back pressed at about 0.1 s and 2.1 s is ignored, and at about 3.1
        // s it closes the screen.
        button(screen, "儲存").performClick();
        Phone.run(Duration.ofMillis(100));
        button(screen, "返回").performClick();
        assertFalse(screen.isFinishing());
        Phone.run(Duration.ofSeconds(2));
        button(screen, "返回").performClick();
        assertFalse(screen.isFinishing());
        Phone.run(Duration.ofSeconds(1));
        button(screen, "返回").performClick();
        assertTrue(screen.isFinishing());
    }

    /** Back from the home screen: still one label poller and one clock, so a press waits three ticks. */
    @Test
    public void comingBackStartsNothingTwice() throws Exception {
        setting screen = openSettings(0);
        // The poller's class is read through reflection so that threads running it can be counted
        // before and after a restart.
        Field poller = setting.class.getDeclaredField("runCheckHaveBT");
        poller.setAccessible(true);
        String pollerClass = poller.get(screen).getClass().getName();
        long pollers = pollers(pollerClass);
        // A full return to the screen must not start a second poller or clock.
        settingScreen.pause().stop().restart().resume();
        Phone.run(Duration.ofMillis(100));
        assertEquals(pollers, pollers(pollerClass));
        // If a second clock were ticking, two seconds would be enough ticks and back would close
        // the screen.
        button(screen, "儲存").performClick();
        Phone.run(Duration.ofSeconds(2));
        button(screen, "返回").performClick();
        assertFalse(screen.isFinishing());
    }

    /** Scan window: without the end of discovery the list shows after 20 s, and later finds are dropped. */
    @Test
    public void scanListShowsAfterTwentySeconds() throws Exception {
        setting screen = openSettings(0);
        startScan(screen);
        found(device("00:11:22:33:44:01", "BT Printer", IMAGING));
        // Runs to one second short of the twenty-second window, allowing for the seconds
        // screen.bttimeout already holds.
        Phone.run(Duration.ofSeconds(19 - screen.bttimeout));
        assertEquals(List.of(), items(screen.findViewById(R.id.spbtname)));
        Phone.run(Duration.ofSeconds(1));
        assertEquals(List.of("BT Printer"), items(screen.findViewById(R.id.spbtname)));
        assertEquals("藍芽搜尋結束", text(screen, R.id.status));
        // A find after the window closes is dropped: maclist still holds only the first address.
        found(device("00:11:22:33:44:03", "Label", IMAGING));
        assertEquals(List.of("00:11:22:33:44:01"), screen.maclist);
    }

    /** AlcoholMapping is tried twice, then queued in temp.txt; with the server away it is queued at once. */
    @Test
    public void mappingIsTriedTwiceThenQueued() throws Exception {
        station("201", "B", "B1", "LB");
        setting screen = openSettings(1);
        StandIns.web.stop();
        // Answers null for AlcoholMapping and everything else as the normal web service does, and
        // runs while StandIns.web is stopped.
        HttpStandIn refusing = new WebService() {
            @Override
            protected byte[] answer(Request request) {
                return request.path.endsWith("/AlcoholMapping") ? null : super.answer(request);
            }
        };
        try {
            refusing.start();
            // Waits until the keepalive has reached this server and iConnect is 0, so the save is
            // tried online.
            waitFor("keepalive", 15, () -> !refusing.received("/validate").isEmpty() && app.iConnect == 0);
            button(screen, "儲存").performClick();
            // Up to 30 seconds, because both tries must fail before the request is queued.
            waitFor("temp.txt", 30, () -> new File(card, "temp.txt").length() > 0);
            assertEquals(2, refusing.received("/AlcoholMapping").size());
            // The queued line is the request path with the device ID and the station id 201.
            assertTrue(read("temp.txt").endsWith("/MDT_Alcohol.asmx/AlcoholMapping?&device_ID=" + Phone.IMEI + "&id=201\n"));
            long firstLine = new File(card, "temp.txt").length();
            refusing.stop();
            // Lets the press delay pass, and with the server stopped the next save should queue at
            // once without another request.
            Phone.run(Duration.ofSeconds(3));
            button(screen, "儲存").performClick();
            waitFor("second line in temp.txt", 15, () -> new File(card, "temp.txt").length() > firstLine);
            assertEquals(2, read("temp.txt").split("\n").length);
            // The count stays at 2, so the second save never reached the server.
            assertEquals(2, refusing.received("/AlcoholMapping").size());
        } finally {
            // Restores StandIns.web even if the test fails, so later tests find it running.
            refusing.stop();
            StandIns.web.start();
        }
    }

    /** Live threads running the given class, here and in screens that earlier tests left open. */
    private static long pollers(String runnable) {
        // Counts every live thread with a frame in that class, including threads left by earlier
        // tests in the same JVM, which is why the test compares counts before and after rather
        // than expecting one.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(runnable))).count();
    }

    private void station(String id, String operator, String name, String line) {
        StandIns.web.stations.add(Map.of("id", id, "OperatorCode", operator, "station_name", name, "LINE_category", line));
    }

    /** Launches the login screen, waits for the station list, types 168 and presses settings. */
    private setting openSettings(int operators) throws Exception {
        login = Phone.launch().get();
        // Waits until the app holds the caller's operator count and as many stations as
        // StandIns.web serves.
        waitFor("station list", 20, () -> app.getOperatorlist().size() == operators
                && app.getStationlist().size() == StandIns.web.stations.size());
        ((EditText) login.findViewById(R.id.edempid)).setText("168");
        login.findViewById(R.id.btnsetting).performClick();
        settingScreen = Robolectric.buildActivity(setting.class, started(setting.class)).setup();
        setting screen = settingScreen.get();
        Phone.run(Duration.ofMillis(100));
        return screen;
    }

    private Intent started(Class<?> screen) {
        // Takes the next started intent off the queue and fails if it is for another screen.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void startScan(setting screen) {
        screen.findViewById(R.id.bt).performClick();
        // Waits for the app's adapter to report discovery before checking the status text.
        waitFor("discovery", 10, () -> app.getBA().isDiscovering());
        Phone.run(Duration.ofMillis(100));
        assertEquals("藍芽搜尋中...", text(screen, R.id.status));
    }

    private void connect(setting screen, int position, String result) {
        connect(screen, R.id.test, position, result);
    }

    private void connect(setting screen, int button, int position, String result) {
        // Three seconds let the press delay from the previous press pass.
        Phone.run(Duration.ofSeconds(3));
        select(screen.findViewById(R.id.spbtname), position);
        ((TextView) screen.findViewById(R.id.status)).setText("");
        screen.findViewById(button).performClick();
        waitFor(result, 10, () -> text(screen, R.id.status).equals(result));
    }

    private void shortcut(Activity screen, int id) {
        // Four taps start nothing; the fifth starts Settings.ACTION_SETTINGS.
        for (int i = 0; i < 4; i++)
            screen.findViewById(id).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(id).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    static BluetoothDevice device(String address, String name, int majorClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BluetoothClass is built through its CREATOR from one int, so the parcel is rewound
        // before it is read and recycled afterwards.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(majorClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        return device;
    }

    private void found(BluetoothDevice... devices) {
        // Sent through the application context so every registered receiver gets it, then the
        // looper runs so the receivers act.
        for (BluetoothDevice device : devices)
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Phone.run(Duration.ofMillis(100));
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        Phone.run(Duration.ofMillis(100));
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // A spinner with no adapter gives an empty list, and each item is turned to text with
        // String.valueOf.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return items;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Button button(Activity screen, String label) {
        // Breadth-first search of the window's view tree from the decor view; returns the first
        // Button whose text matches exactly and fails the test if there is none.
        List<View> views = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof Button && ((Button) view).getText().toString().equals(label))
                return (Button) view;
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    views.add(((ViewGroup) view).getChildAt(i));
        }
        throw new AssertionError("no button " + label);
    }
}
