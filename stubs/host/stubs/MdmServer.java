/*
 * Stand-in for the organization's MDM server, which commands devices and is not rebuilt here: an
 * HTTPS server on 127.0.0.1 (a self-signed certificate made with the JDK's keytool) that takes
 * the app's JSON messages by PUT on /mdmservice/. It answers Authorize from the accounts it was
 * told to allow, registers the UDID of an Authenticate, records TokenUpdate, CheckOut and
 * Compliance messages and each command result by CommandUUID, and answers idle polls and results
 * with the next command queued on it, or with an empty body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MdmServer implements AutoCloseable {

    private static final String PASSWORD = "changeit";
    private static final File DIR = new File("target/mdm-server");
    private static final File KEY_STORE = new File(DIR, "server.p12");
    /** The client's trust store, holding the server's certificate. */
    public static final File TRUST_STORE = new File(DIR, "trust.p12");

    private final HttpsServer mServer;
    private final Set<String> mAllowed = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> mRegistered = Collections.synchronizedSet(new HashSet<>());
    private final Queue<JSONObject> mCommands = new ConcurrentLinkedQueue<>();
    private final List<JSONObject> mMessages = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> mResults =
            Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile int mRefuseWith;

    public MdmServer() throws Exception {
        makeCertificate();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/mdmservice/", this::handle);
        mServer.start();
    }

    /**
     * Makes the key pair and the client's trust store once, and points the JVM's default trust
     * store at it (the device's trusted CAs are the host's part).
     */
    public static synchronized void makeCertificate() throws Exception {
        if (!TRUST_STORE.exists()) {
            DIR.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            File cert = new File(DIR, "server.cer");
            run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            run(keytool, "-exportcert", "-alias", "server", "-keystore", KEY_STORE.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", TRUST_STORE.getPath(),
                    "-storepass", PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** The host and port, as a CNAME target that the app turns into this server's URL. */
    public String hostAndPort() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String url() {
        return "https://" + hostAndPort() + "/mdmservice/";
    }

    public void allow(String account) {
        mAllowed.add(account);
    }

    /** Answers every later message with this HTTP status and an empty body; 0 stops it. */
    public void refuseWith(int status) {
        mRefuseWith = status;
    }

    public void queue(JSONObject command) {
        mCommands.add(command);
    }

    public boolean isRegistered(String udid) {
        return mRegistered.contains(udid);
    }

    /** Every message received, in order. */
    public List<JSONObject> messages() {
        synchronized (mMessages) {
            return new ArrayList<>(mMessages);
        }
    }

    /** The messages of one MessageType, or with one Status for polls and results. */
    public List<JSONObject> messages(String typeOrStatus) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (typeOrStatus.equals(message.optString("MessageType", message.optString("Status")))) {
                found.add(message);
            }
        }
        return found;
    }

    public JSONObject result(String commandUUID) {
        return mResults.get(commandUUID);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"PUT".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "");
                return;
            }
            JSONObject message =
                    new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            mMessages.add(message);
            if (mRefuseWith != 0) {
                respond(exchange, mRefuseWith, "");
                return;
            }
            String type = message.optString("MessageType");
            if ("Authorize".equals(type)) {
                JSONObject answer = new JSONObject();
                answer.put("Authorize", mAllowed.contains(message.optString("User")));
                respond(exchange, 200, answer.toString());
            } else if ("Authenticate".equals(type)) {
                mRegistered.add(message.optString("UDID"));
                respond(exchange, 200, "");
            } else if (!type.isEmpty()) {
                respond(exchange, 200, "");
            } else {
                if (message.has("CommandUUID")) {
                    mResults.put(message.getString("CommandUUID"), message);
                }
                JSONObject next = mCommands.poll();
                respond(exchange, 200, next == null ? "" : next.toString());
            }
        } catch (Exception e) {
            respond(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
