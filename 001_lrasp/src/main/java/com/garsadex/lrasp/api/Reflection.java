/*
 * Reads fields and calls methods on host objects by name through reflection, forcing access on
 * each member it touches. getField searches only the object's own class and lets lookup errors
 * propagate. getSuperField and invokeMethod walk up the superclass chain and return null on any
 * failure, so a null result can mean either a null value or a failed lookup. invokeStringMethod
 * narrows the result to String.
 */
package com.garsadex.lrasp.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射读取宿主对象的字段、调用其方法; 模块和wrapper不编译依赖宿主的类, 全部经由这里访问.
 */
public class Reflection {

    private Reflection() {
    }

    /**
     * 读取对象所属类自身声明的字段(任意可见性), 不查找父类.
     */
    public static Object getField(Object object, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // A field declared only in a superclass throws NoSuchFieldException here.
        final Field field = object.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * 从对象所属类开始沿父类逐级查找字段并读取; 对象为null、找不到字段或读取失败时返回null.
     */
    public static Object getSuperField(Object object, String fieldName) {
        if (null == object) {
            return null;
        }
        for (Class<?> clazz = object.getClass(); null != clazz; clazz = clazz.getSuperclass()) {
            try {
                final Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // The first class up the chain that declares the name wins, so a subclass field
                // hides a superclass field with the same name.
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static Object invokeMethod(Object object, String methodName, Class<?>[] parameterTypes) {
        // A no-arg call passes an empty array, not null, as its arguments.
        return invokeMethod(object, methodName, parameterTypes, new Object[0]);
    }

    /**
     * 调用对象的方法(任意可见性, 含父类及接口上的public方法); 对象为null、找不到方法或调用抛出异常时返回null.
     */
    public static Object invokeMethod(Object object, String methodName, Class<?>[] parameterTypes,
                                      Object[] parameters) {
        if (null == object) {
            return null;
        }
        try {
            final Method method = findMethod(object.getClass(), methodName, parameterTypes);
            if (null == method) {
                return null;
            }
            method.setAccessible(true);
            // If the called method throws, the InvocationTargetException lands in the catch below,
            // so the result is null.
            return method.invoke(object, parameters);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 同invokeMethod(无参数), 结果不是String时返回null.
     */
    public static String invokeStringMethod(Object object, String methodName, Class<?>[] parameterTypes) {
        final Object result = invokeMethod(object, methodName, parameterTypes);
        return result instanceof String ? (String) result : null;
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        for (Class<?> current = clazz; null != current; current = current.getSuperclass()) {
            try {
                // Declared methods are searched class by class, which also finds private and
                // protected ones.
                return current.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // 继续查找父类
            }
        }
        try {
            // The fallback finds public methods that exist only on interfaces, such as default
            // methods, which the superclass walk never visits.
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
