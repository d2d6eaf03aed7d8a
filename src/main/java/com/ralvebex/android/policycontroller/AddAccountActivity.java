/*
 * Lets the user pick or add a Google account during setup, then checks in background work whether
 * that account is authorized, returning the account name and server URL to the caller on success.
 * The Next button asks for GET_ACCOUNTS and then calls chooseAccount. If a preset account name was
 * passed in, chooseAccount either adds that account through AccountManager or goes straight to
 * resolveURL. Otherwise it opens the system account picker, and onActivityResult passes the chosen
 * name to resolveURL. resolveURL shows progress and disables Next while it observes the lookup,
 * then either finishes (optionally starting a follow-on activity) or shows an error dialog.
 */
package com.ralvebex.android.policycontroller;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.android.setupwizardlib.GlifLayout;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.ralvebex.android.policycontroller.util.Util;

public class AddAccountActivity extends FragmentActivity {

    /**
     * Extra key whose value is read as an Intent; when present, it gets the account_name and
     * server_url extras and is started after a successful lookup.
     */
    public static final String EXTRA_NEXT_ACTIVITY_INTENT = "nextActivityIntent";
    private static final String TAG = "AddAccountActivity";
    /**
     * Request code that lets onActivityResult tell picker results apart from other results.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1;

    private Intent mNextActivityIntent = null;

    private GlifLayout mLayout;
    private Button mNavigationNextButton;
    /**
     * Preset account name from the "account_name" extra; when null, chooseAccount shows the
     * account picker instead.
     */
    private String mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        mLayout = findViewById(R.id.setup_wizard_layout);
        mNavigationNextButton = mLayout.findViewById(R.id.suw_navbar_next);
        mNavigationNextButton.setOnClickListener(this::onNavigateNext);

        Bundle extras = getIntent().getExtras();
        // Without extras both fields stay null, so the picker is used and no follow-on activity is
        // started.
        if (extras != null) {
            mNextActivityIntent = (Intent) extras.get(EXTRA_NEXT_ACTIVITY_INTENT);
            mAccount = (String) extras.get("account_name");
        }
    }

    public void onNavigateNext(View view) {
        // chooseAccount runs only from onGranted, so nothing here proceeds unless GET_ACCOUNTS is
        // granted.
        Permissions.check(this, Manifest.permission.GET_ACCOUNTS,
                R.string.enrollment_request_account_permission, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        chooseAccount();
                    }
                });
    }

    private void chooseAccount() {
        GoogleAccountManager accountManager = new GoogleAccountManager(this);
        // A preset name skips the picker: unknown on the device means it is added first, and known
        // means the lookup starts immediately.
        if (mAccount != null) {
            Account account = accountManager.getAccountByName(mAccount);
            if (account == null) {
                addAccount(mAccount, accountManager);
            } else {
                resolveURL(mAccount);
            }
        } else {
            Account[] accounts = accountManager.getAccounts();
            // Preselects the last account returned, or none when the device has no Google
            // accounts; with three accounts, accounts[2] is preselected.
            Account selectedAccount = accounts.length > 0
                                      ? accounts[accounts.length - 1] : null;
            String[] accountTypes = new String[]{GoogleAccountManager.ACCOUNT_TYPE};
            String title = getString(R.string.enrollment_add_account_authorize_description);
            Intent chooseAccountIntent;
            // API 23+ uses the overload without the always-prompt flag; older releases pass true
            // so the picker is always shown even with a single account.
            if (Util.isAtLeastM()) {
                chooseAccountIntent = AccountManager.newChooseAccountIntent(selectedAccount, null,
                        accountTypes, title, null, null, null);
            } else {
                chooseAccountIntent = AccountManager.newChooseAccountIntent(selectedAccount, null,
                        accountTypes, true, title, null, null, null);
            }
            chooseAccountIntent.putExtra("overrideTheme", 1);
            chooseAccountIntent.putExtra("overrideCustomTheme", 0);

            startActivityForResult(chooseAccountIntent, REQUEST_ACCOUNT_PICKER);
        }
    }

    private void addAccount(final String accountName, final GoogleAccountManager accountManager) {
        Bundle extras = new Bundle();
        extras.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        // Passing this activity lets AccountManager launch the add-account screens itself; with a
        // null handler the callback runs on the main thread.
        accountManager.getAccountManager().addAccount(GoogleAccountManager.ACCOUNT_TYPE, null, null,
                extras, this, future -> {
                    try {
                        Bundle bundle = future.getResult();
                        // The lookup runs only if the added account's name matches the requested
                        // one; any other result ends the flow silently.
                        if (bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)
                                && accountName.equals(
                                        bundle.getString(AccountManager.KEY_ACCOUNT_NAME))) {
                            resolveURL(accountName);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass so fragment results still reach their
        // fragments.
        if (requestCode != REQUEST_ACCOUNT_PICKER) {
            // Let the super class handle unknown request code.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled picker or missing extras shows a toast, but an OK result without an account
        // name does nothing.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                resolveURL(accountName);
            }
        } else {
            Toast.makeText(this, R.string.fail_to_add_account, Toast.LENGTH_LONG).show();
        }
    }

    private void resolveURL(String accountName) {
        // Progress and button changes are posted to the UI thread so resolveURL can be called from
        // either entry path.
        runOnUiThread(() -> {
            mLayout.setProgressBarShown(true);
            mNavigationNextButton.setEnabled(false);
        });
        // The observer is bound to this activity's lifecycle and runs on every state change of the
        // work, not only when it ends.
        UserAuthorizationInfoResolver.getUserAuthorizationInfo(accountName)
                .observe(this, workInfo -> {
                    // Controls come back for any terminal state: succeeded, failed or cancelled.
                    if (workInfo.getState().isFinished()) {
                        runOnUiThread(() -> {
                            mLayout.setProgressBarShown(false);
                            mNavigationNextButton.setEnabled(true);
                        });
                    }

                    Data data = workInfo.getOutputData();
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        String url = data.getString("url");
                        // A missing "authorized" flag counts as false, so a successful lookup
                        // without it shows the not-authorized dialog.
                        if (data.getBoolean("authorized", false)) {
                            Intent intent = new Intent();
                            intent.putExtra("account_name", accountName);
                            intent.putExtra("server_url", url);
                            // The result is set before finish so the caller receives the account
                            // name and server URL; the follow-on intent gets the same two extras.
                            setResult(RESULT_OK, intent);
                            if (mNextActivityIntent != null) {
                                mNextActivityIntent.putExtra("account_name",
                                        accountName);
                                mNextActivityIntent.putExtra("server_url", url);
                                startActivity(mNextActivityIntent);
                            }
                            finish();
                        } else {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.enrollment_user_not_authorized_title)
                                    .setMessage(R.string.enrollment_user_not_authorized_message)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setCancelable(false)
                                    .show();
                        }
                    } else if (workInfo.getState() == WorkInfo.State.FAILED
                            || workInfo.getState() == WorkInfo.State.CANCELLED) {
                        String cause = data.getString("cause");
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.enrollment_lookup_failed_title))
                                .setMessage(getString(R.string.enrollment_lookup_failed_message))
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(false);
                        // A non-empty cause from the work output replaces the generic failure
                        // message.
                        if (!TextUtils.isEmpty(cause)) {
                            dialogBuilder.setMessage(cause);
                        }
                        dialogBuilder.show();
                    }
                });
    }
}
