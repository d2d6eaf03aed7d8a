/*
 * Drives a setup-wizard screen where the user chooses a managed profile or a fully managed device.
 * onNavigateNext runs in three stages keyed on mAccountName and mServerURL. With no account, it
 * opens AddAccountActivity. With no server URL, it runs the authorization lookup and observes its
 * LiveData. With both set, maybeLaunchProvisioning builds the platform provisioning intent with
 * admin extras and account migration. onActivityResult stores or clears those two fields and
 * re-enters onNavigateNext. onResume hides options the platform does not allow, and
 * mDeviceOwnerModeAllowed records the fully-managed confirmation across recreation.
 */
package com.ralvebex.android.policycontroller;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.android.setupwizardlib.GlifLayout;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.ralvebex.android.policycontroller.util.LaunchIntentUtil;
import com.ralvebex.android.policycontroller.util.ManagedProfileHelper;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

/**
 * This fragment lets the user set up management of the device, either as a managed profile or as
 * a fully managed device. Before provisioning, an account is added and the user authorization is
 * looked up through {@link UserAuthorizationInfoResolver#getUserAuthorizationInfo}.
 */
public class SetupManagementFragment extends Fragment {

  /**
   * Bundle key under which mDeviceOwnerModeAllowed is saved in onSaveInstanceState and read back
   * in onCreateView.
   */
  private static final String DO_MODE_CONFIRMED = "DO_MODE_ALLOWED";

  /**
   * Request codes that tell results apart in onActivityResult; the two provisioning codes share
   * one branch there.
   */
  private static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;
  private static final int REQUEST_PROVISION_DEVICE_OWNER = 2;
  private static final int REQUEST_ADD_ACCOUNT = 3;

  private RadioGroup mSetupOptions;
  private TextView mSetupManagementMessage;

  private Button mNavigationNextButton;

  private GlifLayout mLayout;

  /**
   * Empty means onNavigateNext still has to collect the account; a failed result clears it only
   * when the account did not come with the launch intent.
   */
  private String mAccountName;
  /**
   * Empty means the authorization lookup still has to run; every failed or cancelled result clears
   * it.
   */
  private String mServerURL;

  /**
   * True when the activity was started with synchronous-auth extras; the account then comes from
   * the launch intent and survives failed attempts.
   */
  private boolean mSynchronousAuthLaunch;
  /**
   * Set only by the Yes button of the confirmation dialog shown on selecting the device-owner
   * option; once true, Next launches device provisioning without asking again.
   */
  private boolean mDeviceOwnerModeAllowed;

  /**
   * Makes ManagedProfileHelper.register run at most once per fragment instance, even when the user
   * retries provisioning.
   */
  private boolean profileListenerRegistered;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    super.onCreate(state);

    // Restore any previous state.
    if (state != null) {
      // Defaults to false, so a restored screen without the key asks for confirmation again.
      mDeviceOwnerModeAllowed = state.getBoolean(DO_MODE_CONFIRMED, false);
    }

    View rootView = inflater.inflate(R.layout.setup_management_fragment, container, false);

    // Setup UI elements.
    mLayout = rootView.findViewById(R.id.setup_wizard_layout);
    mNavigationNextButton = mLayout.findViewById(R.id.suw_navbar_next);
    mNavigationNextButton.setOnClickListener(this::onNavigateNext);
    mLayout.findViewById(R.id.exit_button).setOnClickListener(this::onNavigateBack);
    mSetupManagementMessage = rootView.findViewById(R.id.setup_management_message_id);
    mSetupOptions = rootView.findViewById(R.id.setup_options);
    mSetupOptions.setOnCheckedChangeListener(this::onCheckedChanged);

    // Look for extras that may have been supplied to a synchronous auth launch.
    Intent intent = getActivity().getIntent();
    mSynchronousAuthLaunch = LaunchIntentUtil.isSynchronousAuthLaunch(intent);

    if (mSynchronousAuthLaunch) {
      Account account = LaunchIntentUtil.getAddedAccount(intent);

      // Without an account, mAccountName stays null, so Next first opens the add-account screen.
      if (account != null) {
        // Show the user the account that was added.
        rootView.findViewById(R.id.managed_account_desc).setVisibility(View.VISIBLE);
        TextView tv = rootView.findViewById(R.id.managed_account_name);
        tv.setVisibility(View.VISIBLE);
        tv.setText(account.name);

        mAccountName = account.name;
      } else {
        // No account was supplied, just show a message.
        Toast.makeText(getActivity(), R.string.invalid_launch_intent_no_account,
                Toast.LENGTH_LONG).show();
      }
    }

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean(DO_MODE_CONFIRMED, mDeviceOwnerModeAllowed);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Returns true if at least one provisioning action is allowed; otherwise the Next button is
    // hidden and an explanatory message is shown.
    if (setProvisioningMethodsVisibility()) {
      if (Util.isAtLeastN()) {
        setProvisioningModeSpecificUI();
      }
    } else {
      // No provisioning is possible. Inform user and take appropriate action.
      showNoProvisioningPossibleUI();
    }
  }

  private void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    setProvisioningModeSpecificUI();

    // The listener can fire for a button being unchecked, so its checked state is read before any
    // dialog is shown.
    RadioButton checkedRadioButton = radioGroup.findViewById(checkedId);
    boolean isChecked = checkedRadioButton.isChecked();

    // Asks only when the device-owner option has just become checked and has not been confirmed.
    // Choosing No selects the managed-profile option, which re-enters this method without a
    // dialog.
    if (radioGroup.getCheckedRadioButtonId() == R.id.setup_device_owner && !mDeviceOwnerModeAllowed && isChecked) {
      // Confirm whether the user really wants to set up the device fully managed.
      new AlertDialog.Builder(getActivity())
              .setTitle(R.string.setup_provision_device)
              .setMessage(R.string.setup_provision_device_confirm_msg)
              .setIconAttribute(android.R.attr.alertDialogIcon)
              .setCancelable(false)
              .setPositiveButton(android.R.string.yes, (d, p) -> {
                mDeviceOwnerModeAllowed = true;
              })
              .setNegativeButton(android.R.string.no, (d, p) -> {
                mDeviceOwnerModeAllowed = false;
                radioGroup.check(R.id.setup_managed_profile);
              }).show();
    }
  }

  private void setProvisioningModeSpecificUI() {
    // The message only changes when the app is already device owner; otherwise the layout's
    // default text stays.
    if (ProvisioningStateUtil.isDeviceOwner(getActivity())) {
      mSetupManagementMessage.setText(R.string.setup_management_message_for_do);
    }
  }

  private boolean setProvisioningMethodsVisibility() {
    boolean isAllowed = false;

    // The non-short-circuit |= makes both calls run, so each option's visibility is set even when
    // the first one is already allowed.
    isAllowed |= setVisibility("android.app.action.PROVISION_MANAGED_PROFILE", R.id.setup_managed_profile);
    isAllowed |= setVisibility("android.app.action.PROVISION_MANAGED_DEVICE", R.id.setup_device_owner);
    return isAllowed;
  }

  /**
   * Needs getView() to be non-null, which holds when called from onResume.
   */
  private boolean setVisibility(String action, int componentId) {
    final boolean isAllowed = ProvisioningStateUtil.isProvisioningAllowed(getActivity(), action);
    View view = getView().findViewById(componentId);
    view.setVisibility(isAllowed ? View.VISIBLE : View.GONE);

    return isAllowed;
  }

  private void maybeLaunchProvisioning(String action, int requestCode) {
    Intent intent = new Intent(action);
    Activity activity = getActivity();

    // With no activity able to handle the action, the user gets a dialog and nothing is launched.
    if (intent.resolveActivity(activity.getPackageManager()) == null) {
      // Show a message to user so that the user can contact the admin.
      showMessage(getString(R.string.provisioning_not_supported));
      return;
    }

    // M and later take the admin component name; older releases take only the package name.
    if (Util.isAtLeastM()) {
      intent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME",
              DeviceAdminReceiver.getComponentName(activity));
    } else {
      intent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", activity.getPackageName());
    }

    // API 22 is Android 5.1; on older releases, device provisioning gets no extra keeping system
    // apps enabled.
    if ("android.app.action.PROVISION_MANAGED_DEVICE".equals(action) && Build.VERSION.SDK_INT >= 22) {
      intent.putExtra("android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED", true);
    }

    // Must run before the read below: in a synchronous launch it puts the admin-extras bundle that
    // the next statement reads back and extends.
    maybeSpecifySyncAuthExtras(intent);

    PersistableBundle adminExtras =
            intent.getParcelableExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");

    if (adminExtras == null) {
      // No admin extras bundle provided by the synchronous sign-in case, create one.
      adminExtras = new PersistableBundle();
    }

    // Written after the launch extras, so these two values replace any same keys copied from the
    // launch intent.
    adminExtras.putString("server_url", mServerURL);
    adminExtras.putString("account_name", mAccountName);

    // In a synchronous launch, migration was already handled by maybeSpecifySyncAuthExtras;
    // otherwise the account is looked up by name on the device and attached only if it is found
    // and the platform is API 22 or later.
    if (!mSynchronousAuthLaunch) {
      GoogleAccountManager googleAccountManager = new GoogleAccountManager(getActivity());
      Account account = googleAccountManager.getAccountByName(mAccountName);
      if (account != null && Build.VERSION.SDK_INT >= 22) {
        intent.putExtra("android.app.extra.PROVISIONING_ACCOUNT_TO_MIGRATE", account);
      }
    }

    // Put again because adminExtras may be a new bundle that is not yet in the intent.
    intent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", adminExtras);
    startActivityForResult(intent, requestCode);
  }

  /**
   * Puts extras in the intent related to synchronous sign-ins. Account migration works only on
   * Android 5.1 and later.
   */
  private void maybeSpecifySyncAuthExtras(Intent intent) {
    Activity activity = getActivity();
    Intent launchingIntent = activity.getIntent();

    // Returns without touching the intent, so the caller then creates its own admin-extras bundle.
    if (!mSynchronousAuthLaunch) {
      return;
    }

    Account account = LaunchIntentUtil.getAddedAccount(launchingIntent);

    if (account != null) {
      if (Build.VERSION.SDK_INT >= 22) {
        intent.putExtra("android.app.extra.PROVISIONING_ACCOUNT_TO_MIGRATE", account);
      } else {
        Toast.makeText(activity, R.string.migration_not_supported, Toast.LENGTH_SHORT)
                .show();
      }
    }

    // Created even when no account was supplied, so admin extras from the launch intent are always
    // passed on.
    PersistableBundle bundle = new PersistableBundle();
    LaunchIntentUtil.prepareDeviceAdminExtras(launchingIntent, bundle);
    intent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", bundle);
  }

  private void showNoProvisioningPossibleUI() {
    mNavigationNextButton.setVisibility(View.GONE);

    int messageId = R.string.provisioning_not_possible;
    // Device owners get their own message; everyone else gets the generic one.
    if (ProvisioningStateUtil.isDeviceOwner(getActivity())) {
      messageId = R.string.provisioning_not_possible_for_do;
    }

    TextView messageView = getView().findViewById(R.id.setup_management_message_id);
    messageView.setText(messageId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Activity activity = getActivity();

    switch (requestCode) {
      case REQUEST_PROVISION_MANAGED_PROFILE:
      case REQUEST_PROVISION_DEVICE_OWNER:
        // On success the hosting activity finishes with RESULT_OK; any other result shows a toast
        // and drops the collected values so Next starts over.
        if (resultCode == activity.RESULT_OK) {
          // Finish this activity with a successful result.
          activity.setResult(activity.RESULT_OK);
          activity.finish();
        } else {
          Toast.makeText(activity, R.string.provisioning_failed_or_cancelled,
                  Toast.LENGTH_SHORT).show();

          // Clear out user name, server url if provisioning unsuccessful.
          if (!mSynchronousAuthLaunch) {
            mAccountName = null;
          }
          mServerURL = null;
        }
        break;

      case REQUEST_ADD_ACCOUNT:
        if (resultCode == activity.RESULT_OK) {
          // Re-entering onNavigateNext moves straight on: to the lookup if no URL came back, or to
          // provisioning if both values are present.
          mAccountName = data.getStringExtra("account_name");
          mServerURL = data.getStringExtra("server_url");
          onNavigateNext(null);
        } else {
          if (!mSynchronousAuthLaunch) {
            mAccountName = null;
          }
          mServerURL = null;
        }
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void onNavigateBack(View view) {
    getActivity().onBackPressed();
  }

  private void onNavigateNext(View view) {
    // Checks run in order: the account first, then the server URL, then the provisioning launch;
    // each completed step re-enters this method.
    if (TextUtils.isEmpty(mAccountName)) {
      Intent intent = new Intent(getActivity(), AddAccountActivity.class);
      intent.putExtra("account_name", mAccountName);
      startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
    } else if (TextUtils.isEmpty(mServerURL)) {
      // Show the progress bar and disable the next button while the lookup runs.
      mLayout.setProgressBarShown(true);
      mNavigationNextButton.setEnabled(false);

      // Observed with the fragment as lifecycle owner, so the callback runs for each state change
      // while the fragment is active.
      final LiveData<WorkInfo> authorizationInfo = UserAuthorizationInfoResolver.getUserAuthorizationInfo(mAccountName);
      authorizationInfo.observe(this, workInfo -> {
        // The progress bar and the Next button are restored only in the succeeded, failed and
        // cancelled states; running or enqueued updates leave them as they are.
        if (workInfo.getState().isFinished()) {
          mLayout.setProgressBarShown(false);
          mNavigationNextButton.setEnabled(true);
        }

        Data outputData = workInfo.getOutputData();
        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
          final String mdmServerUrl = outputData.getString(UserAuthorizationInfoResolver.SERVER_URL);
          // A missing flag counts as not authorized.
          final boolean authorized = outputData.getBoolean(UserAuthorizationInfoResolver.AUTHORIZED, false);

          if (authorized) {
            // Set the server URL from the UserAuthorizationInfoResolver response.
            mServerURL = mdmServerUrl;
            // Move to the next screen of the set up flow.
            onNavigateNext(null);
          } else {
            // User is not authorized. Show a dialog with an OK button.
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enrollment_user_not_authorized_title)
                .setMessage(R.string.enrollment_user_not_authorized_message)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .show();
          }
        } else if (workInfo.getState() == WorkInfo.State.FAILED || workInfo.getState() == WorkInfo.State.CANCELLED) {
          // Show the title and message (if present) from the UserAuthorizationInfoResolver response.
          final String cause = outputData.getString(UserAuthorizationInfoResolver.CAUSE);

          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
              .setTitle(getString(R.string.enrollment_lookup_failed_title))
              .setIconAttribute(android.R.attr.alertDialogIcon)
              .setPositiveButton(android.R.string.ok, null)
              .setCancelable(false);

          // With a null or empty cause, the dialog shows only its title.
          if (!TextUtils.isEmpty(cause)) {
            alertDialogBuilder.setMessage(cause);
          }

          alertDialogBuilder.show();
        }
      });
    } else {
      // No checked option gives -1, which falls through to the unsupported-type dialog.
      int selectedId = mSetupOptions.getCheckedRadioButtonId();

      if (selectedId == R.id.setup_managed_profile) {
        // Registered before the first managed-profile launch only; later attempts reuse the
        // registration.
        if (!profileListenerRegistered) {
          ManagedProfileHelper.register(getActivity());
          profileListenerRegistered = true;
        }

        maybeLaunchProvisioning("android.app.action.PROVISION_MANAGED_PROFILE", REQUEST_PROVISION_MANAGED_PROFILE);
      } else if (selectedId == R.id.setup_device_owner) {
        // Reached when the option was checked without a Yes from the selection dialog. A Yes here
        // launches provisioning but leaves mDeviceOwnerModeAllowed unchanged, so the next Next
        // asks again.
        if (!mDeviceOwnerModeAllowed) {
          // Confirm whether the user really wants a fully managed device.
          new AlertDialog.Builder(getActivity())
                  .setTitle(R.string.setup_provision_device)
                  .setMessage(R.string.setup_provision_device_confirm_msg)
                  .setIconAttribute(android.R.attr.alertDialogIcon)
                  .setCancelable(false)
                  .setPositiveButton(android.R.string.yes, (d, p) -> {
                    maybeLaunchProvisioning("android.app.action.PROVISION_MANAGED_DEVICE", REQUEST_PROVISION_DEVICE_OWNER);
                  })
                  .setNegativeButton(android.R.string.no, null)
                  .show();
        } else {
          maybeLaunchProvisioning("android.app.action.PROVISION_MANAGED_DEVICE", REQUEST_PROVISION_DEVICE_OWNER);
        }
      } else {
          // Other provisioning types are not supported.
          new AlertDialog.Builder(getActivity())
                .setMessage(R.string.provisioning_unsupported_type)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.ok, null)
                .show();
      }
    }
  }

  /**
   * The dialog cannot be cancelled; the user must dismiss it with OK.
   */
  private void showMessage(String message) {
    new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .show();
  }
}
