package v1;

import kotlin.reflect.KClass;

import t.Q_2;

/**
 * Stand-in for the camera pipeline's metadata key factory: a key made once per name.
 */
public final class B5 {
    private B5() {
    }

    public static Q_2 a(String name, KClass<?> type) {
        synchronized (Q_2.c) {
            return Q_2.c.computeIfAbsent(name, key -> new Q_2(key, type));
        }
    }
}
