/*
 * Checks under Robolectric that once ManagedProfileHelper is registered with a started activity,
 * an ACTION_MANAGED_PROFILE_ADDED broadcast leads to this app's own package being disabled.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralvebex.android.policycontroller.util.ManagedProfileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagedProfileHelperTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void addedManagedProfileDisablesThePersonalSideApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ManagedProfileHelper.register(Robolectric.buildActivity(Activity.class).setup().get());
        // Registering alone must leave the package in its default state, so the later disabled
        // state can only come from the broadcast.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getApplicationEnabledSetting(app.getPackageName()));

        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED));
        // The state is polled rather than asserted at once, because the broadcast may be handled
        // after sendBroadcast returns.
        Host.waitUntil(() -> pm.getApplicationEnabledSetting(app.getPackageName())
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }
}
