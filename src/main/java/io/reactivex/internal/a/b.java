/*
 * Static helpers for null-tolerant equality, positivity and non-null checks that return their
 * argument, and three-way int and long comparison; the shared BiPredicate field wraps the equality
 * helper.
 */
package io.reactivex.internal.a;

import io.reactivex.functions.BiPredicate;

public final class b {
    static final BiPredicate<Object, Object> a = new a();

    public static boolean a(Object obj1, Object obj2) {
        // True when both are the same reference, including both null; a null obj1 with a non-null
        // obj2 gives false without calling equals.
        return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));
    }

    public static int a(int n, String name) {
        if (n <= 0) {
            throw new IllegalArgumentException(name + " > 0 required but it was " + n);
        }
        return n;
    }

    public static <T> T a(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    public static int a(int object1, int object2) {
        // Returns -1, 0 or 1 without subtracting, so comparing Integer.MIN_VALUE with 1 cannot
        // overflow to the wrong sign.
        return object1 < object2 ? -1 : (object1 == object2 ? 0 : 1);
    }

    public static int a(long object1, long object2) {
        return object1 < object2 ? -1 : (object1 == object2 ? 0 : 1);
    }

    static final class a implements BiPredicate<Object, Object> {

        @Override
        public boolean test(Object v1, Object v2) {
            return b.a(v1, v2);
        }
    }
}
