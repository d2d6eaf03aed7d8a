package com.ralvebex.android.policycontroller;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

/**
 * The activity at the root of the policy management stack. It dispatches control to either the
 * {@link PolicyManagementFragment} or the {@link SetupManagementFragment}.
 */
public class PolicyManagementActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After recreation, the fragment manager restores the fragment already added, so adding
        // again would create a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment;
            String tag;
            // The fragment is chosen from the provisioning state at first creation only.
            if (ProvisioningStateUtil.isManagedByDPC(this)) {
                fragment = new PolicyManagementFragment();
                tag = PolicyManagementFragment.TAG;
            } else {
                fragment = new SetupManagementFragment();
                tag = SetupManagementFragment.class.getSimpleName();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag)
                    .commit();
        }
    }
}
