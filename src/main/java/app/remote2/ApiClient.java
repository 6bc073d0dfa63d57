package app.remote2;

import java.io.DataOutputStream;
import java.io.IOException;

import app.remote.PayloadWriter;
import app.remote.RemoteProtocol;

/**
 * A client of the connection's session; as a frame payload it is the auth request (frame 9), the
 * phone's public key.
 */
public final class ApiClient implements PayloadWriter {
    public final RemoteConnection session;

    public ApiClient(RemoteConnection session) {
        this.session = session;
    }

    @Override
    public void writePayload(DataOutputStream stream) throws IOException {
        RemoteProtocol.writeBytes(stream,
                session.identityKeys.certificate.getPublicKey().getEncoded());
    }
}
