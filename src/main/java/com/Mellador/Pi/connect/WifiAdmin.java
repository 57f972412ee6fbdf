package com.Mellador.Pi.connect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrapper over WifiManager for scanning networks and joining one.
 */
public class WifiAdmin {
    private static final String TAG = "WifiAdmin";
    /** Security types accepted by CreateWifiInfo: 1 open, 2 WEP, 3 WPA. */
    private static final int TYPE_WEP = 2;
    private static final int TYPE_WPA = 3;

    private final WifiManager wifiManager;
    private List<ScanResult> wifiList = new ArrayList<>();

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Asks for a new scan and keeps the results known so far. context is the screen asking, used
     * only for the log.
     */
    public void startScan(Context context) {
        if (!wifiManager.isWifiEnabled()) {
            Log.w(TAG, "Wi-Fi is off, no scan for " + context.getClass().getSimpleName());
            wifiList = new ArrayList<>();
            return;
        }
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        wifiList = results == null ? new ArrayList<ScanResult>() : new ArrayList<>(results);
    }

    /** The results of the last startScan; a fresh list the caller may change. */
    public List<ScanResult> getWifiList() {
        return wifiList;
    }

    /** Id of the network the phone is on, or -1. */
    public int getNetworkId() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? -1 : info.getNetworkId();
    }

    /** Disables the given network and drops the current connection. */
    public void disconnectWifi(int netId) {
        if (netId != -1) {
            wifiManager.disableNetwork(netId);
        }
        wifiManager.disconnect();
    }

    /**
     * Adds the network and switches to it. Returns whether the switch was accepted.
     */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            Log.w(TAG, "network not added: " + config.SSID);
            return false;
        }
        return wifiManager.enableNetwork(netId, true);
    }

    /**
     * Builds a configuration for ssid; type is 1 (open), 2 (WEP) or 3 (WPA). A saved
     * configuration with the same name is removed first so the new password applies.
     */
    public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        WifiConfiguration existing = findConfigured(config.SSID);
        if (existing != null) {
            wifiManager.removeNetwork(existing.networkId);
        }
        if (type == TYPE_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.status = WifiConfiguration.Status.ENABLED;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    private WifiConfiguration findConfigured(String quotedSsid) {
        List<WifiConfiguration> configs;
        try {
            configs = wifiManager.getConfiguredNetworks();
        } catch (SecurityException e) {
            return null;
        }
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                if (quotedSsid.equals(c.SSID)) {
                    return c;
                }
            }
        }
        return null;
    }
}
