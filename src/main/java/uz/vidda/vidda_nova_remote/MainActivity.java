/*
 * Activity hosting the Flutter engine that builds a RemoteConnection and an UpdateChannel on the
 * engine's messenger in configureFlutterEngine. onActivityResult routes results to callbacks held
 * by the connection: recognized speech text, a picked file handed to its executor, or a stored
 * save Uri. onDestroy stops speech, the connection, its executor, channel and network callback,
 * then the update channel. Until configureFlutterEngine has run, results are ignored and teardown
 * skips both helpers.
 */
package uz.vidda.vidda_nova_remote;

import A.a_2;

import kotlin.jvm.internal.Intrinsics;

import app.remote2.NetworkWatcher;
import app.remote2.RemoteConnection;
import app.remote2.RemoteSession;
import app.remote2.UpdateChannel;

import U1.c_2;

import V1.b_2;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.speech.RecognizerIntent;

import d2.ProgressListener;

import io.flutter.embedding.android.g_2;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class MainActivity extends g_2 {
    private UpdateChannel updates;
    private RemoteConnection remote;

    @Override // io.flutter.embedding.android.g_2
    public void configureFlutterEngine(c_2 engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        super.configureFlutterEngine(engine);
        // Both helpers are built on the messenger T of engine.c, and the fields stay null until
        // this runs, which is what the null checks in the other two methods rely on.
        b_2 dartExecutor = engine.c;
        a_2 messenger = dartExecutor.T;
        this.remote = new RemoteConnection(this, messenger);
        a_2 binaryMessenger = dartExecutor.T;
        Intrinsics.checkNotNullExpressionValue(binaryMessenger, "getBinaryMessenger(...)");
        this.updates = new UpdateChannel(this, binaryMessenger);
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RemoteConnection remoteConnection = this.remote;
        if (remoteConnection == null) {
            return;
        }
        RemoteSession speech = remoteConnection.speechHandler;
        int speechRequestCode = speech.requestCode;
        Uri contentUri = null;
        // The speech handler's own code is checked first, so it wins even if it equals 0x2c7 or
        // 0x2c6. Any code that matches none of the three is dropped.
        if (requestCode != speechRequestCode) {
            if (requestCode != 0x2c7) {
                if (requestCode == 0x2c6) {
                    // The callback is taken and cleared before any branch, so a later result with
                    // this code finds nothing to answer.
                    ProgressListener pendingResult = remoteConnection.pendingFileResult;
                    if (pendingResult != null) {
                        remoteConnection.pendingFileResult = null;
                        // A cancel or a missing Uri answers null.
                        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                            contentUri = null;
                        } else {
                            Uri picked = data.getData();
                            // The Uri is recorded on the connection before the grant and the task,
                            // so it stays set even if the executor rejects the work.
                            remoteConnection.contentUri = picked;
                            try {
                                // Persistable read access is requested; a refused grant does
                                // not stop the transfer.
                                remoteConnection.activity.getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException ignored) {
                            }
                            try {
                                // The work runs on the connection's executor with the picked Uri
                                // and the callback it is left to answer. A rejected task is
                                // answered with a busy error instead.
                                remoteConnection.executor.execute(new G.PickedFileTask(remoteConnection, picked, pendingResult, 8));
                                return;
                            } catch (RejectedExecutionException ignored) {
                                pendingResult.error("busy", "Передача ещё выполняется", null);
                                return;
                            }
                        }
                        pendingResult.success(contentUri);
                        return;
                    }
                    return;
                }
                return;
            }
            // The 0x2c7 result shares pendingFileResult with the 0x2c6 result and clears it before
            // answering, so a repeat result does nothing.
            ProgressListener pendingSaveResult = remoteConnection.pendingFileResult;
            if (pendingSaveResult != null) {
                remoteConnection.pendingFileResult = null;
                // The caller gets true only when a Uri came back; on cancel, saveUri is reset to
                // null and any earlier Uri is replaced.
                if (resultCode == RESULT_OK && data != null) {
                    contentUri = data.getData();
                }
                remoteConnection.saveUri = contentUri;
                pendingSaveResult.success(Boolean.valueOf(contentUri != null));
                return;
            }
            return;
        }
        // The timeout is cancelled and the callback cleared before answering, so the timeout task
        // cannot answer the same request a second time.
        speech.mainHandler.removeCallbacks(speech.timeoutTask);
        ProgressListener speechResult = speech.callback;
        speech.callback = null;
        if (speechResult != null) {
            if (resultCode != RESULT_OK || data == null) {
                speechResult.success(null);
                return;
            }
            // Reading the extras is wrapped so that a RuntimeException becomes a speech_result
            // error instead of leaving the callback unanswered.
            try {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognition result is used; a null or empty list answers null.
                String text = (results == null || results.isEmpty()) ? null : results.get(0);
                // A phrase of 8193 or more characters is refused with an error, while exactly 8192
                // passes.
                if (text != null && text.length() > 8192) {
                    speechResult.error("speech_length", "Фраза слишком длинная. Продиктуйте её по частям.", null);
                } else {
                    speechResult.success(text);
                }
            } catch (RuntimeException ignored) {
                speechResult.error("speech_result", "Телефон не вернул текст распознавания", null);
            }
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        RemoteConnection remoteConnection = this.remote;
        if (remoteConnection != null) {
            RemoteSession speech = remoteConnection.speechHandler;
            // Speech is cleaned up as on its timeout: cancel the timeout and clear the callback,
            // then answer null so the caller is not left waiting.
            speech.timeoutTask.run();
            remoteConnection.closed = true;
            remoteConnection.disconnect();
            // shutdownNow drops queued tasks and interrupts running ones.
            remoteConnection.executor.shutdownNow();
            remoteConnection.rpcServer.setHandler(null);
            ConnectivityManager connectivityManager = remoteConnection.connectivityManager;
            if (connectivityManager != null) {
                NetworkWatcher networkWatcher = remoteConnection.networkCallback;
                if (networkWatcher != null) {
                    // Unregistering is tried only when both the manager and the callback exist. A
                    // RuntimeException, such as for a callback that was never registered, is
                    // ignored.
                    try {
                        connectivityManager.unregisterNetworkCallback(networkWatcher);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        UpdateChannel updateChannel = this.updates;
        if (updateChannel != null) {
            // busy is set before the handler is removed, and shutdown still lets already queued
            // update work finish.
            updateChannel.busy.set(true);
            updateChannel.channel.setHandler(null);
            updateChannel.executor.shutdown();
        }
        super.onDestroy();
    }

}
