/*
 * Sets up the updates method channel on the given messenger, a single-thread executor and an
 * UpdateManager. It also schedules a persisted periodic job that runs RemoteUpdateJob, but only
 * when no job with the same id is already pending, so building this object again keeps the
 * existing schedule.
 */
package app.remote2;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import callbacks.ChannelHandler;
import uz.vidda.vidda_nova_remote.MainActivity;
import uz.vidda.vidda_nova_remote.RemoteUpdateJob;

import kotlin.ResultKt;

public final class UpdateChannel {
    public final MainActivity activity;
    public final rpc.RpcServer channel;
    public final ExecutorService executor;
    public final UpdateManager updateChecker;
    public final AtomicBoolean busy = new AtomicBoolean(false);

    public UpdateChannel(MainActivity activity, A.a_2 messenger) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.channel = new rpc.RpcServer(messenger, "vidda.nova/updates", 1);
        // With a single thread, tasks submitted here run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.updateChecker = new UpdateManager(activity);
        try {
            JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
            // Job id 5656146 identifies this schedule. Checking getPendingJob first keeps an
            // existing periodic job rather than replacing it.
            if (scheduler.getPendingJob(5656146) == null) {
                // Periodic update check every 12 hours
                JobInfo job = new JobInfo.Builder(
                        5656146,
                        new ComponentName(activity, RemoteUpdateJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(UpdateManager.PERIOD)
                        .setPersisted(true)
                        .build();
                // Persisted jobs survive a reboot. Android requires the RECEIVE_BOOT_COMPLETED
                // permission for this.
                scheduler.schedule(job);
            }
        } catch (Throwable error) {
            // Any scheduling failure, including a missing JobScheduler, is swallowed so the
            // channel setup still completes.
            ResultKt.createFailure(error);
        }
        // The handler is attached last, after every field is set, so calls arriving on the channel
        // see a fully built object.
        this.channel.setHandler(new ChannelHandler(this, 15));
    }
}
