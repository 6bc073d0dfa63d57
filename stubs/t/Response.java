package t;

/**
 * Stand-in for the camera pipeline's response to a frame.
 */
public interface Response extends Listener {
}
