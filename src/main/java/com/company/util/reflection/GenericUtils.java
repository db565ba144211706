package com.company.util.reflection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads the type arguments a class binds on its generic superclass at run time.
 */
public final class GenericUtils {

    private GenericUtils() {
    }

    /**
     * Type argument at the given position of the nearest parameterized superclass of c, e.g.
     * Message for "class MessageGate extends AbstractGate&lt;Message&gt;" (also through an
     * anonymous subclass).
     */
    public static Type getActualTypeArgument(Class<?> c, int index) {
        Class<?> current = c;
        // Walks classes only: interfaces are never looked at, and an interface passed as c reaches
        // the exception below.
        while (current != null && current != Object.class) {
            Type superType = current.getGenericSuperclass();
            // Only the nearest parameterized superclass counts: below "B<Y> extends A<X>" the
            // result is Y.
            if (superType instanceof ParameterizedType parameterized) {
                // An index past the arguments throws ArrayIndexOutOfBoundsException. The argument
                // can be a type variable, as in "class B<T> extends A<T>".
                return parameterized.getActualTypeArguments()[index];
            }
            current = current.getSuperclass();
        }
        throw new IllegalArgumentException(c + " has no parameterized superclass");
    }

    /**
     * The same type argument as a Class; for a parameterized argument its raw class.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassByActualTypeArgument(Class<?> c, int index) {
        Type type = getActualTypeArgument(c, index);
        if (type instanceof ParameterizedType parameterized) {
            type = parameterized.getRawType();
        }
        // A type variable or a generic array such as List<String>[] is not a Class and ends here.
        if (type instanceof Class<?> clazz) {
            return (Class<T>) clazz;
        }
        throw new IllegalArgumentException("Type argument " + index + " of " + c + " is not a class: " + type);
    }
}
