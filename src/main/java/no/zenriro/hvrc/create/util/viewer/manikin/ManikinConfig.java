package no.zenriro.hvrc.create.util.viewer.manikin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;

/**
 * Holds data on manikin configurations.
 * 
 */
public class ManikinConfig {
	
	private static final Logger log = Logger.getLogger(ManikinConfig.class.getName());
	
	public final String name;
	public final boolean isMale;
	private String standingUrl;
	private String sittingUrl;
	/**
	 * Empty, not null, until set.
	 */
	private String standingId = "";
	private String sittingId = "";

	public ManikinConfig(String name, boolean isMale, String standingUrl, String sittingUrl) {
		this.name = name;
		this.isMale = isMale;
		this.standingUrl = standingUrl;
		this.sittingUrl = sittingUrl;
	}

	public void setStandingUrl(String standingUrl) {
		// TODO validity check of url
		this.standingUrl = standingUrl;
	}

	public String getStandingUrl() {
		return standingUrl;
	}
	
	public void setSittingUrl(String sittingUrl) {
		this.sittingUrl = sittingUrl;
	}
	
	public String getSittingUrl() {
		return sittingUrl;
	}
	
	public void setStandingId(String standingId) {
		this.standingId = standingId;
	}
	
	public String getStandingId() {
		return standingId;
	}
	
	public void setSittingId(String sittingId) {
		this.sittingId = sittingId;
	}
	
	public String getSittingId() {
		return sittingId;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("\n----");
		builder.append("\nManikin");
		builder.append("\nName: ").append(name);
		builder.append("\nGender: ").append((isMale ? "male (M)" : "female (F)"));
		builder.append("\nStanding model: ").append(standingUrl);
		builder.append("\nSitting model: ").append(sittingUrl);
		builder.append("\n----\n");
		return builder.toString();
	}
	
    /** Instantiates ManikinConfigs based on the configuration string.
     * Each line of the string has to look like this:
     * name;gender;standingURL;sittingURL
     *  
     * @param confs The manikinconfig string
     * @return The instantiated ManikinConfigs; lines that could not be
     * 	interpreted are skipped
     */
	public static ManikinConfig[] getManikinConfigurations(String confs) {
    	List<ManikinConfig> manikins = new ArrayList<>();
    	if(confs != null) {    		
    		// Splits on "\n" only, so with "\r\n" line ends the sitting URL keeps a trailing "\r".
    		String[] configs = confs.split("\n");
    		for (String config : configs) {
    			// Blank lines are skipped without logging.
    			if (config == null || config.trim().isEmpty()) {
    				continue;
    			}
    			ManikinConfig mc = parseManikinConfig(config);
    			if (mc != null) {    				
    				manikins.add(mc);
    			}
    		}
    	}
		// Never null: gives an empty array when confs is null or no line parses.
		return manikins.toArray(new ManikinConfig[0]);
	}
	
    /** Utility method to instantiate a ManikinConfig object from the parameter, 
     * which is a string on the following format:
     * [name];[gender];[standing URL];[sitting URL]
     * 
     * @param config The text parameter
     * @return The ManikinConfig, or null if the configuration could not be interpreted
     */
    private static ManikinConfig parseManikinConfig(String config) {
    	ManikinConfig mc = null;
    	// Example: "Ann;F;a.wrl;b.wrl" gives a female config. Fields after the fourth are ignored;
    	// split drops trailing empty fields, so "Ann;F;a.wrl;" has three and is rejected.
    	String[] elements = config.split(";");
    	if (elements.length >= 4) {
    		mc = new ManikinConfig(elements[0], isMale(elements[1]),
    				elements[2], elements[3]);
    		if (CREATEVersion.DEBUG) log.log(Level.FINE, "Parsed manikin configuration:\n{0}", mc);
    	} else {
    		log.log(Level.FINE, "Incorrect number of manikin configuration elements ({0})", elements.length);
    		if (CREATEVersion.DEBUG) log.log(Level.FINE, "Manikin configuration:\n{0}",config);
    	}
    	return mc;
    }
    
    /** Utility method to determine what the gender indicated by the
     * given string refers to
     */
    private static boolean isMale(String gender) {
    	// Case-insensitive; any other value, including "F" or "female", gives female.
    	return gender.equalsIgnoreCase("M") 
    			|| gender.equalsIgnoreCase("male");
    }
}
