package javax.realtime;

/**
 * This class provides a means for binding handlers to POSIX signal numbers.
 */
public final class POSIXSignalHandler {
	
	/** signal number SIGHUP  */
	public static final int SIGHUP = 1;

	/** signal number SIGINT  */
	public static final int SIGINT = 2;

	/** signal number SIGQUIT  */
	public static final int SIGQUIT = 3;

	/** signal number SIGILL  */
	public static final int SIGILL = 4;

	/** signal number SIGTRAP  */
	public static final int SIGTRAP = 5;

	/** signal number SIGIOT */
	public static final int SIGIOT = 6;

	/** synonym for SIGIOT */
	public static final int SIGABRT = 6;

	/** signal number SIGEMT  */
	public static final int SIGEMT = 7;

	/** signal number SIGFPE  */
	public static final int SIGFPE = 8;

	/** signal number SIGKILL  */
	public static final int SIGKILL = 9;

	/** signal number SIGBUS  */
	public static final int SIGBUS = 10;

	/** signal number SIGSEGV  */
	public static final int SIGSEGV = 11;

	/** signal number SIGSYS  */
	public static final int SIGSYS = 12;

	/** signal number SIGPIPE  */
	public static final int SIGPIPE = 13;

	/** signal number SIGALRM  */
	public static final int SIGALRM = 14;

	/** signal number SIGTERM  */
	public static final int SIGTERM = 15;

	/** signal number SIGUSR1  */
	public static final int SIGUSR1 = 16;

	/** signal number SIGUSR2  */
	public static final int SIGUSR2 = 17;

	/** signal number SIGCLD  */
	public static final int SIGCLD = 18;

	/** synonym for SIGCLD */
	public static final int SIGCHLD = 18;

	/** signal number SIGPWR  */
	public static final int SIGPWR = 19;

	/** signal number SIGWINCH  */
	public static final int SIGWINCH = 20;

	/** signal number SIGURG */
	public static final int SIGURG = 21;

	/** signal number SIGPOLL  */
	public static final int SIGPOLL = 22;

	/** synonym for SIGPOLL */
	public static final int SIGIO = SIGPOLL;

	/** signal number SIGSTOP  */
	public static final int SIGSTOP = 23;

	/** signal number SIGTSTP  */
	public static final int SIGTSTP = 24;

	/** signal number SIGCONT  */
	public static final int SIGCONT = 25;

	/** signal number SIGTTIN  */
	public static final int SIGTTIN = 26;

	/** signal number SIGTTOU  */
	public static final int SIGTTOU = 27;

	/** signal number SIGVTALRM  */
	public static final int SIGVTALRM = 28;

	/** signal number SIGPROF */
	public static final int SIGPROF = 29;

	/** signal number SIGXCPU */
	public static final int SIGXCPU = 30;

	/** signal number SIGXFSZ */
	public static final int SIGXFSZ = 31;

	/** signal number SIGWAITING */
	public static final int SIGWAITING = 32;

	/** signal number SIGLWP */
	public static final int SIGLWP = 33;

	/** signal number SIGFREEZE */
	public static final int SIGFREEZE = 34;

	/** signal number SIGTHAW */
	public static final int SIGTHAW = 35;

	/** signal number SIGCANCEL */
	public static final int SIGCANCEL = 36;

	/** signal number SIGLOST */
	public static final int SIGLOST = 37;

	/** Error messages for each signal. */
	private static final String[] sigCodes;
	/**
	 * This is the highest signal number handled. The arrays are one larger so that a signal number
	 * indexes them directly, and slot 0 is never used.
	 */
	private static final int total_signal = 37;

	/**
	 * This is the array that to store the AsyncEvent for each signal to
	 * bind to an external happening.
	 */
	private static AsyncEvent[] aeArr = new AsyncEvent[total_signal + 1];

	/**
	 * Initialize the AsyncEvent for each signal to bind to an external
	 * happening and handle the exception of UnknownHappeningException
	 * when this binding failed.
	 */
	static {
		sigCodes = new String[total_signal + 1];
		for (int i = 1; i <= total_signal; i++) {
			// Each number from 1 to 37 gets its own event, bound to a happening named by the
			// number in decimal, such as "15" for SIGTERM. Synonyms such as SIGABRT and SIGIOT
			// share a number, so they share one event.
			aeArr[i] = new AsyncEvent();
			sigCodes[i] = Integer.toString(i);
			try {
				aeArr[i].internalBindTo(sigCodes[i]);
			} catch (UnknownHappeningException e) {
				// A failed bind leaves the slot null and keeps the exception message. The handler
				// methods later throw that message as UnsupportedOperationException.
				sigCodes[i] = e.getMessage(); // Kept as the message for unsupported signals
				aeArr[i] = null;
			}
		}
	}

	/**
	 *  sole constructor.
	 */
	POSIXSignalHandler() {
	}

	/**
	 * Add an AsyncEventHandler instance to the existing set of handlers associated
	 * with a particular POSIX signal, but only if that signal is supported.
	 * Unknown signal numbers are ignored.
	 *
	 * @param signal
	 *            The signal to be handled.
	 * @param target
	 *            The handler to add.
	 * @throws UnsupportedOperationException
	 *             if the POSIX signal is not supported.
	 */
	public static synchronized void addHandler(final int signal,
			final AsyncEventHandler target) {
		// Numbers outside 1 to 37 are ignored silently here and in removeHandler; only setHandler
		// rejects them.
		if (1 <= signal && signal <= total_signal) {
			if (aeArr[signal] == null) {
				// The slot is null only when binding failed during class initialisation.
				throw new UnsupportedOperationException(sigCodes[signal]);
			}
			// All three methods are synchronized on the class, so add, remove and set calls run
			// one at a time.
			aeArr[signal].internalAddHandler(target);
		}
	}

	/**
	 * Remove an AsyncEventHandler instance to the existing set of handlers
	 * associated with a particular POSIX signal, but only if that signal is
	 * supported. Unknown signal numbers are ignored.
	 *
	 * @param signal
	 *            The signal to be handled.
	 * @param target
	 *            The handler to remove.
	 * @throws UnsupportedOperationException
	 *             if the POSIX signal is not supported.
	 */
	public static synchronized void removeHandler(final int signal,
			final AsyncEventHandler target) {
		if (1 <= signal && signal <= total_signal) {
			if (aeArr[signal] == null) {
				throw new UnsupportedOperationException(sigCodes[signal]);
			}
			aeArr[signal].internalRemoveHandler(target);
		}
	}

	/**
	 * Set the handlers to an AsyncEventHandler instance as the set of handlers
	 * associated with a particular POSIX signal, but only if that signal is
	 * supported.
	 *
	 * @param signal
	 *            The signal to be handled.
	 * @param target
	 *            The handler to set.
	 * @throws UnsupportedOperationException
	 *             if the POSIX signal is not supported.
	 * @throws IllegalArgumentException
	 *             if the POSIX signal is not known.
	 */
	public static synchronized void setHandler(final int signal,
			final AsyncEventHandler target) {
		// Unlike add and remove, an out-of-range number throws IllegalArgumentException here.
		if (1 <= signal && signal <= total_signal) {
			if (aeArr[signal] == null) {
				throw new UnsupportedOperationException(sigCodes[signal]);
			}
			aeArr[signal].internalSetHandler(target);
		} else {
			throw new IllegalArgumentException("Unknown signal number");
		}
	}
}
