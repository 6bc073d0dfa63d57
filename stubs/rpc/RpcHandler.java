package rpc;

import d2.ProgressListener;

/**
 * Stand-in for the Flutter engine's method call handler (host).
 */
public interface RpcHandler {
    void handleRequest(RemoteRequest request, ProgressListener result);
}
