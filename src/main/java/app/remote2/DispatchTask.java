/*
 * Packages one deferred callback as a Runnable so it can be posted to another thread. The int kind
 * picks which of four deliveries run() performs, and the four Object fields are cast to whatever
 * types that delivery needs. Kind 0 reports an error to a ProgressListener, kind 1 opens an
 * install intent and reports the outcome, kind 2 forwards a completed camera capture, and any
 * other kind forwards a failed capture. Each kind must be paired with matching argument types, or
 * run() throws ClassCastException.
 */
package app.remote2;

import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import java.util.HashMap;
import java.util.Map;

import camera.CaptureListener;
import d2.ProgressListener;

public final class DispatchTask implements Runnable {
    // Selects which callback this task delivers when run.
    public final int kind;
    public final Object context;
    public final Object intent;
    public final Object target;
    public final Object params;

    /**
     * Fixes kind to 1, so this constructor is only for the install path; the other kinds go
     * through the five-argument constructor.
     */
    public DispatchTask(UpdateChannel updateChannel, Intent installIntent, ProgressListener listener, Map map) {
        this.kind = 1;
        this.context = updateChannel;
        this.intent = installIntent;
        this.target = listener;
        this.params = map;
    }

    @Override
    public final void run() {
        switch (kind) {
            // For kind 0, context and intent carry the error code and message strings, and params
            // carries the details map.
            case 0:
                ((ProgressListener) target).error((String) context, (String) intent, (HashMap) params);
                break;
            case 1:
                UpdateChannel updateChannel = (UpdateChannel) context;
                Intent localIntent = (Intent) intent;
                ProgressListener progressListener = (ProgressListener) target;
                Map map = (Map) params;
                // While the channel's busy flag is set, nothing is delivered, neither success nor
                // error, so the listener gets no reply from this task.
                if (!updateChannel.busy.get()) {
                    try {
                        // A null intent skips the launch but still reports success with the map.
                        if (localIntent != null) {
                            updateChannel.activity.startActivity(localIntent);
                        }
                        progressListener.success(map);
                    } catch (Exception e) {
                        // A throw from startActivity or from success itself becomes an error with
                        // code "update", a fixed user-facing message and null details.
                        progressListener.error("update", "Не удалось открыть установщик Android.", null);
                    }
                }
                break;
            case 2:
                ((CaptureListener) target).callback.onCaptureCompleted((CameraCaptureSession) context, (CaptureRequest) intent, (TotalCaptureResult) params);
                break;
            // Every kind other than 0, 1 and 2 lands here, so an unexpected kind is delivered as a
            // capture failure.
            default:
                ((CaptureListener) target).callback.onCaptureFailed((CameraCaptureSession) context, (CaptureRequest) intent, (CaptureFailure) params);
                break;
        }
    }

    public DispatchTask(Object target, Object context, Object intent, Object params, int kind) {
        this.kind = kind;
        this.target = target;
        this.context = context;
        this.intent = intent;
        this.params = params;
    }
}
