package no.zenriro.hvrc.lodtool.xml;

import com.docuverse.dom.DOM;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Document;

/**
 * <code>LODToolXmlWriter</code> writes a DOM to a file specified by a parameter
 * <code>outFile</code>.
 * <p>
 * The DOM document shall be specified as a parameter in the <code>writeXml</code>
 * method.
 */

public class LODToolXmlWriter {
	
	/** DOM */
	DOM dom = new DOM();
	
	/** Document */
	Document document;
	
	
	/**
	 * Writes a XML document.
	 * <p>
	 * This method stores the document on disk in a file named
	 * <code>outFile</code>. Nothing is written if the document is null.
	 * 
	 * @param document the document
	 * @param outFile the filename
	 */

	public void writeXml(Document document, String outFile){
		// A null document writes nothing and leaves any existing file untouched.
		if (document != null){
			try{
				// An IOException is printed and not passed on, so the caller cannot tell whether
				// the file was written.
				try (FileOutputStream fileOut = new FileOutputStream(outFile)){
					dom.writeDocument(document, fileOut);
				}
				StringWriter outStream = new StringWriter();
				dom.writeDocument(document, outStream);
			}catch (IOException ie){
				ie.printStackTrace();
			}
		}
	}
}
