/*
 * Base for variables stored in a PcData store at an offset. The three constructors create a named
 * SWBus variable in given data, allocate a new store of a given size, or view part of existing
 * data with no name. The accessors pass STI and size through to that store.
 */
package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcIndexOutOfRangeException;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;
import no.zenriro.procsee.api.internal.misc.IPcSWBus;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/**
 * The basic PcVariable class, from which all PcVariable-derived types will derivate.
 *
 */
public class PcVariable {
  private PcData mData;
  private String mName;
  private int mOffset;
  
  protected PcVariable(final String name, final PcData data, final int clsid) {
    mName = name;
    mData = data;
    mOffset = 0;
    // The STI from the native create call is stored in the data, so later __sti() calls return it.
    // A bad STI only prints an error, and the constructor still returns.
    mData.sti(IPcNative.PfLCreateVarCb(mData.nativeId(), clsid, mName));
    if (IPcSWBus.SbDBad(mData.sti())) {
      IPcPrintMessage.errorMessage(IPcPrintMessage.createVariableContext(),
         "Failed to create SWBus variable \"" + mName + "\" (Class STI = " + clsid + ")");
    }
  }
  
  protected PcVariable(final String name, final int size) {
    mName = name;
    mData = new PcData(size);
    mOffset = 0;
  }
  
  protected PcVariable(final PcData data, final int offset) {
    // Views made at an offset have no name, so __name() returns null for them.
    mName = null;
    mData = data;
    mOffset = offset;
  }
  
  protected void __verify(final int ix, final int end) throws PcIndexOutOfRangeException {
    // Valid indices run from 0 to end - 1. For example, end 4 accepts 0..3 and rejects -1 and 4,
    // and the exception reports the range 0..3.
    if ((ix < 0) || (ix >= end)) {
      throw new PcIndexOutOfRangeException(ix, 0, end - 1);
    }
  }
  
  protected PcData __data() {
    return mData;
  }
  
  protected void __data(final PcData data) {
    mData = data;
  }
  
  protected int __offset() {
    return mOffset;
  }
  
  public int __sti() {
    return mData.sti();
  }
  
  public int __size() {
    return mData.size();
  }
  
  public String __name() {
    return mName;
  }
}
