package camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera pipeline's owner of device wrappers, e: x_2 sets a template on each.
 */
public final class y_2 {
    public final List<CameraDeviceWrapper> e = new ArrayList<>();
}
