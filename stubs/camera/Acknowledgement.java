package camera;

/**
 * Stand-in for the camera pipeline's acknowledgement of a frame.
 */
public interface Acknowledgement extends t.Listener {
}
