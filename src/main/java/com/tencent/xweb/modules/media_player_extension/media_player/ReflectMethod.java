/*
 * Binds one public method of a host object by name and exact parameter types, so callers can test
 * isNull() before invoking. Lookup uses getMethod, which finds only public methods, inherited ones
 * included. A missing method leaves the binding null instead of throwing. init may be called again
 * to rebind, and it clears the old binding first.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One method of a host wrapper, found by name and parameter types. isNull() holds when there is
 * no wrapper or the wrapper has no such method.
 */
public class ReflectMethod {
    private Object mInstance;
    private Method mMethod;

    public ReflectMethod(Object instance, String name, Class<?>... parameterTypes) {
        init(instance, null, name, parameterTypes);
    }

    /**
     * Looks the method up on clazz, or on the instance's class when clazz is null.
     */
    public void init(Object instance, Class<?> clazz, String name, Class<?>... parameterTypes) {
        mInstance = instance;
        // Cleared first, so rebinding to a wrapper that lacks the method does not keep the old
        // one.
        mMethod = null;
        if (clazz == null && instance != null) {
            clazz = instance.getClass();
        }
        // With neither an instance nor a class there is nothing to look up, so the binding stays
        // null.
        if (clazz == null) {
            return;
        }
        try {
            Method method = clazz.getMethod(name, parameterTypes);
            // The wrapper's class need not be public.
            method.setAccessible(true);
            mMethod = method;
        } catch (NoSuchMethodException ignored) {
        }
    }

    public boolean isNull() {
        return mMethod == null;
    }

    public Object invoke(Object... args) {
        try {
            // Precondition: isNull() is false. Otherwise mMethod is null and this line throws
            // NullPointerException.
            return mMethod.invoke(mInstance, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so callers see the exception the target method
            // threw.
            throw new RuntimeException(e.getCause());
        }
    }
}
