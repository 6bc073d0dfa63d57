package camera;

/**
 * Stand-in for the camera pipeline's device wrapper that w_2 sets a template on.
 */
public interface f_2 {
    void B(int templateType);
}
