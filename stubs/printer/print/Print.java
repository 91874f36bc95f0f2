/*
 * Stand-in for the SDK of the "BT Printer" receipt printers (a vendor jar that no registry
 * serves; the printer is a device). A port opens only for the address of a paired Bluetooth
 * device; what the printer is sent is appended, in LanguageEncode, to the file that the system
 * property printer.out names (target/printer.out by default).
 */
package print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class Print {
    public static String LanguageEncode = "gb2312";
    private static String openAddress = null;

    public static int PortOpen(Context context, String portSetting) {
        String[] parts = portSetting.split(",", 2);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (parts.length < 2 || !parts[0].equals("Bluetooth") || adapter == null)
            return -1;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(parts[1])) {
                openAddress = parts[1];
                return 0;
            }
        }
        return -2;
    }

    public static boolean IsOpened() {
        return openAddress != null;
    }

    public static void PortClose() {
        openAddress = null;
    }

    /** ESC R n: the international character set. */
    public static int SetCharacterSet(byte set) {
        return send(new byte[]{0x1B, 'R', set});
    }

    public static int PrintText(String text) {
        return PrintText(text, 0, 0, 0);
    }

    /** ESC a n (alignment), ESC ! n (attribute), GS ! n (size), then the text. */
    public static int PrintText(String text, int alignment, int attribute, int textSize) {
        try {
            send(new byte[]{0x1B, 'a', (byte) alignment, 0x1B, '!', (byte) attribute, 0x1D, '!', (byte) textSize});
            return send(text.getBytes(LanguageEncode));
        } catch (IOException e) {
            return -1;
        }
    }

    /** GS V m n: feeds n lines and cuts (m 1: partial cut). */
    public static int CutPaper(int mode, int lines) {
        return send(new byte[]{0x1D, 'V', (byte) (65 + mode), (byte) lines});
    }

    private static int send(byte[] data) {
        if (!IsOpened())
            return -1;
        try (FileOutputStream out = new FileOutputStream(System.getProperty("printer.out", "target/printer.out"), true)) {
            out.write(data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
