package no.zenriro.hvrc.utils.j3d.vrmlexport;

import org.jogamp.java3d.Node;

public class DefWriter {

	/**
	 * Digits are also illegal first but are checked separately.
	 */
	private static final int ILLEGAL_FIRST[] = {
		'"', '#', '\'', '+', ',', '-', '.', '[', '\\', ']', '{', '}', 0x7f
	};
	private static final int ILLEGAL_REST[] = {
		'"', '#', '\'', ',', '.', '[', '\\', ']', '{', '}', 0x7f
	};
	
	/** Writes 'DEF blaBla' if getName(j) is set and legal. says nothing otherwise */
	public static void writeDef(Writer out, VrmlTools.User user, Node j) {
		String n = DefWriter.getLegalName(user, j);
		writeDef(out, user, n);
	}
	
	/** Writes 'DEF blaBla' if defName is set. says nothing if defName==null or "" */
	public static void writeDef(Writer out, VrmlTools.User user, String defName) {
		// A whitespace-only name counts as unset.
		if (defName!=null && !defName.trim().isEmpty())
			out.write("DEF ").write(defName).write(" ");
	}
	
	/**	Get var name for node. Tries User.getName(node), returns null if it's missing or invalid	 */
	private static String getLegalName(VrmlTools.User user, Node node) {
		if (user!=null) {
			String nodeName = user.getName(node);
			// An illegal name is dropped, so the node is written without DEF.
			if (nodeName != null && isLegalName(nodeName)) return nodeName;
		}
		return null;
	}

	/** Checks whether the name is a legal VRML node name */
	public static boolean isLegalName(String n) {
		if (n==null) return false;
		
		for (int i=0; i<n.length(); i++)
			if (!isLegalCharacter(n.charAt(i), i==0)) {
				System.err.println("Illegal character " + n.charAt(i) + "(" + (int)n.charAt(i) + ") at " + i + " of " + n);
				return false;
			}
		
		return true;
	}
	
	/** Checks whether the character may appear in a VRML node name */
	public static boolean isLegalCharacter(char c, boolean firstInName) {
		// Covers control characters and the space; char is unsigned, so the lower bound always
		// holds.
		if (0 <= c && c<=32)
			return false; // all control- and non-printable characters are illegal
		
		int[] illegalSet = firstInName ? ILLEGAL_FIRST : ILLEGAL_REST;
		for (int i=0; i<illegalSet.length; i++)
			if (illegalSet[i] == c)
				return false;
		
		// first char can't be a number
		if (firstInName && '0' <= c && c<='9')
			return false;
		
		return true;
	}
}
