package camera;

import java.util.Iterator;

import v1.H4;

public final class x_2 extends s2.g_2 implements z2.p_2 {
    public final y_2 g;
    public final t.c_2 h;

    public x_2(y_2 owner, t.c_2 template, q2.c_2 completion) {
        super(2, completion);
        this.g = owner;
        this.h = template;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        x_2 setTemplateAllAction = (x_2) h((I2.y_2) obj, (q2.c_2) obj2);
        l2.m_2 unit = l2.m_2.a;
        setTemplateAllAction.j(unit);
        return unit;
    }

    @Override
    public final q2.c_2 h(Object obj, q2.c_2 completion) {
        return new x_2(this.g, this.h, completion);
    }

    @Override
    public final Object j(Object result) {
        H4.b(result);
        // Unlike w_2, this sets the template on every wrapper in g.e, one after another; an empty
        // collection changes nothing.
        Iterator it = this.g.e.iterator();
        A2.h_2.d("iterator(...)", it);
        while (it.hasNext()) {
            ((w0_2) it.next()).B(this.h.a);
        }
        return l2.m_2.a;
    }
}
