package camera;

/**
 * Saves the state of a suspended A1_2.h call; here the resumed result goes into i, not h.
 */
public final class x1 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public E1_2 f;
    public Object h;
    public String g;
    public Object i;
    public int k;
    public final A1_2 j;

    public x1(A1_2 owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.j = owner;
    }

    @Override
    public final Object invokeSuspend(Object objInvoke) {
        // Stores the result and flags the state so the suspended call resumes.
        this.i = objInvoke;
        this.k |= Integer.MIN_VALUE;
        return this.j.h(null, this);
    }
}
