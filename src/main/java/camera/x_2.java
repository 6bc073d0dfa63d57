/*
 * Coroutine body that applies one template value to each CameraDeviceWrapper in the owner's e
 * collection by calling B on it. invoke creates a new instance through create, runs it straight
 * away with Unit and returns Unit.
 */
package camera;

import java.util.Iterator;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class x_2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public final y_2 g;
    public final t.c_2 h;

    public x_2(y_2 owner, t.c_2 template, Continuation completion) {
        super(2, completion);
        this.g = owner;
        this.h = template;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        x_2 setTemplateAllAction = (x_2) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setTemplateAllAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new x_2(this.g, this.h, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Devices are visited in the collection's iteration order, and an empty collection makes
        // this a no-op. An exception from one B stops the loop and leaves the later devices
        // untouched.
        Iterator it = this.g.e.iterator();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            ((CameraDeviceWrapper) it.next()).B(this.h.a);
        }
        return Unit.INSTANCE;
    }
}
