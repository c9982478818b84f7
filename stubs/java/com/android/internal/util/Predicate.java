// Stand-in for the platform's internal interface com.android.internal.util.Predicate, which Android 15 no longer has:
// ACRA 4.9 reads its files through it (IOUtils, LogCatCollector).
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
