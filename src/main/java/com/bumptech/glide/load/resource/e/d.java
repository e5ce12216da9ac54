/*
 * Returns the ResourceTranscoder registered for a pair of classes. Identical classes always get
 * UnitTranscoder.get() without any
 * lookup, and a pair with no registration throws IllegalArgumentException naming both classes.
 */
package com.bumptech.glide.load.resource.e;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.HashMap;
import java.util.Map;

public class d {
    private static final MultiClassKey a = new MultiClassKey();
    private final Map<MultiClassKey, ResourceTranscoder<?, ?>> b = new HashMap<>();

    public <Z, R> ResourceTranscoder<Z, R> a(Class<Z> decodedClass, Class<R> transcodedClass) {
        if (decodedClass.equals(transcodedClass)) {
            return (ResourceTranscoder<Z, R>) UnitTranscoder.get();
        }
        ResourceTranscoder<Z, R> result;
        // Every instance shares the static a, so filling it and reading the map both happen under
        // its lock.
        synchronized (a) {
            a.set(decodedClass, transcodedClass);
            result = (ResourceTranscoder<Z, R>) this.b.get(a);
        }
        if (result != null) {
            return result;
        }
        throw new IllegalArgumentException("No transcoder registered for " + decodedClass + " and " + transcodedClass);
    }

    public <Z, R> void a(Class<Z> decodedClass, Class<R> transcodedClass, ResourceTranscoder<Z, R> transcoder) {
        this.b.put(new MultiClassKey(decodedClass, transcodedClass), transcoder);
    }
}
