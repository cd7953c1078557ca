package no.zenriro.hvrc.lodtool;

import com.trapezium.chisel.ChiselSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.lodtool.gui.LODToolGUI;
import no.zenriro.hvrc.utils.gui.JSplash;

/**
 * Main class of the LOD Tool.
 */
public class LODTool {

	/**
	 * the LOD Tool main class
	 */
    private static  LODTool lodtool;
	/**
	 * the LOD Tool GUI class
	 */
    private static  LODToolGUI lodtoolgui;
	
	/** The ChiselSets - collections of Chisels */
	private ChiselSet[] sets;	
	
	/** The engine */
	private LODToolEngine engine;
	
	/** The application title */
	public static final String APPTITLE = "HVRC LOD Tool";
	
	/** Application version */
	public static final String VERSION = "1.1.2";
	
	/** Application splash screen */
	private JSplash splash = new JSplash(new JFrame(), "no/zenriro/hvrc/lodtool/images/splash.gif", VERSION + " (c) 2002-2007 IFE Halden Virtual Reality Centre." , null, 5000);
	
	public static final boolean DEBUG = false;
	
	/**
	 * Constructor for LODTool.
	 */
	public LODTool() {
		super();
		
		String vers = System.getProperty("java.version");
		// The version strings are compared lexically. On an older runtime the user may continue,
		// or quit with status 1.
		if (vers.compareTo("1.5") < 0) {
			int ret = JOptionPane.showConfirmDialog(null,
											"You are currently using Java version " + vers + ".\n" +
											"Version 1.4.1 or later is required to run this software." +
											"\n\nContinue anyway?","Unsupported Java Version",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
			if (ret == JOptionPane.NO_OPTION)
				System.exit(1);
		}
					
		splash.show();
		
		sets = ChiselSet.createChiselSets();
	}		
	
	public ChiselSet[] getChiselSets() {
		return sets;
	}	
	
	/**
	 * After the first call splash is null, so further calls do nothing.
	 */
	public void closeSplashScreen() {
		if (splash != null) {
			splash.setVisible(false);
			splash.dispose();
			splash = null;
		}
	}
	
	/**
	 * A main method for running the LOD Tool
	 * @param args Array of command line parameters
	 */
	public static void main(String[] args) {
		// The constructor shows the splash and may exit before the GUI is built.
		lodtool = new LODTool();
		lodtoolgui = new LODToolGUI(lodtool);
		
		// The window is shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lodtoolgui.show();
			}
		});
	}
}
