/*
 * Decides how NFC transceivers are wrapped to keep a tag link alive between exchanges on devices
 * lacking the system feature checked by hasNxpFeature. When that feature is absent and the Tag's
 * service can be reached by reflection, createTransceiver adds a background keep-alive that calls
 * the service's connect method whenever keepAliveMs pass without an exchange; with isDesfireTag
 * set the result is further wrapped by DesfireIsoAdapter. The keep-alive thread and transceive
 * share one lock, so a ping never overlaps a real exchange.
 */
package net.dalsalix.mc.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.dalsalix.desfire.DesfireIsoAdapter;
import net.dalsalix.iso7816.TimedTransceiver;
import net.dalsalix.mc.util.Log2;

public class NfcPresenceCheck {

    private static final String logTag = "d";

    private interface TagTransceiver {
        int transceive(int arg);
    }

    public static Integer getReadTimeout(Context context) {
        if (hasNxpFeature(context)) {
            return null;
        } else {
            return 1000 * 3 / 4;
        }
    }

    /**
     * The presence-check wrapper sits innermost, so exchanges made through DesfireIsoAdapter also
     * take its lock and reset its timers.
     */
    public static TimedTransceiver createTransceiver(Context context, Tag tag, TimedTransceiver transceiver, Long timeout, boolean isDesfireTag) {
        if (!hasNxpFeature(context) && hasTagService(tag)) {
            transceiver = wrapWithPresenceCheck(context, tag, transceiver);
        }
        if (isDesfireTag) {
            transceiver = DesfireIsoAdapter.wrap(transceiver);
        }
        return transceiver;
    }

    private static TimedTransceiver wrapWithPresenceCheck(Context context, Tag tag, final TimedTransceiver target) {
        if (target == null) {
            return null;
        }

        // When the service can't be reached the target is returned unwrapped, so callers still get
        // a working transceiver, just without keep-alive.
        final TagTransceiver tagTransceiver = getTagService(tag);
        if (tagTransceiver == null) {
            return target;
        }

        final long keepAliveMs = Math.max(1L, 62L);
        return new TimedTransceiver() {
            private ExecutorService executor;
            private final Lock lock = new ReentrantLock();
            private final Condition wakeUp = lock.newCondition();
            private volatile boolean connected;
            // lastActivity is the time of the last real transceive and ends the keep-alive after
            // 30 s of idleness; lastKeepAlive is the time of the last ping or exchange and
            // schedules the next ping. Both are guarded by lock.
            private long lastActivity;
            private long lastKeepAlive;
            private boolean warningLogged = false;

            @Override
            public void connect() throws java.io.IOException {
                if (connected) {
                    throw new IllegalStateException();
                }
                final ExecutorService newExecutor = Executors.newSingleThreadExecutor();
                lock.lock();
                try {
                    if (connected) {
                        throw new IllegalStateException();
                    }
                    target.connect();
                    connected = true;
                    lastKeepAlive = System.currentTimeMillis();
                    lastActivity = lastKeepAlive;
                    // Stored only after target.connect succeeds; the keep-alive thread compares it
                    // with its own executor to tell whether it still belongs to the current
                    // connection.
                    executor = newExecutor;
                } finally {
                    lock.unlock();
                }
                newExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runKeepAlive(newExecutor);
                    }
                });
            }

            private void runKeepAlive(ExecutorService newExecutor) {
                boolean exitRequested = false;
                while (!exitRequested) {
                    lock.lock();
                    try {
                        // Exits when a newer connect has replaced the executor, after disconnect,
                        // or once 30 s have passed since the last real transceive.
                        if (newExecutor != executor || !connected || System.currentTimeMillis() - lastActivity > 1000 * 30) {
                            exitRequested = true;
                        } else {
                            long now = System.currentTimeMillis();
                            // Waits until the next ping is due but never longer than keepAliveMs;
                            // with keepAliveMs 62, lastKeepAlive 1000 and now 1040 it waits 22 ms,
                            // and at now 1070 the value is -8 so a ping goes out at once.
                            long waitDurationMs = Math.min(keepAliveMs, lastKeepAlive + keepAliveMs - now);
                            if (waitDurationMs <= 0) {
                                try {
                                    // The ping runs while holding the lock, so transceive blocks
                                    // until it returns; its failures are swallowed so the loop
                                    // keeps running.
                                    tagTransceiver.transceive(-1);
                                } catch (Exception exception) {
                                    if (!warningLogged) {
                                        Log2.warn(logTag, "Couldn't execute a dummy connect.", exception);
                                        warningLogged = true;
                                    }
                                }
                                lastKeepAlive = System.currentTimeMillis();
                            } else {
                                try {
                                    // await releases the lock while waiting, letting transceive
                                    // run; a signal or the timeout loops back to recheck the exit
                                    // conditions.
                                    wakeUp.await(waitDurationMs, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    exitRequested = true;
                                }
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void setTimeout(int timeoutMillis) {
                target.setTimeout(timeoutMillis);
            }

            @Override
            public byte[] transceive(byte[] data) throws java.io.IOException {
                lock.lock();
                try {
                    byte[] response = target.transceive(data);
                    if (!connected) {
                        wakeUp.signalAll();
                    }
                    return response;
                } finally {
                    // Updated in finally, so even a failed exchange restarts both the idle limit
                    // and the ping interval.
                    lastActivity = System.currentTimeMillis();
                    lastKeepAlive = lastActivity;
                    lock.unlock();
                }
            }

            @Override
            public void disconnect() {
                if (!connected) {
                    return;
                }
                connected = false;
                // tryLock avoids blocking behind a running exchange or ping; if the lock is busy,
                // the keep-alive thread still sees connected as false on its next pass.
                if (lock.tryLock()) {
                    try {
                        wakeUp.signalAll();
                    } finally {
                        lock.unlock();
                    }
                }
                try {
                    target.disconnect();
                } finally {
                    executor.shutdown();
                    try {
                        executor.awaitTermination(keepAliveMs * 2L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Ignored.
                    }
                }
            }

            @Override
            public String describe() {
                return "applyNfcPresenceCheckWorkaround->" + target.describe();
            }
        };
    }

    /**
     * True only when neither the feature nor the reflected tag service is available and the
     * platform is KitKat or later, which are the cases createTransceiver leaves without
     * keep-alive.
     */
    public static boolean needsPresenceWorkaround(Context context, Tag tag) {
        return !hasNxpFeature(context) && !hasTagService(tag) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Looks up Tag.getTagService and Tag.getServiceHandle by reflection, then connect(int, int) on
     * the returned service. The returned transceiver calls connect with the tag's handle and the
     * given int, wrapping reflection failures in RuntimeException; any failure while resolving is
     * logged and yields null.
     */
    private static TagTransceiver getTagService(Tag tag) {
        try {
            final Method getTagService = Tag.class.getMethod("getTagService");
            if (getTagService == null) {
                return null;
            }

            final Method getServiceHandle = Tag.class.getMethod("getServiceHandle");
            if (getServiceHandle == null) {
                return null;
            }

            final Object service = getTagService.invoke(tag);
            if (service == null) {
                return null;
            }

            final Object handle = getServiceHandle.invoke(tag);

            final Method connectMethod = service.getClass().getMethod("connect", int.class, int.class);
            if (connectMethod == null) {
                return null;
            }

            return new TagTransceiver() {
                @Override
                public int transceive(int value) {
                    Object result;
                    try {
                        result = connectMethod.invoke(service, handle, value);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return (Integer) result;
                }
            };
        } catch (Exception e) {
            Log2.warn(logTag, "Couldn't get tag service via reflection.", e);
            return null;
        }
    }

    private static boolean hasNxpFeature(Context context) {
        return context.getPackageManager().hasSystemFeature("com.nxp.mifare");
    }

    private static boolean hasTagService(Tag tag) {
        // Resolves the service anew on each call, so an unreachable service logs a warning every
        // time this is checked.
        return getTagService(tag) != null;
    }

}
