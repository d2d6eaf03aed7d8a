/*
 * Checks which screen LaunchActivity picks for each device state. The states are: unmanaged with
 * provisioning allowed, owned by this app before and after enrollment, owned by another admin,
 * lacking managed-user support, and a synchronous setup-wizard launch. Helpers build the activity,
 * read the next intent it starts, and build PolicyManagementActivity from that intent to find the
 * fragment it shows. Exit dialogs are confirmed and the main looper idled, so that finishing can
 * be checked.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private static Intent launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The helper requires the launch to have finished itself once it routed onward.
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity();
    }

    private static Fragment fragment(Intent next, String tag) {
        assertEquals(PolicyManagementActivity.class.getName(), next.getComponent().getClassName());
        // Building the target from the very intent shows that its extras alone choose the
        // fragment.
        return Robolectric.buildActivity(PolicyManagementActivity.class, next).setup().get()
                .getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog exitDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getTitle gives a CharSequence, so it is turned into a String before comparing.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run, so the caller can then check isFinishing.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void unmanagedDeviceOpensSetupChoices() {
        // Provisioning allowed and not a managed profile: the setup choices screen shows both
        // options.
        Host.policyService(true, false);
        View view = fragment(launch(), SetupManagementFragment.class.getSimpleName()).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.setup_managed_profile).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.setup_device_owner).getVisibility());
    }

    @Test
    public void deviceManagedByThisAppOpensStatusOnceEnrolledElseSignInThenEnrollment() {
        Host.makeDeviceOwner();
        Intent next = launch();
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
        // AddAccountActivity carries enrollment as its next intent, so sign-in comes first and
        // enrollment after.
        Intent enroll = next.getParcelableExtra("nextActivityIntent");
        assertEquals(EnrollmentActivity.class.getName(), enroll.getComponent().getClassName());

        // A stored server URL is what marks the device as enrolled here; commit writes it before
        // the second launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mdmServerUrl", "https://127.0.0.1/mdmservice/").commit();
        assertNotNull(fragment(launch(), PolicyManagementFragment.TAG));
    }

    @Test
    public void deviceOfAnotherAdminCannotProceed() {
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Admin");
        shadowOf(Host.dpm()).setActiveAdmin(other);
        shadowOf(Host.dpm()).setDeviceOwner(other);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The result is already cancelled, but the activity stays open until the dialog is
        // confirmed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(launch).getResultCode());
        assertFalse(launch.isFinishing());
        exitDialog("Cannot proceed");
        assertTrue(launch.isFinishing());
    }

    @Test
    public void deviceWithoutManagedUsersIsNotSupported() {
        // Overrides the managed-users feature that Host.start turned on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, false);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // No next activity is started; only the dialog appears.
        assertNull(shadowOf(launch).getNextStartedActivity());
        exitDialog("Not supported");
        assertTrue(launch.isFinishing());
    }

    @Test
    public void synchronousAuthLaunchPassesBackTheSetupResult() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .putExtra("synchronous_auth", true).putExtra("is_setup_wizard", true);
        LaunchActivity launch =
                Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        // With synchronous_auth, the launch starts setup for a result and stays open to wait for
        // it.
        IntentForResult setup = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(PolicyManagementActivity.class.getName(),
                setup.intent.getComponent().getClassName());
        assertTrue(setup.intent.getBooleanExtra("is_setup_wizard", false));
        assertFalse(launch.isFinishing());

        // Feeding RESULT_OK back makes LaunchActivity pass it on as its own result and finish.
        shadowOf(launch).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(launch).getResultCode());
        assertTrue(launch.isFinishing());
    }
}
