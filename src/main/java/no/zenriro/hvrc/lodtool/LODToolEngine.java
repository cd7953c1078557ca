package no.zenriro.hvrc.lodtool;

import com.trapezium.chisel.Optimizer;
import com.trapezium.chisel.ProcessedFile;
import com.trapezium.factory.FactoryData;
import com.trapezium.factory.FactoryResponseAdapter;

import java.io.File;

/**
 * Reduces infile into outfile on its own thread. Callers either join it or pass a
 * ReduceResponseListener.
 */
public class LODToolEngine extends Thread {
	/** Input file. */
	protected File infile;
	/** Output file. */
	protected File outfile;
	/** Array of Optimizers (chisels) */
	protected Optimizer [] chisels;
	/** For communicating completion to a using class */
	protected ReduceResponseListener rrl = null;
	/** Guards processed; doneProcessing notifies on it. */
	private final Object doneLock = new Object();
	/** Set by doneProcessing once all processing has completed. */
	private boolean processed = false;
	
	/**
	 * Constructor for LODToolEngine.
	 */
	public LODToolEngine(File infile, File outfile, Optimizer[] chisels) {
		this(infile, outfile, chisels, null);
	}

	public LODToolEngine(File infile, File outfile, Optimizer[] chisels,
								ReduceResponseListener rrl) {
		this.infile = infile;
		this.outfile = outfile;
		this.chisels = chisels;
		this.rrl = rrl;
	}

	/***
	 *  Runs the code on a new thread (Java Runnable interface).
	 **/	 
	public void run() {
		processFile();
		Runtime.getRuntime().gc();
	}



	/**
	 * Run the current file through the optimization process.
	 */
	private void processFile() {
		String name = infile.getAbsolutePath();
		ProcessedFile file = new ProcessedFile( name );
		
		//--- add listener to file for doneProcessing messages ---
		file.setDoneListener( new FactoryResponseAdapter() {			
			public void done( FactoryData data ) {
				doneProcessing( data );
			}
		} );
		 
		// Each chisel is reset before it is added, so no state carries over from an earlier file.
		for(int i=0; i<chisels.length; i++){
			chisels[i].reset();
			file.addOptimizer(chisels[i]);		 	
		}
	 	file.load();
		// Wait for the file to be processed. The doneProcessing method will signal us.
		synchronized (doneLock) {
			while (!processed) {
				try {
					doneLock.wait();
				} catch (InterruptedException e) {
					// keep waiting until processing is done
				}
			}
		}
			
		// Runs only after doneProcessing signals this thread. waitForSave blocks until the file is
		// written, so join and the listener see a finished file.
		file.setFile(outfile);
		file.asciiSave();	
		 
		file.waitForSave();
		
		file = null;

		// The listener receives null rather than the data, and it is cleared so it fires at most
		// once.
		if (rrl != null)
			rrl.reductionDone(null);
		rrl = null;
	}

	/**
	 * Callback method to accept notification of completion of all processing
	 * @param data the data file (model) that was processed.
	 */
	public void doneProcessing(FactoryData data) {
		// Signals the engine thread that is waiting in processFile.
		synchronized (doneLock) {
			processed = true;
			doneLock.notifyAll();
		}
	}	
}
