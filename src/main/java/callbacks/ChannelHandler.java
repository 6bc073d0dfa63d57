package callbacks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import app.remote2.DispatchTask;
import app.remote2.ReleaseInfo;
import app.remote2.UpdateChannel;
import app.remote2.UpdateManager;
import d2.ProgressListener;
import rpc.RemoteRequest;
import rpc.RpcHandler;

/**
 * Kind 15 handles the updates channel: check answers a newer release as a map, or null; install
 * downloads and verifies it and hands the installer intent to DispatchTask kind 1.
 */
public final class ChannelHandler implements RpcHandler {
    public final UpdateChannel updates;
    public final int kind;

    public ChannelHandler(UpdateChannel updates, int kind) {
        this.updates = updates;
        this.kind = kind;
    }

    @Override
    public void handleRequest(RemoteRequest request, ProgressListener result) {
        boolean install = "install".equals(request.command);
        if (!install && !"check".equals(request.command)) {
            result.notImplemented();
            return;
        }
        try {
            updates.executor.execute(() -> update(install, result));
        } catch (RejectedExecutionException error) {
            result.error("update", "Проверка обновлений закрыта", null);
        }
    }

    private void update(boolean install, ProgressListener result) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            UpdateManager manager = updates.updateChecker;
            ReleaseInfo release = manager.refreshManifest(true);
            HashMap<String, Object> value = null;
            if (manager.isNewer(release)) {
                value = new HashMap<>();
                value.put("version", release.version);
                value.put("code", release.code);
                value.put("size", release.size);
                value.put("channel", release.channel);
                value.put("notes", release.notes);
            }
            if (!install) {
                main.post(new ResultMessage(25, result, value));
                return;
            }
            Intent intent = value == null ? null : manager.installIntent(manager.download(release));
            main.post(new DispatchTask(updates, intent, result, value));
        } catch (Exception error) {
            main.post(new DispatchTask(result, "update", "Не удалось получить обновление. Проверьте подключение к интернету.", null, 0));
        }
    }
}
