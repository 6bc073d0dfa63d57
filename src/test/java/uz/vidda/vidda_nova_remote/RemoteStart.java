package uz.vidda.vidda_nova_remote;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hosts.AndroidKeyStoreProvider;
import app.remote2.UpdateManager;
import hosts.ProjectorReceiver;
import updateserver.UpdateServer;

/**
 * The start, not a test (the default test run leaves it out): MainActivity under Robolectric with
 * the stand-in Flutter engine, taking method calls from the file named by -Dcalls, one a line:
 * channel (remote or updates), method and JSON arguments. Each reply and each call that the app
 * sends to the UI is printed. -Dprojector=FOLDER starts the stand-in projector receiver (at
 * -Dprojector.port, else a free port); ${port} and ${qr} in a line stand for its port and a fresh
 * QR text. -Dupdate.apk=FILE starts the stand-in update server for that APK as version code
 * -Dupdate.code (else 2) and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteStart {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.register();
        String folder = System.getProperty("projector");
        ProjectorReceiver projector = folder == null ? null
                : ProjectorReceiver.start(new File(folder), Integer.getInteger("projector.port", 0));
        String apk = System.getProperty("update.apk");
        UpdateServer updates = apk == null ? null
                : UpdateServer.start(new File(apk), Long.getLong("update.code", 2), "update", 1);
        if (updates != null) System.setProperty(UpdateManager.MANIFEST_SETTING, updates.manifestUrl);
        Host host = new Host();
        int shown = 0;
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            if (projector != null) {
                line = line.replace("${port}", String.valueOf(projector.port));
                if (line.contains("${qr}")) line = line.replace("${qr}", projector.newQr());
            }
            String[] parts = line.trim().split("\\s+", 3);
            Object arguments = parts.length > 2 ? new JSONObject(parts[2]) : null;
            System.out.println("> " + line.trim());
            System.out.println("< " + host.call("vidda.nova/" + parts[0], parts[1], arguments));
            for (; shown < host.messenger.sent.size(); shown++) {
                System.out.println("<< " + host.messenger.sent.get(shown));
            }
        }
        host.controller.destroy();
        System.out.println("activity destroyed");
        if (projector != null) projector.close();
        if (updates != null) updates.close();
    }
}
