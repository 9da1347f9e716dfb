/*
 * Contract for crash reporting: log and version details, a hook to install a handler, and an async
 * report upload.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.async.Promise;

public interface CrashReporter {
  String getLogFilePath();
  String getAppVersion();
  String getStackTrace();

  void start();
  Promise<String> uploadReport();
  Thread.UncaughtExceptionHandler installHandler(Thread.UncaughtExceptionHandler handler);
}
