package app.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The framing and crypto helpers of the remote protocol. A frame is int length, int version (1),
 * int type and the payload; the length counts what follows it and is at most MAX_FRAME.
 */
public final class RemoteProtocol {
    public static final int VERSION = 1;
    public static final int MAX_FRAME = 524288;
    public static final SecureRandom random = new SecureRandom();

    private RemoteProtocol() {
    }

    public static void writeFrame(OutputStream output, int type, PayloadWriter payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        data.writeInt(VERSION);
        data.writeInt(type);
        payload.writePayload(data);
        data.flush();
        if (body.size() > MAX_FRAME) throw new IOException("oversize");
        DataOutputStream raw = new DataOutputStream(output);
        raw.writeInt(body.size());
        body.writeTo(raw);
        raw.flush();
    }

    /** An EOFException before or inside the frame is let through: it tells a closed link. */
    public static FrameReader readFrame(InputStream input) throws IOException {
        DataInputStream raw = new DataInputStream(input);
        int length = raw.readInt();
        if (length < 8 || length > MAX_FRAME) throw new IOException("frame_length");
        byte[] body = new byte[length];
        raw.readFully(body);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
        if (data.readInt() != VERSION) throw new IOException("frame_version");
        return new FrameReader(data.readInt(), data);
    }

    public static void writeBytes(DataOutputStream stream, byte[] value) throws IOException {
        stream.writeInt(value.length);
        stream.write(value);
    }

    public static byte[] readBytes(DataInputStream stream, int min, int max) throws IOException {
        int length = stream.readInt();
        if (length < min || length > max) throw new IOException("field_length");
        byte[] value = new byte[length];
        stream.readFully(value);
        return value;
    }

    /** The label's UTF-8 and then each part, each as length and bytes. */
    public static byte[] buildMessage(String label, byte[]... parts) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            writeBytes(data, label.getBytes(StandardCharsets.UTF_8));
            for (byte[] part : parts) writeBytes(data, part);
            data.flush();
            return body.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static byte[] sign(PrivateKey key, byte[] message) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(message);
        return signature.sign();
    }

    public static boolean verify(PublicKey key, byte[] message, byte[] signed) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(message);
        return signature.verify(signed);
    }

    public static PublicKey parsePublicKey(byte[] encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static String toHex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte b : value) text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return text.toString();
    }

    public static String fingerprint(PublicKey key) {
        return toHex(sha256(key.getEncoded()));
    }

    /** Base64url without padding. */
    public static byte[] decodeBytes(String text) throws IOException {
        if (!text.matches("[A-Za-z0-9_-]*")) throw new IOException("base64");
        try {
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException error) {
            throw new IOException("base64", error);
        }
    }

    /** Site-local, link-local, loopback or a unique local IPv6 address (fc00::/7). */
    public static boolean isPrivateAddress(InetAddress address) {
        return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress()
                || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
    }
}
