package common;

/**
 * What a pairing QR carries: the projector's address, its key fingerprint (pin), the one-time
 * nonce and the shared secret.
 */
public final class PairingPayload {
    public final String host;
    public final int port;
    public final String pin;
    public final byte[] nonce;
    public final byte[] secret;

    public PairingPayload(String host, int port, String pin, byte[] nonce, byte[] secret) {
        this.host = host;
        this.port = port;
        this.pin = pin;
        this.nonce = nonce;
        this.secret = secret;
    }
}
