package com.solnelio.android.inputmethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective calls to platform methods that older Android versions lack.
 */
public class CompatUtil {

    private CompatUtil() {
    }

    /**
     * Returns the public method, or null when the class has none of that name and parameters.
     */
    public static Method getMethod(Class<?> targetClass, String name, Class<?>... parameterTypes) {
        try {
            return targetClass.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException nsme) {
            return null;
        }
    }

    /**
     * Calls the method; what it throws is thrown on, wrapped when it is a checked exception.
     */
    public static Object invoke(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(ite);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
    }
}
