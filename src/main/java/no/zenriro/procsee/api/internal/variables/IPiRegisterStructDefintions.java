package no.zenriro.procsee.api.internal.variables;

/**
 * Internal interface implemented by IPcVariableManager.
 * 
 * 
 * <p> Used in automatically generated RegisterStructDefinitions.java for register struct definitions.
 * 
 * <p> Not part of API.
 */
public interface IPiRegisterStructDefintions {

	/**
	 * Used in automatically generated RegisterStructDefinitions.java to register struct definitions.
	 * 
	 * <p> Not part of API.
	 */
	@SuppressWarnings("rawtypes")
	void register(Class structClass);
	
}
