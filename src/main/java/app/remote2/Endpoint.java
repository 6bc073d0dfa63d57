/*
 * Immutable host and port pair, with the host held as a textual address.
 */
package app.remote2;

public final class Endpoint {
    public final String host;
    public final int port;

    public Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
