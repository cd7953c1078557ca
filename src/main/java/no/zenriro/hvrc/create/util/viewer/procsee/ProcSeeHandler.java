package no.zenriro.hvrc.create.util.viewer.procsee;

import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;

/**
 * The ProcSeeHandler as a small wrapper for creating and initializing {@link ProcSeeConnection} objects used for accessing ProcSee
 * 
 */
public class ProcSeeHandler implements ModelLoaderListener
{
	/**
	 * Create a new ProcSee Connection Handler, registering itself as model loader listener on the given viewer
	 * @param viewer
	 */
	public ProcSeeHandler(CreateViewerInterface viewer)
	{
		// viewer must be non-null; from here on, every model load hands conn to the world's
		// ProcSeeSystem.
		this.viewer = viewer;
		viewer.addModelLoaderListener(this);
	}
	
	/**
	 * Connect to ProcSee
	 * @param rtmName name of the Run-Time Manager
	 * @param appName name of the application for identification in ProcSee
	 * @param className class name used for the application in ProcSee
	 */
	public void connect(String rtmName, String appName, String className) {
		// The same final connection object is reused, so the system handed conn earlier sees the
		// new connection.
		conn.connect(rtmName, appName, className);
	}
	
	@Override
	public void modelLoaded(boolean newWorld) {
		System.out.println(getClass().getSimpleName() + ".modelLoaded");
		updateProcSeeSystem();
	}
	
	/**
	 * Hand the connection to the world's ProcSeeSystem, if there is one
	 */
	private void updateProcSeeSystem()
	{
		// conn is handed over even before it is connected.
		ProcSeeSystem pss = viewer.getNeoWorld().getSystem(ProcSeeSystem.class);
		if (pss != null) {
			pss.setConnection(conn);
		}

	}
	
	private CreateViewerInterface viewer;
	
	public final ProcSeeConnection conn = new ProcSeeConnection();
}
