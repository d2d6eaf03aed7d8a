package com.ralvebex.android.policycontroller;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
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

        // Until the first task succeeds its own WorkInfo is passed on, so a failed lookup reaches
        // the observer with its cause: WorkManager fails the dependent work without that output.
        // Then the second task is observed.
        final LiveData<WorkInfo> authorizationInfo =
            workManager.getWorkInfoByIdLiveData(userAuthorizationTask.getId());
        return Transformations.switchMap(workManager.getWorkInfoByIdLiveData(serverUrlTask.getId()),
            lookupInfo -> lookupInfo == null || lookupInfo.getState() == WorkInfo.State.SUCCEEDED
                ? authorizationInfo : new MutableLiveData<>(lookupInfo));
    }
}
