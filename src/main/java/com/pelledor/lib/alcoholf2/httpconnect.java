/*
 * Talks to a back-end server whose host comes from the shared GlobalVariable. It builds query URLs
 * for the user, alcohol-test, boot and mapping services, sends HTTP GETs and reads XML replies
 * made of "Item" elements, posts JSON messages on a background thread, and uploads zip archives
 * and pictures over FTP. Results go back into GlobalVariable (driver-name cache, operator code,
 * station, operator and station lists, line category) and are mirrored into text files under its
 * path. The FTP uploads report verification through instance flags that zipfile and callers read
 * after the upload call returns. Most failures are logged through writeexception and turned into
 * "", false or 0.
 */
package com.pelledor.lib.alcoholf2;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class httpconnect {
    /**
     * Shared application state: server address, storage path, device ID, the driver cache arrays
     * and the operator and station lists. The constructor casts the application context to
     * GlobalVariable, so any other application class makes construction throw ClassCastException.
     */
    GlobalVariable globalVariable;
    /**
     * Reset to false at the start of connectftppic and set true only when a listed remote file has
     * the same name and byte size as the local picture.
     */
    boolean isupdatedpic = false;
    /**
     * Same verification result as isupdatedpic, but owned by connectftppicresend, which resets it
     * on entry.
     */
    boolean isupdatedpicresend = false;
    /**
     * Written by connectftp after it lists the remote directory. zipfile resets it before each
     * archive pass and deletes the source logs only if it is true afterwards.
     */
    boolean isupdatedzip = false;
    String LANG = "GBK";
    /**
     * Holds the Process of the most recent "sync" command started after a DriverData.txt write;
     * each new write replaces the reference.
     */
    private Process sdProcess;
    /**
     * Holds the Process of the most recent "sync" started after a line is appended to
     * alcohol_pic.txt.
     */
    private Process sdpic;

    public httpconnect(Context context) {
        this.globalVariable = (GlobalVariable)context.getApplicationContext();
    }

    /**
     * Runs sendline on its own thread so the HTTP POST does not block the caller. On Android,
     * network I/O on the main thread throws NetworkOnMainThreadException.
     */
    public class linethread extends Thread{
        String category;
        String message;

        public linethread(String category, String Message) {
            this.category = category;
            this.message = Message;
        }

        public void run(){
            super.run();
            sendline(this.category,this.message);
        }
    }

    /**
     * Looks up the driver name for empid at URL str (built by get_emp_url_New) with 5-second
     * connect and read timeouts. A non-empty USER_NAME updates or adds the entry in the
     * GlobalVariable driver cache. If the reply is not 200, or any exception occurs, it falls back
     * to the cached name for empid and returns "" when none is cached. Whenever the cache holds
     * entries after an HTTP reply, DriverData.txt is rewritten from it.
     */
    public String getname_New(String str,String empid){
        String name = "";
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpClient client = new DefaultHttpClient(httpParameters);
            // HttpGet builds a java.net.URI, which rejects raw spaces with
            // IllegalArgumentException, so spaces become %20. No other character is encoded, so
            // the URL must otherwise already be valid.
            HttpGet get = new HttpGet(str.replace(" ","%20"));
            Log.d("alex", "GEt: " + str);
            HttpResponse responseGet = client.execute(get);
            Log.d("Response of GET request", "" + responseGet.getStatusLine().getStatusCode());
            if(responseGet.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntityGet = responseGet.getEntity();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder;
                try {
                    dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(resEntityGet.getContent());
                    doc.getDocumentElement().normalize();
                    Log.d("alex", "Root element :" + doc.getDocumentElement().getNodeName());
                    // getElementsByTagName returns every Item element anywhere in the reply, in
                    // document order.
                    NodeList nList = doc.getElementsByTagName("Item");
                    Log.d("alex","----------------------------");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        Log.d("alex","\nCurrent Element :" + nNode.getNodeName());
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            Log.d("alex","USER_NAME : " + eElement.getAttribute("USER_NAME"));
                            // name is overwritten on each Item, so with several Items the last one
                            // wins. A missing USER_NAME attribute reads as an empty string under
                            // DOM rules, which skips the cache update below.
                            name = eElement.getAttribute("USER_NAME");
                            if(!name.equals("")){
                                boolean isHaveDriver = false;
                                // Linear search over only the filled part of the cache, indexes 0
                                // to iSDCardDriverCount-1. A match replaces the stored name in
                                // place and keeps the entry's position.
                                for (int i=0;i<globalVariable.iSDCardDriverCount;i++){
                                    Log.d("robin",globalVariable.SDCardDriverID[i]);
                                    if(empid.equals(globalVariable.SDCardDriverID[i])){
                                        globalVariable.SDCardDriverName[i] = name;
                                        isHaveDriver = true;
                                        Log.d("robin","HaveDriver");
                                        break;
                                    }
                                }
                                if(!isHaveDriver){
                                    // the cache holds at most 100 drivers; drop the oldest when full
                                    if(globalVariable.iSDCardDriverCount==100){
                                        // Example with a full cache of 100: entries 1..99 shift
                                        // down to 0..98, the entry at index 0 is lost, and the new
                                        // empid and name go into slot 99. The count stays at 100.
                                        for(int i=1;i<globalVariable.iSDCardDriverCount;i++){
                                            globalVariable.SDCardDriverID[i-1] = globalVariable.SDCardDriverID[i];
                                            globalVariable.SDCardDriverName[i-1] = globalVariable.SDCardDriverName[i];
                                        }
                                        globalVariable.SDCardDriverID[99] = empid;
                                        globalVariable.SDCardDriverName[99] = name;
                                    }else{
                                        // When the cache is not full, the new driver is appended
                                        // at index iSDCardDriverCount and the count grows by one.
                                        // The ID and name arrays must therefore hold at least 100
                                        // slots.
                                        globalVariable.SDCardDriverID[globalVariable.iSDCardDriverCount] = empid;
                                        globalVariable.SDCardDriverName[globalVariable.iSDCardDriverCount] = name;
                                        globalVariable.iSDCardDriverCount++;
                                    }
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                } catch (SAXException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }else{
                // On a non-200 reply no name is parsed. The cached name for empid is returned
                // instead, and name stays "" when empid is not cached.
                boolean isHaveDriver = false;
                for (int i=0;i<globalVariable.iSDCardDriverCount;i++){
                    Log.d("robin",globalVariable.SDCardDriverID[i]);
                    if(empid.equals(globalVariable.SDCardDriverID[i])){
                        name = globalVariable.SDCardDriverName[i];
                        Log.d("robin","HaveDriver");
                        break;
                    }
                }
            }
            // Rewrites DriverData.txt from the whole cache. The first writer (append=false)
            // truncates the file, then each entry is appended as "ID,Name\r\n". Example: a cache
            // of two drivers gives a file of exactly two lines, in cache order.
            if(globalVariable.iSDCardDriverCount>0){
                try {
                    String setfilepath = globalVariable.getPath() + "DriverData.txt";
                    FileWriter mFileWriter = new FileWriter(setfilepath, false);
                    mFileWriter.write("");
                    mFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for(int i=0;i<globalVariable.iSDCardDriverCount;i++) {
                    try {
                        String setfilepath = globalVariable.getPath() + "DriverData.txt";
                        FileWriter mFileWriter = new FileWriter(setfilepath, true);
                        mFileWriter.write(globalVariable.SDCardDriverID[i] + "," + globalVariable.SDCardDriverName[i] + "\r\n");
                        mFileWriter.close();
                        // A "sync" command runs after every appended line, so each write is
                        // flushed to storage before the next one starts.
                        sdProcess = Runtime.getRuntime().exec("sync");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            globalVariable.writelog("getname " + name);
            return name;

        }catch(Exception ee){
            ee.printStackTrace();
            globalVariable.writeexception(ee);
            boolean isHaveDriver = false;
            for (int i=0;i<globalVariable.iSDCardDriverCount;i++){
                Log.d("robin",globalVariable.SDCardDriverID[i]);
                if(empid.equals(globalVariable.SDCardDriverID[i])){
                    name = globalVariable.SDCardDriverName[i];
                    Log.d("robin","HaveDriver");
                    break;
                }
            }
            return name;
        }
    }

    /**
     * Simpler lookup with a default client (no timeouts set) and no cache. It returns the
     * USER_NAME of the last Item, or "" for a non-200 reply, a parse failure or any exception.
     */
    public String getname(String str){

        try {
            String name = "";

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(str.replace(" ","%20"));
            Log.d("alex", "GEt: " + str);
            HttpResponse responseGet = client.execute(get);
            Log.d("Response of GET request", "" + responseGet.getStatusLine().getStatusCode());
            if(responseGet.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntityGet = responseGet.getEntity();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder;
                try {
                    dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(resEntityGet.getContent());
                    doc.getDocumentElement().normalize();
                    Log.d("alex", "Root element :" + doc.getDocumentElement().getNodeName());
                    NodeList nList = doc.getElementsByTagName("Item");
                    Log.d("alex","----------------------------");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        Log.d("alex","\nCurrent Element :" + nNode.getNodeName());
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            Log.d("alex","USER_NAME : " + eElement.getAttribute("USER_NAME"));
                            name = eElement.getAttribute("USER_NAME");
                        }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                } catch (SAXException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
            // Parse errors are caught inside, so this line still runs and logs "getname " followed
            // by an empty name when parsing failed.
            globalVariable.writelog("getname " + name);
            return name;

        }catch(Exception ee){
            ee.printStackTrace();
            globalVariable.writeexception(ee);
            return "";
        }
    }

    /**
     * Fetches the device's assignment from URL str and copies each Item's OperatorCode and station
     * into GlobalVariable. It returns true for any 200 reply that parses, even one with no Item,
     * and false for other statuses, parse errors or exceptions.
     */
    public boolean getstation(String str){
        try {

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(str.replace(" ","%20"));
            Log.d("alex", "GEt: " + str);
            HttpResponse responseGet = client.execute(get);
            Log.d("Response of GET request", "" + responseGet.getStatusLine().getStatusCode());
            if(responseGet.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntityGet = responseGet.getEntity();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder;
                try {
                    dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(resEntityGet.getContent());
                    doc.getDocumentElement().normalize();
                    Log.d("alex", "Root element :" + doc.getDocumentElement().getNodeName());
                    NodeList nList = doc.getElementsByTagName("Item");
                    Log.d("alex","----------------------------");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        Log.d("alex","\nCurrent Element :" + nNode.getNodeName());
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            Log.d("alex","ReturnMessage : " + eElement.getAttribute("ReturnMessage"));
                            Log.d("alex","OperatorCode : " + eElement.getAttribute("OperatorCode"));
                            Log.d("alex","OperatorName : " + eElement.getAttribute("OperatorName"));
                            Log.d("alex","station : " + eElement.getAttribute("station"));
                            // Each Item overwrites both values, so with several Items
                            // GlobalVariable ends up with the last one's operator code and
                            // station.
                            globalVariable.setOperatorCode(eElement.getAttribute("OperatorCode"));
                            globalVariable.setStation(eElement.getAttribute("station"));
                            Log.d("alex", "getstation true ");
                        }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                    return false;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                    return false;
                } catch (SAXException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                    return false;
                }
                // Reached only on a 200 reply whose XML parsed. An empty Item list still returns
                // true and leaves the operator code and station untouched.
                return true;
            }

        }catch(Exception ee){
            ee.printStackTrace();
            globalVariable.writeexception(ee);
        }
        return false;
    }

    /**
     * Sends a GET with 5-second connect and read timeouts and returns only the HTTP status code.
     * It returns 0 on any exception, which no real status uses, so callers can tell a failed
     * request from a server reply.
     */
    public int sendGet(String str){

        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet get = new HttpGet(str.replace(" ","%20"));
            Log.d("alex", "GEt: " + str);
            HttpResponse responseGet = client.execute(get);
            responseGet.getEntity();
            Log.d("Response of GET request", "" + responseGet.getStatusLine().getStatusCode());
            int status = responseGet.getStatusLine().getStatusCode();
            // Each call creates its own client, so shutting down its connection manager releases
            // that call's connection.
            client.getConnectionManager().shutdown();
            return status;

        }catch(Exception ee){
            globalVariable.writeexception(ee);
            ee.printStackTrace();
            return 0;
        }
    }

    /**
     * Values are appended as given, with no URL encoding, so callers must pass query-safe text.
     * Example: emp_ID "A1" yields ".../MDT_USER.asmx/GetUserName?emp_ID=A1".
     */
    public String get_emp_url(String emp_ID) {
        String Url = "http://" + globalVariable.Server_Address + ":20180/MDT_USER.asmx/GetUserName?";
        Url = Url+"emp_ID="+emp_ID;
        Log.d("get_log_url",Url);
        return Url;
    }

    /**
     * The query lists OperatorCode first and emp_ID second, joined by "&". Neither value is
     * encoded.
     */
    public String get_emp_url_New(String emp_ID,String OperatorCode) {
        String Url = "http://" + globalVariable.Server_Address + ":20180/MDT_USER.asmx/GetUserName_20220912?";
        Url = Url+"OperatorCode="+OperatorCode;
        Url = Url+"&emp_ID="+emp_ID;
        Log.d("get_log_url",Url);
        return Url;
    }

    /**
     * The query order differs from the parameter order: device_ID comes before alcohol_value, and
     * emp_Name before filename. Since values are inserted raw, a value containing "&" or "#" would
     * change the query, so callers must encode such values themselves.
     */
    public String get_alcohol_url(String emp_ID, String check_datetime, String alcohol_value, String filename,String latitude,String longitude,String device_ID,String bus_no,String station,String emp_Name) {
        String Url = "http://" + globalVariable.Server_Address + ":20180/MDT_Alcohol.asmx/InsertAlcohol?";
        Url = Url+"emp_ID="+emp_ID;
        Url = Url+"&check_datetime="+check_datetime;
        Url = Url+"&device_ID="+device_ID;
        Url = Url+"&alcohol_value="+alcohol_value;
        Url = Url+"&emp_Name="+emp_Name;
        Url = Url+"&filename="+filename;
        Url = Url+"&latitude="+latitude;
        Url = Url+"&longitude="+longitude;
        Url = Url+"&bus_no="+bus_no;
        Url = Url+"&station="+station;
        return Url;
    }


    /**
     * Builds the AlcoholBoot query from device_ID, soft_version (taken from softver) and times,
     * appended raw in that order.
     */
    public String get_AlcoholBoot_url(String device_ID, String softver, String times) {
        String Url = "http://" + globalVariable.Server_Address + ":20180/MDT_Alcohol.asmx/AlcoholBoot?";
        Url = Url+"device_ID="+device_ID;
        Url = Url+"&soft_version="+softver;
        Url = Url+"&times="+times;
        return Url;
    }

    /**
     * The first parameter is appended with a leading "&", so the query begins "?&device_ID=",
     * followed by "&id=".
     */
    public String get_AlcoholMapping_url(String device_ID, String id) {
        String Url = "http://" + globalVariable.Server_Address + ":20180/MDT_Alcohol.asmx/AlcoholMapping?";
        Url = Url+"&device_ID="+device_ID;
        Url = Url+"&id="+id;
        return Url;
    }

    /**
     * Archives and uploads old logs in two independent passes, first the log/ folder and then
     * DeviceLog/. Each pass sorts files newest first and zips every file whose name does not
     * contain today's date (yyyy-MM-dd) into <deviceID>_<kind>_<yyyyMMdd>.zip under the storage
     * path. It then calls connectftp and deletes the archived source files only if the upload was
     * verified. An exception in one pass does not stop the other.
     */
    public void zipfile(){
        Date current = new Date();
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Cleared before the pass so a stale true from an earlier upload cannot cause log
            // files to be deleted.
            isupdatedzip = false;
            // listFiles returns null when the folder does not exist. Arrays.sort then throws
            // NullPointerException, which the outer catch logs, and this pass is skipped.
            File[] file = new File(globalVariable.getPath() + "log/").listFiles();
            Arrays.sort(file, new Comparator<File>() {

                @Override
                public boolean equals(Object obj) {
                    return true;
                }

                // Newer files sort first. The long difference is reduced to its sign instead of
                // being cast to int, which avoids overflow when timestamps are far apart.
                public int compare(File o1, File o2) {
                    long diff = o1.lastModified() - o2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }
            });
            // The log/ pass runs when at least one file exists. If every file is from today, the
            // archive gets no entries.
            if(file.length>0) {
                File zipFile = new File(globalVariable.getPath() + globalVariable.getDevice_ID() + "_alcohol_" + sdFormat.format(current) + ".zip");
                try {
                    ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
                    //准備讀取檔案
                    for (int i = 0; i < file.length; i++) {
                        // Files named with today's date are left out of the archive, so only
                        // earlier days' logs are sent. The same test decides which files are
                        // deleted later.
                        if (!file[i].getName().contains(sdFormat1.format(current))) {
                            FileInputStream input = new FileInputStream(file[i]);
                            Log.d("alex", "zipfile " + file[i].getName());
                            zipOut.putNextEntry(new ZipEntry(file[i].getName()));
                            int temp = 0;
                            // Each file is copied into the open entry in 1024-byte chunks until
                            // read returns -1.
                            byte[] buf = new byte[1024];
                            while ((temp = input.read(buf)) != -1) {
                                zipOut.write(buf, 0, temp);
                            }
                            Log.d("alex", "zipfile end");
                            input.close();
                            zipOut.closeEntry();
                        }
                    }
                    zipOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                // A non-empty archive is handed to connectftp, which deletes it locally after the
                // upload attempt. An empty one is deleted here.
                if (zipFile.length() > 0) {
                    connectftp(zipFile);
                } else {
                    zipFile.delete();
                }
            }

            // isupdatedzip is true only if connectftp found a remote file with the zip's name and
            // exact size. Otherwise all source logs stay on the device for the next run.
            if (isupdatedzip) {
                Log.d("alex", "delete log file");
                for (int i = 0; i < file.length; i++) {
                    if (!file[i].getName().contains(sdFormat1.format(current)))
                        file[i].delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }

        try {
            // Reset again so the DeviceLog/ pass depends only on its own upload.
            isupdatedzip = false;
            File[] file = new File(globalVariable.getPath() + "DeviceLog/").listFiles();
            Arrays.sort(file, new Comparator<File>() {

                @Override
                public boolean equals(Object obj) {
                    return true;
                }

                public int compare(File o1, File o2) {
                    long diff = o1.lastModified() - o2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }
            });
            // Unlike the log/ pass, this pass runs only when DeviceLog/ holds two or more files.
            if(file.length>1) {
                // Uses the same scheme as the first pass with "_DeviceLog_" in place of
                // "_alcohol_", so both archives of one day get distinct names.
                File zipFile = new File(globalVariable.getPath() + globalVariable.getDevice_ID() + "_DeviceLog_" + sdFormat.format(current) + ".zip");
                try {
                    ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
                    //准備讀取檔案
                    for (int i = 0; i < file.length; i++) {
                        if (!file[i].getName().contains(sdFormat1.format(current))) {
                            FileInputStream input = new FileInputStream(file[i]);
                            Log.d("alex", "zipfile " + file[i].getName());
                            zipOut.putNextEntry(new ZipEntry(file[i].getName()));
                            int temp = 0;
                            byte[] buf = new byte[1024];
                            while ((temp = input.read(buf)) != -1) {
                                zipOut.write(buf, 0, temp);
                            }
                            Log.d("alex", "zipfile end");
                            input.close();
                            zipOut.closeEntry();
                        }
                    }
                    zipOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                if (zipFile.length() > 0) {
                    connectftp(zipFile);
                } else {
                    zipFile.delete();
                }
            }

            // Deletes the DeviceLog/ files, except today's, only after a verified upload of this
            // pass's archive.
            if (isupdatedzip) {
                Log.d("alex", "delete log file");
                for (int i = 0; i < file.length; i++) {
                    if (!file[i].getName().contains(sdFormat1.format(current)))
                        file[i].delete();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Uploads file over FTP on port 21 to the server address, into
     * /Alcohol/LOG/<deviceID>/<yyyyMM>, creating each folder when it cannot be entered. After
     * storing, it lists the folder and sets isupdatedzip when a same-named file has the same size.
     * It does not reset isupdatedzip itself; zipfile does that. It returns true whenever login
     * succeeds and no exception occurs, and false otherwise.
     */
    public boolean connectftp(File file){


        FTPClient ftpClient = new FTPClient();
        FileInputStream fis = null;
        Date current = new Date();
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMM");

        try {
            // 连接
            ftpClient.connect(globalVariable.Server_Address, 21);
            boolean loginResult = ftpClient.login("FTP_USERNAME", "FTP_PASSWORD");
            Log.d("alex","FTP loginResult:"+loginResult);
            // After login, the reply code is the server's answer to the login command. Both it and
            // the login result must indicate success before any folder is touched.
            int returnCode = ftpClient.getReplyCode();
            Log.d("alex","FTP returnCode:"+returnCode);
            Log.d("alex","FTPReply isPositiveCompletion:"+FTPReply.isPositiveCompletion(returnCode));
            if (loginResult && FTPReply.isPositiveCompletion(returnCode)) { // 如果登录成功
                // 设置上传路径
                int responseCode = 0;

                // Starts from the server root, so the folder chain is built the same way no matter
                // where the login session begins.
                ftpClient.changeWorkingDirectory("/");

                // cwd returns the raw reply code. FILE_ACTION_OK (250) means the folder exists;
                // any other code leads to makeDirectory before the folder is entered.
                responseCode = ftpClient.cwd("Alcohol");
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory("Alcohol");
                    Log.d("alex","changeWorkingDirectory-Alcohol");
                }else{
                    ftpClient.makeDirectory("Alcohol");
                    Log.d("alex","makeDirectory-Alcohol");
                    ftpClient.changeWorkingDirectory("Alcohol");
                }

                responseCode = ftpClient.cwd("LOG");
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory("LOG");
                    Log.d("alex","changeWorkingDirectory-ExampleTransit");
                }else{
                    ftpClient.makeDirectory("LOG");
                    Log.d("alex","makeDirectory-ExampleTransit");
                    ftpClient.changeWorkingDirectory("LOG");
                }

                responseCode = ftpClient.cwd(globalVariable.getDevice_ID());
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(globalVariable.getDevice_ID());
                    Log.d("alex","changeWorkingDirectory-"+globalVariable.getDevice_ID());
                }else{
                    Log.d("alex","makeDirectory-"+globalVariable.getDevice_ID()+";"+ftpClient.makeDirectory(globalVariable.getDevice_ID()));
                    ftpClient.changeWorkingDirectory(globalVariable.getDevice_ID());
                }

                // The month folder name comes from the yyyyMM pattern, so uploads group by device
                // and month.
                responseCode = ftpClient.cwd(sdFormat.format(current));
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(sdFormat.format(current));
                    Log.d("alex","changeWorkingDirectory-"+sdFormat.format(current));
                }else{
                    ftpClient.makeDirectory(sdFormat.format(current));
                    Log.d("alex","makeDirectory-"+sdFormat.format(current));
                    ftpClient.changeWorkingDirectory(sdFormat.format(current));
                }
                Log.d("alex","path " +ftpClient.printWorkingDirectory());

                Log.d("alex","zipfile " +file.getName());

                // Passive mode makes the client open the data connection to the server, which
                // works behind NAT. It must be set before storeFile.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setControlEncoding("UTF-8"); // 中文支持
                // Binary transfer sends the zip bytes unchanged; ASCII mode could rewrite line
                // endings and corrupt the archive.
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); //使用二进制模式，保持文件的完整性
                fis = new FileInputStream(file); //要上传的文件
                Log.d("alex","updata: "+ftpClient.storeFile(file.getName(), fis)); //上传文件
                Log.d("alex","FTPReply isPositiveCompletion:"+ftpClient.getReplyCode());

                // Verification relies on the listing of the current folder: a remote entry must
                // match both the file name and the exact local byte length.
                FTPFile[] files = ftpClient.listFiles();
                for (int i=0;i<files.length;i++) {
                    if(files[i].getName().equals(file.getName())){
                        if (files[i].getSize()==file.length()){
                            isupdatedzip = true;
                        }
                    }
                }

                globalVariable.writelog("ftp: " +file.getName() + ":" + isupdatedzip);

                Log.d("alex","zipfile delete");
                // The local zip is deleted even when verification failed. Because isupdatedzip
                // then stays false, zipfile keeps the source logs so they can be archived again.
                file.delete();



                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                ftpClient.disconnect();
            } catch (IOException e) {
                Log.d("alex","FTPUploadFile disconnect Single File error:" + e);
            }
        }

    }

    /**
     * Re-uploads a picture into /Alcohol/<OperatorCode>/<data> with the same folder probing and
     * size check as the other uploads. Only a verified upload deletes the local file and returns
     * true. A login failure, an unverified upload or an exception returns false and keeps the file
     * so it can be tried again.
     */
    public boolean connectftppicresend(String OperatorCode, String data, File file){

        // Cleared first so the flag reflects only this call's verification.
        isupdatedpicresend = false;
        FTPClient ftpClient = new FTPClient();
        FileInputStream fis = null;


        try {
            // 连接
            ftpClient.connect(globalVariable.Server_Address, 21);
            boolean loginResult = ftpClient.login("FTP_USERNAME", "FTP_PASSWORD");
            Log.d("alex","FTP loginResult:"+loginResult);
            int returnCode = ftpClient.getReplyCode();
            Log.d("alex","FTP returnCode:"+returnCode);
            Log.d("alex","FTPReply isPositiveCompletion:"+FTPReply.isPositiveCompletion(returnCode));
            if (loginResult && FTPReply.isPositiveCompletion(returnCode)) { // 如果登录成功
                // 设置上传路径
                int responseCode = 0;

                ftpClient.changeWorkingDirectory("/");

                responseCode = ftpClient.cwd("Alcohol");
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory("Alcohol");
                    Log.d("alex","changeWorkingDirectory-Alcohol");
                }else{
                    ftpClient.makeDirectory("Alcohol");
                    Log.d("alex","makeDirectory-Alcohol");
                    ftpClient.changeWorkingDirectory("Alcohol");
                }

                responseCode = ftpClient.cwd(OperatorCode);
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(OperatorCode);
                    Log.d("alex","changeWorkingDirectory-ExampleTransit");
                }else{
                    ftpClient.makeDirectory(OperatorCode);
                    Log.d("alex","makeDirectory-ExampleTransit");
                    ftpClient.changeWorkingDirectory(OperatorCode);
                }

                responseCode = ftpClient.cwd(data);
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(data);
                    Log.d("alex","changeWorkingDirectory-"+data);
                }else{
                    ftpClient.makeDirectory(data);
                    Log.d("alex","makeDirectory-"+data);
                    ftpClient.changeWorkingDirectory(data);
                }
                Log.d("alex","path " +ftpClient.printWorkingDirectory());

                ftpClient.enterLocalPassiveMode();
                ftpClient.setControlEncoding("UTF-8"); // 中文支持
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); //使用二进制模式，保持文件的完整性
                fis = new FileInputStream(file); //要上传的文件
                Log.d("alex","updata: "+ftpClient.storeFile(file.getName(), fis)); //上传文件
                Log.d("alex","FTPReply isPositiveCompletion:"+ftpClient.getReplyCode());

                FTPFile[] files = ftpClient.listFiles();
                for (int i=0;i<files.length;i++) {
                    if(files[i].getName().equals(file.getName())){
                        if (files[i].getSize()==file.length()){
                            isupdatedpicresend = true;
                        }
                    }
                }

                globalVariable.writelog("ftp pic resend: " +file.getName() + "/" + isupdatedpicresend);

                // The file is deleted only after the remote size matches. Otherwise the method
                // falls through and returns false with the file kept.
                if (isupdatedpicresend) {
                    file.delete();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                ftpClient.disconnect();
            } catch (IOException e) {
                Log.d("alex","FTPUploadFile disconnect Single File error:" + e);
            }
        }

    }

    /**
     * Uploads a picture into /Alcohol/<OperatorCode>/<data> and deletes it locally once the remote
     * name and size match. An unverified upload, or an exception, appends
     * "operatorCode;data;fileName" to alcohol_pic.txt so the picture can be sent again later. It
     * returns true whenever login succeeds without an exception, even if unverified. A failed
     * login returns false and records nothing.
     */
    public boolean connectftppic(String OperatorCode, String data,File file){

        isupdatedpic = false;
        FTPClient ftpClient = new FTPClient();
        FileInputStream fis = null;
        try {
            // 连接
            ftpClient.connect(globalVariable.Server_Address, 21);
            boolean loginResult = ftpClient.login("FTP_USERNAME", "FTP_PASSWORD");
            Log.d("alex","FTP loginResult:"+loginResult);
            int returnCode = ftpClient.getReplyCode();
            Log.d("alex","FTP returnCode:"+returnCode);
            Log.d("alex","FTPReply isPositiveCompletion:"+FTPReply.isPositiveCompletion(returnCode));
            if (loginResult && FTPReply.isPositiveCompletion(returnCode)) { // 如果登录成功
                // 设置上传路径
                int responseCode = 0;

                ftpClient.changeWorkingDirectory("/");

                responseCode = ftpClient.cwd("Alcohol");
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory("Alcohol");
                    Log.d("alex","changeWorkingDirectory-Alcohol");
                }else{
                    ftpClient.makeDirectory("Alcohol");
                    Log.d("alex","makeDirectory-Alcohol");
                    ftpClient.changeWorkingDirectory("Alcohol");
                }

                responseCode = ftpClient.cwd(OperatorCode);
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(OperatorCode);
                    Log.d("alex","changeWorkingDirectory-ExampleTransit");
                }else{
                    ftpClient.makeDirectory(OperatorCode);
                    Log.d("alex","makeDirectory-ExampleTransit");
                    ftpClient.changeWorkingDirectory(OperatorCode);
                }

                responseCode = ftpClient.cwd(data);
                if(responseCode == FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(data);
                    Log.d("alex","changeWorkingDirectory-"+data);
                }else{
                    ftpClient.makeDirectory(data);
                    Log.d("alex","makeDirectory-"+data);
                    ftpClient.changeWorkingDirectory(data);
                }
                Log.d("alex","path " +ftpClient.printWorkingDirectory());

                ftpClient.enterLocalPassiveMode();
                ftpClient.setControlEncoding("UTF-8"); // 中文支持
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); //使用二进制模式，保持文件的完整性
                fis = new FileInputStream(file); //要上传的文件
                Log.d("alex","updata: "+ftpClient.storeFile(file.getName(), fis)); //上传文件
                Log.d("alex","FTPReply isPositiveCompletion:"+ftpClient.getReplyCode());

                FTPFile[] files = ftpClient.listFiles();
                for (int i=0;i<files.length;i++) {
                    if(files[i].getName().equals(file.getName())){
                        if (files[i].getSize()==file.length()){
                            isupdatedpic = true;
                        }
                    }
                }

                globalVariable.writelog("ftp pic: " +file.getName() + "/" + isupdatedpic);

                if (isupdatedpic) {
                    file.delete();
                }else{
                    // remember the picture so it can be resent later
                    try {
                        String setfilepath = globalVariable.getPath() + "alcohol_pic.txt";
                        FileWriter mFileWriter = new FileWriter(setfilepath, true);
                        // The record uses the operator code currently held in GlobalVariable, not
                        // the OperatorCode argument, so the two can differ if the caller passed
                        // another code.
                        mFileWriter.write(globalVariable.getOperatorCode() + ";" + data + ";" + file.getName() + "\r\n");
                        mFileWriter.close();
                        sdpic = Runtime.getRuntime().exec("sync");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Returns true after any completed attempt past login, whether verified or not;
                // callers must read isupdatedpic to know if the picture arrived.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
            // The same resend record is written when the transfer throws, so a picture interrupted
            // mid-upload is still listed in alcohol_pic.txt.
            try {
                String setfilepath = globalVariable.getPath() + "alcohol_pic.txt";
                FileWriter mFileWriter = new FileWriter(setfilepath, true);
                mFileWriter.write(globalVariable.getOperatorCode() + ";" + data + ";" + file.getName() + "\r\n");
                mFileWriter.close();
                sdpic = Runtime.getRuntime().exec("sync");
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                ftpClient.disconnect();
            } catch (IOException e) {
                Log.d("alex","FTPUploadFile disconnect Single File error:" + e);
            }
        }
        // Reached only when login or its reply code fails; no resend record is written on this
        // path.
        return false;
    }

    /**
     * Fire-and-forget: each message starts a new thread, returns at once and gives the caller no
     * result.
     */
    public void line(String category,String Message){
        linethread thread = new linethread(category,Message);
        thread.start();
    }

    /**
     * POSTs {"category":..., "Message":...} as UTF-8 JSON to port 20184 at /api/LINE/Message, with
     * a 5-second connect timeout and no read timeout. Every response line is written to Logcat and
     * to the GlobalVariable log. All exceptions are logged and swallowed.
     */
    public void sendline(String category,String Message){
        try {
            URL url = new URL("http://" + globalVariable.Server_Address + ":20184/api/LINE/Message");
            Log.d("alex", "URL " + url);

            HttpURLConnection connection =(HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("category", category);
            jsonParam.put("Message", Message);
            Log.d("alex", "URL " + jsonParam);

            // The body is written in a try-with-resources block so the output stream is closed
            // before the response is read.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            // getResponseCode sends the request and reads the status. For 4xx and 5xx statuses,
            // getInputStream on the next line throws IOException, which the catch below logs, so
            // error bodies never reach the log loop.
            Log.d("alex", connection.getResponseCode()+";"+connection.getResponseMessage()+";"+connection.getErrorStream());
            InputStream content =connection.getInputStream();
            if (content != null) {
                InputStreamReader reader =  new InputStreamReader(content,  "UTF-8");
                BufferedReader in = new BufferedReader(reader);
                String line;

                while ((line = in.readLine()) != null) {
                    Log.d("alex", line);
                    globalVariable.writelog( " LINE/Message" + line);
                }
                in.close();
            }
            connection.disconnect();
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Downloads the station table with 5-second timeouts. It rebuilds the operator list, the
     * station list and station.txt from the Item elements. For the Item matching the current
     * station and operator, it sets the line category and rewrites init.txt. It returns true after
     * a parsed 200 reply and false otherwise.
     */
    public boolean getstationlist(){
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet get = new HttpGet(("http://" + globalVariable.Server_Address + ":20180/MDT_Alcohol.asmx/Alcohol_Station_Info").replace(" ","%20"));
            Log.d("alex", "getstationlist: " );
            HttpResponse responseGet = client.execute(get);
            Log.d("Response of GET request", "" + responseGet.getStatusLine().getStatusCode());
            if(responseGet.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntityGet = responseGet.getEntity();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder;
                try {
                    dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(resEntityGet.getContent());
                    doc.getDocumentElement().normalize();
                    Log.d("alex", "Root element :" + doc.getDocumentElement().getNodeName());
                    NodeList nList = doc.getElementsByTagName("Item");
                    Log.d("alex","----------------------------");
                    // Clearing happens only after the XML has parsed, so a parse failure leaves
                    // the previous operator and station lists in place.
                    globalVariable.getOperatorlist().clear();
                    globalVariable.getStationlist().clear();
                    try {
                        // station.txt is deleted first because each Item below is appended to it;
                        // the file is rebuilt from scratch on every successful call.
                        File file = new File(globalVariable.getPath(), "station.txt");
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                            Log.d("alex","file　" +file.getParentFile());
                        }

                        if (file.exists()) {
                            file.delete();
                        }
                    }catch(Exception ee) {
                        globalVariable.writeexception(ee);
                        ee.printStackTrace();
                    }
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        Log.d("alex","\nCurrent Element :" + nNode.getNodeName());
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            Log.d("alex","Item : " + eElement.getAttribute("Item"));
                            // Operator codes are stored once each. Every station map records in
                            // "pos" the index of its operator in that list. Example: Items with
                            // operators A, B, A give the operator list [A, B] and pos values "0",
                            // "1", "0".
                            int pos = globalVariable.getOperatorlist().indexOf(eElement.getAttribute("OperatorCode"));
                            if(pos==-1){
                                Log.d("alex","getstationlist　no op");
                                globalVariable.getOperatorlist().add(eElement.getAttribute("OperatorCode"));
                                HashMap<String, String> m = new HashMap<String, String>();
                                m.put("pos", String.valueOf(globalVariable.getOperatorlist().size()-1));
                                m.put("id", eElement.getAttribute("id"));
                                m.put("station_name", eElement.getAttribute("station_name"));
                                m.put("LINE_category", eElement.getAttribute("LINE_category"));
                                globalVariable.getStationlist().add(m);
                            }else {
                                Log.d("alex","getstationlist　has op");
                                HashMap<String, String> m = new HashMap<String, String>();
                                m.put("pos", String.valueOf(pos));
                                m.put("id", eElement.getAttribute("id"));
                                m.put("station_name", eElement.getAttribute("station_name"));
                                m.put("LINE_category", eElement.getAttribute("LINE_category"));
                                globalVariable.getStationlist().add(m);
                            }
                            try {
                                File file = new File(globalVariable.getPath(), "station.txt");
                                if (!file.getParentFile().exists()) {
                                    file.getParentFile().mkdirs();
                                    Log.d("alex", "file　" + file.getParentFile());
                                }
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(file, true);
                                // Each Item adds the line
                                // "id;OperatorCode;station_name;LINE_category\n", opened in append
                                // mode. getBytes uses the platform default charset.
                                fos.write((eElement.getAttribute("id") + ";" + eElement.getAttribute("OperatorCode") + ";" + eElement.getAttribute("station_name") + ";" + eElement.getAttribute("LINE_category") + "\n").getBytes());
                                fos.close();
                            } catch (Exception ee) {
                                globalVariable.writeexception(ee);
                                ee.printStackTrace();
                            }
                            // Matches only when both the station name and the operator code equal
                            // the values already in GlobalVariable. It then stores that Item's
                            // LINE_category and overwrites init.txt (no append) with six
                            // semicolon-separated fields.
                            if(globalVariable.getStation().equals(eElement.getAttribute("station_name"))&&globalVariable.getOperatorCode().equals(eElement.getAttribute("OperatorCode"))){
                                globalVariable.setLine(eElement.getAttribute("LINE_category"));
                                try {
                                    File file = new File(globalVariable.getPath(), "init.txt");
                                    if (!file.exists()) {
                                        file.createNewFile();
                                    }
                                    FileOutputStream fos = new FileOutputStream(file);
                                    fos.write((globalVariable.getOperatorCode() + ";" + globalVariable.getStation() + ";" + globalVariable.getLine() + ";" + globalVariable.getDevicetimes() + ";" +globalVariable.getBTname() + ";" + globalVariable.getBTMAC()).getBytes());
                                    fos.close();
                                }catch(Exception ee) {
                                    globalVariable.writeexception(ee);
                                    ee.printStackTrace();
                                }
                            }
                            Log.d("alex", "OperatorCode : " + eElement.getAttribute("OperatorCode"));
                            Log.d("alex", "station_name : " + eElement.getAttribute("station_name"));
                            Log.d("alex", "LINE_category : " + eElement.getAttribute("LINE_category"));

                            Log.d("alex", "getstation true ");
                            Log.d("alex", "getOperatorlist:" + globalVariable.getOperatorlist().size());
                        }
                    }
                    // with seven or more operators, repeat the last one at the end of the list
                    if(globalVariable.getOperatorlist().size()>=7){
                        // Example: operators [A..G], seven entries, become [A..G, G], eight
                        // entries. A list of six stays unchanged. Station pos values still point
                        // at indexes 0 to 6.
                        globalVariable.getOperatorlist().add(globalVariable.getOperatorlist().get(globalVariable.getOperatorlist().size()-1));
                    }
                    // True after the loop even when the reply held no Item; the lists are then
                    // empty and station.txt is deleted.
                    return true;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                } catch (SAXException e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                // Parser configuration, content-state and SAX errors all return false; by then
                // nothing has been cleared.
                return false;
            }

        }catch(Exception ee){
            ee.printStackTrace();
            globalVariable.writeexception(ee);
        }
        // Also reached on a non-200 reply, which leaves the lists and files unchanged.
        return false;
    }
}
