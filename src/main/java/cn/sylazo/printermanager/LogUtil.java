/*
 * Wraps five android.util.Log levels behind one constant flag; while mIsDebug is true, every
 * message is passed on unchanged.
 */
package cn.sylazo.printermanager;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    /** 是否输出日志 */
	private static final boolean mIsDebug = true;

    /**
     * Since the flag is a compile-time constant, setting it to false lets the compiler drop each
     * Log call.
     */
    public static void v(String tag, String msg) {
        if (mIsDebug) {
            Log.v(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mIsDebug) {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (mIsDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mIsDebug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mIsDebug) {
            Log.w(tag, msg);
        }
    }
}
