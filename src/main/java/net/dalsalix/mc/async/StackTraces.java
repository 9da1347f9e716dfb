/*
 * Trace helpers for async printing: measuring the shared bottom of two traces, and stripping this
 * package's frames from both ends of a trace.
 */
package net.dalsalix.mc.async;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class StackTraces
{
	public static <T> int commonSuffixLength(T[] a, T[] b)
	{
		if (a == null || b == null)
			return 0;

		int as = a.length;
		int bs = b.length;
		int len = Math.min(as, bs);

		for (int i = 0; i < len; i++)
		{
			T t1 = a[as - i - 1];
			T t2 = b[bs - i - 1];
			if (t1 != t2 && (t1 == null || t2 == null || !t1.equals(t2)))
				return i;
		}

		return len;
	}

	public static List<StackTraceElement> withoutAsyncFrames(List<StackTraceElement> trace)
	{
		String packagePrefix = Async.class.getPackage().getName() + ".";

		boolean allAsync = true;
		int leading = 0;
		int trailing = 0;

		for (StackTraceElement ste : trace)
		{
			// leading counts the package frames before the first outside frame, and trailing
			// resets at each outside frame. So [Async, User, Async, User, Async] keeps the middle
			// three, and an all-package or empty trace becomes empty.
			if (ste == null || ste.getClassName() == null
					|| !ste.getClassName().startsWith(packagePrefix))
			{
				// Non async frame.
				allAsync = false;
				trailing = 0;
			} else
			{
				if (allAsync)
				{
					leading++;
				}

				trailing++;
			}
		}

		if (allAsync)
		{
			return Collections.emptyList();
		}

		return trace.subList(leading, trace.size() - trailing);
	}


	public static <T> List<T> asyncFrames(T[] top, T[] bottom, int skipTop)
	{
		if (top == null || bottom == null)
			throw new IllegalArgumentException();

		int topLength = top.length;
		int common = commonSuffixLength(top, bottom);
		// For example, a top of 10 frames sharing 4 with bottom, with skipTop 2, gives indices 2
		// to 5.
		if (topLength < common + skipTop)
			return Collections.emptyList();

		return Arrays.asList(top).subList(skipTop, topLength - common);
	}
}
