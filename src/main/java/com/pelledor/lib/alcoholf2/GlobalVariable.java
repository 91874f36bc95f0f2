/*
 * Process-wide shared state for the breath-test app, kept on the Application object so every
 * component reaches one instance. Operator, station, device and Bluetooth settings live in public
 * fields with plain accessors. InitBMS must run first: it creates the shared record store and
 * starts the keepalive thread, which polls the server every 5 s and writes iConnect. testNetwork
 * combines that flag with Android connectivity. Beside this shared state, the class appends dated
 * log files under path, plays sound resources through one static MediaPlayer, POSTs JSON to a web
 * service and registers Bluetooth broadcast receivers.
 */
package com.pelledor.lib.alcoholf2;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.posprinter.posprinterface.IMyBinder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Extends Application so that components can reach this one object through getApplicationContext,
 * which is what InitBMS casts.
 */
public class GlobalVariable extends Application {
    public String name="",station="",empid="",device_ID="";
    public ClassTempSave clsTS;
    public String version="0.47";
    public int devicetimes=0,wificount=0;
    public volatile int iConnect=1;//0:connect ok, 1:Connect error
    public String SSID="",PW="";
    public String TYPE="",OperatorCode="",Line="";
    public Boolean isSDok = false;
    public boolean isopen = false;
    public String UpdateDate="2024-12-09 08:00:00";
    public String isDownLoad="false";
    public String UpdateVer="0.36";
    public String ServerVer="0.36";
    public long UpdateTimestamp=0l;
    public long NowTimestamp=0l;
    public String APKUrl="";
    public boolean isCheckUpdate=true;
    public boolean isCanCheckUpdate=false;
    public boolean isFirstDeviceBoot=true;
    public boolean isFirstDeviceBoot_Resend=true;
    public boolean isHaveBT=true;
    public int iSDCardDriverCount=0;
    /**
     * Fixed capacity of 100 entries; writing at index 100 or above throws
     * ArrayIndexOutOfBoundsException.
     */
    public String[] SDCardDriverID=new String[100];
    public String[] SDCardDriverName=new String[100];
    public Boolean scanbt=false;
    public String BTMAC="";
    public String BTname="";
    public String id="";


    /**
     * The keepalive URL is rebuilt from this host on every poll, so a change takes effect on the
     * next cycle.
     */
    public String Server_Address="203.0.113.20";
    /**
     * Device file of the serial line that the breath analyser (BAT) is on.
     */
    public String BATPort="/dev/ttyS1";

    public ArrayList<HashMap<String,String>> stationlist=new ArrayList<HashMap<String,String>>();
    public ArrayList<String> operatorlist=new ArrayList<String>();
    /**
     * Base directory for the DebugLog/ and DeviceLog/ files; the log writers read it through
     * getPath, so setPath redirects later writes.
     */
    public String path="/storage/sdcard1/alcohol/";
    public String path1="/storage/sdcard0/alcohol/";
    public String errorfile="/storage/sdcard1/alcohol/error.txt";
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so getBA can return null.
     */
    private BluetoothAdapter BA=BluetoothAdapter.getDefaultAdapter();
    /**
     * Static, so one printer binder is shared across the process, whichever instance sets it.
     */
    public static IMyBinder binder;
    public int printerdev=0;
    /**
     * Loop condition of the keepalive thread; only InitBMS assigns it, to true, so once started
     * the poller keeps running.
     */
    private boolean isRunning_Keepalive = false;
    public boolean isCanGetIP=true;

    /**
     * The flag has to be true before start, or the thread's loop would exit at once. Each call
     * replaces clsTS with a new, empty store and starts a further keepalive thread.
     */
    public boolean InitBMS() {
        clsTS=new ClassTempSave((GlobalVariable) this.getApplicationContext());
        if(!isRunning_Keepalive){
            isRunning_Keepalive=true;
        }
        keepalive k= new keepalive();
        k.start();
        return true;
    }

    public GlobalVariable(){

    }

    public BluetoothAdapter getBA(){
        return BA;
    }
    public int getPrinterdev(){
        return printerdev;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isIsopen() {
        return isopen;
    }

    public void setIsopen(boolean isopen) {
        this.isopen = isopen;
    }

    public void setPrinterdev(int printerdev){
        this.printerdev=printerdev;
    }

    public static IMyBinder getBinder(){
        return binder;
    }
    public static void setBinder(IMyBinder binder) {
        GlobalVariable.binder = binder;
    }

    public void setSDok(Boolean SDok) {
        this.isSDok = SDok;
    }

    public String getLine() {
        return Line;
    }
    public void setLine(String line) {
        Line = line;
    }

    public Boolean getSDok() {
        return this.isSDok;
    }
    public String getOperatorCode() {
        return OperatorCode;
    }
    public void setOperatorCode(String operatorCode) {
        OperatorCode = operatorCode;
    }
    public String getDevice_ID() {
        return device_ID;
    }
    public String getEmpid() {
        return empid;
    }
    public String getName() {
        return name;
    }
    public ArrayList<HashMap<String, String>> getStationlist() {
        return stationlist;
    }
    public ArrayList<String> getOperatorlist() {
        return operatorlist;
    }
    public String getStation() {
        return station;
    }
    public String getVersion() {
        return version;
    }
    public String getPath() {
        return this.path;
    }
    public String getPW() {
        return PW;
    }
    public String getSSID() {
        return SSID;
    }
    public String getTYPE() {
        return TYPE;
    }
    public void setSSID(String SSID) {
        this.SSID = SSID;
    }
    public void setPW(String PW) {
        this.PW = PW;
    }
    public String getBTname() {
        return BTname;
    }

    public void setBTname(String BTname) {
        this.BTname = BTname;
    }

    public void setTYPE(String TYPE) {
        this.TYPE = TYPE;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setDevice_ID(String device_ID) {
        this.device_ID = device_ID;
    }
    public void setEmpid(String empid) {
        this.empid = empid;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setStation(String station) {
        this.station = station;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public int getDevicetimes() {
        return devicetimes;
    }
    public void setDevicetimes(int devicetimes) {
        this.devicetimes = devicetimes;
    }
    public String getBTMAC() {
        return this.BTMAC;
    }

    public void setBTMAC(String BTMAC) {
        this.BTMAC = BTMAC;
    }

    public Boolean getScanbt() {
        return this.scanbt;
    }

    public void setScanbt(Boolean scanbt) {
        this.scanbt = scanbt;
    }

    /**
     * True only when mobile or Wi-Fi is connected and the last keepalive poll
     * reached the server.
     */
    protected boolean testNetwork() {
        ConnectivityManager cm= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile info is null-checked because getNetworkInfo returns null for a network type the
        // device lacks; Wi-Fi info is read directly.
        if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && NetworkInfo.State.CONNECTED == cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState())
                || NetworkInfo.State.CONNECTED == cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()){
            // A local link alone is not enough here. iConnect stays 1 until the keepalive thread
            // gets an HTTP 200, so before InitBMS this returns false.
            if(iConnect==0){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Checks reachability beyond the local network by running the system ping once with a 2-second
     * deadline; exit code 0 means a reply came back. The caller blocks until ping exits.
     */
    protected boolean testoutNetwork(){
        ConnectivityManager cm= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && NetworkInfo.State.CONNECTED == cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState())
                || NetworkInfo.State.CONNECTED == cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()){
            try
            {
                Runtime runtime = Runtime.getRuntime();
                Log.d("AlcoholApp", "testoutNetwork ");

                Process ipProcess = runtime.exec("/system/bin/ping -c 1 -w 2 8.8.8.8");
                int exitValue = ipProcess.waitFor();
                writelog("/system/bin/ping -c 1 -w 2 8.8.8.8 " + exitValue);
                // The second waitFor only repeats the exit value, because the process has already
                // ended.
                Log.d("AlcoholApp", "testoutNetwork " +ipProcess.waitFor());

                if (exitValue == 0)
                    return true;
                else
                    return false;
            }
            catch (Exception e )
            {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Reports only whether the sdcard1 mount directory exists. The first check is just logged; the
     * returned value comes from a second check.
     */
    public boolean isSDCardPresent() {
        try {
            boolean is=new File("/storage/sdcard1/").exists();
            Log.d("AlcoholApp", "isSDCardPresent:"+is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new File("/storage/sdcard1/").exists();
    }

    /**
     * Plays a raw resource id once through the single static player. A player that is still
     * playing is stopped and released first, so two sounds do not overlap.
     */
    public static void sendSound(Context context, int soundName) {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying())
                    stopAndReleaseMeiaPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The shared reference points to the newly created player.
        getMediaPlayer(context, soundName);
        if (mMediaPlayer == null) {
            Log.e("AlcoholApp", "cant find soundName");
        } else
            mMediaPlayer.start();
    }
    /**
     * One player for the whole process. The completion listener and stopAndReleaseMeiaPlayer both
     * reset it to null, so every use must null-check it.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * Errors from stop or release are swallowed; if stop throws, the release and reset steps are
     * skipped.
     */
    private static void stopAndReleaseMeiaPlayer() {
        try {

            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        } catch (Exception e) {

        }
    }

    /**
     * Frees the player as soon as playback ends, which is why mMediaPlayer can be null between
     * sounds.
     */
    private static MediaPlayer.OnCompletionListener mListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            stopAndReleaseMeiaPlayer();
        }
    };


    /**
     * Replaces the shared reference with a freshly created player and also returns it; the
     * completion listener frees it once playback ends.
     */
    public static MediaPlayer getMediaPlayer(Context context, int resid) {
        mMediaPlayer = MediaPlayer.create(context, resid);
        // create() returns null when the resource cannot be played
        if (mMediaPlayer != null)
            mMediaPlayer.setOnCompletionListener(mListener);
        return mMediaPlayer;
    }

    /**
     * Registers one receiver for two actions, device found and discovery finished. This does not
     * start discovery on the adapter, and a single unregister call removes both registrations.
     */
    public void connectbt(BroadcastReceiver mReceiver){
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
    }



    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    public void unregister(BroadcastReceiver mReceiver){
        unregisterReceiver(mReceiver);
    }

    /**
     * Adds a registration for adapter connection-state changes; unregister removes it together
     * with any other registrations for the same receiver.
     */
    public void listenchange(BroadcastReceiver mReceiver){
        IntentFilter filter=new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Appends one line to a per-day file under path + DebugLog/, named by the current yyyy-MM-dd,
     * so each new day starts a new file. Each line is the formatted time, then "=> ", then the
     * text. The directory and file are created on first use.
     */
    public void writedebuglog(String log) {
        Date date = new Date();
        SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS=> ");
        File file1 = new File(this.getPath() + "DebugLog/",
                sdFormat1.format(date) + ".txt");
        try {
            if (!file1.exists()) {
                if (!new File(this.getPath() + "DebugLog/").exists())
                    new File(this.getPath() + "DebugLog/").mkdirs();
                file1.createNewFile();
            }
            FileOutputStream fos1 = new FileOutputStream(file1, true);
            fos1.write((sdFormat.format(date) + log + "\n").getBytes());
            fos1.flush();
            // sync forces the bytes onto storage, so the line survives a power loss right after
            // the call.
            fos1.getFD().sync();
            fos1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same scheme as writedebuglog but into DeviceLog/; testoutNetwork records its ping exit codes
     * here.
     */
    public void writelog(String log) {
        Date date = new Date();
        SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS=> ");
        File file1 = new File(this.getPath() + "DeviceLog/",
                sdFormat1.format(date) + ".txt");
        try {
            if (!file1.exists()) {
                if (!new File(this.getPath() + "DeviceLog/").exists())
                    new File(this.getPath() + "DeviceLog/").mkdirs();
                file1.createNewFile();
            }
            FileOutputStream fos1 = new FileOutputStream(file1, true);

            fos1.write((sdFormat.format(date) + log + "\n").getBytes());
            fos1.flush();
            fos1.getFD().sync();
            fos1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the exception's full stack trace, captured through a StringWriter, into the same
     * daily DeviceLog file that writelog uses, so both kinds of entry interleave in time order.
     */
    public void writeexception(Exception log) {
        Date date = new Date();
        SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS=> ");
        File file1 = new File(this.getPath() + "DeviceLog/",
                sdFormat1.format(date) + ".txt");
        try {
            if (!file1.exists()) {
                if (!new File(this.getPath() + "DeviceLog/").exists())
                    new File(this.getPath() + "DeviceLog/").mkdirs();
                file1.createNewFile();
            }
            FileOutputStream fos1 = new FileOutputStream(file1, true);
            StringWriter errors = new StringWriter();
            log.printStackTrace(new PrintWriter(errors));
            fos1.write((sdFormat.format(date) + errors.toString() + "\n")
                    .getBytes());
            fos1.flush();
            fos1.getFD().sync();
            fos1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * POSTs the JSON body to the named endpoint under a fixed base URL and maps the outcome. It
     * returns the response body on HTTP 200, "repeat" on 500, and null on any other code or on an
     * exception. A 200 that yields no content stream gives an empty string. The call blocks up to
     * 5 s to connect and 5 s per read.
     */
    public String GetOTAWebService_Json(String strWebService,String Json) {
        String strUrl = "http://api.example:20150/api/"+strWebService;

        HttpURLConnection urlConnection = null;
        InputStream iStream = null;

        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(5000);// ms
            urlConnection.setConnectTimeout(5000);// ms

            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");// 設定要使用那個method傳送
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // getOutputStream connects and commits the request, so every request property must
            // already be set above this line.
            OutputStream out = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(Json);
            writer.flush();
            writer.close();
            out.close();
            // Has no effect here, since writing the body has already connected.
            urlConnection.connect();

            Log.d("OtaService","No GZIP length:"+out.toString().length());

            int responseCode = urlConnection.getResponseCode();
            Log.d("OtaService",strWebService+":"+responseCode);
            boolean bSuccess = false;

            if (responseCode == 200) {
                // OK
                iStream = (InputStream) urlConnection.getContent();
                bSuccess = true;
            } else if (responseCode == 500) {
                bSuccess = false;
                return "repeat";
            } else {
                bSuccess = false;
                return null;//Unknown
            }

            if (bSuccess && iStream != null) {
                return readStream(iStream, "UTF-8");
            } else {
                return "";
            }
        } catch (Exception e) {
            Log.d("OtaService","GetOTAWebService_Json Webservice error:"+e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (iStream != null)
                    iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 1 KB chunks, then decodes all bytes at once so that multi-byte
     * characters split across chunks stay intact. It closes the input itself. It returns null on
     * an I/O error, which includes an unknown charset name.
     */
    public String readStream(InputStream inputStream, String charsetName) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int c = 0;
        try {
            while ((c = inputStream.read(buffer)) >= 0) {
                bao.write(buffer, 0, c);
            }
            inputStream.close();
            bao.close();
            return new String(bao.toByteArray(), charsetName);
        } catch (IOException exc) {
            exc.printStackTrace();
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Blocks the calling thread for iSleep milliseconds by starting a helper thread and joining
     * it. An interrupt on the caller ends the wait early and is only printed.
     */
    public void Sleep(int iSleep) {
        Thread mThread = new SleepThread(iSleep);
        mThread.start();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private class SleepThread extends Thread {
        /**
         * Holds milliseconds, as it goes straight to Thread.sleep.
         */
        int second;

        SleepThread(int s) {
            second = s;
        }

        public void run() {
            try {
                Thread.sleep(second);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Polls the server's validate endpoint and publishes the result in iConnect: 0 on HTTP 200,
     * and 1 on any other status or on any exception such as a timeout. One cycle takes up to about
     * 5 s to connect and 5 s to read, followed by a 5 s sleep.
     */
    public class keepalive extends Thread{
        public keepalive(){
        }

        @Override
        public void run() {
            super.run();
            while(isRunning_Keepalive){
                try {
                    // Built each cycle so that a changed Server_Address is picked up; spaces are
                    // escaped as %20 before the request is made.
                    String Url = "http://" + Server_Address + ":20180/KeepAlive.asmx/validate";
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpGet httpGet = new HttpGet(Url.replace(" ", "%20"));
                    Log.d("AlcoholApp", "GEt: " + Url);

                    HttpResponse response = httpClient.execute(httpGet);
                    response.getEntity();
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        iConnect=0;
                    } else {
                        iConnect=1;
                    }
                    // A new client is created each cycle, and this call releases its connections.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception ex) {
                    iConnect=1;
                }
                Sleep(5000);
            }

        }
    }

}
