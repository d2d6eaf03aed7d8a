/*
 * Tests the setup flow of PolicyManagementActivity. Tapping Next opens AddAccountActivity, and the
 * signed-in account's domain is looked up through a stub DNS responder whose CNAME points at the
 * stub server. Provisioning then starts with the platform's managed-profile or managed-device
 * action, carrying the server URL and account name as admin extras. setUp wires the DNS name to
 * the server and registers a provisioning activity for both actions so the intents resolve. view()
 * builds the activity once; next() and provisioning() check the sign-in intent and then the
 * provisioning intent.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.DnsResponder;
import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class SetupManagementFragmentTest {

    private static final String USER = "user@example.com";
    private Application app;
    private MdmServer server;
    private DnsResponder dns;
    private PolicyManagementActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = new MdmServer();
        dns = new DnsResponder();
        Host.useDns(dns);
        // The lookup for example.com uses this name. Its CNAME points at the stub server's host
        // and port, which provisioning() later expects as server.url().
        dns.cname("example-com.afwdsi.ralvebex.com", server.hostAndPort());
        // Called here with true first; the last test calls it with false, false and expects setup
        // to be impossible.
        Host.policyService(true, false);
        // The platform's provisioning screen.
        ComponentName provisioning = new ComponentName("com.android.managedprovisioning", ".Provision");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(provisioning);
        // Both actions are registered, so whichever provisioning intent the chosen option sends
        // resolves to an activity.
        for (String action : new String[]{DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE,
                DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(provisioning, filter);
        }
    }

    @After
    public void tearDown() {
        server.close();
        dns.close();
    }

    private View view() {
        // The activity is reused across calls, so a test that builds its own activity first, with
        // launch extras, keeps that instance.
        if (activity == null) {
            activity = Robolectric.buildActivity(PolicyManagementActivity.class).setup().get();
        }
        return activity.getSupportFragmentManager()
                .findFragmentByTag(SetupManagementFragment.class.getSimpleName()).getView();
    }

    /** Taps Next; it opens sign-in, which is answered with these extras, if any. */
    private void next(Intent signedIn) {
        view().findViewById(R.id.suw_navbar_next).performClick();
        // getNextStartedActivityForResult consumes the intent, so later peeks in provisioning()
        // see only what starts afterwards.
        IntentForResult addAccount = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddAccountActivity.class.getName(),
                addAccount.intent.getComponent().getClassName());
        // With null, sign-in is left unanswered; the last step of the fully managed test uses this
        // only to check that Next opens sign-in again.
        if (signedIn != null) {
            shadowOf(activity).receiveResult(addAccount.intent, Activity.RESULT_OK, signedIn);
        }
    }

    /** Waits for the lookup to start provisioning for the account; returns the intent. */
    private Intent provisioning(Account account) throws Exception {
        // Provisioning starts only after the lookup, so its start is polled rather than read at
        // once.
        Host.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(account, intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE));
        PersistableBundle extras = intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals(server.url(), extras.getString("server_url"));
        assertEquals(USER, extras.getString("account_name"));
        return intent;
    }

    @Test
    public void nextSignsInLooksUpTheServerAndProvisionsAWorkProfile() throws Exception {
        server.allow(USER);
        Account account = new Account(USER, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // Sign-in returns only the account name, so the server URL must come from the DNS lookup.
        next(new Intent().putExtra("account_name", USER));

        Intent intent = provisioning(account);
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, intent.getAction());
        assertEquals(Host.admin(), intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));

        // A successful provisioning result finishes the activity with RESULT_OK.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullyManagedChoiceIsConfirmedAndAFailedSetupAsksForTheAccountAgain() {
        RadioGroup options = view().findViewById(R.id.setup_options);
        options.check(R.id.setup_device_owner);
        // Declining the confirmation dialog puts the choice back to the work-profile option.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.setup_managed_profile, options.getCheckedRadioButtonId());

        options.check(R.id.setup_device_owner);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Dialog state is cleared so that the null check after Next proves no further dialog
        // opened.
        ShadowAlertDialog.reset();
        // Here sign-in supplies server_url itself, so the provisioning intent is read at once
        // without waiting for a lookup.
        next(new Intent().putExtra("account_name", USER).putExtra("server_url", server.url()));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, intent.getAction());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // A cancelled result shows the failure toast and keeps the activity open; Next then opens
        // sign-in again.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.provisioning_failed_or_cancelled),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        next(null);
    }

    @Test
    public void synchronousLaunchProvisionsTheGivenAccountWithLaunchExtrasAndKeepsIt() throws Exception {
        server.allow(USER);
        Account account = new Account(USER, "com.google");
        // With synchronous_auth and an account, Next goes straight to provisioning without a
        // sign-in screen, and the theme launch extra is carried into the admin extras bundle.
        activity = Robolectric.buildActivity(PolicyManagementActivity.class, new Intent()
                .putExtra("synchronous_auth", true).putExtra("account", account)
                .putExtra("theme", "dark")).setup().get();
        // Two attempts, each cancelled, check that the account and extras are kept for a retry.
        for (int attempt = 0; attempt < 2; attempt++) {
            view().findViewById(R.id.suw_navbar_next).performClick();
            Intent intent = provisioning(account);
            PersistableBundle extras = intent.getParcelableExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            assertEquals("dark", extras.getString("theme"));
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
        // The managed-profile listener is registered once for both attempts.
        assertEquals(1, shadowOf(app).getReceiversForIntent(
                new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED)).size());
    }

    @Test
    public void provisioningNotAllowedShowsThatSetupIsNotPossible() {
        // Set before view() builds the activity, so the fragment hides both options and Next, and
        // shows only the not-possible message.
        Host.policyService(false, false);
        View view = view();
        assertEquals(View.GONE, view.findViewById(R.id.setup_managed_profile).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.setup_device_owner).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.suw_navbar_next).getVisibility());
        assertEquals(app.getString(R.string.provisioning_not_possible),
                ((TextView) view.findViewById(R.id.setup_management_message_id)).getText());
    }
}
