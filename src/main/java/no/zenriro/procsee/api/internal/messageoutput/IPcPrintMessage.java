/*
 * Sends categorised messages to the native layer. Each one is tagged with a context number and
 * with the file, line, class and method of the code that called one of the public message methods.
 * Every public method calls message() directly, and that fixed call depth is what lets message()
 * find the caller in the stack trace.
 */
package no.zenriro.procsee.api.internal.messageoutput;

import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.messageoutput.PeMessageCategory;

public class IPcPrintMessage {
	/**
	 * Each context number starts at 0 and is only read within this class.
	 */
	private static int mDefaultContext = 0;
	private static int mConnectionContext = 0;
	private static int mReadScriptContext = 0;
	private static int mVariableAccessContext = 0;
	private static int mRemoteFunctionContext = 0;
	private static int mCreateVariableContext = 0;

	/*
	 * **********************************************************************************
	 * contexts
	 */
	public static int defaultContext() { return mDefaultContext; }
	public static int connectionContext() { return mConnectionContext; }
	public static int readScriptContext() { return mReadScriptContext; }
	public static int variableAccessContext() { return mVariableAccessContext; }
	public static int remoteFunctionContext() { return mRemoteFunctionContext; }
	public static int createVariableContext() { return mCreateVariableContext; }

	/*
	 * Remove package path and outer class names
	 */
	private static String extractClassName(String className) {
		if ((className == null) || ("".equals(className)))
			return "";
		// Example: "a.b.Outer$Inner" gives "Inner" and "a.b.Foo" gives "Foo". A name without any
		// dot is returned whole, even if it contains '$'.
		int p = className.lastIndexOf('.');
		if (p < 0)
			return className;
		className = className.substring(p + 1);
		p = className.lastIndexOf('$');
		if (p < 0)
			return className;
		return className.substring(p + 1);
	}

	/*
	 * Print message
	 */
	private static void message(PeMessageCategory category, int context, String message) {
		try {
			// A PcException from this check or from MfMessage drops the message silently.
			IPcManager.initialized();
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String className = null;
			String methodName = null;
			String fileName = null;
			int lineNumber = 0;
			// Frame 0 is getStackTrace, frame 1 is this method and frame 2 is the public
			// *Message() method, so frame 3 is its caller. Shorter traces fall back to frame 0.
			if (stElements != null) {
				StackTraceElement stE = null;
				// caller of the public *Message() method
				if (stElements.length > 3) stE = stElements[3];
				else stE = stElements[0];
				if (stE != null) {
					className = extractClassName(stE.getClassName());
					methodName = stE.getMethodName();
					fileName = stE.getFileName();
					// getFileName() can return null and getLineNumber() a negative value when the
					// frame has no debug information.
					lineNumber = stE.getLineNumber();
				}
			}
			IPcNative.MfMessage(category.value(), context, fileName, lineNumber, className, methodName, message);
		} catch (PcException ex) {
		}
	}

	/*
	 * ***********************************************************************
	 * prints an error message
	 */
	public static void errorMessage(int context, String message) {
		message(PeMessageCategory.PeError, context, message);
	}

	/*
	 * ***********************************************************************
	 * prints a warning message
	 */
	public static void warningMessage(int context, String message) {
		message(PeMessageCategory.PeWarning, context, message);
	}

	/*
	 * ***********************************************************************
	 * prints an information message
	 */
	public static void infoMessage(int context, String message) {
		message(PeMessageCategory.PeInformation, context, message);
	}

	/*
	 * ***********************************************************************
	 * prints a critical message
	 */
	public static void criticalMessage(int context, String message) {
		message(PeMessageCategory.PeCritical, context, message);
	}

}
