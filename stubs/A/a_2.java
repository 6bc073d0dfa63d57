package A;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import d2.ProgressListener;
import rpc.RemoteRequest;
import rpc.RpcHandler;

/**
 * Stand-in for the Flutter engine's binary messenger (host). It plays the Dart side: send() delivers
 * a method call to the handler of a channel and returns its reply; what the app sends to the UI with
 * invokeMethod is kept in sent.
 */
public class a_2 {
    public final Map<String, RpcHandler> handlers = new ConcurrentHashMap<>();
    public final List<Call> sent = new CopyOnWriteArrayList<>();

    /** Sends a method call on the calling thread, as Flutter does on the platform thread. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        RpcHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.handleRequest(new RemoteRequest(method, arguments), reply);
        }
        return reply;
    }

    /** A call that the app sent to the UI. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        public Call(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** The reply to one method call; a second answer is an error, as in Flutter. */
    public static final class Reply implements ProgressListener {
        public volatile boolean done;
        public volatile Object result;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;
        public volatile boolean notImplemented;

        private void answer() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
        }

        @Override
        public synchronized void success(Object value) {
            answer();
            result = value;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            answer();
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
        }

        @Override
        public synchronized void notImplemented() {
            answer();
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!done) return "pending";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage + (errorDetails == null ? "" : " " + errorDetails);
            return String.valueOf(result);
        }
    }
}
