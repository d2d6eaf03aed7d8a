/*
 * Sends JSON payloads as HTTP PUT requests, either asynchronously or synchronously, through one
 * shared OkHttp client that stamps a User-Agent header on each request. When an async request has
 * no caller callback, the wrapper turns each response into a command, runs it and asks for the
 * next one, so the device keeps polling until a response lacks "RequestType". Failed calls without
 * a callback are held in a static queue while offline, or retried after a random 1 to 9 second
 * delay on socket errors. A connectivity receiver, registered once by get, drains that queue and
 * resumes polling. All state is static and shared by every caller.
 */
package com.ralvebex.android.policycontroller.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralvebex.android.policycontroller.command.CommandsFactory;
import com.ralvebex.android.policycontroller.command.Param;
import com.ralvebex.android.policycontroller.common.Payloads;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

    private static final String TAG = "NetworkManager";
    /**
     * Null until the first get call registers it; the lock in get keeps it to a single
     * registration, made with the application context so it is not tied to any activity.
     */
    private static BroadcastReceiver mNetworkChangeReceiver;
    private static final NetworkManager mInstance = new NetworkManager();
    private static final Lock lock = new ReentrantLock();
    /**
     * Holds calls that failed while offline until a connectivity broadcast drains it. It is a
     * concurrent queue because OkHttp callback threads, the scheduler thread and the receiver all
     * touch it.
     */
    private static final Queue<Call> mRetryQueue = new ConcurrentLinkedQueue<>();
    private static final OkHttpClient mHttpClient = getHttpClient();
    /**
     * One thread runs delayed retries, so scheduled retries fire one at a time.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * The synchronized modifier and the lock both guard the null check, so two concurrent first
     * calls still register only one receiver; later calls just return the singleton.
     */
    public static synchronized NetworkManager get(Context context) {
        try {
            lock.lock();
            // We have some network operations to be done, if network connectivity is not available
            // we will add them to queue, and retry later. The retry will be triggered by this Receiver
            // when connectivity returns.
            if (mNetworkChangeReceiver == null) {
                registerNetworkChangeReceiver(context.getApplicationContext());
            }
        } finally {
            lock.unlock();
        }
        return mInstance;
    }

    private NetworkManager() {}

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no default network, which counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void request(Context context, JSONObject payload, Callback callback) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The URL comes from the default preferences key "mdmServerUrl"; if it is unset, the
        // overload below logs and sends nothing, and the callback is never invoked.
        String serverUrl = preferences.getString("mdmServerUrl", null);

        request(context, serverUrl, payload, callback);
    }

    public void request(Context context, String serverUrl, JSONObject payload, Callback callback) {

        if (serverUrl != null) {
            // The payload is serialized with JSONObject.toString and sent as the body of a PUT.
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, payload.toString());
            Request request = new Request.Builder()
                    .url(serverUrl)
                    .put(body)
                    .build();

            // Passing a null callback is what turns on the polling and automatic retry behaviour
            // in the wrapper.
            mHttpClient.newCall(request).enqueue(getCallbackWrapper(context, callback));
        } else {
            Log.e(TAG, "Server URL is null");
        }
    }

    /**
     * Unlike the async overload, a missing URL throws instead of logging. No retry wrapper
     * applies, and the caller owns the returned Response and must close it.
     */
    public Response requestSync(String serverUrl, JSONObject payload) throws IOException {
        if (serverUrl == null) {
            throw new IOException("Server URL is null");
        }
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, payload.toString());
        Request request = new Request.Builder()
                .url(serverUrl)
                .put(body)
                .build();

        return requestSync(request);
    }

    public Response requestSync(Context context, JSONObject payload) throws IOException {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String serverUrl = preferences.getString("mdmServerUrl", null);

        return requestSync(serverUrl, payload);
    }

    public Response requestSync(Request request) throws IOException {
        return mHttpClient.newCall(request).execute();
    }

    // Wrap around the Callback to add retry logic in case this request fails
    private static Callback getCallbackWrapper(Context context, Callback callback) {
        return new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // With a caller callback, failures go straight to it and nothing is retried or
                // queued.
                if (callback != null) {
                    callback.onFailure(call, e);
                } else {
                    // Check if network is available
                    if (!isNetworkAvailable(context)) {
                        // The failed call is queued as is; the receiver later rebuilds it from
                        // call.request(), because an OkHttp Call can run only once.
                        mRetryQueue.add(call);
                    } else {
                        // The network is available but we probably have a bad connection.
                        // Let's add a random delay and retry.
                        if (isNetworkProblem(e)) {
                            // nextInt(9) yields 0 to 8, and adding 1 gives a delay of 1 to 9
                            // seconds; for example, a draw of 0 becomes 1 second.
                            int randomDelay = new Random().nextInt(10 - 1) + 1;
                            Log.e(TAG, e.toString() + ". Rescheduling retry after " + randomDelay + " seconds...");
                            scheduler.schedule(() -> {
                                // Connectivity is checked again when the delay fires, because it
                                // may have dropped while waiting.
                                if (!isNetworkAvailable(context)) {
                                    Log.e(TAG, "Network unavailable. Queueing call.");
                                    mRetryQueue.add(call);
                                } else {
                                    // The new call is wrapped again with a null callback, so a
                                    // retry that hits another socket error is rescheduled the same
                                    // way.
                                    mHttpClient.newCall(call.request()).enqueue(getCallbackWrapper(context, null));
                                }
                            }, randomDelay, TimeUnit.SECONDS);
                        } else {
                            // Any IOException other than a socket error is logged and then
                            // dropped.
                            Log.e(TAG, "Failure executing request", e);
                        }
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    try {
                        // The body is read fully into a string before close, which releases the
                        // connection.
                        String responseStr = response.body().string();
                        response.close();

                        Log.d(TAG, "Raw response: " + responseStr);

                        // An empty body ends polling without a log line.
                        if (!TextUtils.isEmpty(responseStr)) {
                            final JSONObject jsonResponse = new JSONObject(responseStr);

                            // isNull is true both for a missing key and for a JSON null value;
                            // either one stops the poll loop.
                            if (jsonResponse.isNull("RequestType")) {
                                Log.i(TAG, "No Request Type in response. Stop polling server.");
                            } else {
                                // CommandsFactory picks the command from the response, which
                                // receives the context and the full response. Sending the next
                                // request with a null callback afterwards keeps the loop going.
                                CommandsFactory.createCommand(jsonResponse)
                                        .execute(new Param[]{new Param(context, jsonResponse)});

                                // Get next command from server
                                NetworkManager.get(context).request(context, Payloads.forCommand(context), null);
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON also stops polling, since no next request is sent.
                        Log.e(TAG, "Error creating json object from response", e);
                    }
                }
            }
        };
    }

    public static boolean isNetworkProblem(Exception e) {
        // Only socket-level errors count as transient. SocketTimeoutException does not extend
        // SocketException, so it needs its own check.
        return e instanceof SocketException || e instanceof SocketTimeoutException;
    }

    private static void registerNetworkChangeReceiver(final Context context) {
        mNetworkChangeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(final Context context, final Intent intent) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                final boolean deviceRegistered = preferences.getBoolean("deviceRegistered", false);

                // Polling resumes only when the app is device or profile owner, the device is
                // online and the "deviceRegistered" flag is set; otherwise the queue is left
                // untouched.
                if (ProvisioningStateUtil.isManagedByDPC(context) && isNetworkAvailable(context) && deviceRegistered) {
                    // Get next command from server
                    NetworkManager.get(context).request(context, Payloads.forCommand(context), null);
                    // Re-try all other jobs that did not succeed
                    while(!mRetryQueue.isEmpty()) {
                        // Each queued call is re-sent as a fresh call with the retry wrapper, so
                        // one that fails offline again goes back into the queue.
                        Call call = mRetryQueue.poll();
                        mHttpClient.newCall(call.request())
                                .enqueue(getCallbackWrapper(context, null));
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Listening for both actions means either a connectivity change or a Wi-Fi state change
        // triggers a drain.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        context.registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    private static OkHttpClient getHttpClient() {
        return getBaseOkHttpClientBuilder().build();
    }

    private static OkHttpClient.Builder getBaseOkHttpClientBuilder() {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        // A read or connect timeout raises SocketTimeoutException, which isNetworkProblem treats
        // as retryable.
        b.readTimeout(30, TimeUnit.SECONDS);
        b.connectTimeout(30, TimeUnit.SECONDS);
        b.retryOnConnectionFailure(true);
        b.addInterceptor(chain -> {
            final String agent = System.getProperty("http.agent");
            // The fallback string is used when the "http.agent" property is null or empty.
            final String usedAgent = TextUtils.isEmpty(agent) ? "EMM Android Agent" : agent;

            Request originalRequest = chain.request();

            Request requestWithUserAgent = originalRequest
                    .newBuilder()
                    .header("User-Agent", usedAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        });

        return b;
    }

    private static SSLSocketFactory getTrustAllSSLSocketFactory() {
        SSLSocketFactory ret = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManager[] trustManager = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                        }
                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
                        }
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            sslContext.init(null, trustManager, new SecureRandom());
            ret = sslContext.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    private static boolean trustAllHostnames(String host, SSLSession session) {
        return true;
    }
}
