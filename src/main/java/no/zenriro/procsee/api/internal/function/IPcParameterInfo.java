/*
 * Maps one Java parameter type to a numeric remote data type code, a name and a size, and prints
 * them as one part of a signature. get() checks the type and, for arrays, combines an array flag
 * with the element type's code. getRTMParameter() builds the entry for a leading RTM parameter,
 * and its toString() returns null so it is left out of signatures.
 */
package no.zenriro.procsee.api.internal.function;

import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;
import no.zenriro.procsee.api.rtm.PaParam;
import no.zenriro.procsee.api.rtm.PcRTM;

public class IPcParameterInfo {
	private String mName = null;
	private int mDataType = 0;
	private int mSize = 0;

	/* remote parameter data types */
	private static final int IPcdRTM = 0;

	private static final int IPcdBool = 4114;
	private static final int IPcdUInt8 = 65;
	private static final int IPcdInt16 = 18;
	private static final int IPcdInt32 = 2;
	private static final int IPcdReal32 = 3;
	private static final int IPcdReal64 = 35;
	private static final int IPcdPointer = 256;
	private static final int IPcdArray = 512;
	private static final int IPcdByRef = 1024;
	private static final int IPcdString = 321;

	/*
	 * *****************************************************
	 * get
	 * creates the parameter name and data type
	 */
	public boolean get(Class param, int ix, PaParam pa) {
		Class pt = param;
		// Arrays carry the array flag OR'ed with the element type code. With nested arrays such as
		// int[][], the component is itself an array and falls to the unsupported branch.
		if (param.isArray()) {
			mDataType = IPcdArray;
			pt = param.getComponentType();
		} else {
			mDataType = 0;
		}
		if (pt == int.class || pt == Integer.class) mDataType |= IPcdInt32;
		else if (pt == short.class || pt == Short.class) mDataType |= IPcdInt16;
		else if (pt == float.class || pt == Float.class) mDataType |= IPcdReal32;
		else if (pt == double.class || pt == Double.class) mDataType |= IPcdReal64;
		else if (pt == boolean.class || pt == Boolean.class) mDataType |= IPcdBool;
		else if (pt == String.class) mDataType |= IPcdString;
		else {
			IPcPrintMessage.errorMessage(IPcPrintMessage.remoteFunctionContext(),
				pt.getName() + " is a unsupported data type in registerFunction");
			return false;
		}
		if (pa != null) {
			// PaParam annotation exists
			mName = pa.name().isEmpty() ? createName(param, ix) : pa.name();
			mSize = pa.size();
		} else {
			// createName takes the lowercased first letter of the simple type name plus the
			// position counted from one. For example, a Short at index 2 becomes "s3" and an int[]
			// at index 0 becomes "i1".
			mName = createName(param, ix);
			// Without an annotation, arrays get size 0 and scalars get size 1, which toString()
			// prints as "type* name" and "type name".
			if ((mDataType & IPcdPointer) != 0) mSize = 0;
			else if ((mDataType & IPcdArray) != 0) mSize = 0;
			else mSize = 1;
		}
		return true;
	}

	/*
	 * *****************************************************
	 * toString() creates the parameter signature
	 * Examples:
	 * int32 par1
	 * int32* par1
	 * int32 par1[2]
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		// The flag bits are masked off so that only the element type chooses the text. Boolean
		// prints as int16, and strings add no type text at all.
		switch (mDataType & ~(IPcdPointer | IPcdArray | IPcdByRef))
		{
			case IPcdInt16:
				sb.append("int16");break;
			case IPcdInt32:
				sb.append("int32");break;
			case IPcdReal32: // Float
				sb.append("float");break;
			case IPcdReal64: // Real
				sb.append("double");break;
			case IPcdBool:
				sb.append("int16");break;
			case IPcdRTM:
				return null;
			case IPcdUInt8:
			case IPcdString:
			default:
				break;
		}
		switch (mSize)
		{
			case 0: sb.append("* ").append(mName); break;
			case 1: sb.append(" ").append(mName); break;
			// A size above 1 prints as a fixed-length array; for example, size 4 on an int named v
			// gives "int32 v[4]".
			default: sb.append(" ").append(mName).append("[").append(mSize).append("]"); break;
		}
		return sb.toString();
	}

	/***************************************************** 
	 * createName creates parameter names:
	 * first letter of the class name (lowercase) followed by the parameter number
	 */
	private String createName(Class param, int ix) {
		// Lowercase the first letter
		return param.getSimpleName().toLowerCase().substring(0, 1) + (ix + 1);
	}

	/* ***************************************************** 
	 * getRTMParameter() recognizes the RTM parameter
	 */
	public static IPcParameterInfo getRTMParameter(Class param) {
		// True for PcRTM and for any supertype of it, Object included, so a parameter of any of
		// these types is taken as the RTM.
		if (param.isAssignableFrom(PcRTM.class)) {
			IPcParameterInfo result = new IPcParameterInfo();
			result.mSize = 0;
			result.mDataType = IPcdRTM;
			result.mName = "rtm";
			return result;
		}
		return null;
	}
}
