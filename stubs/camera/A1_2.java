package camera;

import kotlin.coroutines.Continuation;

/**
 * Stand-in for the camera pipeline's owner of the suspended calls that v1_2, w1_2, x1 and z1_2
 * resume.
 */
public interface A1_2 {
    Object f(C1_2 request, Continuation continuation);

    Object g(D1_2 request, Continuation continuation);

    Object h(E1_2 request, Continuation continuation);

    Object i(E1_2 request, c_2 camera, Continuation continuation);
}
