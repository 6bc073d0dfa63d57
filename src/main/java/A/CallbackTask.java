package A;

import d2.ProgressListener;

/**
 * Kind 13 answers a method call that the channel does not know as not implemented.
 */
public final class CallbackTask implements Runnable {
    public final ProgressListener listener;
    public final int kind;

    public CallbackTask(ProgressListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        listener.notImplemented();
    }
}
