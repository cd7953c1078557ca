package no.zenriro.procsee.api.internal.rtm;

/** 
 * Class that will store the current RTM running the java code.
 */
public class IPcRTMAsClientData {
	/**
	 * This is null until set, and null again after clearCurrentRTMName. Access is not
	 * synchronized.
	 */
	private static String mCurrentRTMName = null;
	
	public static void setCurrentRTMName(String value) { mCurrentRTMName = value; }
	public static void clearCurrentRTMName() { mCurrentRTMName = null; }
	public static String getCurrentRTMName() { return mCurrentRTMName; }
}
