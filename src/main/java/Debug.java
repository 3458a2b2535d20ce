/*
 * Prints diagnostic lines to standard error, each headed by the class name of the applet set
 * through init; init must run before check or log, since log reads that applet's class on every
 * call.
 */
import java.applet.Applet;

/**
 * Diagnostic messages, printed to standard error.
 */
public class Debug {

	/** Applet whose messages are printed. */
	private static Applet applet;

	/**
	 * Sets the applet whose messages are printed.
	 * 
	 * @param app
	 */
	public static void init(Applet app) {
		applet = app;
	}

	/**
	 * Reports the message when the condition does not hold.
	 * 
	 * @param ok
	 * @param message
	 */
	public static void check(boolean ok, String message) {
		if (!ok) {
			log(message);
		}
	}

	/**
	 * Prints one line, headed by the applet's class name.
	 * 
	 * @param message
	 */
	public static void log(String message) {
		System.err.println(applet.getClass().getName() + ": " + message);
	}

}
