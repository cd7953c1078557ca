/*
 * Declares the Java side of calls whose bodies live in a native library. Every method is static
 * and native, so the class holds no state and all behaviour, checks and errors belong to native
 * code. Calls are grouped by prefix: startup and platform queries, controls (Sb), RTM commands and
 * function registration (Pf), windows (Wm), native buffers and strings (PcData, PcString) and
 * message output (Mf). Several calls return a long that later calls in the same group take back as
 * a handle, so callers keep that value and pass it on unchanged.
 */
package no.zenriro.procsee.api.internal.nativecalls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import no.zenriro.procsee.api.internal.function.IPcMethodInfo;
import no.zenriro.procsee.api.messageoutput.PcMessageOutput;

/**
 * Interface to the C/C++ dll.
 * This class should ONLY be used by the wrapper classes within the kit.
 */
public class IPcNative {
    //Must call initialize as first call
    public static native void initialize();
    //Must call uninitialize last
    public static native void uninitialize();
    //Muphin check
	public static native int MuGetPointerSize();
    /**
     * The two platform queries are separate native calls; nothing on the Java side makes exactly
     * one of them true.
     */
    public static native boolean MuIsWindows();
    public static native boolean MuIsUnix();
    
	public static native int getpid();
    
    /**
     * Hands the listener object to native code and returns nothing, so no result comes back
     * through the call itself.
     */
    public static native void run(no.zenriro.procsee.api.internal.apithread.IPcAPIThread listener);
    public static native void terminate();
    
    public static native void PfLSetRTMNotifyFunc();
	public static native void PfLExistingVarReadCb(int error);
	/**
	 * Takes a long handle and a callback string and returns an int whose meaning is set in native
	 * code.
	 */
	public static native int PfLCreateVarCb(long handle, int msgccallback, String callback);
	
    //Suspend constructor
	public static native boolean suspend(Object object);
	//Simulate constructor call
	public static native boolean resume();
	
	//Control interface
	public static native int SbSend(int state);
	/**
	 * Control calls identify a control by its string id; SbQueryControl returns that control's
	 * data as an array of PcControlData objects.
	 */
	public static native int SbId(java.lang.String controlId);
	public static native int SbDelete(java.lang.String controlId);
	public static native no.zenriro.procsee.api.control.PcControlData[] SbQueryControl(java.lang.String controlId);
    
    //Makes the Procsee RTM's distinct from each other
	public static native int PfInitAsServer(String scriptFile, String functionFile);
	//Connects to the RTM as a client
	public static native boolean		PfInitAsClient(String host, String port, String user, String passwd);
	
	//----------------------------------------------------------------------------------
	// Function:	PfFlush
	// Description:	Flush pending commands in the command queue
	public static native boolean		PfFlush();
	/**
	 * PfExecuteAsync takes an array of commands and returns nothing, whereas PfExecute takes one
	 * command and returns a String, so only PfExecute gives the caller a result.
	 */
	public static native void			PfExecuteAsync(String[] cmd, String rtm, String eventData);
	public static native void			PfUnregisterFunction(long handle);
	public static native void			PfReleaseWindow(long handle, boolean closeWindow);
	public static native String			PfExecute(String cmd, String rtm, String eventData);
	/**
	 * Registration and window export both return a long, the same type that PfUnregisterFunction
	 * and PfReleaseWindow take as their handle, so callers keep the value to pass back.
	 */
	public static native long			PfRegisterFunction(no.zenriro.procsee.api.internal.rtm.IPcRTM rtm, java.lang.String functionName, IPcMethodInfo method, int wait);
	public static native long			PfExportWindow(String rtm, no.zenriro.procsee.api.window.PgWindow win, java.awt.Canvas Canvas, String type);
	/**
	 * Quoting and unquoting are both string-to-string conversions done in native code.
	 */
	public static native String			PfQuoteString(java.lang.String src);
	public static native String			PfUnquoteString(java.lang.String src);
	//----------------------------------------------------------------------------------
    
	public static native Dimension      WmWindowGetDimension(long handle);
	public static native Point          WmWindowGetLocation(long handle);
	/**
	 * All four coordinates are passed on every call, together with the int what, which is
	 * forwarded unchanged.
	 */
	public static native void           WmWindowSetBounds(long handle, int what, int x, int y, int width, int height);
    public static native Color          WmWindowGetColour(long handle, int colorType);
	
	//PrFunction interface
	public static native String	        prCurrentFile();
	public static native int	        prLineNumber();

	// ----------------------------------------------------------------------------------
	// PcData
	// ----------------------------------------------------------------------------------
	public static native long	PcDataCtor (int size);
	/**
	 * Each call below takes the long returned by PcDataCtor as its handle.
	 */
	public static native void	PcDataDtor (long handle);
	public static native void	PcDataInitialize (long handle, byte[] data);
	/**
	 * Writes the given bytes at offset; PcDataGetValueAt reads size bytes back from an offset.
	 */
	public static native void	PcDataSetValueAt (long handle, int offset, byte[] data);

	/** Returns a copy of the data */
	public static native byte[]	PcDataGetValueAt (long handle, int offset, int size);

	// ----------------------------------------------------------------------------------
	
	// ----------------------------------------------------------------------------------
	// PcString
	// ----------------------------------------------------------------------------------
	public static native long	PcStringCtor (java.lang.Object str, long handle, int value);
	/**
	 * These calls take the long from PcStringCtor; PcStringCompare checks the native value against
	 * a Java string and returns the outcome as a boolean.
	 */
	public static native void	PcStringDtor (long handle);
	public static native void	PcStringSet (long handle, java.lang.String value);
	public static native boolean PcStringCompare (long handle, java.lang.String value);
	public static native String	PcStringGet (long handle);
	// ----------------------------------------------------------------------------------

	
	//Other
	public static native boolean IPcReadScript(java.lang.Object root, String[] data);
	
    /**
     * MfRegisterOutput returns a long that the enable, disable, format and state calls take, while
     * MfMessage takes no handle and passes every message detail in one call.
     */
    public static native long   MfRegisterOutput(PcMessageOutput output, String category) ;
    public static native void   MfEnable(long handle,int level);
    public static native void   MfDisable(long handle,int level);
    public static native void   MfSetFormat(long handle,String format);
    public static native void	MfMessage(int level, int nestedLevels, String assignmentName, int line, String script,String text, String type);
    public static native String MfGetFormat(long handle);
    /**
     * The layout of the returned int array is set by native code.
     */
    public static native int[]  MfState(long handle);
    
	public static native boolean MuAddToPath(String path);
}
