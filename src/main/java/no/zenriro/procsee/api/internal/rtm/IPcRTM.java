package no.zenriro.procsee.api.internal.rtm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.function.IPcMethodInfo;
import no.zenriro.procsee.api.internal.function.IPcRegisterFunction;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.variables.readscript.IPcReadScript;
import no.zenriro.procsee.api.rtm.PcRTM;
import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeConnectionError;
import no.zenriro.procsee.api.rtm.PeConnectionNotify;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;
import no.zenriro.procsee.api.rtm.PiConnectionStateListener;
import no.zenriro.procsee.api.variables.PcVariable;
import no.zenriro.procsee.api.variables.readscript.PiReadScriptListener;

/**
 * The implementation behind a PcRTM: its id in the manager, its connection state, its
 * listeners, the remote functions registered while connected and the variables read for it.
 * The state changes only through the on* methods, which the manager calls for the native
 * notifications.
 */
public class IPcRTM {
	private final PcRTM mRTM;
	private final String mName;
	private int mRTMId = -1;
	private volatile boolean mConnected = false;
	/**
	 * The listener given to the constructor comes first, then the added ones in order.
	 */
	private final List<PiConnectionStateListener> mListeners = new CopyOnWriteArrayList<PiConnectionStateListener>();
	/**
	 * Functions registered on the last connect; index i has call id ((i + 1) << 16) | rtmId.
	 */
	private final List<IPcMethodInfo> mMethods = new ArrayList<IPcMethodInfo>();
	/**
	 * STIs of the variables read for this RTM, filled by IPcReadScript.
	 */
	private final HashSet<Integer> mVariables = new HashSet<Integer>();

	public IPcRTM(PcRTM rtm, String name, PiConnectionStateListener listener) {
		mRTM = rtm;
		mName = name;
		addConnectionStateListener(listener);
	}

	public PcRTM rtm() { return mRTM; }

	public String name() { return mName; }

	public int rtmId() { return mRTMId; }

	public void rtmId(int id) { mRTMId = id; }

	public boolean isConnected() { return mConnected; }

	/**
	 * Null and already added listeners are ignored.
	 */
	public void addConnectionStateListener(PiConnectionStateListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeConnectionStateListener(PiConnectionStateListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Keeps the method so it can be unregistered on disconnect.
	 * @return the call id the native layer passes back with each call of the function
	 */
	public int registerMethod(IPcMethodInfo method) {
		synchronized (mMethods) {
			mMethods.add(method);
			return (mMethods.size() << 16) | (mRTMId & 0xFFFF);
		}
	}

	/**
	 * @return the registered method with the given call id, or null
	 */
	public IPcMethodInfo method(int callId) {
		synchronized (mMethods) {
			int ix = (callId >>> 16) - 1;
			return (ix >= 0 && ix < mMethods.size()) ? mMethods.get(ix) : null;
		}
	}

	public boolean isVariableAdded(PcVariable variable) {
		synchronized (mVariables) {
			return mVariables.contains(variable.__sti());
		}
	}

	/**
	 * Reads community files for this RTM; the variables found are added to it.
	 */
	public boolean readScript(String[] fileNames, PiReadScriptListener listener) throws PcException {
		return new IPcReadScript(this, mVariables).readScript(fileNames, listener);
	}

	/**
	 * Connected from here on. The PaRegisterFunction methods of the PcRTM object are registered
	 * before the listeners hear of it, so a listener can already have them called.
	 */
	public void onConnect(PeConnect type) {
		mConnected = true;
		synchronized (mMethods) {
			mMethods.clear();
		}
		for (IPcMethodInfo method : new IPcRegisterFunction().get(mRTM, Boolean.TRUE)) {
			method.register(this);
		}
		for (PiConnectionStateListener l : mListeners) {
			l.onConnect(mRTM, type);
		}
	}

	/**
	 * Not connected from here on; the registered functions are released.
	 */
	public void onDisconnect(PeDisconnect type, PeDisconnectInfo info) {
		mConnected = false;
		synchronized (mMethods) {
			for (IPcMethodInfo method : mMethods) {
				IPcNative.PfUnregisterFunction(method.nativeId());
			}
			mMethods.clear();
		}
		for (PiConnectionStateListener l : mListeners) {
			l.onDisconnect(mRTM, type, info);
		}
	}

	public void onNotify(PeConnectionNotify type) {
		for (PiConnectionStateListener l : mListeners) {
			l.onNotify(mRTM, type);
		}
	}

	public void onError(PeConnectionError type) {
		for (PiConnectionStateListener l : mListeners) {
			l.onError(mRTM, type);
		}
	}
}
