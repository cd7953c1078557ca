package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/**
 * A simple class that represents a PcString variable as a Java String. Used for compatibility
 * with PcString in ProcSee.
 *
 */
@PaStruct(name = "~string")
public final class PcString extends PcVariable {

  //*****
  // Data members
  // -------------------------
  private static final int MAX_LENGTH = Integer.MAX_VALUE;
  /**
   * Native handle of the string, 0 when none is held or after destroy().
   */
  private long mNativeId = 0;
  /**
   * Longest string kept by setString(); longer values are cut to this many characters.
   */
  private int mMaxLength;
  
  //*****
  // Constructors
  // -------------------------
  // Fetch pointer size on class load.
  private static int POINTER_SIZE = 0;
  static {
    // The variable's own storage holds one native pointer, so its size is the platform pointer
    // size.
    POINTER_SIZE = IPcNative.MuGetPointerSize();
  }
  
  public PcString(final String name) {
    this(name, MAX_LENGTH);
  }

  public PcString(final String name, final int maxLength) {
    // The superclass must set up the data first, because initialize() reads __data() and
    // __offset().
    super(name, POINTER_SIZE);
    initialize(maxLength);
  }

  public PcString(final String name, final String value) {
    this(name, MAX_LENGTH, value);
  }

  public PcString(final String name, final int maxLength, final String value) {
    super(name, POINTER_SIZE);
    // setString() needs mMaxLength and mNativeId, so it only works after initialize().
    initialize(maxLength);
    setString(value);
  }

  public PcString(final String name, final int maxLength, final PcData data, final int clsid) {
    super(name, data, clsid);
    initialize(maxLength);
  }

  public PcString(final String name, final PcData data, final int clsid) {
    this(name, MAX_LENGTH, data, clsid);
  }

  public PcString(final PcData data, final int offset) {
    this(MAX_LENGTH, data, offset);
  }

  public PcString(final int maxLength, final PcData data, final int offset) {
    super(data, offset);
    initialize(maxLength);
  }

  /**
   * Helper method for the constructors.
   *
   * @param maxLength The maximum length of the string.
   */
  private void initialize(final int maxLength) {
    mMaxLength = maxLength;
    // Binds a native string to this variable's data block at its offset.
    mNativeId = IPcNative.PcStringCtor(this, __data().nativeId(), __offset());
  }
  
  //*****
  // Methods
  // -------------------------
  /**
   * Gets the string value.
   *
   * @return The string value.
   * @throws PcReadVariableException when failed to read the variable.
   */
  @PaField
  public final String value() throws PcReadVariableException {
    __data().checkReadAccess();
    return IPcNative.PcStringGet(mNativeId);
  }

  /**
   * Set a string value.
   *
   * @param value A new string value.
   * @throws PcWriteVariableException when failed to write the variable.
   */
  @PaField
  public final void value(final String value) throws PcWriteVariableException {
    // Sends the variable only after the new value is stored.
    __data().checkWriteAccess();
    setString(value);
    IPcNative.SbSend(__sti());
  }
  
  @Override
  public void finalize() throws Throwable {
    super.finalize();
    // destroy() zeroes the handle, so a destroy() before finalization is not repeated here.
    this.destroy();
  }

  public void destroy() {
    if (mNativeId != 0) {
      IPcNative.PcStringDtor(mNativeId);
      mNativeId = 0;
    }
  }
  
  /**
   * Helper function for reading the string.
   *
   * @return The string.
   */
  private String getString() {
    return null;
  }

  /**
   * Helper function for setting the string. Strings not shorter than the maximum length are
   * truncated to it.
   *
   * @param string The new string value.
   */
  private void setString(final String string) {
    String s = string;
    // Example: with maxLength 5, "abcdefg" becomes "abcde". A null value passes through unchanged.
    if ((string != null) && (string.length() >= mMaxLength)) {
      s = string.substring(0,  mMaxLength);
    }
    
    IPcNative.PcStringSet(mNativeId, s);
  }
}
