package com.ralvebex.android.policycontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ralvebex.android.policycontroller.util.NetworkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.DnsResponder;
import stubs.GservicesProvider;
import stubs.MdmServer;

/**
 * The host's part that Robolectric leaves out: what the device and its system services do before
 * and around the app.
 */
final class Host {

    private Host() {
    }

    /**
     * A fresh device for each test: managed users supported, WorkManager and Firebase started for
     * this test's application (their singletons would still point at an earlier one), the
     * connectivity receiver registered anew, and the server's certificate trusted.
     */
    static Application start() throws Exception {
        MdmServer.makeCertificate();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        // The active network is validated, which WorkManager's network constraint asks for.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ReflectionHelpers.setStaticField(NetworkManager.class, "mNetworkChangeReceiver", null);
        return app;
    }

    static DevicePolicyManager dpm() {
        return RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
    }

    static ComponentName admin() {
        return DeviceAdminReceiver.getComponentName(RuntimeEnvironment.getApplication());
    }

    static void makeDeviceOwner() {
        shadowOf(dpm()).setActiveAdmin(admin());
        shadowOf(dpm()).setDeviceOwner(admin());
    }

    static void makeProfileOwner() {
        shadowOf(dpm()).setActiveAdmin(admin());
        shadowOf(dpm()).setProfileOwner(admin());
        policyService(false, true);
    }

    /** A device owned by the app, checked in, registered at the server. */
    static SharedPreferences registeredDevice(MdmServer server) {
        makeDeviceOwner();
        checkedIn("4660");
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("mdmServerUrl", server.url()).putBoolean("deviceRegistered", true)
                .commit();
        return prefs;
    }

    /**
     * The policy service's answers that Robolectric does not model: whether provisioning is
     * allowed and whether this user is a managed profile. Returns the aliases of the key pairs
     * installed through it.
     */
    static List<String> policyService(boolean provisioningAllowed, boolean managedProfile) {
        DevicePolicyManager dpm = dpm();
        List<String> installedKeyPairs = new ArrayList<>();
        ReflectionHelpers.setField(dpm, "mService", Proxy.newProxyInstance(
                IDevicePolicyManager.class.getClassLoader(),
                new Class<?>[]{IDevicePolicyManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isProvisioningAllowed":
                            return provisioningAllowed;
                        case "isManagedProfile":
                            return managedProfile;
                        case "installKeyPair":
                            return installedKeyPairs.add((String) args[5]);
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false
                                    : type == int.class ? (Object) 0 : type == long.class ? 0L : null;
                    }
                }));
        return installedKeyPairs;
    }

    /** The active network's DNS server is the vendor DNS stand-in. */
    static void useDns(DnsResponder dns) {
        ConnectivityManager cm =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(dns.address());
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
    }

    /** The device has checked in with Google services under this id. */
    static GservicesProvider checkedIn(String androidId) {
        GservicesProvider provider =
                Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
        provider.put("android_id", androidId);
        return provider;
    }

    /** Runs the main looper and waits, in real time, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
