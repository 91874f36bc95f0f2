/*
 * Runs the login screen of a measuring station. It restores station, Wi-Fi and printer settings
 * from files under globalVariable.getPath(), keeps Wi-Fi and a Bluetooth receipt printer
 * connected, and on login looks up the employee name online or in a cached driver list before
 * starting alcoholact. onCreate binds the printer service and starts one-shot worker threads.
 * onStart loads data through initdata and starts the one-second MainTime tick, which drives the
 * clock, status text, login button and Wi-Fi retries from the shared fields count, flag, keydown
 * and wifiask. Other threads resend queued records, and an update path downloads a newer APK and
 * hands it to an external installer service.
 */
package com.pelledor.lib.alcoholf2;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterTSC;

import org.json.JSONArray;
import org.json.JSONObject;

import print.Print;

/**
 * Lifecycle order matters: onCreate finds the views through initview and binds the printer
 * service, onStart fills GlobalVariable from files and schedules MainTime, and onStop removes
 * MainTime so the tick only runs while the screen is visible. Worker threads change views only
 * through runOnUiThread or SendMsg.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate after initview; printer callbacks and worker threads use it as the parent of
     * their dialogs, so they depend on onCreate having finished.
     */
    Context mcontext;
    GlobalVariable globalVariable;
    public String name = "";
    public String station = "";
    public String newversion = "";
    public String timech = "";
    ImageView imlogin;
    ImageView imsd;
    public boolean firstopen = false;
    private AudioManager audio;
    private TelephonyManager telephonyManager;
    TextView txtup;
    /**
     * Ticks counted by MainTime while sdflag is false; once it passes 10 (about ten seconds),
     * MainTime retries the storage setup itself.
     */
    public int sdch = 0;
    /**
     * Becomes true once init.txt is known to exist or once MainTime has made its one storage
     * retry; while false, MainTime keeps forcing flag to 4 so "請檢查SD卡" is shown.
     */
    public boolean sdflag = false;
    TextView timeText;
    TextView infoText;
    TextView statusText;
    ImageView connectIcon;
    /**
     * Created on the main thread, so MainTime, which it reposts every 1000 ms, runs on the UI
     * thread and may touch views directly.
     */
    Handler handler = new Handler();
    /**
     * Set by ckver and ckver_New after a check that reached the network; onStart, the storage
     * retry and the 30-second Wi-Fi check start another update thread only while it is false.
     */
    boolean ckverflag = false;
    AlertDialog processdialog;
    Intent intent = new Intent();
    Intent intentwifiset = new Intent();
    Intent intentset = new Intent();
    /**
     * Static so the printer service binder outlives this activity instance; it is also copied into
     * GlobalVariable, which contest and initdata read through GlobalVariable.getBinder().
     */
    public static IMyBinder binder;
    EditText edid;
    /**
     * MainTime increments this once per second and enables the login button when it exceeds 10.
     * Setting it to 0 keeps the button disabled for roughly another eleven seconds.
     */
    int count = 0;
    /**
     * Status code read by MainTime: 0 clears the messages, 1 shows a failed login, 2 no network, 3
     * update check, 4 check storage, 5 storage error. Guarded resets keep 5 and 6 in place, so a
     * storage error stays on screen.
     */
    int flag = 0;
    /**
     * Debounce for the buttons: a press sets it, and MainTime clears it once keycount exceeds 2,
     * so further presses are ignored for about three ticks.
     */
    boolean keydown = false;
    int keycount = 0;
    wifi wifi;
    /**
     * Starts at 30 so the very first MainTime tick runs the network check; after that MainTime
     * resets it to 0 and increments it each tick, which repeats the check every 30 ticks.
     */
    int wifiask = 30;
    /**
     * Remembers which connection icon is showing ("connecting" or "no_connecting"), so the
     * drawable is only swapped when the state actually changes.
     */
    String wifiimchange = "";
    boolean findbt = false;
    httpconnect httpconnect;
    private RelativeLayout Rl;

    private String strJSON_OTA = null;
    private JSONObject jsonObj_OTA;

    private String strJSON_OTAFile = null;
    private JSONObject jsonObj_OTAFile;

    private String strDate_Device = "";
    private Date dt, dt1, dt_Device, dt_Build;
    private SimpleDateFormat sdf, sdf1, sdf_Device;
    private String strDate, strDate1;
    private long Device_Time = 0;
    private long Build_Time = 0;

    /**
     * BluetoothAdapter.getDefaultAdapter() returns null on hardware without Bluetooth, so a
     * non-null adapter is the support test.
     */
    public static boolean isBluetoothSupported() {
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }

    /**
     * Shared by both registerReceiver calls for mReceiver1; it holds a single action, so the
     * receiver hears only Bluetooth connection-state changes.
     */
    private static IntentFilter s_intentFilter = new IntentFilter();
    static {
        s_intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    }

    /**
     * Registered only after Print.PortOpen succeeds. Any connection-state broadcast makes it show
     * a non-cancelable "printer disconnected" dialog built on mcontext. setting, wifisetting and
     * getname unregister it when isRegister is true, before another activity starts.
     */
    private final BroadcastReceiver mReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            globalVariable.writelog("login mReceiver" + mReceiver1);
            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                try {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Builder builder = new AlertDialog.Builder(mcontext);
                            builder.setTitle("錯誤");
                            builder.setMessage("印表機斷線　請檢查印表機");
                            builder.setNegativeButton("確定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                    });
                } catch (Exception ex) {
                    // A failure to build or show the dialog is written to the device log rather
                    // than passed on to the broadcast system.
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Prints a fixed sample slip with the station name and the current date and time, so staff can
     * check the printer. It does nothing unless globalVariable.isHaveBT is set, which runGetBtData
     * reads from btdata1.txt.
     */
    public void contest(View v) {
        if (globalVariable.isHaveBT) {
            try {

                globalVariable.writelog(" testprint");
                // Ignored while keydown is set, so repeated taps within the debounce window do not
                // queue several prints.
                if (!keydown) {

                    try {
                        // Both stamps use a fixed UTC+8 zone rather than the device zone; the date
                        // is taken as "yyyy-MM-dd" and the time as "HH:mm:ss" from two separate
                        // Date objects.
                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                        dt = new Date();
                        strDate = sdf.format(dt.getTime());

                        sdf1 = new SimpleDateFormat("HH:mm:ss");
                        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                        dt1 = new Date();
                        strDate1 = sdf1.format(dt1.getTime());

                        // Printer type 0 means the printer is driven through the static Print API
                        // over a port that initdata or getname opened; any other value sends TSC
                        // label commands through the bound printer service.
                        if (globalVariable.getPrinterdev() == 0) {
                            // If the port is not open the slip is skipped without any message;
                            // nothing here tries to reopen it.
                            if (Print.IsOpened())
		                    {
		                        Print.PrintText("測試列印\n", 0,2,17);
		                        Print.PrintText("場站:" + globalVariable.getStation() + "\n");
		                        Print.PrintText("員工姓名:大師\n");
		                        Print.PrintText("員工編號:90002\n");
		                        Print.PrintText("測試日期:" + strDate + "\n");
		                        Print.PrintText("測試時間:" + strDate1 + "\n");
		                        Print.PrintText("測試值:0.0mg/L\n");
		                        Print.CutPaper(1, 2);
		                    }
                        } else {
                            // Sends asynchronously through the service binder, which the conn
                            // callback stores after bindService in onCreate completes. The
                            // callbacks only log the outcome, so a failed print gives no feedback
                            // on screen.
                            GlobalVariable.getBinder().WriteSendData(new TaskCallback() {
                                @Override
                                public void OnSucceed() {
                                    Log.d("AlcoholMain", "send_success");
                                }

                                @Override
                                public void OnFailed() {
                                    Log.d("AlcoholMain", "send_failed");
                                }
                            }, new ProcessData() {
                                @Override
                                public List<byte[]> processDataBeforeSend() {
                                    List<byte[]> data = new ArrayList<>();

                                    // Text is encoded as Big5 so the Chinese labels reach the
                                    // printer as the printer expects; the charset has to be set
                                    // before the text commands are built.
                                    DataForSendToPrinterTSC.setCharsetName("big5");
                                    // Sets up a 40 x 30 mm label with a 3 mm gap, clears the
                                    // printer buffer and fixes the print direction before any text
                                    // is placed.
                                    data.add(DataForSendToPrinterTSC.sizeBymm(40, 30));//标签大小
                                    data.add(DataForSendToPrinterTSC.gapBymm(3, 0));
                                    data.add(DataForSendToPrinterTSC.cls());//清除打印缓冲区
                                    data.add(DataForSendToPrinterTSC.direction(0));


                                    // The title is drawn at double width, and the detail rows
                                    // follow at y = 45, 75, 105, 135, 165 and 195 dots, 30 apart,
                                    // each with the same font name and scale 1.
                                    data.add(DataForSendToPrinterTSC.text(10, 5, "TST24.BF2", 0, 2, 1, "測試列印"));
                                    data.add(DataForSendToPrinterTSC.text(10, 45, "TST24.BF2", 0, 1, 1, "場站:" + globalVariable.getStation()));
                                    data.add(DataForSendToPrinterTSC.text(10, 75, "TST24.BF2", 0, 1, 1, "員工姓名:大師"));
                                    data.add(DataForSendToPrinterTSC.text(10, 105, "TST24.BF2", 0, 1, 1, "員工編號:90002"));
                                    data.add(DataForSendToPrinterTSC.text(10, 135, "TST24.BF2", 0, 1, 1, "測試日期:" + strDate));
                                    data.add(DataForSendToPrinterTSC.text(10, 165, "TST24.BF2", 0, 1, 1, "測試時間:" + strDate1));
                                    data.add(DataForSendToPrinterTSC.text(10, 195, "TST24.BF2", 0, 1, 1, "測試值:0.0mg/L"));

                                    // print(1) ends the job and prints one copy of the label built
                                    // by the commands above.
                                    data.add(DataForSendToPrinterTSC.print(1));

                                    return data;
                                }
                            });
                        }
                    }catch (Exception e1) {
                        e1.printStackTrace();
                        globalVariable.writeexception(e1);
                    }
                    // Set even when printing threw, so a failing printer still triggers the
                    // debounce; keycount restarts the MainTime countdown.
                    keydown = true;
                    keycount = 0;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen and no-title must be requested before setContentView; requestWindowFeature
        // is rejected once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.d("AlcoholMain", "onCreate");
        setContentView(R.layout.login);
        // The application object doubles as shared state for the activities and worker threads, so
        // this cast assumes the manifest declares GlobalVariable as the application class.
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.writelog("login onCreate");
        // Three reusable intents: login success or failure leads to alcoholact, the Wi-Fi button
        // to wifisetting and the passcode-protected settings button to setting.
        intent.setClass(this, alcoholact.class);

        intentwifiset.setClass(this, wifisetting.class);

        intentset.setClass(this, setting.class);
        telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        // The binding completes later on the main thread in conn.onServiceConnected; until then no
        // binder has been stored in GlobalVariable for the label-printer paths.
        Intent intent = new Intent(this, PosprinterService.class);
        this.bindService(intent, conn, BIND_AUTO_CREATE);

        // Reads the Bluetooth-present flag from storage off the UI thread and then asks the
        // handler to show or hide the test-print control.
        Thread mThread_GetBtData = new Thread(runGetBtData);
        mThread_GetBtData.start();

        // runCheckUpdate clears isCheckUpdate itself, so the stored install decision is evaluated
        // only once per process even if the activity is created again.
        if (globalVariable.isCheckUpdate) {
            Thread mThread_CheckUpdate = new Thread(runCheckUpdate);
            mThread_CheckUpdate.start();
        }
        // Resolves the update host once; getip clears isCanGetIP after success, and resend_New1
        // uses the resolved Server_Address.
        if (globalVariable.isCanGetIP)
            new getip().start();
        wifi = new wifi(this);
        httpconnect = new httpconnect(this);

        // Runs once per process: getstation later clears isFirstDeviceBoot_Resend. InitBMS is
        // called first, then the clock check thread starts and keeps running for the rest of the
        // process.
        if (globalVariable.isFirstDeviceBoot_Resend) {
            globalVariable.InitBMS();

            if (!isRunning_CheckDateTime)
                isRunning_CheckDateTime = true;

            Thread mThread_CheckDateTime = new Thread(runCheckDateTime);
            mThread_CheckDateTime.start();
        }
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        firstopen = true;
        // initview must run before the network block below, which sets connectIcon; mcontext is
        // set right after, so nothing that builds dialogs should run before it.
        initview();
        mcontext = this;
        Log.d("AlcoholMain", "onCreate1");
        // The icon and Wi-Fi handling only happen when testoutNetwork passes. A failing
        // testNetwork inside it turns Wi-Fi on, or reconnects to the saved SSID, password and type
        // that initdata will load from wifiinit.txt.
        if (globalVariable.testoutNetwork()) {

            if (globalVariable.testNetwork()) {

                if (!wifiimchange.equals("connecting")) {
                    connectIcon
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.connecting));
                    wifiimchange = "connecting";
                    globalVariable.writelog("wifi 第一次圖示轉換 有");
                }
            } else {
                globalVariable.writelog("wifi 第一次無網路");
                // ckwifi reports whether Wi-Fi is on. If it is off, it is switched on and the
                // reconnect waits for MainTime's next 30-second check.
                if (!wifi.ckwifi()) {
                    globalVariable.writelog("wifi 沒開");
                    wifi.openwifi();
                } else {
                    wifi.addNetWorkAndConnect(globalVariable.getSSID(),
                            globalVariable.getPW(), globalVariable.getTYPE());
                    globalVariable.writelog("wifi 有開 重新連線上一次");
                    Log.d("AlcoholMain", "onCreate wifi");
                }
                if (!wifiimchange.equals("no_connecting")) {
                    connectIcon
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.no_connecting));
                    wifiimchange = "no_connecting";
                    globalVariable.writelog("wifi 第一次圖示轉換 無");
                }

            }
        }
    }



    /**
     * Loop guard for runCheckDateTime. Only onCreate sets it and nothing in this class clears it,
     * so the loop runs until an exception ends it.
     */
    private boolean isRunning_CheckDateTime;
    /**
     * Every 10 seconds it compares the device clock with globalVariable.UpdateDate, parsed as
     * "yyyy-MM-dd HH:mm:ss" in UTC+8. A clock that reads earlier than that date shows the txtalert
     * view; otherwise the view is hidden.
     */
    private Runnable runCheckDateTime = new Runnable() {
        public void run() {
            try {
                while (isRunning_CheckDateTime) {
                    sdf_Device = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf_Device.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

                    Device_Time = new Date().getTime();

                    // The date is parsed again on every pass, so a later change to UpdateDate
                    // takes effect. An unparseable value throws ParseException, which the empty
                    // catch absorbs, stopping the check for good.
                    dt_Build = sdf_Device.parse(globalVariable.UpdateDate);
                    Build_Time = dt_Build.getTime();

                    // Both values are epoch milliseconds. The UI change goes through SendMsg
                    // because this runs on a worker thread.
                    if (Device_Time < Build_Time) {
                        SendMsg("showalert", "ok");
                    } else {
                        SendMsg("hidealert", "ok");
                    }
                    globalVariable.Sleep(10000);
                }
            } catch (Exception ex) {

            }
        }
    };

    private Thread mThread_SaveStationData;
    /**
     * Writes the current operator, station and line to stationdata.txt, replacing its contents.
     * initdata starts it only when that file is missing, so later starts read the values back from
     * it.
     */
    private Runnable runSaveStationData = new Runnable() {
        public void run() {
            try {
                FileWriter mFileWriter = new FileWriter(
                        globalVariable.getPath() + "/stationdata.txt", false);
                // Format is "operator;station;line"; initdata splits it at the first two
                // semicolons, so a station name that contains ';' would shift the fields.
                mFileWriter.write(globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine());
                mFileWriter.close();
                // Runs the shell sync command so the small file is flushed to storage; the Process
                // is kept in sdstation but never waited on.
                sdstation = Runtime.getRuntime().exec("sync");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("AlcoholData", "SaveStationData error:" + e);
            }
        }
    };

    private Process sdUpdate, sdstation;
    private BufferedReader brUpdate, brBt, brStation;
    /**
     * True once mReceiver1 has been registered. The unregister calls depend on it, and their catch
     * blocks absorb the error when the receiver is already gone.
     */
    private boolean isRegister = false;
    /**
     * Number of bonded Bluetooth devices counted in initdata; zero makes initdata report that no
     * printer is paired.
     */
    private int iBluetoothDevice = 0;

    /**
     * Callback for the bindService call in onCreate. On connect it publishes the binder statically
     * and in GlobalVariable and, for the label-printer type, starts an asynchronous Bluetooth
     * connection to the saved MAC.
     */
    ServiceConnection conn=new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder= (IMyBinder) service;
            globalVariable.setBinder(binder);
            Log.d("AlcoholMain", "login onServiceConnected");

            // Printer type 0 uses the Print API, which initdata opens itself; only the
            // service-driven type connects from here. The type is whatever GlobalVariable holds
            // when the binding completes, so it may still be the value from the previous session.
            if (globalVariable.getPrinterdev() != 0) {
                GlobalVariable.getBinder().ConnectBtPort(globalVariable.getBTMAC(), new TaskCallback() {
                    public void OnSucceed() {
                        Log.i("AlcoholMain", "connectprint  OnSucceed");
                        // The open flag stops initdata and getname from reconnecting when they run
                        // later.
                        globalVariable.setIsopen(true);
                    }

                   public void OnFailed() {
                        Log.i("AlcoholMain", "connectprint  OnFailed");
                        Log.i("AlcoholMain", "找不到印表機 ");

                       // Task callbacks may arrive off the main thread, so the "printer not found"
                       // dialog is built inside runOnUiThread.
                       runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Builder builder = new AlertDialog.Builder(mcontext);
                                builder.setTitle("錯誤");
                                builder.setMessage("找不到印表機");
                                builder.setNegativeButton("確定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setCancelable(false);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                });
            }
        }
    };


    /**
     * Runs on every return to this screen. It creates the data folders, records the device ID,
     * switches Bluetooth on, reloads all settings through initdata, checks the network, writes
     * init.txt if missing, and finally starts the MainTime tick.
     */
    @Override
    protected void onStart() {
        super.onStart();
        globalVariable.writelog("login onStart");
        Log.d("AlcoholMain", "login start");
        try {
            // mkdir creates only the last folder level; failures are logged and the remaining
            // steps still run.
            File init = new File(globalVariable.getPath());
            if (!init.exists()) {
                init.mkdir();
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        try {
            File devlog = new File(globalVariable.getPath() + "DeviceLog/");
            if (!devlog.exists()) {
                devlog.mkdir();
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        try {
            // getDeviceId needs the phone-state permission; any exception is logged and the device
            // ID keeps its previous value.
            globalVariable.setDevice_ID(telephonyManager.getDeviceId());
            Log.d("AlcoholMain", "getDeviceId " + telephonyManager.getDeviceId());
            globalVariable.writelog("getDeviceId " + telephonyManager.getDeviceId());
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }

        // Bluetooth is enabled here so that initdata, called right after, can list bonded devices
        // and open the printer; enable() is asynchronous, so the adapter may still be turning on
        // when initdata runs.
        if (isBluetoothSupported()) {
            // Bluetooth 支援
            Log.d("AlcoholMain", "isBluetoothSupported ok");
            if (!globalVariable.getBA().isEnabled()) {
                globalVariable.getBA().enable();
                Log.d("AlcoholMain", "Turned on");
                globalVariable.writelog("Turned on BT");
            }
        } else {
            Log.d("AlcoholMain", "isBluetoothSupported no");
        }

        // Must run before the init.txt block below, because that block writes init.txt from the
        // GlobalVariable fields that initdata has just loaded.
        initdata();

        if (globalVariable.testoutNetwork()) {
            if (globalVariable.testNetwork()) {

                if (!wifiimchange.equals("connecting")) {
                    connectIcon
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.connecting));
                    wifiimchange = "connecting";
                    globalVariable.writelog("wifi login onStart 有");
                }
            } else {
                if (!wifi.ckwifi()) {
                    wifi.openwifi();
                } else {
                    wifi.addNetWorkAndConnect(globalVariable.getSSID(),
                            globalVariable.getPW(), globalVariable.getTYPE());
                    Log.d("AlcoholMain", "main first wifi");
                }
                if (!wifiimchange.equals("no_connecting")) {
                    connectIcon
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.no_connecting));
                    wifiimchange = "no_connecting";
                }
            }
        }

        // firstopen is set in onCreate and nothing in this class clears it, so every onStart
        // requests the station list and reports the boot through getstation.
        if (firstopen) {
            globalVariable.writelog("onStart firstopen");
            getstation _getstation = new getstation(
                    httpconnect.get_AlcoholBoot_url(globalVariable.getDevice_ID(),globalVariable.getVersion(),String.valueOf(globalVariable.getDevicetimes())));
            _getstation.start();
        }
        try {
            // init.txt marks storage as usable. If it is missing it is created with
            // "operator;station;line;devicetimes;btname;btmac". For example, operator A, station
            // S, line L, times 2, name N and MAC M give "A;S;L;2;N;M".
            File init = new File(globalVariable.getPath(), "init.txt");
            if (!init.getParentFile().exists()) //如果檔案不在 自動生成上層資料夾
            {
                init.getParentFile().mkdirs();
                Log.d("AlcoholMain", "file　" + init.getParentFile());
            }
            if (!init.exists()) {
                init.createNewFile();// 建立空白初始檔案
                Log.d("AlcoholMain", "init not exist");
                globalVariable.writelog("init not exist");
                FileOutputStream fos = new FileOutputStream(init); //相等於FileWriter(file)
                fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes()
                        + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                fos.close();
            }
            // Existence of the file sets SDok and sdflag, which stops MainTime's storage
            // countdown; the first successful pass also starts an update check unless one already
            // reached the network.
            if (init.exists()) {
                globalVariable.setSDok(true);
                sdflag = true;
                if (!ckverflag) {
                    Log.d("AlcoholMain", "onStart ckverflag");
                    update myupdate = new update();
                    myupdate.start();
                }


            }


        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        // The resend thread started here only calls Thread.run. The actual queued-record resending
        // is started from getstation.
        if (globalVariable.testoutNetwork())
            if (globalVariable.testNetwork()) {
                resend myresend = new resend();
                myresend.start();
            }
        // The first tick runs one second after onStart; MainTime then reposts itself, and onStop
        // removes it so the ticks do not stack across restarts.
        handler.postDelayed(MainTime, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("AlcoholMain", "onStop");
        handler.removeCallbacks(MainTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AlcoholMain", "onPause");
        // Only clears the flag; nothing in this class reads isRunning_CheckHaveBT.
        if (isRunning_CheckHaveBT) {
            isRunning_CheckHaveBT = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AlcoholMain", "onResume");
        // Resetting count disables the login button for about eleven MainTime ticks after every
        // return to this screen. A storage error (flag 5) or flag 6 stays set so its message is
        // not wiped.
        count = 0;
        imlogin.setImageDrawable(getResources().getDrawable(
                R.drawable.btn_dock));
        imlogin.setEnabled(false);
        edid.setText("");
        if (flag != 5 && flag != 6)
            flag = 0;
        try {
            // Creates init.txt if missing, using the same field layout as onStart; a successful
            // check removes the storage-error image from the layout.
            File init = new File(globalVariable.getPath(), "init.txt");

            if (!init.exists()) {
                init.createNewFile();// 建立空白初始檔案

                FileOutputStream fos = new FileOutputStream(init); //相等於FileWriter(file)
                fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes()
                        + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                fos.close();
            }
            if (init.exists()) {
                globalVariable.setSDok(true);
                sdflag = true;
                Rl.removeView(imsd);
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }


    /**
     * Handler for the login button. An empty ID only shows a prompt. Otherwise getname is started
     * with the employee URL built from the typed ID and the operator code, and getname always
     * continues to alcoholact.
     */
    public void login(View v) {

        globalVariable.writelog("按登入");
        Log.d("AlcoholMain", "按登入 ");
        if (!keydown) {
            // The ID field is the only input checked; any non-empty text is sent as it is.
            if (edid.getText().toString().equals("")) {
                infoText.setText("請輸入員工編號");
                globalVariable.writelog("請輸入員工編號");
                count = 0;
            } else {
                getname th = new getname(
                        httpconnect.get_emp_url_New(edid.getText().toString(),globalVariable.OperatorCode),
                        edid.getText().toString());
                infoText.setText("登入中....");
                count = 0;
                th.start();
            }
            // Both outcomes start the debounce, so the button ignores presses until MainTime
            // clears keydown about three ticks later.
            keycount = 0;
            keydown = true;
        }
    }

    /**
     * Opens the settings activity only when the ID field holds the passcode "168" and no press is
     * being debounced; any other text silently does nothing.
     */
    public void setting(View v) {
        globalVariable.writelog("按設定");
        if (edid.getText().toString().equals("168") && !keydown) {
            try {
                // The printer receiver is registered on this activity, so it is removed before
                // another activity takes the screen; a second unregister throws and is only
                // logged.
                if (isRegister)
                    unregisterReceiver(mReceiver1);
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            startActivity(intentset);
            keydown = true;
            keycount = 0;
        }
    }

    /**
     * Same as setting but without a passcode. The Wi-Fi values it saves are read back from
     * wifiinit.txt by initdata on the next onStart.
     */
    public void wifisetting(View v) {
        globalVariable.writelog("按WIFI設定");
        if (!keydown) {
            try {
                if (isRegister)
                    unregisterReceiver(mReceiver1);
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            startActivity(intentwifiset);
            keydown = true;
            keycount = 0;
        }
    }

    /**
     * Looks up every view that later code uses; onCreate must call it before anything that touches
     * connectIcon, imlogin, edid, imsd, txtup or Rl.
     */
    public void initview() {

        globalVariable.writelog("login initview");
        timeText = (TextView) findViewById(R.id.txtTime);
        infoText = (TextView) findViewById(R.id.status);
        statusText = (TextView) findViewById(R.id.station);
        edid = (EditText) findViewById(R.id.edempid);
        connectIcon = (ImageView) findViewById(R.id.imgConnect_1);
        imlogin = (ImageView) findViewById(R.id.login);
        imsd = (ImageView) findViewById(R.id.imgSD);
        txtup = (TextView) findViewById(R.id.txtupdata);
        Rl = (RelativeLayout) findViewById(R.id.main);

    }

    /**
     * Rebuilds the operator and station lists from station.txt, where each line is
     * "id;operator;station_name;LINE_category". Each operator is listed once, and each station
     * records the index of its operator in "pos".
     */
    public void readata() {
        try {
            File sddir = new File(globalVariable.getPath());
            if (sddir.exists()) {
                File readata = new File(globalVariable.getPath(), "station.txt");
                globalVariable.writelog("readata");
                Log.d("AlcoholMain", "readata");
                Log.d("AlcoholMain", "readata file" + readata.exists());
                if (readata.exists()) {
                    BufferedReader b = new BufferedReader(new FileReader(readata));
                    String oldname = "";
                    // Both lists are cleared first, so a reread replaces the previous content
                    // instead of appending to it.
                    globalVariable.getOperatorlist().clear();
                    globalVariable.getStationlist().clear();
                    while ((oldname = b.readLine()) != null) {
                        Log.d("AlcoholMain", "readata" + oldname);
                        // A line with fewer than four fields throws ArrayIndexOutOfBounds; the
                        // outer catch logs it and stops reading, leaving the lists partly filled.
                        String[] SplitArray = oldname.split(";");
                        globalVariable.writelog("readata:" + oldname);
                        // For example, lines "1;A;S1;x", "2;B;S2;y" and "3;A;S3;z" give operators
                        // [A, B] and stations with pos 0, 1 and 0. Only the first sighting of an
                        // operator appends it.
                        int pos = globalVariable.getOperatorlist().indexOf(SplitArray[1]);
                        if (pos == -1) {
                            Log.d("AlcoholMain", "getstationlist　no op");
                            globalVariable.getOperatorlist().add(SplitArray[1]);
                            Map<String, String> myMap = new HashMap<String, String>();
                            myMap.put("pos", String.valueOf(globalVariable.getOperatorlist().size() - 1));
                            myMap.put("id", SplitArray[0]);
                            myMap.put("station_name", SplitArray[2]);
                            myMap.put("LINE_category", SplitArray[3]);
                            globalVariable.getStationlist().add((HashMap<String, String>) myMap);
                        } else {
                            Log.d("AlcoholMain", "getstationlist　has op");
                            Map<String, String> myMap = new HashMap<String, String>();
                            myMap.put("pos", String.valueOf(pos));
                            myMap.put("id", SplitArray[0]);
                            myMap.put("station_name", SplitArray[2]);
                            myMap.put("LINE_category", SplitArray[3]);
                            globalVariable.getStationlist().add((HashMap<String, String>) myMap);
                        }
                    }
                    b.close();
                    // With seven or more operators the last entry is appended once more, so the
                    // list ends with a duplicate: [O1 … O7] becomes [O1 … O7, O7].
                    if (globalVariable.getOperatorlist().size() >= 7) {
                        globalVariable.getOperatorlist().add(globalVariable.getOperatorlist().get(globalVariable.getOperatorlist().size() - 1));
                    }

                }
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Loads all saved settings into GlobalVariable in a fixed order: Wi-Fi credentials, station
     * lists, init.txt, btdata.txt and stationdata.txt (which overrides operator, station and
     * line). It then starts a log zip upload when a station is known, and finally opens the
     * Bluetooth printer.
     */
    public void initdata() {
        Log.d("AlcoholMain", "initdata: " + globalVariable.getStation());
        globalVariable.writelog("initdata");
        if (globalVariable.isSDCardPresent()) {
            try {
                File dir = new File(globalVariable.getPath());

                if (dir.exists()) {
                    // Each line is "ssid;password;type" and the last line wins. A missing file
                    // throws FileNotFoundException, which is only logged, and the rest of initdata
                    // still runs.
                    File init = new File(globalVariable.getPath(), "wifiinit.txt");
                    BufferedReader b1 = new BufferedReader(new FileReader(init));
                    String s1;
                    while ((s1 = b1.readLine()) != null) {
                        String[] LocationArray1 = s1.split(";");
                        Log.d("AlcoholMain", "wifiinit: " + LocationArray1[0]);
                        globalVariable.setSSID(LocationArray1[0]);
                        globalVariable.setPW(LocationArray1[1]);
                        globalVariable.setTYPE(LocationArray1[2]);
                    }
                    b1.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            // Station lists are loaded before init.txt, and independently of it.
            readata();
            try {
                File init = new File(globalVariable.getPath(), "init.txt");
                Log.d("AlcoholMain", "init: " + init.exists());

                if (init.exists()) {
                    BufferedReader b = new BufferedReader(new FileReader(init));
                    String s;
                    String[] LocationArray;
                    while ((s = b.readLine()) != null) {
                        Log.d("AlcoholMain", "init: " + s);
                        globalVariable.writelog("initdata" + s);
                        // Fields are taken by position and only the first four are used. For
                        // example, "op;st;ln;3;nm;mac" gives operator op, station st, line ln and
                        // device times 3. The name and MAC fields are ignored here and read from
                        // btdata.txt below. Lines with seven or more fields change nothing.
                        LocationArray = s.split(";");
                        if (LocationArray.length == 1) {
                            globalVariable.setOperatorCode(s.split(";")[0]);
                        } else if (LocationArray.length == 2) {
                            globalVariable.setOperatorCode(s.split(";")[0]);
                            globalVariable.setStation(s.split(";")[1]);
                        } else if (LocationArray.length == 3) {
                            globalVariable.setOperatorCode(s.split(";")[0]);
                            globalVariable.setStation(s.split(";")[1]);
                            globalVariable.setLine(s.split(";")[2]);
                        } else if (LocationArray.length == 4) {
                            globalVariable.setOperatorCode(s.split(";")[0]);
                            globalVariable.setStation(s.split(";")[1]);
                            globalVariable.setLine(s.split(";")[2]);
                            // A non-numeric fourth field throws NumberFormatException. The outer
                            // catch then skips everything below, including the Bluetooth and
                            // station-data loading.
                            globalVariable.setDevicetimes(Integer.valueOf(s.split(";")[3]));
                        } else if (LocationArray.length == 5) {
                            globalVariable.setOperatorCode(s.split(";")[0]);
                            globalVariable.setStation(s.split(";")[1]);
                            globalVariable.setLine(s.split(";")[2]);
                            globalVariable.setDevicetimes(Integer.valueOf(s.split(";")[3]));
                        } else if (LocationArray.length == 6) {
                            globalVariable.setOperatorCode(s.split(";")[0]);
                            globalVariable.setStation(s.split(";")[1]);
                            globalVariable.setLine(s.split(";")[2]);
                            globalVariable.setDevicetimes(Integer.valueOf(s.split(";")[3]));
                        }
                    }

                    try {
                        String oldname;

                        // Each line is "name;mac", split at the first semicolon, and the last line
                        // wins. A missing file or a line without ';' is silently ignored.
                        brBt = new BufferedReader(new FileReader(globalVariable.getPath() + "btdata.txt"));
                        while ((oldname = brBt.readLine()) != null) {
                            globalVariable.setBTname(oldname.substring(0, oldname.indexOf(";")));
                            oldname = oldname.substring(oldname.indexOf(";") + 1);
                            globalVariable.setBTMAC(oldname);
                        }
                        brBt.close();

                    } catch (Exception e) {

                    }

                    // When stationdata.txt is absent, a thread writes the values just loaded from
                    // init.txt; otherwise the file's values are read and override those from
                    // init.txt.
                    File f = new File(globalVariable.getPath(), "stationdata.txt");
                    if (!f.exists())
                    {
                        // 如果不存在，就采用单独线程的方式重新保存一遍现存的场站信息，并且写入文件
                        mThread_SaveStationData = new Thread(runSaveStationData);
                        mThread_SaveStationData.start();
                    }
                    else
                    {
                        try
                        {
                            String oldname;

                            // The line is split at its first two semicolons. For example,
                            // "op;st;ln" sets operator op, station st and line ln. Everything
                            // after the second semicolon becomes the line value.
                            brStation = new BufferedReader(new FileReader(globalVariable.getPath() + "stationdata.txt"));
                            while ((oldname = brStation.readLine()) != null)
                            {
                                globalVariable.setOperatorCode(oldname.substring(0, oldname.indexOf(";")));

                                oldname = oldname.substring(oldname.indexOf(";") + 1);
                                globalVariable.setStation(oldname.substring(0, oldname.indexOf(";")));

                                oldname = oldname.substring(oldname.indexOf(";") + 1);
                                globalVariable.setLine(oldname);
                            }
                            brStation.close();
                        } catch (Exception e) {

                        }
                    }

                    Log.d("AlcoholMain", "init: " + "close");
                    b.close();

                    // A known station, together with testNetwork passing, starts the ftp thread,
                    // which runs httpconnect.zipfile in the background.
                    if (!globalVariable.getStation().equals("")) {
                        Log.d("AlcoholMain", "zip");
                        if (globalVariable.testNetwork()) {
                            ftp th = new ftp();
                            th.start();
                        }
                    }

                    // The printer is only handled when btdata1.txt said a printer is present;
                    // runGetBtData sets that flag asynchronously from onCreate, so an early
                    // onStart may still see the old value.
                    if (globalVariable.isHaveBT) {
                        try {
                            BluetoothAdapter mBluetoothAdapter1 = BluetoothAdapter.getDefaultAdapter();
                            // The bonded-device count decides below whether a "not paired" error
                            // is shown; the names are only logged.
                            Set<BluetoothDevice> devices1 = mBluetoothAdapter1.getBondedDevices();
                            this.iBluetoothDevice = devices1.size();
                            globalVariable.writelog("devices.size:" + devices1.size());

                            for (BluetoothDevice device : devices1) {
                                globalVariable.writelog("name:" + device.getName());

                            }
                        } catch (Exception e) {

                        }
                        try {
                            {
                                Log.i("AlcoholMain", "isIsopen "+ globalVariable.isIsopen());
                                // The Print API takes its port as "Bluetooth," followed by the
                                // saved MAC address.
                                final String address = "Bluetooth," + globalVariable.getBTMAC();
                                // Skipped when a printer is already open, so returning to this
                                // screen does not reconnect every time.
                                if (!globalVariable.isIsopen()) {

                                Log.d("AlcoholData","test1");
                                    if (iBluetoothDevice > 0) {

                                        if (!globalVariable.getBTMAC().equals("")) {
                                            Log.d("AlcoholData","test2");

                                            // The saved device name picks the driver: a name
                                            // containing that marker is type 0, opened directly
                                            // through Print; any other name is type 1, connected
                                            // through the printer service binder.
                                            if (globalVariable.getBTname().contains("BT Printer")) {
                                            Log.d("AlcoholData","test3");
                                                globalVariable.setPrinterdev(0);
                                            Log.d("AlcoholData","test4");
                                                // An already-open port is closed before reopening,
                                                // because PortOpen is called with a possibly
                                                // different address.
                                                if (Print.IsOpened()) {
                                                    Log.d("AlcoholData","test5");
                                                    Print.PortClose();
                                                }
                                            Log.d("AlcoholData","test6");
                                                int ir = Print.PortOpen(mcontext, address);
                                                Log.i("AlcoholMain", "result "+ir);
                                                // PortOpen returns 0 on success. Only then are the
                                                // Big5 encoding and character set configured, the
                                                // disconnect receiver registered and the shared open
                                                // flag set.
                                                if (ir == 0) {

                                                    Print.LanguageEncode = "big5";
                                                    Print.SetCharacterSet((byte) 0);

                                                    registerReceiver(mReceiver1, s_intentFilter);
                                                    if (!isRegister)
                                                        isRegister = true;

                                                    globalVariable.setIsopen(true);

                                                } else {
                                                    Log.i("AlcoholMain", "找不到印表機 ");

                                                    // Shown directly because initdata runs on the UI
                                                    // thread here, via onStart or MainTime.
                                                    Builder builder = new AlertDialog.Builder(this);
                                                    builder.setTitle("錯誤");
                                                    builder.setMessage("找不到印表機");
                                                    builder.setNegativeButton("確定",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    builder.setCancelable(false);
                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                }
                                            } else {
                                                // The service connection is asynchronous and needs
                                                // the binder from conn to be stored already. The
                                                // result arrives in the callbacks; on failure the
                                                // dialog is posted to the UI thread.
                                                globalVariable.setPrinterdev(1);
                                                Log.i("AlcoholMain", "connectprint  " + globalVariable.getBTMAC());
                                                GlobalVariable.getBinder().ConnectBtPort(globalVariable.getBTMAC(), new TaskCallback() {
                                                    @Override
                                                    public void OnSucceed() {
                                                        Log.i("AlcoholMain", "connectprint  OnSucceed");
                                                        globalVariable.setIsopen(true);
                                                    }

                                                    @Override
                                                    public void OnFailed() {
                                                        Log.i("AlcoholMain", "connectprint  OnFailed");
                                                        Log.i("AlcoholMain", "找不到印表機 ");

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                Builder builder = new AlertDialog.Builder(mcontext);
                                                                builder.setTitle("錯誤");
                                                                builder.setMessage("找不到印表機");
                                                                builder.setNegativeButton("確定",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog,
                                                                                                int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        });
                                                                builder.setCancelable(false);
                                                                AlertDialog dialog = builder.create();
                                                                dialog.show();
                                                            }
                                                        });
                                                    }

                                                });
                                            }
                                        } else {
                                            // Devices are paired but no MAC has been saved, so the
                                            // user is told no printer is linked.
                                            Log.i("AlcoholMain", "尚未連結印表機 ");

                                            Builder builder = new AlertDialog.Builder(this);
                                            builder.setTitle("錯誤");
                                            builder.setMessage("尚未連結印表機");
                                            builder.setNegativeButton("確定",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            builder.setCancelable(false);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    } else {
                                        // With no bonded devices the saved name is cleared, so the
                                        // next start does not choose a driver from a stale name.
                                        Log.i("AlcoholMain", "尚未連結印表機 ");
                                        globalVariable.setBTname("");
                                        Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle("錯誤");
                                        builder.setMessage("尚未連結印表機");
                                        builder.setNegativeButton("確定",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        builder.setCancelable(false);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background start-up task. On the first pass in a process it loads the offline driver list
     * and starts the three resend loops. On every pass with network it refreshes the station list,
     * and on the first device boot it calls the boot-report URL given to the constructor.
     */
    public class getstation extends Thread {
        getstation(String url) {
            geturl = url;
        }

        private final String geturl;

        @Override
        public void run() {
            super.run();

            try {
                globalVariable.writelog("getstation th");

                // Clearing isFirstDeviceBoot_Resend at the end of this block makes the resend
                // threads start once per process, although getstation runs on every onStart.
                if (globalVariable.isFirstDeviceBoot_Resend) {
                    Thread mThread_GetDriverData = new Thread(runGetDriverData);
                    mThread_GetDriverData.start();

                    // Each loop flag is raised before its thread starts, because the thread's
                    // while condition is checked right away.
                    if (!isRunning_resend)
                        isRunning_resend = true;
                    resend_New mThread_Resend = new resend_New();
                    mThread_Resend.start();

                    if (!isRunning_resend1)
                        isRunning_resend1 = true;

                    resend_Realtime mThread_Resend_Realtime = new resend_Realtime();
                    mThread_Resend_Realtime.start();

                    if (!isRunning_resend2)
                        isRunning_resend2 = true;

                    resend_New1 mThread_Resend1 = new resend_New1();
                    mThread_Resend1.start();

                    if (globalVariable.isFirstDeviceBoot_Resend)
                        globalVariable.isFirstDeviceBoot_Resend = false;
                }

                if (globalVariable.testoutNetwork()) {
                    if (globalVariable.testNetwork()) {
                        httpconnect.getstationlist();
                        // The boot URL (device ID, version and device times) is sent only on the
                        // first boot; the flag is cleared afterwards so later onStart calls skip
                        // it.
                        if (globalVariable.isFirstDeviceBoot) {
                            httpconnect.sendGet(geturl);
                        }
                        if (globalVariable.isFirstDeviceBoot) {
                            globalVariable.isFirstDeviceBoot = false;
                        }

                    } else {
                        globalVariable.writelog("getstation no network");
                        // Flag 2 makes MainTime show "尚未連接網路", and resetting count keeps the login
                        // button disabled for about eleven ticks.
                        flag = 2;
                        count = 0;
                    }
                } else {
                    globalVariable.writelog("getstation no network");
                    flag = 2;
                    count = 0;
                }
            } catch (Exception e) {
                globalVariable.writeexception(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the update host name to an IP string for resend_New1. isCanGetIP is cleared only
     * after success, so a failed lookup lets a later onCreate try again.
     */
    public class getip extends Thread {

        @Override
        public void run() {
            super.run();

            try {
                InetAddress inetAddress = InetAddress.getByName("www.update-server.example");
                globalVariable.Server_Address = inetAddress.getHostAddress();
                if (globalVariable.isCanGetIP)
                    globalVariable.isCanGetIP = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs ckver_New off the UI thread. flag 3 shows "檢查更新中..." until ckver_New sets flag back to
     * 0 (unless a storage error holds 5 or 6).
     */
    public class update extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                flag = 3;
                ckver_New();
            } catch (Exception e) {
                globalVariable.writeexception(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Login worker. It disables the button, shows a processing dialog, reopens the printer if
     * needed, injects a screen tap, resolves the employee name online or from the offline driver
     * list, and always finishes by starting alcoholact with the result left in GlobalVariable.
     */
    public class getname extends Thread {
        getname(String url, String ID) {
            geturl = url;
            empid = ID;
        }

        private final String geturl;
        private final String empid;

        @Override
        public void run() {
            super.run();
            try {
                count = 0;
                globalVariable.writelog("getname th");
                Log.d("AlcoholMain", "getname th ");
                // Views and dialogs may only be changed on the UI thread, so both steps are
                // posted; processdialog is kept so the end of run can dismiss it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        imlogin
                                .setImageDrawable(getResources().getDrawable(
                                        R.drawable.btn_dock));
                        imlogin.setEnabled(false);
                    }
                });
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                mcontext);
                        builder.setMessage("處理中");
                        builder.setCancelable(true);
                        processdialog = builder.create();
                        processdialog.show();
                    }
                });
                // Same printer open logic as initdata, but failures only log, because this runs on
                // a worker thread and the login must go on.
                if (globalVariable.isHaveBT) {
                    try {

                        Log.i("AlcoholMain", "isIsopen "+ globalVariable.isIsopen());
                        if (!globalVariable.isIsopen()) {
                            if (!globalVariable.getBTMAC().equals("")) {

                                if (globalVariable.getBTname().contains("BT Printer")) {

                                    globalVariable.setPrinterdev(0);
                                    if (Print.IsOpened()) {
                                        Print.PortClose();
                                    }
                                    int ir = Print.PortOpen(mcontext, "Bluetooth," + globalVariable.getBTMAC());
                                    Log.i("AlcoholMain", "result "+ir);
                                    if (ir == 0) {

                                        Print.LanguageEncode = "big5";
                                        Print.SetCharacterSet((byte) 0);

                                        // Registering from a worker thread is allowed; onReceive
                                        // still runs on the main thread.
                                        registerReceiver(mReceiver1, s_intentFilter);
                                        if (!isRegister)
                                            isRegister = true;

                                        globalVariable.setIsopen(true);

                                    } else {
                                        Log.i("AlcoholMain", "找不到印表機 ");
                                    }
                                } else {
                                    globalVariable.setPrinterdev(1);
                                    Log.i("AlcoholMain", "connectprint  " + globalVariable.getBTMAC());
                                    GlobalVariable.getBinder().ConnectBtPort(globalVariable.getBTMAC(), new TaskCallback() {
                                        @Override
                                        public void OnSucceed() {
                                            Log.i("AlcoholMain", "connectprint  OnSucceed");
                                            globalVariable.setIsopen(true);
                                        }

                                        @Override
                                        public void OnFailed() {
                                            Log.i("AlcoholMain", "connectprint  OnFailed");
                                            Log.i("AlcoholMain", "找不到印表機 ");

                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // After a one-second pause a shell process runs the input command to tap the
                // screen at x = 553, y = 50. The first waitFor blocks until it exits, and the
                // second just returns the exit code that is logged.
                try {
                    Thread.sleep(1000);
                    Runtime runtime = Runtime.getRuntime();
                    Log.d("AlcoholMain", "OK ");

                    Process proc = runtime.exec("sh");
                    Log.d("AlcoholMain", "sh");

                    DataOutputStream os = new DataOutputStream(
                            proc.getOutputStream());
                    os.writeBytes("/system/bin/input tap 553 50\n");
                    os.flush();
                    os.close();
                    proc.waitFor();
                    int x = proc.waitFor();
                    Log.d("AlcoholMain", "OK OK " + x + ";");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    globalVariable.writeexception(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            try {
                Log.d("AlcoholMain", "getname th 1");

                // The typed ID is read again from the view; an empty field keeps the previous
                // empid. The name is cleared first so a failed lookup never reuses the last user's
                // name.
                if (!edid.getText().toString().equals(""))
                    globalVariable.setEmpid(edid.getText().toString());
                globalVariable.setName("");

                // Online: the name comes from httpconnect.getname_New. An empty result, or the
                // literal "測試用", counts as not found and sets flag 1.
                if (globalVariable.testNetwork() && globalVariable.testoutNetwork()) {
                    name = httpconnect.getname_New(geturl, empid);
                    globalVariable.writelog("getname " + geturl);
                    Log.d("AlcoholMain", "getname " + geturl);
                    if (name.equals("") || name.equals("測試用")) {
                        flag = 1;
                        count = 0;
                        Log.d("AlcoholMain", "no name ");
                        globalVariable.writelog(" no name");
                        // In both failure cases the thread waits two seconds before going on to
                        // alcoholact, and MainTime shows the error text in the meantime.
                        sleep(2000);
                    } else {
                        Log.d("AlcoholMain", "name " + name);
                        globalVariable.writelog("name " + name);
                        globalVariable.setName(name);
                        flag = 0;
                        // After a successful online lookup init.txt is rewritten with the current
                        // settings in the same six-field layout used by onStart.
                        if (globalVariable.isSDCardPresent()) {
                            try {
                                File init = new File(
                                        globalVariable.getPath(),
                                        "init.txt");
                                if (!init.exists()) {
                                    init.createNewFile();// 建立空白初始檔案
                                }
                                FileOutputStream fos = new FileOutputStream(init); //相等於FileWriter(file)
                                fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes()
                                        + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                                fos.close();
                            } catch (Exception e) {
                                globalVariable.writeexception(e);
                                e.printStackTrace();
                            }

                        }
                    }
                } else {
                    // Offline: a linear search of the first iSDCardDriverCount entries of the
                    // driver arrays that runGetDriverData loaded from DriverData.txt; the first
                    // matching ID supplies the name.
                    boolean HaveDriver = false;
                    for (int i = 0; i < globalVariable.iSDCardDriverCount; i++) {
                        Log.d("AlcoholData", globalVariable.SDCardDriverID[i]);

                        if (empid.equals(globalVariable.SDCardDriverID[i])) {
                            name = globalVariable.SDCardDriverName[i];
                            if (!HaveDriver)
                                HaveDriver = true;
                            Log.d("AlcoholData", "HaveDriver");
                            break;
                        } else {
                            continue;
                        }
                    }
                    if (HaveDriver) {
                        globalVariable.writelog("No Network name: " + name);
                        globalVariable.setName(name);
                        flag = 0;
                    } else {
                        // Neither network nor a cached match: flag 2 shows the no-network text,
                        // and alcoholact is still started with an empty name.
                        flag = 2;
                        count = 0;
                        Log.d("AlcoholMain", "getname no network ");
                        globalVariable.writelog("getname no network");
                        sleep(2000);
                    }
                }
            } catch (Exception e) {
                globalVariable.writeexception(e);
                e.printStackTrace();
            }
            // The receiver belongs to this activity and is removed before leaving; isRegister
            // stays true, so a later unregister throws and is only logged.
            try {
                if (isRegister)
                    unregisterReceiver(mReceiver1);
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            Log.d("AlcoholMain", "getname startActivity ");
            runOnUiThread(new Runnable() {
                public void run() {
                    if (processdialog != null)
                        processdialog.dismiss();
                }
            });
            // Reached after every outcome above, including failed lookups; alcoholact must cope
            // with an empty GlobalVariable name.
            startActivity(intent);
        }
    }

    /**
     * Returns true for every key, so all keys are consumed, including Back. Only the volume keys
     * do anything: they step the music stream and show the system volume panel.
     */
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        Log.d("AlcoholMain", "onKeyDown " + KeyCode);
        switch (KeyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                Log.d("AlcoholMain",
                        "STREAM_MUSIC "
                                + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                Log.d("AlcoholMain",
                        "STREAM_MUSIC "
                                + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * One-second UI tick. It runs the login-enable countdown, the one-time storage retry, the
     * 30-tick Wi-Fi check and the button debounce, then turns flag into status text and reposts
     * itself.
     */
    Runnable MainTime = new Runnable() {
        @Override
        public void run() {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date curDate = new Date(System.currentTimeMillis()); // 獲取當前時間
            String strTime = sdf.format(curDate);
            globalVariable.writelog("login count:" + count);
            Log.d("AlcoholMain", "login count:" + count);
            globalVariable.writelog("login flag:" + flag);
            Log.d("AlcoholMain", "login flag:" + flag);
            // After more than 10 ticks since count was last reset, the button is shown enabled;
            // flags other than 5 and 6 are cleared at the same time.
            if (count > 10) {
                if (flag != 5 && flag != 6)
                    flag = 0;
                imlogin.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_dock_selected));
                imlogin.setEnabled(true);
            } else {
                count++;
            }
            // While storage is unconfirmed, flag is forced to 4 on every tick, which overrides
            // other status messages.
            if(!sdflag) {
                sdch++;
                Log.d("AlcoholMain", "login cksd "+ sdch);
                flag = 4;
            }
            // After more than ten ticks without confirmation it makes one attempt: create the data
            // folder, run initdata and create init.txt. Success clears the warning, and a folder
            // that still does not exist sets storage error 5 and turns Wi-Fi off.
            if(sdch > 10 && !globalVariable.getSDok() && !sdflag) {
                Log.d("AlcoholMain", "login cksd");
                try {
                    File SD = new File(globalVariable.getPath());
                    if (!SD.exists()) {
                        SD.mkdir();//建立資料夾
                    }
                    if (SD.exists()) {
                        globalVariable.writelog("MainTime initdata");
                        initdata();
                        try {
                            File init = new File(globalVariable.getPath(), "init.txt");
                            if (!init.getParentFile().exists()) //如果檔案不在 自動生成上層資料夾
                            {
                                init.getParentFile().mkdirs();
                                Log.d("AlcoholMain", "file　" + init.getParentFile());
                            }
                            if (!init.exists()) {
                                init.createNewFile();// 建立空白初始檔案

                                FileOutputStream fos = new FileOutputStream(init); //相等於FileWriter(file)
                                fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes()
                                        + ";" + globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                                fos.close();
                            }
                            if (init.exists()) {
                                globalVariable.setSDok(true);
                                sdflag = true;
                                if (!ckverflag) {
                                    Log.d("AlcoholMain", "sdch ckverflag");
                                    update myupdate = new update();
                                    myupdate.start();
                                }
                            }
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        }
                        if (flag != 5 && flag != 6)
                            flag = 0;
                    } else {
                        flag = 5;
                        globalVariable.writelog("no sd ");
                        imsd.setImageDrawable(getResources().getDrawable(
                                R.drawable.sderror));
                        wifi.closewifi();
                    }
                }catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
                // Set after the attempt whatever the result, so the storage retry happens at most
                // once per activity instance.
                sdflag = true;
            }

            // The network check runs when wifiask reaches 30, which is the first tick and then
            // every 30 ticks.
            if (wifiask == 30) {
                Log.d("AlcoholMain", "login wifiask ");
                globalVariable.writelog("login wifiask ");
                if (globalVariable.testoutNetwork()) {
                    if (globalVariable.testNetwork()) {

                        // A working connection also starts an update check until one has reached
                        // the network.
                        if (!ckverflag) {
                            Log.d("AlcoholMain", "wifiask ckverflag");
                            update myupdate = new update();
                            myupdate.start();
                        }
                        // wificount counts consecutive failed checks and is reset on success; on
                        // the 10th failed check (about five minutes) the icon switches to
                        // no_connecting.
                        globalVariable.wificount = 0;
                        if (!wifiimchange.equals("connecting")) {
                            connectIcon.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.connecting));
                            wifiimchange = "connecting";
                        }
                        Log.d("AlcoholMain", "connecting");
                    } else {
                        Log.d("AlcoholMain", "try wifi " + globalVariable.getSDok() + ";" + wifi.ckwifi());
                        globalVariable.writelog("try wifi " + globalVariable.getSDok() + ";" + wifi.ckwifi());
                        if (!wifi.ckwifi()) {
                            wifi.openwifi();
                        } else {
                            Log.d("AlcoholMain", "wifi addNetWorkAndConnect"
                                    + ":" + globalVariable.getSSID() + ";"
                                    + globalVariable.getTYPE());
                            // A scan is requested before reconnecting to the SSID, password and
                            // type loaded from wifiinit.txt.
                            wifi.startScan();
                            wifi.addNetWorkAndConnect(globalVariable.getSSID(), globalVariable.getPW(), globalVariable.getTYPE());
                            Log.d("AlcoholMain", "wifi");
                        }
                        globalVariable.wificount++;
                        if (globalVariable.wificount == 10) {
                            Log.d("AlcoholMain", "no_connecting");
                            if (!wifiimchange.equals("no_connecting")) {
                                connectIcon.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.no_connecting));
                                wifiimchange = "no_connecting";
                            }
                        }
                    }
                } else {
                    Log.d("AlcoholMain", "try wifi " + globalVariable.getSDok() + ";" + wifi.ckwifi());
                    globalVariable.writelog("try wifi " + globalVariable.getSDok() + ";" + wifi.ckwifi());
                    if (!wifi.ckwifi()) {
                        wifi.openwifi();
                    } else {
                        Log.d("AlcoholMain", "wifi addNetWorkAndConnect");

                        Log.d("AlcoholMain", "wifi addNetWorkAndConnect"
                                + ":" + globalVariable.getSSID() + ";"
                                + globalVariable.getTYPE());
                        wifi.startScan();
                        wifi.addNetWorkAndConnect(globalVariable.getSSID(), globalVariable.getPW(), globalVariable.getTYPE());
                        Log.d("AlcoholMain", "wifi");
                    }
                    globalVariable.wificount++;
                    if (globalVariable.wificount == 10) {
                        Log.d("AlcoholMain", "no_connecting");
                        if (!wifiimchange.equals("no_connecting")) {
                            connectIcon.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.no_connecting));
                            wifiimchange = "no_connecting";
                        }
                    }
                }
                wifiask = 0;
            }
            // The clock label is only rewritten when the "HH:mm" text changes, which is about once
            // a minute.
            if (!timech.equals(strTime)) {
                timeText.setText(strTime);
            }
            // Flag 1 also resets count, so the button stays disabled for as long as the
            // failed-login message is shown.
            if (flag == 1) {
                count = 0;
                infoText.setText("登入失敗查無此人");
            } else if (flag == 2) {
                infoText.setText("尚未連接網路");
            } else if (flag == 5) {
                infoText.setText("SD卡錯誤 無法儲存資料 請檢查SD卡");
                txtup.setText("");
            }
            if (flag == 0) {
                infoText.setText("");
                txtup.setText("");
            }
            // Flags 4 and 3 use the txtup banner, which is brought in front of the other views;
            // flags 0 and 5 clear it.
            if (flag == 4) {
                txtup.setBackgroundColor(Color.BLACK);
                txtup.bringToFront();
                txtup.setText("請檢查SD卡");
            }
            if (flag == 3) {
                txtup.setBackgroundColor(Color.BLACK);
                txtup.bringToFront();
                txtup.setText("檢查更新中...");
            }
            // keycount counts ticks since the last press; keydown clears on the third tick after a
            // press.
            if (keydown) {
                keycount++;
                if (keycount > 2) {
                    keydown = false;
                }
            }
            Log.d("AlcoholMain", "wifiask:" + wifiask);
            wifiask++;
            timech = strTime;


            // Reposting at the end means an exception earlier in run would stop the tick for good.
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Evaluates the stored update state once per process. updatainfo_Ota.txt holds
     * "isDownLoad,UpdateTimestamp,UpdateVer", for example "true,5000,1.3". A downloaded APK whose
     * timestamp, in epoch seconds, has passed is installed; otherwise the periodic check in
     * ckver_New is enabled.
     */
    private Runnable runCheckUpdate = new Runnable() {
        public void run() {
            if (globalVariable.isCheckUpdate)
                globalVariable.isCheckUpdate = false;
            try {
                // The last line wins. A missing file or a malformed line is ignored, and the
                // previously held values are used.
                brUpdate = new BufferedReader(new FileReader(globalVariable.getPath() + "updatainfo_Ota.txt"));
                String d1;
                while ((d1 = brUpdate.readLine()) != null) {
                    globalVariable.isDownLoad = d1.substring(0, d1.indexOf(","));
                    d1 = d1.substring(d1.indexOf(",") + 1);

                    globalVariable.UpdateTimestamp = Long.parseLong(d1.substring(0, d1.indexOf(",")));
                    d1 = d1.substring(d1.indexOf(",") + 1);

                    globalVariable.UpdateVer = d1.substring(0, d1.length());
                }
                brUpdate.close();
            } catch (Exception ex) {

            }

            // NowTimestamp is in seconds to match UpdateTimestamp; for example, with
            // UpdateTimestamp 5000 and a current time of 6000 the APK named "alcohol_1.3.apk" is
            // installed.
            if (globalVariable.isDownLoad.equals("true")) {
                globalVariable.NowTimestamp = System.currentTimeMillis() / 1000L;

                if (globalVariable.NowTimestamp > globalVariable.UpdateTimestamp) {
                    updata("alcohol_" + globalVariable.UpdateVer + ".apk");
                } else {
                    // isCanCheckUpdate is only raised on the non-install paths, so ckver_New does
                    // not look for updates while an install is being handed off.
                    if (!globalVariable.isCanCheckUpdate)
                        globalVariable.isCanCheckUpdate = true;
                }
            } else {
                if (!globalVariable.isCanCheckUpdate)
                    globalVariable.isCanCheckUpdate = true;
            }
        }
    };

    /**
     * Config-file update check. It downloads updatainfo.txt and reads the "Ver;<version>" line and
     * the "File;<url>" line. If the installed version is lower it downloads the APK and starts the
     * install. The Ver line must come before the File line, because newversion is read when the
     * File line is handled.
     */
    public void ckver() {

        try {
            Log.d("AlcoholMain", "檢查更新中 ");
            globalVariable.writelog("檢查更新中");
            if (globalVariable.testNetwork()) {

                try {
                    // A download failure is logged, and an updatainfo.txt left from an earlier run
                    // is still parsed.
                    saveUrl(globalVariable.getPath() + "updatainfo.txt", "http://www.update-server.example/AutoUpdata/Alcohol_config_New.txt");
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }

                File cfg = new File(globalVariable.getPath(), "updatainfo.txt");
                if (cfg.exists()) {
                    BufferedReader b;
                    b = new BufferedReader(new FileReader(cfg));
                    String d1;
                    while ((d1 = b.readLine()) != null) {
                        Log.d("AlcoholMain", "updatainfo " + d1);
                        if (d1.contains("Ver")) {
                            newversion = d1.split(";")[1];
                            Log.d("AlcoholMain", "newversion "
                                    + globalVariable.getVersion() + ";"
                                    + newversion);
                        } else if (d1.contains("File")) {

                            try {
                                if (new File(globalVariable.getPath() + "alcohol_" + newversion + ".apk").exists()) {
                                    new File(globalVariable.getPath() + "alcohol_" + newversion + ".apk").delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Versions are compared as floats, so "1.2" against "1.3" means 1.2 <
                            // 1.3 and a download happens. A non-numeric version throws
                            // NumberFormatException, which the outer catch logs.
                            if (Float.valueOf(globalVariable.getVersion()) < Float.valueOf(newversion)) {
                                try {
                                    Log.d("AlcoholMain", "saveUrl ");
                                    if (!new File(globalVariable.getPath() + "alcohol_" + newversion + ".apk").exists()) {
                                        saveUrl(globalVariable.getPath() + "alcohol_" + newversion + ".apk", d1.split(";")[1]);
                                    }
                                } catch (Exception ex) {
                                    globalVariable.writeexception(ex);
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    b.close();
                }

                // The install starts only if the APK file exists, which means the download above
                // (or an earlier one) produced it.
                if (Float.valueOf(globalVariable.getVersion()) < Float.valueOf(newversion)) {
                    Log.d("AlcoholMain", "系統更新中 " + globalVariable.getVersion() + " to " + newversion);
                    globalVariable.writelog("系統更新中 " + globalVariable.getVersion() + " to " + newversion);
                    try {
                        if (new File(globalVariable.getPath(), "alcohol_" + newversion + ".apk").exists()) {
                            updata("alcohol_" + newversion + ".apk");
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
                // Reached only when testNetwork passed, so a failed attempt while offline lets
                // onStart or MainTime start another check.
                ckverflag = true;
            }
            if (flag != 5 && flag != 6)
                flag = 0;
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Hands the APK in the data folder to an external service through an explicit intent. The
     * extras give the action, a reboot request, the folder, the file name and this package name.
     * The install state is saved first, so a restart does not install the same file again.
     */
    public void updata(final String name) {
        Log.d("AlcoholMain", "start updata ");

        Intent i = new Intent();
        i.setClassName("com.example.chris.apk_service", "com.example.chris.apk_service.PelledorService");
        i.putExtra("ActionString", "PELLEDOR_UPDATE");
        i.putExtra("ActionValue", "1");
        i.putExtra("SystemAction", "Reboot");
        i.putExtra("apk_path", globalVariable.getPath());
        i.putExtra("apk_name", name);
        i.putExtra("apk_package_name", "com.pelledor.lib.alcoholf2");

        // Saving isDownLoad as "false" before startService means runCheckUpdate on the next start
        // finds nothing pending.
        if (globalVariable.isDownLoad.equals("true"))
            globalVariable.isDownLoad = "false";
        try {
            FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "updatainfo_Ota.txt", false);
            mFileWriter.write(globalVariable.isDownLoad + "," + globalVariable.UpdateTimestamp + "," + globalVariable.UpdateVer);
            mFileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        startService(i);
    }

    private Thread resendLine;
    public class resend extends Thread {
        @Override
        public void run() {
            super.run();
        }
    }

    /**
     * Loop flags for resend_New, resend_Realtime and resend_New1. getstation raises them, and each
     * loop clears its own flag when its queue file is empty or missing.
     */
    private boolean isRunning_resend = false;
    private boolean isRunning_resend1 = false;
    private boolean isRunning_resend2 = false;
    /**
     * Batch counters shared across loop passes; a pass stops after the 10th record, and the
     * counter returns to 0 only when records remain to be carried over.
     */
    private int iResend = 0;
    private int iResend2 = 0;
    /**
     * Fixed absolute paths used only by the renames that move each rewritten temp file over its
     * queue file; the temp files themselves are written through getPath().
     */
    private File tempAlcoholPicFile = new File("/storage/sdcard1/alcohol/alcohol_pic_CopyTemp.tmp");
    private File AlcoholPicFile = new File("/storage/sdcard1/alcohol/alcohol_pic_Copy.txt");
    private File tempAlcoholDataFile = new File("/storage/sdcard1/alcohol/temp_CopyTemp.tmp");
    private File AlcoholDataFile = new File("/storage/sdcard1/alcohol/temp_Copy.txt");
    /**
     * Resends queued photos. It first appends alcohol_pic.txt to alcohol_pic_Copy.txt and empties
     * the original. Then each pass sends up to 10 entries and rewrites the unsent rest, and it
     * stops when the copy is empty or missing.
     */
    public class resend_New extends Thread {
        @Override
        public void run() {
            super.run();
            globalVariable.writelog("resend_New");
            try {
                // Draining into the copy before the loop lets new records go on accumulating in
                // alcohol_pic.txt without being touched by this pass. The copy is appended to, so
                // entries left by an earlier run are kept.
                BufferedReader brCopy = new BufferedReader(new FileReader(globalVariable.getPath() + "alcohol_pic.txt"));
                String line;

                while (null != (line = brCopy.readLine())) {
                    FileWriter mFileWriterCopy = new FileWriter(globalVariable.getPath() + "alcohol_pic_Copy.txt", true);
                    mFileWriterCopy.write(line + "\r\n");
                    mFileWriterCopy.close();
                }

                brCopy.close();

                FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "alcohol_pic.txt", false);
                mFileWriter.write("");
                mFileWriter.close();
            } catch (Exception ex) {
                Log.d("AlcoholData", "alcohol pic copy error:" + ex);
                globalVariable.writelog("alcohol pic copy error:" + ex);
            }

            while (isRunning_resend) {
                globalVariable.writelog("resend_New while");
                try {
                    BufferedReader brpicCopy = new BufferedReader(new FileReader(globalVariable.getPath() + "alcohol_pic_Copy.txt"));
                    String linepic;

                    while (null != (linepic = brpicCopy.readLine())) {
                        globalVariable.writelog("resend_New linepic: " + linepic);

                        // Each entry is "a;b;filename", where the first two fields go to
                        // connectftppicresend and the third names a file in the pic folder. A line
                        // with fewer fields throws, and that pass ends without rewriting the file.
                        String[] strLine = linepic.split(";");

                        boolean isResndSuccess = false;

                        File picfile = new File(globalVariable.getPath() + "pic/", strLine[2]);
                        globalVariable.writelog("resend_New FileName: " + strLine[2] + " / exist: " + picfile.exists());
                        if (picfile.exists()) {
                            // Each existing photo is retried every minute until the upload
                            // succeeds, so one failing entry holds up the loop; photos that no
                            // longer exist are counted as done.
                            while (!isResndSuccess) {
                                isResndSuccess = httpconnect.connectftppicresend(
                                        strLine[0], strLine[1], new File(globalVariable.getPath() + "pic/", strLine[2]));

                                globalVariable.writelog("resend_New isResndSuccess: " + isResndSuccess);

                                if (!isResndSuccess) {
                                    globalVariable.Sleep(1000 * 60);
                                } else {
                                    globalVariable.Sleep(10000);
                                    iResend++;
                                }
                            }
                        } else {
                            iResend++;
                        }

                        globalVariable.writelog("resend_New iResend: " + iResend);

                        if (iResend == 10)
                            break;
                    }

                    // Whatever follows the processed batch is copied into the temp file and
                    // renamed over the copy, which drops the entries just sent. With no further
                    // line, the copy is emptied and the loop ends.
                    if ((linepic = brpicCopy.readLine()) != null) {
                        globalVariable.writelog("resend_New Copy and Rename Start");

                        if (iResend > 0)
                            iResend = 0;

                        FileWriter mFileWriterTemp = new FileWriter(globalVariable.getPath() + "alcohol_pic_CopyTemp.tmp", false);
                        mFileWriterTemp.write(linepic + "\r\n");
                        mFileWriterTemp.close();

                        while (null != (linepic = brpicCopy.readLine())) {
                            FileWriter mFileWriterCopy2Temp = new FileWriter(globalVariable.getPath() + "alcohol_pic_CopyTemp.tmp", true);
                            mFileWriterCopy2Temp.write(linepic + "\r\n");
                            mFileWriterCopy2Temp.close();
                        }

                        tempAlcoholPicFile.renameTo(AlcoholPicFile);

                        globalVariable.writelog("resend_New Copy and Rename Finish");
                    } else {
                        FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "alcohol_pic_Copy.txt", false);
                        mFileWriter.write("");
                        mFileWriter.close();
                        if (isRunning_resend)
                            isRunning_resend = false;
                        globalVariable.writelog("resend_New Finish");
                    }

                    brpicCopy.close();
                } catch (FileNotFoundException ex) {
                    if (isRunning_resend)
                        isRunning_resend = false;
                    globalVariable.writelog("resend_New error 1:" + ex);
                } catch (Exception ex) {
                    globalVariable.writelog("resend_New error:" + ex);
                }

                globalVariable.Sleep(1000 * 2);
            }
        }
    }

    /**
     * Same batch-and-rewrite scheme as resend_New, but for temp.txt: each line is a complete
     * request URL, resent with httpconnect.sendGet until the server answers 200.
     */
    public class resend_New1 extends Thread {
        @Override
        public void run() {
            super.run();

            globalVariable.writelog("resend_New1");

            try {
                BufferedReader brCopy = new BufferedReader(new FileReader(globalVariable.getPath() + "temp.txt"));
                String line;

                while (null != (line = brCopy.readLine())) {
                    FileWriter mFileWriterCopy = new FileWriter(globalVariable.getPath() + "temp_Copy.txt", true);
                    mFileWriterCopy.write(line + "\r\n");
                    mFileWriterCopy.close();
                }

                brCopy.close();

                FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "temp.txt", false);
                mFileWriter.write("");
                mFileWriter.close();
            } catch (Exception ex) {
                Log.d("AlcoholData", "alcohol temp copy error:" + ex);
                globalVariable.writelog("alcohol temp copy error:" + ex);
            }

            while (isRunning_resend2) {
                globalVariable.writelog("resend_New1 while");
                try {
                    BufferedReader brpicCopy = new BufferedReader(new FileReader(globalVariable.getPath() + "temp_Copy.txt"));
                    String linepic;

                    while (null != (linepic = brpicCopy.readLine())) {
                        // Stored URLs contain a fixed host literal, which is replaced by the
                        // Server_Address that getip resolved; if getip has not run yet, that field
                        // still holds whatever GlobalVariable gave it.
                        linepic = linepic.replaceAll("203.0.113.10", globalVariable.Server_Address);
                        globalVariable.writelog("resend_New1 linepic: " + linepic);

                        boolean isResndSuccess = false;

                        while (!isResndSuccess) {
                            // Only HTTP 200 counts as delivered; any other status waits a minute
                            // and sends the same URL again.
                            if (httpconnect.sendGet(linepic) == 200)
                                isResndSuccess = true;

                            globalVariable.writelog("resend_New1 isResndSuccess: " + isResndSuccess);

                            if (!isResndSuccess) {
                                globalVariable.Sleep(1000 * 60);
                            } else {
                                //呼叫LINE傳送
                                if (linepic.contains("InsertAlcohol")) {
                                    // Each delivered insert record also starts a resend_Line
                                    // thread, which forwards a summary through httpconnect.line
                                    // when the reading is above zero.
                                    resendLine = new resend_Line(linepic);
                                    resendLine.start();
                                }

                                globalVariable.Sleep(10000);
                                iResend2++;
                            }
                        }

                        globalVariable.writelog("resend_New1 iResend: " + iResend2);

                        if (iResend2 == 10)
                            break;
                    }

                    if ((linepic = brpicCopy.readLine()) != null) {
                        globalVariable.writelog("resend_New1 Copy and Rename Start");

                        if (iResend2 > 0)
                            iResend2 = 0;

                        FileWriter mFileWriterTemp = new FileWriter(globalVariable.getPath() + "temp_CopyTemp.tmp", false);
                        mFileWriterTemp.write(linepic + "\r\n");
                        mFileWriterTemp.close();

                        while (null != (linepic = brpicCopy.readLine())) {
                            FileWriter mFileWriterCopy2Temp = new FileWriter(globalVariable.getPath() + "temp_CopyTemp.tmp", true);
                            mFileWriterCopy2Temp.write(linepic + "\r\n");
                            mFileWriterCopy2Temp.close();
                        }

                        tempAlcoholDataFile.renameTo(AlcoholDataFile);

                        globalVariable.writelog("resend_New1 Copy and Rename Finish");
                    } else {
                        FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "temp_Copy.txt", false);
                        mFileWriter.write("");
                        mFileWriter.close();
                        if (isRunning_resend2)
                            isRunning_resend2 = false;
                        globalVariable.writelog("resend_New1 Finish");
                    }

                    brpicCopy.close();
                } catch (FileNotFoundException ex) {
                    if (isRunning_resend2)
                        isRunning_resend2 = false;
                    globalVariable.writelog("resend_New1 error 1:" + ex);
                } catch (Exception ex) {
                    globalVariable.writelog("resend_New1 error:" + ex);
                }

                globalVariable.Sleep(1000 * 2);
            }
        }
    }

    /**
     * Delivers records held in memory in globalVariable.clsTS.listOfAlcohol in order, always
     * sending the head entry. A 200 reply removes it; a failure leaves it at the head for the next
     * pass.
     */
    public class resend_Realtime extends Thread {
        @Override
        public void run() {
            super.run();

            globalVariable.writelog("resend_Realtime");

            while (isRunning_resend1) {
                globalVariable.writelog("resend_Realtime while:" + globalVariable.clsTS.listOfAlcohol.size());

                if (globalVariable.clsTS.listOfAlcohol.size() > 0) {
                    globalVariable.writelog("resend_Realtime:" + globalVariable.clsTS.listOfAlcohol.get(0).data);
                    if (httpconnect.sendGet(globalVariable.clsTS.listOfAlcohol.get(0).data) == 200) {
                        //呼叫LINE傳送
                        if (globalVariable.clsTS.listOfAlcohol.get(0).data.contains("InsertAlcohol")) {
                            resendLine = new resend_Line(globalVariable.clsTS.listOfAlcohol.get(0).data);
                            resendLine.start();
                        }

                        globalVariable.clsTS.listOfAlcohol.remove(0);
                    }
                }

                // The loop polls every 2 seconds while entries remain and every 30 seconds when
                // the list is empty. It stops only when isRunning_resend1 is cleared, which this
                // class never does.
                if (globalVariable.clsTS.listOfAlcohol.size() > 0) {
                    globalVariable.Sleep(1000 * 2);
                } else {
                    globalVariable.Sleep(1000 * 30);
                }
            }
        }
    }

    /**
     * Builds a notification from a resent insert URL and sends it to the configured line target,
     * but only for readings above zero.
     */
    public class resend_Line extends Thread {
        String str_line;

        resend_Line(String str) {
            str_line = str;
        }

        @Override
        public void run() {
            // Splitting on '=' and '&' makes odd indices the values. For example,
            // "X?k1=v1&k2=v2&k3=v3&k4=v4&k5=v5" gives v1 at 1 (employee ID), v2 at 3 (date-time),
            // v4 at 7 (reading) and v5 at 9 (name). A URL with fewer pairs throws, and the thread
            // ends.
            String[] strSplit1 = str_line.split("=|&");
            String alcohol_value = strSplit1[7];
            String emp_ID = strSplit1[1];
            String emp_Name = strSplit1[9];
            String date_time = strSplit1[3];

            // A reading that is not numeric throws NumberFormatException; with "0.0" no message is
            // sent.
            if (Float.parseFloat(alcohol_value) > 0) {
                httpconnect.line(globalVariable.getLine(),
                        "酒測數據補送" + "<br>" + globalVariable.getOperatorCode() + globalVariable.getStation() + "<br>員工姓名:" + emp_Name +
                                "<br>" + "員工編號:" + emp_ID + "<br>" + "測試日期時間:" + date_time + "<br>" +
                                "測試值:" + alcohol_value + "mg/L" + "<br>");
            }
        }
    }

    /**
     * Runs httpconnect.zipfile off the UI thread; initdata starts it when a station is set and
     * testNetwork passes.
     */
    public class ftp extends Thread {
        @Override
        public void run() {
            super.run();

            try {
                globalVariable.writelog("ftp");
                httpconnect.zipfile();
            } catch (Exception ex) {
                globalVariable.writeexception(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Streams a URL into a file in 1024-byte chunks, then marks an update as downloaded and writes
     * "isDownLoad,UpdateVer" to updatainfo_New.txt. Connection and read errors are thrown to the
     * caller, and the finally block closes both streams.
     */
    public void saveUrl(final String filename, final String urlString) throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);
            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);

            }

            if (globalVariable.isDownLoad.equals("false"))
                globalVariable.isDownLoad = "true";
            try {
                FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "updatainfo_New.txt", false);
                mFileWriter.write(globalVariable.isDownLoad + "," + globalVariable.UpdateVer);
                mFileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * POSTs Json to the given web-service path of the update server with 5-second connect and read
     * timeouts. On HTTP 200 it writes the body to filename, marks the update as downloaded and
     * saves "isDownLoad,UpdateTimestamp,UpdateVer" to updatainfo_Ota.txt. The returned result is
     * always null.
     */
    public String GetOTAFile(String strWebService, String Json, String filename) {
        String strURL = "http://ota-server.example:20150/api/" + strWebService;
        String result = null;
        InputStream in = null;
        FileOutputStream fout = null;
        HttpURLConnection urlConn = null;

        try {
            URL url = new URL(strURL);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setReadTimeout(5000);
            urlConn.setConnectTimeout(5000);
            urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConn.setRequestProperty("Accept", "application/json");
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            // The request body is written and the writer closed before getResponseCode, which is
            // what sends the request and waits for the reply.
            OutputStream out = urlConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out,"UTF-8"));
            writer.write(Json);
            writer.flush();
            writer.close();
            out.close();
            urlConn.connect();

            Log.d("AlcoholData","No GZIP length:" + out.toString().length());

            int responseCode = urlConn.getResponseCode();
            Log.d("otatest", strWebService + ":" + responseCode);

            if (responseCode == 200) {
                in = urlConn.getInputStream();
                if (in != null) {
                    BufferedInputStream mIn = new BufferedInputStream(in);
                    fout = new FileOutputStream(filename);
                    final byte data[] = new byte[1024];
                    int count;
                    while ((count = mIn.read(data, 0, 1024)) != -1) {
                        fout.write(data, 0, count);
                    }
                    fout.close();
                    // The downloaded flag is set only after the whole body has been written, so an
                    // interrupted transfer leaves isDownLoad as it was.
                    if (globalVariable.isDownLoad.equals("false"))
                    {
                        globalVariable.isDownLoad = "true";
                    }
                    try {
                        FileWriter mFileWriter = new FileWriter(globalVariable.path + "updatainfo_Ota.txt",false);
                        mFileWriter.write(globalVariable.isDownLoad + "," + globalVariable.UpdateTimestamp + "," + globalVariable.UpdateVer);
                        mFileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            Log.d("AlcoholData", "GetOTAFile error:" + e);
            e.printStackTrace();
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (urlConn != null)
            {
                urlConn.disconnect();
            }
        }

        return result;
    }

    /**
     * Periodic update check, run by the update thread. It asks the server for the latest version,
     * then downloads the new APK when the server's update time is no more than three days (259200
     * s) away or has already passed. The install itself is left to runCheckUpdate at a later
     * start.
     */
    public void ckver_New() {

        try {
            Log.d("AlcoholMain", "檢查更新中 ");
            globalVariable.writelog("檢查更新中");

            // isCanCheckUpdate is raised only by runCheckUpdate when no install is pending, so the
            // check waits until that thread has run.
            if(globalVariable.isCanCheckUpdate && globalVariable.testNetwork()) {
                // Refreshes ServerVer and UpdateTimestamp; if the request fails they keep their
                // old values and the comparisons below use those.
                GetUpdateInfo();

                if (globalVariable.isDownLoad.equals("true")) {
                    // The second condition is already covered by the first, since a past time
                    // gives a negative difference. For example, an update time 100000 s ahead
                    // passes (100000 ≤ 259200), while one 300000 s ahead is skipped until a later
                    // check.
                    globalVariable.NowTimestamp = System.currentTimeMillis() / 1000L;

                    //當新舊版時間相差3天，或超過時間點，一併進行下載或安裝。
                    if (((globalVariable.UpdateTimestamp - globalVariable.NowTimestamp) <= (60 * 60 * 24 * 3)) || (globalVariable.NowTimestamp > globalVariable.UpdateTimestamp)) {
                        // A build is already downloaded but the server now has a newer one. The
                        // state is first saved as not downloaded, so an interrupted download can
                        // never install a stale file; then the target file is cleared and
                        // downloaded again.
                        if (Float.valueOf(globalVariable.UpdateVer) < Float.valueOf(globalVariable.ServerVer)) {
                            if (globalVariable.isDownLoad.equals("true"))
                                globalVariable.isDownLoad = "false";

                            try {
                                // The APK for the old UpdateVer is deleted before UpdateVer
                                // changes, because after the change its name can no longer be
                                // built.
                                if (new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").exists()) {
                                    new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if(!globalVariable.UpdateVer.equals(globalVariable.ServerVer))
                                globalVariable.UpdateVer = globalVariable.ServerVer;

                            try {
                                FileWriter mFileWriter = new FileWriter(globalVariable.getPath() + "updatainfo_Ota.txt", false);
                                mFileWriter.write(globalVariable.isDownLoad + "," + globalVariable.UpdateTimestamp + "," + globalVariable.UpdateVer);
                                mFileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                if (new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").exists()) {
                                    new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            try {
                                Log.d("AlcoholMain", "saveUrl ");
                                if (!new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").exists()) {
                                    jsonObj_OTAFile = new JSONObject();
                                    jsonObj_OTAFile.put("VendorCode", "Bolysys");
                                    jsonObj_OTAFile.put("model", "Alcohol_BE905F2");
                                    strJSON_OTAFile = jsonObj_OTAFile.toString();
                                    // The file is saved as alcohol_<UpdateVer>.apk; GetOTAFile
                                    // sets isDownLoad to "true" only after the whole download has
                                    // been written.
                                    GetOTAFile("OTAServer/OTADownload/GetFile/", strJSON_OTAFile, globalVariable.path+"alcohol_" + globalVariable.UpdateVer + ".apk");
                                }
                            } catch (Exception ex) {
                                globalVariable.writeexception(ex);
                                ex.printStackTrace();
                            }
                        }
                    }

                } else {
                    // Nothing downloaded yet: the installed version is compared with the server's.
                    // For example, installed 1.2 and server 1.3 inside the window gives a download
                    // of alcohol_1.3.apk.
                    globalVariable.NowTimestamp = System.currentTimeMillis() / 1000L;

                    //當新舊版時間相差3天，或超過時間點，一併進行下載或安裝。
                    if (((globalVariable.UpdateTimestamp - globalVariable.NowTimestamp) <= (60 * 60 * 24 * 3)) || (globalVariable.NowTimestamp > globalVariable.UpdateTimestamp)) {
                        if (Float.valueOf(globalVariable.getVersion()) < Float.valueOf(globalVariable.ServerVer))
                        {
                            try {
                                if (new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").exists()) {
                                    new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if(!globalVariable.UpdateVer.equals(globalVariable.ServerVer))
                                globalVariable.UpdateVer = globalVariable.ServerVer;

                            try {
                                if (new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").exists()) {
                                    new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            try {
                                Log.d("AlcoholMain", "saveUrl ");
                                if (!new File(globalVariable.getPath() + "alcohol_" + globalVariable.UpdateVer + ".apk").exists()) {
                                    jsonObj_OTAFile = new JSONObject();
                                    jsonObj_OTAFile.put("VendorCode", "Bolysys");
                                    jsonObj_OTAFile.put("model", "Alcohol_BE905F2");
                                    strJSON_OTAFile = jsonObj_OTAFile.toString();
                                    GetOTAFile("OTAServer/OTADownload/GetFile/", strJSON_OTAFile, globalVariable.path+"alcohol_" + globalVariable.UpdateVer + ".apk");
                                }
                            } catch (Exception ex) {
                                globalVariable.writeexception(ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                // Marked done only when the network check above ran, so an offline attempt leaves
                // onStart, MainTime and the storage retry free to start another update thread.
                ckverflag = true;
            }

            // Clears the "checking for updates" flag 3 set by the update thread, but keeps storage
            // error 5 and flag 6.
            if (flag != 5 && flag != 6)
                flag = 0;

        } catch (Exception e) {
            globalVariable.writeexception(e);
        }
    }

    private BufferedReader brDriver;
    private BufferedReader brBt1;
    /**
     * Loads DriverData.txt, lines "id,name", into the parallel SDCardDriverID and SDCardDriverName
     * arrays at index iSDCardDriverCount. For example, "123,Wang" stores ID "123" and name "Wang".
     * The arrays' size comes from GlobalVariable, and an overflow ends loading in the catch.
     */
    private Runnable runGetDriverData = new Runnable() {
        public void run() {
            try {
                brDriver = new BufferedReader(new FileReader(globalVariable.getPath() + "DriverData.txt"));

                String d1;

                while ((d1 = brDriver.readLine()) != null) {
                    // The line is split at the first comma, so a name may itself contain commas; a
                    // line without a comma throws and stops loading.
                    globalVariable.SDCardDriverID[globalVariable.iSDCardDriverCount] = d1.substring(0, d1.indexOf(","));
                    Log.d("AlcoholData", "globalVariable.SDCardDriverID:" + globalVariable.SDCardDriverID[globalVariable.iSDCardDriverCount]);
                    globalVariable.SDCardDriverName[globalVariable.iSDCardDriverCount] = d1.substring(d1.indexOf(",") + 1);
                    Log.d("AlcoholData", "globalVariable.SDCardDriverName:" + globalVariable.SDCardDriverName[globalVariable.iSDCardDriverCount]);
                    globalVariable.iSDCardDriverCount++;
                    Log.d("AlcoholData", "globalVariable.iSDCardDriverCount:" + globalVariable.iSDCardDriverCount);
                }

                brDriver.close();
            } catch (Exception ex) {
                Log.d("AlcoholData", "GetDriverData err:" + ex);
            }
        }
    };

    private boolean isRunning_CheckHaveBT = false;

    /**
     * Reads btdata1.txt, where the last line decides isHaveBT: exactly "true" enables the printer
     * features and anything else disables them. A missing file keeps the previous value, and the
     * handler is told to update the test-print control either way.
     */
    private Runnable runGetBtData = new Runnable() {
        public void run() {
            try {
                brBt1 = new BufferedReader(new FileReader(globalVariable.getPath() + "btdata1.txt"));

                String strData;

                while ((strData = brBt1.readLine()) != null) {
                    if (strData.equals("true")) {
                        globalVariable.isHaveBT = true;
                    } else {
                        globalVariable.isHaveBT = false;
                    }
                }

                brBt1.close();
            } catch (Exception ex) {

            }

            SendMsg("setbt", "ok");
        }
    };

    /**
     * Sends a JSON request with the model, device ID, installed version, any downloaded version
     * and an "operator-station" message. From the first element of the returned array it takes
     * file_version into ServerVer and update_timestamp into UpdateTimestamp. All errors are
     * swallowed.
     */
    private void GetUpdateInfo() {
        try {

            jsonObj_OTA = new JSONObject();
            jsonObj_OTA.put("VendorCode", "Bolysys");
            jsonObj_OTA.put("model", "Alcohol_BE905F2");
            jsonObj_OTA.put("device_id", globalVariable.device_ID);
            jsonObj_OTA.put("cur_version", globalVariable.version);

            // downloaded_version is included only while a downloaded APK is pending, so the server
            // can see which build is waiting to be installed.
            if (globalVariable.isDownLoad.equals("true"))
                jsonObj_OTA.put("downloaded_version", globalVariable.UpdateVer);

            jsonObj_OTA.put("message", globalVariable.OperatorCode + "-" + globalVariable.station);

            strJSON_OTA = jsonObj_OTA.toString();

            String strReturnJson = globalVariable.GetOTAWebService_Json("OTAServer/OTADownload/GetLastFileInfo/", strJSON_OTA);

            if (strReturnJson != null)
            {

                JSONArray jArray = new JSONArray(strReturnJson);
                JSONObject obj = jArray.getJSONObject(0);

                globalVariable.ServerVer = obj.getString("file_version");

                try {
                    // With a download pending, a changed server timestamp is adopted and saved at
                    // once, so runCheckUpdate uses the new install time after a restart; otherwise
                    // the timestamp is only kept in memory.
                    if (globalVariable.isDownLoad.equals("true")) {
                        if (!String.valueOf(globalVariable.UpdateTimestamp).equals(String.valueOf(obj.getLong("update_timestamp")))) {
                            globalVariable.UpdateTimestamp = obj.getLong("update_timestamp");

                            try {
                                FileWriter mFileWriter = new FileWriter(globalVariable.path + "updatainfo_Ota.txt",false);
                                mFileWriter.write(globalVariable.isDownLoad + "," + globalVariable.UpdateTimestamp + "," + globalVariable.UpdateVer);
                                mFileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        globalVariable.UpdateTimestamp = obj.getLong("update_timestamp");
                    }
                } catch (Exception ex) {

                }

                Log.d("otatest", "ServerVer:" + globalVariable.ServerVer);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 將訊息交給 handleMessageSub 處理
     */
    private void SendMsg(String Msg, String Value)
    {
        // Bundles the message name and value into a Message; handleMessageSub reads only "Msg".
        Bundle countBundle = new Bundle();
        countBundle.putString("Msg", Msg);
        countBundle.putString("Value", Value);
        countBundle.putInt("TxtColor", 0);


        Message msg = new Message();
        msg.setData(countBundle);

        // handleMessageSub is created with the activity on the main thread, so worker threads such
        // as runGetBtData and runCheckDateTime can update views through it.
        handleMessageSub.sendMessage(msg);
    }

    /**
     * 依 SendMsg 送來的 Msg 切換畫面元件的顯示
     */
    private Handler handleMessageSub = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Maps each message name to a visibility change: setbt shows or hides the test-print
            // control from isHaveBT, and showalert or hidealert toggles the clock warning view.
            super.handleMessage(msg);

            Bundle bundleMsg = msg.getData();

            String strMsg = bundleMsg.getString("Msg");


            if (strMsg == "setbt") {
                if (globalVariable.isHaveBT) {
                    findViewById(R.id.txttestp).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.txttestp).setVisibility(View.INVISIBLE);
                }
            }
            else if(strMsg=="showalert") {
                findViewById(R.id.txtalert).setVisibility(View.VISIBLE);
            }
            else if(strMsg=="hidealert") {
                findViewById(R.id.txtalert).setVisibility(View.INVISIBLE);
            }
        }
    };
}
