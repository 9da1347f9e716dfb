/*
 * Records async call stacks for diagnostics and does nothing until enable is called. captureAt
 * snapshots a trace when work is created, linked to the thread's current Frame. capture pushes a
 * Frame on a ThreadLocal when that work later runs, and restore pops back to the saved parent.
 * chains walks from a snapshot to its parent frame, then to that frame's snapshot, trimming each
 * trace against the next, giving one segment per async hop.
 */
package net.dalsalix.mc.async;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.dalsalix.mc.util.Log2;

public class AsyncStack
{
	private static boolean enabled = false;
	private static final String TAG = "l";

	private static ThreadLocal<Frame> current = new ThreadLocal<Frame>();

	/**
	 * Captures the current call stack, skipping the given number of frames.
	 */
	public static AsyncStack captureAt(int skip1)
	{
		if (!enabled)
			return null;

		// The Throwable is created now but trimmed only when printed; the + 1 also hides this
		// method.
		return createAt(new Throwable(), skip1 + 1);
	}

	/**
	 * Pushes a frame for the given stack on this thread and returns the previous frame.
	 */
	public static Frame capture(AsyncStack stack)
	{
		if (!enabled)
			return null;

		Throwable t = new Throwable();
		Frame parent = current.get();
		// The frame pairs the stack with a trace of where the continuation now runs, so that
		// chains can cut off the frames below it.
		current.set(new Frame(stack, t, parent));

		return parent;
	}

	public static void restore(Frame parent)
	{
		if (!enabled)
			return;

		Frame current = AsyncStack.current.get();
		if (current == null)
		{
			Log2.debug(TAG, "Tried to restore async stack on wrong thread where no stack was saved.");
			return;
		}

		boolean found = true;
		// Walks up to the frame whose parent is the target. For example, with F1 <- F2 <- F3
		// current, restore(F1) steps to F2, logs a missed frame and sets F1. A target not in this
		// thread's chain leaves the thread unchanged.
		while (current != null && current.parent != parent)
		{
			current = current.parent;
			found = false;
		}

		if (current == null)
		{
			Log2.debug(TAG, "Tried to restore async stack on wrong thread.");
			return;
		}

		if (!found)
			Log2.debug(TAG, "Missed restoring async stack frame.");

		AsyncStack.current.set(parent);
	}

	private static AsyncStack createAt(Throwable t, int skip)
	{
		Frame parent = current.get();
		return new AsyncStack(t, skip, parent);
	}

	/**
	 * Enables tracking async stack frames.
	 */
	public static void enable()
	{
		enabled = true;
	}

	private AsyncStack(Throwable t, int skip, Frame parent)
	{
		this.throwable = t;
		this.depth = skip;
		this.parent = parent;
	}

	public void printTo(PrintWriter s)
	{
		boolean first = true;
		for (List<StackTraceElement> frames : this.chains())
		{
			if (frames == null)
				continue;

			frames = StackTraces.withoutAsyncFrames(frames);

			if (first)
				first = false;
			else
				s.println("  <~>");

			for (StackTraceElement frame : frames)
			{
				if (frame == null)
				{
					continue;
				}

				String line = "  at " + frame.toString();
				s.println(line);
			}
		}
	}


	public List<List<StackTraceElement>> chains()
	{
		List<List<StackTraceElement>> result = new ArrayList<List<StackTraceElement>>();

		AsyncStack chain = this;
		while (chain != null)
		{
			List<StackTraceElement> frames;
			if (chain.parent == null)
			{
				StackTraceElement[] trace = chain.throwable.getStackTrace();
				// The root segment keeps the frames from depth on, and is left out when depth
				// exceeds the trace.
				if (chain.depth <= trace.length)
				{
					frames = Arrays.asList(trace).subList(chain.depth, trace.length);
					result.add(frames);
				}
			} else
			{
				// Keeps this snapshot's frames that are not shared with the trace taken when its
				// parent frame started, minus the first depth frames.
				frames = StackTraces.asyncFrames(
					chain.throwable.getStackTrace(),
					chain.parent.throwable.getStackTrace(),
					chain.depth);
				result.add(frames);

			}

			chain = chain.parent == null ? null : chain.parent.stack;
		}

		return result;
	}

	@Override
	public String toString()
	{
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		this.printTo(printWriter);
		printWriter.flush();
		return writer.toString();
	}

	public StackTraceElement[] topStackTrace()
	{
		return this.throwable.getStackTrace();
	}

	private final int depth;
	private final Throwable throwable;
	private final Frame parent;

	public static class Frame
	{
		private final AsyncStack stack;
		private final Throwable throwable;
		private final Frame parent;

		private Frame(AsyncStack stack, Throwable throwable, Frame parent)
		{
			this.stack = stack;
			this.throwable = throwable;
			this.parent = parent;
		}
	}


}
