/*
 * Drives the enrollment step of device setup. On creation it turns on push auto-init, shows a busy
 * state and runs a check-in followed by a push-registration check, both on a background
 * HandlerThread. When both succeed, enroll makes sure the named account exists on the device,
 * adding it through AccountManager if it is absent. register then posts a check-in payload to the
 * server URL from the launching intent. A successful response marks the device registered and
 * compliant in default shared preferences, broadcasts a compliance change and hands the account
 * and server URL to FinalizeActivity.
 */
package com.ralvebex.android.policycontroller;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.setupwizardlib.GlifLayout;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.CheckinHelper;
import com.ralvebex.android.policycontroller.util.FirebaseRegistrationHelper;
import com.ralvebex.android.policycontroller.util.NetworkManager;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;
import com.ralvebex.android.policycontroller.util.WorkingEnvironmentCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class EnrollmentActivity extends FragmentActivity {
    /**
     * Background thread whose looper runs the check-in and push-registration helpers. It is
     * started in onCreate before ensureRegistrationComplete needs its looper, and quit in
     * onDestroy.
     */
    HandlerThread handlerThread;
    static final String TAG = EnrollmentActivity.class.getSimpleName();
    private GlifLayout mSetupWizardLayout;
    private Button mNextButton;
    /**
     * Taken from the launching intent's "account_name" and "server_url" extras, so each is null
     * when its extra is absent. Both are forwarded unchanged to FinalizeActivity after a
     * successful registration.
     */
    private String mAccountName, mServerUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Auto-init is switched on only when it is off, and this happens before the
        // push-registration check started at the end of onCreate.
        if (!messaging.isAutoInitEnabled()) {
            messaging.setAutoInitEnabled(true);
        }

        // Initialize the navigation buttons.
        mSetupWizardLayout = findViewById(R.id.setup_wizard_layout);
        mNextButton = mSetupWizardLayout.findViewById(R.id.suw_navbar_next);
        mNextButton.setOnClickListener(this::onNavigateNext);
        Button backButton = mSetupWizardLayout.findViewById(R.id.exit_button);
        backButton.setOnClickListener(this::onNavigateBack);

        // The thread must be running before ensureRegistrationComplete builds Handlers from its
        // looper at the end of onCreate.
        handlerThread = new HandlerThread("ensureEnrollmentCompleted-Handler");
        handlerThread.start();

        // Read the account and server from the launching intent.
        mAccountName = getIntent().getStringExtra("account_name");
        mServerUrl = getIntent().getStringExtra("server_url");
        Log.i(TAG, "Account: " + mAccountName + " Server URL: " + mServerUrl);

        // The screen starts busy with Next disabled. hideProgress re-enables Next once the checks
        // finish, whether they succeed or fail.
        mSetupWizardLayout.setProgressBarShown(true);
        mNextButton.setEnabled(false);
        ((TextView)findViewById(R.id.enrollment_explanation_id)).setText(getString(R.string.enrollment_explanation));
        ensureRegistrationComplete();
    }

    @Override
    protected void onDestroy() {
        // Quitting stops the helper looper, and any callbacks still queued on it are dropped.
        handlerThread.quit();
        super.onDestroy();
    }

    /**
     * Called only after both checks succeed. If AccountManager has no account named mAccountName,
     * it asks the system to add one, passing the name as a hint and this activity for any UI. In
     * that case it registers only when the returned name equals mAccountName. If the account
     * already exists, it registers when a network is available and otherwise only shows a toast.
     */
    final void enroll(){

        GoogleAccountManager googleAccountManager = new GoogleAccountManager(this);
        if (googleAccountManager.getAccountByName(mAccountName) == null) {
            // Add the account.
            Bundle options = new Bundle();
            options.putString(AccountManager.KEY_ACCOUNT_NAME, this.mAccountName);

            AccountManager accountManager = googleAccountManager.getAccountManager();
            // The trailing null handler makes AccountManager deliver the callback on the main
            // thread.
            accountManager.addAccount(
                    "com.google",
                    null,
                    null,
                    options,
                    this,
                    future -> {
                        try {
                            // getResult throws if the add flow was cancelled or failed. The catch
                            // only logs, and since progress was already hidden, the user can press
                            // Next to retry.
                            Bundle result = future.getResult();
                            if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                                String accountName =
                                        result.getString(AccountManager.KEY_ACCOUNT_NAME);
                                // A different returned name ends the flow silently, without
                                // registering.
                                if (mAccountName.equals(accountName)) {
                                    // The account was added. Register the device with the server.
                                    register();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    },
                    null);
        } else if (!NetworkManager.isNetworkAvailable(this)) {
            // If the user does have the account and doesn't have a network connection, error.
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        } else {
            // If the user does have the account and does have a network connection, register.
            register();
        }
    }

    /**
     * Posts to the UI thread so it can be called from helper or network threads. Disabling Next
     * stops the user from starting another run while a request is in flight.
     */
    private void showProgress(){
        runOnUiThread(() -> {
            mSetupWizardLayout.setProgressBarShown(true);
            mNextButton.setEnabled(false);
        });
    }

    /**
     * The counterpart of showProgress, also posted to the UI thread. It is called on both success
     * and failure paths so the user can retry with Next.
     */
    final void hideProgress(){
        runOnUiThread(() -> {
            mSetupWizardLayout.setProgressBarShown(false);
            mNextButton.setEnabled(true);
        });
    }

    /**
     * Posts the check-in payload for the account to the server URL through the shared
     * NetworkManager client, and okhttp runs the callback off the UI thread. The activity is held
     * only weakly, so a failure that arrives after the activity is gone shows nothing.
     */
    private void register() {
        final String mdmUrl = mServerUrl;
        final String account = mAccountName;
        Log.i(TAG, String.format("Registering user %s with server %s...", account, mdmUrl));

        // Send the registration information to the server.
        final WeakReference<Context> reference = new WeakReference<>(this);
        showProgress();

        // The application context is used for the client and for preferences, so they are not tied
        // to this activity's lifetime.
        final Context appContext = getApplicationContext();
        NetworkManager client = NetworkManager.get(appContext);

        JSONObject payload = Payloads.forCheckin(this, account);
        client.request(appContext, mdmUrl, payload, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Exception in registering: " + e.toString());
                String message = getString(R.string.enrollment_unsuccessful);
                // The exception text is appended only when present. For example, a message of
                // "timeout" yields the unsuccessful-enrollment string followed by ": timeout".
                if (!TextUtils.isEmpty(e.getMessage())) {
                    message += ": " + e.getMessage();
                }
                if (reference.get() == null) {
                    return;
                }
                String finalMessage = message;
                // Both the progress reset and the dialog go to the main looper because this
                // callback runs on an okhttp thread. The dialog cannot be cancelled and closes
                // only with OK.
                new Handler(Looper.getMainLooper()).post(() -> {
                    hideProgress();
                    new AlertDialog.Builder(reference.get())
                            .setMessage(finalMessage)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // note this is NOT called on the UI thread
                hideProgress();
                Context context = reference.get();
                boolean success = response.isSuccessful();
                // The body is closed at once because only the status is used. isSuccessful is true
                // for 2xx codes.
                response.body().close();
                Log.i(TAG, "Device registration " + (success ? "succeeded" : "failed"));

                // A non-2xx response only logs, and progress is already hidden, so Next can start
                // another attempt.
                if (success) {
                    // Records that registration happened and starts the device as compliant.
                    // FinalizeActivity overwrites isCompliant with false when this app manages the
                    // device and no account extra arrived.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    preferences.edit().putBoolean("deviceRegistered", true)
                            .putBoolean("isCompliant", true)
                            .apply();

                    // Broadcast an intent when the user's compliance state changes.
                    Intent complianceChangedBroadcast = new Intent("com.ralvebex.android.policycontroller.COMPLIANCE_CHANGED");
                    sendBroadcast(complianceChangedBroadcast);

                    // Show a toast indicating that enrollment was successful. Launch the finalize activity.
                    if (context != null) {
                        runOnUiThread(() -> {
                            Toast.makeText(context, R.string.enrollment_successful, Toast.LENGTH_SHORT).show();
                        });
                    }
                    // The same account and server URL are passed on. finish removes this screen,
                    // so Back from the next screen does not return here.
                    Intent intent = new Intent(context, FinalizeActivity.class);
                    intent.putExtra("account_name", account);
                    intent.putExtra("server_url", mdmUrl);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Reruns the whole check chain, which ends in enroll when it succeeds.
     */
    public void onNavigateNext(final View view) {
        showProgress();
        ensureRegistrationComplete();
    }

    /**
     * When this app manages the device, a device owner is asked for confirmation before the wipe,
     * and any other managed case wipes immediately. An unmanaged device just closes and removes
     * the task.
     */
    public void onNavigateBack(final View view) {
        if (ProvisioningStateUtil.isManagedByDPC(this)) {
            if (ProvisioningStateUtil.isDeviceOwner(this)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.provisioning_erase_title)
                        .setMessage(R.string.provisioning_erase_msg)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            Util.wipeDevice(this);
                            finishAndRemoveTask();
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            } else {
                Util.wipeDevice(this);
                finishAndRemoveTask();
            }
        } else {
            finishAndRemoveTask();
        }
    }

    /**
     * Chains two helpers on the background looper: check-in must succeed before push registration
     * is checked, and only when both succeed does control reach enroll. Either failure hides
     * progress and shows the error's message as a toast on the UI thread.
     */
    private void ensureRegistrationComplete(){
        // Captured so the nested callbacks can reach the activity rather than the anonymous
        // callback objects.
        final EnrollmentActivity activity = this;
        CheckinHelper checkinHelper = new CheckinHelper(EnrollmentActivity.this, new Handler(handlerThread.getLooper()));
        checkinHelper.ensureCheckinComplete(new WorkingEnvironmentCallback() {

            @Override
            public void onSuccess() {
                FirebaseRegistrationHelper registrationHelper = new FirebaseRegistrationHelper(EnrollmentActivity.this, new Handler(handlerThread.getLooper()));
                registrationHelper.ensureRegistrationComplete(new WorkingEnvironmentCallback() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                        activity.enroll();
                    }

                    @Override
                    public void onFailure(Error error) {
                        hideProgress();
                        runOnUiThread(()->Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show());
                    }
                });
            }
            @Override
            public void onFailure(Error error) {
                hideProgress();
                runOnUiThread(()->Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }
}
