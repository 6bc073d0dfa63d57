package camera;

import java.util.Iterator;

/**
 * Keeps the locals of a suspended A1_2.i call, including iterator h and i, across resumptions.
 */
public final class z1_2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public E1_2 g;
    public Object j;
    public String f;
    public c_2 i;
    public int l;
    public Iterator h;
    public final A1_2 k;

    public z1_2(A1_2 owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.k = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stores the result and flags the state so the suspended call resumes.
        this.j = obj;
        this.l |= Integer.MIN_VALUE;
        return this.k.i(null, null, this);
    }
}
