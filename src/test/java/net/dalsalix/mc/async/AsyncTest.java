package net.dalsalix.mc.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

    private static <T> T valueOf(Promise<T> promise) throws AsyncException {
        shadowOf(Looper.getMainLooper()).idle();
        return promise.getOutcome().get();
    }

    private static Exception failureOf(Promise<?> promise) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            promise.getOutcome().get();
        } catch (AsyncException e) {
            return e.rootCause();
        }
        fail("promise did not fail");
        return null;
    }

    @Test
    public void chainedContinuationsRunInOrderOnceTheSourceCompletes() throws Exception {
        TaskCompletionSource<Integer> tcs = new TaskCompletionSource<>();
        Promise<Integer> chained = tcs.getTask()
            .then(x -> x + 1)
            .thenCompose(x -> Async.completedWith(x * 10));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, chained.getOutcome());

        tcs.setResult(2);
        assertEquals(Integer.valueOf(30), valueOf(chained));
    }

    @Test
    public void aCheckedFailureSkipsLaterStepsAndReachesRecover() throws Exception {
        int[] skipped = {0};
        int[] cleanups = {0};
        Promise<String> failed = Async.completedWith("x")
            .<String>then(s -> { throw new IOException("broken " + s); })
            .then(s -> { skipped[0]++; return s; })
            .finallyDo(() -> cleanups[0]++);

        Exception cause = failureOf(failed);
        assertTrue(cause instanceof IOException);
        assertEquals("broken x", cause.getMessage());
        assertEquals(0, skipped[0]);
        assertEquals(1, cleanups[0]);

        Promise<String> recovered = failed.recover(e -> "recovered from " + e.getClass().getSimpleName());
        assertEquals("recovered from AsyncException", valueOf(recovered));
    }

    @Test
    public void aLoopBodyThatThrowsOnALaterIterationFailsTheLoop() {
        int[] runs = {0};
        Promise<Void> loop = Async.loopUntil(() -> {
            if (++runs[0] == 2) throw new IllegalStateException("second run");
            return Async.completedWith(LoopControl.Continue);
        }, null);
        assertTrue(failureOf(loop) instanceof IllegalStateException);
    }

    @Test
    public void aContinuationStillRunsWhenTheSchedulerRefusesIt() throws Exception {
        TaskCompletionSource<Integer> tcs = new TaskCompletionSource<>(new Scheduler() {
            @Override public boolean schedule(Runnable runnable) { return false; }
            @Override public boolean scheduleDelayed(Runnable runnable, long delayMillis) { return false; }
        });
        Promise<Integer> next = tcs.getTask().then(x -> x + 1);

        tcs.setResult(1);
        assertEquals(Integer.valueOf(2), valueOf(next));
    }

    @Test
    public void cancellingTheTokenFailsAPendingPromise() {
        CancellationTokenSource cts = new CancellationTokenSource();
        Promise<Void> pending = new TaskCompletionSource<Void>().getTask()
            .withCancellation(cts.getToken(), true);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, pending.getOutcome());

        cts.cancel();
        assertTrue(failureOf(pending) instanceof CancellationException);
    }

    @Test
    public void anAlreadyCancelledTokenFailsTheCompletedValue() {
        Promise<String> p = Async.completedWith("done")
            .withCancellation(new CancellationTokenSource(true).getToken(), false);
        assertTrue(failureOf(p) instanceof CancellationException);
    }
}
