package camera;

/**
 * Stand-in for a camera pipeline type that the camera code names and does not call.
 */
public interface AndroidCameraState {
}
