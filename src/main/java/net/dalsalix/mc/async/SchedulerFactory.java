/*
 * Produces a scheduler from another scheduler and a string.
 */
package net.dalsalix.mc.async;

public interface SchedulerFactory
{
	Scheduler named(Scheduler scheduler, String string);
}
