package G;

import android.net.Uri;

import app.remote2.DispatchTask;
import app.remote2.RemoteConnection;
import callbacks.ResultMessage;
import d2.ProgressListener;

/**
 * Kind 8 reads a picked file's name and size on the executor and answers on the main thread.
 */
public final class PickedFileTask implements Runnable {
    public final RemoteConnection connection;
    public final Uri uri;
    public final ProgressListener listener;
    public final int kind;

    public PickedFileTask(RemoteConnection connection, Uri uri, ProgressListener listener, int kind) {
        this.connection = connection;
        this.uri = uri;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        Runnable answer;
        try {
            answer = new ResultMessage(25, listener, connection.readFileInfo(uri));
        } catch (Exception error) {
            answer = new DispatchTask(listener, "file", "Не удалось прочитать выбранный файл", null, 0);
        }
        connection.mainHandler.post(answer);
    }
}
