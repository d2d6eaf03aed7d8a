package com.ralvebex.android.policycontroller;

import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralvebex.android.policycontroller.worker.ServerURLWorker;
import com.ralvebex.android.policycontroller.worker.UserAuthorizationWorker;

/**
 * This enum includes a helper method to get the user authorization status from the server.
 * It looks up the server URL for the user account and then checks the user authorization.
 * The result is returned as a {@link LiveData} of {@link WorkInfo}.
 */
public enum UserAuthorizationInfoResolver {
    /**
     * No constants: the enum only holds static members and cannot be instantiated.
     */
    ;

    /**
     * Both workers wait until a network connection is available.
     */
    private static final Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();

    /**
     * Output data keys read by SetupManagementFragment from the finished work.
     */
    public static final String SERVER_URL = "url";
    public static final String AUTHORIZED = "authorized";
    public static final String CAUSE = "cause";

    /**
     * The method gets the user authorization status by communicating with the server through
     * WorkManager.
     * @return the authorization status through a WorkInfo object encapsulated in a LiveData one.
     */
    public static final LiveData<WorkInfo> getUserAuthorizationInfo(final String account) {
        final WorkManager workManager = WorkManager.getInstance();

        final Data data = new Data.Builder()
            .putString("account", account)
            .build();

        final OneTimeWorkRequest serverUrlTask = new OneTimeWorkRequest.Builder(ServerURLWorker.class)
            .setInputData(data)
            .setConstraints(constraints)
            .build();

        // No input of its own: in a WorkManager chain the first task's output becomes this task's
        // input.
        final OneTimeWorkRequest userAuthorizationTask = new OneTimeWorkRequest.Builder(UserAuthorizationWorker.class)
            .setConstraints(constraints)
            .build();

        workManager.beginWith(serverUrlTask)
            .then(userAuthorizationTask)
            .enqueue();

        // The second task is observed; if the first task fails, WorkManager marks this dependent
        // work failed too, so one observer sees the whole chain.
        return workManager.getWorkInfoByIdLiveData(userAuthorizationTask.getId());
    }
}
