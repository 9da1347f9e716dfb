/*
 * Wraps another BleScanner and reshapes its reports. AllMatches reports pass straight to the
 * caller's callback. Each FirstAndLastMatch report starts a cancellable per-address schedule. Each
 * step of that schedule reports the device as AllMatches and then waits throttleMillis. A schedule
 * is cancelled when the same address is reported again, when the device is lost, or when the scan
 * is closed. The map of schedules belongs to one startScan call and is shared by its callback and
 * the returned subscription.
 */
package net.dalsalix.mc.ble;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationTokenSource;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.Subscription;

import java.util.HashMap;
import java.util.Map;

public class ThrottledScanner implements BleScanner {
    private final BleScanner delegate;
    private final int throttleMillis = 1000;

    public ThrottledScanner(BleScanner delegate) {
        this.delegate = delegate;
    }

    @Override
    public Subscription startScan(ScanMode mode, ScanCallback2 callback) {
        // Keyed by device address; holds the cancellation source of that device's schedule.
        Map<String, CancellationTokenSource> schedules = new HashMap<>();
        final Subscription subscription = delegate.startScan(mode, new ScanCallback2() {
            private CancellationTokenSource scheduleMatch(DeviceInfo info) {
                // reports the device again every 1000 ms until the schedule is cancelled
                final CancellationTokenSource cancellation = new CancellationTokenSource();
                Async.fromCallableDefault(() -> runMatch(cancellation, callback, info)).await();
                return cancellation;
            }

            // Any failure of the wait, including cancellation, ends the schedule.
            private LoopControl breakOnError(Exception e) {
                return LoopControl.Break;
            }

            private Promise runMatch(CancellationTokenSource cancellation, ScanCallback2 callback1, DeviceInfo info) {
                return Async.invokeDirect(() -> matchStep(cancellation, callback1, info));
            }

            // One step of a schedule: Break if already cancelled; otherwise report the device,
            // then wait throttleMillis. The wait yields Continue, or Break if it is cancelled or
            // fails.
            private Promise matchStep(CancellationTokenSource cancellation, ScanCallback2 callback1, DeviceInfo info) {
                if (cancellation.getToken().isCancelled()) {
                    return Async.completedWith(LoopControl.Break);
                }
                callback1.onMatch(info, ScanMatchMode.AllMatches);
                return Async.delay(throttleMillis, cancellation.getToken())
                        .fromValue(LoopControl.Continue).recover(e -> breakOnError(e));
            }

            // Cancels and forgets the device's schedule; the loss itself is not forwarded to the
            // caller's callback.
            @Override
            public void onDeviceLost(String address) {
                CancellationTokenSource schedule = schedules.remove(address);
                if (schedule != null) {
                    schedule.cancel();
                }
            }

            @Override
            public void onMatch(DeviceInfo info, ScanMatchMode scannedWhileMatching) {
                switch (scannedWhileMatching) {
                    case FirstAndLastMatch: {
                        // Any schedule already running for this address is cancelled first, so at
                        // most one schedule per address remains.
                        CancellationTokenSource schedule = schedules.remove(info.getAddress());
                        if (schedule != null) {
                            schedule.cancel();
                        }
                        schedule = scheduleMatch(info);
                        if (schedule != null) {
                            schedules.put(info.getAddress(), schedule);
                        }
                        break;
                    }
                    // Forwarded at once, without throttling.
                    case AllMatches: {
                        callback.onMatch(info, scannedWhileMatching);
                        break;
                    }
                }
            }
        });
        // Closing the returned subscription also cancels every schedule still open for this scan.
        return () -> closeScan(subscription, schedules);
    }

    /**
     * Closes the delegate's scan, then cancels every remaining schedule and empties the map.
     */
    private static void closeScan(Subscription subscription, Map<String, CancellationTokenSource> schedules) {
        subscription.close();
        for (CancellationTokenSource t : schedules.values()) {
            t.cancel();
        }
        schedules.clear();
    }
}
