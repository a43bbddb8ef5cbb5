package com.lornelix.mapsdk;

/**
 * Logging of the map library, passed on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    /**
     * Verbose message.
     */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    /**
     * Error message with its cause.
     */
    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    /**
     * Finest-grained message, logged as verbose.
     */
    public static void trace(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
