/*
 * Drives EnrollmentActivity against a local MdmServer stub, with the app already device owner and
 * a Google account present. One test covers success: a check-in id plus a push token lead to
 * registration and then FinalizeActivity. Others cover a refused registration retried through
 * Next, an unreachable server that brings an error dialog and then a confirmed wipe, and a missing
 * check-in that brings a toast. Background work is awaited with Host.waitUntil, which idles the
 * main looper between polls.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralvebex.android.policycontroller.service.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentActivityTest {

    private Application app;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // Each test gets its own server, closed in tearDown.
        server = new MdmServer();
        Host.makeDeviceOwner();
        // Adds the same account name that enroll passes as account_name.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private EnrollmentActivity enroll(String serverUrl) {
        Intent intent = new Intent(app, EnrollmentActivity.class)
                .putExtra("account_name", "user@example.com")
                .putExtra("server_url", serverUrl);
        // setup() runs create, start, postCreate, resume and visible, so enrollment work is
        // already under way when this returns.
        return Robolectric.buildActivity(EnrollmentActivity.class, intent).setup().get();
    }

    @Test
    public void enrollmentRegistersDeviceWithServerThenFinalizes() throws Exception {
        Host.checkedIn("1234");
        enroll(server.url());
        // Push registration completes when the app receives its token.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("token");

        Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FinalizeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url(), next.getStringExtra("server_url"));
        assertEquals("user@example.com", next.getStringExtra("account_name"));
        // The server records the device under the hex form of the check-in id:
        // Long.toHexString(1234) is "4d2".
        assertTrue(server.isRegistered(Long.toHexString(1234)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("deviceRegistered", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isCompliant", false));
        // The compliance change is the first broadcast the app sent, hence index 0.
        assertEquals(Configs.Compliance.ACTION_COMPLIANCE_CHANGED,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusedRegistrationLetsNextRetryTheWholeEnrollment() throws Exception {
        Host.checkedIn("1234");
        // With a push token already stored, the test need not deliver one through the messaging
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pushToken", "t").apply();
        server.refuseWith(500);
        View next = enroll(server.url()).findViewById(R.id.suw_navbar_next);
        // Waits for both the single Authenticate attempt and a re-enabled Next, so the later click
        // is not lost on a disabled button.
        Host.waitUntil(() -> server.messages("Authenticate").size() == 1 && next.isEnabled());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The later count of two Authenticate messages shows that Next reran enrollment from the
        // start rather than only the failed step.
        server.refuseWith(0);
        next.performClick();
        Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(2, server.messages("Authenticate").size());
    }

    @Test
    public void unreachableServerShowsErrorAndBackWipesDeviceOwnerAfterConfirm() throws Exception {
        Host.checkedIn("1234");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pushToken", "t").apply();
        // Closing the server before enroll makes its URL unreachable.
        server.close();
        EnrollmentActivity activity = enroll(server.url());
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(app.getString(R.string.enrollment_unsuccessful)));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        activity.findViewById(R.id.exit_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.provisioning_erase_title), shadowOf(confirm).getTitle());
        // A count of zero here shows the exit button only asks for confirmation and does not wipe
        // by itself.
        assertEquals(0, shadowOf(Host.dpm()).getWipeCalledTimes());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click run before the wipe count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(Host.dpm()).getWipeCalledTimes());
    }

    @Test
    public void noCheckinToastsTheFailure() throws Exception {
        enroll(server.url());
        // The helper re-checks once a second; the clock moves only when the test moves it.
        Host.waitUntil(() -> {
            // idle() in waitUntil runs only tasks already due, so each poll moves the clock one
            // second to let the once-a-second re-check fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(app.getString(R.string.checkin_failed), ShadowToast.getTextOfLatestToast());
        // An empty message list shows enrollment never contacted the server without a check-in id.
        assertTrue(server.messages().isEmpty());
    }
}
