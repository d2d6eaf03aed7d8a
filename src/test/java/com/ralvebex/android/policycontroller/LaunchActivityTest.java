package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void unmanagedDeviceOpensSetupChoices() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        // The device's policy service allows provisioning; Robolectric leaves it answering false.
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ReflectionHelpers.setField(dpm, "mService", Proxy.newProxyInstance(
                IDevicePolicyManager.class.getClassLoader(),
                new Class<?>[]{IDevicePolicyManager.class},
                (proxy, method, args) -> method.getName().equals("isProvisioningAllowed")));

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(PolicyManagementActivity.class.getName(), next.getComponent().getClassName());

        PolicyManagementActivity activity =
                Robolectric.buildActivity(PolicyManagementActivity.class, next).setup().get();
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag(SetupManagementFragment.class.getSimpleName());
        assertNotNull(fragment);
        View view = fragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.setup_managed_profile).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.setup_device_owner).getVisibility());
    }
}
