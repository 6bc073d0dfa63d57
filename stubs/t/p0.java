package t;

/**
 * Stand-in for the camera pipeline's base type of sessions and device wrappers.
 */
public interface p0 {
}
