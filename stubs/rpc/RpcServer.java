package rpc;

/**
 * Stand-in for the Flutter engine's method channel (host): one named channel on a messenger.
 */
public final class RpcServer {
    public final A.a_2 messenger;
    public final String name;
    public final int codec;

    public RpcServer(A.a_2 messenger, String name, int codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** A null handler takes the channel off the messenger, as Flutter does. */
    public void setHandler(RpcHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    /** A call from the app to the Dart UI: the messenger records it. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sent.add(new A.a_2.Call(name, method, arguments));
    }
}
