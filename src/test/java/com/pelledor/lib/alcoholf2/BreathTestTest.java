/*
 * Drives one breath test from start to end on the kiosk that KioskTest boots. A driver known to
 * StandIns.web logs in on MainActivity, and the test builds the alcoholact screen from the intent
 * that login started. A named pipe serves as the breathalyser port, and the test writes lines into
 * it one at a time, waiting after each line until the status text shows its effect, so the order
 * prompt, interruption, value matters. It then checks the record (queued or already sent), the
 * printed receipt and that the screen closes itself. A second test checks that the screen closes
 * when no driver name is set.
 */
package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.Phone;
import standin.StandIns;

public class BreathTestTest extends KioskTest {
    /** A known driver logs in, blows, and the value is shown, queued, printed and the test ends. */
    @Test
    public void loginOpensTheBreathTestWhichQueuesAndPrintsTheValue() throws Exception {
        // The key is operator code and employee ID, and OP01 matches the operator code written to
        // init.txt on the next line, so the lookup for 90001 finds this name.
        StandIns.web.drivers.put("OP01/90001", "王小明");
        write("init.txt", "OP01;總站;line01;0");
        // btdata.txt holds name;address while Phone.pair takes address;name, and both name the
        // same printer, so the receipt has a paired printer to go to.
        write("btdata.txt", "BT Printer;00:11:22:33:44:55");
        Phone.pair("00:11:22:33:44:55;BT Printer");
        // A FIFO lets the test feed bytes that the app reads as its serial port. Any old file is
        // deleted first because mkfifo fails on an existing path, and the exit code check stops
        // the test if the pipe could not be made.
        File bat = new File("target/bat").getAbsoluteFile();
        bat.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", bat.getPath()).start().waitFor());
        // Points the app at the pipe before the breath test screen is built.
        app.BATPort = bat.getPath();

        MainActivity login = Phone.launch().get();
        // Login stays disabled for a while after launch, so each poll also advances the phone
        // clock by a second, for up to 20 real seconds.
        waitFor("the login button", 20, () -> {
            Phone.run(Duration.ofSeconds(1));
            return login.findViewById(R.id.login).isEnabled();
        });
        ((EditText) login.findViewById(R.id.edempid)).setText("90001");
        assertTrue(login.findViewById(R.id.login).performClick());
        // peek leaves the intent queued, so the next line can still take it.
        waitFor("the breath test screen", 20, () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(alcoholact.class.getName(), intent.getComponent().getClassName());

        // Robolectric does not start the next activity by itself, so the screen is built from the
        // captured intent and run through setup.
        ActivityController<alcoholact> controller = Robolectric.buildActivity(alcoholact.class, intent).setup();
        alcoholact screen = controller.get();
        TextView status = screen.findViewById(R.id.status);
        assertEquals("員工姓名:王小明", ((TextView) screen.findViewById(R.id.txtname)).getText().toString());
        // Opening a FIFO for writing blocks until a reader has it open, so this returns only once
        // the screen has opened the port.
        try (FileOutputStream port = new FileOutputStream(bat)) {
            // Each message ends in CR LF, and the flush plus the wait keep the next message from
            // arriving before the screen has reacted to this one.
            port.write("$abt_P\r\n".getBytes(StandardCharsets.US_ASCII));
            port.flush();
            waitFor("請吹氣", 10, () -> status.getText().toString().equals("請吹氣"));
            port.write("$abt_Err-B\r\n".getBytes(StandardCharsets.US_ASCII));
            port.flush();
            waitFor("吹氣中斷", 10, () -> status.getText().toString().equals("吹氣中斷 請重新吹氣"));
            port.write("$abt_Value 0.25\r\n".getBytes(StandardCharsets.US_ASCII));
            port.flush();
            waitFor("the value", 10, () -> status.getText().toString().equals("測試完成"));
        }
        assertEquals("0.25 mg/L", ((TextView) screen.findViewById(R.id.txtvalue)).getText().toString());
        // The record is checked wherever it ended up: if the clsTS.listOfAlcohol queue is empty it
        // must have gone to StandIns.web as InsertAlcohol, otherwise the first queued entry is
        // read.
        String record = app.clsTS.listOfAlcohol.isEmpty()
                ? StandIns.web.received("InsertAlcohol").get(0).params.toString() : app.clsTS.listOfAlcohol.get(0).data;
        assertTrue(record, record.contains("emp_ID=90001") && record.contains("alcohol_value=0.25")
                && record.contains("emp_Name=王小明") && record.contains("device_ID=" + Phone.IMEI) && record.contains("station=總站"));
        String receipt = printed();
        assertTrue(receipt, receipt.contains("酒精測試") && receipt.contains("員工姓名:王小明")
                && receipt.contains("員工編號:90001") && receipt.contains("測試值:0.25mg/L"));

        // Six seconds of phone time let the screen finish on its own after the result.
        Phone.run(Duration.ofSeconds(6));
        assertTrue(screen.isFinishing());
        controller.destroy();
        // Opening the writing end once more and closing it lets a reader still waiting to open the
        // pipe get past the open and see end of file before the pipe is deleted.
        new FileOutputStream(bat).close();
        bat.delete();
    }

    /** Without a name (unknown driver, or offline and not cached) the test screen closes at once. */
    @Test
    public void closesWithoutADriverName() {
        // The screen is built with no intent, and with an empty name it must already be finishing
        // when setup returns.
        app.setName("");
        assertTrue(Robolectric.buildActivity(alcoholact.class).setup().get().isFinishing());
    }
}
