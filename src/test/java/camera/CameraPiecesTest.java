/*
 * Calls small camera and remote pieces directly on the test thread and asserts the order of what
 * they record. Coroutine actions run through runBlocking; DispatchTask and RemoteRequestTask run
 * synchronously. Each piece adds entries to seen, and each test checks the full list in order.
 */
package camera;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.remote2.DispatchTask;
import app.remote2.RemoteRequestTask;
import t.ConnectionHandler;
import t.Frame;
import t.Response;

@RunWith(RobolectricTestRunner.class)
public class CameraPiecesTest {
    /**
     * JUnit builds a fresh instance for each test, so seen starts empty every time.
     */
    private final List<Object> seen = new ArrayList<>();

    /**
     * Runs the two-argument function as a coroutine body and blocks the test thread until it
     * finishes.
     */
    private void run(Function2<Object, Object, Object> action) throws InterruptedException {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, action::invoke);
    }

    @Test
    public void templateActionsSetTheTypeOnTheirWrappers() throws Exception {
        // The callback records the value it receives, so the entry "device 1" shows that the 1
        // from t.c_2(1) came through.
        run(new w_2(type -> seen.add("device " + type), new t.c_2(1), null));
        y_2 owner = new y_2();
        // owner.e holds no wrappers yet, so this run records nothing.
        run(new x_2(owner, new t.c_2(2), null));
        for (int i = 0; i < 2; i++) {
            // Each proxy records the name and first argument of any method called on it.
            owner.e.add((CameraDeviceWrapper) Proxy.newProxyInstance(CameraDeviceWrapper.class.getClassLoader(), new Class<?>[] {CameraDeviceWrapper.class},
                    (proxy, method, args) -> seen.add(method.getName() + " " + args[0])));
        }
        run(new x_2(owner, new t.c_2(3), null));
        // The third run reached both wrappers, and each received the 3 from its t.c_2 argument.
        assertEquals(List.of("device 1", "B 3", "B 3"), seen);
    }

    @Test
    public void capturesReachTheListenerAsCompletedOrFailed() {
        CaptureListener listener = new CaptureListener(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                seen.add("completed");
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                seen.add("failed");
            }
        });
        // The last argument chooses the callback: 2 ends in onCaptureCompleted and 3 in
        // onCaptureFailed. The null session, request and result are passed through without being
        // checked.
        new DispatchTask(listener, null, null, null, 2).run();
        new DispatchTask(listener, null, null, null, 3).run();
        assertEquals(List.of("completed", "failed"), seen);
    }

    @Test
    public void framesReachTheHandlerAsResponseOrAcknowledgement() {
        Frame frame = new Frame() {};
        Response response = new Response() {};
        Acknowledgement ack = new Acknowledgement() {};
        ConnectionHandler handler = new ConnectionHandler() {
            @Override
            public void handleResponse(Frame f, long token, Response r) {
                seen.add(List.of("response", f, token, r));
            }

            @Override
            public void handleAcknowledgement(Frame f, long token, Acknowledgement a) {
                seen.add(List.of("ack", f, token, a));
            }
        };
        // 1 routes to handleResponse and 2 routes to handleAcknowledgement; the frame, token and
        // payload arrive unchanged.
        new RemoteRequestTask(handler, frame, 7L, response, 1).run();
        new RemoteRequestTask(handler, frame, 8L, ack, 2).run();
        assertEquals(List.of(List.of("response", frame, 7L, response), List.of("ack", frame, 8L, ack)), seen);
    }
}
