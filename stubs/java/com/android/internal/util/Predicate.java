/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which Android 15's jar no
 * longer holds: the served ACRA 4.9.2 filters the lines it reads (its IOUtils, LogCatCollector) with it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
