/*
 * Stand-in for the label printer SDK's service (a vendor jar that no registry serves; the printer
 * is a device). Its binder links only to the address of a paired Bluetooth device, and appends
 * the bytes of each job it is sent while linked to the file that the system property printer.out
 * names (target/printer.out by default).
 */
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;

import java.io.FileOutputStream;
import java.io.IOException;

public class PosprinterService extends Service {
    private final PrinterBinder binder = new PrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class PrinterBinder extends Binder implements IMyBinder {
        private String linkedAddress = null;

        @Override
        public void ConnectBtPort(String bluetoothAddress, TaskCallback callback) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (device.getAddress().equalsIgnoreCase(bluetoothAddress)) {
                        linkedAddress = bluetoothAddress;
                        callback.OnSucceed();
                        return;
                    }
                }
            }
            callback.OnFailed();
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            if (linkedAddress == null) {
                callback.OnFailed();
            } else {
                linkedAddress = null;
                callback.OnSucceed();
            }
        }

        @Override
        public void CheckLinkedState(TaskCallback callback) {
            if (linkedAddress == null)
                callback.OnFailed();
            else
                callback.OnSucceed();
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData processData) {
            if (linkedAddress == null) {
                callback.OnFailed();
                return;
            }
            try (FileOutputStream out = new FileOutputStream(System.getProperty("printer.out", "target/printer.out"), true)) {
                for (byte[] data : processData.processDataBeforeSend())
                    out.write(data);
                callback.OnSucceed();
            } catch (IOException e) {
                callback.OnFailed();
            }
        }
    }
}
