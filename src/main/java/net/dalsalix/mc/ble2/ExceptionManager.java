/*
 * Collects crash diagnostics from the device log. start clears the logcat buffer, getStackTrace
 * dumps what has been logged since, and uploadReport returns that dump as a promise.
 * installHandler wraps a crash handler so that an uncaught exception is passed to recordException
 * and logged before it is forwarded. The Application context and UserSession given to the
 * constructor back getAppVersion and getLogFilePath.
 */
package net.dalsalix.mc.ble2;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Supplier;

public class ExceptionManager implements CrashReporter {
    private SettingsStore authenticator;
    private UserSession session;
    private Context context;
    private PackageManager packageManager;
    private String packageName;
    private String appKey;
    private static final String TAG = "u";
    private static final Pattern LOG_LINE_PATTERN = Pattern.compile("^([0-9]{1,3}\\-[0-9]{1,3})\\s*([0-9]{1,2}:[0-9]{1,2}:[0-9]{1,2}\\.[0-9]{1,3})\\s*([A-Z])\\/(\\S*)\\(\\s*([0-9]*)\\s*\\).\\s(.*)$");

    public ExceptionManager(Application application, SettingsStore localSettingsStore, UserSession session, String appKey) {
        this.context = application;
        this.packageManager = this.context.getPackageManager();
        this.authenticator =localSettingsStore;
        this.session = session;
        this.appKey =appKey;
    }

    @Override
    public Thread.UncaughtExceptionHandler installHandler(final Thread.UncaughtExceptionHandler displayer) {
        // Nothing here registers the returned handler, so callers must set it themselves. After
        // recording and logging, control goes to displayer. When displayer is null, the throwable
        // is wrapped in a RuntimeException and thrown from inside the handler.
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                recordException(throwable);
                Log2.error(TAG, "Unhandled exception, forwarding to inner exception handler. " + throwable.getMessage(), throwable);
                if (displayer != null) {
                    displayer.uncaughtException(thread, throwable);
                } else {
                    throw new RuntimeException(throwable);
                }
            }
        };
    }

    // Clears the logcat buffer.
    @Override
    public void start() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            try {
                // waitFor blocks until logcat exits, so the clear has finished before start
                // returns.
                process.waitFor();
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the interrupt flag, so it is restored here
                // for callers to see. The buffer may not be cleared yet in that case.
                Thread.currentThread().interrupt();
            } finally {
                // destroy runs on every path, including an interrupted wait, to release the child
                // process.
                process.destroy();
            }
        } catch (IOException e) {
            // A failure to launch logcat is only logged, and start still returns normally.
            Log2.debug("ExceptionManager", "Error on reading LogCat");
        }
    }

    public void recordException(Throwable throwable) {
    }

    @Override
    public String getLogFilePath() {
        // Falls back to the literal "Anonymous" when no one is logged on. Otherwise it uses the
        // first user in the session list, so that list must not be empty while logged on.
        if (!this.session.isLoggedOn()) {
            return "Anonymous";
        }
        return ((User) this.session.getUsers().get(0)).getIpUserName();
    }

    @Override
    public Promise<String> uploadReport() {
        // The Supplier only forwards to getStackTrace, so the promise resolves with the same
        // logcat text, or with an empty string if reading failed.
        return Async.fromCallable(new Supplier<String, RuntimeException>() {
            public String stackTrace() {
                return ExceptionManager.this.getStackTrace();
            }

            @Override
            public String invoke() {
                return stackTrace();
            }

        });
    }

    // Dumps the current logcat buffer.
    @Override
    public String getStackTrace() {
        StringBuilder stackTraceString = new StringBuilder();
        String separator = System.getProperty("line.separator");
        BufferedReader reader = null;
        Process process = null;

        try {
            // The -d flag makes logcat print the current buffer and exit instead of streaming, so
            // the read loop below ends. The -v time flag prefixes each line with its timestamp.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-d"});

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String logcatLine;
            while ((logcatLine = reader.readLine()) != null) {
                // readLine strips line endings, so each one is re-added with the platform
                // separator.
                stackTraceString.append(logcatLine).append(separator);
            }
        } catch (IOException e) {
            // On an IOException, the lines read so far are still returned, which may be an empty
            // string.
            Log2.debug("ExceptionManager", "Error on reading LogCat");
        } finally {
            if (reader != null) {
                try {
                    // Close failures are ignored because the text has already been collected.
                    reader.close();
                } catch (IOException e) {}
            }
            if (process != null) {
                process.destroy();
            }
        }

        return stackTraceString.toString();
    }

    @Override
    public String getAppVersion() {
        // The package name is looked up once and cached in packageName, and that package name is
        // what getAppVersion returns.
        if (this.packageName == null) {
            this.packageName = this.context.getPackageName();
        }
        return this.packageName;
    }
}
