/*
 * Builds the end-user status screen: onCreateView inflates the layout, wires the server card to
 * send a command payload through NetworkManager, shows the stored server URL and whether the app
 * runs as profile owner or device owner, and fills a two-line list. getRestrictionsListAdapter
 * turns each supported restriction, plus a fixed set of password and lock-timeout facts, into
 * property/value rows. onResume rebuilds that adapter so values changed while the screen was
 * hidden show up. supportedRestrictions must be loaded before the first adapter is built, and the
 * click handler relies on restriction rows coming first in the list.
 */
package com.ralvebex.android.policycontroller;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.restriction.AbstractRestriction;
import com.ralvebex.android.policycontroller.restriction.Password;
import com.ralvebex.android.policycontroller.restriction.TimeToLock;
import com.ralvebex.android.policycontroller.util.NetworkManager;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This fragment shows the end user information about the policies that are in place on the
 * device (restrictions, passcode requirements, auto lock).
 * Tapping the server card sends a request to the server.
 */
public class PolicyManagementFragment extends Fragment {

    public static final String TAG = "PolicyManagementFragment";

    /**
     * Map keys shared by asMap and the SimpleAdapter; the adapter binds the first to text1 and the
     * second to text2, so renaming one side alone leaves that column blank.
     */
    private static final String DEVICE_PROPERTY = "Property";
    private static final String DEVICE_PROPERTY_VALUE = "Value";

    private ListView restrictionsList;

    /**
     * Filled in onCreateView before any adapter is built; its order decides both the row order and
     * which restriction a tapped position maps to.
     */
    private List<? extends AbstractRestriction> supportedRestrictions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main, container, false);

        final CardView mdmUrlItem = view.findViewById(R.id.server_cardview);
        mdmUrlItem.setOnClickListener(v -> {
            NetworkManager.get(getActivity()).request(getActivity(),
                    Payloads.forCommand(getActivity()), null);
        });
        final TextView mdmUrl = view.findViewById(R.id.server_cardview_url);
        // Shows the URL saved under the "mdmServerUrl" preference, or the unknown-URL string when
        // nothing has been stored yet.
        mdmUrl.setText(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("mdmServerUrl", getString(R.string.mdm_server_url_unknown)));
        final TextView provisioningType = view.findViewById(R.id.provisioning_type);
        provisioningType.setText(ProvisioningStateUtil.isProfileOwner(inflater.getContext()) ?
                getString(R.string.provisioning_managed_profile) :
                getString(R.string.provisioning_device_owner));

        // Must come before setAdapter below, because getRestrictionsListAdapter iterates this
        // list.
        supportedRestrictions = AbstractRestriction.getRestrictions();

        restrictionsList = view.findViewById(R.id.restrictions_list);
        restrictionsList.setAdapter(getRestrictionsListAdapter(getActivity()));
        restrictionsList.setOnItemClickListener((parent, view1, position, id) -> {
            // Restriction rows come first and the fixed password and lock rows are appended after
            // them, so positions at or past the restriction count get no toast.
            if (position < supportedRestrictions.size()) {
                final AbstractRestriction restriction = supportedRestrictions.get(position);
                Toast.makeText(getActivity(), restriction.getDescription(),
                        Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the policies again on resume.
        restrictionsList.setAdapter(getRestrictionsListAdapter(getActivity()));
    }

    /**
     * Builds one row per restriction, then seven fixed rows in a set order: passcode present,
     * quality, minimum length, failed attempts before wipe, expiration timeout, whether the active
     * password satisfies policy, and the inactivity lock time.
     */
    private ListAdapter getRestrictionsListAdapter(Context context) {
        final int[] layoutTableItems = {android.R.id.text1, android.R.id.text2};

        final List<Map<String, String>> rows = new ArrayList<>(supportedRestrictions.size());
        for (final AbstractRestriction restriction : supportedRestrictions) {
            // The raw restriction name is split into words for display; see splitCamelCase.
            final String humanReadableName = splitCamelCase(restriction.getName());
            final String restrictionStatus = restriction.isAllowed(context) ? "Enabled" : "Disabled";
            rows.add(asMap(humanReadableName, restrictionStatus));
        }

        final boolean passwordPresent = ((KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
        rows.add(asMap("Passcode Present", passwordPresent ? "Yes" : "No"));

        final int passwordQuality = Password.getPasswordQuality(context);
        // The int overload turns the numeric quality read just above into the text shown in the
        // row.
        rows.add(asMap("Password Quality",
                Password.getPasswordQuality(passwordQuality)));

        final int minimumLength = Password.getMinimumLength(context);
        rows.add(asMap("Password Minimum Length", String.valueOf(minimumLength)));

        final int maxFailedForWipe = Password.getMaximumFailedPasswordsForWipe(context);
        rows.add(asMap("Maximum Failed Passwords For Wipe", String.valueOf(maxFailedForWipe)));

        // toSeconds truncates, so 90500 ms is shown as 90 seconds.
        final long timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(
                Password.getPasswordExpirationTimeout(context));
        rows.add(asMap("Password Expiration Timeout", String.valueOf(timeoutSeconds) + " seconds"));

        final String meetsRequirements =
                Password.isActivePasswordSufficient(context) ? "Yes" : "No";
        rows.add(asMap("Password Satisfies Policies", meetsRequirements));

        // Truncated to whole seconds, so any value below 1000 ms becomes 0 and is reported as "Not
        // set" below.
        long secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(TimeToLock.getTimeToLock(context));

        // Worked example: 330 s gives 330 / 60 = 5 minutes and 330 % 60 = 30 seconds, shown as
        // "05 minutes 30 seconds"; an hour shows as 60 minutes.
        int minutes = (int) (secondsRemaining / 60);
        int seconds = (int) (secondsRemaining % 60);

        rows.add(asMap("Inactivity period before the device locks",
                secondsRemaining == 0 ? "Not set" :
                        String.format(Locale.ENGLISH, "%02d minutes %02d seconds", minutes, seconds)));

        return new SimpleAdapter(context, rows, R.layout.simple_list_item_2,
                new String[] {DEVICE_PROPERTY, DEVICE_PROPERTY_VALUE}, layoutTableItems);
    }

    /**
     * Each row is a fresh map holding exactly the two keys the adapter reads.
     */
    private Map<String, String> asMap(String property, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(DEVICE_PROPERTY, property);
        map.put(DEVICE_PROPERTY_VALUE, value);
        return map;
    }

    /**
     * Inserts a space at three kinds of boundary: before an uppercase letter that starts a
     * capitalised word after another uppercase letter, before any uppercase letter that follows a
     * non-uppercase character, and between a letter and a non-letter. For example,
     * "allowUSBDebugging2" becomes "allow USB Debugging 2". No leading space is added, because the
     * lookbehinds cannot match at the start of the string.
     */
    private String splitCamelCase(String string) {
        return string.replaceAll(
                String.format("%s|%s|%s",
                        "(?<=[A-Z])(?=[A-Z][a-z])",
                        "(?<=[^A-Z])(?=[A-Z])",
                        "(?<=[A-Za-z])(?=[^A-Za-z])"
                ),
                " ");
    }
}
