/*
 * Runs a full-screen screen that shows the clock and the Wi-Fi state, lists scanned SSIDs and
 * security types in two spinners, and connects to the chosen network with a typed password. The
 * spinners write ssid and wifitype. save passes them to wifi.addNetWorkAndConnect and starts the
 * wifinowssid thread, which polls the link and stores the credentials once the chosen SSID is
 * joined. The setMainTime runnable ticks every second on handler. It refreshes the clock and the
 * network icon once a minute, retries Wi-Fi, and releases the keydown lock that save and back set.
 */
package com.pelledor.lib.alcoholf2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class wifisetting extends AppCompatActivity {
    WifiManager wifiManager;
    private BluetoothAdapter BA;
    private AudioManager audio;
    Context mcontext;

    TextView tv1,tv2,tv3;
    ImageView im,im2;
    EditText ed1,ed2;
    Spinner sp1,sp2,sp3;
    Handler handler = new Handler();
    /**
     * The last minute string shown in tv1; it starts empty so the first tick always refreshes.
     */
    public String timech = "";
    /**
     * The bare SSID chosen in sp1, though onCreate may first fill it with the SSID the connection
     * reports.
     */
    public String ssid = "";
    public String wifipw = "";
    public String wifitype = "";
    wifi wifi;
    /**
     * keydown blocks further save and back presses until setMainTime has counted keycount past 2.
     */
    boolean keydown = false;
    int keycount = 0;

    public boolean connect = false;
    int tapcount = 0;
    /**
     * wififlag keeps the wifinowssid loop running and wificount counts its polls; these are
     * separate from globalVariable.wificount, which setMainTime uses.
     */
    boolean wififlag = false;
    int wificount = 0;
    int timeoutcount = 0;

    GlobalVariable globalVariable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag and requestWindowFeature come before setContentView, because a window
        // feature cannot be requested once content is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifisetting);
        globalVariable = (GlobalVariable)getApplication();
        Log.d("kevin","set start\u3000");
        globalVariable.writelog("wifisetting onCreate");
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifi = new wifi(this);

        BA = BluetoothAdapter.getDefaultAdapter();
        mcontext = this;
        // initview has to run before the branches below, which set images on im.
        initview();

        // If already online, the connected icon is shown. If the radio is off, it is only switched
        // on when the SD flag is set; otherwise the credentials held in globalVariable are
        // re-added and connected. Either way the icon shows disconnected.
        if(globalVariable.testNetwork()){
            im.setImageDrawable(getResources().getDrawable(R.drawable.connecting));
            connect = true;
        }
        else
        {
            if(!wifi.ckwifi()){
                if(globalVariable.getSDok())
                    wifi.openwifi();
                else
                {
                    wifi.addNetWorkAndConnect(globalVariable.getSSID(),globalVariable.getPW(),globalVariable.getTYPE());
                    Log.d("kevin","wifi");
                }
            }
            im.setImageDrawable(getResources().getDrawable(R.drawable.no_connecting));
            connect = false;
        }
        tapcount = 0;
        // Scanning before listListenEvent fills wifi.wifissid, the list that the SSID spinner's
        // adapter wraps.
        wifi.startScan();
        listListenEvent1();
        listListenEvent();

        try {
            // The current SSID is shown only when the SD flag is set. getSSID wraps UTF-8 names in
            // double quotes. An exception here is logged and the clock still starts.
            if (globalVariable.getSDok()) {
                WifiInfo info = wifiManager.getConnectionInfo();
                ssid = info.getSSID();
                tv2.setText("WIFI: " + ssid + "\n");
            }
            Log.d("kevin","ssid"+ssid);
            globalVariable.writelog("wifisetting initdata ssid "+ssid);
        }catch (Exception e)
        {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }


        handler.postDelayed(setMainTime,1000);
    }
    public void initview(){
        globalVariable.writelog("wifisetting initview");
        tv1 = (TextView)findViewById(R.id.txtTime);
        tv2 = (TextView)findViewById(R.id.wifiinfo);
        tv3 = (TextView)findViewById(R.id.status);
        // Five taps on the Wi-Fi text open the system settings screen and reset the count to zero.
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("kevin","logo ck");
                tapcount++;
                if(tapcount==5) {
                    globalVariable.writelog("後門");
                    mcontext.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    tapcount = 0;
                }

            }
        });
        ed2 = (EditText)findViewById(R.id.edpw);
        im = (ImageView)findViewById(R.id.imgConnect_1);

        sp1 = (Spinner)findViewById(R.id.spwifilist);
        sp2 = (Spinner)findViewById(R.id.spwifitype);
        im2 = (ImageView)findViewById(R.id.imgSD);
        if(!globalVariable.getSDok())
        {
            im2.setImageDrawable(getResources().getDrawable(R.drawable.sderror));
        }
    }


    public void back(View v){
        globalVariable.writelog("wifisetting 按返回");
        // Stops the self-posting clock before finishing; the keydown lock ignores repeat presses.
        if(!keydown) {
            try {
                handler.removeCallbacks(setMainTime);
            }
            catch (Exception e){
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            finish();
            keydown = true;
            keycount = 0;
        }
    }
    /**
     * Connects only when the chosen ssid differs from the connection's SSID and the SD flag is
     * set. The keydown lock is taken even when nothing is sent.
     */
    public void save(View v){
        globalVariable.writelog("wifisetting wifi 連線");
        if(!keydown) {

            wifipw = ed2.getText().toString();
            WifiInfo info = wifiManager.getConnectionInfo();
            if(!ssid.equals(info.getSSID())) {
                if(globalVariable.getSDok())
                {
                    Log.d("kevin","set wifi");
                    wifi.addNetWorkAndConnect(ssid, wifipw, wifitype);
                    // The flag and the count are reset before the thread starts, so its loop runs
                    // and its timeout counts from zero.
                    wififlag = true;
                    wificount = 0;
                    wifinowssid wifinowssid = new wifinowssid();
                    wifinowssid.start();
                    tv3.setText("連線中...");
                }


            }
            keydown = true;
            keycount = 0;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("kevin", "onKeyDown " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                Log.d("kevin", "STREAM_MUSIC " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                Log.d("kevin", "STREAM_MUSIC " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("kevin", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the runnable stops the clock from touching views of a destroyed activity.
        handler.removeCallbacks(setMainTime);
    }

    private void listListenEvent() {
        // The adapter wraps wifi.wifissid directly, so later scans that refill that list change
        // what the spinner offers.
        ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, wifi.wifissid);
        adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 設定選單的板面樣式
        sp1.setAdapter(adp1);// 設定給Spinner
        Log.d("kevin", "listListenEvent");
        sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                ssid = (String) sp1.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    private void listListenEvent1() {
        // Entries come from the wifitype array resource and reach createWifiConfiguration as
        // strings. They must read NONE, IEEE8021XEAP, WEP, WPA or WPA2; any other entry yields a
        // null profile and no connection.
        ArrayAdapter<CharSequence> comList = ArrayAdapter.createFromResource(this, R.array.wifitype, android.R.layout.simple_spinner_dropdown_item);
        sp2.setAdapter(comList);
        Log.d("kevin", "listListenEvent1");
        sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                wifitype = (String) sp2.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    /**
     * Polls every two seconds until the chosen SSID is joined or the count runs out. On success it
     * stores ssid, password and type in globalVariable and overwrites wifiinit.txt with
     * ssid;password;type. wificount rises on every pass, so the loop stops after pass 11 (11 >
     * 10), about 22 seconds.
     */
    public class wifinowssid extends Thread {
        @Override
        public void run() {
            super.run();
            while (wififlag) {
                // Quotes are stripped so the reported SSID can equal the bare spinner value.
                String wifiInfo = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                Log.d("kevin","wifiManager\u3000"+wifiInfo);
                globalVariable.writelog(ssid+" wifinowssid wifiManager "+wifiInfo);
                try {
                    if (ssid.equals(wifiInfo)&&!wifiInfo.equals("")) {
                        globalVariable.writelog("wifiinit: "+wifiInfo);
                        ssid = wifiInfo;
                        wififlag = false;
                        globalVariable.setSSID(ssid);
                        globalVariable.setPW(wifipw);
                        globalVariable.setTYPE(wifitype);
                        try {
                            // The file is written only if the configured path already exists, and
                            // the stream replaces any earlier contents.
                            if (new File(globalVariable.getPath()).exists()) {
                                File file = new File(globalVariable.getPath(), "wifiinit.txt");
                                if (!file.getParentFile().exists()) {
                                    file.getParentFile().mkdirs();
                                    Log.d("kevin", "file\u3000"+file.getParentFile());
                                }
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write((ssid+";"+wifipw+";"+wifitype).getBytes());
                                fos.close();

                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                        // Views are updated through runOnUiThread because this loop runs on a
                        // worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv2.setText("WIFI: "+ ssid +"\n");
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv3.setText("連線成功");
                                if(globalVariable.testNetwork()){
                                    im.setImageDrawable(getResources().getDrawable(R.drawable.connecting));
                                }
                            }
                        });
                    }
                    wificount++;
                    if(wificount > 10)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //顯示連線失敗
                                tv3.setText("連線失敗");

                            }
                        });
                        wififlag = false;
                    }
                    // An interrupt during sleep is caught and logged, and the loop goes on while
                    // wififlag stays set.
                    sleep(2000);
                    } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Network checks and the clock text run only when the HH:mm string differs from timech, so
     * about once a minute. Each offline minute retries Wi-Fi as onCreate does and increments
     * globalVariable.wificount. The disconnected icon appears only when that count equals exactly
     * 5, i.e. after five offline minutes in a row. A connected check resets the count to 0.
     */
    Runnable setMainTime = new Runnable() {
        @Override
        public void run() {
            SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm");
            Date current = new Date();
            //錶頭換時間
            if(!timech.equals(sdFormat.format(current)))
            {
                if(globalVariable.testNetwork()){
                    globalVariable.wificount = 0;
                    im.setImageDrawable(getResources().getDrawable(R.drawable.connecting));
                    Log.d("kevin", "connecting");
                }
                else
                {
                    if(!wifi.ckwifi())
                    {
                        if(globalVariable.getSDok())
                            wifi.openwifi();
                        else
                        {
                            wifi.addNetWorkAndConnect(globalVariable.getSSID(),globalVariable.getPW(),globalVariable.getTYPE());
                            Log.d("kevin","wifi");
                        }
                    }

                    globalVariable.wificount++;
                    if(globalVariable.wificount == 5)
                    {
                        Log.d("kevin", "no_connecting");
                        im.setImageDrawable(getResources().getDrawable(R.drawable.no_connecting));

                    }
                }
                tv1.setText(sdFormat.format(current));

            }
            // keycount goes 1, 2, 3 on successive ticks, and keydown clears at 3, about three
            // seconds after a press.
            if(keydown)
            {
                keycount++;
                if(keycount > 2)
                    keydown = false;
            }

            timech = sdFormat.format(current);
            handler.postDelayed(this, 1000);
        }
    };
}
