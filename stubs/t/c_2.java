package t;

/**
 * Stand-in for the camera pipeline's request template: a, its template type.
 */
public final class c_2 {
    public final int a;

    public c_2(int a) {
        this.a = a;
    }
}
