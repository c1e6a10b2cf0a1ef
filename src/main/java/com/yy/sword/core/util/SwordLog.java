/*
 * Thin wrappers over android.util.Log at four levels; each one first passes the message through
 * one private formatter.
 */
package com.yy.sword.core.util;

import android.util.Log;

/**
 * android.util.Log, formatting the message when arguments are given.
 */
public class SwordLog {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is passed as is, so a literal "%" in a plain message cannot
        // make String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
