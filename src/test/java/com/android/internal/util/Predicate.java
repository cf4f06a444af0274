package com.android.internal.util;

/**
 * Host-side copy of the platform interface that ACRA 4.9.2 names (its IOUtils filters log lines with
 * it). Older Android platforms ship it; Robolectric's SDK 35 jar no longer has it, so the tests
 * provide it to let the Application start.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
