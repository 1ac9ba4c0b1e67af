/*
 * Abstract content-provider base holding a per-thread Boolean flag.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
