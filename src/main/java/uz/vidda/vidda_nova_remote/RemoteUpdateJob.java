/*
 * Job service that starts an update check on a new thread named remote-update-check and returns
 * true, so the job stays active after onStartJob returns. The task is given this service, whose
 * stopped flag onStopJob sets; returning true there asks for the job to be rescheduled.
 */
package uz.vidda.vidda_nova_remote;

import kotlin.jvm.internal.Intrinsics;

import app.remote2.UpdateJobTask;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RemoteUpdateJob extends JobService {
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    @Override
    public final boolean onStartJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // stopped starts false on each run; onStopJob sets it true.
        this.stopped.set(false);

        Thread updateCheckThread = new Thread(new UpdateJobTask(this, params, 0), "remote-update-check");
        updateCheckThread.start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        this.stopped.set(true);
        return true;
    }

}
