/*
 * Exercises FinalizeActivity on a device-owned host whose network DNS points at a DnsResponder
 * stub, with a push token already stored. The main test sets up a hidden system package installer
 * and a Google account, then checks what finalizing does. It stores the server and account,
 * applies user restrictions and account limits, and unhides the installer. It also sends the token
 * before Finish becomes enabled, and its idle-only poll reaches the server. The other tests cover
 * DNS moving the stored server URL and an unreachable server naming its host in an error dialog.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.work.impl.background.systemjob.SystemJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DnsResponder;
import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class FinalizeActivityTest {

    private static final String INSTALLER = "com.android.packageinstaller";

    private Application app;
    private SharedPreferences prefs;
    private MdmServer server;
    private DnsResponder dns;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = new MdmServer();
        dns = new DnsResponder();
        Host.useDns(dns);
        Host.makeDeviceOwner();
        prefs.edit().putString("pushToken", "token").apply();
    }

    @After
    public void tearDown() {
        server.close();
        dns.close();
    }

    /**
     * Stops after create() so a test can inspect the screen before it starts.
     */
    private ActivityController<FinalizeActivity> created(String serverUrl) {
        Intent intent = new Intent(app, FinalizeActivity.class)
                .putExtra("account_name", "user@example.com")
                .putExtra("server_url", serverUrl);
        return Robolectric.buildActivity(FinalizeActivity.class, intent).create();
    }

    private FinalizeActivity finalizeWith(String serverUrl) {
        return started(created(serverUrl));
    }

    /**
     * Runs the rest of the lifecycle that setup() would, kept separate so a test can look at
     * Finish between create and start.
     */
    private static FinalizeActivity started(ActivityController<FinalizeActivity> controller) {
        return controller.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void finalizeAppliesPoliciesAndEnablesFinishOnceTokenReachesServer() throws Exception {
        // Answers the app's lookup of this name with the live server's host and port.
        dns.cname("example-com.afwdsi.ralvebex.com", server.hostAndPort());
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // A system package installer, hidden before.
        PackageInfo installer = new PackageInfo();
        installer.packageName = INSTALLER;
        installer.applicationInfo = new ApplicationInfo();
        // FLAG_SYSTEM marks it as a system app, as the installer is on a real device.
        installer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ActivityInfo activity = new ActivityInfo();
        activity.name = INSTALLER + ".Install";
        activity.packageName = INSTALLER;
        shadowOf(app.getPackageManager()).installPackage(installer);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        // An install-package filter for the APK MIME type lets the package manager resolve this
        // installer for APK install intents.
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(INSTALLER, activity.name), filter);
        // Hidden before finalizing, so the later isApplicationHidden check shows that finalizing
        // unhid it.
        Host.dpm().setApplicationHidden(Host.admin(), INSTALLER, true);

        prefs.edit().putBoolean("deviceRegistered", true).apply(); // by enrollment
        ActivityController<FinalizeActivity> controller = created(server.url());
        // Not started yet, so the token update's result cannot have reached the screen.
        View finish = controller.get().findViewById(R.id.suw_navbar_next);
        assertFalse(finish.isEnabled());
        FinalizeActivity finalize = started(controller);
        // Read after start, so these values were stored during the activity's startup.
        assertEquals(server.url(), prefs.getString("mdmServerUrl", null));
        assertEquals("user@example.com", prefs.getString("accountEmail", null));
        UserManager um = app.getSystemService(UserManager.class);
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        // Index 0: the first account type with management disabled is the Google one.
        assertEquals("com.google", Host.dpm().getAccountTypesWithManagementDisabled()[0]);
        assertEquals(View.VISIBLE, finalize.findViewById(R.id.account_migration_success).getVisibility());
        assertEquals(View.GONE, finalize.findViewById(R.id.account_migration_fail).getVisibility());
        assertFalse(Host.dpm().isApplicationHidden(Host.admin(), INSTALLER));

        // Waits for Finish first, then checks the token the server received.
        Host.waitUntil(finish::isEnabled);
        assertEquals("token", server.messages("TokenUpdate").get(0).getString("Token"));

        // The hourly poll waits for an idle device, so JobScheduler runs it through the job
        // service the manifest declares.
        JobInfo poll = app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(JobInfo::isRequireDeviceIdle).findFirst().get();
        assertEquals(SystemJobService.class.getName(),
                app.getPackageManager().getServiceInfo(poll.getService(), 0).name);
        // Hands the job service the pending job's id and extras, as JobScheduler would when the
        // device idles; the other JobParameters arguments are null, zero or false.
        Robolectric.buildService(SystemJobService.class).create().get().onStartJob(new JobParameters(
                null, null, poll.getId(), poll.getExtras(), poll.getTransientExtras(), null, 0,
                false, false, false, null, null, null));
        // The poll shows up at the server as an Idle message.
        Host.waitUntil(() -> !server.messages("Idle").isEmpty());
    }

    @Test
    public void hourlyDnsCheckStoresTheChangedServerUrl() throws Exception {
        // Try-with-resources closes the second server when the test ends; the first one is still
        // closed in tearDown.
        try (MdmServer moved = new MdmServer()) {
            dns.cname("example-com.afwdsi.ralvebex.com", moved.hostAndPort());
            // The activity starts with the old server's URL while DNS already answers with the
            // moved one.
            finalizeWith(server.url());
            // Passes once the stored URL equals the moved server's; waitUntil gives up after
            // twenty seconds of real time.
            Host.waitUntil(() -> moved.url().equals(prefs.getString("mdmServerUrl", null)));
        }
    }

    @Test
    public void failedTokenUpdateShowsItsCause() throws Exception {
        // Closing the server first makes the token update fail.
        server.close();
        FinalizeActivity activity = finalizeWith(server.url());
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(server.hostAndPort()));
        // Finish stays disabled after the failure.
        assertFalse(activity.findViewById(R.id.suw_navbar_next).isEnabled());
    }
}
