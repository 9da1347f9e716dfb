/*
 * Turns the calling thread's Looper into an Executor whose execute posts the runnable to a Handler
 * bound to that looper; a thread without a looper gets a warning and null.
 */
package net.dalsalix.mc.async;

import android.os.Handler;
import android.os.Looper;

import net.dalsalix.mc.util.Log2;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

class LooperExecutors {
	static Executor getExecutor() {
		Looper l = Looper.myLooper();
		if (l == null) {
			Log2.warn(LooperExecutors.class.getSimpleName(), "Executor couldn't be acquired for thread without looper.");
			return null;
		}

		final Handler h = new Handler(l);
		return r -> post(h, r);
	}

	private static void post(Handler handler, Runnable runnable) {
		if (!handler.post(runnable)) throw new RejectedExecutionException();
	}
}
