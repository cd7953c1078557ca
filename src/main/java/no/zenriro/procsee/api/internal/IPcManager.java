/*
 * Holds the process-wide state of the API in one instance, created by the static initializer.
 * Creating it loads the native library, starts the native layer, creates the message queue, API
 * thread and variable manager, and then registers for RTM notifications. A native state change
 * only queues an entry. When that entry executes, it looks up the RTM by name, lets the connect
 * factory create it on a first connect, and calls the matching RTM callback. RTMs are kept in a
 * name map and a 16-bit id map, both guarded by the lock on the name map. initialize and release
 * let one PcProcess hold the manager at a time.
 */
package no.zenriro.procsee.api.internal;

import java.util.HashMap;

import no.zenriro.procsee.api.PcProcess;
import no.zenriro.procsee.api.PiConnectFactory;
import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.apithread.IPcAPIThread;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;
import no.zenriro.procsee.api.internal.misc.IPcLoadLibrary;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.queue.IPcMessageQueueFactory;
import no.zenriro.procsee.api.internal.queue.IPiMessageEntry;
import no.zenriro.procsee.api.internal.queue.IPiMessageQueue;
import no.zenriro.procsee.api.internal.rtm.IPcNotify;
import no.zenriro.procsee.api.internal.rtm.IPcRTM;
import no.zenriro.procsee.api.internal.rtm.IPcRTMAsClientData;
import no.zenriro.procsee.api.internal.variables.IPcVariableManager;

public final class IPcManager {

	private PcProcess                       mProcess            = null;
    private IPcAPIThread                    mAPIThread          = null;
    private IPiMessageQueue                 mMessageQueue       = null;
    private IPcVariableManager              mVariableManager    = null;
    private PiConnectFactory                mConnectFactory     = null;

    /**
     * Both maps are read and written only while holding this map's lock, including the id map
     * below.
     */
    private final HashMap<String,IPcRTM>    mRTMStringMap       = new HashMap<String,IPcRTM>();
    private final HashMap<Integer,IPcRTM>   mRTMIndexMap        = new HashMap<Integer,IPcRTM>();

    private static IPcManager               mThis               = null;
    /**
     * Last id handed out; starting at -1 makes the first id 0.
     */
    private static int                      mCurrentRTMId       = -1;

    static {
        // The constructor stores itself in mThis, so manager() returns this instance once the
        // class is loaded.
        new IPcManager();
    }

    private IPcManager() {
        mThis              = this;
        mMessageQueue      = IPcMessageQueueFactory.createMessageQueue();

        IPcLoadLibrary.load();

        IPcNative.initialize();

        mAPIThread         = new IPcAPIThread();
        mVariableManager   = new IPcVariableManager();

        // Registered last, after the queue exists, because notifications go straight into
        // mMessageQueue.
        IPcNative.PfLSetRTMNotifyFunc();
    }

	// Called from native code when the state of an RTM connection changes
	private void onConnectionStateChanged(final IPcNotify notify,final String rtmName) {
        // No RTM work is done here; lookup and callbacks run later in
        // IPcNotifyMessageEntry.execute.
        mMessageQueue.add(new IPcNotifyMessageEntry(notify,rtmName));
    }

	@Override
    protected void finalize() throws Throwable {
		super.finalize();
        IPcNative.uninitialize();
	}

	public boolean initialize(
        final PcProcess       process,
        final PiConnectFactory   connectFactory
        ) throws PcException {

        // Accepts only one process until release. Later calls return false and leave the stored
        // process and factory unchanged.
        if (mProcess != null) {
            return false;
        }
		mProcess           = process;
        mConnectFactory    = connectFactory;

        return true;
	}

    /**
     * Frees the slot held by process, so a later PcProcess can be accepted after a failed start.
     */
    public void release(final PcProcess process) {
        // Only the process that holds the slot can free it; a call with any other instance changes
        // nothing.
        if (mProcess == process) {
            mProcess = null;
            mConnectFactory = null;
        }
    }

	public boolean isConnected(final String rtmName) {
        return false;
    }

    public void addRTM(final IPcRTM rtm) {
        synchronized(mRTMStringMap) {
            do {
                // Ids wrap within 0..0xFFFF and skip ids in use, e.g. after 0xFFFF the next try is
                // 0, then 1 if 0 is taken.
                ++mCurrentRTMId;
                if (mCurrentRTMId > 0xFFFF) {
                    mCurrentRTMId = 0;
                }
            } while(mRTMIndexMap.containsKey(mCurrentRTMId));
            rtm.rtmId(mCurrentRTMId);
            mRTMStringMap.put(rtm.name(),rtm);
            mRTMIndexMap.put(rtm.rtmId(),rtm);
        }
    }

    public void removeRTM(final IPcRTM rtm) {
        synchronized (mRTMStringMap) {
            mRTMStringMap.remove(rtm.name());
            mRTMIndexMap.remove(Integer.valueOf(rtm.rtmId()));
        }
    }

    public IPcRTM rtm(final int rtmIndex) {
        synchronized(mRTMStringMap) {
            // Only the low 16 bits are used, matching the id range, so 0x10005 finds id 5.
            return mRTMIndexMap.get(rtmIndex & 0xFFFF);
        }
    }

	public String processName() {
        // Valid only while a PcProcess is registered through initialize; otherwise mProcess is
        // null.
        return mProcess.processName();
    }

    public String processClass() {
        return mProcess.processClass();
    }

	public IPcAPIThread apiThread() {
        return mAPIThread;
    }

	public IPcVariableManager variableManager() { return mVariableManager; }

    public IPiMessageQueue messageQueue() {
        return mMessageQueue;
    }

    /**
     * Checks only that the manager instance exists, not that a PcProcess has been registered.
     */
    public static void initialized() throws PcException {
        if (mThis == null) {
            throw new PcErrorException("PcProcess class is not initialized");
        }
    }

    public static IPcManager manager() {
        return mThis;
    }

    public static void uninitialize() {
        // After this, manager() returns null and initialized() throws.
        mThis = null;
    }

	/**
	 * An inner class, so that execute can reach the RTM maps and the connect factory of the
	 * enclosing manager.
	 */
	private class IPcNotifyMessageEntry implements IPiMessageEntry {

        public IPcNotifyMessageEntry(
            final IPcNotify     notify,
            final String        rtmName
            ) {
            mNotify    = notify;
            mRTMName   = rtmName;
        }

        @Override
        public void execute() {
            IPcRTM rtm = null;
            // The lock is held while onCreate runs; Java monitors are reentrant, so an addRTM call
            // made on this thread from within onCreate can take the same lock.
            synchronized(mRTMStringMap) {
                rtm = mRTMStringMap.get(mRTMName);
                if (rtm == null) {
                    if (mNotify.state() == IPcNotify.IPeState.IPeConnect) {
                        // The RTM name is published through IPcRTMAsClientData only while onCreate
                        // runs, then cleared.
                        IPcRTMAsClientData.setCurrentRTMName(mRTMName);
                        if (mConnectFactory != null) {
                            mConnectFactory.onCreate(mRTMName);
                        }
                        // The map is read again because the object made by the factory must have
                        // been registered under this name by now.
                        rtm = mRTMStringMap.get(mRTMName);
                        IPcRTMAsClientData.clearCurrentRTMName();
                    }
                    // Reached for a non-connect notice about an unknown RTM, or when there is no
                    // factory or it registered nothing; the notice is logged and dropped.
                    if (rtm == null) {
                        IPcPrintMessage.errorMessage(
                            IPcPrintMessage.connectionContext(),
                            "No PcRTM instance created for rtm \"" + mRTMName + "\""
                        );
                        return;
                    }
                }
            }
            // The RTM callbacks run after the lock is released.
            switch(mNotify.state()) {
                case IPeConnect:
                    rtm.onConnect(mNotify.connect());
                    break;
                case IPeDisconnect:
                    rtm.onDisconnect(mNotify.disconnect(),mNotify.disconnectInfo());
                    break;
                case IPeNotify:
                    rtm.onNotify(mNotify.connectionNotify());
                    break;
                case IPeError:
                    rtm.onError(mNotify.error());
                    break;
                default:
                    break;
            }
        }

        private IPcNotify       mNotify;
        private String          mRTMName;
    }
}
