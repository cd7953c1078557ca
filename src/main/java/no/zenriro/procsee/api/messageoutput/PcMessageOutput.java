/*
 * Registers each instance with the native layer as a message output and relays native messages to
 * Java listeners. The constructor keeps the native id that enable, disable, setFormat, getFormat
 * and state pass to their native calls. The native side calls the private onMessage, which queues
 * an entry on the manager's message queue. When the queue executes that entry, it converts the
 * category and calls every registered listener while holding the listener list's lock.
 */
package no.zenriro.procsee.api.messageoutput;

import java.util.LinkedList;
import java.util.List;

import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.queue.IPiMessageEntry;

public final class PcMessageOutput {
    static {
        // Accessing IPcManager causes native initialization. So we must ensure
        // that this initialization is performed before accessing a native
        // method.
        IPcManager.manager();
    }

    /***************************************************************************
     * To fit native event model
     **************************************************************************/
    private void onMessage(int nCategory, String message) {
        // Listeners are not called here. The message is wrapped in an entry and delivered only
        // when the manager's queue executes it.
        IPcManager.manager().messageQueue().add(new IPcMessageOutputEntry(nCategory, message));
    }

    /***************************************************************************
     * Public interface
     **************************************************************************/
    private final List<PiMessageListener> mMessageListener = new LinkedList<PiMessageListener>();
    /**
     * This is the handle returned by MfRegisterOutput, and every native call on this output passes
     * it.
     */
    private long mNativeId;

    public PcMessageOutput() {
        this(null, null);
    }

    public PcMessageOutput(PiMessageListener listener) {
        this(null, listener);
    }

    public PcMessageOutput(String msgFormat) {
        this(msgFormat, null);
    }

    public PcMessageOutput(String msgFormat, PiMessageListener listener) {
        // The native side receives this object so it can call back onMessage. The format is passed
        // on as given.
        mNativeId = IPcNative.MfRegisterOutput(this, msgFormat);
        addMessageListener(listener);
    }

    public void addMessageListener(PiMessageListener listener) {
        synchronized (mMessageListener) {
            // Null and duplicate listeners are ignored, so each listener is notified at most once
            // per message.
            if (listener != null && !mMessageListener.contains(listener))
                mMessageListener.add(listener);
        }
    }

    public void removeMessageListener(PiMessageListener listener) {
        synchronized (mMessageListener) {
            if (listener != null) {
                mMessageListener.remove(listener);
            }
        }
    }

    public void enable(PeMessageCategory category) {
        IPcNative.MfEnable(mNativeId, category.value());
    }

    public void disable(PeMessageCategory category) {
        IPcNative.MfDisable(mNativeId, category.value());
    }

    public void setFormat(String msgFormat) {
        IPcNative.MfSetFormat(mNativeId, msgFormat);
    }

    public String getFormat() {
        return IPcNative.MfGetFormat(mNativeId);
    }

    public List<PeMessageCategory> state() {
        // Each int from the native layer becomes a category through convert, so an int outside 1
        // to 9 appears as PeFlow.
        int[] array = IPcNative.MfState(mNativeId);
        List<PeMessageCategory> list = new LinkedList<PeMessageCategory>();
        for (int i = 0; i < array.length; i++) {
            list.add(PeMessageCategory.convert(array[i]));
        }
        return list;
    }

    /**
     * To implement IPiMessageEntry
     */
    private class IPcMessageOutputEntry implements IPiMessageEntry {
        private int mCategory;
        private String mMessage;

        public IPcMessageOutputEntry(int category, String message) {
            mCategory = category;
            mMessage = message;
        }

        public void execute() {
            PeMessageCategory category = PeMessageCategory.convert(mCategory);
            // Delivery holds the list's lock, so an add or remove on another thread waits until
            // every listener has been called.
            synchronized (mMessageListener) {
                for (PiMessageListener listener : mMessageListener)
                    listener.onMessage(category, mMessage);
            }
        }
    }
}
