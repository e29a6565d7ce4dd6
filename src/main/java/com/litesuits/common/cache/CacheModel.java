package com.litesuits.common.cache;

import java.io.Serializable;

/**
 * Base for models that can be saved to or loaded from the cache.
 */
public abstract class CacheModel implements Serializable {
    public abstract <T> void save();
    /**
     * Always returns null here; static methods are hidden, not overridden.
     */
    public static <T> T load(Class<T> cls) {
        return null;
    }
}
