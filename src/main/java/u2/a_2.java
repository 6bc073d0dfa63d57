package u2;

import A2.h_2;

import java.lang.reflect.Method;

public abstract class a_2 {
    public static final Method addSuppressed;

    static {
        // Looked up by reflection; addSuppressed stays null when no matching overload is found.
        Method[] methods = Throwable.class.getMethods();
        Method method;
        Object paramType;
        h_2.b(methods);
        int length = methods.length;
        int i = 0;
        // Looks for addSuppressed(Throwable).
        while (true) {
            if (i < length) {
                method = methods[i];
                String name = method.getName();
                paramType = null;
                if (h_2.a(name, "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    h_2.d("getParameterTypes(...)", parameterTypes);
                    if (parameterTypes.length == 1) {
                        paramType = parameterTypes[0];
                    }
                    // A name match is not enough; the only parameter must be exactly Throwable.
                    if (h_2.a(paramType, Throwable.class)) {
                        break;
                    }
                }
                i++;
            } else {
                method = null;
                break;
            }
        }
        addSuppressed = method;
        for (Method candidate : methods) {
            if (h_2.a(candidate.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
