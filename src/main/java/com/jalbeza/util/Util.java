/*
 * Static, stateless helpers: a chapter-count table for the 66 books, reflective calls that turn
 * failure into null or false, build and installer checks, store and mail intents, asset reading
 * and WebView scripts. Each reflective helper has its own failure policy: some return null
 * quietly, one logs first, one rethrows.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class Util {
    /** Chapters of each of the 66 books, Genesis to Revelation. */
    public static final int[] PROTESTANT_CHAPTER_COUNT_ARRAY = {
            50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8,
            66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
            28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    /** Calls a static method of the named class; null when the class or method is absent or fails. */
    public static Object invokeStaticMethod(String methodName, String className, Class[] argsClass, Object[] args) {
        // Only a missing class is caught here; lookup and call failures are handled by the Class
        // overload below.
        try {
            return invokeStaticMethod(methodName, Class.forName(className), argsClass, args);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * getMethod finds public methods, inherited ones included. A missing method returns null with
     * no log, and any other failure is logged and returns null. Null therefore also stands for a
     * method that returned null or void.
     */
    public static Object invokeStaticMethod(String methodName, Class cls, Class[] argsClass, Object[] args) {
        try {
            return cls.getMethod(methodName, argsClass).invoke(null, args);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            Log.e("jalbeza", cls.getName() + "." + methodName, e);
            return null;
        }
    }

    public static boolean invokeStaticBooleanMethod(String methodName, Class cls, Class[] argsClass, Object[] args) {
        // True only when the call returns Boolean.TRUE; false, a non-Boolean, null and every
        // failure give false.
        return Boolean.TRUE.equals(invokeStaticMethod(methodName, cls, argsClass, args));
    }

    /** Calls a method declared by the object's class, whatever its access; failures are thrown. */
    public static Object invokeDeclaredMethod(Object owner, String methodName, Class[] argsClass, Object[] args) throws Exception {
        // getDeclaredMethod sees only the runtime class's own methods, so a method declared in a
        // superclass throws NoSuchMethodException.
        Method method = owner.getClass().getDeclaredMethod(methodName, argsClass);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    public static Object createNewObject(String className) {
        try {
            // Needs an accessible no-argument constructor; any failure, a missing class included,
            // gives null.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /** A field of the app's BuildConfig by name; null when it has none. */
    public static Object getBuildConfigValue(String fieldName) {
        try {
            // The field must be public and static; a missing class or field, or an instance field,
            // reaches the catch and gives null.
            return Class.forName("com.jalbeza.bible.BuildConfig").getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getBoolConfigValue(String fieldName) {
        return Boolean.TRUE.equals(getBuildConfigValue(fieldName));
    }

    public static boolean isAppDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isInstallFromGooglePlay(Context context) {
        try {
            // The constant is the receiver of equals, so a null installer package gives false
            // without an exception.
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the store page of the paid version, in the store app or else on the web. */
    public static void goPaidVersion(Activity activity) {
        // The paid version's id is this package name plus .pro; for example, a.b gives a.b.pro.
        String id = activity.getPackageName() + ".pro";
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            // When no app handles market links, the web page is opened instead; a failure of this
            // second start is not caught.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public static void sendEmail(Activity activity, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        // The address goes both into the mailto data and into EXTRA_EMAIL, and the chooser lets
        // the user pick the mail app.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, "Send feedback"));
    }

    public static byte[] readFileFromAssets(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            // A missing or unreadable asset gives an empty array, so callers cannot tell it from
            // an empty file.
            Log.e("jalbeza", "read asset " + path, e);
            return new byte[0];
        }
    }

    public static void executeJavascript(WebView webView, String script) {
        // With no callback, the script's result is discarded.
        webView.evaluateJavascript(script, null);
    }
}
