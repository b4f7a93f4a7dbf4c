/*
 * An abstract ContentProvider base that holds a per-thread Boolean flag, which stays unset until
 * something assigns it.
 */
package com.solneria.lyrics;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
