/*
 * Holds the state for one pending request: the listener to answer, its request code, a Handler on
 * the main looper, and one prebuilt ErrorMessage task built with code 14. requestCounter is static
 * and atomic, so it is shared by every session in the process.
 */
package app.remote2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import d2.ProgressListener;
import common.ErrorMessage;
import uz.vidda.vidda_nova_remote.MainActivity;

public final class RemoteSession {
    public static final AtomicInteger requestCounter = new AtomicInteger();
    public ProgressListener callback;
    public int requestCode;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ErrorMessage timeoutTask = new ErrorMessage(this, 14);
    public final MainActivity activity;

    public RemoteSession(MainActivity activity) {
        this.activity = activity;
    }
}
