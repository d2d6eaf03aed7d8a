/*
 * Completes device setup after enrollment. On first creation only, it enables the profile when
 * this app is profile owner, re-enables disabled system apps and adds default user restrictions.
 * It also stores the intent's server URL and account in default shared preferences, where
 * LaunchActivity checks for the URL key. Every creation then fills the screen and schedules three
 * WorkManager jobs: an hourly server URL check, hourly command polling and a one-time push token
 * update. Finish stays disabled until the token update succeeds.
 */
package com.ralvebex.android.policycontroller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.setupwizardlib.GlifLayout;
import com.ralvebex.android.policycontroller.api.ApplicationManager;
import com.ralvebex.android.policycontroller.util.DisableSystemInstallers;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;
import com.ralvebex.android.policycontroller.worker.CommandWorker;
import com.ralvebex.android.policycontroller.worker.ServerURLWorker;
import com.ralvebex.android.policycontroller.worker.TokenUpdateWorker;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * An activity to finalize the DevicePolicyManager policies on the device profile/device.
 */
public class FinalizeActivity extends FragmentActivity {

    private static final String TAG = FinalizeActivity.class.getSimpleName();

    private UserManager mUserManager;
    private DevicePolicyManager mDevicePolicyManager;

    private GlifLayout mSetupWizardLayout;
    private Button mFinishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finalize_activity);
        mUserManager = (UserManager) getSystemService(USER_SERVICE);
        mDevicePolicyManager =
                (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        String account = getIntent().getStringExtra("account_name");
        String mdmServerUrl = getIntent().getStringExtra("server_url");
        // Policies and stored state are applied only when there is no saved state, so a recreation
        // skips them. The UI setup and job scheduling below run on every creation.
        if (savedInstanceState == null) {
            if (ProvisioningStateUtil.isProfileOwner(this)) {
                ProvisioningStateUtil.enableProfile(this);
            }

            // Re-enable system apps that are currently disabled.
            ApplicationManager applicationManager = new ApplicationManager(this);
            // Each system app reported as disabled is turned back on through the policy manager,
            // acting as this app's admin component.
            enableSystemApps(applicationManager.getDisabledSystemApps(), this);

            applyDefaultPolicies(this);

            // store provisioning state in shared preferences
            sharedPreferences
                    .edit()
                    .putString("mdmServerUrl", mdmServerUrl)
                    .putString("accountEmail", account)
                    .apply();
        }

        // Initialize the finish button.
        mSetupWizardLayout = findViewById(R.id.setup_wizard_layout);
        mFinishButton = mSetupWizardLayout.findViewById(R.id.suw_navbar_next);
        mFinishButton.setText(R.string.finish_button);
        mFinishButton.setOnClickListener(this::onNavigateNext);

        final ImageView appIcon = findViewById(R.id.app_icon);
        final TextView appLabel = findViewById(R.id.app_label);
        // Looks up this app's own icon and label. A lookup failure only logs and leaves the views
        // as laid out.
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ourAppInfo = pm.getApplicationInfo(getPackageName(),
                    0 /* basic info */);
            appIcon.setImageDrawable(pm.getApplicationIcon(ourAppInfo));
            appLabel.setText(pm.getApplicationLabel(ourAppInfo));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Couldn't look up our own package?!?!", e);
        }
        View migrationView;
        // Shows the success panel when the account is on the device. A null account name never
        // matches, so it shows the failure panel.
        if (isAccountMigrated(account)) {
            migrationView = findViewById(R.id.account_migration_success);
        } else {
            migrationView = findViewById(R.id.account_migration_fail);
        }

        // Only one of the two panels becomes visible. It shows the account name, which is blank
        // when no extra was passed.
        migrationView.setVisibility(View.VISIBLE);
        ((TextView) migrationView.findViewById(R.id.managed_account_name)).setText(account);

        TextView explanationTextView = findViewById(R.id.explanation);
        // Device owners get one explanation, and every other case gets the profile-owner text.
        explanationTextView.setText(
                ProvisioningStateUtil.isDeviceOwner(this) ?
                        R.string.all_done_explanation_device_owner :
                        R.string.all_done_explanation_profile_owner);

        // auto grant runtime permissions since we're the device/profile owner
        if (ProvisioningStateUtil.isManagedByDPC(this) && account == null) {
            // Reached when this app manages the device but no account extra was passed. On M and
            // above it grants itself its requested runtime permissions. It then marks the device
            // non-compliant and sends the same broadcast action EnrollmentActivity sends after
            // registration.
            if (Util.isAtLeastM()) {
                DeviceAdminReceiver.autoGrantRequestedPermissionsToSelf(this);
            }
            PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("isCompliant", false)
                    .apply();

            // Broadcast an intent when the user's compliance state changes.
            Intent complianceChangedBroadcast = new Intent("com.ralvebex.android.policycontroller.COMPLIANCE_CHANGED");
            sendBroadcast(complianceChangedBroadcast);
        }
        // The restriction check, the installer cleanup with an empty list and all scheduling run
        // on every creation, not just the first.
        enableUserRestrictions();
        new DisableSystemInstallers(this).cleanUpBlacklistedInstallers(Collections.emptyList());
        schedulePeriodicDNSCheck();
        schedulePeriodicCommandPolling();
        scheduleTokenUpdate(sharedPreferences.getString("pushToken", null));
    }

    /**
     * Scans every account AccountManager returns and stops at the first whose name matches
     * ignoring case. No match, or a null name, gives false.
     */
    private boolean isAccountMigrated(String account) {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses this app's admin component to enable each package by name. An empty collection does
     * nothing.
     */
    private void enableSystemApps(Collection<ApplicationInfo> applicationInfos, Context context) {
        ComponentName dpc = DeviceAdminReceiver.getComponentName(context);

        DevicePolicyManager policyManager =
                (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (ApplicationInfo applicationInfo : applicationInfos) {
            policyManager.enableSystemApp(dpc, applicationInfo.packageName);
        }
    }

    /**
     * Adds two user restrictions and disables management of the same account type that
     * EnrollmentActivity adds.
     */
    private void applyDefaultPolicies(Context context) {
        final ComponentName dpc = DeviceAdminReceiver.getComponentName(context);

        // Block installs from unknown sources and debugging features.
        mDevicePolicyManager.addUserRestriction(dpc,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
        mDevicePolicyManager.addUserRestriction(dpc, UserManager.DISALLOW_DEBUGGING_FEATURES);

        // Disable Google Account management to prevent general users from changing the account.
        mDevicePolicyManager.setAccountManagementDisabled(dpc, "com.google", true);
    }

    /**
     * Called when the user clicks FINISH.
     *
     * @param view The current view.
     */
    public void onNavigateNext(View view) {
        // Finishes every activity in this task and removes the task from recents.
        finishAndRemoveTask();
    }

    /**
     * Schedules an hourly check of the server URL and stores the new URL when it has changed.
     */
    private void schedulePeriodicDNSCheck() {
        // The job runs only while a network connection is present.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        WorkManager workManager = WorkManager.getInstance();
        // apply updates the in-memory preferences at once, so this read sees the account stored
        // earlier in onCreate on first creation. It may still be null when no account was passed.
        String account = PreferenceManager.getDefaultSharedPreferences(this).getString("accountEmail", null);

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ServerURLWorker.class, 1, TimeUnit.HOURS)
                .setInputData(new Data.Builder().putString("account", account).build())
                .setConstraints(constraints)
                .build();

        // Periodic work keeps no output, so ServerURLWorker itself stores a changed URL.
        workManager.enqueue(request);
    }

    /**
     * Schedule hourly worker to poll for MDM commands.
     */
    private void schedulePeriodicCommandPolling() {
        Constraints.Builder constraintsBuilder = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED);
        // On M and above polling also waits for device idle, so it can run less often than hourly.
        if (Util.isAtLeastM()) {
            constraintsBuilder.setRequiresDeviceIdle(true);
        }
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(CommandWorker.class, 1, TimeUnit.HOURS)
                        .setConstraints(constraintsBuilder.build())
                        .build();

        // A unique name with REPLACE means a later call cancels the existing schedule and installs
        // this one, leaving a single polling job.
        WorkManager.getInstance().enqueueUniquePeriodicWork(
                CommandWorker.TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    /**
     * Schedule a token update. The finish button stays disabled until the update has succeeded.
     *
     * @param token - the push token
     */
    private void scheduleTokenUpdate(String token) {
        // Progress shows and Finish stays disabled until the observer sees SUCCEEDED. On FAILED
        // only a dialog appears, and Finish stays disabled.
        mSetupWizardLayout.setProgressBarShown(true);
        mFinishButton.setEnabled(false);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The token comes from the "pushToken" preference and is null when that preference was
        // never set.
        Data data = new Data.Builder()
                .putString("token", token)
                .build();
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(TokenUpdateWorker.class)
                        .setInputData(data)
                        .setConstraints(constraints)
                        .build();
        WorkManager workManager = WorkManager.getInstance();
        // REPLACE cancels any pending token update under the same name before this one is queued.
        workManager
                .beginUniqueWork(TokenUpdateWorker.TAG, ExistingWorkPolicy.REPLACE, request)
                .enqueue();

        // Observed by request id and bound to this activity's lifecycle, so updates stop after
        // destroy. States other than SUCCEEDED and FAILED are ignored.
        workManager.getWorkInfoByIdLiveData(request.getId()).observe(this, workInfo -> {
            if (WorkInfo.State.SUCCEEDED == workInfo.getState()) {
                mSetupWizardLayout.setProgressBarShown(false);
                mFinishButton.setEnabled(true);
            } else if (WorkInfo.State.FAILED == workInfo.getState()) {
                // The worker's "cause" output becomes the dialog text. The dialog cannot be
                // cancelled and only closes with OK.
                String cause = workInfo.getOutputData().getString("cause");
                new AlertDialog.Builder(this)
                        .setTitle(R.string.enrollment_token_update_failed_title)
                        .setMessage(cause)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Restores the DISALLOW_MODIFY_ACCOUNTS restriction if necessary.
     */
    private void enableUserRestrictions() {
        // Does nothing on N and above. Below N, it adds DISALLOW_MODIFY_ACCOUNTS only when the
        // user does not already have it.
        if (Util.isAtLeastN()) {
            Log.v(TAG, "Skip disabling user restriction on N or above");
            return;
        }

        if (!mUserManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
            Log.v(TAG, "Restoring user restrictions...");
            mDevicePolicyManager.addUserRestriction(
                    DeviceAdminReceiver.getComponentName(this),
                    UserManager.DISALLOW_MODIFY_ACCOUNTS);
        }
    }
}
