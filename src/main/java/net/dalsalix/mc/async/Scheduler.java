/*
 * Runs tasks now or after a delay; callers here treat false as refusal.
 */
package net.dalsalix.mc.async;

public interface Scheduler
{
	boolean schedule(Runnable runnable);
	boolean scheduleDelayed(Runnable runnable, long delayMillis);
}
