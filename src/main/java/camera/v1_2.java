package camera;

import java.util.Iterator;

/**
 * Holds the locals of a suspended A1_2.f call, including iterator g, so it can continue where it
 * stopped.
 */
public final class v1_2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public C1_2 f;
    public Object h;
    public int j;
    public Iterator g;
    public final A1_2 i;

    public v1_2(A1_2 owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.i = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Stores the result and flags the state so the suspended call resumes.
        this.h = result;
        this.j |= Integer.MIN_VALUE;
        return this.i.f(null, this);
    }
}
