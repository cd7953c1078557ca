package no.zenriro.procsee.api.internal.misc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/*
 * This class is used to consume output that is generated from a process. 
 * The output will either be forwarded to an output file or be discarded. 
 */
public class IPcEatOutput extends Thread {

	// Fields
	private InputStream mStream;  // Stream to consume
	/**
	 * When null, everything read from mStream is discarded instead of written to a file.
	 */
	private File mFile; // Text file to write the output to or null



	/*
	 * Consuming constructor
	 */
	public IPcEatOutput(InputStream stream) {
		mStream = stream;
		mFile = null;
	}


	/* 
	 * Writing constructor
	 */
	public IPcEatOutput(InputStream stream, File file) {
		mStream = stream;
		mFile = file;
	}


	// *****************************************************************
	/*
	 * Copies all lines read from the given reader to mFile.
	 * A return value of true = success or false = failure.
	 */
	private boolean writeOutputToFile(BufferedReader br) {
		// Print writer over a buffered writer. Closing it also closes the BufferedWriter and
		// FileWriter beneath it and flushes the buffered lines.
		try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(mFile)))) {
			String line;
			// Reads until end of stream so the process's output is drained completely.
			while ((line = br.readLine()) != null) {
				pw.println(line);
			}	// End while reading data
		} catch (IOException ex) {
			// Ignore exceptions
			return false;
		}
		return true;
	}

	// ****************************************************************
	/*
	 * This is the method where the thread does its stuff. 
	 * The output stream from the process is read when available.
	 */
	public void run() {
		// An IOException while reading ends the thread silently, with no retry.
		try {
			// 1. Create a BufferedReader for the stream
			InputStreamReader isr = new InputStreamReader(mStream);
			BufferedReader br = new BufferedReader(isr);
			// 2. Output data depending on mode and mFile
			if (mFile != null && writeOutputToFile(br)) {
				// Skip polling and continue
				return;
			}
			// Default action: consume all data in stream and 
			// then continue
			while (br.readLine() != null) {
			}	// End while reading data
		} catch (IOException ioe) {
			// Ignore all exceptions and continue
		}
	}
}
