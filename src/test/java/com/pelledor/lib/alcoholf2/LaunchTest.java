/*
 * Checks the launcher: it opens the login screen under the GlobalVariable application with the
 * employee ID field shown, and the clock text is filled in only after phone time passes. The
 * second test leaves only Wi-Fi connected and follows app.iConnect while StandIns.web first
 * answers and then stops.
 */
package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Phone;
import standin.StandIns;

public class LaunchTest extends KioskTest {
    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        MainActivity screen = Phone.launch().get();
        assertTrue(screen.getApplication() instanceof GlobalVariable);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edempid).getVisibility());
        // The clock text is still empty right after launch; after two seconds of looper time it
        // reads HH:mm.
        assertTrue(((TextView) screen.findViewById(R.id.txtTime)).getText().toString().isEmpty());
        Phone.run(java.time.Duration.ofSeconds(2));
        assertTrue(((TextView) screen.findViewById(R.id.txtTime)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    /** The keepalive sets iConnect from the web service's answer and the icon follows, on Wi-Fi alone. */
    @Test
    public void keepaliveFollowsTheWebService() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes mobile data, so the keepalive sees only a connected Wi-Fi network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity screen = Phone.launch().get();
        // iConnect becomes 0 once the web service has replied, and the icon is then the connecting
        // drawable.
        waitFor("keepalive reply", 10, () -> app.iConnect == 0);
        ImageView icon = screen.findViewById(R.id.imgConnect_1);
        assertEquals(R.drawable.connecting, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Stopping the web service should move iConnect to 1; the finally block restarts it so
        // later tests find it running.
        StandIns.web.stop();
        try {
            waitFor("keepalive failure", 15, () -> app.iConnect == 1);
        } finally {
            StandIns.web.start();
        }
    }
}
