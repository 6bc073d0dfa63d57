package rpc;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Flutter engine's method call (host): a method name and its arguments, a map or a
 * JSON object.
 */
public final class RemoteRequest {
    public final String command;
    public final Object arguments;

    public RemoteRequest(String command, Object arguments) {
        this.command = command;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).get(key);
        }
        return arguments instanceof JSONObject ? ((JSONObject) arguments).opt(key) : null;
    }
}
