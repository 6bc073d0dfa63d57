package callbacks;

import app.remote2.RemoteConnection;
import d2.ProgressListener;

/**
 * Kind 25 answers a method call with value; kind 23 sends transfer progress to the UI on the
 * connection's channel.
 */
public final class ResultMessage implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ResultMessage(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 23) {
            ((RemoteConnection) target).rpcServer.invokeMethod("transferProgress", value);
        } else {
            ((ProgressListener) target).success(value);
        }
    }
}
