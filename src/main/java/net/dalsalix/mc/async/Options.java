package net.dalsalix.mc.async;

//----------------------------------------------------------------------------------------------------------------------

public class Options {

	/**
	 * Defines the default options (flag set) that are active if no explicit options objects have been set for
	 * the current thread. This shall be used consistently whereever a Options instance derived from the
	 * thread-local storage has not been set.
	 */
	private static final Options defaultOptions = new Options(true);

	/**
	 * Defines the current thread's option set. Initially this is unset, in which case the default options apply.
	 */
	private static ThreadLocal<Options> current = new ThreadLocal<>();

	//------------------------------------------------------------------------------------------------------------------

	private final Boolean value;

	/**
	 * [Constructor] Creates a new option set define the properties contained within this class.
	 * @param value the flag-value is either enabled or disabled.
	 */
	public Options(Boolean value) {	
		this.value = value;
	}

	//------------------------------------------------------------------------------------------------------------------

	/**
	 * Tries to fetch the current thread's options. If no specific options have been set so far, a static default
	 * instance will be returned, which may be cached by callers.
	 * 
	 * @return The current options for this thread. Will not return null.
	 */
	public static Options getCurrent() {
		// An unset thread-local falls back to the shared default, whose flag is true, so callers
		// never receive null. This includes a thread whose options were set back to null through
		// setCurrent.
		Options o = current.get();
		return o == null ? defaultOptions : o;
	}

	/**
	 * Sets the current thread's option set which may be retrieved again by callers in the same thread's call
	 * hierarchy by using <code>Options.getCurrent()</code>.
	 *
	 * @param options the options to be used by the current thread.
	 */
	public static void setCurrent(Options options) {
		// Passing null clears this thread's options, so getCurrent returns the defaults again. The
		// value stays bound to this thread until it is replaced.
		current.set(options);
	}

	//------------------------------------------------------------------------------------------------------------------
	
	/**
	 * @return Returns whether this options instance's flag is set.
	 */
	public Boolean getValue() {
		return value;
	}
	
	/**
	 * Merges the given options into the current instance's options. The current instance's option values will be
	 * overriden with any of those given if not null (see to this as <em>overlay</em> operation). Options with
	 * null values will keep the current property's value.
	 * 
	 * @param options Content of these Options should be overlayed on top of the current instance's options.
	 * @return Returns a new options instance holding the resulting options.
	 */
	public Options merge(Options options) {
		// A non-null flag in the argument wins and a null flag keeps this instance's flag. Neither
		// instance is changed. Example: true merged with null gives true, and true merged with
		// false gives false.
		return new Options(options.getValue() != null ? options.getValue() : this.getValue());
	}
	
	//------------------------------------------------------------------------------------------------------------------

	/**
	 * Builds an options instance.
	 */
	public static class Builder {
		/**
		 * Stays null until setValue is called. A build() without it therefore yields options that
		 * merge treats as "keep the other value".
		 */
		private Boolean value;

		public Builder setValue(boolean value) {
			this.value = value;
			return this;
		}

		public Options build() {
			return new Options(value);
		}
	}
}
//----------------------------------------------------------------------------------------------------------------------
