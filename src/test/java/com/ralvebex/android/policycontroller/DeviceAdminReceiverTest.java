/*
 * Checks where the device admin receiver sends the user once profile provisioning ends. With a
 * server URL and an account name in the admin extras, it starts enrollment and passes both values
 * on. With empty extras, it falls back to the launch screen. The helper calls onReceive directly
 * and reads back the activity the application was asked to start.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PersistableBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminReceiverTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that WorkManager, Firebase and the network receiver point at
        // this test's application rather than an earlier one.
        Host.start();
    }

    /**
     * The system's broadcast when provisioning ends, handed to the receiver as the system does
     * (Robolectric registers no manifest receivers here); returns the activity the app starts.
     */
    private static Intent provisioningComplete(PersistableBundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        new DeviceAdminReceiver().onReceive(app,
                new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        // getNextStartedActivity takes the intent off the shadow's queue, so the second call in
        // the test sees only its own start, not the enrollment from the first.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void provisioningCompleteStartsEnrollmentWithServerAndAccount() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server_url", "https://mdm.example.com/mdmservice/");
        extras.putString("account_name", "user@example.com");
        Intent next = provisioningComplete(extras);
        assertEquals(EnrollmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://mdm.example.com/mdmservice/", next.getStringExtra("server_url"));
        assertEquals("user@example.com", next.getStringExtra("account_name"));

        // An empty bundle has neither key, so the receiver takes its fallback path to
        // LaunchActivity.
        Intent launch = provisioningComplete(new PersistableBundle());
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
    }
}
