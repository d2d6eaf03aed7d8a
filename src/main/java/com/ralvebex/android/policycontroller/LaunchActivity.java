/*
 * Routes the app's entry point to the right first screen. Without managed-user support it shows a
 * blocking exit dialog. When this app manages the device, it checks Play services and opens policy
 * management, or sign-in followed by enrollment while no server URL is stored. When another app
 * manages the device, it shows an error. Otherwise it opens policy management, forwarding a
 * synchronous-auth launch for a result that onActivityResult relays back.
 */
package com.ralvebex.android.policycontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralvebex.android.policycontroller.util.LaunchIntentUtil;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

/**
 * Starts either the {@link AddAccountActivity} or {@link PolicyManagementActivity} depending on
 * whether or not the profile or device has been initialized.
 */
public class LaunchActivity extends FragmentActivity  {
    /**
     * Request code that lets onActivityResult pick out the forwarded synchronous-auth launch.
     */
    private static final int REQUEST_CODE_SYNC_AUTH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_profile_support_title)
                    .setMessage(R.string.no_profile_support_message)
                    .setPositiveButton(R.string.exit, (dialog, which) -> finishAndRemoveTask())
                    .setCancelable(false)
                    .show();
            return;
        }

        // A recreated instance has already routed, so it just closes, unless it still waits for
        // the synchronous-auth result to pass back.
        if (savedInstanceState != null) {
            if (!LaunchIntentUtil.isSynchronousAuthLaunch(getIntent())) {
                finish();
            }
            return;
        }

        Intent launchIntent;
        if (ProvisioningStateUtil.isManagedByDPC(this)) {
            launchIntent = new Intent(this, PolicyManagementActivity.class);
            // FinalizeActivity stores this key when setup completes, so its absence sends the user
            // back through sign-in and enrollment.
            if (!isMdmServerUrlResolved()) {
                // Still need to resolve server, so show sign in and enrollment
                launchIntent = new Intent(this, AddAccountActivity.class);
                Intent enroll = new Intent(this, EnrollmentActivity.class);
                // The enrollment intent is attached for AddAccountActivity as the
                // "nextActivityIntent" extra.
                launchIntent.putExtra("nextActivityIntent", enroll);
            }
            // The launch goes ahead whatever the check returns. A failed check can also raise a
            // notification or an exit dialog.
            checkPlayServices();
            startActivity(launchIntent);
            finish();
        } else if (ProvisioningStateUtil.isManaged(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cannot_proceed)
                    .setMessage(R.string.other_owner_already_setup_error)
                    .setPositiveButton(R.string.exit, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            // The cancelled result is set at once, while the activity stays until the user taps
            // exit.
            setResult(Activity.RESULT_CANCELED);
        } else if (LaunchIntentUtil.isSynchronousAuthLaunch(getIntent())) {
            launchIntent = new Intent(this, PolicyManagementActivity.class);
            // All launch extras are copied so the target sees the same synchronous-auth request.
            launchIntent.putExtras(getIntent().getExtras());
            startActivityForResult(launchIntent, REQUEST_CODE_SYNC_AUTH);
        } else {
            launchIntent = new Intent(this, PolicyManagementActivity.class);
            startActivity(launchIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the synchronous-auth request is relayed. Its result code passes through unchanged,
        // and the data intent is not forwarded.
        if(requestCode == REQUEST_CODE_SYNC_AUTH) {
            setResult(resultCode);
            finish();
        }
    }

    private boolean checkPlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            // Problems the user can resolve get a system notification. Other problems get a
            // non-cancellable dialog whose exit button closes the task.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.showErrorNotification(this, result);
            } else {
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.device_not_supported)
                        .setMessage(googleAPI.getErrorString(result))
                        .setPositiveButton(R.string.exit, (dialog, which) -> finishAndRemoveTask())
                        .setCancelable(false)
                        .show();
            }
            return false;
        }
        return true;
    }

    private boolean isMdmServerUrlResolved() {
        // Tests only that the key is present, not the URL's value.
        return PreferenceManager.getDefaultSharedPreferences(this).contains("mdmServerUrl");
    }
}
