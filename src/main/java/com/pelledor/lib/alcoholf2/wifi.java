/*
 * Turns an SSID, password and type string into a Wi-Fi profile, registers it with the system
 * WifiManager and switches to it; it also scans, toggles the radio and tests the link. A connect
 * request runs addNetWorkAndConnect(String...) → createWifiConfiguration →
 * addNetWorkAndConnect(WifiConfiguration) → addNetWork → connetionConfiguration. Along that path
 * -255 means nothing was added. startScan refreshes the shared fields scanResultList,
 * wifiConfigurationList and wifissid. The id check before connecting reads wifiConfigurationList,
 * so a scan has to follow every add.
 */
package com.pelledor.lib.alcoholf2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class wifi {
    /**
     * Bare SSIDs from the last scan, one per scan result, so a name heard from several access
     * points repeats. startScan clears and refills this same list object, so an adapter built on
     * it keeps reading the current contents.
     */
    public List<String> wifissid = new ArrayList<String>();

    public List<String> list = new ArrayList<String>();
    /**
     * Saved profiles as read by the last startScan; null until the first scan.
     */
    public List<WifiConfiguration> wifiConfigurationList;
    private WifiManager mWifiManager;
    public List<ScanResult> scanResultList;
    Context mContext;

    public String SSID = "";
    public String PW = "";
    public String TYPE = "";

    /**
     * Defaults to true, is changed by setDEBUG, and is checked before most log calls.
     */
    public boolean DEBUG = true;
    GlobalVariable globalVariable;
    public wifi(Context context) {
        mContext = context;
        // The application object must be a GlobalVariable or this cast throws ClassCastException;
        // startScan writes each scanned SSID to its log.
        globalVariable = (GlobalVariable)context.getApplicationContext();
        mWifiManager=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    }
    /**
     * Builds a fresh profile for the type strings NONE, IEEE8021XEAP, WEP, WPA or WPA2 and returns
     * null for any other string; the add path treats null as nothing to add. SSID and password are
     * wrapped in double quotes because the platform reads quoted values as plain text rather than
     * hex.
     */
    private WifiConfiguration createWifiConfiguration(String SSID,String wifipassword,String wifitype) {
        WifiConfiguration wificonfiguration = new WifiConfiguration();
        wificonfiguration.allowedAuthAlgorithms.clear();
        wificonfiguration.allowedGroupCiphers.clear();
        wificonfiguration.allowedKeyManagement.clear();
        wificonfiguration.allowedPairwiseCiphers.clear();
        wificonfiguration.allowedProtocols.clear();
        wificonfiguration.SSID = "\"" + SSID + "\"";
        if (DEBUG) {
            Log.d("kevin", SSID + " " + wificonfiguration.SSID); }
        switch (wifitype) {
            case "NONE":
                wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            // Only the quoted SSID is set for this type; no key management or credentials are
            // added.
            case "IEEE8021XEAP":
                break;
            case "WEP":
                // Key slot 0 holds the password and wepTxKeyIndex 0 sends with it; both WEP40 and
                // WEP104 are allowed so either key length fits.
                wificonfiguration.wepKeys[0] = "\"" + wifipassword + "\"";
                wificonfiguration.hiddenSSID = true;
                wificonfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wificonfiguration.wepTxKeyIndex = 0;
                break;
            // WPA allows TKIP only, while the WPA2 case below adds CCMP and uses the RSN protocol.
            case "WPA":
                wificonfiguration.preSharedKey = "\"" + wifipassword + "\"";
                wificonfiguration.hiddenSSID = true;
                wificonfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wificonfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            case "WPA2":
                wificonfiguration.preSharedKey = "\"" + wifipassword + "\"";
                wificonfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wificonfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            default:
                return null;
        }

        if (DEBUG) {
            Log.d("kevin", "preSharedKey set " + (wificonfiguration.preSharedKey != null)); }
            return wificonfiguration;
    }
    public void addNetWorkAndConnect(String SSID,String wifipassword,String wifitype) {
        if(mWifiManager!=null) {

            Log.d("kevin", "addNetWorkAndConnect " + SSID);
            // An empty SSID makes the call do nothing, and a null SSID throws on equals.
            if (!SSID.equals("")) {
                WifiConfiguration wifiConfiguration = createWifiConfiguration(SSID,wifipassword,wifitype);
                addNetWorkAndConnect(wifiConfiguration);
            }

        }
    }
    /**
     * Returns the saved profile whose stored SSID equals the given profile's quoted SSID. If
     * wifiConfigurationList has not been read yet, it runs startScan first. Returns null on no
     * match or when the list is still null.
     */
    private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration _wifiConfiguration) {
        if(wifiConfigurationList==null)
        {
            startScan();
        }
        if (wifiConfigurationList == null)
            return null;
        for (WifiConfiguration temp : wifiConfigurationList) {
            Log.d("kevin", "isWifiConfigurationSaved " + temp.SSID);
            if (temp.SSID.equals(_wifiConfiguration.SSID)) {
                if (DEBUG) {
                    Log.d("kevin", "isWifiConfigurationSaved"); }
                return temp;
            }
        }
        return null;
    }

    /**
     * Synchronized so that two callers cannot clear and refill wifissid at the same time.
     * mWifiManager.startScan only requests a scan, and getScanResults returns the results the
     * system already holds, so a fresh scan shows up on a later call.
     */
    public synchronized void startScan(){
        if(mWifiManager!=null){
            mWifiManager.startScan();
            scanResultList = mWifiManager.getScanResults();
            wifiConfigurationList = mWifiManager.getConfiguredNetworks();
            // Cleared before refilling, so a null or empty result leaves wifissid empty rather
            // than stale.
            wifissid.clear();
            if(scanResultList!=null){
                if(scanResultList.size() > 0){
                    for(int i=0;i<scanResultList.size();i++){
                        globalVariable.writelog("startScan: "+scanResultList.get(i).SSID);
                        Log.d("kevin", "startScan  " + scanResultList.get(i).SSID);
                        wifissid.add(scanResultList.get(i).SSID);
                    }
                }
            }
        }
    }
    /**
     * Connects only when addNetWork made a real attempt. A platform failure of -1 still reaches
     * connetionConfiguration, where the id check rejects it because no saved profile has id -1.
     */
    public void addNetWorkAndConnect(WifiConfiguration _wifiConfiguration) {
        int netWorkId = addNetWork(_wifiConfiguration);
        if (DEBUG) {
            Log.d("kevin", "addNetWorkAndConnect"); }
        if(netWorkId != -255) {
            connetionConfiguration(netWorkId);
        }
    }
    /**
     * Returns the platform's id for the new profile, or -255 when the profile was null or there is
     * no WifiManager. The rescan is needed so wifiConfigurationList contains the new id before
     * connetionConfiguration checks for it.
     */
    public int addNetWork(WifiConfiguration _wifiConfiguration) {
        int netWorkId = -255;
        if(_wifiConfiguration != null&&mWifiManager!=null){
            netWorkId = mWifiManager.addNetwork(_wifiConfiguration);
            if (DEBUG) {
                Log.d("kevin", "addNetWork " + netWorkId); }
            startScan();
        } return netWorkId;
    }
    /**
     * Calls enableNetwork with disableOthers set to true, which makes the system switch to that
     * network, but only once the id is found among the saved profiles. The boolean result is only
     * logged.
     */
    public void connetionConfiguration(int netWorkId) {
        if (DEBUG) {
            Log.d("kevin", "connetionConfiguration");
        }
        if(configurationNetWorkIdCheck(netWorkId)&&mWifiManager!=null){
            boolean down = mWifiManager.enableNetwork(netWorkId, true);
            if (DEBUG) {
                Log.d("kevin", "" + down);
            }
        }else{
            if (DEBUG) {
                Log.d("kevin", "connect error");
            }
        }

    }
    /**
     * Linear search of the profile list from the last startScan; a null list matches no id.
     */
    private boolean configurationNetWorkIdCheck(int _netWorkId) {
        if (DEBUG) {
            Log.d("kevin", "configurationNetWorkIdCheck");
        }
        if (wifiConfigurationList == null)
            return false;
        for (WifiConfiguration temp : wifiConfigurationList) {
            if (DEBUG) {
                Log.d("kevin", temp.networkId + " " + _netWorkId);
            }
            if (temp.networkId == _netWorkId) {
                return true;
            }
        }
        return false;
    }
    public boolean ckwifi(){
        return mWifiManager.isWifiEnabled();
    }
    public void openwifi(){
        Log.d("kevin", "openwifi " );
        // Skips the call when Wi-Fi is already on; closewifi below likewise skips it when the
        // radio is already off.
        if(!mWifiManager.isWifiEnabled()){
            mWifiManager.setWifiEnabled(true);
        }
    }
    public void closewifi(){
        if(mWifiManager.isWifiEnabled())
            mWifiManager.setWifiEnabled(false);
    }
    public void testwifi(){
    }
    /**
     * Returns the DHCP details of the current Wi-Fi link, such as the assigned address and
     * gateway.
     */
    public DhcpInfo getWifiConnectionInfo() {
        return this.mWifiManager.getDhcpInfo();
    }
    /**
     * True only when the Wi-Fi NetworkInfo state is CONNECTED; availability and isConnected are
     * only logged, and other network types never count.
     */
    public boolean testNetwork()
    {
        boolean ck = false;
        ConnectivityManager cm=(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo_1 = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mNetworkInfo_1.isAvailable()) {
            if (DEBUG) {
                Log.i("kevin", "wifi available");
            }
        }
        else
        {
            if (DEBUG) {
                Log.i("kevin", "wifi not available");
            }
        }
        if (DEBUG) {
            Log.i("kevin", "connected "+mNetworkInfo_1.isConnected());
        }
        NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

        if (NetworkInfo.State.CONNECTED == wifi) {
            if (DEBUG) {
                Log.i("kevin", "wifi is connected");
            }
            ck = true;
        }
        return ck;
    }

    public void setDEBUG(boolean DEBUG) {
        this.DEBUG = DEBUG;
    }
}
