package common;

import app.remote2.RemoteConnection;
import app.remote2.RemoteSession;
import d2.ProgressListener;

/**
 * Kind 12 tells the UI that the link dropped; kind 14 is the speech timeout, which cancels itself,
 * closes the recognizer and answers null. MainActivity.onDestroy runs it too.
 */
public final class ErrorMessage implements Runnable {
    public final Object owner;
    public final int kind;

    public ErrorMessage(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 12) {
            ((RemoteConnection) owner).rpcServer.invokeMethod("connectionLost", null);
            return;
        }
        RemoteSession session = (RemoteSession) owner;
        session.mainHandler.removeCallbacks(session.timeoutTask);
        ProgressListener speechResult = session.callback;
        session.callback = null;
        if (speechResult != null) {
            try {
                // The recognizer is closed by its request code; errors are ignored, as the activity
                // may be going away.
                session.activity.finishActivity(session.requestCode);
            } catch (RuntimeException ignored) {
            }
            speechResult.success(null);
        }
    }
}
