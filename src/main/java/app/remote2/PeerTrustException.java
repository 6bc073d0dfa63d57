/*
 * An IOException that carries a trust reason both as its message and in a field for direct
 * reading.
 */
package app.remote2;

import java.io.IOException;

public final class PeerTrustException extends IOException {
    public final String reason;

    public PeerTrustException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
