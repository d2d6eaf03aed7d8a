/*
 * Turns a JSON array of network entries into Android Wi-Fi configurations and adds or removes them
 * through WifiManager. apply builds one WifiConfiguration per entry and picks key management,
 * protocols and ciphers from the entry's SecurityType field. remove matches entries to already
 * configured networks by their quoted SSID. Both methods read the same JSON keys declared at the
 * bottom of the class, and a malformed entry is logged and skipped without stopping the others.
 * get hands back the given array unchanged.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies wi-fi restriction.
 */
public class WiFi extends AbstractPolicy<JSONArray> {

    private static final String TAG = WiFi.class.getSimpleName();

    /**
     * Decides whether a WEP password is used as a raw hex key or wrapped in quotes as an ASCII
     * key; a match needs at least one hex digit and nothing else.
     */
    private final Pattern hexPattern = Pattern.compile("[0-9a-fA-F]+");

    @Override
    public void apply(JSONArray configurations, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int numOfConfigurations = configurations.length();

        for (int i = 0; i < numOfConfigurations; i++) {
            try {
                // A missing SSID, Password or Hidden key throws JSONException here or below, so
                // the whole entry is skipped; a Password is required even for open networks.
                JSONObject config = configurations.getJSONObject(i);

                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                // WifiManager expects SSIDs in double quotes, so MyNet becomes "MyNet"; remove
                // builds the same quoted form to match configured networks.
                wifiConfiguration.SSID = String.format("\"%s\"", config.getString(SSID));

                String password = config.getString(PASSWORD);
                wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                wifiConfiguration.hiddenSSID = config.getBoolean(HIDDEN_NETWORK);

                // A type string that names no enum constant falls back to WPA2 through
                // SecurityType.from.
                switch (SecurityType.from(config.getString(SECURITY_TYPE))) {
                    case None:
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        // Open networks allow no authentication algorithm and set no key.
                        wifiConfiguration.allowedAuthAlgorithms.clear();
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        break;
                    case WEP:
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        // Example: 0A1B2C3D4E matches the pattern and is stored unquoted, while
                        // secret does not match and is stored as "secret" in quotes.
                        Matcher m = hexPattern.matcher(password);
                        wifiConfiguration.wepKeys[0] = m.matches() ? password : String.format("\"%s\"", password);
                        // Only key slot 0 is filled, so it is also the transmit key.
                        wifiConfiguration.wepTxKeyIndex = 0;
                        break;
                    // WPA and WPA2 share one setup; the pre-shared key is always quoted, so it is
                    // passed as a passphrase and never as a raw hex key.
                    case WPA:
                    case WPA2:
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfiguration.preSharedKey = String.format("\"%s\"", password);
                        break;
                }

                // addNetwork returns -1 when the system rejects the configuration; only success is
                // logged, and a rejection produces no message.
                int networkId = wifiManager.addNetwork(wifiConfiguration);
                if (networkId != -1) {
                    Log.i(TAG, "Successfully added Wi-Fi configuration for SSID: " + config.getString(SSID));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to apply WiFi configuration " + e.getMessage(), e);
            }
        }
    }

    public void remove(JSONArray configurations, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Fetched once; the loops below compare against this list and do not fetch it again.
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off, and then there is no network to remove.
        if (wifiConfigurations == null) {
            return;
        }

        // First pass collects quoted SSIDs; an entry without an SSID is logged and skipped while
        // the rest still go through.
        List<String> ssidsToBeRemoved = new ArrayList<>();
        int numOfConfigurations = configurations.length();
        for (int i = 0; i < numOfConfigurations; i++) {
            try {
                JSONObject config = configurations.getJSONObject(i);
                ssidsToBeRemoved.add(String.format("\"%s\"", config.getString(SSID)));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to apply WiFi configuration " + e.getMessage(), e);
            }
        }

        for (String ssidToBeRemoved : ssidsToBeRemoved) {
            for (WifiConfiguration configuredNetwork : wifiConfigurations) {
                // Every configured network with a matching SSID is removed, so several saved
                // networks sharing one SSID all go; the null check skips networks with no SSID.
                if (configuredNetwork.SSID != null && configuredNetwork.SSID.equals(ssidToBeRemoved)) {
                    try {
                        // The network is disabled before it is removed; an exception for one
                        // network is logged and both loops continue.
                        wifiManager.disableNetwork(configuredNetwork.networkId);
                        wifiManager.removeNetwork(configuredNetwork.networkId);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to remove WiFi configuration " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public JSONArray get(JSONArray current, Context context) {
        // Reports the given policy as it is; nothing is read back from WifiManager.
        return current;
    }

    /**
     * Maps the SecurityType string to a branch of the switch in apply.
     */
    private enum SecurityType {
        None, WEP, WPA, WPA2;

        /**
         * Matching ignores case, so "wep" gives WEP; any other value, including null or "WPA3",
         * gives WPA2.
         */
        public static SecurityType from(String source) {
            for (SecurityType type : SecurityType.values()) {
                if (type.name().equalsIgnoreCase(source)) {
                    return type;
                }
            }
            return WPA2;
        }
    }

    /**
     * Keys read from each JSON entry by both apply and remove.
     */
    private static final String SSID = "SSID";
    private static final String PASSWORD = "Password";
    private static final String SECURITY_TYPE = "SecurityType";
    private static final String HIDDEN_NETWORK = "Hidden";
}
