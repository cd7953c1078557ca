package no.zenriro.hvrc.create.util.viewer.procsee;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDParser;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDPicture;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDWindow;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.procsee.utils.ProcSeeUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.procsee.api.rtm.PcRTM;
import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeConnectionError;
import no.zenriro.procsee.api.rtm.PeConnectionNotify;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;
import no.zenriro.procsee.api.rtm.PiConnectionStateListener;

/**
 * Bridges the simulation world and a ProcSee RTM connection. It listens to connection state so
 * that each connect hands the current ProcSee window to every LSD component that asks for it.
 */
public class ProcSeeSystem extends SimulationSystem implements PiConnectionStateListener {

	public static final String DEBUG_RTM = "rtmPC-VISIT30_2";
	public static final String DEBUG_APP_NAME = "System";
	public static final String DEBUG_PROCESS_CLASS = "SYSTEM_APP";
	public static final String DEBUG_IMAGE_PATH = "c:/tmp/procseeExport.png";
	public static final String DEBUG_FUNCTIONS_APP_NAME = "tagApp";

	private String functionsAppName = DEBUG_FUNCTIONS_APP_NAME;

	private ProcSeeConnection conn = null;

	@Override
	protected void init() {}

	/**
	 * Set the connection and listen to its state changes without connecting.
	 */
	public void setConnectionSilent(ProcSeeConnection conn) {
		// The listener is registered but no connect is attempted. The shapes and image are fetched
		// later, in onConnect.
		this.conn = conn;
		System.out.println("connection set");
		conn.addConnectionStateListener(this);
	}

	/**
	 * Set the connection, connect with the debug settings if not yet connected,
	 * and update the current picture of all LSD components.
	 */
	public void setConnection(ProcSeeConnection conn) {
		this.conn = conn;
		System.out.println("connection set");
		conn.addConnectionStateListener(this);
		// An existing connection is kept as it is. Only an unconnected one is opened, using the
		// DEBUG_* settings, not user-entered ones.
		if (!conn.isConnected()) {
			conn.connect(DEBUG_RTM, DEBUG_APP_NAME, DEBUG_PROCESS_CLASS);
		}
		List<SimulationObject> simulationObjects = getWorld().getAllSimulationObjects();
		setCurrentPictureForAllLSD(simulationObjects.toArray(new SimulationObject[simulationObjects.size()]));
	}

	/** 
	 * Export the current ProcSee window as an image and collect the shapes of all visible pictures
	 * @return LSDWindow object with the visible pictures and the exported image path
	 */
	public LSDWindow getCurrentRTMWindow() {
		System.out.println(getClass().getSimpleName() + ".getCurrentRTMWindow");

		// get all visible pictures
		List<LSDPicture> pictures = LSDPicture.asPictures(executeCommand("getList(\"::System\", 0, \"class=Picture\" ).toString()"));
		List<LSDPicture> visiblePictures = new ArrayList<LSDPicture>(); 
		for (LSDPicture pic : pictures) {
			if (isPictureVisible(pic)) {
				visiblePictures.add(pic);
				setShapesForPicture(pic);
			}
		}

		// export current visible image window to png file
		String imgPath = "";
		File imgFile;
		try {
			// The temp file is deleted when the JVM exits, so the returned path is only valid for
			// this run.
			imgFile = File.createTempFile("procseeExport", ".png");
			imgFile.deleteOnExit();
			// The image is exported to the plain path, e.g. "C:/Temp/procseeExport42.png", while the
			// LSDWindow keeps the URI "file:/C:/Temp/procseeExport42.png". If the temp file cannot be
			// created, imgPath stays "".
			imgPath = imgFile.toURI().toASCIIString().replace("\\", "/");
			exportCurrentImage(imgFile.getAbsolutePath().replace("\\", "/"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new LSDWindow(visiblePictures, imgPath);
	}

	/**
	 * Vreng connection utility function to check whether the given picture is visible in the current RTM window
	 * @param picture picture to check visibility
	 * @return whether picture is visible in current RTM session
	 */
	public boolean isPictureVisible(LSDPicture picture) {
		boolean pictureIsVisible = false;
		// Only the reply "1" counts as visible. Any other number or a non-numeric reply gives
		// false, including "" when not connected.
		String temp = executeCommand( picture + ".isMapped()" );
		try {
			int intVal = Integer.parseInt(temp);
			pictureIsVisible = intVal == 1 ? true : false;
		}
		catch (NumberFormatException nfe) {
			if (CREATEVersion.DEBUG) {
				nfe.printStackTrace();
			}
		}
		return pictureIsVisible;
	}

	/**
	 * Query ProcSee for shape data of the given picture and set it on that picture object
	 */
	public void setShapesForPicture(LSDPicture picture) {
		System.out.println(getClass().getSimpleName() + ".getShapesForPicture " + picture);

		// Runs in the "::" + functionsAppName application and passes the picture's application,
		// its ".Disp" window and the picture. Shapes of every picture in the reply are flattened
		// onto this one picture.
		String response = executeCommand("getDataForOnePicture(\"" + picture.appName + "\",\"" + picture.appName + ".Disp\",\"" + picture.toString() + "\")", "::" + functionsAppName, false);
		List<LSDPicture> pictures = ProcSeeUtils.parsePictureShapeData(response);
		List<LSDShape> shapes = new ArrayList<LSDShape>();
		for (LSDPicture pic : pictures) {
			for (LSDShape shape : pic.getShapes()) {
				shapes.add(shape);
			}
		}
		picture.setShapes(shapes);
		System.out.println("Num shapes for " + picture + " is " + picture.getShapes().size());
	}

	/**
	 * The application and window names are fixed, so only the picture name varies.
	 */
	public String getDataInPicture(String pictureName) {
		return executeCommand("getDataForOnePicture( \"::App1\", \"::App1.Win1\", \"::App1." + pictureName + "\" )");
	}


	/**
	 * Set the ProcSee equivalent of the current image for the given ProcSee Displays
	 * displays in the given objects
	 * @param simulationObjects SimulationObjects containing the LSDComponent field to be set
	 */
	void setCurrentPictureForAllLSD(SimulationObject... simulationObjects) {
		// The window is fetched once and shared by all matching components.
		LSDWindow window = getCurrentRTMWindow();
		for (SimulationObject obj : simulationObjects) {
			for (LSDComponent lsdComp : obj.getComponents(LSDComponent.class)) {
				setCurrentPictureForLSD(window, lsdComp);
			}
		}
	}

	/**
	 * Check if the lsdComp's display is a {@link ProcSeeLSD} and whether its picturename is CURRENT_DISPLAYED_IMAGE.
	 * If so, set the lsdComp's ProcSeeWindow
	 * @param procSeeWindow
	 * @param lsdComp
	 */
	public void setCurrentPictureForLSD(LSDWindow procSeeWindow, LSDComponent lsdComp ) {
		// check if the lsd's picture name is set to the dummy name and not a real one
		if (lsdComp.lsdDisplay.get() instanceof ProcSeeLSD) {
			ProcSeeLSD pLSD = (ProcSeeLSD) lsdComp.lsdDisplay.get();
			// Only components whose picture name is the placeholder "CURRENT_DISPLAYED_IMAGE"
			// (case ignored) are updated. Others keep their own window.
			if (pLSD.pictureName.get().equalsIgnoreCase("CURRENT_DISPLAYED_IMAGE")) {
				pLSD.setProcSeeWindow(procSeeWindow);
			}
		}
	}

	/**
	 * Export the current ProcSee image to a png file at the given image path
	 * @param imgPath Output image path, without 'file:/' prefix
	 */
	void exportCurrentImage(String imgPath) {
		System.out.println("exportCurrentImage, imgPath = " + imgPath);
		// export current display as png
		executeCommand("exportImage( \"::" + DEBUG_APP_NAME + ".Disp\", \"" + imgPath + "\", 0, \"exists=overwrite, source=draw\" )");
	}

	/**
	 * Get all shapes and image for a single given ProcSee display
	 * @param pictureName The ProcSee display name as displayed in ProcSee
	 * @return LSDWindow object with pre-parsed shapes and image
	 */
	public LSDWindow getWindowForPicture(String pictureName) {
		LSDWindow window = new LSDWindow(new ArrayList<LSDPicture>(), "");
		File tempShapeFile = getShapesForPicture(pictureName);
		File tempImageFile = getImageForPicture(pictureName);
		// Both files are needed. Otherwise the result has no pictures and an empty image path.
		if (tempShapeFile != null && tempImageFile != null) {
			window = LSDParser.parse(tempImageFile, tempShapeFile);
		}
		return window;
	}

	/**
	 * Export the shapes for a given picture name to a temporary shapes file
	 * @param pictureName ProcSee display name to export
	 * @return Temporary shapes file, or null if it could not be created
	 */
	File getShapesForPicture(String pictureName) {
		System.out.println(getClass().getSimpleName() + ".getShapesForPicture " + pictureName);
		// export the picture's shape data to a shapes file
		File shpFile;
		try {
			shpFile = File.createTempFile("procseeExport", ".shapes");
			shpFile.deleteOnExit();

			// ProcSee writes the file itself through FilePlugin. The file is returned even when no
			// command runs because the connection is down, so it can be empty.
			executeCommand("::FilePlugin.write(\"" +
					shpFile.getAbsolutePath().replace("\\", "/") +
					"\", ::" + functionsAppName + ".getDataForSpecialPicture(\"::System." + pictureName  + "\"))", null, true );
		} catch (IOException e) {
			e.printStackTrace();
			shpFile = null;
		}
		return shpFile;
	}

	/**
	 * Export the image data for the given picture name to a temporary png file
	 * @param pictureName ProcSee display name to export
	 * @return Temporary png image file, or null if it could not be created
	 */
	File getImageForPicture(String pictureName) {
		File imgFile;
		try {
			imgFile = File.createTempFile("procseeExport", ".png");
			imgFile.deleteOnExit();
			String imgPath = imgFile.getAbsolutePath().replace("\\", "/");

			exportPicture(pictureName, imgPath);
		} catch (IOException e) {
			imgFile = null;
			e.printStackTrace();
		}
		return imgFile;
	}

	/**
	 * Export the ProcSee image to a png file at the given image path
	 * @param pictureName Name of the display to export as shown in ProcSee
	 * @param imgPath Output image path, without 'file:/' prefix
	 */
	void exportPicture(String pictureName, String imgPath) {
		System.out.println("exportCurrentImage, imgPath = " + imgPath);
		// export the display as png
		executeCommand("exportImage( \"::" + DEBUG_APP_NAME + "." + pictureName + "\", \"" + imgPath + "\", 0, \"exists=overwrite, source=draw\" )");
	}

	/**
	 * Execute a debug command through the current connection
	 * @param command ProcSee Freescript command
	 * @param applicationName Application to execute the command in, or null
	 * @param runParallel Passed on to the connection's debug command call
	 * @return ProcSee Freescript return string, or an empty string if not connected
	 */
	private String executeCommand(String command, String applicationName, boolean runParallel) {
		String retVal = "";
		// Returns "" when there is no connection or it is down. Callers must treat "" as "no
		// data".
		if (checkConnection()) {
			retVal = conn.issueDebugCommand( command, applicationName, runParallel );
		}
		return retVal;
	}

	/**
	 * Execute a debug command through the current connection
	 */
	private String executeCommand(String command) {
		return executeCommand(command, null, false);
	}

	private boolean checkConnection() {
		return conn != null && conn.isConnected();
	}

	/**
	 * The connection reference is kept after cleanup. isConnected then depends on what cleanup
	 * leaves behind.
	 */
	public void destroy() {
		if (conn != null) {
			conn.cleanup();
		}
	}

	// ---- PiConnectionStateListener interface

	public void onConnect(PcRTM pcRTM, PeConnect peInfo) {
		// make sure any pre-existing ProcSee components are connected
		List<SimulationObject> simulationObjects = getWorld().getAllSimulationObjects();
		// Also fires for a connection set silently, so components added before connecting still
		// get the window.
		setCurrentPictureForAllLSD(simulationObjects.toArray(new SimulationObject[simulationObjects.size()]));
	}

	public void onDisconnect(PcRTM pcRTM, PeDisconnect peInfo, PeDisconnectInfo disconnectInfo) {
	}

	public void onError(PcRTM pcRTM, PeConnectionError error) {
	}

	public void onNotify(PcRTM pcRTM, PeConnectionNotify connectionNotify) {
	}

	// ---- end PiConnectionStateListener interface

	/**
	 * Set the functions application name in this system. 
	 * @param name Exactly as shown in ProcSee without prepending the double colons
	 */
	public void setFunctionsAppName(String name) {
		// Used by later commands as "::" + name.
		this.functionsAppName = name;
	}

	public boolean isConnected() {
		return conn != null && conn.isConnected();
	}


}
