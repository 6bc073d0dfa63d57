package V1;

/**
 * Stand-in for the Flutter engine's Dart executor (host); T is its binary messenger.
 */
public final class b_2 {
    public final A.a_2 T = new A.a_2();
}
