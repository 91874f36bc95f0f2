/*
 * Brings up the stand-ins that the tests and the start run the app with: the servers above on
 * 127.0.0.1, the ping stand-in at /system/bin/ping and /storage/sdcard1/ as the SD card. What it
 * made itself is removed again when the JVM ends.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public class StandIns {
    public static final WebService web = new WebService();
    public static final LineService line = new LineService();
    public static final OtaService ota = new OtaService();
    public static final FtpStandIn ftp = new FtpStandIn();
    public static final File FTP_HOME = new File("target/ftp").getAbsoluteFile();
    public static final File SD_CARD = new File("/storage/sdcard1");
    private static boolean installed = false;

    public static synchronized void startAll() throws Exception {
        install();
        web.start();
        line.start();
        ota.start();
        ftp.start(FTP_HOME);
    }

    /** Puts the ping stand-in and the SD card in place, once a JVM. */
    public static synchronized void install() throws IOException {
        if (installed)
            return;
        installed = true;
        Path ping = Path.of("/system/bin/ping");
        Path madePing = Files.exists(Path.of("/system")) ? (Files.exists(ping) ? null : ping) : Path.of("/system");
        Files.createDirectories(ping.getParent());
        // The app's ping command runs the file copied from stubs/ping, not the system's own ping
        // program.
        Files.copy(Path.of("stubs/ping"), ping, StandardCopyOption.REPLACE_EXISTING);
        ping.toFile().setExecutable(true);
        Path madeCard = Files.exists(Path.of("/storage")) ? (SD_CARD.exists() ? null : SD_CARD.toPath()) : Path.of("/storage");
        // The SD card is only an empty folder on this machine, never mounted or removed the way a
        // real card is.
        SD_CARD.mkdirs();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            delete(madeCard);
            delete(madePing);
        }));
    }

    /** Deletes a folder and all that is in it. */
    public static void delete(Path path) {
        if (path == null || !Files.exists(path))
            return;
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
