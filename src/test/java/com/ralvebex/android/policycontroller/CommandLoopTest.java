/*
 * Tests the command loop between NetworkManager and a local MdmServer, for a device that Host has
 * already registered. A poll sends an Idle message, the server answers with a queued command, and
 * the app runs it and posts its result. The tests check this through the device lock, SecurityInfo
 * data and the UDID. Other tests make the server unreachable or the device offline to check
 * retrying, and start polls from a connectivity broadcast, from CommandWorker and from a push
 * message. The last test checks that a new push token is stored, announced locally and sent to the
 * server.
 */
package com.ralvebex.android.policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.service.FirebaseMessagingService;
import com.ralvebex.android.policycontroller.util.NetworkManager;
import com.ralvebex.android.policycontroller.worker.CommandWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class CommandLoopTest {

    static final String UDID = "1234"; // the check-in id 4660 in hex
    private Application app;
    private SharedPreferences prefs;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = new MdmServer();
        prefs = Host.registeredDevice(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    static JSONObject command(String type, String uuid, String payload) throws Exception {
        // putOpt leaves Payload out entirely when none is given, rather than writing a JSON null.
        return new JSONObject().put("RequestType", type).put("CommandUUID", uuid)
                .putOpt("Payload", payload == null ? null : new JSONObject(payload));
    }

    private boolean locked() {
        // DeviceLock is checked by its effect: afterwards the keyguard reports itself locked.
        return app.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Test
    public void pollRunsQueuedCommandsAndReportsEachResultUntilTheQueueIsEmpty() throws Exception {
        server.queue(command("DeviceLock", "lock", null));
        server.queue(command("SecurityInfo", "info", null));
        // A single request starts the loop, and both queued results arrive without a second call.
        NetworkManager.get(app).request(app, Payloads.forCommand(app), null);
        Host.waitUntil(() -> server.result("lock") != null && server.result("info") != null);
        assertTrue(locked());
        JSONObject result = server.result("lock");
        assertEquals(UDID, result.getString("UDID"));
        assertEquals("Acknowledged", result.getString("Status"));
        assertTrue(server.result("info").getJSONObject("Payload").has("PasswordPresent"));
        // The first Idle message identifies the device by the same UDID that the command results
        // carry.
        assertEquals(UDID, server.messages("Idle").get(0).getString("UDID"));
    }

    /** Points the app at an address where the server is not up yet; returns its port. */
    private int serverDown() throws Exception {
        // Binding port 0 picks a free port. Closing it at once leaves nothing listening there, so
        // connections are refused until serverUp binds the port again.
        ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        // commit writes synchronously, unlike apply, so the next request already uses the
        // unreachable URL.
        prefs.edit().putString("mdmServerUrl", "https://127.0.0.1:" + port + "/mdmservice/").commit();
        return port;
    }

    /** The server comes up at that address. */
    private ServerSocket serverUp(int port) throws Exception {
        // The server's real port, taken from its host:port string.
        int back = Integer.parseInt(server.hostAndPort().split(":")[1]);
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    // Each accepted connection gets its own connection to the server and two pipe
                    // threads, one per direction. Closing front makes accept throw, which ends
                    // this loop.
                    Socket in = front.accept(), out = new Socket("127.0.0.1", back);
                    pipe(in, out);
                    pipe(out, in);
                }
            } catch (Exception closed) {
            }
        }).start();
        return front;
    }

    @Test
    public void pollThatCannotConnectIsRetriedUntilTheServerIsUp() throws Exception {
        int port = serverDown();
        server.queue(command("DeviceLock", "lock", null));
        NetworkManager.get(app).request(app, Payloads.forCommand(app), null);
        // This NetworkManager log line is the signal that the failed poll was scheduled for a
        // later retry.
        Host.waitUntil(() -> ShadowLog.getLogsForTag("NetworkManager").stream()
                .anyMatch(log -> log.msg.contains("Rescheduling retry")));
        // Nothing reached the server while its port was closed.
        assertTrue(server.messages().isEmpty());
        // try-with-resources closes the forwarding port once the result is in, which ends the
        // accept thread.
        try (ServerSocket front = serverUp(port)) {
            Host.waitUntil(() -> server.result("lock") != null);
        }
        assertTrue(locked());
    }

    @Test
    public void pollThatFailedOfflineIsResentWhenConnectivityReturns() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device appear offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        int port = serverDown();
        NetworkManager.get(app).request(app, Payloads.forCommand(app), null);
        // A static field read by reflection; once it holds an entry, the offline poll has been set
        // aside for later.
        Queue<?> waiting = ReflectionHelpers.getStaticField(NetworkManager.class, "mRetryQueue");
        Host.waitUntil(() -> !waiting.isEmpty());
        // Connectivity is restored before the broadcast, so the receiver sees a network.
        shadowOf(cm).setActiveNetworkInfo(online);
        try (ServerSocket front = serverUp(port)) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The receiver's own poll and the one that failed.
            Host.waitUntil(() -> server.messages("Idle").size() == 2);
        }
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                // Copies until the source reaches end of stream, then half-closes the target, so
                // the far side sees the end while the other direction keeps flowing. Any socket
                // error just ends the thread.
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (Exception closed) {
            }
        }).start();
    }

    @Test
    public void connectivityChangePollsOnlyARegisteredDevice() throws Exception {
        NetworkManager.get(app);
        prefs.edit().putBoolean("deviceRegistered", false).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(() -> true);
        prefs.edit().putBoolean("deviceRegistered", true).commit();
        server.queue(command("DeviceLock", "lock", null));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(() -> server.result("lock") != null);
        // The pause gives any extra poll time to reach the server. Exactly two Idle messages then
        // also shows that the broadcast sent while unregistered polled nothing.
        Thread.sleep(300);
        assertEquals(2, server.messages("Idle").size()); // the poll and the one after the command
        assertTrue(locked());
    }

    @Test
    public void commandWorkerPollsARegisteredDeviceAndRunsTheCommand() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        prefs.edit().putBoolean("deviceRegistered", false).commit();
        OneTimeWorkRequest unregistered = OneTimeWorkRequest.from(CommandWorker.class);
        work.enqueue(unregistered);
        Host.waitUntil(() -> state(unregistered).isFinished());
        // With deviceRegistered false, the worker ends in FAILED and sends nothing.
        assertEquals(WorkInfo.State.FAILED, state(unregistered));
        assertTrue(server.messages().isEmpty());

        prefs.edit().putBoolean("deviceRegistered", true).commit();
        server.queue(command("DeviceLock", "lock", null));
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CommandWorker.class);
        work.enqueue(request);
        Host.waitUntil(() -> server.result("lock") != null);
        assertEquals(WorkInfo.State.SUCCEEDED, state(request));
        assertTrue(locked());
    }

    /**
     * Wraps the checked exceptions of Future.get in an AssertionError, so the helper can be used
     * inside waitUntil lambdas.
     */
    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pushMessagePollsTheServer() throws Exception {
        server.queue(command("DeviceLock", "lock", null));
        // Play services delivers the push to the receiver the manifest names; the receiver binds
        // to the messaging service that the manifest resolves, which the host creates and binds.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).putExtra("from", "42");
        // Checks that the manifest routes the push intent to the Firebase receiver, since the test
        // delivers the push through it rather than calling the service directly.
        assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", app.getPackageManager()
                .queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ServiceInfo resolved = app.getPackageManager().resolveService(event, 0).serviceInfo;
        assertEquals(FirebaseMessagingService.class.getName(), resolved.name);
        // Makes binds for the messaging-event intent return the binder of a real, created
        // FirebaseMessagingService, so the receiver's delivery reaches this app's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event,
                new ComponentName(app, resolved.name), Robolectric.buildService(
                        FirebaseMessagingService.class, event).create().get().onBind(event));
        app.sendBroadcast(push);
        Host.waitUntil(() -> server.result("lock") != null);
        assertTrue(locked());
    }

    @Test
    public void newPushTokenIsStoredAnnouncedAndSentToTheServer() throws Exception {
        AtomicInteger announced = new AtomicInteger();
        // Counts local announcements of the token-registration action; exactly one is expected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter("emm.token.registration"));
        // handleIntent is given the same NEW_TOKEN intent form that Firebase delivers, carrying
        // token tok-1.
        Robolectric.buildService(FirebaseMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
        assertEquals("tok-1", prefs.getString("pushToken", null));
        Host.waitUntil(() -> announced.get() == 1 && !server.messages("TokenUpdate").isEmpty());
        List<JSONObject> updates = server.messages("TokenUpdate");
        assertEquals("tok-1", updates.get(0).getString("Token"));
        assertEquals(UDID, updates.get(0).getString("UDID"));
        // The update also carries DeviceOwner as true for this setup.
        assertTrue(updates.get(0).getBoolean("DeviceOwner"));
    }
}
