package no.zenriro.hvrc.create.util.viewer.procsee;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.procsee.api.PcProcess;
import no.zenriro.procsee.api.control.PcControlUtils;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.exceptions.PcNoConnectionException;
import no.zenriro.procsee.api.messageoutput.PcMessageOutput;
import no.zenriro.procsee.api.messageoutput.PeMessageCategory;
import no.zenriro.procsee.api.rtm.PaConnectionStateListener;
import no.zenriro.procsee.api.rtm.PcRTM;
import no.zenriro.procsee.api.rtm.PcRTMAsServer;
import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;
import no.zenriro.procsee.api.rtm.PiConnectionStateListener;

/**
 * Connects to ProcSee with the given ProcSee RTM name, system name (a three-letter 'name') and a class name.
 *
 */
public class ProcSeeConnection
{
	/**
	 * Both stay empty until connect is called.
	 */
	private String appName = "";
	private String rtmName = "";
	
	private PcProcess mProcess = null; // Kept for later connects: exit() would end the ProcSee API of the whole JVM for good.
	/**
	 * Null until connect builds it; isConnected relies on that.
	 */
	public PcRTMAsServer mRTM = null;
	private List<PiConnectionStateListener> connectionStateListeners = new ArrayList<PiConnectionStateListener>();
	
	/**
	 *
	 * @param rtmName		the rtm name to connect to, for example "cr8"
	 * @param appName		the three-letter way to identify a system, for example "VIS"
	 * @param className	for example "VISProbe"
	 */
	public void connect(String rtmName, String appName, String className)
	{
		System.out.println("connect to " + rtmName + ", app: " + appName + ", class: " + className);
		cleanup();
		this.appName = appName;
		this.rtmName = rtmName;
		PcMessageOutput messageOutput = new PcMessageOutput(
				(PeMessageCategory category, String message) ->	System.out.println(category + " :: " + message)
		);

		// Create a unique name for system

		try
		{
			String uniqueName = PcControlUtils.createUniqueName(appName);
			// A repeated connect keeps the process made by the first. On failure the error is only
			// logged and the RTM connection is still tried.
			if (mProcess == null)
				mProcess = new PcProcess(uniqueName, className);
		} catch (PcException ex)
		{
			Logger.getLogger(ProcSeeConnection.class.getName()).log(Level.SEVERE, null, ex);
		}

		try
		{
			// This inner listener only logs events.
			mRTM = new PcRTMAsServer(rtmName, appName, new PaConnectionStateListener() {
				public void onConnect(PcRTM rtm, PeConnect connect) {
					System.out.println("Connected to rtm " + rtm.name());
				}

				public void onDisconnect(PcRTM rtm, PeDisconnect connect, PeDisconnectInfo disconnectInfo) {
					System.err.println("Lost connection to the rtm " + rtm.name());
				}
			});
			
			// Only listeners added before this point reach the RTM; later ones wait in the list
			// for the next connect.
			for(PiConnectionStateListener l : connectionStateListeners)
				mRTM.addConnectionStateListener(l);
			mRTM.connect();
		}
		catch(PcException ex)
		{
			Logger.getLogger(ProcSeeConnection.class.getName()).log(Level.SEVERE, null, ex);
			System.err.println("PcRTMAsServer error: " + ex.getMessage());
		}
		
	}
	
	/**
	 * The ProcSeeConnection class calls the given PiConnectionStateListeners on connection to ProcSee.
	 * 
	 * @param l a PiConnectionStateListener callable on successful connection to ProcSee
	 */
	public void addConnectionStateListener(PiConnectionStateListener l)
	{
		// Neither null nor duplicates are filtered.
		connectionStateListeners.add(l);
	}
	
	public boolean isConnected()
	{
		// False before connect and when building the RTM failed.
		return mRTM != null && mRTM.isConnected();
	}
	
	public String issueDebugCommand(String command) {
		return issueDebugCommand(command, null, false);
	}
	
	/**
	 * With a null target the command runs on "::" + appName; for appName "VIS" it is executed on
	 * "::VIS.". Returns "" when not connected or when the call throws PcNoConnectionException.
	 */
	public String issueDebugCommand(String command, String target, boolean verbose)
	{
		String res = "";
		if (isConnected()) {
			try {
				if(null == target)
					target = ("::" + appName);
				res = mRTM.execute(target + ".", command);
				if (CREATEVersion.DEBUG && verbose) {	//this is nice information
					System.out.println(getClass().getSimpleName() + ".issueDebugCommand\n"
							+ " command = " + command
							+ "\n result = " + res);
				}
			}
			catch (PcNoConnectionException ex)
			{
				System.out.println(getClass().getSimpleName() + ".issueDebugCommand failed");
				Logger.getLogger(ProcSeeConnection.class.getName()).log(Level.SEVERE, null, ex);
				System.err.println("Failed to get resize mode from ProcSee. " + ex.getMessage());
			}
		}
		else {
			System.out.println(getClass().getSimpleName() + ".issueDebugCommand failed");
			System.err.println("not connected.");
		}
		return res;
	}
	
	public void cleanup() {
		// Does nothing when not connected.
		if (isConnected()) {
			try
			{
				mRTM.disconnect();
			}
			catch (PcNoConnectionException ex)
			{
				Logger.getLogger(ProcSeeConnection.class.getName()).log(Level.SEVERE, null, ex);
				System.err.println("Error disconnecting RTM: " + ex.getMessage());
			}
		}
	}
}
