/*
 * Stand-in for what the kiosk's Android system does for the app, under Robolectric: it grants
 * the permissions the manifest asks for, gives the phone its IMEI, binds PosprinterService to
 * the printer stand-in's binder (Robolectric binds nothing by itself), points the app's server
 * address at this machine and starts MainActivity from the launcher intent.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelledor.lib.alcoholf2.GlobalVariable;
import com.pelledor.lib.alcoholf2.MainActivity;

import net.posprinter.service.PosprinterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class Phone {
    public static final String IMEI = "867530900000001";

    /** Prepares the system for the app and gives the app's application object. */
    public static GlobalVariable boot() throws Exception {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted at once, with no prompt, whereas
        // Android 6.0 and later grants dangerous permissions only when the user allows them at run
        // time.
        shadowOf(app).grantPermissions(permissions);
        // Every run reports this one fixed device ID, where a real phone reports its own.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Intent bind = new Intent(app, PosprinterService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PosprinterService.class),
                Robolectric.buildService(PosprinterService.class, bind).create().get().onBind(bind));
        app.Server_Address = "127.0.0.1";
        return app;
    }

    /** Pairs Bluetooth devices with the phone, as "address;name" pairs. */
    public static void pair(String... devices) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String device : devices) {
            BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.split(";")[0]);
            shadowOf(d).setName(device.split(";")[1]);
            bonded.add(d);
        }
        // The devices count as bonded at once, with none of the pairing exchange a real Bluetooth
        // bond needs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /**
     * Starts the app from the launcher intent, as the home screen does. On the kiosk the first
     * keepalive reply comes back while the screen is created; here the first one waits for the
     * HTTP client's classes to load, so the start waits up to 5 s for it when the web service is up.
     */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
        for (int i = 0; i < 50 && app.iConnect != 0 && StandIns.web.isRunning(); i++)
            Thread.sleep(100);
        return controller.start().postCreate(null).resume().visible();
    }

    /** Lets the main looper run for the given time, as the phone's clock passes. */
    public static void run(Duration time) {
        // Queued work and the clock move on only when this is called, whereas on a phone time
        // passes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
