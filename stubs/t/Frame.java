package t;

/**
 * Stand-in for the camera pipeline's frame.
 */
public interface Frame {
}
