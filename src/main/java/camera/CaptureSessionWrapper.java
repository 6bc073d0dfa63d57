/*
 * AutoCloseable abstraction over a capture session that submits single requests or request lists
 * with a listener, returning an Integer or throwing CameraAccessException, and exposes its input
 * Surface and a CameraDeviceWrapper.
 */
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.List;

public interface CaptureSessionWrapper extends t.p0, AutoCloseable {
    Integer I(List requests, b0_2 listener) throws CameraAccessException;

    boolean L();

    CameraDeviceWrapper R();

    Integer S(CaptureRequest captureRequest, b0_2 listener) throws CameraAccessException;

    Integer d(CaptureRequest captureRequest, b0_2 listener) throws CameraAccessException;

    Surface getInputSurface();

    Integer i(List requests, b0_2 listener) throws CameraAccessException;

    boolean o(List requests);

    boolean r();
}
