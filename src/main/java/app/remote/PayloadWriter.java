package app.remote;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The payload of one frame, written after its version and type.
 */
public interface PayloadWriter {
    void writePayload(DataOutputStream stream) throws IOException;
}
