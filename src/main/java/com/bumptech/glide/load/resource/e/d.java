/*
 * Returns the c_2 registered for a pair of classes. Identical classes always get e.b() without any
 * lookup, and a pair with no registration throws IllegalArgumentException naming both classes.
 */
package com.bumptech.glide.load.resource.e;

import com.bumptech.glide.i.g;

import java.util.HashMap;
import java.util.Map;

public class d {
    private static final g a = new g();
    private final Map<g, c_2<?, ?>> b = new HashMap<>();

    public <Z, R> c_2<Z, R> a(Class<Z> decodedClass, Class<R> transcodedClass) {
        if (decodedClass.equals(transcodedClass)) {
            return e.b();
        }
        c_2<Z, R> result;
        // Every instance shares the static a, so filling it and reading the map both happen under
        // its lock.
        synchronized (a) {
            a.a(decodedClass, transcodedClass);
            result = (c_2<Z, R>) this.b.get(a);
        }
        if (result != null) {
            return result;
        }
        throw new IllegalArgumentException("No transcoder registered for " + decodedClass + " and " + transcodedClass);
    }

    public <Z, R> void a(Class<Z> decodedClass, Class<R> transcodedClass, c_2<Z, R> transcoder) {
        this.b.put(new g(decodedClass, transcodedClass), transcoder);
    }
}
