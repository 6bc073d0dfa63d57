/*
 * Wraps a lower-level exception as an IOException with the fixed message "transport", keeping it
 * as the cause.
 */
package app.remote2;

import java.io.IOException;

public final class TransportException extends IOException {
    public TransportException(Exception cause) {
        super("transport", cause);
    }
}
