package uz.vidda.vidda_nova_remote;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hosts.AndroidKeyStoreProvider;
import hosts.ProjectorReceiver;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    private ProjectorReceiver projector;
    private Host host;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.register();
        projector = ProjectorReceiver.start(Files.createTempDirectory("projector").toFile(), 0);
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.controller.destroy();
        projector.close();
    }

    @Test
    public void pairsByCodeAndRemembersTheDevice() {
        Map<String, Object> address = Map.of("host", "127.0.0.1", "port", projector.port);
        Object code = host.remote("pair", address).result;
        assertEquals(projector.lastCode, code);
        assertEquals(true, host.remote("confirm", Map.of("match", true)).result);
        assertEquals(address, host.remote("lastDevice", null).result);
    }
}
