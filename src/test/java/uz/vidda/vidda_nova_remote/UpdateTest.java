/*
 * Runs the app's update path against a local UpdateServer that serves a seeded-random 100000-byte
 * APK as version code 2, name 2.0 and minSdk 28. Each test gets a fresh server from @Before, which
 * points UpdateManager at it through the MANIFEST_SETTING system property; @After closes it and
 * clears the property, so no test inherits another's manifest URL. The tests cover the check and
 * install calls on the updates channel, the scheduled job, manifest validation, manifest reuse
 * within PERIOD and the version rule.
 */
package uz.vidda.vidda_nova_remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.remote.RemoteProtocol;
import app.remote2.ReleaseInfo;
import app.remote2.UpdateManager;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh folder for each test, removed afterwards, so the APK file never outlives its test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    File apk;
    UpdateServer server;

    @Before
    public void serve() throws Exception {
        apk = folder.newFile("app.apk");
        // The fixed seed 1 makes the APK bytes, and so their SHA-256, the same on every run; the
        // length 100000 is what manifestChecksRejectBadFields matches as "size":100000.
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        Files.write(apk.toPath(), data);
        server = serve(2);
    }

    UpdateServer serve(long code) throws Exception {
        // The name 2.0 and minSdk 28 are matched as literals by manifestChecksRejectBadFields; if
        // either changes, that test's replacement finds nothing, the good manifest parses and
        // fail() fires.
        UpdateServer started = UpdateServer.start(apk, code, "2.0", 28);
        // Each started server has its own manifestUrl, so the property is set again whenever a
        // test restarts the server.
        System.setProperty(UpdateManager.MANIFEST_SETTING, started.manifestUrl);
        return started;
    }

    @After
    public void stop() {
        server.close();
        System.clearProperty(UpdateManager.MANIFEST_SETTING);
    }

    @Test
    public void checkAnswersOnlyANewerRelease() throws Exception {
        Host host = new Host();
        // On a newer release the check's result is a map whose version entry is the release's
        // name.
        assertEquals("2.0", ((Map<?, ?>) host.call(Host.UPDATES, "check", null).result).get("version"));
        server.close();
        // Code 1 is not newer than the installed app (see
        // theVersionRuleWantsAHigherCodeAndAMetMinSdk), so the reply's text form must be "null".
        server = serve(1);
        assertEquals("null", host.call(Host.UPDATES, "check", null).toString());
        host.controller.destroy();
    }

    @Test
    public void installVerifiesTheApkAndStartsTheInstaller() throws Exception {
        Host host = new Host();
        assertNotNull(host.call(Host.UPDATES, "install", null).result);
        ReleaseInfo release = UpdateManager.parseManifest(server.manifest);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer's content URI ends in the file name the manifest gives for the release.
        assertEquals(release.fileName(), intent.getData().getLastPathSegment());
        // Read as the installer does, through the intent's content URI.
        try (InputStream installed = host.activity.getContentResolver().openInputStream(intent.getData())) {
            // Hashing the bytes read back through the content resolver shows that the file handed
            // to the installer is the one whose sha256 the manifest published.
            assertEquals(release.hash, RemoteProtocol.toHex(RemoteProtocol.sha256(installed.readAllBytes())));
        }
        host.controller.destroy();
    }

    @Test
    public void aWrongHashFailsAndLeavesNoFile() throws Exception {
        // The server already published the hash of the random bytes; zeros of the same length keep
        // the size right, so only the hash check can make install fail.
        Files.write(apk.toPath(), new byte[100000]);
        Host host = new Host();
        assertEquals("update", host.call(Host.UPDATES, "install", null).errorCode);
        String[] left = new File(host.activity.getCacheDir(), "updates").list();
        // A missing updates folder and an empty one both mean the failed download left nothing
        // behind.
        assertTrue(left == null || left.length == 0);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        host.controller.destroy();
    }

    @Test
    public void theJobIsScheduledRefreshesTheManifestAndAsksForReschedule() throws Exception {
        Host host = new Host();
        JobInfo job = host.activity.getSystemService(JobScheduler.class).getPendingJob(5656146);
        assertTrue(job.isPeriodic() && job.isPersisted());
        // 43200000 ms is 12 hours between runs of the job.
        assertEquals(43200000L, job.getIntervalMillis());
        // The activity is destroyed first, so the job below runs with no activity alive.
        host.controller.destroy();
        RemoteUpdateJob service = Robolectric.buildService(RemoteUpdateJob.class).create().get();
        // JobParameters offers no public way to build one, so the 13-argument constructor is taken
        // by reflection with the job's id and empty values; if the SDK that Robolectric runs has
        // no constructor of that arity, findFirst().get() throws NoSuchElementException.
        JobParameters params = (JobParameters) java.util.Arrays.stream(JobParameters.class.getConstructors())
                .filter(c -> c.getParameterCount() == 13).findFirst().get().newInstance(null, null, 5656146, null, null, null, 0, false, false, false, null, null, null);
        // true means the work goes on in the background, so the test waits up to 30000 ms for
        // jobFinished before checking.
        assertTrue(service.onStartJob(params));
        Host.idleUntil(() -> shadowOf(service).getIsJobFinished(), 30000);
        assertTrue(shadowOf(service).getIsJobFinished());
        // A new UpdateManager reads the same preferences, so the job must have stored the server's
        // exact manifest text under manifest.
        assertEquals(server.manifest, new UpdateManager(service).prefs.getString("manifest", null));
        // In the JobService contract, true from onStopJob asks the scheduler to run the job again
        // later.
        assertTrue(service.onStopJob(params));
    }

    @Test
    public void manifestChecksRejectBadFields() throws Exception {
        String good = server.manifest;
        // Each pair is a piece of the good manifest and what replaces it, such as code 0, an empty
        // name, an ftp: link, a hash with an extra leading A, size 0 or MAX_APK + 1, minSdk 0, or
        // url renamed to link; every variant must make parseManifest throw IOException or
        // JSONException.
        String[][] bad = {{"\"code\":2", "\"code\":0"}, {"\"2.0\"", "\"\""}, {"http:", "ftp:"},
                {"\"sha256\":\"", "\"sha256\":\"A"}, {"\"size\":100000", "\"size\":0"},
                {"\"size\":100000", "\"size\":" + (UpdateManager.MAX_APK + 1)}, {"\"minSdk\":28", "\"minSdk\":0"},
                {"\"url\"", "\"link\""}};
        for (String[] change : bad) {
            try {
                UpdateManager.parseManifest(good.replace(change[0], change[1]));
                // Reached only when the variant parsed; the message names the replacement that got
                // through.
                fail(change[1]);
            } catch (java.io.IOException | org.json.JSONException expected) {
            }
        }
        // The unmodified manifest still parses, so the failures above come from the replacements
        // alone.
        assertEquals(100000L, UpdateManager.parseManifest(good).size);
    }

    @Test
    public void theJobReusesAManifestFetchedWithinItsPeriodOnly() throws Exception {
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication());
        // true forces a fetch from the server and stores the result along with its fetch time.
        ReleaseInfo fetched = manager.refreshManifest(true);
        server.close();
        // With the server gone, false still answers from the stored manifest because it was
        // fetched within PERIOD, and the release equals the one fetched.
        assertEquals(fetched, manager.refreshManifest(false));
        // A forced fetch cannot reach the closed server and throws.
        assertThrows(java.io.IOException.class, () -> manager.refreshManifest(true));
        // Backdating the fetch time by PERIOD makes the stored manifest count as expired, so false
        // must fetch too and fails the same way.
        manager.prefs.edit().putLong("fetched", System.currentTimeMillis() - UpdateManager.PERIOD).commit();
        assertThrows(java.io.IOException.class, () -> manager.refreshManifest(false));
    }

    @Test
    public void theVersionRuleWantsAHigherCodeAndAMetMinSdk() throws Exception {
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication());
        int sdk = Build.VERSION.SDK_INT;
        // The second argument is the version code and the last the minSdk: code 2 at the device's
        // SDK is newer; code 1 is not, even with minSdk 1; and code 2 needing SDK + 1 is not
        // either.
        assertTrue(manager.isNewer(new ReleaseInfo("", 2, "2", "", "", 1, "", "", sdk)));
        assertFalse(manager.isNewer(new ReleaseInfo("", 1, "2", "", "", 1, "", "", 1)));
        assertFalse(manager.isNewer(new ReleaseInfo("", 2, "2", "", "", 1, "", "", sdk + 1)));
    }
}
