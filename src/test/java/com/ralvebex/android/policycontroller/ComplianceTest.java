/*
 * Tests how the app acts on compliance for a registered device. With a DeviceAdminService created,
 * writing isCompliant and sending the compliance-changed broadcast hides or shows packages and
 * reports the state to the MdmServer. The installed set has three ordinary launcher apps, one with
 * the com.android.vending package name, plus a system browser and a system launcher app. This lets
 * the tests tell which kinds are hidden as device owner and which as profile owner. The last two
 * tests cover packages added while not compliant, and the password policy path from an
 * insufficient password to the change that restores compliance.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.ralvebex.android.policycontroller.util.NotificationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class ComplianceTest {

    private static final String CHANGED = "com.ralvebex.android.policycontroller.COMPLIANCE_CHANGED";
    private Application app;
    private MdmServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = new MdmServer();
        prefs = Host.registeredDevice(server);
        for (String pkg : new String[]{"com.example.chat", "com.example.notes", "com.android.vending"}) {
            install(pkg, 0, Intent.CATEGORY_LAUNCHER);
        }
        install("com.example.browser", ApplicationInfo.FLAG_SYSTEM, Intent.CATEGORY_APP_BROWSER);
        install("com.example.sys", ApplicationInfo.FLAG_SYSTEM, Intent.CATEGORY_LAUNCHER);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Registers a package with the given ApplicationInfo flags. When a category is given, it also
     * adds a MAIN activity in that category so launcher and browser queries find it; a null
     * category leaves the package without any activity.
     */
    private void install(String pkg, int flags, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (category != null) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    private boolean hidden(String pkg) {
        return Host.dpm().isApplicationHidden(Host.admin(), pkg);
    }

    private void compliance(boolean compliant) {
        prefs.edit().putBoolean("isCompliant", compliant).commit();
        app.sendBroadcast(new Intent(CHANGED));
        // Idling the main looper delivers the broadcast, so the assertions see its effects at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nonCompliantDeviceHidesAppsAndReportsItUntilCompliantAgain() throws Exception {
        Robolectric.buildService(DeviceAdminService.class).create();
        compliance(false);
        assertTrue(hidden("com.example.chat"));
        assertTrue(hidden("com.example.notes"));
        // The system browser is hidden, while the system launcher app and the com.android.vending
        // package stay visible, and the app never hides itself.
        assertTrue(hidden("com.example.browser"));
        assertFalse(hidden("com.example.sys"));
        assertFalse(hidden("com.android.vending"));
        assertFalse(hidden(app.getPackageName()));
        // Reports arrive asynchronously, hence the wait; there is one report per change.
        Host.waitUntil(() -> server.messages("Compliance").size() == 1);
        assertFalse(server.messages("Compliance").get(0).getBoolean("IsCompliant"));

        compliance(true);
        assertFalse(hidden("com.example.chat"));
        assertFalse(hidden("com.example.notes"));
        Host.waitUntil(() -> server.messages("Compliance").size() == 2);
        assertTrue(server.messages("Compliance").get(1).getBoolean("IsCompliant"));
    }

    @Test
    public void nonCompliantProfileHidesEveryLauncherApp() {
        // As profile owner, hiding follows launcher entries: the system launcher app is hidden
        // too, and the browser, whose only activity is in the browser category, stays visible.
        Host.makeProfileOwner();
        Robolectric.buildService(DeviceAdminService.class).create();
        compliance(false);
        assertTrue(hidden("com.example.sys"));
        assertTrue(hidden("com.example.chat"));
        assertFalse(hidden("com.example.browser"));
    }

    @Test
    public void packageAddedWhileNotCompliantIsHidden() {
        Robolectric.buildService(DeviceAdminService.class).create();
        // With no category these packages have no launcher activity, which shows that hiding on
        // PACKAGE_ADDED does not depend on one.
        install("com.example.game", 0, null);
        install("com.example.maps", 0, null);
        prefs.edit().putBoolean("isCompliant", false).commit();
        // The receiver takes the package name from the URI's scheme-specific part and reads
        // isCompliant at delivery, so the flag written just before decides the outcome.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hidden("com.example.game"));

        prefs.edit().putBoolean("isCompliant", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hidden("com.example.maps"));
    }

    @Test
    public void insufficientPasswordMakesDeviceNonCompliantUntilChanged() throws Exception {
        shadowOf(Host.dpm()).setActivePasswordSufficient(false);
        // The policy asks for a numeric password of at least six characters, which the shadow
        // reports as not yet met.
        PolicyCommandsTest.run(app, server, "InstallProfile",
                "{'Configuration':{'PayloadUUID':'P'},'Password':{'Quality':'numeric','MinLength':6}}");
        assertFalse(prefs.getBoolean("isCompliant", true));
        // The unmet policy leaves the device non-compliant, opens the parent-profile password
        // screen, posts the change-password notification and sends the compliance-changed
        // broadcast.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD,
                shadowOf(app).getNextStartedActivity().getAction());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications)
                .getNotification(NotificationUtil.CHANGE_PASSWORD_NOTIFICATION_ID));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> CHANGED.equals(i.getAction())));

        shadowOf(Host.dpm()).setActivePasswordSufficient(true);
        // Passing ACTION_PASSWORD_CHANGED to onReceive dispatches it to onPasswordChanged. With
        // the password now sufficient, compliance returns and the notification is cleared.
        new DeviceAdminReceiver().onReceive(app,
                new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        assertTrue(prefs.getBoolean("isCompliant", false));
        assertNull(shadowOf(notifications)
                .getNotification(NotificationUtil.CHANGE_PASSWORD_NOTIFICATION_ID));
    }
}
