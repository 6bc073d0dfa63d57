/*
 * Looks up Throwable.addSuppressed(Throwable) by reflection once, at class load, and keeps it in a
 * static field. The field is null when no public method has that name and a single Throwable
 * parameter.
 */
package u2;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class ReflectThrowable {
    public static final Method addSuppressed;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method method;
        Object paramType;
        Intrinsics.checkNotNull(methods);
        int length = methods.length;
        int i = 0;
        // Looks for addSuppressed(Throwable).
        while (true) {
            if (i < length) {
                method = methods[i];
                String name = method.getName();
                paramType = null;
                // A name match alone is not enough: only a method with exactly one parameter of
                // type Throwable ends the search, while any other leaves paramType null or unequal
                // and the scan moves on.
                if (Intrinsics.areEqual(name, "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    if (parameterTypes.length == 1) {
                        paramType = parameterTypes[0];
                    }
                    if (Intrinsics.areEqual(paramType, Throwable.class)) {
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
            if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
