/*
 * Runs UserAuthorizationInfoResolver against a local HTTPS MDM server that is reached through a
 * local DNS responder, and checks the WorkInfo that its LiveData reports once the work has
 * finished. Before each test, Host is started, pointed at the responder, and one CNAME is mapped
 * to the server. Both are closed after each test.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LiveData;
import androidx.work.WorkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubs.DnsResponder;
import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class UserAuthorizationInfoResolverTest {

    private MdmServer server;
    private DnsResponder dns;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new MdmServer();
        dns = new DnsResponder();
        Host.useDns(dns);
        // The account's domain is looked up under a derived name (example.com becomes example-com
        // here), and the CNAME target carries the server's host and port; the first test expects
        // url to match server.url().
        dns.cname("example-com.afwdsi.ralvebex.com", server.hostAndPort());
    }

    @After
    public void tearDown() {
        server.close();
        dns.close();
    }

    /**
     * Waits for any finished state (SUCCEEDED, FAILED or CANCELLED). The observer is never
     * removed, so each call leaves one attached for the rest of the test.
     */
    private WorkInfo resolve(String account) throws Exception {
        LiveData<WorkInfo> live = UserAuthorizationInfoResolver.getUserAuthorizationInfo(account);
        AtomicReference<WorkInfo> last = new AtomicReference<>();
        live.observeForever(last::set);
        Host.waitUntil(() -> last.get() != null && last.get().getState().isFinished());
        return last.get();
    }

    @Test
    public void allowedAccountIsAuthorizedAtTheServerItsDomainNames() throws Exception {
        // Allowing the account must come before resolving, because the server answers Authorize
        // from the accounts allowed at that moment.
        server.allow("user@example.com");
        WorkInfo info = resolve("user@example.com");
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals(server.url(), info.getOutputData().getString("url"));
        assertTrue(info.getOutputData().getBoolean("authorized", false));
    }

    @Test
    public void accountTheServerDoesNotAllowIsNotAuthorized() throws Exception {
        // No account is allowed here, so the server answers false; a refusal still ends SUCCEEDED,
        // and only authorized differs.
        WorkInfo info = resolve("other@example.com");
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertFalse(info.getOutputData().getBoolean("authorized", true));
    }

    @Test
    public void lookupFailsForBadAddressUnknownDomainAndServerError() throws Exception {
        assertEquals(WorkInfo.State.FAILED, resolve("not-an-address").getState());

        WorkInfo unknown = resolve("user@unknown.org");
        assertEquals(WorkInfo.State.FAILED, unknown.getState());
        assertEquals("No management server was found for this account.",
                unknown.getOutputData().getString("cause"));
        // Neither the malformed address nor the unknown domain reached the server: unknown.org has
        // no CNAME, so its lookup gets NXDOMAIN before any request is sent.
        assertTrue(server.messages().isEmpty());

        // This refusal goes last because it applies to every later message and would fail the
        // earlier lookups too.
        server.refuseWith(503);
        WorkInfo info = resolve("user@example.com");
        assertEquals(WorkInfo.State.FAILED, info.getState());
        assertEquals("Service Unavailable", info.getOutputData().getString("cause"));
    }
}
