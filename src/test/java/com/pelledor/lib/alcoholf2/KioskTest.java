/*
 * Base for the kiosk tests. Before each test it starts every StandIns service and empties its
 * recorded requests and data, clears the FTP home and the printer output, closes any Print port
 * left open, boots the app through Phone and empties the card folder that the app reports.
 * Subclasses seed card files with write, read them back with read or fileSays, read printer output
 * with printed and poll with waitFor, which advances the main looper while real time passes so
 * posted work and background threads both progress. The card and printer output are emptied again
 * after each test.
 */
package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import print.Print;
import standin.Phone;
import standin.StandIns;

/** Each test starts on a booted kiosk with an empty SD card and the stand-ins up and empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTest {
    /**
     * Deleted before and after each test, so printed only returns output from the current test.
     */
    protected static final File PRINTER_OUT = new File("target/printer.out");
    protected GlobalVariable app;
    /**
     * The app's own card path, taken after boot; write and read resolve names under it.
     */
    protected File card;

    @Before
    public void bootKiosk() throws Exception {
        StandIns.startAll();
        StandIns.web.requests.clear();
        StandIns.web.drivers.clear();
        StandIns.web.stations.clear();
        StandIns.line.requests.clear();
        StandIns.ota.requests.clear();
        StandIns.delete(StandIns.FTP_HOME.toPath());
        StandIns.FTP_HOME.mkdirs();
        PRINTER_OUT.delete();
        // Print's port state is reached through static calls, so closing it here keeps a printer
        // opened in one test from counting as open in the next.
        Print.PortClose();
        app = Phone.boot();
        card = new File(app.getPath());
        // The folder is emptied after boot, so anything the boot wrote there is gone and each test
        // sees only the files it writes.
        StandIns.delete(card.toPath());
        card.mkdirs();
    }

    @After
    public void emptyCard() {
        StandIns.delete(card.toPath());
        PRINTER_OUT.delete();
    }

    protected void write(String name, String text) throws IOException {
        File file = new File(card, name);
        // Creates subfolders for names such as DeviceLog/<day>.txt.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(card, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Whether the file exists and its text passes the test, for waitFor. */
    protected boolean fileSays(String name, Predicate<String> test) {
        try {
            // A missing or unreadable file counts as not yet, so waitFor keeps polling instead of
            // failing.
            return test.test(read(name));
        } catch (IOException e) {
            return false;
        }
    }

    /** What the stand-in printers were sent, read in the Big5 that the app sets. */
    protected static String printed() throws IOException {
        // A missing file reads as empty, so a test can compare output from before and after a
        // press that prints nothing.
        return PRINTER_OUT.exists() ? new String(Files.readAllBytes(PRINTER_OUT.toPath()), Charset.forName("Big5")) : "";
    }

    /** Runs the main looper in step with the real clock until the condition holds. */
    protected static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // seconds is widened to long before multiplying.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition that already holds returns at
            // once even with zero seconds.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                // Each round sleeps 50 ms of real time and then runs 50 ms of phone time, so a 10
                // second wait polls about 200 times.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(e);
            }
            Phone.run(Duration.ofMillis(50));
        }
    }
}
