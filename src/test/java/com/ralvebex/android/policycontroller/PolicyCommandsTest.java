/*
 * Drives policy commands end to end through a stub MDM server. Each test queues a command JSON,
 * triggers one poll through NetworkManager with the command payload, and waits until the server
 * records that command's result. It then checks the reported Status and reads the resulting policy
 * back through Host.dpm() and the system services. setUp registers the device with a fresh server
 * and installs a fake package for the per-package commands, and tearDown closes the server. The
 * profile tests cover how several installed profiles combine restrictions and password rules, and
 * how removing one reverts or keeps them.
 */
package com.ralvebex.android.policycontroller;

import static android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyCommandsTest {

    private static final String PKG = "com.example.mail";
    private Application app;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = new MdmServer();
        Host.registeredDevice(server);
        // Robolectric's package manager starts with no such package, so a minimal PackageInfo is
        // installed to give the per-package commands a target.
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Queues the command at the server, polls, and returns the result the server records. */
    static JSONObject run(Application app, MdmServer server, String type, String payload)
            throws Exception {
        // A fresh UUID keys each result, so a test that repeats a command type never reads an
        // earlier command's result.
        String uuid = UUID.randomUUID().toString();
        server.queue(CommandLoopTest.command(type, uuid, payload));
        // This poll delivers the queued command, and the result reaches the server asynchronously,
        // which is why the next line waits for it.
        NetworkManager.get(app).request(app, Payloads.forCommand(app), null);
        Host.waitUntil(() -> server.result(uuid) != null);
        return server.result(uuid);
    }

    private String status(String type, String payload) throws Exception {
        return run(app, server, type, payload).getString("Status");
    }

    @Test
    public void allowPackageUninstallBlocksAndUnblocksUninstall() throws Exception {
        // Disabling, then enabling, then omitting enable: the last case shows that a missing
        // boolean is reported as Error rather than given a default.
        assertEquals("Acknowledged", status("AllowPackageUninstall",
                "{'package':'" + PKG + "','enable':false}"));
        assertTrue(Host.dpm().isUninstallBlocked(Host.admin(), PKG));
        status("AllowPackageUninstall", "{'package':'" + PKG + "','enable':true}");
        assertFalse(Host.dpm().isUninstallBlocked(Host.admin(), PKG));
        assertEquals("Error", status("AllowPackageUninstall", "{'package':'" + PKG + "'}"));
    }

    @Test
    public void applicationVisibilityHidesAndShowsThePackage() throws Exception {
        assertEquals("Acknowledged", status("ApplicationVisibility",
                "{'package':'" + PKG + "','visible':false}"));
        assertTrue(Host.dpm().isApplicationHidden(Host.admin(), PKG));
        status("ApplicationVisibility", "{'package':'" + PKG + "','visible':true}");
        assertFalse(Host.dpm().isApplicationHidden(Host.admin(), PKG));
        // Showing the Play Store again also checks Play services, which are not usable here.
        assertEquals("Acknowledged", status("ApplicationVisibility",
                "{'package':'com.android.vending','visible':true}"));
    }

    @Test
    public void applicationRestrictionsGiveThePackageItsBundle() throws Exception {
        // Each restrictionType becomes a Bundle type, as the reads below show: bool to boolean,
        // choice and string to String, integer to int, and multiselect to String[]. bundle becomes
        // a nested Bundle built from nestedRestriction, and bundleArray becomes a Bundle[] with
        // one Bundle per element's nestedRestriction list.
        assertEquals("Acknowledged", status("ApplicationRestrictions", "{'package':'" + PKG
                + "','UUID':'p1','restrictions':["
                + "{'key':'sync','restrictionType':'bool','value':true},"
                + "{'key':'host','restrictionType':'choice','value':'mx'},"
                + "{'key':'days','restrictionType':'integer','value':7},"
                + "{'key':'tags','restrictionType':'multiselect','value':['a','b']},"
                + "{'key':'acct','restrictionType':'bundle','nestedRestriction':["
                + "  {'key':'user','restrictionType':'string','value':'ann'}]},"
                + "{'key':'srv','restrictionType':'bundleArray','nestedRestriction':["
                + "  {'nestedRestriction':[{'key':'port','restrictionType':'integer','value':25}]},"
                + "  {'nestedRestriction':[{'key':'port','restrictionType':'integer','value':587}]}]}]}"));
        Bundle b = Host.dpm().getApplicationRestrictions(Host.admin(), PKG);
        assertTrue(b.getBoolean("sync"));
        assertEquals("mx", b.getString("host"));
        assertEquals(7, b.getInt("days"));
        assertArrayEquals(new String[]{"a", "b"}, b.getStringArray("tags"));
        assertEquals("ann", b.getBundle("acct").getString("user"));
        Bundle[] servers = (Bundle[]) b.getParcelableArray("srv");
        // Port 587 at index 1 shows that the array keeps the JSON order of its elements.
        assertEquals(587, servers[1].getInt("port"));

        // An unknown type anywhere leaves the package's bundle as it was, and is reported.
        assertEquals("Error", status("ApplicationRestrictions",
                "{'package':'" + PKG + "','restrictions':["
                + "{'key':'sync','restrictionType':'bool','value':false},"
                + "{'key':'x','restrictionType':'float','value':1}]}"));
        // sync is still true from the first command, even though the failing payload set it to
        // false before the bad entry, so a failing payload is not applied partly.
        assertTrue(Host.dpm().getApplicationRestrictions(Host.admin(), PKG).getBoolean("sync"));
    }

    @Test
    public void permissionGrantStateSetsEachListedPermission() throws Exception {
        // grantState "denied" maps to PERMISSION_GRANT_STATE_DENIED, and the next payload, which
        // has no permissions array, is an Error.
        assertEquals("Acknowledged", status("PermissionGrantState", "{'package':'" + PKG
                + "','permissions':[{'permission':'" + Manifest.permission.CAMERA
                + "','grantState':'denied'}]}"));
        assertEquals(PERMISSION_GRANT_STATE_DENIED, Host.dpm().getPermissionGrantState(
                Host.admin(), PKG, Manifest.permission.CAMERA));
        assertEquals("Error", status("PermissionGrantState", "{'package':'" + PKG + "'}"));
    }

    private boolean disallowed(String restriction) {
        return app.getSystemService(UserManager.class).hasUserRestriction(restriction);
    }

    private boolean hasWifi(String ssid) {
        // Configured networks store the SSID wrapped in double quotes, so the lookup adds the
        // quotes before comparing.
        return app.getSystemService(WifiManager.class).getConfiguredNetworks().stream()
                .anyMatch(c -> ('"' + ssid + '"').equals(c.SSID));
    }

    private JSONArray profiles() throws Exception {
        // ProfileList's result carries the installed profiles as an array under
        // Payload.ProfileList.
        return run(app, server, "ProfileList", "{}").getJSONObject("Payload")
                .getJSONArray("ProfileList");
    }

    @Test
    public void installedProfileIsAppliedListedAndRevertedOnRemoval() throws Exception {
        // The returned list fills with the aliases of the key pairs installed during the command,
        // and the assertion after the command reads it.
        List<String> installedKeyPairs = Host.policyService(false, false);
        // A single profile exercises every area: restrictions, password, Wi-Fi, permission policy
        // 2 (shown below as auto-deny) and three credentials. The third credential's password does
        // not open its keystore.
        assertEquals("Acknowledged", status("InstallProfile",
                "{'Configuration':{'PayloadUUID':'A','PayloadDisplayName':'Office'},"
                + "'Restrictions':{'ConfigWiFi':false,'Camera':false,'InstallApps':true},"
                + "'Password':{'Quality':'alphanumeric','MinLength':8},"
                + "'WiFi':[{'SSID':'Office','Password':'secret','SecurityType':'WPA2','Hidden':false}],"
                + "'PermissionPolicy':{'PermissionPolicy':2},'Credentials':["
                + "{'Certificate':'" + pkcs12("mail", "secret") + "','Password':'secret'},"
                + "{'Certificate':'" + pkcs12("vpn", "secret") + "','Password':'secret'},"
                + "{'Certificate':'" + pkcs12("bad", "secret") + "','Password':'wrong'}]}"));
        // Only the two credentials whose password opens the PKCS#12 are installed. The
        // wrong-password one is left out, yet the command still reports Acknowledged.
        assertEquals(Arrays.asList("mail", "vpn"), installedKeyPairs);
        DevicePolicyManager dpm = Host.dpm();
        // In Restrictions, false means disallowed: ConfigWiFi false sets DISALLOW_CONFIG_WIFI,
        // Camera false disables the camera, and InstallApps true leaves installing allowed.
        assertTrue(disallowed(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(disallowed(UserManager.DISALLOW_INSTALL_APPS));
        assertTrue(dpm.getCameraDisabled(Host.admin()));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC,
                dpm.getPasswordQuality(Host.admin()));
        assertEquals(8, dpm.getPasswordMinimumLength(Host.admin()));
        assertTrue(hasWifi("Office"));
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY,
                dpm.getPermissionPolicy(Host.admin()));
        assertEquals("Office", profiles().getJSONObject(0).getString("PayloadDisplayName"));
        // Removing an identifier that no installed profile has leaves profile A's Wi-Fi network in
        // place.
        status("RemoveProfile", "{'Identifier':'Z'}");
        assertTrue(hasWifi("Office"));

        // Removing A reverts each of its settings: restrictions are lifted, the camera is enabled,
        // quality is unspecified, the Wi-Fi network is gone, the permission policy is 0 and the
        // profile list is empty.
        assertEquals("Acknowledged", status("RemoveProfile", "{'Identifier':'A'}"));
        assertFalse(disallowed(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(dpm.getCameraDisabled(Host.admin()));
        assertTrue(disallowed(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
                dpm.getPasswordQuality(Host.admin()));
        assertFalse(hasWifi("Office"));
        assertEquals(0, dpm.getPermissionPolicy(Host.admin()));
        assertEquals(0, profiles().length());
    }

    /** A PKCS#12 in base64 holding one key pair under this alias, made with the JDK's keytool. */
    private static String pkcs12(String alias, String password) throws Exception {
        // A fresh temp directory per call keeps the alias-named file from colliding with an
        // earlier one. The same password is used for store and key, so the profile's single
        // Password opens both.
        File file = new File(Files.createTempDirectory("credentials").toFile(), alias + ".p12");
        MdmServer.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", alias, "-keyalg", "EC", "-dname", "CN=" + alias, "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", password, "-keypass", password);
        // The profile carries the keystore as base64 text inside the JSON.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void restrictionStaysWhileAnotherInstalledProfileDisallowsIt() throws Exception {
        // A restriction is lifted only when no installed profile still disallows it. B allowing
        // ConfigWiFi and Camera does not override A, and removing B keeps A's restrictions until A
        // itself is removed.
        status("InstallProfile", "{'Configuration':{'PayloadUUID':'A'},"
                + "'Restrictions':{'ConfigWiFi':false,'Camera':false}}");
        status("InstallProfile", "{'Configuration':{'PayloadUUID':'B'},"
                + "'Restrictions':{'ConfigWiFi':true,'Camera':true}}");
        assertTrue(disallowed(UserManager.DISALLOW_CONFIG_WIFI));
        assertTrue(Host.dpm().getCameraDisabled(Host.admin()));
        status("RemoveProfile", "{'Identifier':'B'}");
        assertTrue(disallowed(UserManager.DISALLOW_CONFIG_WIFI));
        assertTrue(Host.dpm().getCameraDisabled(Host.admin()));
        status("RemoveProfile", "{'Identifier':'A'}");
        assertFalse(disallowed(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(Host.dpm().getCameraDisabled(Host.admin()));
        // A profile without Configuration.PayloadUUID is an Error, and none of its restrictions
        // take effect.
        assertEquals("Error", status("InstallProfile", "{'Restrictions':{'Camera':false}}"));
        assertFalse(Host.dpm().getCameraDisabled(Host.admin()));

        // The platform refuses a restriction of an admin no longer active: reported, not recorded.
        new ArrayList<>(Host.dpm().getActiveAdmins()).forEach(Host.dpm()::removeActiveAdmin);
        assertEquals("Error", status("InstallProfile", "{'Configuration':{'PayloadUUID':'C'},"
                + "'Restrictions':{'ConfigWiFi':false}}"));
        // The refused profile C is not listed, so the list stays empty after A and B were removed.
        assertEquals(0, profiles().length());
    }

    @Test
    public void passwordPolicyKeepsTheStricterValuesOfInstalledProfiles() throws Exception {
        // Profiles combine field by field. Quality takes the stronger value (alphanumeric from B
        // over numeric from A). Counts take the larger value: MinLength max(8,4)=8 and
        // HistoryLength max(3,1)=3. Symbols is 2 from C, although C sets no quality.
        status("InstallProfile", "{'Configuration':{'PayloadUUID':'C'},"
                + "'Password':{'PayloadUUID':'pc','Symbol':2}}"); // no Quality
        status("InstallProfile", "{'Configuration':{'PayloadUUID':'A'},"
                + "'Password':{'PayloadUUID':'pa','Quality':'numeric','MinLength':8,"
                + "'MaxFailedAttempt':5,'ExpirationTimeout':2592000000,'HistoryLength':3}}");
        status("InstallProfile", "{'Configuration':{'PayloadUUID':'B'},"
                + "'Password':{'PayloadUUID':'pb','Quality':'alphanumeric','MinLength':4,"
                + "'HistoryLength':1}}");
        DevicePolicyManager dpm = Host.dpm();
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC,
                dpm.getPasswordQuality(Host.admin()));
        assertEquals(8, dpm.getPasswordMinimumLength(Host.admin()));
        // A limit that one profile leaves unset (0) does not lift another profile's limit.
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(Host.admin()));
        assertEquals(2592000000L, dpm.getPasswordExpirationTimeout(Host.admin()));
        assertEquals(3, dpm.getPasswordHistoryLength(Host.admin()));
        assertEquals(2, dpm.getPasswordMinimumSymbols(Host.admin()));
        // With B gone, quality falls back to A's numeric, while MinLength stays 8 because A
        // already required 8.
        status("RemoveProfile", "{'Identifier':'B'}");
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                dpm.getPasswordQuality(Host.admin()));
        assertEquals(8, dpm.getPasswordMinimumLength(Host.admin()));
    }
}
