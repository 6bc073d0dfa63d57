package d2;

/**
 * Stand-in for the Flutter engine's method result (host): the answer to one method call.
 */
public interface ProgressListener {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
