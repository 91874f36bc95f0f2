/*
 * Provides a settings screen where the user picks an operator and station, turns Bluetooth printer
 * use on or off, scans for nearby imaging-class Bluetooth devices and connects to one. The choices
 * are saved to small text files under globalVariable.getPath() and sent as an HTTP GET. Worker
 * threads and the Bluetooth receiver do not touch views themselves: they post keyed messages
 * through SendMsg to handleMessageSub, which updates the status, info, clock and Bluetooth widgets
 * on the main thread. onStart starts the isHaveBT polling thread, builds the spinners and starts
 * the once-a-second setMainTime tick, which also releases the keydown debounce and closes a scan
 * window. A scan fills the parallel namelist and maclist, and choosing an entry sets mac and
 * btname. Connecting opens the printer either through the Print library or through the binder from
 * GlobalVariable, then rewrites init.txt and btdata.txt.
 */
package com.pelledor.lib.alcoholf2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.posprinter.posprinterface.TaskCallback;

import print.Print;

public class setting extends Activity {
    /**
     * Shared by every instance; the static block fills it once with the only two actions mReceiver
     * handles, and scanbtprinter registers the receiver with it on each scan.
     */
    private static IntentFilter s_intentFilter = new IntentFilter();
    GlobalVariable globalVariable;
    httpconnect httpconnect;
    ImageView connectIcon;
    Context mcontext;
    Spinner operatorSpinner;
    Spinner stationSpinner;
    Spinner btNameSpinner;
    private Thread mThread_Scan;
    private Thread mThread_Conn;
    private Thread mThread_SaveBtData;
    private Thread mThread_SaveStationData;
    TextView timeText;
    TextView infoText;
    TextView statusText;
    WifiManager wifiManager;
    /**
     * Debounce for the action buttons: a handled press sets keydown and zeroes keycount, then
     * setMainTime raises keycount once per tick and clears keydown when it passes 2. Counting 1,
     * 2, 3 means further presses are ignored for about three ticks.
     */
    boolean keydown = false;
    int keycount = 0;
    Handler handler = new Handler();
    /**
     * Last "HH:mm" text shown; setMainTime compares the current minute against it, so the clock
     * text and the network icon refresh only when the minute changes.
     */
    public String timech = "";
    String operator = "";
    String station = "";
    String line = "";
    /**
     * Device picked in btNameSpinner; while mac is still empty, conn and runConn skip connecting
     * but still set keydown.
     */
    String mac = "";
    String btname = "";
    /**
     * Counts taps on the info text and is reset to 0 on the fifth, so each opening of the system
     * settings needs five fresh taps.
     */
    int tapcount = 0;
    /**
     * Ticks counted by setMainTime while isHaveBT is set, capped at 21; scan resets it to 0, and
     * reaching 20 closes the scan window once.
     */
    int bttimeout = 0;

    //藍芽
    public ArrayList<String> namelist = new ArrayList<String>();
    /**
     * namelist and maclist are parallel: index i in one belongs to the device at index i in the
     * other, and the spinner listeners read both at the selected position. Both are cleared at the
     * start of each scan, and entries are added only by mReceiver.
     */
    public ArrayList<String> maclist = new ArrayList<String>();
    /**
     * Tracks whether mReceiver is registered and is tested before each unregisterReceiver call;
     * setMainTime sets it back to false after unregistering, but back does not.
     */
    private boolean isRegister = false;
    /**
     * Loop flag for runCheckHaveBT; onStart starts a polling thread only while it is false, so
     * repeated starts do not stack threads, and back clears it to end the loop.
     */
    private boolean isRunning_CheckHaveBT = false;
    /**
     * Hold the "sync" processes started after writing btdata1.txt and stationdata.txt; the code
     * does not wait for either to finish.
     */
    private Process syncBtProcess;
    private Process sdstation;

    static {
        s_intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        s_intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

    }

    /**
     * The fullscreen flag and requestWindowFeature run before setContentView because Android
     * rejects a window feature request once content is set. Views are not looked up here; initview
     * runs in onStart, so the view fields stay null until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        globalVariable = (GlobalVariable) getApplication();
        setContentView(R.layout.setting);
        httpconnect = new httpconnect(this);
        mcontext = this;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        test1();
        SetBtn();
    }

    /**
     * Looks up the views, wires the five-tap shortcut on the info text, and fills operatorSpinner
     * from getOperatorlist with the saved operator code preselected. Choosing an operator rebuilds
     * stationSpinner from the getStationlist maps whose "pos" equals the chosen index as a string;
     * for example, index 2 keeps the maps with pos "2". onStart calls this on every start, so
     * adapters and listeners are recreated each time.
     */
    public void initview() {
        connectIcon = (ImageView) findViewById(R.id.imgConnect_1);
        timeText = (TextView) findViewById(R.id.txtTime);
        infoText = (TextView) findViewById(R.id.info);
        statusText = (TextView) findViewById(R.id.status);
        operatorSpinner = (Spinner) findViewById(R.id.spop);
        stationSpinner = (Spinner) findViewById(R.id.spstation);
        btNameSpinner = (Spinner) findViewById(R.id.spbtname);
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("appdev", "logo ck");
                tapcount++;
                // five taps on the info text open the system settings
                if (tapcount == 5) {
                    // Logs the event and opens the Android system settings screen through the
                    // standard settings intent.
                    globalVariable.writelog("後門");
                    Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    mcontext.startActivity(i);
                    tapcount = 0;
                }
            }
        });
        Log.d("appdev", "getOperatorlist:" + globalVariable.getOperatorlist().size());
        ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, globalVariable.getOperatorlist());
        adp1.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(adp1);
        // indexOf gives -1 when the saved operator code is not in the list.
        int i = globalVariable.getOperatorlist().indexOf(globalVariable.getOperatorCode());
        operatorSpinner.setSelection(i);
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("appdev", "opsel " + position);
                // With more than six operators, picking the last entry is treated as picking the
                // one before it. For example, with 8 entries position 7 becomes 6, so both entries
                // list the same stations.
                if (globalVariable.getOperatorlist().size() > 6) {
                    if (position == globalVariable.getOperatorlist().size() - 1)
                        position = position - 1;
                }
                Log.d("appdev", "opsel1 " + position);
                // The operator text comes from the selected item, not from the adjusted position,
                // so for the last entry it is that entry's own text.
                operator = (String) operatorSpinner.getSelectedItem();
                List<String> st = new ArrayList<>();
                List<String> ll = new ArrayList<>();
                int iStationCount = 0;
                String station_name = "";
                String LINE_category = "";
                // Collects station names and their LINE_category in list order; station_name and
                // LINE_category end up holding the last match.
                for (int j = 0; j < globalVariable.getStationlist().size(); j++) {
                    if (globalVariable.getStationlist().get(j).get("pos").equals(String.valueOf(position))) {
                        iStationCount++;
                        station_name = globalVariable.getStationlist().get(j).get("station_name");
                        LINE_category = globalVariable.getStationlist().get(j).get("LINE_category");
                        st.add(globalVariable.getStationlist().get(j).get("station_name"));
                        ll.add(globalVariable.getStationlist().get(j).get("LINE_category"));
                        Log.d("appdev", "st " + st.size());
                    }
                    // On the final pass, if six or more stations matched, the last matched one is
                    // appended again. For example, 6 matches give 7 spinner entries, and the last
                    // two are the same.
                    if (j == globalVariable.getStationlist().size() - 1) {

                        if (iStationCount >= 6) {
                            st.add(station_name);
                            ll.add(LINE_category);
                            Log.d("appdev", "st1 " + st.size());
                        }


                    }
                }
                ArrayAdapter<String> adp2 = new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_dropdown_item, st);
                adp2.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                stationSpinner.setAdapter(adp2);
                // Preselects the saved station; indexOf returns -1 when it is not among this
                // operator's stations.
                stationSpinner.setSelection(st.indexOf(globalVariable.getStation()));
                stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d("appdev", "stationsel " + position);
                        // Only the field is set here; nothing reaches globalVariable or disk until
                        // save runs.
                        station = (String) stationSpinner.getSelectedItem();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void test1(){

    }

    /**
     * Wires three images. The bt and test images run the scan and connect steps on new worker
     * threads, and only while isHaveBT is set. Light_boxYes toggles isHaveBT, swaps its tick or
     * box icon to match, and persists the new value through runSaveBtData.
     */
    private void SetBtn() {
        ImageView btn = (ImageView) this.findViewById(R.id.bt);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (globalVariable.isHaveBT) {
                    mThread_Scan = new Thread(runScan);
                    mThread_Scan.start();
                }

            }
        });
        ImageView btn1 = (ImageView) this.findViewById(R.id.test);
        btn1.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (globalVariable.isHaveBT) {
                    mThread_Conn = new Thread(runConn);
                    mThread_Conn.start();
                }
            }
        });
        ImageView btn3 = (ImageView) this.findViewById(R.id.Light_boxYes);
        btn3.setOnClickListener(new ImageView.OnClickListener() {

            public void onClick(View v) {
                if (globalVariable.isHaveBT) {
                    ImageView btn2 = (ImageView) findViewById(R.id.Light_boxYes);
                    btn2.setImageResource(R.drawable.task_security_box);
                    globalVariable.isHaveBT = false;
                } else {
                    ImageView btn2 = (ImageView) findViewById(R.id.Light_boxYes);
                    btn2.setImageResource(R.drawable.task_security_tick);
                    globalVariable.isHaveBT = true;
                }
                mThread_SaveBtData = new Thread(runSaveBtData);
                mThread_SaveBtData.start();
            }
        });
    }

    private Runnable runScan = new Runnable() {
        public void run() {
            globalVariable.writelog("setting 按掃描");
            // Uses the same debounce and list reset as scan(View) but runs on a worker thread.
            // scanbtprinter is itself a thread, so this thread ends right after starting it.
            if (!keydown) {
                maclist.clear();
                namelist.clear();
                scanbtprinter scanbtprinter1 = new scanbtprinter();
                scanbtprinter1.start();
                keydown = true;
                keycount = 0;
                bttimeout = 0;
            }
        }
    };

    /**
     * Overwrites stationdata.txt with "operator;station;line" read from globalVariable, so save
     * must set those values before starting this thread. Afterward the "sync" command asks the
     * system to flush buffered writes to storage.
     */
    private Runnable runSaveStationData = new Runnable() {
        public void run() {

            try {
                FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "/stationdata.txt", false);
                //寫入該字串資訊
                mFileWriter.write(globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine());
                mFileWriter.close();
                sdstation = Runtime.getRuntime().exec("sync");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("iodev", "SaveStationData error:" + e);
            }

        }
    };

    /**
     * Worker-thread twin of conn(View).
     */
    private Runnable runConn = new Runnable() {
        // Posts the connecting status before the keydown check, so it appears even when the press
        // is ignored. Names containing "BT Printer" go through the Print library as printer device
        // 0. Every other device goes through the binder as device 1: a linked port is disconnected
        // first and connectprint runs from the disconnect callback, while an unlinked port goes
        // straight to connectprint.
        public void run() {
            globalVariable.writelog("setting 按連接" + " / keydown:" + keydown + " / mac:" + mac + " / btname:" + btname);
            Log.i("appdev", "conn ");
            SendMsg("tv3", "藍芽連線中...請勿操作...");
            if (!keydown) {
                if (!mac.equals("")) {
                    if (btname.contains("BT Printer")) {
                        globalVariable.setPrinterdev(0);
                        try {
                            // A port still open from an earlier connection is closed first, so
                            // PortOpen always starts from a closed port.
                            if (Print.IsOpened()) {
                                Print.PortClose();
                            }
                            // The port string is "Bluetooth," followed by the chosen MAC; a result
                            // of 0 means the port opened, and any other value shows the failure
                            // status.
                            int result = Print.PortOpen(mcontext, "Bluetooth," + mac);
                            Log.i("appdev", "result " + result);
                            globalVariable.writelog("setting 按連接" + " / result:" + result);
                            if (result == 0) {
                                // Encoding and character set are set right after a successful
                                // open, before any printing uses the port.
                                Print.LanguageEncode = "big5";
                                Print.SetCharacterSet((byte) 0);
                                SendMsg("tv3", "連線成功");
                                globalVariable.writelog("setting 連線成功");
                                globalVariable.setBTname(btname);
                                globalVariable.setBTMAC(mac);
                                SendMsg("tv2", "version: " + globalVariable.getVersion() + "\n業者: " + globalVariable.getOperatorCode() + "\n場站: " + globalVariable.getStation() + "\nLINE: " + globalVariable.getLine() + "\ntimes: " + globalVariable.getDevicetimes() + "\nID: " + globalVariable.getDevice_ID() + "\nBT: " + globalVariable.getBTname());
                                try {
                                    // btdata.txt holds "btname;mac". FileOutputStream opens
                                    // without append, so each successful connect replaces the
                                    // previous content.
                                    File init = new File(globalVariable.getPath(), "btdata.txt");
                                    if (!init.exists()) {
                                        init.createNewFile();
                                    }
                                    FileOutputStream fos = new FileOutputStream(init);
                                    fos.write((globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                                    fos.close();
                                } catch (Exception e) {
                                    globalVariable.writeexception(e);
                                    e.printStackTrace();
                                }
                                try {
                                    // init.txt holds six fields:
                                    // "operator;station;line;times;btname;btmac". It is rewritten
                                    // here, in save, in conn and in connectprint with the same
                                    // layout.
                                    File init = new File(globalVariable.getPath(), "init.txt");
                                    if (!init.exists()) {
                                        init.createNewFile();
                                    }
                                    FileOutputStream fos = new FileOutputStream(init);

                                    fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes() + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                                    fos.close();
                                } catch (Exception e) {
                                    globalVariable.writeexception(e);
                                    e.printStackTrace();
                                }
                            } else {
                                SendMsg("tv3", "連線失敗");
                                globalVariable.writelog("setting 連線失敗");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i("appdev", "conn ");
                        globalVariable.setPrinterdev(1);
                        GlobalVariable.getBinder().CheckLinkedState(new TaskCallback() {
                            @Override
                            public void OnSucceed() {
                                Log.i("appdev", "OnSucceed ");
                                globalVariable.writelog("setting 已連線");
                                GlobalVariable.getBinder().DisconnectCurrentPort(new TaskCallback() {
                                    @Override
                                    public void OnSucceed() {
                                        Log.i("appdev", "OnSucceed 1 ");
                                        globalVariable.writelog("setting 斷線成功");
                                        globalVariable.setIsopen(false);
                                        connectprint(mac);
                                    }

                                    @Override
                                    public void OnFailed() {
                                        Log.i("appdev", "OnFailed 1 ");
                                        globalVariable.writelog("setting 斷線失敗");
                                    }
                                });

                            }

                            @Override
                            public void OnFailed() {
                                Log.i("appdev", "OnFailed ");
                                globalVariable.writelog("setting 未連線");
                                globalVariable.setIsopen(false);
                                connectprint(mac);
                            }
                        });
                    }
                }
                // keydown is set after every handled press, even when no device was chosen and
                // nothing was attempted.
                keydown = true;
                keycount = 0;
            }
        }
    };

    /**
     * Polls isHaveBT every 100 ms and shows or hides the scan and connect labels. It runs until
     * back() clears isRunning_CheckHaveBT; onStart() starts it when none runs.
     */
    private Runnable runCheckHaveBT = new Runnable() {
        // The flag is tested again before sleeping, so when back clears it the loop exits without
        // an extra 100 ms wait.
        public void run() {
            while (isRunning_CheckHaveBT) {
                if (globalVariable.isHaveBT) {
                    SendMsg("havebt", "ok");
                } else {
                    SendMsg("nobt", "ok");
                }
                if (isRunning_CheckHaveBT)
                    globalVariable.Sleep(100);
            }

        }
    };

    /**
     * Overwrites btdata1.txt with "true" or "false" from isHaveBT as it is when the thread runs,
     * then starts "sync" to flush the write.
     */
    private Runnable runSaveBtData = new Runnable() {
        public void run() {
            try {
                FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "/btdata1.txt", false);
                //寫入該字串資訊
                mFileWriter.write(globalVariable.isHaveBT + "");
                mFileWriter.close();

                syncBtProcess = Runtime.getRuntime().exec("sync");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("iodev", "SaveBrightnessData error:" + e);
            }
            globalVariable.writelog(" / " + "globalVariable.isHaveBT:" + globalVariable.isHaveBT);
        }
    };

    /**
     * Stops the polling thread by clearing its flag, cancels the clock tick and unregisters
     * mReceiver before finishing. All of this is skipped while keydown is set, so pressing back
     * within about three ticks of another action does nothing.
     */
    public void back(View v) {
        globalVariable.writelog("setting 按返回");
        if (!keydown) {
            if (isRunning_CheckHaveBT) {
                isRunning_CheckHaveBT = false;
            }
            try {
                handler.removeCallbacks(setMainTime);
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            try {
                if (isRegister) {
                    this.unregisterReceiver(this.mReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            finish();
            keydown = true;
            keycount = 0;
        }
    }

    /**
     * Clears both lists so earlier results do not mix in, starts scanbtprinter, and zeroes
     * bttimeout so setMainTime closes the scan window 20 ticks later. Unlike the bt image, this
     * does not check isHaveBT first.
     */
    public void scan(View v) {
        globalVariable.writelog("setting 按掃描");
        if (!keydown) {
            maclist.clear();
            namelist.clear();
            scanbtprinter scanbtprinter1 = new scanbtprinter();
            scanbtprinter1.start();
            keydown = true;
            keycount = 0;
            bttimeout = 0;
        }
    }

    /**
     * Copies the spinner choices into globalVariable, then looks up the station map whose pos
     * equals the operator's index and whose name matches, to take LINE_category and id from it. If
     * several maps match, the last one wins; if none matches, line and id keep their earlier
     * values.
     */
    public void save(View v) {
        globalVariable.writelog("setting 按儲存");
        if (!keydown) {
            SendMsg("tv3", "儲存成功");
            globalVariable.setOperatorCode(operator);
            globalVariable.setStation(station);
            for (int i = 0; i < globalVariable.getStationlist().size(); i++) {
                // indexOf returns the first position holding the operator text, and that position
                // is compared as a string with each map's "pos".
                if (globalVariable.getStationlist().get(i).get("pos").equals(String.valueOf(globalVariable.getOperatorlist().indexOf(operator))) && globalVariable.getStationlist().get(i).get("station_name").equals(station)) {
                    line = globalVariable.getStationlist().get(i).get("LINE_category");
                    globalVariable.setLine(line);
                    globalVariable.setId(globalVariable.getStationlist().get(i).get("id"));
                }
            }
            SendMsg("tv2", "version: " + globalVariable.getVersion() + "\n業者: " + globalVariable.getOperatorCode() + "\n場站: " + globalVariable.getStation() + "\nLINE: " + globalVariable.getLine() + "\ntimes: " + globalVariable.getDevicetimes() + "\nID: " + globalVariable.getDevice_ID() + "\nBT: " + globalVariable.getBTname());
            // stationdata.txt is written on its own thread while init.txt is written below on the
            // calling thread, so the two writes can finish in either order.
            mThread_SaveStationData = new Thread(runSaveStationData);
            mThread_SaveStationData.start();
            try {
                File init = new File(globalVariable.getPath(), "init.txt");
                if (!init.exists()) {
                    init.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(init);
                fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes() + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                fos.close();
            } catch (Exception e) {
                globalVariable.writeexception(e);
                e.printStackTrace();
            }
            // saveth sends the device-to-station mapping request, or queues it when the request
            // fails.
            saveth saveth1=new saveth();
            saveth1.start();
            keydown = true;
            keycount = 0;
        }
    }

    /**
     * Does the same work as runConn, but on the thread that handles the click. It writes init.txt
     * and then btdata.txt inside one try block, so a failure on init.txt also skips btdata.txt.
     */
    public void conn(View v) {
        globalVariable.writelog("setting 按連接");
        Log.i("appdev", "conn ");
        SendMsg("tv3", "藍芽連線中...請勿操作...");
        if (!keydown) {
            if (!mac.equals("")) {
                if (btname.contains("BT Printer")) {
                    globalVariable.setPrinterdev(0);
                    try {
                        if (Print.IsOpened()) {
                            Print.PortClose();
                        }
                        int result = Print.PortOpen(mcontext, "Bluetooth," + mac);
                        Log.i("appdev", "result " + result);
                        if (result == 0) {
                            Print.LanguageEncode = "big5";
                            Print.SetCharacterSet((byte) 0);
                            SendMsg("tv3", "連線成功");
                            globalVariable.writelog("setting 連線成功");
                            globalVariable.setBTname(btname);
                            globalVariable.setBTMAC(mac);
                            SendMsg("tv2", "version: " + globalVariable.getVersion() + "\n業者: " + globalVariable.getOperatorCode() + "\n場站: " + globalVariable.getStation() + "\nLINE: " + globalVariable.getLine() + "\ntimes: " + globalVariable.getDevicetimes() + "\nID: " + globalVariable.getDevice_ID() + "\nBT: " + globalVariable.getBTname());
                            try {
                                File init = new File(globalVariable.getPath(), "init.txt");
                                if (!init.exists()) {
                                    init.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(init);

                                fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes() + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                                fos.close();
                                // This stream opens btdata.txt directly without createNewFile;
                                // FileOutputStream creates the file if it is missing.
                                fos = new FileOutputStream(new File(globalVariable.getPath(), "btdata.txt"));
                                fos.write((globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                                fos.close();
                            } catch (Exception e) {
                                globalVariable.writeexception(e);
                                e.printStackTrace();
                            }
                        } else {
                            SendMsg("tv3", "連線失敗");
                            globalVariable.writelog("setting 連線失敗");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("appdev", "conn ");
                    globalVariable.setPrinterdev(1);
                    GlobalVariable.getBinder().CheckLinkedState(new TaskCallback() {
                        @Override
                        public void OnSucceed() {
                            Log.i("appdev", "OnSucceed ");
                            globalVariable.writelog("setting 已連線");
                            GlobalVariable.getBinder().DisconnectCurrentPort(new TaskCallback() {
                                @Override
                                public void OnSucceed() {
                                    Log.i("appdev", "OnSucceed 1 ");
                                    globalVariable.writelog("setting 斷線成功");
                                    globalVariable.setIsopen(false);
                                    connectprint(mac);
                                }

                                @Override
                                public void OnFailed() {
                                    Log.i("appdev", "OnFailed 1 ");
                                    globalVariable.writelog("setting 斷線失敗");
                                }
                            });

                        }

                        @Override
                        public void OnFailed() {
                            Log.i("appdev", "OnFailed ");
                            globalVariable.writelog("setting 未連線");
                            globalVariable.setIsopen(false);
                            connectprint(mac);
                        }
                    });
                }
            }
            keydown = true;
            keycount = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // "setbt" makes the toggle icon match isHaveBT before the views are rebuilt.
        SendMsg("setbt", "ok");
        if (!isRunning_CheckHaveBT) {
            isRunning_CheckHaveBT = true;
            Thread mThread_CheckHaveBT = new Thread(runCheckHaveBT);
            mThread_CheckHaveBT.start();
        }
        initview();
        initdata();
        // removeCallbacks before postDelayed keeps a single setMainTime chain when onStart runs
        // again, so the clock never ticks twice per second.
        handler.removeCallbacks(setMainTime);
        handler.postDelayed(setMainTime, 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reads the Wi-Fi SSID only when getSDok is true and uses it only for logging. It then fills
     * the info text; the logged text omits the LINE value that the displayed text includes.
     */
    public void initdata() {
        String ssid = "";
        try {
            if (globalVariable.getSDok()) {
                WifiInfo info = wifiManager.getConnectionInfo();
                ssid = info.getSSID();
            }
            Log.d("appdev", "ssid" + ssid);
            globalVariable.writelog("wifisetting initdata ssid " + ssid);
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        String ver = "version: " + globalVariable.getVersion() + "\n業者: " + globalVariable.getOperatorCode() + "\n場站: " + globalVariable.getStation() + "\ntimes: " + globalVariable.getDevicetimes() + "\nID: " + globalVariable.getDevice_ID() + "\nBT: " + globalVariable.getBTname();
        globalVariable.writelog("initdata " + ver);
        SendMsg("tv2", "version: " + globalVariable.getVersion() + "\n業者: " + globalVariable.getOperatorCode() + "\n場站: " + globalVariable.getStation() + "\nLINE: " + globalVariable.getLine() + "\ntimes: " + globalVariable.getDevicetimes() + "\nID: " + globalVariable.getDevice_ID() + "\nBT: " + globalVariable.getBTname());
    }

    /**
     * Packs the key and text into a Bundle and hands it to handleMessageSub. TxtColor is set, but
     * the handler never reads it.
     */
    private void SendMsg(String Msg, String Value) {
        Bundle countBundle = new Bundle();
        countBundle.putString("Msg", Msg);//放字串
        countBundle.putString("Value", Value);
        countBundle.putInt("TxtColor", 0);
        Message msg = new Message();
        msg.setData(countBundle);
        handleMessageSub.sendMessage(msg);//交給handler
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so the no-argument
     * Handler runs handleMessage there; this is why worker threads route view changes through
     * SendMsg. Keys are compared with ==, so callers must pass these exact literals: a key built
     * at run time would match no branch and be ignored silently.
     */
    private Handler handleMessageSub = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String strMsg = msg.getData().getString("Msg");
            String strValue = msg.getData().getString("Value");
            if (strMsg == "tv3") {
                TextView tv3 = (TextView) findViewById(R.id.status);
                tv3.setText(strValue);
            } else if (strMsg == "tv2") {
                TextView tv2 = (TextView) findViewById(R.id.info);
                tv2.setText(strValue);
            } else if (strMsg == "tv1") {
                TextView txtTime = (TextView) findViewById(R.id.txtTime);
                txtTime.setText(strValue);
            } else if (strMsg == "nobt") {
                TextView txtbtscan = (TextView) findViewById(R.id.txtbtscan);
                txtbtscan.setVisibility(View.INVISIBLE);
                TextView txtconn = (TextView) findViewById(R.id.txtconnn);
                txtconn.setVisibility(View.INVISIBLE);
            } else if (strMsg == "havebt") {
                TextView txtbtscan = (TextView) findViewById(R.id.txtbtscan);
                txtbtscan.setVisibility(View.VISIBLE);
                TextView txtconn = (TextView) findViewById(R.id.txtconnn);
                txtconn.setVisibility(View.VISIBLE);
            } else if (strMsg == "setbt") {
                if (globalVariable.isHaveBT) {
                    ImageView btn2 = (ImageView) findViewById(R.id.Light_boxYes);
                    btn2.setImageResource(R.drawable.task_security_tick);
                } else {
                    ImageView btn2 = (ImageView) findViewById(R.id.Light_boxYes);
                    btn2.setImageResource(R.drawable.task_security_box);
                }
            }
        }
    };
    /**
     * Runs about once a second on the main thread. Each tick refreshes the clock and network icon
     * when the minute changes, advances the keydown debounce, runs the scan-window countdown, and
     * then reschedules itself.
     */
    Runnable setMainTime = new Runnable() {
        @Override
        public void run() {
            SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm");
            Date current = new Date();
            // For example, if timech is "09:14" and the clock now reads 09:15, the strings differ,
            // so the icon and time update; every other tick in that minute skips the block.
            if (!timech.equals(sdFormat.format(current))) {
                if (globalVariable.testNetwork()) {
                    connectIcon.setImageDrawable(getResources().getDrawable(R.drawable.connecting));
                    Log.d("appdev", "connecting");

                } else {
                    connectIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_connecting));
                }
                SendMsg("tv1", sdFormat.format(current));
            }
            if (keydown) {
                keycount++;
                if (keycount > 2) {
                    keydown = false;
                }
            }
            if (globalVariable.isHaveBT) {
                try {
                    Log.i("appdev", "bttimeout " + bttimeout);
                    // The cap at 21 makes the "== 20" test fire once per scan: 19 goes to 20 and
                    // fires, then 20 goes to 21 and stays there until scan zeroes it.
                    if (bttimeout < 21) {
                        bttimeout++;
                    }
                    // scan time is up: stop listening and show what was found
                    if (bttimeout == 20) {
                        // Unregistering stops further found broadcasts from adding to the lists
                        // shown in the spinner.
                        if (isRegister) {
                            setting.this.unregisterReceiver(mReceiver);
                            isRegister = false;
                        }
                        globalVariable.writelog("藍芽搜尋結束1");
                        SendMsg("tv3", "藍芽搜尋結束");
                        // The adapter wraps namelist itself. This branch and the
                        // discovery-finished branch in mReceiver both set it, and whichever runs
                        // later replaces the other's adapter.
                        ArrayAdapter<String> adp2 = new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_dropdown_item, namelist);
                        adp2.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                        btNameSpinner.setAdapter(adp2);
                        btNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                Log.d("appdev", "btname " + position);
                                // Reads both parallel lists at the same position, which keeps the
                                // chosen MAC paired with its shown name.
                                mac = maclist.get(position);
                                btname = namelist.get(position);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // timech is stored after the comparison above, so the next tick detects the following
            // minute change.
            timech = sdFormat.format(current);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Registers mReceiver before starting discovery, so early found events are not missed. If a
     * discovery is already running, it is cancelled and the adapter is disabled, then the thread
     * waits 2 s. Then it enables the adapter if it is off and waits another 2 s, because enable()
     * returns before the adapter is ready, and only then starts discovery.
     */
    public class scanbtprinter extends Thread {
        @Override
        public void run() {
            super.run();
            Log.i("appdev", "scanbtprinter start");
            globalVariable.writelog("scanbtprinter start");
            // The receiver is registered on every scan, even when isRegister is already true.
            setting.this.registerReceiver(mReceiver, s_intentFilter);
            if (!isRegister)
                isRegister = true;
            if (globalVariable.getBA().isDiscovering()) {
                globalVariable.getBA().cancelDiscovery();
                globalVariable.getBA().disable();
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!globalVariable.getBA().isEnabled()) {
                globalVariable.getBA().enable();
            }
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            globalVariable.getBA().startDiscovery();
            globalVariable.setScanbt(false);
            // The status is posted from a runnable on the UI thread, though SendMsg would also
            // deliver it there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SendMsg("tv3", "藍芽搜尋中...");
                }
            });
        }
    }

    /**
     * Collects found devices into the parallel lists and fills btNameSpinner when discovery
     * finishes. Exceptions, such as a device with no Bluetooth class, are caught and only printed,
     * so one bad broadcast does not stop later ones.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.i("appdev", "action:  " + action);
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("appdev", "getMajorDeviceClass:"+device.getBluetoothClass().getMajorDeviceClass());
                    // printers have the imaging major device class
                    if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        // Discovery can report the same device more than once, so entries are
                        // deduplicated by MAC address.
                        if (maclist.indexOf(device.getAddress()) == -1) {
                            Log.d("appdev", "add" + device.getAddress());
                            Log.d("appdev", "add" + device.getName());

                            maclist.add(device.getAddress());
                            // A device without a name is listed under its address, which keeps
                            // namelist the same length as maclist.
                            namelist.add(device.getName() != null ? device.getName() : device.getAddress());
                            globalVariable.writelog("scanbtprinter start mReceiver: " + device.getAddress() + ";" + device.getName());
                        }
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    Log.d("appdev", "add" + namelist.size());
                    // Builds the spinner on the UI thread, so a discovery that finishes before 20
                    // ticks fills the spinner early.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            globalVariable.writelog("藍芽搜尋結束");
                            SendMsg("tv3", "藍芽搜尋結束");
                            ArrayAdapter<String> adp2 = new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_dropdown_item, namelist);
                            adp2.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                            btNameSpinner.setAdapter(adp2);
                            btNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    Log.d("appdev", "btname " + position);
                                    mac = maclist.get(position);
                                    btname = namelist.get(position);
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Connects through the binder only when globalVariable reports no open port; otherwise nothing
     * happens. It returns 0 in every case, and the outcome shows only through the callbacks.
     */
    public int connectprint(final String mac) {
        Log.i("appdev", "connectprint " + mac);
        try {
            if (!globalVariable.isIsopen()) {
                GlobalVariable.getBinder().ConnectBtPort(mac, new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        Log.i("appdev", "connectprint  OnSucceed");
                        SendMsg("tv3", "連線成功");
                        globalVariable.writelog("setting 連線成功");
                        // Marking the port open makes later connectprint calls skip ConnectBtPort
                        // until the binder branch of conn or runConn sets it back to false.
                        globalVariable.setIsopen(true);
                        globalVariable.setBTname(btname);
                        globalVariable.setBTMAC(mac);
                        SendMsg("tv2", "version: " + globalVariable.getVersion() + "\n業者: " + globalVariable.getOperatorCode() + "\n場站: " + globalVariable.getStation() + "\nLINE: " + globalVariable.getLine() + "\ntimes: " + globalVariable.getDevicetimes() + "\nID: " + globalVariable.getDevice_ID() + "\nBT: " + globalVariable.getBTname());
                        try {
                            File init = new File(globalVariable.getPath(), "btdata.txt");
                            if (!init.exists()) {
                                init.createNewFile();
                            }
                            FileOutputStream fos = new FileOutputStream(init);
                            fos.write((globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                            fos.close();
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        }
                        try {
                            File init = new File(globalVariable.getPath(), "init.txt");
                            if (!init.exists()) {
                                init.createNewFile();
                            }
                            FileOutputStream fos = new FileOutputStream(init);

                            fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes() + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                            fos.close();
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void OnFailed() {
                        Log.i("appdev", "connectprint  OnFailed");
                        SendMsg("tv3", "連線失敗");
                        globalVariable.writelog("setting 連線失敗");
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Sends the device-to-station mapping as an HTTP GET and tries at most twice; only a result of
     * 200 counts as success. After two failures, or when either network test fails, the request is
     * appended to temp.txt, adding one entry per failed save.
     */
    public class saveth extends Thread {
        @Override
        public void run() {
            super.run();
            // Both network tests must pass; if either fails, the request is queued straight away
            // without being sent.
            if (globalVariable.testoutNetwork() && globalVariable.testNetwork()) {
                int result = httpconnect.sendGet(httpconnect.get_AlcoholMapping_url(globalVariable.getDevice_ID(), globalVariable.getId()));
                if (result == 200) {
                    globalVariable.writelog("save ok");
                } else {
                    globalVariable.writelog("save no ok");
                    result = httpconnect.sendGet(httpconnect.get_AlcoholMapping_url(globalVariable.getDevice_ID(), globalVariable.getId()));
                    if (result == 200) {
                        globalVariable.writelog("save ok");
                    } else {
                        globalVariable.writelog("save no ok");
                        // keep the request for a later retry
                        try {
                            File file = new File(globalVariable.getPath(), "temp.txt");
                            // Creates the parent directory first so createNewFile does not fail
                            // when the data directory is missing.
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // Opened in append mode, so entries queued by earlier failed saves are
                            // kept.
                            FileOutputStream fos = new FileOutputStream(file, true);
                            fos.write((httpconnect.get_AlcoholMapping_url(globalVariable.getDevice_ID(), globalVariable.getId()+"\n")).getBytes());
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                        }
                    }
                }
            } else {
                globalVariable.writelog("save no network");
                try {
                    File file = new File(globalVariable.getPath(), "temp.txt");
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write((httpconnect.get_AlcoholMapping_url(globalVariable.getDevice_ID(), globalVariable.getId()+"\n")).getBytes());
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                }
            }
        }
    }
}
