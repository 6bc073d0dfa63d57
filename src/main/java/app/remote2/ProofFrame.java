package app.remote2;

import java.io.DataOutputStream;
import java.io.IOException;

import app.remote.PayloadWriter;
import app.remote.RemoteProtocol;

/**
 * Two byte fields: kind 0 is the pairing reveal (nonce, signature), kind 1 the QR proof
 * (signature, HMAC).
 */
public final class ProofFrame implements PayloadWriter {
    public final byte[] first;
    public final byte[] second;
    public final int kind;

    public ProofFrame(byte[] first, byte[] second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void writePayload(DataOutputStream stream) throws IOException {
        RemoteProtocol.writeBytes(stream, first);
        RemoteProtocol.writeBytes(stream, second);
    }
}
