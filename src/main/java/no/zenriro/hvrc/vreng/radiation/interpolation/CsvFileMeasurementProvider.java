/*
 * Reads measurement CSV from a file that the project resolves from the DataPath property, and
 * writes measurement lists back to that file in the same column layout. Parsing is inherited:
 * getCsvDataAsInputStream supplies the stream, and a change to the path triggers a reload. save
 * undoes the object's world transform before writing, so stored positions stay in the local frame
 * that getMeasurements transforms again. The static main and getOrigins form a standalone
 * converter that joins XML mark tables to a measurement table and prints CSV lines to standard
 * output.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.beans.PropertyChangeEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CsvFileMeasurementProvider extends CsvMeasurementProvider {	
	/**
	 * Project-relative location of the CSV file. It is read through the project on load and
	 * resolved to a File on save, and each change triggers a reload.
	 */
	public final Property<RelativePath> path = addObjectProperty("DataPath", new RelativePath("", FileType.UNKNOWN));		

	//main method for reading the original CHNPP radiation database files
	public static void main(String[] args) {
		try {
			// Each map goes from a trimmed mark id to its origin coordinate. Row marks give x,
			// axis marks give z and level marks give y below.
			Map<String, Float> rowOrigins = getOrigins("row_mark.xml","ROW_MARK_ID");
			Map<String, Float> axisOrigins =getOrigins("axis_mark.xml","AXIS_MARK_ID");
			Map<String, Float> levelOrigins =getOrigins("level_mark.xml","LEVEL_MARK_ID");
			
			System.out.println(rowOrigins);
			System.out.println(axisOrigins);
			System.out.println(levelOrigins);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entity references are switched off, so the parser does not resolve them
			// while reading the table.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			XPath xpath = XPathFactory.newInstance().newXPath();
			Document doc = builder.parse(new File("C:\\temp\\chnpp_measurements\\radiation_conditions.xml"));

			// XPath positions are 1-based, so the loop runs from 1 to numRows inclusive.
			int numRows = ((NodeList) xpath.compile("/ROWSET/ROW").evaluate(doc, XPathConstants.NODESET)).getLength();
			for (int i = 1; i <= numRows; i++) {								
				try {
					String rowMark = xpath.compile("/ROWSET/ROW[" + i + "]/ROW_MARK_ID").evaluate(doc);
					String axisMark = xpath.compile("/ROWSET/ROW[" + i + "]/AXIS_MARK_ID").evaluate(doc);
					String pos = xpath.compile("/ROWSET/ROW[" + i + "]/LEVEL_MARK_ID").evaluate(doc);
					
					// A row origin of 10.0 and ROW_DEVIATION 0.5 give x = 10.5, while y is the
					// level origin alone. An id missing from its map unboxes null and throws
					// NullPointerException, which is caught below.
					float x = rowOrigins.get(rowMark) + Float.parseFloat(xpath.compile("/ROWSET/ROW[" + i + "]/ROW_DEVIATION").evaluate(doc));
					float y = levelOrigins.get(pos);
					float z = axisOrigins.get(axisMark) + Float.parseFloat(xpath.compile("/ROWSET/ROW[" + i + "]/AXIS_DEVIATION").evaluate(doc));;
					float measuredRad = Float.parseFloat(xpath.compile("/ROWSET/ROW[" + i + "]/MEASURING_VALUE").evaluate(doc));
					String date = xpath.compile("/ROWSET/ROW[" + i + "]/MEASURING_DATE").evaluate(doc);
					
					System.out.println(x + "," + y + "," + z + "," + measuredRad + "," + date);				
				} catch (NullPointerException | NumberFormatException e) {
					// A bad row is reported with its RADIATION_CONDITIONS_ID and skipped, and the
					// loop goes on.
					System.err.println("Failed on " + i);
					System.err.println(xpath.compile("/ROWSET/ROW[" + i + "]/RADIATION_CONDITIONS_ID").evaluate(doc));					
					e.printStackTrace();					
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Rows whose trimmed id or origin is empty are skipped, and a later row with the same id
	 * replaces an earlier one. A non-numeric origin throws NumberFormatException out of the
	 * method.
	 */
	private static Map<String, Float> getOrigins(String fileName, String idName) throws SAXException, IOException, XPathExpressionException, ParserConfigurationException {		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		XPath xpath = XPathFactory.newInstance().newXPath();
		Document doc = builder.parse(new File("C:\\temp\\chnpp_measurements\\" + fileName));

		NodeList nodes = (NodeList) xpath.compile("/ROWSET/ROW").evaluate(doc, XPathConstants.NODESET);
		HashMap<String, Float> rowOrigin = new HashMap<>();
		for (int i = 1; i <= nodes.getLength(); i++) {
			String id = xpath.compile("/ROWSET/ROW[" + i + "]/" + idName).evaluate(doc);
			String origin = xpath.compile("/ROWSET/ROW[" + i + "]/ORIGIN").evaluate(doc);
			id = id.trim();
			origin = origin.trim();
			if ((!id.isEmpty()) && (!origin.isEmpty())) rowOrigin.put(id, Float.parseFloat(origin));
		}		
		return rowOrigin;
	}
	
	@Override
	protected void propertyChange(PropertyChangeEvent pce) {
		super.propertyChange(pce);
		if (pce.getSource() == path) reload();
	}
			
	@Override
	protected InputStream getCsvDataAsInputStream() {		
		Project project = getProject();
		// Without a project there is no stream, and loading then yields an empty list.
		return project != null ? project.toStream(path.get()) : null;		
	}
	
    /**
     * Writes only if the file does not exist yet or is an existing writable regular file;
     * otherwise nothing happens. Errors are printed, not rethrown.
     */
    public void save(List<MeasuredRadData> data) {
    	File f = getWorld().getProject().toFile(path.get());
    	
    	if (!f.exists() || (f.exists() && f.isFile() && f.canWrite())) {
	    	try (FileWriter fw = new FileWriter(f)) {	    		
	    		// The inverse brings each position back to the local frame that loading assumes.
	    		Mat4 inv = getTransform().getWorldTransform().invert_();
	        	BufferedWriter out = new BufferedWriter(fw);
	        	for (int i = 0; i < headerLines.get(); i++) {
	        		out.newLine();
	        	}
	            // Spec names are compared untrimmed. A name other than x, y, z or value still
	            // keeps its comma but writes nothing, so the spec x,date gives lines like 1.0,
	            // with nothing after the comma.
	            String[] spec = csvSpec.get().split(",");
	            for (MeasuredRadData rad : data) {            	
	            	rad = transform(rad, inv);
	            	for (int i = 0; i < spec.length; i++) {
	            		if ("x".equalsIgnoreCase(spec[i])) {
	            			out.write("" + rad.position.x);
	            		} else if ("y".equalsIgnoreCase(spec[i])) {
	            			out.write("" + rad.position.y);
	            		} else if ("z".equalsIgnoreCase(spec[i])) {
	            			out.write("" + rad.position.z);
	            		} else if ("value".equalsIgnoreCase(spec[i])) {
	            			out.write("" + rad.value);
	            		}
	            		if (i < spec.length - 1) out.write(","); 
	            	}
	            	out.newLine();
	            }
        		// try closes only the FileWriter, so without this flush the buffered text would be
        		// lost.
        		out.flush();		            
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
    	}
    }	
}
