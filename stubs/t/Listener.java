package t;

/**
 * Stand-in for the camera pipeline's type of frame listeners.
 */
public interface Listener {
}
