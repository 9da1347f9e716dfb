/*
 * Static logging facade in which every level method ends in the five-argument println. That method
 * passes priority, tag, message and throwable to the LogSink held in delegate and returns the
 * sink's result, or 0 when delegate is null.
 */
package net.dalsalix.mc.util;

import android.util.Log;

public class Log2
{
    /**
     * Shorthand for calls that carry no throwable.
     */
    private static int println(int bufID,
            int priority, String tag, String msg) {
        return println(bufID, priority, tag, msg, null);
    }

    /**
     * Reads delegate into a local first, so that the null check and the call use the same sink
     * even if the field changes between them.
     */
    public static int println(int bufID,
                              int priority, String tag, String msg, Throwable tr)
    {
        LogSink _delegate = delegate;
        return _delegate == null ? 0 : _delegate.println(priority, tag, msg, tr);
    }

    /**
     * Low-level function, not for direct use by developers.
     */
    static int printlnWtf(int bufID, String tag, String msg, Throwable tr)
    {
        // wtf messages are sent at error priority rather than a level of their own.
        return printlnInternal(bufID, Log.ERROR, tag, msg, tr);
    }

    public static int debug(String tag, String msg)
    {
        return println(0, Log.DEBUG, tag, msg);
    }

    public static int debug(String tag, String msg, Throwable tr)
    {
        return printlnInternal(0, Log.DEBUG, tag, msg, tr);
    }

    private static int printlnInternal(int bufferId, int priority, String tag, String msg, Throwable tr)
    {
        return println(bufferId, priority, tag, msg, tr);
    }

    public static int info(String tag, String msg)
    {
        return println(0, Log.INFO, tag, msg);
    }

    public static int info(String tag, String msg, Throwable tr)
    {
        return printlnInternal(0, Log.INFO, tag, msg, tr);
    }

    public static int warn(String tag, String msg)
    {
        return println(0, Log.WARN, tag, msg);
    }

    public static int warn(String tag, String msg, Throwable tr)
    {
        return printlnInternal(0, Log.WARN, tag, msg, tr);
    }

    public static int error(String tag, String msg)
    {
        return println(0, Log.ERROR, tag, msg);
    }

    public static int error(String tag, String msg, Throwable tr)
    {
        return printlnInternal(0, Log.ERROR, tag, msg, tr);
    }

    public static int wtf(String tag, String msg)
    {
        return printlnWtf(0, tag, msg, null);
    }

    public static int wtf(String tag, String msg, Throwable tr)
    {
        return printlnWtf(0, tag, msg, tr);
    }

    /**
     * Starts as an AndroidLogger, which every logging call in this class reaches through println.
     */
    private static LogSink delegate = new AndroidLogger();
}
