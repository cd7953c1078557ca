package no.zenriro.hvrc.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TypeResolver {

	/**
	 * Shared instance used by PropertyOwnerIO. Aliases added to it affect all readers.
	 */
	public static final TypeResolver defaultTypeResolver = new TypeResolver();

	private Map<String, String> inputMap = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Tells the resolver to accept type as className
	 * 
	 * @param type the alias
	 * @param className the class name the alias stands for
	 */
	public void addTypeToClassNameAlias(String type, String className) {
		// A second alias for the same type replaces the first.
		inputMap.put(type, className);
	}

	/**
	 * If the input string is a type, return the associated class name. Otherwise the
	 * string is returned unchanged.
	 * 
	 * @param inputstr the type or class name
	 * @return the resolved class name
	 */
	public String getClassName(String inputstr) {
		// Unmapped input, including null, is returned unchanged.
		String outputstr = inputMap.get(inputstr);
		return (outputstr != null) ? outputstr : inputstr;
	}

}
