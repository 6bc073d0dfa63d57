/*
 * Abstraction over an Android camera2 device that builds CaptureRequest builders from a template
 * type or a reprocessed TotalCaptureResult. It also takes output lists, an InputConfiguration or
 * session configurations with a callback, each reporting its outcome as a boolean.
 */
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;

import java.util.ArrayList;
import java.util.List;

public interface CameraDeviceWrapper extends t.p0 {
    void B(int templateType);

    void E();

    CaptureRequest.Builder N(int templateType) throws CameraAccessException;

    boolean T(g1_2 sessionConfig) throws CameraAccessException;

    boolean e(ArrayList outputs, u0_2 callback);

    boolean k(ArrayList outputs, u0_2 callback);

    boolean l(InputConfiguration inputConfiguration, ArrayList outputs, u0_2 callback);

    boolean m(i1_2 sessionConfig, ArrayList outputs, u0_2 callback);

    boolean q(List outputs, u0_2 callback);

    String s();

    boolean u(K1_2 config);

    CaptureRequest.Builder w(TotalCaptureResult reprocessedResult) throws CameraAccessException;

    void x();
}
