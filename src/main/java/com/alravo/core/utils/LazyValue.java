package com.alravo.core.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import functions.Factory;

public abstract class LazyValue<T> {

    @Nullable
    public volatile T cachedValue;

    // Double-checked locking so the initializer runs at most once.
    public final T getValue() {
        T current = this.cachedValue;
        T result = current;
        if (current == null) {
            synchronized (this) {
                T latest = this.cachedValue;
                result = latest;
                if (latest == null) {
                    result = getInitializer().invoke();
                    this.cachedValue = result;
                }
            }
        }
        return result;
    }

    @NotNull
    public abstract Factory<T> getInitializer();
}
