/*
 * Holds three static keys made through B5.a, each pairing a string name with the Kotlin class of
 * its value type: Integer, Object and Boolean. They are created once, when x0_2 is first
 * initialized, and shared by every reader.
 */
package camera;

import java.util.HashMap;

import v1.B5;

public abstract class x0_2 {
    public static final t.Q_2 a;
    public static final t.Q_2 b;
    public static final t.Q_2 c;

    static {
        // Touches the key registry before the keys are created.
        HashMap keys = t.Q_2.c;
        a = B5.a("androidx.camera.camera2.pipe.extensionMode", kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(Integer.class));
        b = B5.a("androidx.camera.camera2.pipe.captureRequestTag", kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(Object.class));
        c = B5.a("androidx.camera.camera2.pipe.ignore3ARequiredParameters", kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(Boolean.class));
    }
}
