/*
 * Wraps a promise failure with the async stack captured where the failed result was made. Printing
 * writes one header line, then the cause chain from the deepest cause outward with each cause
 * trimmed against its wrapper, then the async segments. A nested AsyncException defers to the
 * inner one.
 */
package net.dalsalix.mc.async;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
* An exception that enhances exceptions rejecting async method promises with the async call stack.
*/
public class AsyncException extends Exception
{
	public AsyncException(Exception cause, AsyncStack stack)
	{
		super(cause);
		this.stack = stack;
	}

	/**
	* Gets the lowest level exception.
	*/
	public Exception rootCause()
	{
		// Skips every nested AsyncException layer and returns the first cause that is not one, or
		// null if the chain ends first.
		Exception ex = this;
		do
			ex = (Exception)ex.getCause();
		while (ex instanceof AsyncException);
		return ex;
	}

	@Override
	public void printStackTrace(PrintStream s)
	{
		// Wrapped without autoflush and flushed, not closed, so the caller's stream stays open.
		PrintWriter writer = new PrintWriter(s, false);
		try
		{
			printAll(writer);
		} finally
		{
			writer.flush();
		}
	}

	@Override
	public void printStackTrace(PrintWriter s)
	{
		printAll(s);
	}

	private void printAll(PrintWriter writer)
	{
		this.printHeader(writer);
		this.printFrames(writer);
	}

	private void printHeader(PrintWriter writer)
	{
		Throwable tip = this;
		while (true)
		{
			writer.print(tip.getClass().getName() + ": ");
			// Prints the class names of the whole chain first, then only the innermost message,
			// for example AsyncException: java.io.IOException: x. A self-cause ends the walk.
			if (tip.getCause() == null || tip.getCause() == tip)
				break;
			tip = tip.getCause();
		}

		writer.println(tip.getMessage());
	}

	private void printFrames(PrintWriter writer)
	{
		if (stack == null)
		{
			// Without a captured async stack, print the plain exception chain.
			printChain(writer, null, this);
		} else
		{
			if (this.getCause() instanceof AsyncException)
			{
				// Rethrown
				((AsyncException)this.getCause()).printFrames(writer);
			} else
			{
				printChain(writer, stack.topStackTrace(), this.getCause());
				printAsyncStack(writer);
			}
		}
	}

	private void printChain(PrintWriter writer, StackTraceElement[] topDownParentTop, Throwable tip)
	{
		if (tip == null)
			return;

		// Recursing first prints the deepest cause first. Each cause gets its wrapper's trace, so
		// asyncFrames keeps only the frames not shared with that wrapper.
		if (tip.getCause() != tip)
			printChain(writer, tip.getStackTrace(), tip.getCause());

		List<StackTraceElement> trace;
		if (topDownParentTop == null)
			trace = Arrays.asList(tip.getStackTrace());
		else
			trace = StackTraces.asyncFrames(tip.getStackTrace(), topDownParentTop, 0);

		if (trace != null)
		{
			trace = StackTraces.withoutAsyncFrames(trace);
			for (StackTraceElement frame : trace)
			{
				if (frame == null)
				{
					continue;
				}

				String line = "  at " + frame.toString();
				writer.println(line);

			}
		}

		writer.println("---");
	}

	private void printAsyncStack(PrintWriter writer)
	{
		stack.printTo(writer);
	}

	private final AsyncStack stack;

}
