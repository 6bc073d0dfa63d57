package app.remote;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import common.PairingPayload;

/**
 * The projector's pairing QR: remote-pair:HOST:PORT:FINGERPRINT:NONCE:SECRET, the nonce (16 bytes)
 * and the secret (32 bytes) in base64url without padding.
 */
public final class PairingQr {
    /** Groups: host, port, fingerprint, nonce, secret. */
    public static final Pattern QR_PATTERN = Pattern.compile(
            "remote-pair:([^:]{1,253}):([0-9]{1,5}):([a-f0-9]{64}):([A-Za-z0-9_-]{22}):([A-Za-z0-9_-]{43})");

    private PairingQr() {
    }

    /** The key must be the one whose fingerprint the QR carries. */
    public static void verifyPin(PairingPayload pairing, PublicKey key) throws GeneralSecurityException {
        if (!MessageDigest.isEqual(RemoteProtocol.fingerprint(key).getBytes(StandardCharsets.US_ASCII),
                pairing.pin.getBytes(StandardCharsets.US_ASCII))) {
            throw new GeneralSecurityException("qr_pin_mismatch");
        }
    }

    public static void verifyPeerKey(PairingPayload pairing, PublicKey peerKey) throws GeneralSecurityException {
        verifyPin(pairing, peerKey);
    }
}
