/*
 * Coroutine body that calls B on its owner with the template's a value when it runs. invoke builds
 * a fresh instance through create and runs it at once with Unit, so each call gets its own
 * continuation.
 */
package camera;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class w_2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public final f_2 g;
    public final t.c_2 h;

    public w_2(f_2 owner, t.c_2 template, Continuation completion) {
        super(2, completion);
        this.g = owner;
        this.h = template;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh copy through create and runs it straight away with Unit.
        w_2 setTemplateSuspendAction = (w_2) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setTemplateSuspendAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new w_2(this.g, this.h, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the incoming result carries a failure; the Unit passed by invoke carries
        // none.
        ResultKt.throwOnFailure(result);
        this.g.B(this.h.a);
        return Unit.INSTANCE;
    }
}
