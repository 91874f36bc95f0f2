/*
 * Robolectric test run as a launcher. It starts the StandIns services, seeds one station and one
 * driver, boots the app through Phone, pairs a printer and writes init.txt and btdata.txt onto the
 * app's storage. It then opens the login screen and lets it run for about fifteen seconds.
 * Afterwards it prints the visible texts, the requests the web service received and the path of
 * the saved screenshot.
 */
package com.pelledor.lib.alcoholf2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import standin.HttpStandIn;
import standin.Phone;
import standin.StandIns;

/**
 * The README's start command: runs the app in Robolectric as the kiosk does, with the stand-ins,
 * prints what the screen shows and writes a PNG of it to target/start/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The station and the driver are added before launch, so the screen's first station-list
        // and name lookups already find them.
        StandIns.startAll();
        StandIns.web.stations.add(Map.of("id", "1", "OperatorCode", "OP01", "station_name", "總站", "LINE_category", "line01"));
        // Drivers are keyed "operator/employee id"; the operator matches the seeded station's
        // OperatorCode.
        StandIns.web.drivers.put("OP01/90001", "王小明");
        GlobalVariable app = Phone.boot();
        Phone.pair("00:11:22:33:44:55;BT Printer");
        File card = new File(app.getPath());
        card.mkdirs();
        // init.txt holds operator, station and LINE category, then a count field and the printer's
        // name and address, which match the paired device and btdata.txt.
        Files.write(new File(card, "init.txt").toPath(), "OP01;總站;line01;0;BT Printer;00:11:22:33:44:55".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(card, "btdata.txt").toPath(), "BT Printer;00:11:22:33:44:55".getBytes(StandardCharsets.UTF_8));
        Activity screen = Phone.launch().get();
        // Each pass sleeps one real second so the background threads make progress, then advances
        // the main looper one second so posted runnables such as the clock run.
        for (int second = 0; second < 15; second++) {
            Thread.sleep(1000);
            Phone.run(Duration.ofSeconds(1));
        }
        System.out.println("== The login screen shows:");
        show(screen.getWindow().getDecorView(), "");
        System.out.println("== The stand-in web service was sent:");
        for (HttpStandIn.Request request : StandIns.web.requests)
            System.out.println("  " + request.path + " " + request.params);
        View root = screen.getWindow().getDecorView();
        // NATIVE graphics mode lets the decor view draw real pixels into this bitmap of its
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/login.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with its children, and the
     * indent is passed on unchanged, so the output stays flat.
     */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id print with an empty name.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Text views are shown only with non-empty text, and image views only when they have an
        // id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        else if (view instanceof ImageView && !id.isEmpty())
            System.out.println(indent + id + " (image)");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i), indent);
    }
}
