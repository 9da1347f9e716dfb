/*
 * Receives each log line with its priority, tag, message and optional throwable.
 */
package net.dalsalix.mc.util;

public interface LogSink
{
    int println(int priority, String tag, String msg, Throwable tr);
}
