package t;

import java.util.HashMap;

import kotlin.reflect.KClass;

/**
 * Stand-in for the camera pipeline's typed metadata key; c holds every key made, by name.
 */
public final class Q_2 {
    public static final HashMap<String, Q_2> c = new HashMap<>();
    public final String name;
    public final KClass<?> type;

    public Q_2(String name, KClass<?> type) {
        this.name = name;
        this.type = type;
    }
}
