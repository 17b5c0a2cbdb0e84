/*
 * Holds bitmaps by key behind soft references in a synchronized map, so several threads can share
 * one cache that the garbage collector may empty under memory pressure.
 */
package com.alralia.gestores;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache en memoria de las imagenes de ImageLoader, por clave ("Imagen" + id).
 */
public class MemoryCache {

    private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public Bitmap get(String key) {
        SoftReference<Bitmap> ref = cache.get(key);
        // Returns null both for a key never stored and for one whose bitmap the collector has
        // already reclaimed.
        return ref == null ? null : ref.get();
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, new SoftReference<>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
