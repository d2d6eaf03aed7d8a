/*
 * Installs client key pairs from a JSON array, each entry holding a Base64 PKCS#12 blob under
 * Certificate and its password under Password. Each entry is decoded and loaded into a KeyStore,
 * and its key and certificate are passed to installKeyPair for this admin; get simply returns the
 * array it is given.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

public class Credentials extends AbstractPolicy<JSONArray> {
    private static final String TAG = "Credentials";
    private static final String PASSWORD = "Password";
    private static final String CERTIFICATE = "Certificate";

    @Override
    public void apply(JSONArray credentialList, Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager)context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (int i = 0, size = credentialList.length(); i < size; i++) {
            try {
                JSONObject credential = credentialList.getJSONObject(i);
                // The same password both opens the PKCS#12 store and unlocks its private key.
                char[] password = credential.getString(PASSWORD).toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(
                        Base64.decode(credential.getString(CERTIFICATE), Base64.DEFAULT)), password);
                // Only the first alias is installed, under that same alias; an empty store throws
                // here and that entry is skipped.
                String alias = keyStore.aliases().nextElement();
                dpm.installKeyPair(getComponentName(context),
                        (PrivateKey) keyStore.getKey(alias, password),
                        keyStore.getCertificate(alias), alias);
            } catch (Exception e) {
                // The other entries are still installed.
                Log.e(TAG, "Failed to install credential " + e.getMessage(), e);
            }
        }
    }

    @Override
    public JSONArray get(JSONArray arr, Context context) {
        return arr;
    }
}
