/*
 * Runs device commands from a stub MDM server through polls and checks both the result the server
 * records and the effect on the Robolectric device. The commands are erase, lock, restart,
 * clearing the password, security and device information, the installed-app list, token refresh,
 * and unknown or malformed commands. setUp registers the device with a fresh server. poll makes
 * one command request and waits until every named UUID has a result, so several queued commands
 * are answered within that poll. acknowledged asserts that a result is Acknowledged and carries
 * the registered UDID.
 */
package com.ralvebex.android.policycontroller;

import static com.ralvebex.android.policycontroller.CommandLoopTest.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.BatteryManager;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {

    private Application app;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = new MdmServer();
        Host.registeredDevice(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void poll(String... uuids) throws Exception {
        NetworkManager.get(app).request(app, Payloads.forCommand(app), null);
        // allMatch over all UUIDs keeps the wait going until the last queued command has been
        // answered.
        Host.waitUntil(() -> List.of(uuids).stream().allMatch(uuid -> server.result(uuid) != null));
    }

    private JSONObject acknowledged(String uuid) throws Exception {
        JSONObject result = server.result(uuid);
        // The whole result is the assertion message, so a failure shows everything the device
        // sent.
        assertEquals(result.toString(), "Acknowledged", result.getString("Status"));
        assertEquals(CommandLoopTest.UDID, result.getString("UDID"));
        return result;
    }

    @Test
    public void eraseDeviceChecksOutThenWipes() throws Exception {
        DevicePolicyManager dpm = Host.dpm();
        // The factory-reset restriction is set first, and the last assertion expects it to be
        // gone, so erasing must lift it before wiping.
        dpm.addUserRestriction(Host.admin(), UserManager.DISALLOW_FACTORY_RESET);
        server.queue(command("EraseDevice", "erase", null));
        NetworkManager.get(app).request(app, Payloads.forCommand(app), null);
        // No result is awaited for EraseDevice. Completion is observed through the wipe count, and
        // the CheckOut message must already be recorded by then.
        Host.waitUntil(() -> shadowOf(dpm).getWipeCalledTimes() == 1);
        assertEquals(CommandLoopTest.UDID, server.messages("CheckOut").get(0).getString("UDID"));
        assertFalse(app.getSystemService(UserManager.class)
                .hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
    }

    @Test
    public void lockRestartClearPasswordAndSecurityInfoTakeEffect() throws Exception {
        List<String> rebooted = new ArrayList<>(); // the policy service's part, absent in Robolectric
        // mService is replaced with a proxy that records reboot's first argument. It returns false
        // from boolean methods and null from all others, so the reboot call reaches the recorder
        // instead of a missing service.
        ReflectionHelpers.setField(Host.dpm(), "mService", Proxy.newProxyInstance(
                IDevicePolicyManager.class.getClassLoader(), new Class<?>[]{IDevicePolicyManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("reboot")) {
                        rebooted.add(String.valueOf(args[0]));
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        DevicePolicyManager dpm = Host.dpm();
        dpm.setPasswordQuality(Host.admin(), DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        dpm.setPasswordMinimumLength(Host.admin(), 6);
        // A secure keyguard plus a numeric, length-6 policy gives SecurityInfo a password to
        // report and ClearPassword one to clear.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        server.queue(command("DeviceLock", "lock", null));
        server.queue(command("SecurityInfo", "info", null));
        server.queue(command("ClearPassword", "clear", null));
        server.queue(command("RestartDevice", "restart", null));
        // All four commands are queued before this single poll, which waits for each of their
        // results.
        poll("lock", "info", "clear", "restart");

        acknowledged("lock");
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        acknowledged("restart");
        // The proxy saw exactly one reboot, and its argument was the admin component.
        assertEquals(List.of(Host.admin().toString()), rebooted);
        assertTrue(acknowledged("info").getJSONObject("Payload").getBoolean("PasswordPresent"));
        acknowledged("clear");
        // ClearPassword sets an empty password but leaves quality and minimum length as they were;
        // the keyguard is then no longer secure.
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(Host.admin()));
        assertEquals(6, dpm.getPasswordMinimumLength(Host.admin()));
        assertFalse(app.getSystemService(KeyguardManager.class).isKeyguardSecure());
    }

    /**
     * Fills applicationInfo as well as the package fields, so lookups of the app's ApplicationInfo
     * find it; versionName 2.1 is what the list must report.
     */
    private void install(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "2.1";
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void inventoryCommandsReportTheDeviceItsAppsAndPushToken() throws Exception {
        // Bluetooth is reported unsupported, so DeviceInformation is expected to omit
        // BluetoothMAC.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Level 30 on scale 120 is expected as BatteryLevel 30/120 = 0.25.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 120));
        PermissionInfo camera = new PermissionInfo(); // as the platform defines it
        camera.name = "android.permission.CAMERA";
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // Only requested permissions registered as dangerous are listed. INTERNET has no
        // PermissionInfo here, so notes reports CAMERA alone.
        shadowOf(app.getPackageManager()).addPermissionInfo(camera);
        install("com.example.notes", "android.permission.CAMERA", "android.permission.INTERNET");
        install("com.example.game");
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // notes gets a launcher activity, and game, which has none, is hidden through the admin;
        // the list must report hidden true only for game.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        Host.dpm().setApplicationHidden(Host.admin(), "com.example.game", true);
        // commit() writes the token synchronously, so it is stored before TokenRefresh runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pushToken", "tok-9").commit();
        server.queue(command("DeviceInformation", "device", null));
        server.queue(command("InstalledApplicationList", "apps", null));
        server.queue(command("TokenRefresh", "token", null));
        // TokenRefresh is not waited on by UUID; its effect, the TokenUpdate message, is awaited
        // next.
        poll("device", "apps");
        Host.waitUntil(() -> !server.messages("TokenUpdate").isEmpty());

        JSONObject device = acknowledged("device").getJSONObject("Payload");
        for (String key : new String[]{"DeviceName", "OSVersion", "ModelName", "SerialNumber",
                "Manufacturer", "BuildVersion", "CellularTechnology", "Compliant"}) {
            assertTrue(key, device.has(key));
        }
        assertTrue(device.getBoolean("Supervised"));
        assertFalse(device.has("BluetoothMAC"));
        assertEquals(0.25, device.getDouble("BatteryLevel"), 1e-6);
        JSONArray apps = acknowledged("apps").getJSONObject("Payload").getJSONArray("InstalledApplicationList");
        // Both packages are listed, in either order, so each entry is identified by its package
        // name.
        assertEquals(2, apps.length());
        for (int i = 0; i < 2; i++) {
            JSONObject entry = apps.getJSONObject(i);
            assertEquals("2.1", entry.getString("version"));
            JSONArray permissions = entry.getJSONArray("permissions");
            if (entry.getString("package").equals("com.example.notes")) {
                assertFalse(entry.getBoolean("hidden"));
                assertEquals(1, permissions.length()); // the dangerous one only
                assertEquals("android.permission.CAMERA", permissions.getJSONObject(0).getString("name"));
            } else {
                assertTrue(entry.getBoolean("hidden"));
                assertEquals(0, permissions.length());
            }
        }
        assertEquals("tok-9", server.messages("TokenUpdate").get(0).getString("Token"));
    }

    @Test
    public void unknownOrMalformedCommandsAreReportedAsSuch() throws Exception {
        server.queue(command("Reinstall", "unknown", null));
        // ApplicationVisibility without visible is malformed; the JSON library's error text
        // becomes the first ErrorChain entry.
        server.queue(command("ApplicationVisibility", "malformed", "{\"package\": \"com.example.notes\"}"));
        poll("unknown", "malformed");
        // A command type the device does not handle is reported with Status Unknown, not Error.
        assertEquals("Unknown", server.result("unknown").getString("Status"));
        JSONObject malformed = server.result("malformed");
        assertEquals("Error", malformed.getString("Status"));
        assertEquals("No value for visible", malformed.getJSONArray("ErrorChain").getString(0));
    }
}
