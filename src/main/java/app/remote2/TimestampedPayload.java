/*
 * Writes a sequence number and then a byte payload as one record: first 8 big-endian bytes for the
 * long, then the payload in RemoteProtocol.writeBytes framing, the order a reader must follow.
 */
package app.remote2;

import java.io.DataOutputStream;
import java.io.IOException;

import app.remote.PayloadWriter;
import app.remote.RemoteProtocol;

public final class TimestampedPayload implements PayloadWriter {
    public final long sequence;
    public final byte[] payload;

    public TimestampedPayload(long sequence, byte[] payload) {
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override
    public final void writePayload(DataOutputStream stream) throws IOException {
        stream.writeLong(this.sequence);
        RemoteProtocol.writeBytes(stream, this.payload);
    }
}
