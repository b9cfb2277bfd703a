/*
 * Thin wrapper over Android's Log that tags every entry with the fully qualified name of the class
 * passed in. Each level has three overloads: one for a message, one that logs a throwable with no
 * message text, and one for both.
 */
package com.qualeto.android.util;

import android.util.Log;

public class Logger {
    
    private final String tag;
    
    public Logger(Class<?> clazz) {
        tag = clazz.getName();
    }

    /**
     * Calls toString on message, so a null message throws NullPointerException here and in every
     * other overload that takes one.
     */
    public void d(Object message) {
        Log.d(tag, message.toString());
    }
    
    public void d(Throwable tr) {
        d("", tr);
    }
    
    public void d(Object message, Throwable tr) {
        Log.d(tag, message.toString(), tr);
    }
    
    public void i(Object message) {
        Log.i(tag, message.toString());
    }
    
    public void i(Throwable tr) {
        i("", tr);
    }
    
    public void i(Object message, Throwable tr) {
        Log.i(tag, message.toString(), tr);
    }

    public void e(Object message) {
        Log.e(tag, message.toString());
    }
    
    public void e(Throwable tr) {
        e("", tr);
    }
    
    public void e(Object message, Throwable tr) {
        Log.e(tag, message.toString(), tr);
    }
    
    public void w(Object message) {
        Log.w(tag, message.toString());
    }
    
    public void w(Throwable tr) {
        w("", tr);
    }
    
    public void w(Object message, Throwable tr) {
        Log.w(tag, message.toString(), tr);
    }
}
