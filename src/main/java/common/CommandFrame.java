package common;

import java.io.DataOutputStream;
import java.io.IOException;

import app.remote.PayloadWriter;
import app.remote.RemoteProtocol;
import app.remote2.RemoteConnection;

/**
 * The pairing request (frame 1): the phone's public key and its commitment.
 */
public final class CommandFrame implements PayloadWriter {
    public final int kind;
    public final RemoteConnection connection;
    public final byte[] commitment;

    public CommandFrame(int kind, RemoteConnection connection, byte[] commitment) {
        this.kind = kind;
        this.connection = connection;
        this.commitment = commitment;
    }

    @Override
    public void writePayload(DataOutputStream stream) throws IOException {
        RemoteProtocol.writeBytes(stream,
                connection.identityKeys.certificate.getPublicKey().getEncoded());
        RemoteProtocol.writeBytes(stream, commitment);
    }
}
