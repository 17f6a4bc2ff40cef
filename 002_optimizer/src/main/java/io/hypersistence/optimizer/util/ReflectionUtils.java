/*
 * Finds fields, methods and constructors by walking a class and then its superclasses through
 * their declared members, and reads, writes or invokes them after setAccessible(true). Checked
 * reflection failures become IllegalArgumentException, and an exception thrown inside an invoked
 * member is rethrown as is when it is unchecked, or else inside an IllegalStateException. Calls by
 * name match arguments by runtime type through accepts and the primitive-to-wrapper table. unwrap
 * combines the return-type and field-type lookups into a depth-first search. The only shared state
 * is that static table, filled once when the class loads and only read after that.
 */
package io.hypersistence.optimizer.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflection helpers. Lookups walk the superclasses and bypass access checks; failures are thrown
 * as unchecked exceptions, and the {@code OrNull} variants return {@code null} instead.
 */
@SuppressWarnings("unchecked")
public final class ReflectionUtils {

    /**
     * Prepended by invokeGetter to the capitalised property name.
     */
    private static final String GETTER_PREFIX = "get";

    /**
     * Keyed by identity: each primitive Class object is a single instance, so equals is not
     * needed.
     */
    private static final Map<Class<?>, Class<?>> WRAPPER_CLASSES = new IdentityHashMap<Class<?>, Class<?>>();

    static {
        WRAPPER_CLASSES.put(boolean.class, Boolean.class);
        WRAPPER_CLASSES.put(byte.class, Byte.class);
        WRAPPER_CLASSES.put(char.class, Character.class);
        WRAPPER_CLASSES.put(short.class, Short.class);
        WRAPPER_CLASSES.put(int.class, Integer.class);
        WRAPPER_CLASSES.put(long.class, Long.class);
        WRAPPER_CLASSES.put(float.class, Float.class);
        WRAPPER_CLASSES.put(double.class, Double.class);
        WRAPPER_CLASSES.put(void.class, Void.class);
    }

    /**
     * Throws even when reached through reflection, so no instance can ever exist.
     */
    private ReflectionUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }

    /**
     * Returns null when the class, or a class it needs, is not on the classpath.
     */
    public static <T> Class<T> getClassOrNull(String className) {
        try {
            // The cast is unchecked; Class.forName also initializes the class it loads.
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError covers NoClassDefFoundError, thrown when a class it depends on is
            // missing, and ExceptionInInitializerError, thrown when its static initializer fails.
            return null;
        }
    }

    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Unlike getClassOrNull, a LinkageError is not caught here and propagates.
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T getFieldValue(Object target, String fieldName) {
        // The search starts at the runtime class, so a subclass field hides a superclass field of
        // the same name; an absent name throws IllegalArgumentException.
        return getFieldValue(target, getField(target.getClass(), fieldName));
    }

    public static <T> T getFieldValue(Object target, Field field) {
        try {
            // A static field ignores target. Primitive values come back boxed, and the (T) cast is
            // unchecked, so a type mismatch shows up as ClassCastException at the caller.
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Null when the field is absent or unset.
     */
    public static <T> T getFieldValueOrNull(Object target, String fieldName) {
        Field field = getFieldOrNull(target.getClass(), fieldName);
        // An absent field gives null without reading anything; otherwise the Field overload
        // swallows any failure of the read.
        return field != null ? (T) getFieldValueOrNull(target, field) : null;
    }

    public static <T> T getFieldValueOrNull(Object target, Field field) {
        try {
            return getFieldValue(target, field);
        } catch (RuntimeException e) {
            // This also hides an IllegalArgumentException from a target that lacks the field, so
            // failure and a null value look alike.
            return null;
        }
    }

    /**
     * Writes final instance fields too.
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        Field field = getField(target.getClass(), fieldName);
        try {
            field.setAccessible(true);
            // Field.set accepts a final instance field once it is accessible, but a static final
            // one throws IllegalAccessException. A null value for a primitive field, or a value of
            // the wrong type, throws IllegalArgumentException without wrapping.
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Field getFieldOrNull(Class<?> clazz, String fieldName) {
        // The nearest declaration wins; static fields count too, and interfaces are never
        // searched.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field getField(Class<?> clazz, String fieldName) {
        Field field = getFieldOrNull(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("The " + clazz + " has no [" + fieldName + "] field!");
        }
        return field;
    }

    /**
     * The fields, declared in the class or its superclasses, whose values are of the given type.
     */
    public static List<Field> getFieldsOfType(Class<?> clazz, Class<?> fieldType) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // Matching uses the declared type: a field declared as Object is skipped even when
                // it holds a fieldType value. Subclass fields come before superclass fields.
                if (!Modifier.isStatic(field.getModifiers()) && fieldType.isAssignableFrom(field.getType())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * The methods without parameters, declared in the class or its superclasses, that return the
     * given type.
     */
    public static List<Method> getMethodsWithReturnType(Class<?> clazz, Class<?> returnType) {
        List<Method> methods = new ArrayList<Method>();
        for (Method method : getMethods(clazz)) {
            // Declared return types that are subtypes count. Static, private and abstract methods
            // are kept, and an overridden method appears once for each class that declares it.
            if (method.getParameterTypes().length == 0 && returnType.isAssignableFrom(method.getReturnType())) {
                methods.add(method);
            }
        }
        return methods;
    }

    /**
     * The methods whose name starts with the prefix and whose single parameter takes the given
     * type, such as {@code addComment(Comment)} for the prefix "add".
     */
    public static List<Method> getMethodsStartingWithPrefix(Class<?> clazz, String prefix, Class<?> parameterType) {
        List<Method> methods = new ArrayList<Method>();
        for (Method method : getMethods(clazz)) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (method.getName().startsWith(prefix) && parameterTypes.length == 1 &&
                    parameterTypes[0].isAssignableFrom(parameterType)) {
                methods.add(method);
            }
        }
        return methods;
    }

    private static List<Method> getMethods(Class<?> clazz) {
        List<Method> methods = new ArrayList<Method>();
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            // Subclass methods come first, so an override is listed before the method it
            // overrides, and both stay; interfaces are not walked.
            Collections.addAll(methods, current.getDeclaredMethods());
        }
        return methods;
    }

    /**
     * Looks the method up by its exact parameter types.
     */
    public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        // Parameter types must match exactly, with no widening or boxing; the return type plays no
        // part.
        Method method = getMethodOrNull(clazz, methodName, parameterTypes);
        if (method == null) {
            throw new IllegalArgumentException("The " + clazz + " has no [" + methodName + "] method!");
        }
        return method;
    }

    public static Method getMethodOrNull(Object target, String methodName, Class<?>... parameterTypes) {
        // The lookup uses the runtime class of target, so a null target throws
        // NullPointerException.
        return getMethodOrNull(target.getClass(), methodName, parameterTypes);
    }

    public static Method getMethodOrNull(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            try {
                // The first class up the chain that declares the signature wins, whatever its
                // visibility.
                return current.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Methods that only an interface declares, such as default methods.
        try {
            // getMethod sees only public methods, those of interfaces included, and is reached
            // only when no class in the chain declares the method.
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Calls the first method of that name whose parameters take the arguments.
     */
    public static <T> T invokeMethod(Object target, String methodName, Object... args) {
        // Arguments match by runtime type: a call with argument 5 boxes it to Integer, which an
        // int or Integer parameter accepts. When several overloads accept the arguments, the first
        // found in getMethods order runs.
        return invokeMethod(target, findMethod(target.getClass(), methodName, args), args);
    }

    public static <T> T invokeMethod(Object target, Method method, Object... args) {
        try {
            // An IllegalArgumentException from invoke for unfitting arguments, and a
            // NullPointerException for a null target of an instance method, both propagate
            // unwrapped.
            method.setAccessible(true);
            return (T) method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            // Checked exceptions and Errors thrown by the method are wrapped here.
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T invokeMethodOrNull(Object target, String methodName, Object... args) {
        try {
            return invokeMethod(target, methodName, args);
        } catch (RuntimeException e) {
            // Failures to find the method and failures inside it both end up as null, and so does
            // a method that really returns null.
            return null;
        }
    }

    public static Object invokeStaticMethod(Method method, Object... args) {
        // Method.invoke ignores a null target for a static method; for an instance method it
        // throws NullPointerException.
        return invokeMethod(null, method, args);
    }

    public static <T> T invokeStaticMethodOrNull(Class<?> clazz, String methodName, Object... args) {
        try {
            // findMethod does not filter out instance methods, so matching one makes the null
            // target throw NullPointerException, which is caught here and gives null.
            return invokeMethod(null, findMethod(clazz, methodName, args), args);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Calls the getter of the property: "properties" calls {@code getProperties()}.
     */
    public static <T> T invokeGetter(Object target, String propertyName) {
        // Only the "get" prefix is tried, so boolean "is" getters are not found, and "url" calls
        // getUrl, not getURL. An empty name throws StringIndexOutOfBoundsException.
        return invokeMethod(target, GETTER_PREFIX + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1));
    }

    public static <T> T invokeGetterOrNull(Object target, String propertyName) {
        try {
            return invokeGetter(target, propertyName);
        } catch (RuntimeException e) {
            // This also turns an empty property name into null.
            return null;
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object... args) {
        // Declared methods of the class chain, of any visibility, come first; the public
        // getMethods pass adds those that only an interface declares.
        for (Method method : getMethods(clazz)) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        // The message gives only the argument count, but a name with that count can still fail on
        // types.
        throw new IllegalArgumentException("The " + clazz + " has no [" + methodName + "] method taking " + args.length + " arguments!");
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        // The counts must be equal, so a varargs method m(String...) needs its String[] passed as
        // one argument.
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A null argument fits any reference parameter but never a primitive. Otherwise the
            // wrapper of the parameter type must accept the value, with no widening: an Integer
            // fits int, Integer or Number, but not long, because Long.isInstance(Integer) is
            // false.
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !getWrapperClass(parameterTypes[i]).isInstance(args[i])) {
                return false;
            }
        }
        // No parameters and no arguments also gives true.
        return true;
    }

    /**
     * Calls the public constructor whose parameters take the arguments.
     */
    public static <T> T newInstance(String className, Object... args) {
        Class<?> clazz = getClass(className);
        // Only public constructors are tried, in the order getConstructors returns them, and the
        // first that accepts the arguments is used.
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                try {
                    return (T) constructor.newInstance(args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (ReflectiveOperationException e) {
                    // Covers InstantiationException for an abstract class and
                    // IllegalAccessException.
                    throw new IllegalArgumentException(e);
                }
            }
        }
        throw new IllegalArgumentException("The " + clazz + " has no public constructor taking " + args.length + " arguments!");
    }

    /**
     * Uses the no-argument constructor, whatever its visibility; null when it is missing or fails.
     */
    public static <T> T newInstanceOrNull(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Private constructors work too. A non-static inner class has no no-argument
            // constructor, so its NoSuchMethodException gives null.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Searches the target, then, depth-first, what its methods without parameters and its fields of
     * the {@code fromType} hold, for an instance of {@code toType}. Null when none is found.
     */
    public static <T> T unwrap(Object target, Class<?> fromType, Class<T> toType) {
        // The visited set compares by identity, so objects with a custom equals never stand in for
        // each other, and reference cycles end.
        return unwrap(target, fromType, toType, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private static <T> T unwrap(Object target, Class<?> fromType, Class<T> toType, Set<Object> visited) {
        // The set lives for the whole search, so an object reached on two paths is searched once.
        if (target == null || !visited.add(target)) {
            return null;
        }
        // The starting target is checked even when it is not a fromType.
        if (toType.isInstance(target)) {
            return toType.cast(target);
        }
        // Every matching getter is called, side effects and all, until one leads to a match. For
        // example, with fromType EntityManagerFactory, a Hibernate41EntityManagerFactoryDecorator
        // has getDelegate() called and the result searched; its delegate field then holds that
        // same, already visited object and returns null at once.
        for (Method method : getMethodsWithReturnType(target.getClass(), fromType)) {
            T result = unwrap(invokeMethodOrNull(target, method), fromType, toType, visited);
            if (result != null) {
                return result;
            }
        }
        for (Field field : getFieldsOfType(target.getClass(), fromType)) {
            // Fields are read directly, so even those without a getter are searched.
            T result = unwrap(getFieldValueOrNull(target, field), fromType, toType, visited);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static Object invokeMethodOrNull(Object target, Method method) {
        try {
            // Called with no arguments; only methods without parameters get here.
            return invokeMethod(target, method);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Walks up from the class itself to the first class of the package; null when there is none.
     */
    public static <T> Class<? extends T> getFirstSuperClassFromPackage(Class<? extends T> clazz, String packageName) {
        // The search starts at clazz itself and compares whole package names, so a subpackage does
        // not match; getPackage can return null, hence the check.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            if (current.getPackage() != null && current.getPackage().getName().equals(packageName)) {
                return (Class<? extends T>) current;
            }
        }
        return null;
    }

    /**
     * Returns the wrapper of a primitive class, such as Long for long, and any other class as it is.
     */
    public static Class<?> getWrapperClass(Class<?> primitiveClass) {
        // A class outside the table, Integer.class for example, comes back unchanged.
        Class<?> wrapperClass = WRAPPER_CLASSES.get(primitiveClass);
        return wrapperClass != null ? wrapperClass : primitiveClass;
    }
}
