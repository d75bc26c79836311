/*
 * run looks among the class's public methods for a static one with the given name whose parameters
 * accept the arguments, and invokes it without a receiver. Only run writes returnRes, isException
 * and returnException.
 */
package com.aliyun.odps.xlib.util.threads;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runs one public static method of a class, found by name and arguments, in its own thread; the
 * result or the failure is kept for OdpsUtilThreadManager.
 */
public class OdpsUtilThread extends Thread {

    private final Class<?> clazz;
    private final String methodName;
    private final Object[] args;
    Object returnRes;
    boolean isException = false;
    Exception returnException;

    public OdpsUtilThread(Class<?> clazz, String methodName, Object[] args) {
        this.clazz = clazz;
        this.methodName = methodName;
        // A null argument array becomes empty, so only methods without parameters match.
        this.args = args == null ? new Object[0] : args;
    }

    @Override
    public void run() {
        try {
            returnRes = findMethod().invoke(null, args);
        } catch (InvocationTargetException e) {
            isException = true;
            Throwable t = e.getCause();
            returnException = t instanceof Exception ? (Exception) t : new Exception(t);
        } catch (Exception e) {
            isException = true;
            returnException = e;
        }
    }

    private Method findMethod() throws NoSuchMethodException {
        // The first match wins, and getMethods has no fixed order, so two overloads that both
        // accept the arguments may resolve to either.
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && fits(m.getParameterTypes())) {
                return m;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName + " with " + args.length + " arguments");
    }

    private boolean fits(Class<?>[] types) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any reference parameter but no primitive one.
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        // Char is the only primitive left here, since void is never a parameter type.
        return Character.class;
    }
}
