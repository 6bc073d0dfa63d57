/*
 * Decides whether a server's TLS certificate is trusted by pinning its public key rather than
 * checking a CA chain. checkServerTrusted derives a hex identity from the SHA-256 of the key. It
 * compares that identity with the expected one and with the key stored in the session's
 * preferences under "key:" plus the identity, then maps the result to a PairingState. The
 * one-element arrays are the outputs: on rejection a reason code is written to reasons[0], and on
 * acceptance the key is handed back through keyOut[0].
 */
package app.remote2;

import common.PairingPayload;

import app.remote.PairingQr;
import app.remote.RemoteProtocol;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinningTrustManager implements X509TrustManager {
    public final RemoteConnection session;
    public final boolean migratePin;
    public final String expectedIdentity;
    public final boolean pairingMode;
    public final String[] reasons;
    public final PairingPayload qrPairing;
    public final PublicKey[] keyOut;

    public PinningTrustManager(RemoteConnection session, boolean migratePin, String expectedIdentity, boolean pairingMode, String[] reasons, PairingPayload qrPairing, PublicKey[] keyOut) {
        this.session = session;
        this.migratePin = migratePin;
        this.expectedIdentity = expectedIdentity;
        this.pairingMode = pairingMode;
        this.reasons = reasons;
        this.qrPairing = qrPairing;
        this.keyOut = keyOut;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // Rejects every client certificate chain.
        throw new CertificateException();
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        try {
            // Only a single certificate is accepted; the next lines check that it is signed by its
            // own key and is within its validity dates.
            if (certs.length != 1) {
                throw new CertificateException();
            }
            PublicKey key = RemoteProtocol.parsePublicKey(certs[0].getPublicKey().getEncoded());
            certs[0].verify(key);
            certs[0].checkValidity();
            String identity = RemoteProtocol.toHex(RemoteProtocol.sha256(key.getEncoded()));
            String encoded = RemoteProtocol.toHex(key.getEncoded());
            String stored = session.prefs.getString("key:" + identity, "");
            // With migratePin set and a presented key that differs from the stored one, the
            // required identity becomes the fixed legacy marker, so the state below is
            // IDENTITY_CHANGED unless the computed identity equals that marker.
            String requiredIdentity = migratePin && !encoded.equals(stored) ? "legacy_identity" : expectedIdentity;
            PairingState state;
            if (!requiredIdentity.isEmpty() && !requiredIdentity.equals(identity)) {
                state = PairingState.IDENTITY_CHANGED;
            } else if (stored.isEmpty()) {
                state = requiredIdentity.isEmpty()
                        ? pairingMode ? PairingState.PAIR_CANDIDATE : PairingState.NEEDS_PAIRING
                        : PairingState.IDENTITY_CHANGED;
            } else {
                state = stored.equals(encoded) ? PairingState.PINNED : PairingState.IDENTITY_CHANGED;
            }
            // Only PINNED and PAIR_CANDIDATE get past this check.
            if (state == PairingState.IDENTITY_CHANGED || state == PairingState.NEEDS_PAIRING) {
                reasons[0] = state == PairingState.IDENTITY_CHANGED ? "identity_changed" : "pairing_required";
                throw new CertificateException("peer_not_trusted");
            }
            // A QR payload adds a second check of the same key; if it fails, the reason becomes
            // qr_pin_mismatch.
            if (qrPairing != null) {
                try {
                    PairingQr.verifyPin(qrPairing, key);
                } catch (Exception e) {
                    reasons[0] = "qr_pin_mismatch";
                    throw new CertificateException("qr_identity");
                }
            }
            // The key is published only after every check has passed.
            keyOut[0] = key;
        } catch (Exception e) {
            throw new CertificateException("server_identity", e);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // An empty array names no CA as an acceptable issuer.
        return new X509Certificate[0];
    }
}
