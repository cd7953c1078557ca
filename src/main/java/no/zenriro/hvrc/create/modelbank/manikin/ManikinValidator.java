package no.zenriro.hvrc.create.modelbank.manikin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.database.modeldb.VRMLParser;

/**
 * ManikinValidator verifies that a VRML file is compliant to the
 * HumanML/H-Anim requirements for a manikin file.
 * 
 */
public class ManikinValidator {
	private VRMLParser vrmlParser;
	private Hashtable<String, String> hashtable = null;
	private ArrayList<String> missingRequiredNodes;
	private ArrayList<String> foundOptionalNodes;
	
	/**
	 * Constructs the ManikinValidator object.
	 */
	public ManikinValidator() {
		hashtable = new Hashtable<String, String>();
		vrmlParser = new VRMLParser();
	}

	/**
	 * Returns whether or not the manikin file is compliant to the HumanML/H-Anim
	 * standard
	 * 
	 * @param file The manikin file
	 * @return whether or not the manikin file is compliant to HumanML/H-Anim
	 *         standard
	 */
	public boolean checkManikinFile(String file) {
		boolean compliant = false;
		hashtable.clear();
		String vrmlFile = vrmlParser.readVRML(file);
		if (vrmlFile == null) {
			// On a failed read the result lists keep the previous check's contents, or stay null
			// if no check has completed yet.
			return false;
		}
		if (CREATEVersion.DEBUG) {
			System.out.println("Manikin: " + file);
			System.out.println("Checking for manikin structure compliancy...");
		}
		// Fresh lists on each check, so lists handed out by the getters earlier are not changed by
		// later checks.
		missingRequiredNodes = new ArrayList<String>();
		foundOptionalNodes = new ArrayList<String>();
		// Splitting on '[' as well as whitespace makes a DEF written directly after an opening
		// bracket, as in "children [DEF X", still come out as its own token.
		StringTokenizer st = new StringTokenizer(vrmlFile, " [\t\n\r\f", false);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// Create hashtable with all the DEF names
			if (token.equals("DEF") && st.hasMoreTokens()) {
				String defName = st.nextToken();
				// Key and value are the same name, so the value lookups done by contains() below
				// give the same answer as a key lookup.
				hashtable.put(defName, defName);
			}
		}
		if (hashtable.contains("HumanoidRoot") || hashtable.contains("hanim_HumanoidRoot")) {
			// Check required joints
			for (int i = 0; i < Manikin.HANIM_REQUIRED_JOINTS.length; i++) {
				// A joint counts as present whether its DEF name is bare or carries the "hanim_"
				// prefix.
				if (!hashtable.contains(Manikin.HANIM_REQUIRED_JOINTS[i]) && !hashtable.contains("hanim_" + Manikin.HANIM_REQUIRED_JOINTS[i])) {
					missingRequiredNodes.add(Manikin.HANIM_REQUIRED_JOINTS[i]);
				}
				
			}
			// Check optional joints
			for (int i = 0; i < Manikin.HANIM_OPTIONAL_JOINTS.length; i++) {
				if (hashtable.contains(Manikin.HANIM_OPTIONAL_JOINTS[i]) || hashtable.contains("hanim_" + Manikin.HANIM_OPTIONAL_JOINTS[i])) {
					foundOptionalNodes.add(Manikin.HANIM_OPTIONAL_JOINTS[i]);
				}
			}
			// Compliant if no missing required nodes
			if (missingRequiredNodes.isEmpty()) {
				compliant = true;
			}
		} else {
			// Without a root every required joint is reported missing, and the optional list stays
			// empty.
			missingRequiredNodes.add("HumanoidRoot");
			missingRequiredNodes.addAll(Arrays.asList(Manikin.HANIM_REQUIRED_JOINTS));
		}
		if (CREATEVersion.DEBUG) {
			if (compliant) {
				System.out.println("Manikin compliant.");
				System.out.println("The following optional joints were found: " + getOptionalJoints());
			} else {
				System.out.println("Manikin not compliant.");
				System.out.println("The following required joints are missing: " + getMissingRequiredJoints());
			}
		}
		hashtable.clear();
		return compliant;
	}

	/**
	 * Returns the missing required joints in a non-compliant manikin file.
	 * 
	 * @return the missing required joints
	 */
	public ArrayList<String> getMissingRequiredJoints() {
		// Returns the live list of the last check, not a copy.
		return missingRequiredNodes;
	}

	/**
	 * Returns the optional joints for a checked manikin file.
	 * 
	 * @return the optional joints found in a compliant manikin file
	 */
	public ArrayList<String> getOptionalJoints() {
		return foundOptionalNodes;
	}
}
