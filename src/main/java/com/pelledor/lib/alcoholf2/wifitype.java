/*
 * Enumerates Wi-Fi security kinds; all but WPAWPA2 match a createWifiConfiguration case.
 */
package com.pelledor.lib.alcoholf2;

public class wifitype {
    public enum WifiCipherType {
        NONE, IEEE8021XEAP, WEP, WPA, WPA2, WPAWPA2
    }
}
