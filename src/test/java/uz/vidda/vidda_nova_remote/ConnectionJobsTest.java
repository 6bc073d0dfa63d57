/*
 * Runs the remote channel's connection calls end to end through Host against a ProjectorReceiver
 * on loopback, so pairing codes, QR pairing, key pins, commands, rediscovery and network changes
 * go over real sockets. Each test gets a fresh receiver in a temporary folder on a free port and a
 * fresh activity, and both are torn down afterwards. pair() is the usual first step: the pair call
 * must return the code the receiver generated, and confirming with match true completes the
 * pairing.
 */
package uz.vidda.vidda_nova_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import A.a_2;
import app.remote2.ServiceDiscoveryListener;
import hosts.AndroidKeyStoreProvider;
import hosts.ProjectorReceiver;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    private File folder;
    private ProjectorReceiver projector;
    private Host host;

    @Before
    public void start() throws Exception {
        // Registered before the receiver and the activity are created, so both find the provider.
        AndroidKeyStoreProvider.register();
        folder = Files.createTempDirectory("projector").toFile();
        // Port 0 lets the system choose a free port, which is read back later as projector.port.
        projector = ProjectorReceiver.start(folder, 0);
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.controller.destroy();
        projector.close();
    }

    private Map<String, Object> address() {
        return Map.of("host", "127.0.0.1", "port", projector.port);
    }

    private void pair() {
        // The pair result must equal the code the receiver generated, and confirm with match true
        // must answer true.
        Object code = host.remote("pair", address()).result;
        assertEquals(projector.lastCode, code);
        assertEquals(true, host.remote("confirm", Map.of("match", true)).result);
    }

    /**
     * Error details come back as a map; its stage entry names the step at which the call failed.
     */
    private static Object stage(a_2.Reply reply) {
        return ((Map<?, ?>) reply.errorDetails).get("stage");
    }

    @Test
    public void pairsByCodeAndRemembersTheDevice() {
        pair();
        // lastDevice answers the paired host and port, and the receiver records exactly one
        // pairing.
        assertEquals(address(), host.remote("lastDevice", null).result);
        assertEquals(1, projector.paired.size());
    }

    @Test
    public void aRefusedCodeEndsTheLink() {
        host.remote("pair", address());
        // A false match ends the link, so a later true confirm fails at stage pair_confirm and
        // nothing is paired.
        host.remote("confirm", Map.of("match", false));
        a_2.Reply late = host.remote("confirm", Map.of("match", true));
        assertEquals("pair_confirm", stage(late));
        assertTrue(projector.paired.isEmpty());
    }

    @Test
    public void pairsByQrOnce() {
        // The first use answers host, port and ok. The same QR used again errors, and plain text
        // or the QR moved to a public address fail at qr_parse.
        String qr = projector.newQr();
        assertEquals(Map.of("host", "127.0.0.1", "port", projector.port, "ok", true),
                host.remote("pairQr", Map.of("qr", qr)).result);
        assertNotNull(host.remote("pairQr", Map.of("qr", qr)).errorCode);
        assertEquals("qr_parse", stage(host.remote("pairQr", Map.of("qr", "hello"))));
        assertEquals("qr_parse", stage(host.remote("pairQr", Map.of("qr", qr.replace("127.0.0.1", "203.0.113.7")))));
    }

    @Test
    public void connectsOnlyToTheProjectorItPaired() throws Exception {
        // Before any pairing, connect is refused with pairing_required.
        assertEquals("pairing_required", host.remote("connect", address()).errorCode);
        pair();
        host.remote("disconnect", null);
        assertEquals(true, host.remote("connect", address()).result);
        projector.close();
        // A new receiver started on the same folder and port is refused with identity_changed. The
        // trust store still holds exactly one key: entry, so the refused key was not added.
        projector = ProjectorReceiver.start(folder, projector.port);
        assertEquals("identity_changed", host.remote("connect", address()).errorCode);
        Context context = host.activity;
        assertEquals(1, context.getSharedPreferences("remote_trust_v1", Context.MODE_PRIVATE).getAll().keySet()
                .stream().filter(key -> key.startsWith("key:")).count());
    }

    @Test
    public void commandsGoToTheProjectorWhileLinked() throws Exception {
        // With no link, command reports connectionLost true in its error details.
        assertEquals(true, ((Map<?, ?>) host.remote("command", Map.of("json", "{\"op\":\"status\"}")).errorDetails)
                .get("connectionLost"));
        pair();
        JSONObject status = new JSONObject((String) host.remote("command", Map.of("json", "{\"op\":\"status\"}")).result);
        assertEquals(projector.port, status.getInt("port"));
        // reboot fails with operation_failed, yet the next status call still answers, so a failed
        // command keeps the link.
        assertEquals("operation_failed", host.remote("command", Map.of("json", "{\"op\":\"reboot\"}")).errorCode);
        assertTrue(host.remote("command", Map.of("json", "{\"op\":\"status\"}")).result instanceof String);
        // After disconnect, command fails with connection_lost.
        assertEquals("null", host.remote("disconnect", null).toString());
        assertEquals("connection_lost", host.remote("command", Map.of("json", "{\"op\":\"status\"}")).errorCode);
    }

    /** Plays the network service discovery: the run finds and resolves the projector. */
    @Implements(NsdManager.class)
    public static class ShadowDiscovery {
        /**
         * Static and volatile because the app sets these fields through the shadow while the test
         * thread polls and sets them.
         */
        static volatile NsdManager.DiscoveryListener listener;
        static volatile int port;

        @Implementation
        protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener found) {
            listener = found;
        }

        @Implementation
        protected void stopServiceDiscovery(NsdManager.DiscoveryListener found) {
        }

        /**
         * Resolves any service to loopback and the chosen port, and calls back at once on the
         * calling thread.
         */
        @Implementation
        protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener resolved) throws Exception {
            service.setHost(InetAddress.getByName("127.0.0.1"));
            service.setPort(port);
            resolved.onServiceResolved(service);
        }
    }

    @Test
    @Config(shadows = ShadowDiscovery.class)
    public void reconnectsAtTheStoredAddressOrFindsTheProjectorAgain() throws Exception {
        pair();
        assertEquals(true, host.remote("reconnect", null).result);
        int deadPort;
        // Opening and closing a server socket yields a port where nothing listens, so the stored
        // address fails and the app has to rediscover the projector.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        host.activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE).edit().putInt("port", deadPort).commit();
        // Cleared so the wait below ends only when this reconnect starts discovery.
        ShadowDiscovery.listener = null;
        ShadowDiscovery.port = projector.port;
        // Sent without waiting, because the reply can only come after the service is reported
        // found below.
        a_2.Reply reply = host.messenger.send(Host.REMOTE, "reconnect", null);
        Host.idleUntil(() -> ShadowDiscovery.listener != null, 20000);
        NsdServiceInfo service = new NsdServiceInfo();
        // The name is the listener's prefix followed by a (2) suffix, and the app must still
        // accept it.
        service.setServiceName(((ServiceDiscoveryListener) ShadowDiscovery.listener).serviceNamePrefix + " (2)");
        ShadowDiscovery.listener.onServiceFound(service);
        // Advances the main looper by 200 ms of clock at a time, with short real sleeps, for up to
        // 30 real seconds while the connect attempts run.
        for (long end = System.currentTimeMillis() + 30000; !reply.done && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertEquals(true, reply.result);
        // lastDevice now holds the rediscovered address instead of the dead port.
        assertEquals(address(), host.remote("lastDevice", null).result);
    }

    @Test
    public void aNetworkChangeDropsTheLinkAndTellsTheUi() {
        pair();
        ConnectivityManager.NetworkCallback watcher = shadowOf(host.activity.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(1);
        // The first network reported keeps the link; a second, different network drops it.
        watcher.onAvailable(wifi);
        assertTrue(host.remote("command", Map.of("json", "{\"op\":\"status\"}")).result instanceof String);
        watcher.onAvailable(ShadowNetwork.newInstance(2));
        // Runs the main looper for about 50 ms so the drop is delivered.
        Host.idleUntil(() -> false, 50);
        // The UI is told through a connectionLost call, commands then fail, and the pairing on the
        // receiver is kept.
        assertEquals("connectionLost", host.messenger.sent.get(0).method);
        assertEquals("connection_lost", host.remote("command", Map.of("json", "{\"op\":\"status\"}")).errorCode);
        assertFalse(projector.paired.isEmpty());
    }
}
