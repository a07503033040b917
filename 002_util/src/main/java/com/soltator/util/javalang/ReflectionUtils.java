/*
 * Loads classes through a ClassLoadingContext, turning ClassNotFoundException into a checked
 * ReflectionNotFoundException naming the class, and finds a public constructor matching an
 * argument array by count and runtime type.
 */
package com.soltator.util.javalang;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;

public class ReflectionUtils {

    public static class ReflectionNotFoundException extends Exception {
        private static final long serialVersionUID = -4597309464585233146L;

        public ReflectionNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final ClassLoadingContext classLoadingContext;

    public ReflectionUtils(ClassLoadingContext classLoadingContext) {
        this.classLoadingContext = classLoadingContext;
    }

    public ClassLoadingContext getClassLoadingContext() {
        return classLoadingContext;
    }

    public Class<?> loadClass(String classname) throws ReflectionNotFoundException {
        try {
            return classLoadingContext.loadClass(classname);
        } catch (ClassNotFoundException e) {
            // The message names the class and the original error, which is also kept as the cause.
            throw new ReflectionNotFoundException("Class " + classname + " not found: " + e, e);
        }
    }

    /**
     * Returns a public constructor of the class that can be called with the given arguments,
     * or null if there is none.
     */
    public static Constructor<?> findCallabaleConstructor(Class<?> clazz, Object[] args) {
        // Returns the first match in getConstructors order, which is unspecified, so when two
        // overloads both accept the arguments either may be chosen.
        for (Constructor<?> ctor : clazz.getConstructors()) {
            Class<?>[] paramTypes = ctor.getParameterTypes();
            if (paramTypes.length != args.length) continue;
            boolean matches = true;
            for (int i = 0; i < args.length && matches; i++) {
                // primitive parameters take their wrapper type, but never null
                Class<?> type = MethodType.methodType(paramTypes[i]).wrap().returnType();
                // E.g. an int parameter takes an Integer argument via its wrapper, but a null
                // argument only matches non-primitive parameters.
                matches = (args[i] == null) ? !paramTypes[i].isPrimitive() : type.isInstance(args[i]);
            }
            if (matches) return ctor;
        }
        return null;
    }
}
