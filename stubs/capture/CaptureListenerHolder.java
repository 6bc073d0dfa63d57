package capture;

/**
 * Stand-in for the camera pipeline's type of capture listeners.
 */
public interface CaptureListenerHolder {
}
