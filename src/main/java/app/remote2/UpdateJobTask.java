/*
 * Runs one of the two steps of the periodic update job, chosen by kind. Step 0 refreshes the
 * manifest on whichever thread runs it, then hands step 1 to the job's main looper.
 */
package app.remote2;

import android.app.job.JobParameters;
import android.os.Handler;

import uz.vidda.vidda_nova_remote.RemoteUpdateJob;

import kotlin.ResultKt;

// Kind 0 refreshes the manifest and posts kind 1, which finishes the job.
public final class UpdateJobTask implements Runnable {
    public final int kind;
    public final RemoteUpdateJob job;
    public final JobParameters parameters;

    public UpdateJobTask(RemoteUpdateJob job, JobParameters parameters, int kind) {
        this.kind = kind;
        this.job = job;
        this.parameters = parameters;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        JobParameters parameters = this.parameters;
        RemoteUpdateJob job = this.job;
        switch (kind) {
            case 0:
                try {
                    new UpdateManager(job).refreshManifest(false);
                } catch (Throwable error) {
                    // Refresh failures are discarded so that the job still goes on to finish.
                    ResultKt.createFailure(error);
                }
                // While job.stopped is set, nothing is posted and the job is not finished here.
                if (!job.stopped.get()) {
                    // Kind 1 is posted to the job's main looper, so jobFinished is called on the
                    // main thread.
                    new Handler(job.getMainLooper()).post(new UpdateJobTask(job, parameters, 1));
                }
                break;
            // Any kind other than 0 finishes the job. Passing false asks for no reschedule.
            default:
                // Checked again because a stop can arrive between the post and this run.
                if (!job.stopped.get()) {
                    job.jobFinished(parameters, false);
                }
                break;
        }
    }
}
