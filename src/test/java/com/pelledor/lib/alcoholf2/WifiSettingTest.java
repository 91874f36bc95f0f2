/*
 * Drives the Wi-Fi settings screen through Robolectric and reads back what it did to the shadow
 * WifiManager. Each test goes through openWifiSettings, which launches the login screen and
 * follows its Wi-Fi button into wifisetting, then through choose, which picks an SSID, a type and
 * a password and presses 連線. The shadow records each added configuration and the last enabled
 * network, and the SSID that connection sets is what the screen sees as the current network. The
 * fields are filled by openWifiSettings, so it must run before anything that reads them.
 */
package com.pelledor.lib.alcoholf2;

import static com.pelledor.lib.alcoholf2.SettingTest.button;
import static com.pelledor.lib.alcoholf2.SettingTest.items;
import static com.pelledor.lib.alcoholf2.SettingTest.select;
import static com.pelledor.lib.alcoholf2.SettingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Phone;

public class WifiSettingTest extends KioskTest {
    /**
     * Null until openWifiSettings runs; connection and configured use it.
     */
    WifiManager wifiManager;
    MainActivity login;
    ActivityController<wifisetting> wifiScreen;

    /** The chosen network is added and enabled; once it is the connection, wifiinit.txt and 連線成功. */
    @Test
    public void connectsToTheChosenNetwork() throws Exception {
        wifisetting screen = openWifiSettings();
        choose(screen, "Guest", "WPA2", "secret");
        // WifiConfiguration holds the SSID wrapped in double quotes while scan results hold it
        // bare, so the lookup uses the quoted form.
        WifiConfiguration added = configured("\"Guest\"").get(0);
        assertEquals("\"secret\"", added.preSharedKey);
        // The shadow's last enabled network is a pair whose first element is the id given to
        // enableNetwork, so this proves that the added configuration was the one enabled.
        assertEquals(added.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        // Guest becomes the connection only after the add has been checked, so 連線成功 can only come
        // after the screen sees the connection change.
        connection("Guest");
        waitFor("連線成功", 10, () -> text(screen, R.id.status).equals("連線成功"));
        // The saved line is SSID, password and type, unquoted and joined by semicolons, in that
        // order.
        assertEquals("Guest;secret;WPA2", read("wifiinit.txt"));
        assertEquals("WIFI: Guest\n", text(screen, R.id.wifiinfo));
        // the Wi-Fi drops: the login screen adds and enables the saved network again
        button(screen, "返回").performClick();
        // The arguments are detailed state, type, subtype 0, available, then state.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are set down so that no network type reports a connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, down);
        Phone.run(Duration.ofSeconds(31));
        List<WifiConfiguration> again = configured("\"Guest\"");
        // Nothing removes the first configuration, so the network added again makes two entries
        // with the same SSID.
        assertEquals(2, again.size());
        assertEquals(again.get(1).networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
    }

    /** A network that never becomes the connection: 連線失敗 after ten tries, nothing saved. */
    @Test
    public void failsAfterTenTries() throws Exception {
        wifisetting screen = openWifiSettings();
        // Office is chosen, but the connection set below stays Guest, so the SSID the screen waits
        // for never appears.
        choose(screen, "Office", "WPA", "wrong");
        connection("Guest");
        long start = System.currentTimeMillis();
        waitFor("連線失敗", 40, () -> text(screen, R.id.status).equals("連線失敗"));
        // Measured on the wall clock: the ten tries must be spread over at least 19 seconds, so a
        // loop that retried at once would fail here.
        assertTrue(System.currentTimeMillis() - start >= 19_000);
        // card is the folder that read takes wifiinit.txt from; a failed connection must leave the
        // file absent.
        assertFalse(new File(card, "wifiinit.txt").exists());
    }

    /** A WEP password goes into the first WEP key; a screen closed other than by back stops its clock. */
    @Test
    public void wepKeyAndClosing() throws Exception {
        wifisetting screen = openWifiSettings();
        choose(screen, "Office", "WEP", "12345");
        WifiConfiguration added = configured("\"Office\"").get(0);
        // The WEP password is quoted like the WPA key, and only slot 0 is checked.
        assertEquals("\"12345\"", added.wepKeys[0]);
        connection("Office");
        waitFor("連線成功", 10, () -> text(screen, R.id.status).equals("連線成功"));
        // The activity is closed through the lifecycle, not through 返回.
        wifiScreen.pause().stop().destroy();
        // hasCallbacks is true while that Runnable is still queued on the screen's handler, so it
        // must be removed when the screen is destroyed.
        assertFalse(screen.handler.hasCallbacks(screen.setMainTime));
    }

    private wifisetting openWifiSettings() throws Exception {
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The scan results must exist before the screen opens; choose expects its list in this
        // same order, Office then Guest.
        shadowOf(wifiManager).setScanResults(List.of(scan("Office"), scan("Guest")));
        login = Phone.launch().get();
        login.findViewById(R.id.btnwifisetting).performClick();
        // Robolectric records the started intent without starting the activity, so the screen is
        // built below from that same intent.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(wifisetting.class.getName(), intent.getComponent().getClassName());
        wifiScreen = Robolectric.buildActivity(wifisetting.class, intent).setup();
        wifisetting screen = wifiScreen.get();
        Phone.run(Duration.ofMillis(100));
        return screen;
    }

    private void choose(wifisetting screen, String ssid, String type, String password) {
        Spinner list = screen.findViewById(R.id.spwifilist);
        assertEquals(List.of("Office", "Guest"), items(list));
        // indexOf gives -1 for an SSID that is missing from the list, and that value goes to
        // select unchecked.
        select(list, items(list).indexOf(ssid));
        Spinner types = screen.findViewById(R.id.spwifitype);
        assertEquals(List.of("NONE", "IEEE8021XEAP", "WEP", "WPA", "WPA2"), items(types));
        select(types, items(types).indexOf(type));
        ((EditText) screen.findViewById(R.id.edpw)).setText(password);
        button(screen, "連線").performClick();
        // The status changes as soon as 連線 is pressed, before any connection exists.
        assertEquals("連線中...", text(screen, R.id.status));
    }

    private void connection(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /**
     * Keeps the order that getConfiguredNetworks gives; it returns an empty list when nothing
     * matches, so a following get(0) fails the test.
     */
    private List<WifiConfiguration> configured(String ssid) {
        List<WifiConfiguration> found = new ArrayList<>();
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks())
            if (configuration.SSID.equals(ssid))
                found.add(configuration);
        return found;
    }

    private static ScanResult scan(String ssid) {
        // Only the SSID is set; the screen's list uses nothing else.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }
}
