package no.zenriro.hvrc.lodtool.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/**
 * <code>LODToolXmlLoader</code> loads a specified XML configuration file.
 * <p>
 * The XML file is loaded with a DOM document builder.
 */

public class LODToolXmlLoader {
	
	/** DocumentBuilderFactory */
	private DocumentBuilderFactory documentBuilderFactory;
	
	/** DocumentBuilder */
	private DocumentBuilder documentBuilder;
	
	/** Document */
	private Document document = null;

	/**
	 * Creates an <code>LODToolXmlLoader</code> object.
	 * <p>
	 * Creates a new document builder factory and sets up the required
	 * variables.
	 */

	public LODToolXmlLoader(){
		initiate();
	}
	
	/**
	 * Creates a XML document builder.
	 * <p>
	 * This method must be called to set up the XML loader.
	 */

	private void initiate(){
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Keep external entities out of the parsed configuration files
		try{
			// Turns off loading of external general and parameter entities while parsing. If the
			// parser rejects the first feature, the second is not set, the exception is printed,
			// and the builder is still created.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Built after the features are set, since factory settings apply only to builders
			// created afterwards.
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads a XML document.
	 * <p>
	 * After the document is loaded, it can be used.
	 * This method throws an Exception if the loading of the document fails.
	 * 
	 * @param xmlFileName the filename of the XML configuration file
	 * @throws Exception the document loading could fail
	 * @return Document the XML document
	 */

	public Document getDocument(String xmlFileName) throws Exception{
		// The argument is taken as a URI string. Each call replaces the stored document.
		document = documentBuilder.parse(xmlFileName);
		return document;
	}
	
	/**
	 * Creates a document fragment from the loaded document.
	 * <p>
	 * The fragment is not returned; this method always returns null.
	 * 
	 * @return DocumentFragment always null
	 */

	public DocumentFragment getDocumentFragment(){
		try{
			document.createDocumentFragment();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
}
