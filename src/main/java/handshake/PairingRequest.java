package handshake;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PublicKey;

import app.remote.PayloadWriter;
import app.remote.RemoteProtocol;
import common.PairingPayload;

/**
 * The QR pairing request (frame 13): the QR nonce, the phone's public key and its nonce.
 */
public final class PairingRequest implements PayloadWriter {
    public final PairingPayload pairing;
    public final PublicKey clientKey;
    public final byte[] clientNonce;

    public PairingRequest(PairingPayload pairing, PublicKey clientKey, byte[] clientNonce) {
        this.pairing = pairing;
        this.clientKey = clientKey;
        this.clientNonce = clientNonce;
    }

    @Override
    public void writePayload(DataOutputStream stream) throws IOException {
        RemoteProtocol.writeBytes(stream, pairing.nonce);
        RemoteProtocol.writeBytes(stream, clientKey.getEncoded());
        RemoteProtocol.writeBytes(stream, clientNonce);
    }
}
