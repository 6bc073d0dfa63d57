package U1;

/**
 * Stand-in for the Flutter engine (host); c is its Dart executor.
 */
public final class c_2 {
    public final V1.b_2 c = new V1.b_2();
}
