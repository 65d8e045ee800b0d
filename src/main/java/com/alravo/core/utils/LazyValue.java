/*
 * Caches the object made by the subclass's creator function, building it on the first getInstance
 * call; the volatile field and the lock on this let concurrent first callers share one result.
 */
package com.alravo.core.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.jvm.functions.Function0;

public abstract class LazyValue<T> {

    @Nullable
    public volatile T cachedValue;

    // Double-checked locking so the initializer runs at most once.
    public final T getInstance() {
        T current = this.cachedValue;
        T result = current;
        if (current == null) {
            synchronized (this) {
                T latest = this.cachedValue;
                result = latest;
                // A null result is not cached, so the creator runs again on the next call.
                if (latest == null) {
                    result = getCreator().invoke();
                    this.cachedValue = result;
                }
            }
        }
        return result;
    }

    @NotNull
    public abstract Function0<T> getCreator();
}
