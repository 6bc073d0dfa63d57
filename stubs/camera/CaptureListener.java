package camera;

import android.hardware.camera2.CameraCaptureSession;

import capture.CaptureListenerHolder;

/**
 * Stand-in for the camera pipeline's capture listener: it hands captures on to callback.
 */
public final class CaptureListener implements CaptureListenerHolder {
    public final CameraCaptureSession.CaptureCallback callback;

    public CaptureListener(CameraCaptureSession.CaptureCallback callback) {
        this.callback = callback;
    }
}
