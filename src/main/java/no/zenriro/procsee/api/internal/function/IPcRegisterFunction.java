/*
 * Collects, by reflection, each method declared directly on an object's class that carries
 * PaRegisterFunction and passes IPcMethodInfo.get(). Inherited methods are not scanned.
 */
package no.zenriro.procsee.api.internal.function;

import java.lang.reflect.Method;
import java.util.ArrayList;

import no.zenriro.procsee.api.rtm.PaRegisterFunction;

public class IPcRegisterFunction {
	public IPcRegisterFunction() {
	}

	public IPcMethodInfo[] get(Object object, Boolean result) {
		ArrayList<IPcMethodInfo> methodArray = new ArrayList<IPcMethodInfo>();
		Class theClass = object.getClass();
		int ix = 0;
		result = true;
		// create a method information object for each method
		// with a PaRegisterFunction annotation
		for (Method method : theClass.getDeclaredMethods()) {
			// if PaRegisterFunction exists
			PaRegisterFunction rfAttr = method.getAnnotation(PaRegisterFunction.class);
			if (rfAttr != null) {
				IPcMethodInfo methodInfo = new IPcMethodInfo(object, method);
				// get method info
				if (methodInfo.get(rfAttr) == true) {
					// Methods that fail the check are left out, while the ones that pass are still
					// returned.
					methodArray.add(methodInfo);
				} else {
					result = false;
				}
			}
		}
		return methodArray.toArray(new IPcMethodInfo[methodArray.size()]);
	}
}
