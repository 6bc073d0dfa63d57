/*
 * Runs one of three queued jobs on a worker thread, chosen by the which field that the
 * constructors set. For which 0 it carries out a remote request on a RemoteConnection. It checks
 * the connection epoch under the session lock, dispatches on the command string to a session
 * method, and posts either a result or a failure to the main handler for the listener. On failure
 * it turns the exception into a reason code, decides whether to drop the connection, and picks a
 * user-facing message by reason and then by session.stage. For any other which it forwards a frame
 * and token to a ConnectionHandler.
 */
package app.remote2;

import android.net.Uri;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

import A.CallbackTask;
import callbacks.ResultMessage;
import d2.ProgressListener;
import rpc.RemoteRequest;
import t.ConnectionHandler;
import t.Frame;
import t.Listener;
import t.Response;
import camera.Acknowledgement;

/**
 * Holds its inputs in untyped final fields so one class can carry all three jobs, and run casts
 * them back according to which.
 */
public final class RemoteRequestTask implements Runnable {
    /** Selects which of the bundled tasks {@link #run()} performs. */
    public final int which;
    /**
     * The RemoteConnection when which is 0, otherwise the ConnectionHandler that receives the
     * frame.
     */
    public final Object owner;
    /**
     * For which 0 this is the connection epoch captured when the task was built, and it is
     * compared with session.connectionEpoch before any work. For other values it is passed to the
     * handler unchanged.
     */
    public final long token;
    public final Object request;
    public final Object callback;

    /**
     * Builds a which-0 task. The epoch should be the session's connectionEpoch at queue time,
     * because any later reconnect or close makes the task fail as cancelled.
     */
    public RemoteRequestTask(RemoteConnection connection, long epoch, RemoteRequest request, ProgressListener listener) {
        which = 0;
        this.owner = connection;
        token = epoch;
        this.request = request;
        this.callback = listener;
    }

    @Override
    public final void run() {
        switch (which) {
            case 0: {
                RemoteConnection session = (RemoteConnection) this.owner;
                long epoch = token;
                RemoteRequest remoteRequest = (RemoteRequest) this.request;
                ProgressListener listener = (ProgressListener) this.callback;
                Exception failure;
                try {
                    // Resets the stage marker. The failure path reads session.stage again
                    // afterwards, so any stage recorded by the session methods called below
                    // replaces this value and selects the message.
                    session.stage = "request";
                    synchronized (session.lock) {
                        // A task queued before a close or reconnect must not act on the newer
                        // connection. It fails as "cancelled", and for the connect-family
                        // methods that failure still drops the connection.
                        if (session.closed || epoch != session.connectionEpoch) {
                            throw new IOException("cancelled");
                        }
                    }
                    String method = remoteRequest.command;
                    Object result;
                    // A null command makes the string switch throw NullPointerException, which the
                    // catch handles. Since null is not in the connect-family list, the result is
                    // operation_failed and the connection is kept.
                    switch (method) {
                        case "connect": {
                            String host = (String) remoteRequest.argument("host");
                            Object port = remoteRequest.argument("port");
                            // A missing or non-numeric port fails here. For example, pair with the
                            // port given as the string "8080" reaches the catch, and because pair
                            // is connect-family the connection is dropped and the reason becomes
                            // connection_lost.
                            if (!(port instanceof Number)) {
                                throw new IOException("port");
                            }
                            // intValue truncates a fractional port, so 8080.9 becomes 8080.
                            result = session.connect(host, ((Number) port).intValue(), false, null, "", -1L);
                            break;
                        }
                        case "reconnect":
                            result = session.reconnect();
                            break;
                        case "pair": {
                            String host = (String) remoteRequest.argument("host");
                            Object port = remoteRequest.argument("port");
                            if (!(port instanceof Number)) {
                                throw new IOException("port");
                            }
                            result = session.connect(host, ((Number) port).intValue(), true, null, "", -1L);
                            break;
                        }
                        case "pairQr":
                            result = session.pairFromQrText((String) remoteRequest.argument("qr"));
                            break;
                        case "confirm": {
                            // The result is set before confirmPairing so it is ready to post. Only
                            // a Boolean true match argument counts as a match, while null, false
                            // or the string "true" all confirm as no match.
                            result = Boolean.TRUE;
                            session.confirmPairing(Boolean.TRUE.equals(remoteRequest.argument("match")));
                            break;
                        }
                        case "command":
                            // A malformed json argument throws JSONException, which is treated
                            // like any non-transport failure: operation_failed, with no
                            // disconnect.
                            result = session.sendCommand(new JSONObject((String) remoteRequest.argument("json"))).toString();
                            break;
                        case "upload": {
                            Uri contentUri = session.contentUri;
                            // No file has been chosen. The stage is still request here, so this
                            // yields operation_failed and the default message, and the connection
                            // stays up.
                            if (contentUri == null) {
                                throw new IOException("file");
                            }
                            // fileInfo is expected to hold a String name and a Long size. A
                            // non-null value of another type fails the cast with
                            // ClassCastException and is reported as operation_failed.
                            HashMap fileInfo = session.readFileInfo(contentUri);
                            result = session.openFileTransfer()
                                    .uploadFile(contentUri, (String) fileInfo.get("name"), (Long) fileInfo.get("size"),
                                            new JSONObject((String) remoteRequest.argument("json"))).toString();
                            break;
                        }
                        case "download": {
                            FileTransfer transfer = session.openFileTransfer();
                            String path = (String) remoteRequest.argument("path");
                            result = transfer.downloadFile(session.saveUri, path).toString();
                            // saveUri is cleared only after a successful download, so if
                            // downloadFile throws it is kept.
                            session.saveUri = null;
                            break;
                        }
                        default:
                            // An unknown method posts its own callback and skips both the result
                            // and the error path.
                            session.mainHandler.post(new CallbackTask(listener, 13));
                            return;
                    }
                    // result must be Serializable. A failed cast here is also caught below, so for
                    // a connect-family method it would drop the connection.
                    session.mainHandler.post(new ResultMessage(25, listener, (Serializable) result));
                    return;
                } catch (Exception e) {
                    failure = e;
                }
                // Any failure of a connect-family method drops the connection. Other methods
                // drop it only on a TransportException.
                boolean connectFamily = Arrays.asList(new String[]{"connect", "reconnect", "pair", "pairQr", "confirm"})
                        .contains(remoteRequest.command);
                boolean connectionLost = failure instanceof TransportException || connectFamily;
                if (connectionLost) {
                    session.disconnect();
                }
                // Holds the stage left by the failed call, or request if nothing changed it.
                String stage = session.stage;
                String reason;
                // Order matters. A PeerTrustException reason wins, then EOF during the auth
                // stages, then connection_lost. For connect-family methods the stage switch
                // below is reached only through a PeerTrustException reason or
                // authorization_failed, because otherwise connectionLost is already true.
                if (failure instanceof PeerTrustException) {
                    reason = ((PeerTrustException) failure).reason;
                } else if (connectFamily && failure instanceof EOFException
                        && ("auth_challenge".equals(stage) || "auth_proof".equals(session.stage))) {
                    reason = "authorization_failed";
                } else if (connectionLost) {
                    reason = "connection_lost";
                } else {
                    reason = "operation_failed";
                }
                String message;
                // Four reason codes get their own message before the stage is considered. Any
                // other PeerTrustException reason, as well as authorization_failed and
                // operation_failed, falls through to the stage switch.
                if ("connection_lost".equals(reason)) {
                    message = "Связь прервалась. Восстанавливаем подключение; отправленная команда повторяться не будет.";
                } else if ("qr_pin_mismatch".equals(reason)) {
                    message = "QR не соответствует ключу проектора. Подключение заблокировано. Откройте новый QR на нужном проекторе.";
                } else if ("pairing_required".equals(reason)) {
                    message = "Этот проектор ещё не сопряжён с телефоном. Откройте «Добавить телефон» в Nova на проекторе.";
                } else if ("identity_changed".equals(reason)) {
                    message = "Ключ проектора отличается от сохранённого. Подключение заблокировано: проверьте адрес и устройство. Доверие автоматически не заменяется.";
                } else {
                    // The message depends on the stage at which the exchange failed.
                    switch (stage) {
                        case "auth_proof":
                        case "auth_challenge":
                            message = "Проектор не подтвердил сохранённую авторизацию телефона. Если доступ был отозван, выполните сопряжение заново.";
                            break;
                        case "pair_challenge":
                        case "pair_request":
                            message = "Проектор не начал сопряжение. Откройте в Nova на проекторе «Сетевой пульт» → «Добавить телефон» и повторите попытку.";
                            break;
                        case "qr_challenge":
                            message = "Проектор не принял QR: он мог истечь или уже использоваться. Откройте новый QR и отсканируйте его ещё раз.";
                            break;
                        case "address":
                            message = "Не удалось найти локальный адрес проектора. Проверьте адрес и подключение к сети.";
                            break;
                        case "trust_save":
                            message = "Не удалось сохранить сопряжение на телефоне. Подключение не подтверждено.";
                            break;
                        case "pair_confirm":
                            message = "Сопряжение не завершено. Код нужно подтвердить на обоих устройствах до окончания времени ожидания.";
                            break;
                        case "qr_ack":
                        case "qr_proof":
                            message = "Подключение по QR не подтверждено. Повторной отправки не было. Откройте новый QR на проекторе и повторите сканирование.";
                            break;
                        case "pair_proof":
                        case "pair_reveal":
                            message = "Не удалось проверить защищённый обмен при сопряжении. Код не подтверждён. Повторите попытку на обоих устройствах.";
                            break;
                        case "identity":
                            message = "Не удалось открыть защищённый ключ телефона. Код сопряжения ещё не создавался.";
                            break;
                        case "tcp":
                            message = "Приёмник Nova недоступен. Проверьте, что сетевой пульт включён, и используйте его порт, не порт ADB.";
                            break;
                        case "tls":
                            message = "Не удалось установить защищённое соединение с проектором (TLS). Код сопряжения ещё не создавался. Проверьте версии Nova и дату на обоих устройствах.";
                            break;
                        case "qr_parse":
                            message = "QR не подходит для подключения VIDDA Nova. Откройте «Добавить телефон» на проекторе.";
                            break;
                        default:
                            message = "Не удалось выполнить действие. Команда автоматически не повторяется. Проверьте подключение и обновите состояние проектора.";
                            break;
                    }
                }
                // Logs only the stage and reason code, not the message text.
                Log.w("NovaRemote", "failure stage=" + stage + " code=" + reason);
                HashMap details = new HashMap<>();
                details.put("stage", stage);
                // Tells the listener whether disconnect was called above.
                details.put("connectionLost", connectionLost);
                // Posted to the main handler so the listener runs there. Every failure ends here
                // with exactly one post.
                session.mainHandler.post(new DispatchTask(listener, reason, message, details, 0));
                return;
            }
            // Delegates to the handler with the stored frame, token and callback object.
            case 1:
                ((ConnectionHandler) this.owner).handleResponse((Frame) this.request, token, (Response) this.callback);
                return;
            // Every which other than 0 and 1 lands here.
            default:
                ((ConnectionHandler) this.owner).handleAcknowledgement((Frame) this.request, token, (Acknowledgement) this.callback);
                return;
        }
    }

    /**
     * which must not be 0 here, since case 0 casts owner to RemoteConnection.
     */
    public RemoteRequestTask(ConnectionHandler connectionHandler, Frame frame, long token, Listener listener, int which) {
        // Arguments are stored directly, and the token is passed through without being checked
        // against any epoch.
        this.which = which;
        owner = connectionHandler;
        request = frame;
        this.token = token;
        callback = listener;
    }
}
