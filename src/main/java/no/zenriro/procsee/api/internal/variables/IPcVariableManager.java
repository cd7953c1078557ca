/*
 * Keeps two registries: struct classes keyed by name, and variable instances keyed by their sti,
 * each guarded by its own lock. The constructor seeds the struct registry with the built-in value
 * types. registerStructDefinitions loads a generated RegisterStructDefinitions class per
 * namespace, which calls register back on this object. Name lookups turn the name into an sti
 * natively, check it with IPcSWBus.SbDGood, and then read the sti map. The plural queries filter
 * the insertion-ordered list by class compatibility, by whether an RTM has the variable added, or
 * by both.
 */
package no.zenriro.procsee.api.internal.variables;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;
import no.zenriro.procsee.api.internal.misc.IPcSWBus;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.rtm.IPcRTM;
import no.zenriro.procsee.api.variables.PaStruct;
import no.zenriro.procsee.api.variables.PcDouble;
import no.zenriro.procsee.api.variables.PcDoubleArray;
import no.zenriro.procsee.api.variables.PcFloat;
import no.zenriro.procsee.api.variables.PcFloatArray;
import no.zenriro.procsee.api.variables.PcInt16;
import no.zenriro.procsee.api.variables.PcInt16Array;
import no.zenriro.procsee.api.variables.PcInt32;
import no.zenriro.procsee.api.variables.PcInt32Array;
import no.zenriro.procsee.api.variables.PcString;
import no.zenriro.procsee.api.variables.PcVariable;

/**
 * Manages user defined classes and variable instances.
 *
 */
public final class IPcVariableManager implements IPiRegisterStructDefintions {
	
	/**
	 * Maps the PaStruct name, or the simple class name when that name is empty, to the struct
	 * class; guarded by locking on itself.
	 */
	private final HashMap<String,Class> mStructDefinitionMap = new HashMap<String,Class>();
	
	/**
	 * Both variable collections are guarded by the mVariableList lock: the map serves sti lookups
	 * and the list keeps insertion order for enumeration.
	 */
	private final HashMap<Integer,PcVariable> mVariableMap = new HashMap<Integer,PcVariable>();
	private final List<PcVariable> mVariableList = new LinkedList<PcVariable>();

	
	public IPcVariableManager() {
		synchronized( mStructDefinitionMap ) {
			// A class without a PaStruct annotation is skipped by register without any message.
			register(PcDouble.class);
			register(PcDoubleArray.class);
			register(PcFloat.class);
			register(PcFloatArray.class);
			register(PcInt16.class);
			register(PcInt16Array.class);
			register(PcInt32.class);
			register(PcInt32Array.class);
			register(PcString.class);
		}
	}
	
    /**
     * Returns struct defintion with same name as given class
     */
	public Class getStructDefinition(String className) {
		synchronized( mStructDefinitionMap ) {
			return mStructDefinitionMap.get(className);
		}
	}
		
	public void addVariable(PcVariable variable) {
		synchronized ( mVariableList ) {
			// The sti is the identity, so a second variable with an already known sti is ignored
			// and the first instance stays.
			if( !mVariableMap.containsKey(variable.__sti()) ) {
				mVariableMap.put(variable.__sti(), variable);
				mVariableList.add(variable);
			}
		}
	}
	
	public PcVariable getVariable(int sti) {
		synchronized ( mVariableList ) {
			return mVariableMap.get(sti);
		}
	}

	/** All variables */
	public PcVariable[] variables() {
		// Copies under the lock so the caller can iterate the returned array without holding it.
		PcVariable[] variables;
		synchronized( mVariableList ) {
			variables = new PcVariable[mVariableList.size()];
			int i = 0;
			for(PcVariable v : mVariableList) {
				variables[i++] = v;
			}
		}
		return variables;
	}	
	
	/** Returns the variable with given name or null. */
	public PcVariable variable(String name) {
		synchronized( mVariableList ) {
			// An sti that SbDGood rejects gives null; so does a valid sti that was never added
			// here.
			int sti = IPcNative.SbId(name);
			if(  IPcSWBus.SbDGood(sti) ) {
				return mVariableMap.get(sti);
			}
			return null;
		}
	}

	/** Returns all variables of the given type, or variables having derived classes of the given type. */
	@SuppressWarnings("unchecked")
	public <T extends PcVariable> T[] variables(Class<T> theClass) {
		synchronized( mVariableList ) {
			// A null class gives null, not an empty array.
			if( theClass==null ) {
				return null;
			}
			List<T> list = new LinkedList<T>();
			for(PcVariable c : mVariableList) {
				if( theClass.isAssignableFrom(c.getClass()) ) {
					list.add((T)c);
				}
			}
			// Array.newInstance builds an array whose runtime component type is theClass, so the
			// unchecked cast to T[] holds.
			return list.toArray((T[])Array.newInstance(theClass,list.size()));						
		}	
	}

	/** Returns the variable with given name or null. */
	@SuppressWarnings("unchecked")
	public <T extends PcVariable> T variable(Class<T> theClass, String name) {
		synchronized( mVariableList ) {
			int sti = IPcNative.SbId(name);
			if(  IPcSWBus.SbDGood(sti) ) {
				PcVariable variable = mVariableMap.get(sti);
				if( variable!=null && theClass.isAssignableFrom(variable.getClass()) ) {
					return (T)variable;
				}
			}
			return null;
		}
	}
	
	/** All variables added to the given RTM. */
	public PcVariable[] variables(IPcRTM rtm) {
		synchronized( mVariableList ) {
			List<PcVariable> list = new LinkedList<PcVariable>();
			for(PcVariable v : mVariableList) {
				if( rtm.isVariableAdded(v) ) {
					list.add(v);
				}
			}
			return list.toArray(new PcVariable[list.size()]);
		}
	}	

	/** Returns the variable with given name or null. */
	public PcVariable variable(IPcRTM rtm, String name) {
		synchronized( mVariableList ) {
			// The nested call takes the same monitor again, which Java allows for the thread that
			// already holds it.
			PcVariable v = variable(name);
			if( v!=null && rtm.isVariableAdded(v) ) {
				return v;
			}
			return null;
		}
	}
	
	/** Returns all variable of the given type, or variables having derived classes of the given type. */
	@SuppressWarnings("unchecked")
	public <T extends PcVariable> T[] variables(Class<T> theClass, IPcRTM rtm) {
		synchronized( mVariableList ) {
			if( theClass==null ) {
				return null;
			}
			List<T> list = new LinkedList<T>();
			for(PcVariable v : mVariableList) {
				if( theClass.isAssignableFrom(v.getClass()) && rtm.isVariableAdded(v) ) {
					list.add((T)v);
				}
			}
			return list.toArray((T[])Array.newInstance(theClass,list.size()));						
		}	
	}

	/** Returns the variable with given name or null. */
	@SuppressWarnings("unchecked")
	public <T extends PcVariable> T variable(Class<T> theClass, IPcRTM rtm, String name) {
		synchronized( mVariableList ) {
			PcVariable v = variable(rtm,name);
			if( v!=null && theClass.isAssignableFrom(v.getClass()) ) {
				return (T)v;
			}
			return null;
		}
	}
	
	/** Register struct definitions found in the given roots. */
	public boolean registerStructDefinitions(String[] nameSpaces) {
		// Every namespace is tried even after a failure; the result is false if any one failed.
		boolean result = true;
		synchronized ( mStructDefinitionMap ) {
			for(String ns : nameSpaces) {
				if( !registerStructDefinitions(ns) ) {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Invoke method from .RegisterStructDefinitions in given namespace.
	 */
	private boolean registerStructDefinitions(String nameSpace) {
        try {
        	// For namespace "a.b" this loads "a.b.RegisterStructDefinitions" through the thread's
        	// context class loader.
        	String className = nameSpace+".RegisterStructDefinitions";
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
        	Class<?> rsdClass = cl.loadClass(className);
            if( rsdClass!=null ) {
                Method method = rsdClass.getMethod("initialize",IPiRegisterStructDefintions.class);
                if( method!=null ) {
                    // A null target means initialize must be static. Any exception from loading,
                    // lookup or the call itself is caught below and reported, and the method
                    // returns false.
                    method.invoke(null,this);
                    return true;
                }
            }
            IPcPrintMessage.errorMessage(IPcPrintMessage.readScriptContext(),"Failed to register the struct defintions in namespace '"+nameSpace+"'.");
        } catch( Exception ex ) {
        	IPcPrintMessage.errorMessage(IPcPrintMessage.readScriptContext(),ex.getMessage());
        }
        return false;
	}

	/**
	 * Takes no lock itself. Both callers in this class hold mStructDefinitionMap, and a callback
	 * from initialize on the same thread re-enters that lock.
	 */
	@Override
	public void register(Class structClass) {
		PaStruct annotation = (PaStruct)structClass.getAnnotation(PaStruct.class);
		if( annotation!=null ) {
			// With @PaStruct(name="") on class Foo, the key is "Foo".
			String name = (!annotation.name().equals("")) ? annotation.name() : structClass.getSimpleName();
			// A duplicate name keeps the first class and only reports an error.
			if( mStructDefinitionMap.containsKey(name) ) {
				IPcPrintMessage.errorMessage(IPcPrintMessage.variableAccessContext(),"Struct \""+name+"\" already defined ("+structClass.toString()+")");
			} else {
				mStructDefinitionMap.put(name,structClass);
			}
		}
	}
	
	public static String typeName(PcVariable variable) {
		return typeName(variable.getClass());
	}

	@SuppressWarnings("rawtypes")
	public static String typeName(Class theClass) {
		// Gives the PaStruct name, or the fully qualified class name when that name is empty. A
		// class without the annotation gives null.
		PaStruct attr = (PaStruct)theClass.getAnnotation(PaStruct.class);
		if( attr!=null ) {
			if( attr.name()!=null && !attr.name().isEmpty() ) {
				return attr.name();
			}
			return theClass.getName();
		}
		return null;
	}
}
