/*
 * Packs one connection event into a state tag and a single int cause. Each constructor sets the
 * tag for one kind of event, and each accessor decodes the cause with that kind's convert. The
 * accessors never check the tag, so callers read state() first and then use the matching accessor.
 */
package no.zenriro.procsee.api.internal.rtm;

import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeConnectionError;
import no.zenriro.procsee.api.rtm.PeConnectionNotify;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;

public class IPcNotify {
    public enum IPeState {
        IPeConnect,
        IPeDisconnect,
        IPeNotify,
        IPeError
    };

    private IPeState     mState;
    private int         mCause;

    public IPcNotify(PeConnectionNotify cause) {
        mState = IPeState.IPeNotify;
        mCause = cause.value();
    }

    public IPcNotify(PeConnect cause) {
        mState = IPeState.IPeConnect;
        mCause = cause.value();
    }

    public IPcNotify(PeDisconnect cause, PeDisconnectInfo info) {
        mState = IPeState.IPeDisconnect;
        mCause = cause.value();
        // Info goes in the upper 16 bits and the cause stays in the lower 16, which holds while
        // the cause fits in 16 bits: cause 3 with info 2 gives 0x00020003.
        mCause |= info.value() << 16;
    }

    public IPcNotify(PeConnectionError cause) {
        mState = IPeState.IPeError;
        mCause = cause.value();
    }

    public IPeState state() {
        return mState;
    }

    public PeConnectionNotify connectionNotify() {
        return PeConnectionNotify.convert(mCause);
    }

    public PeConnect connect() {
        return PeConnect.convert(mCause);
    }
    
    public PeDisconnect disconnect() {
        return PeDisconnect.convert(mCause & 0xffff);
    }
    
    public PeDisconnectInfo disconnectInfo() {
        // Masks off the cause and shifts back down, so 0x00020003 yields info 2, while
        // disconnect() keeps the low bits and yields 3.
        return PeDisconnectInfo.convert((mCause & 0xffff0000) >> 16);
    }
    
    public PeConnectionError error() {
        return PeConnectionError.convert(mCause);
    }
}
