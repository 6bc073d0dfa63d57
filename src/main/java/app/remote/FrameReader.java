package app.remote;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One received frame: its type and a stream over its payload.
 */
public final class FrameReader {
    public final int type;
    public final DataInputStream stream;

    public FrameReader(int type, DataInputStream stream) {
        this.type = type;
        this.stream = stream;
    }

    public void expect(int expectedType) throws IOException {
        if (type != expectedType) {
            throw new IOException("frame_type");
        }
    }

    /** The payload must have been read to its end. */
    public void close() throws IOException {
        if (stream.available() > 0) {
            throw new IOException("frame_trailing");
        }
    }
}
