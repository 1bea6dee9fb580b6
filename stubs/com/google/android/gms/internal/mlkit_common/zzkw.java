/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * Its callers give this minified internal no behaviour to copy, so zza() does the least they need:
 * nothing.
 */
package com.google.android.gms.internal.mlkit_common;

public final class zzkw {
    private zzkw() {
    }

    public static void zza() {
    }
}
