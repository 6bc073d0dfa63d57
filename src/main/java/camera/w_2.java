package camera;

import v1.H4;

public final class w_2 extends s2.g_2 implements z2.p_2 {
    public final f_2 g;
    public final t.c_2 h;

    public w_2(f_2 owner, t.c_2 template, q2.c_2 completion) {
        super(2, completion);
        this.g = owner;
        this.h = template;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        // Builds a fresh copy through h and runs it straight away with Unit.
        w_2 setTemplateSuspendAction = (w_2) h((I2.y_2) obj, (q2.c_2) obj2);
        l2.m_2 unit = l2.m_2.a;
        setTemplateSuspendAction.j(unit);
        return unit;
    }

    @Override
    public final q2.c_2 h(Object obj, q2.c_2 completion) {
        return new w_2(this.g, this.h, completion);
    }

    @Override
    public final Object j(Object result) {
        H4.b(result);
        // Applies the template type from h to this single owner only.
        this.g.B(this.h.a);
        return l2.m_2.a;
    }
}
