/*
 * productType is ignored here.
 */
package com.jalbeza.iabmodule;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * STAND-IN for the in-app billing module: no store is reached and every purchase answers unpaid,
 * through the same local broadcast "com.jalbeza.billing" that a real result would take.
 */
public class IABUtil {

    public static void buy(Activity activity, String productId, String productType) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.jalbeza.billing")
                .putExtra("productId", productId).putExtra("paid", false));
    }
}
