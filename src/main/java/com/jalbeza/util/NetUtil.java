/*
 * Logs recovered errors at error level under the tag jalbeza, prefixed with the context's package
 * name, through the single enum instance.
 */
package com.jalbeza.util;

import android.content.Context;
import android.util.Log;

/**
 * Reports errors that the app recovers from. There is no error server: the report goes to the log.
 */
public enum NetUtil {
    INSTANCE;

    public void reportException(Context context, String message, Throwable throwable) {
        Log.e("jalbeza", context.getPackageName() + ": " + message, throwable);
    }
}
