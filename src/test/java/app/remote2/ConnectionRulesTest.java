/*
 * Checks the connection rules that sit below the UI: the frame length, version and type limits of
 * RemoteProtocol, the accept and refuse outcomes of PinningTrustManager, QR text validation and
 * endpoint keys. frame() builds raw frames by hand, so a malformed header can reach readFrame.
 * refused() asserts the exact exception message. Tests that need a RemoteConnection build
 * MainActivity under Robolectric, which gives the connection a context and its preferences.
 */
package app.remote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.remote.FrameReader;
import app.remote.RemoteProtocol;
import common.PairingPayload;
import hosts.Certificates;
import uz.vidda.vidda_nova_remote.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
    /**
     * Writes three big-endian ints and then payloadBytes zeros, so a test can declare a length
     * that disagrees with the bytes that follow. For example, frame(16, 1, 30, 2) declares 16
     * bytes but carries only 10 after the length.
     */
    private static byte[] frame(int length, int version, int type, int payloadBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(length);
        data.writeInt(version);
        data.writeInt(type);
        data.write(new byte[payloadBytes]);
        return bytes.toByteArray();
    }

    /**
     * Passes only when action throws an Exception whose message equals message. The AssertionError
     * from fail is not an Exception, so an action that is wrongly accepted escapes the catch and
     * fails the test.
     */
    private static void refused(String message, ThrowingRunnable action) {
        try {
            action.run();
            fail("accepted: " + message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void framesKeepTheirLengthAndVersionLimits() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The 524276 payload bytes, plus 4 bytes each for version, type and the field's length
        // prefix, make 524288, the largest frame body accepted here. One byte more is refused
        // below as oversize.
        RemoteProtocol.writeFrame(output, 30, stream -> RemoteProtocol.writeBytes(stream, new byte[524276]));
        assertEquals(4 + 524288, output.size());
        FrameReader reader = RemoteProtocol.readFrame(new ByteArrayInputStream(output.toByteArray()));
        reader.expect(30);
        assertEquals(524276, RemoteProtocol.readBytes(reader.stream, 0, 524276).length);
        reader.close();
        refused("oversize", () -> RemoteProtocol.writeFrame(new ByteArrayOutputStream(), 30,
                stream -> RemoteProtocol.writeBytes(stream, new byte[524277])));
        // A declared length of 524289 is one over that body limit.
        refused("frame_length", () -> RemoteProtocol.readFrame(new ByteArrayInputStream(frame(524289, 1, 30, 524281))));
        // A declared length of 7 is below the 8 bytes that version and type alone need.
        refused("frame_length", () -> RemoteProtocol.readFrame(new ByteArrayInputStream(frame(7, 1, 30, 0))));
        // Version 2 is refused even though the frame is otherwise well formed, while version 1
        // frames pass.
        refused("frame_version", () -> RemoteProtocol.readFrame(new ByteArrayInputStream(frame(8, 2, 30, 0))));
        // readFrame itself returns for type 31; it is expect(30) that throws.
        refused("frame_type", () -> RemoteProtocol.readFrame(new ByteArrayInputStream(frame(8, 1, 31, 0))).expect(30));
        // The one spare byte after the header is caught by close(), which requires the frame to
        // have been read to its end.
        refused("frame_trailing", () -> RemoteProtocol.readFrame(new ByteArrayInputStream(frame(9, 1, 30, 1))).close());
        // The four zero payload bytes are read as a field length of 0, which is under the minimum
        // of 1.
        refused("field_length", () -> RemoteProtocol.readBytes(
                RemoteProtocol.readFrame(new ByteArrayInputStream(frame(12, 1, 30, 4))).stream, 1, 16));
        // The frame declares 16 bytes but only 10 follow, so reading runs out and throws an
        // EOFException instead of a protocol message.
        try {
            RemoteProtocol.readFrame(new ByteArrayInputStream(frame(16, 1, 30, 2)));
            fail();
        } catch (EOFException closedLink) {
            // A cut frame tells a closed link.
        }
    }

    @Test
    public void trustManagerTellsItsFourStates() throws Exception {
        // RemoteConnection needs an activity for its preferences, so MainActivity is built here
        // without setup.
        RemoteConnection connection = new RemoteConnection(Robolectric.buildActivity(MainActivity.class).get(), new A.a_2());
        KeyPair keys = Certificates.rsa2048();
        X509Certificate[] chain = {Certificates.selfSigned(keys, "projector")};
        String identity = RemoteProtocol.fingerprint(keys.getPublic());
        PublicKey[] key = new PublicKey[1];
        String[] reason = new String[1];
        // Accepted, so the leaf certificate's public key lands in key[0].
        new PinningTrustManager(connection, false, "", true, reason, null, key).checkServerTrusted(chain, "RSA");
        assertEquals(keys.getPublic(), key[0]);
        key[0] = null;
        // Each row gives the third constructor argument, the fourth flag, the QR payload and the
        // expected reason. The second row changes the first two hex digits of the fingerprint. The
        // third row gives a QR whose fingerprint has its first character replaced everywhere with
        // x.
        for (Object[] refusal : new Object[][]{{"", false, null, "pairing_required"},
                {"00" + identity.substring(2), true, null, "identity_changed"},
                {"", true, new PairingPayload("127.0.0.1", 1, identity.replace(identity.charAt(0), 'x'), null, null), "qr_pin_mismatch"}}) {
            // Reset each time, so a reason left over from the previous row cannot pass the check.
            reason[0] = null;
            try {
                new PinningTrustManager(connection, false, (String) refusal[0], (Boolean) refusal[1], reason,
                        (PairingPayload) refusal[2], key).checkServerTrusted(chain, "RSA");
                fail();
            } catch (CertificateException expected) {
                assertEquals(refusal[3], reason[0]);
                // A refused chain must leave key[0] unset, since it was cleared after the first
                // accept.
                assertNull(key[0]);
            }
        }
        // With the key stored in hex under key: plus the fingerprint, the same identity passed
        // with the second argument true is accepted.
        connection.prefs.edit().putString("key:" + identity, RemoteProtocol.toHex(keys.getPublic().getEncoded())).commit();
        new PinningTrustManager(connection, true, identity, false, reason, null, key).checkServerTrusted(chain, "RSA");
        assertEquals(keys.getPublic(), key[0]);
        // A chain of two certificates is refused even when both are the accepted one.
        X509Certificate[] two = {chain[0], chain[0]};
        refused("server_identity", () -> new PinningTrustManager(connection, true, identity, false, reason, null, key)
                .checkServerTrusted(two, "RSA"));
    }

    @Test
    public void qrTextMustBeAPrivateDottedAddressAndAPort() throws Exception {
        RemoteConnection connection = new RemoteConnection(Robolectric.buildActivity(MainActivity.class).get(), new A.a_2());
        // The fields after host and port are fixed at 64, 22 and 43 characters, so only the host
        // or port differs between the cases below.
        String tail = ":" + "a".repeat(64) + ":" + "A".repeat(22) + ":" + "B".repeat(43);
        // Refused hosts: an octet with a leading zero, an octet over 255, a missing last octet, a
        // public address, a host name and an IPv6 literal.
        for (String host : new String[]{"192.168.010.1", "192.168.1.256", "192.168.1.", "8.8.4.4", "localhost", "::1"}) {
            refused("qr_format", () -> connection.pairFromQrText("remote-pair:" + host + ":7000" + tail));
        }
        // 70000 is above the 65535 port maximum, so it fails with its own qr_port message.
        refused("qr_port", () -> connection.pairFromQrText("remote-pair:127.0.0.1:70000" + tail));
        // Otherwise correct fields followed by 400 extra characters are still refused as
        // qr_format.
        refused("qr_format", () -> connection.pairFromQrText("remote-pair:127.0.0.1:7000" + tail + "x".repeat(400)));
        // After these refusals the connection's stage reads qr_parse.
        assertEquals("qr_parse", connection.stage);
    }

    @Test
    public void endpointKeysIgnoreTheHostsCase() {
        // A mixed-case host must give the same key as its lower-case form, and a different port
        // must give a different key. The key is endpoint: followed by 64 lowercase hex digits.
        String key = RemoteConnection.endpointKey(7000, "Desk.Local");
        assertEquals(key, RemoteConnection.endpointKey(7000, "desk.local"));
        assertNotEquals(key, RemoteConnection.endpointKey(7001, "desk.local"));
        assertTrue(key.matches("endpoint:[0-9a-f]{64}"));
    }
}
