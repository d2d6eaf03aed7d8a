/*
 * Reads the device's check-in id from the Google services settings provider. ensureCheckinComplete
 * repeats that lookup on the given handler once a second until it returns a value or the tries run
 * out, then reports the outcome to a WorkingEnvironmentCallback.
 */
package com.ralvebex.android.policycontroller.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.ralvebex.android.policycontroller.R;

/**
 * Reads the Google services check-in id, and waits on a handler until the device has checked in.
 */
public class CheckinHelper {

    private static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");
    private static final String ANDROID_ID = "android_id";
    private static final long RETRY_INTERVAL_MS = 1000;
    private static final int MAX_TRIES = 60;

    private final Context mContext;
    private final Handler mHandler;

    public CheckinHelper(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * The check-in id in hex, or null when the device has not checked in.
     */
    public String getAndroidId() {
        // The selection arg names the setting to read, and column 1 holds its decimal value; for
        // example "4660" becomes "1234". try-with-resources accepts a null cursor, and the check
        // below handles it.
        try (Cursor cursor = mContext.getContentResolver()
                .query(GSERVICES_URI, null, null, new String[]{ANDROID_ID}, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2
                    || TextUtils.isEmpty(cursor.getString(1))) {
                return null;
            }
            return Long.toHexString(Long.parseLong(cursor.getString(1)));
        }
    }

    public void ensureCheckinComplete(WorkingEnvironmentCallback callback) {
        mHandler.post(new Runnable() {
            // The count is kept on the Runnable itself, which reposts this same instance, so it
            // survives between tries. The first check is posted with no delay, and the 60th empty
            // result reports failure, so there are at most 60 checks over about 59 seconds.
            private int mTries;

            @Override
            public void run() {
                if (!TextUtils.isEmpty(getAndroidId())) {
                    callback.onSuccess();
                } else if (++mTries < MAX_TRIES) {
                    mHandler.postDelayed(this, RETRY_INTERVAL_MS);
                } else {
                    callback.onFailure(new Error(mContext.getString(R.string.checkin_failed)));
                }
            }
        });
    }
}
