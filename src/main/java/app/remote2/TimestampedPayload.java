package app.remote2;

import java.io.DataOutputStream;
import java.io.IOException;

import app.remote.PayloadWriter;
import app.remote.RemoteProtocol;

/**
 * Writes one record in a fixed order. A reader must read the long first and then the bytes.
 */
public final class TimestampedPayload implements PayloadWriter {
    public final long timestamp;
    public final byte[] payload;

    public TimestampedPayload(long timestamp, byte[] payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public final void writePayload(DataOutputStream stream) throws IOException {
        // writeLong always writes 8 bytes, high byte first.
        stream.writeLong(this.timestamp);
        RemoteProtocol.writeBytes(stream, this.payload);
    }
}
