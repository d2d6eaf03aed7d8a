/*
 * Drives AddAccountActivity against a local MdmServer, which the DnsResponder makes reachable by
 * name, with a Google account for USER already on the device. One helper presses Next and waits
 * for the activity to finish or for an alert dialog. The other walks through the
 * account-permission rationale and the runtime permission request. The tests cover an authorized
 * account, a refused or failing lookup, and the path without a given account name, where the
 * permission and the account chooser come first.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DnsResponder;
import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class AddAccountActivityTest {

    private static final String USER = "user@example.com";
    private Application app;
    private MdmServer server;
    private DnsResponder dns;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = new MdmServer();
        dns = new DnsResponder();
        Host.useDns(dns);
        // Points this name at the MdmServer's host and port, so the lookup the activity makes for
        // USER reaches the test server.
        dns.cname("example-com.afwdsi.ralvebex.com", server.hostAndPort());
        shadowOf(AccountManager.get(app)).addAccount(new Account(USER, "com.google"));
    }

    @After
    public void tearDown() {
        server.close();
        dns.close();
    }

    private AddAccountActivity start() {
        // account_name avoids the account chooser. nextActivityIntent names the EnrollmentActivity
        // that the first test expects to be started with the lookup's result.
        Intent intent = new Intent(app, AddAccountActivity.class).putExtra("account_name", USER)
                .putExtra("nextActivityIntent", new Intent(app, EnrollmentActivity.class));
        return Robolectric.buildActivity(AddAccountActivity.class, intent).setup().get();
    }

    /** Taps Next and waits for the finish or a dialog after the lookup; returns its message. */
    private String next(AddAccountActivity activity) throws Exception {
        // The reset comes first so that a dialog from an earlier press is not taken for this one;
        // the refused-lookup test presses Next twice on one activity.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.suw_navbar_next).performClick();
        // Either outcome ends the wait; a null result then means the activity finished without
        // showing a dialog.
        Host.waitUntil(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps Next, accepts the rationale, and answers the permission request as the user. */
    private void answerPermissionRequest(AddAccountActivity activity, boolean grant) {
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.suw_navbar_next).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.enrollment_request_account_permission),
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's work run, so the permission request
        // has been started by the time it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, asked);
        if (grant) {
            // The permission is granted on the shadow before the result arrives, so the activity
            // sees it as held when it checks after a grant.
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        }
        // The result has the same form as the system permission screen's: the names asked and one
        // grant state per name.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authorizedAccountReturnsItsServerAndStartsTheNextStep() throws Exception {
        server.allow(USER);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AddAccountActivity activity = start();
        // No dialog means the lookup succeeded and the activity finished.
        assertNull(next(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(USER, result.getStringExtra("account_name"));
        assertEquals(server.url(), result.getStringExtra("server_url"));
        Intent enroll = shadowOf(app).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), enroll.getComponent().getClassName());
        assertEquals(USER, enroll.getStringExtra("account_name"));
        assertEquals(server.url(), enroll.getStringExtra("server_url"));
    }

    @Test
    public void refusedOrFailedLookupIsShownAndStays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AddAccountActivity activity = start();
        // The server has not been told to allow USER, so the lookup answers with the
        // not-authorized message.
        assertEquals(app.getString(R.string.enrollment_user_not_authorized_message), next(activity));

        server.refuseWith(500);
        // A 500 reply shows its status text in the dialog instead. Neither failure finishes the
        // activity or starts the next one.
        assertEquals("Internal Server Error", next(activity));
        assertEquals(false, activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAGivenNameTheChosenAccountIsLookedUp() throws Exception {
        server.allow(USER);
        AddAccountActivity activity =
                Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        // Without GET_ACCOUNTS Next shows the rationale and asks; a denial goes nowhere, a grant
        // opens the chooser.
        answerPermissionRequest(activity, false);
        assertNull(shadowOf(app).getNextStartedActivity());
        answerPermissionRequest(activity, true);
        // The grant has already opened the chooser, so the first pass does not press Next. It
        // cancels the chooser, which shows the failure toast. The second pass presses Next and
        // picks USER.
        for (String chosen : new String[]{null, USER}) {
            if (chosen != null) {
                activity.findViewById(R.id.suw_navbar_next).performClick();
            }
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals("android.accounts.ChooseTypeAndAccountActivity",
                    chooser.getComponent().getClassName());
            shadowOf(activity).receiveResult(chooser, chosen == null ? Activity.RESULT_CANCELED
                    : Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen));
        }
        assertEquals(app.getString(R.string.fail_to_add_account), ShadowToast.getTextOfLatestToast());
        Host.waitUntil(activity::isFinishing);
        // The finished activity still carries the looked-up server, although no account name was
        // given at launch.
        assertEquals(server.url(), shadowOf(activity).getResultIntent().getStringExtra("server_url"));
    }
}
