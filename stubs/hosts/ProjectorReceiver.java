/*
 * One daemon thread accepts connections until the server socket closes, and each connection gets
 * its own daemon thread that runs the handshake chosen by its first frame and, if that succeeds,
 * answers command frames of type 30 with frames of type 31 carrying the same sequence number until
 * the link drops. Paired keys, QR secrets and transfer tokens live only in concurrent collections
 * in memory that those threads share, so each new receiver starts with nothing paired. close()
 * stops accepting and closes each open client socket, which ends that client's loop through the
 * caught IOException.
 */
package hosts;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

import app.remote.FrameReader;
import app.remote.RemoteProtocol;

/**
 * Stand-in for the projector receiver, which can't be had here. A TLS 1.2 server on 127.0.0.1 with
 * its own RSA-2048 key and a self-signed certificate made at start, speaking the remote protocol:
 * it authenticates paired phone keys, pairs by the six-digit code (it prints the code and accepts
 * once the phone approves) and by one-time QR texts, answers status from its own state and the
 * transfer ops on files in the folder it is given; any other op gets ok false.
 */
public final class ProjectorReceiver implements Closeable {
    public static final int CHUNK = 262144;
    private static final char[] PASSWORD = "projector".toCharArray();
    public final File folder;
    public final KeyPair keys;
    public final X509Certificate certificate;
    public final SSLServerSocket server;
    public final int port;
    /** Hex SHA-256 fingerprints of the phone keys that are paired. */
    public final Set<String> paired = ConcurrentHashMap.newKeySet();
    /** Every command received, in order. */
    public final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    public volatile String lastCode;
    private final Map<String, byte[]> qrSecrets = new ConcurrentHashMap<>();
    private final Map<String, File> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> uploadNames = new ConcurrentHashMap<>();
    private final Map<String, File> downloads = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private ProjectorReceiver(File folder, int port) throws IOException, GeneralSecurityException {
        this.folder = folder;
        keys = Certificates.rsa2048();
        certificate = Certificates.selfSigned(keys, "projector");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("projector", keys.getPrivate(), PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(managers.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        this.port = server.getLocalPort();
    }

    /** Starts on port (0: one chosen now), keeping transfers in folder. */
    public static ProjectorReceiver start(File folder, int port) throws IOException, GeneralSecurityException {
        ProjectorReceiver receiver = new ProjectorReceiver(folder, port);
        Thread acceptor = new Thread(receiver::acceptAll, "projector-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("projector: 127.0.0.1:" + receiver.port + " key " + RemoteProtocol.fingerprint(receiver.keys.getPublic()));
        return receiver;
    }

    /** A fresh QR text; its nonce works once. */
    public String newQr() {
        byte[] nonce = new byte[16];
        byte[] secret = new byte[32];
        RemoteProtocol.random.nextBytes(nonce);
        RemoteProtocol.random.nextBytes(secret);
        qrSecrets.put(RemoteProtocol.toHex(nonce), secret);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String text = "remote-pair:127.0.0.1:" + port + ":" + RemoteProtocol.fingerprint(keys.getPublic()) + ":"
                + encoder.encodeToString(nonce) + ":" + encoder.encodeToString(secret);
        System.out.println("projector QR: " + text);
        return text;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread worker = new Thread(() -> serve(client), "projector-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** The first frame picks auth (9), code pairing (1) or QR pairing (13); then commands follow. */
    private void serve(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(130000);
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            FrameReader first = RemoteProtocol.readFrame(input);
            byte[] phoneKey = RemoteProtocol.readBytes(first.stream, first.type == 13 ? 16 : 1, 4096);
            boolean trusted = first.type == 9 ? authenticate(phoneKey, first, input, output)
                    : first.type == 1 ? pairByCode(phoneKey, first, input, output)
                    : first.type == 13 && pairByQr(phoneKey, first, input, output);
            while (trusted) {
                FrameReader frame = RemoteProtocol.readFrame(input);
                frame.expect(30);
                long sequence = frame.stream.readLong();
                JSONObject request = new JSONObject(new String(
                        RemoteProtocol.readBytes(frame.stream, 2, RemoteProtocol.MAX_FRAME), StandardCharsets.UTF_8));
                frame.close();
                commands.add(request);
                byte[] reply = command(request).toString().getBytes(StandardCharsets.UTF_8);
                RemoteProtocol.writeFrame(output, 31, stream -> {
                    stream.writeLong(sequence);
                    RemoteProtocol.writeBytes(stream, reply);
                });
            }
        } catch (IOException | GeneralSecurityException | JSONException closed) {
            // The link is closed: an unknown key, a bad proof, or the phone went away.
        } finally {
            clients.remove(socket);
        }
    }

    private boolean authenticate(byte[] phoneKey, FrameReader first, InputStream input, OutputStream output)
            throws IOException, GeneralSecurityException {
        first.close();
        if (!paired.contains(RemoteProtocol.toHex(RemoteProtocol.sha256(phoneKey)))) return false;
        byte[] nonce = random(32);
        RemoteProtocol.writeFrame(output, 10, stream -> RemoteProtocol.writeBytes(stream, nonce));
        FrameReader proof = RemoteProtocol.readFrame(input);
        proof.expect(11);
        byte[] signature = RemoteProtocol.readBytes(proof.stream, 1, 1024);
        proof.close();
        if (!RemoteProtocol.verify(RemoteProtocol.parsePublicKey(phoneKey),
                RemoteProtocol.buildMessage("auth", keys.getPublic().getEncoded(), phoneKey, nonce), signature)) {
            return false;
        }
        RemoteProtocol.writeFrame(output, 12, stream -> { });
        return true;
    }

    private boolean pairByCode(byte[] phoneKey, FrameReader first, InputStream input, OutputStream output)
            throws IOException, GeneralSecurityException {
        byte[] commitment = RemoteProtocol.readBytes(first.stream, 32, 32);
        first.close();
        byte[][] challenge = challenge(output, 2);
        FrameReader reveal = RemoteProtocol.readFrame(input);
        reveal.expect(3);
        byte[] phoneNonce = RemoteProtocol.readBytes(reveal.stream, 32, 32);
        byte[] signature = RemoteProtocol.readBytes(reveal.stream, 1, 1024);
        reveal.close();
        byte[] transcript = RemoteProtocol.buildMessage("pair", keys.getPublic().getEncoded(), phoneKey,
                phoneNonce, challenge[0], challenge[1]);
        if (!MessageDigest.isEqual(commitment, RemoteProtocol.sha256(RemoteProtocol.buildMessage("commit", phoneKey, phoneNonce)))
                || !RemoteProtocol.verify(RemoteProtocol.parsePublicKey(phoneKey), transcript, signature)) {
            return false;
        }
        byte[] serverSignature = RemoteProtocol.sign(keys.getPrivate(), transcript);
        RemoteProtocol.writeFrame(output, 4, stream -> RemoteProtocol.writeBytes(stream, serverSignature));
        byte[] digest = RemoteProtocol.sha256(RemoteProtocol.buildMessage("sas", transcript));
        long code = ((digest[0] & 0xffL) << 24 | (digest[1] & 0xffL) << 16 | (digest[2] & 0xffL) << 8 | (digest[3] & 0xffL)) % 1_000_000L;
        lastCode = String.format(Locale.US, "%06d", code);
        System.out.println("projector pairing code: " + lastCode);
        FrameReader confirm = RemoteProtocol.readFrame(input);
        confirm.expect(5);
        boolean approved = confirm.stream.readBoolean();
        confirm.close();
        if (!approved) return false;
        // The projector's side confirms the code at once.
        paired.add(RemoteProtocol.toHex(RemoteProtocol.sha256(phoneKey)));
        RemoteProtocol.writeFrame(output, 6, stream -> { });
        return true;
    }

    private boolean pairByQr(byte[] qrNonce, FrameReader first, InputStream input, OutputStream output)
            throws IOException, GeneralSecurityException {
        byte[] phoneKey = RemoteProtocol.readBytes(first.stream, 1, 4096);
        byte[] phoneNonce = RemoteProtocol.readBytes(first.stream, 32, 32);
        first.close();
        byte[] secret = qrSecrets.remove(RemoteProtocol.toHex(qrNonce));
        if (secret == null) return false;
        byte[][] challenge = challenge(output, 14);
        FrameReader answer = RemoteProtocol.readFrame(input);
        answer.expect(15);
        byte[] signature = RemoteProtocol.readBytes(answer.stream, 1, 1024);
        byte[] hmac = RemoteProtocol.readBytes(answer.stream, 32, 32);
        answer.close();
        byte[] transcript = RemoteProtocol.buildMessage("qr-pair-v2", keys.getPublic().getEncoded(), phoneKey,
                qrNonce, phoneNonce, challenge[0], challenge[1]);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        if (!MessageDigest.isEqual(hmac, mac.doFinal(transcript))
                || !RemoteProtocol.verify(RemoteProtocol.parsePublicKey(phoneKey), transcript, signature)) {
            return false;
        }
        paired.add(RemoteProtocol.toHex(RemoteProtocol.sha256(phoneKey)));
        byte[] acknowledgement = RemoteProtocol.sign(keys.getPrivate(),
                RemoteProtocol.buildMessage("qr-ok-v2", transcript, signature, hmac));
        RemoteProtocol.writeFrame(output, 16, stream -> RemoteProtocol.writeBytes(stream, acknowledgement));
        return true;
    }

    /** Sends the projector's nonce (32 bytes) and proof (16 bytes) as frame type. */
    private static byte[][] challenge(OutputStream output, int type) throws IOException {
        byte[][] challenge = {random(32), random(16)};
        RemoteProtocol.writeFrame(output, type, stream -> {
            RemoteProtocol.writeBytes(stream, challenge[0]);
            RemoteProtocol.writeBytes(stream, challenge[1]);
        });
        return challenge;
    }

    private JSONObject command(JSONObject request) throws IOException, JSONException, GeneralSecurityException {
        String token = request.optString("token");
        switch (request.optString("op")) {
            case "status":
                return new JSONObject().put("ok", true).put("port", port).put("paired", paired.size())
                        .put("uploads", uploads.size()).put("downloads", downloads.size());
            case "transferBegin": {
                String name = request.getString("name");
                File part = uploads.get(token);
                if (part == null || !name.equals(uploadNames.get(token))) {
                    token = RemoteProtocol.toHex(random(16));
                    part = new File(new File(folder, ".uploads"), token + ".part");
                    Files.createDirectories(part.getParentFile().toPath());
                    Files.write(part.toPath(), new byte[0]);
                    uploads.put(token, part);
                    uploadNames.put(token, name);
                }
                return new JSONObject().put("ok", true).put("token", token).put("offset", part.length())
                        .put("chunk", CHUNK).put("prefix", hash(part));
            }
            case "transferChunk": {
                File part = uploads.get(token);
                if (part == null || request.getLong("offset") != part.length()) return failure("offset");
                try (FileOutputStream output = new FileOutputStream(part, true)) {
                    output.write(Base64.getDecoder().decode(request.getString("data")));
                }
                return new JSONObject().put("ok", true).put("received", part.length());
            }
            case "transferFinish": {
                File part = uploads.get(token);
                if (part == null || !hash(part).equals(request.getString("sha256"))) return failure("checksum");
                File target = new File(folder, uploadNames.remove(token));
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                uploads.remove(token);
                return new JSONObject().put("ok", true).put("message", "saved " + target.getName());
            }
            case "transferDiscard": {
                File part = uploads.remove(token);
                if (part != null) part.delete();
                uploadNames.remove(token);
                downloads.remove(token);
                return new JSONObject().put("ok", true);
            }
            case "transferDownload": {
                File file = new File(folder, request.getString("path"));
                if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
                    return failure("not found");
                }
                if (!file.equals(downloads.get(token))) token = RemoteProtocol.toHex(random(16));
                downloads.put(token, file);
                return new JSONObject().put("ok", true).put("token", token).put("sha256", hash(file))
                        .put("name", file.getName()).put("size", file.length());
            }
            case "transferRead": {
                File file = downloads.get(token);
                long offset = request.getLong("offset");
                if (file == null || offset < 0 || offset >= file.length()) return failure("offset");
                byte[] data = new byte[(int) Math.min(CHUNK, file.length() - offset)];
                try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                    reader.seek(offset);
                    reader.readFully(data);
                }
                return new JSONObject().put("ok", true).put("data", Base64.getEncoder().encodeToString(data))
                        .put("received", offset + data.length);
            }
            default:
                return failure("unknown op");
        }
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("ok", false).put("message", message);
    }

    private static String hash(File file) throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return RemoteProtocol.toHex(digest.digest());
    }

    private static byte[] random(int length) {
        byte[] value = new byte[length];
        RemoteProtocol.random.nextBytes(value);
        return value;
    }
}
