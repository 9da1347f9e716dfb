/*
 * Implements LogSink by forwarding to android.util.Log: without a throwable it calls Log.println
 * with the given priority, and with one it picks the level method that matches the priority,
 * because Log.println takes no throwable.
 */
package net.dalsalix.mc.util;

import android.util.Log;

public class AndroidLogger implements LogSink {
    @Override
    public int println(int priority, String tag, String msg, Throwable tr) {
        if (tr == null) {
            return Log.println(priority, tag, msg);
        } else {
            switch(priority) {
                case Log.DEBUG:
                    return Log.d(tag, msg, tr);

                case Log.ERROR:
                    return Log.e(tag, msg, tr);

                case Log.INFO:
                    return Log.i(tag, msg, tr);

                case Log.VERBOSE:
                    return Log.v(tag, msg, tr);

                case Log.WARN:
                    return Log.w(tag, msg, tr);

                // ASSERT maps to Log.wtf, the only level method for that priority.
                case Log.ASSERT:
                    return Log.wtf(tag, msg, tr);

                // Any other priority that comes with a throwable is logged at error level; for
                // example, priority 0 goes to Log.e.
                default:
                    return Log.e(tag, msg, tr);
            }
        }
    }
}
