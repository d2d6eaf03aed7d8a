/*
 * Checks the status screen PolicyManagementActivity shows to a device owner. The test stores a
 * server URL preference and sets a few device policies, builds the activity, then reads the server
 * card, provisioning type and restrictions list back from the fragment's view. Tapping a
 * restriction row shows that policy's description as a toast. Tapping the server card makes a poll
 * that the stub server records as an Idle message.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyManagementFragmentTest {

    private Application app;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = new MdmServer();
        Host.makeDeviceOwner();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The value shown in the row with this property name. */
    private static String shown(ListView list, String property) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (property.equals(((TextView) row.findViewById(android.R.id.text1)).getText())) {
                return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void statusShowsDevicePoliciesAndServerCardPollsServer() throws Exception {
        // apply() is enough here because the preference is written in memory before the activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("mdmServerUrl", server.url()).apply();
        Host.dpm().addUserRestriction(Host.admin(), UserManager.DISALLOW_ADD_USER);
        Host.dpm().setPasswordMinimumLength(Host.admin(), 6);
        // 330000 ms is expected below as "05 minutes 30 seconds", with zero-padded minutes.
        Host.dpm().setMaximumTimeToLock(Host.admin(), 330_000);

        View view = Robolectric.buildActivity(PolicyManagementActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentByTag(PolicyManagementFragment.TAG).getView();
        assertEquals(server.url(), ((TextView) view.findViewById(R.id.server_cardview_url)).getText().toString());
        assertEquals(app.getString(R.string.provisioning_device_owner),
                ((TextView) view.findViewById(R.id.provisioning_type)).getText().toString());
        ListView list = view.findViewById(R.id.restrictions_list);
        assertEquals("Disabled", shown(list, "Add User"));
        assertEquals("Enabled", shown(list, "Remove User"));
        assertEquals("6", shown(list, "Password Minimum Length"));
        assertEquals("05 minutes 30 seconds", shown(list, "Inactivity period before the device locks"));

        // Position 1 is the Add User row, as the toast text shows; the view argument may be null
        // because only position and id are used.
        list.performItemClick(null, 1, 1);
        assertEquals("Specifies if a user is allowed to add new users and profiles",
                ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.server_cardview).performClick();
        // Tapping the card is what causes the poll, and exactly one Idle message is expected from
        // it.
        Host.waitUntil(() -> server.messages("Idle").size() == 1);
    }
}
