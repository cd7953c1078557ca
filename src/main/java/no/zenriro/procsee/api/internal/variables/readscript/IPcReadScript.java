package no.zenriro.procsee.api.internal.variables.readscript;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.exceptions.PcNoConnectionException;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;
import no.zenriro.procsee.api.internal.misc.IPcSWBus;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.rtm.IPcRTM;
import no.zenriro.procsee.api.internal.variables.IPcVariableManager;
import no.zenriro.procsee.api.variables.PcData;
import no.zenriro.procsee.api.variables.PcVariable;
import no.zenriro.procsee.api.variables.PcVariableAccess;
import no.zenriro.procsee.api.variables.readscript.PiReadScriptListener;

/**
 * Executes a readscript through the native IPcReadScript method.
 * 
 * <p> The C++ method expects three class methods:
 * boolean isVariableAdded(int sti) - If true, the variable with the given sti is already added.
 * int onCreateVariable(String className, int csti, String variableName, PcData data) - A variable with given type, csti, name, 
 * and data should be created and its sti returned. Return zero on error.
 * void onExistingVariableRead(int sti) - An existing variable has been found in the related readscript.
 * The method gets the variable instance from the sti and adds the variable.
 * 
 * <p> A static list contains the disconnected RTMs. The list is cleared before the method is executed.
 *
 */
public final class IPcReadScript {
	
    private IPcRTM mRTM;
    private HashSet<Integer> mVariableMap;

	private PiReadScriptListener mReadScriptListener;
	
	public IPcReadScript() {
		mRTM = null;
		mVariableMap = new HashSet<Integer>();
	}
	
	/**
	 * The given set is stored, not copied, so stis added during the read show up in the caller's
	 * set.
	 */
	public IPcReadScript(IPcRTM rtm,HashSet<Integer> variableMap) {
		mRTM = rtm;
		mVariableMap = variableMap;
	}

	public boolean readScript(String fileName, PiReadScriptListener listener) throws PcException {
		return readScript(new String[]{fileName},listener);
	}
	
    /** Reads script containing added variables and variable blocks. 
     * <p> Enters the write lock if the current thread does not already hold write access.
     * Calls the native method in IPcNative to execute the script.
     * @param listener if not set, then variables are created using the class constructors.
    */
	public boolean readScript(String[] fileNames, PiReadScriptListener listener) throws PcException {
        // The write lock is taken only if this thread lacks it, and the finally block releases
        // only what was taken here, so nested calls keep the caller's lock.
        boolean hasWriteAccess = PcVariableAccess.hasWriteAccess();
        if( !hasWriteAccess ) {
            PcVariableAccess.beginWriteValues();
        }
        try {
        	// Cleared first so that only disconnects recorded during this run can turn a false
        	// result into PcNoConnectionException.
        	clearLostConnectionsTo();
        	mReadScriptListener = listener;
        	boolean result = IPcNative.IPcReadScript(this,fileNames);
        	return getResult(result);
        } catch( PcNoConnectionException e ) {
        	throw e;
        } catch( Exception e ) {
        	throw new PcErrorException(e.getMessage());
        } finally {
        	if( !hasWriteAccess ) {
        		PcVariableAccess.endWriteAndSendValues();
            }        	
        }
	}
	
	/*	 
	 * RTMs disconnected during readscript. 
	 */
	private static final HashSet<String> mDisconnectedRTMs = new HashSet<String>();
	
	/* clear before adding variables. */
	private void clearLostConnectionsTo() {
		synchronized ( mDisconnectedRTMs ) {
			mDisconnectedRTMs.clear();
		}
	}
	
	private boolean hasLostConnectionTo() {
		// With no RTM, as from the default constructor, a failed read never reports a lost
		// connection.
		if( mRTM==null ) return false;
		synchronized ( mDisconnectedRTMs ) {
			return mDisconnectedRTMs.contains(mRTM.name());
		}
	}
	
	private boolean getResult(boolean result) throws PcException {
    	if( result ) {
    		return true;
    	} else if( hasLostConnectionTo() ) {
    		throw new PcNoConnectionException(mRTM.name());
    	}
    	return false;
	}

	private void addVariable(int sti) {
		mVariableMap.add(sti);
	}
	
	/* called by native code */
	private boolean isVariableAdded(int sti) {
		return mVariableMap.contains(sti);
	}
	
	private boolean isVariableAdded(PcVariable variable) {
		return mVariableMap.contains(variable.__sti());
	}

	/* called by native code */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int onCreateVariable(String className, int csti, String variableName, PcData data) {
		IPcVariableManager variableM = IPcManager.manager().variableManager();
		boolean isArray = false;
		int length = 0;
		Class type = variableM.getStructDefinition(className);
		if( type==null ) {
			// Array types arrive as "<name>#<length>", e.g. "X#3" gives lookup name "X#" and
			// length 3; the '#' is kept, so array definitions are registered under names ending in
			// '#'.
			Pattern pattern = Pattern.compile("^(\\S+#)(\\d+)$");
			Matcher matcher = pattern.matcher(className);
			if( matcher.matches() ) {
				className = matcher.group(1);
				// A digit run beyond int range makes parseInt throw here, outside the try block
				// below.
				length = Integer.parseInt(matcher.group(2));
				isArray = true;
				type = variableM.getStructDefinition(className);
			}
		}
        if( type==null ) {
            IPcPrintMessage.errorMessage(IPcPrintMessage.readScriptContext(),"SWBus class \""+className+"\" not defined");
            // Zero tells the native caller that creation failed.
            return 0;
        }

        PcVariable inst = null;
		try {
			boolean[] ignore = { false };
			if(mReadScriptListener != null){
				if(isArray){
					inst = mReadScriptListener.onCreateArrayVariable(variableName,type,length,data, csti,ignore);
				} else {
					inst = mReadScriptListener.onCreateVariable(variableName, type, data, csti,ignore);
				}
			}
	        if( inst==null && !ignore[0]){

				if(isArray) {
					Constructor<PcVariable> ctor = type.getConstructor(String.class, int.class, PcData.class, int.class);
					inst = ctor.newInstance(variableName, length, data, csti);
				} else {

					Constructor<PcVariable> ctor = type.getConstructor(String.class, PcData.class, int.class);
					inst = ctor.newInstance(variableName, data, csti);
				}
			}
		    // The variable is recorded in both the local set and the manager before the listener
		    // hears of it, so listener code already finds it by sti.
		    if( inst!=null && IPcSWBus.SbDGood(inst.__sti()) ) {
		    	addVariable(inst.__sti());
        		variableM.addVariable(inst);
        		if( mReadScriptListener!=null ) {
        			mReadScriptListener.onVariableCreated(inst);
        			mReadScriptListener.onVariableRead(inst);
        		}
		    	return inst.__sti();
		    }
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			IPcPrintMessage.errorMessage(IPcPrintMessage.readScriptContext(),ex.getMessage());
		} 
		return 0;
	}
       
    /* called by native code */
    private void onExistingVariableRead(int vsti) {
        IPcVariableManager variableM = IPcManager.manager().variableManager();

        PcVariable inst = variableM.getVariable(vsti);
        // Stis the manager does not know are ignored without a message.
        if( inst!=null ) {
            // A second sighting is only reported, with the current file and line, and is not added
            // again.
            if( isVariableAdded(inst) ) {
            	if( mReadScriptListener!=null ) {
    	            mReadScriptListener.onDuplicatedVariableFound(inst, IPcNative.prCurrentFile(), IPcNative.prLineNumber());
                }
            } else {
            	addVariable(inst.__sti());
    	        if( mReadScriptListener!=null ) {
    	            mReadScriptListener.onVariableRead(inst);
    	        }
    			// Called only on the first sighting of an existing variable in this read.
    			IPcNative.PfLExistingVarReadCb(vsti);     	            
            }
        }    	
    }
    
}
