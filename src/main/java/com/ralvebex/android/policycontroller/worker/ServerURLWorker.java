/*
 * Turns an email account into an MDM server URL by a CNAME lookup on a host built from the
 * account's domain. The account is read from the ACCOUNT input key. On success the output carries
 * ACCOUNT and SERVER_URL; on failure it may carry CAUSE. When default shared preferences already
 * hold a server URL that differs from the resolved one, the stored value is overwritten.
 */
package com.ralvebex.android.policycontroller.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvebex.android.policycontroller.R;
import com.ralvebex.android.policycontroller.util.DnsServersDetector;
import com.ralvebex.android.policycontroller.util.Util;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * A {@link Worker} which does DNS lookup for Server URL based on domain part of user 
 * provided account. 
 */
public class ServerURLWorker extends Worker {

    private static final String TAG = "ServerURLWorker";

    /**
     * Keys shared by input and output Data; CAUSE holds a readable failure message.
     */
    public static final String ACCOUNT = "account";
    public static final String SERVER_URL = "url";
    public static final String CAUSE = "cause";

    public ServerURLWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        String account = getInputData().getString(ACCOUNT);
        // Empty or non-email accounts fail with no output data, so callers find no CAUSE.
        if (TextUtils.isEmpty(account) || !Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
            return Result.failure();
        }

        Data.Builder output = new Data.Builder();
        try {
            String domain = account.split("@")[1];
            domain = domain.replace(".", "-");
            domain += ".afwdsi.ralvebex.com";

            Lookup lookup = new Lookup(domain, Type.CNAME);
            // With no cache, each run queries the resolvers, so a changed record is seen at once.
            lookup.setCache(null); // disable cache

            // set custom DNS server for O devices
            if (Util.isAtLeastO()) {
                // On O and later, the resolver is built from the servers the detector returns;
                // otherwise the lookup keeps its default resolver.
                DnsServersDetector dnsDetector = new DnsServersDetector(getApplicationContext());
                ExtendedResolver resolver = new ExtendedResolver(dnsDetector.getServers());
                lookup.setResolver(resolver);
            }

            Record[] result = lookup.run();

            // Only the first record is used; it is cast to CNAMERecord because the query type is
            // CNAME.
            if (lookup.getResult() == Lookup.SUCCESSFUL && result != null && result.length > 0) {
                CNAMERecord cnameRecord = (CNAMERecord) result[0];
                String url = cnameRecord.getTarget().toString();
                url = url.endsWith(".") ? url.substring(0, url.length() - 1) : url;
                url = "https://" + url + "/mdmservice/";
                Log.i(TAG, "Resolved server URL for " + account + " is: " + url);
                // Once enrolled, a server URL that differs from the stored one replaces it.
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                String storedServerUrl = sharedPreferences.getString("mdmServerUrl", null);
                // A null stored URL is left as is; this worker only replaces an existing value,
                // never creates one.
                if (storedServerUrl != null && !url.equals(storedServerUrl)) {
                    Log.w("CheckDNS", "Server URL changed: " + storedServerUrl + " => " + url);
                    sharedPreferences.edit()
                            .putString("mdmServerUrl", url)
                            .apply();
                }
                output.putString(ACCOUNT, account);
                output.putString(SERVER_URL, url);
                return Result.success(output.build());
            } else {
                // No usable record was found, so the cause is a localized string resource.
                output.putString(CAUSE, getApplicationContext().getString(R.string.enrollment_lookup_failed_message));
                return Result.failure(output.build());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // The exception message may be null, in which case CAUSE carries null.
            output.putString(CAUSE, e.getMessage());
            return Result.failure(output.build());
        }
    }

}
