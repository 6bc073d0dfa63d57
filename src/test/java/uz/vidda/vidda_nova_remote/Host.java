package uz.vidda.vidda_nova_remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import A.a_2;

/**
 * Starts MainActivity as Flutter would and sends method calls on its channels as the Dart UI
 * does, running the main looper until each reply has come.
 */
public final class Host {
    public static final String REMOTE = "vidda.nova/remote";
    public static final String UPDATES = "vidda.nova/updates";
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final a_2 messenger = activity.flutterEngine.c.T;

    public a_2.Reply call(String channel, String method, Object arguments) {
        return await(messenger.send(channel, method, arguments), 30000);
    }

    public a_2.Reply remote(String method, Object arguments) {
        return call(REMOTE, method, arguments);
    }

    public static a_2.Reply await(a_2.Reply reply, long millis) {
        idleUntil(() -> reply.done, millis);
        return reply;
    }

    /** Runs the main looper until condition holds or millis pass. */
    public static void idleUntil(java.util.function.BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
