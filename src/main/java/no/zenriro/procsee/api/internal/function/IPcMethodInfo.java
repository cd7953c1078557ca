/*
 * Describes one annotated method of a user object so it can be offered as a remote function and
 * later invoked on that object. get() checks the method and builds mParameters and a printable
 * signature. register() hands this description to the native layer and keeps the id it returns.
 * onCall() turns each incoming call into a queue entry whose execute() invokes the method by
 * reflection. register() stores the RTM that call entries read, so it must run before any call
 * arrives for a method with a leading RTM parameter.
 */
package no.zenriro.procsee.api.internal.function;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.queue.IPiMessageEntry;
import no.zenriro.procsee.api.internal.rtm.IPcRTM;
import no.zenriro.procsee.api.rtm.PaParam;
import no.zenriro.procsee.api.rtm.PaRegisterFunction;

public class IPcMethodInfo {
	private Object mObject = null;
	private Method mMethodInfo = null;
	private IPcRTM mRTM = null;
	private String mName = null;
	private String mSignature = null;
	/**
	 * Set only when the first parameter is recognised as the RTM. It is kept out of mParameters,
	 * so remote callers never supply it.
	 */
	private IPcParameterInfo mRTMParameter = null;
	private IPcParameterInfo[] mParameters = null;
	private long mNativeId = 0;

	public IPcMethodInfo(Object object, Method methodInfo) {
		mObject = object;
		mMethodInfo = methodInfo;
	}

	/*
	 * *************************************************************
	 * register()
	 * registers the method to the api
	 */
	public void register(IPcRTM rtm) {
		// mRTM is stored before the native call because queued call entries read it through
		// mRTM.rtm().
		mRTM = rtm;
		mNativeId = IPcNative.PfRegisterFunction(rtm, rtm.name(), this, rtm.registerMethod(this));
	}

	/*
	 * *************************************************************
	 * nativeId()
	 * returns the Id that is returned from the API when remote function is
	 * registered
	 */
	public long nativeId() {
		return mNativeId;
	}

	/*
	 * *************************************************************
	 * get
	 * If signature is retrieved ok: true
	 * If not defined right: false
	 */
	public boolean get(PaRegisterFunction rfAttr) {
		// Class of function, should be void or nothing
		Class functionType = mMethodInfo.getReturnType();
		// Only void methods qualify; any other return type makes get() fail before the name or
		// parameters are stored.
		if (functionType != void.class && functionType != Void.class)
			return false;
		// function name
		mName = rfAttr.name().isEmpty() ? mMethodInfo.getName() : rfAttr.name();
		Class[] paramClasses = mMethodInfo.getParameterTypes();
		int numOfParam = paramClasses.length;
		PaParam[] paramAnnotation = getParamAnnotations(numOfParam);
		int paramIx = 0;
		if (paramClasses != null && numOfParam > 0) {
			// a leading rtm parameter is not part of the parameter list
			mRTMParameter = IPcParameterInfo.getRTMParameter(paramClasses[paramIx]);
			if (mRTMParameter != null)
				paramIx++;

			mParameters = new IPcParameterInfo[numOfParam - paramIx];
			int ix = 0;
			for (; paramIx < numOfParam; paramIx++) {
				IPcParameterInfo paramInfo = new IPcParameterInfo();
				// Stops at the first unsupported type, leaving the remaining slots of mParameters
				// unfilled and no signature built.
				if (paramInfo.get(paramClasses[paramIx], paramIx, paramAnnotation[paramIx]) == false) {
					return false;
				}
				mParameters[ix++] = paramInfo;
			}
		} else {
			mParameters = new IPcParameterInfo[0];
		}
		createSignature();
		return true;
	}

	/* getParamAnnotations() */
	private PaParam[] getParamAnnotations(int len) {
		// One slot per parameter, holding the last PaParam found on it, or null if there is none.
		PaParam[] paramAnnotation = new PaParam[len];
		Annotation[][] annotations = mMethodInfo.getParameterAnnotations();
		int ix = 0;
		for (Annotation[] rowAnnotation : annotations) {
			paramAnnotation[ix] = null;
			for (Annotation annotationItem : rowAnnotation) {
				if (annotationItem instanceof PaParam) {
					paramAnnotation[ix] = (PaParam) annotationItem;
				}
			}
			ix++;
		}
		return paramAnnotation;
	}

	/* createSignature() */
	private void createSignature() {
		// create signature
		StringBuilder sb = new StringBuilder(256);
		int i = 0;
		for (IPcParameterInfo param : mParameters) {
			String ps = param.toString();
			if (ps != null) {
				// Example: setLevel(PcRTM rtm, int a, double[] b) without PaParam gives the parts
				// "int32 i2" and "double* d3", so the signature becomes "void setLevel(  int32 i2,
				// double* d3 )".
				if (i == 0) sb.append(" ");
				else sb.append(", ");
				sb.append(ps);
				i++;
			}
		}
		String params = sb.toString();
		if (params.length() > 0) mSignature = "void " + mName + "( " + params + " )";
		else mSignature = "void " + mName + "()";
		return;
	}

	/*
	 * *************************************************************
	 * call invokes the registered method (from the message queue)
	 */
	private void call(Object[] arguments) {
		try {
			if (mMethodInfo.isAccessible() == false) {
				// Lets private and package-level annotated methods be invoked as well as public
				// ones.
				mMethodInfo.setAccessible(true);
			}
			mMethodInfo.invoke(mObject, arguments);
		} catch (Exception ex) {
			// An exception thrown inside the method arrives wrapped in InvocationTargetException,
			// so the cause's own message is reported instead.
			Throwable cause = (ex instanceof InvocationTargetException && ex.getCause() != null) ? ex.getCause() : ex;
			IPcPrintMessage.errorMessage(IPcPrintMessage.remoteFunctionContext(),
					cause.getMessage() != null ? cause.getMessage() : cause.toString());
		}
	}

	/* ********************************************************************
	 * onCall, queues a call of the registered method
	 */
	void onCall(Object[] arguments) {
		// Only queues the call; the method runs later, when the queue executes the entry.
		IPcManager.manager().messageQueue().add(new IPcCallMessageEntry(arguments));
	}
	void onCall() {
		IPcManager.manager().messageQueue().add(new IPcCallMessageEntry(null));
	}

	/* ********************************************************************
	 * IPcCallMessageEntry class
	 */
	private class IPcCallMessageEntry implements IPiMessageEntry {
		private Object[] mArguments = null;
		private boolean mInvoke = false;
		public IPcCallMessageEntry(Object[] arguments) {
			try {
				if (mRTMParameter != null) {
					if (arguments != null) {
						int n = arguments.length;
						mArguments = new Object[n + 1];
						// Example: remote arguments {5, 2.0} become {rtm, 5, 2.0}, matching the
						// Java parameter list.
						mArguments[0] = mRTM.rtm();
						System.arraycopy(arguments, 0, mArguments, 1, n);
					} else {
						mArguments = new Object[1];
						mArguments[0] = mRTM.rtm();
					}
				} else {
					mArguments = arguments;
				}
				// Stays false when building the array fails, so execute() then does nothing.
				mInvoke = true;
			} catch (Exception ex) {
				IPcPrintMessage.errorMessage(IPcPrintMessage.remoteFunctionContext(),
						"Failed to call remote function. " + ex.getMessage());
			}
		}
		@Override
		public void execute() {
			if (mInvoke) {
				call(mArguments);
			}
		}
	}
}
