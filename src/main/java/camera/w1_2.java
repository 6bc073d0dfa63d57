package camera;

/**
 * Keeps f, g and the incoming result for a suspended A1_2.g call between resumptions.
 */
public final class w1_2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public D1_2 f;
    public Object h;
    public String g;
    public int j;
    public final A1_2 i;

    public w1_2(A1_2 owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.i = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Stores the result and flags the state so the suspended call resumes.
        this.h = result;
        this.j |= Integer.MIN_VALUE;
        return this.i.g(null, this);
    }
}
