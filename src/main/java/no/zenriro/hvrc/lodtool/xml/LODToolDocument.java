package no.zenriro.hvrc.lodtool.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>LODToolDocument</code> holds a DOM document. The DOM document is read from
 * a specified XML configuration file.
 */

public class LODToolDocument {
	
	/** The DOM document */
	Document document;
	
	/** The LODTool XML loader */
	LODToolXmlLoader loader;
	
	/** The reduced model filename */
	String reducedModelFileName;
	
	/** The original model filename */
	String origModelFileName;
	
	/** The XML configuration filename */
	String xmlFileName;

	/**
	 * Creates a <code>LODToolDocument</code> object.
	 */

	public LODToolDocument() {
	}
	
	/**
	 * Creates a <code>LODToolDocument</code> object.
	 * <p>
	 * This constructor initiates the variable <code>xmlFileName</code>.
	 * This variable will hold a specific XML configuration file that
	 * shall be used in this document.
	 * 
	 * @param xmlFileName the XML configuration filename
	 */

	public LODToolDocument(String xmlFileName) {
		// Only the XML filename is set; document stays null until getProjectList loads it or an
		// add method builds a new one.
		this.xmlFileName = xmlFileName;
	}
	
	/**
	 * Creates a <code>LODToolDocument</code> object.
	 * <p>
	 * This constructor initiates the variable <code>xmlFileName</code> and
	 * <code>origModelFileName</code>. The latter variable holds the name of
	 * the original model file.
	 * 
	 * @param xmlFileName	the XML configuration filename
	 * @param origModelFileName	the original model filename
	 */

	public LODToolDocument(String xmlFileName, String origModelFileName){
		this.xmlFileName = xmlFileName;
		this.origModelFileName = origModelFileName;
	}
	
	/**
	 * Creates a <code>LODToolDocument</code> object.
	 * <p>
	 * This constructor initiates the variable <code>xmlFileName</code>,
	 * <code>origModelFileName</code> and <code>reducedModelFileName</code>.
	 * The constructor variable <code>reducedModelFileName</code> holds a
	 * reference to the reduced model file name, and
	 * <code>origModelFileName</code> holds a reference to the original model
	 * file name.
	 *
	 * @param origModelFileName	the original model filename
	 * @param reducedModelFileName the reduced model filename
	 * @param	xmlFileName	the XML configuration filename
	 */

	public LODToolDocument(String origModelFileName, String reducedModelFileName, String xmlFileName){
		// The XML filename comes last here but first in the two-argument constructor.
		this.xmlFileName = xmlFileName;
		this.origModelFileName = origModelFileName;
		this.reducedModelFileName = reducedModelFileName;
	}
	
	/**
	 * Loads an XML file into the document variable.
	 * <p>
	 * The XML file is specified by a <code>String</code> that holds the
	 * XML filename.
	 *
	 * @param xmlFileName	the filename of the XML configuration file
	 * @throws Exception	the XML DOM file loading could fail
	 */

	private void loadDocument(String xmlFileName) throws Exception {
		// A fresh loader is made on every load, and document is replaced, so anything added to the
		// previous document is dropped.
		loader = new LODToolXmlLoader();
		document = loader.getDocument(xmlFileName);
	}
	
	/**
	 * Makes a new XML document.
	 * <p>
	 * The new document has a <code>project</code> root element holding an
	 * <code>origfile</code> element with the original model filename.
	 */

	public void makeNewXmlConfigFile(){
		// Replaces any current document with one holding only a project root and an origfile
		// element. origModelFileName is set only by the two- and three-argument constructors.
		Object obj = null;
		DocumentBuilder docBuilder = null;
		DocumentType docType = null;
		
		// Create a new XML document
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try{
			docBuilder = docBuilderFactory.newDocumentBuilder();
		}catch(Exception e){
			e.printStackTrace();
		}
		DOMImplementation impl = docBuilder.getDOMImplementation();
		try{
			docType = impl.createDocumentType("project", "test", "test");
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Hallo");
		}
		
		// The root is named project; the add methods find it again by that name with item(0).
		document = impl.createDocument(null, "project", docType);
		Element rootElement = (Element) document.getElementsByTagName("project").item(0);
		
		// Add an original file element with a name element
		Element origModelElement = document.createElement("origfile");
		origModelElement.setAttribute("name", origModelFileName);
		rootElement.appendChild(origModelElement);
	}
	
	/**
	 * Adds an attribute list to the DOM document.
	 * <p>
	 * The attribute list is added as a file element and shall hold the
	 * configuration for this file element. The file element also holds the
	 * file names, distance and include values of the project element.
	 *
	 * @param attributeList	the attribute list
	 * @param projectElement the project element
	 */

	public void addAttributeList(LODToolAttributeList attributeList, LODToolProjectElement projectElement){
		// Building a new document first ensures the project root exists for the lookup below.
		if(document == null){
			makeNewXmlConfigFile();
		}
		Element fileElement = document.createElement("file");
		Element optionElement = null;
		Element paramElement[] = new Element[attributeList.size()];
		Node rootElement = document.getElementsByTagName("project").item(0);
		
		// file[0] is the file name and file[1] the original file name. The origfile attribute is
		// written only when file[1] is not blank, and getProjectList reads a missing one back as
		// "".
		String file[] = projectElement.getFile(); 
		
		fileElement.setAttribute("name", file[0]);
		if(!file[1].trim().equals(""))
			fileElement.setAttribute("origfile", file[1]);
		
		// String.valueOf writes 12.5f as "12.5", which Float.parseFloat reads back in
		// getProjectList.
		fileElement.setAttribute("distance",
				String.valueOf(projectElement.getDistance()));
		
		fileElement.setAttribute("include",
				String.valueOf(projectElement.getInclude()));
		
		rootElement.appendChild(fileElement);

		// Order matters. An entry whose value is "" starts an option element, and each following
		// valued entry becomes a param of the latest option. [a="", b="1", c="", d="2"] gives
		// option a holding param b and option c holding param d, the same flat shape
		// getProjectList produces.
		for(int i = 0; i < attributeList.size(); i++){
			if("".equals(attributeList.getAttributeInList(i).getValue())){
				optionElement = document.createElement("option");
				optionElement.setAttribute("name",
						attributeList.getAttributeInList(i).getName());
				fileElement.appendChild(optionElement);
			}else{
				paramElement[i] = document.createElement("param");
				paramElement[i].setAttribute("name",
						attributeList.getAttributeInList(i).getName());
				paramElement[i].setAttribute("value",
						attributeList.getAttributeInList(i).getValue());
				optionElement.appendChild(paramElement[i]);
			}
		}
	}
	
	/**
	 * Adds configurations for a boundary box node.
	 * <p>
	 * This method adds the bounding box's width, height and length together
	 * with its distance and include values.
	 *
	 * @param boundaryBox the LODToolBoundingBox
	 */

	public void addBoundaryBox(LODToolBoundingBox boundaryBox){
		if(document == null){
			makeNewXmlConfigFile();
		}
		// Each call appends another boundingbox element, and getBoundingBox reads only the first.
		Node rootElement = document.getElementsByTagName("project").item(0);
		Element boundaryBoxElement = document.createElement("boundingbox");
		boundaryBoxElement.setAttribute("width",
				String.valueOf(boundaryBox.getWidth()));
		boundaryBoxElement.setAttribute("height",
				String.valueOf(boundaryBox.getHeight()));
		boundaryBoxElement.setAttribute("length",
				String.valueOf(boundaryBox.getLength()));
		boundaryBoxElement.setAttribute("distance",
				String.valueOf(boundaryBox.getDistance()));
		boundaryBoxElement.setAttribute("include",
				String.valueOf(boundaryBox.getInclude()));
		rootElement.appendChild(boundaryBoxElement);
	}
	
	/**
	 * Adds configurations for an empty node.
	 *
	 * @param emptyNode the LODToolEmptyNode
	 */

	public void addEmptyNode(LODToolEmptyNode emptyNode){
		if(document == null){
			makeNewXmlConfigFile();
		}
		// Each call appends another empty element, and getEmptyNode reads only the first.
		Node rootElement = document.getElementsByTagName("project").item(0);
		Element emptyElement = document.createElement("empty");
		emptyElement.setAttribute("distance", String.valueOf(emptyNode.getDistance()));
		emptyElement.setAttribute("include",
				String.valueOf(emptyNode.getInclude()));
		rootElement.appendChild(emptyElement);
	}
	
	/**
	 * Gets a list of the project elements in the XML DOM document.
	 *
	 * @return LODToolProjectList the project list
	 */

	public LODToolProjectList getProjectList(){
		// Reloads xmlFileName on every call and replaces document, including nodes added since.
		// Returns null when loading fails for any reason, not only a missing file.
		LODToolProjectList projectList = new LODToolProjectList();
		LODToolAttributeList attributeList;
		
		// Load the DOM docment that contains the project elements
		try{
			System.out.println("Trying to load document...");
			loadDocument(xmlFileName);
			System.out.println("Document loaded!");
		}catch(Exception e){
			System.out.println("The file " + xmlFileName + " does not exsist");
			return null;
		}
		
		// Extract the original filename
		Node node = document.getElementsByTagName("origfile").item(0);
		NamedNodeMap nodeMap = node.getAttributes();
		node = nodeMap.getNamedItem("name");
		projectList.addOrigFile(node.getNodeValue());
		
		// Extract the file elements of the DOM document
		NodeList list = document.getElementsByTagName("file");
		for(int i = 0; i < list.getLength(); i++){
			String fileName[] = new String[2];
			float distance = 0.0f;
			attributeList = new LODToolAttributeList();
			
			// Get the file elements of the project element
			NamedNodeMap fileNameElemNodeMap = list.item(i).getAttributes();
			Node fileNameElemNode = fileNameElemNodeMap.getNamedItem("name");
			fileName[0] = fileNameElemNode.getNodeValue();
			fileNameElemNode = fileNameElemNodeMap.getNamedItem("origfile");
			// A missing origfile attribute becomes "", matching what addAttributeList leaves out.
			fileName[1] = fileNameElemNode == null ? "" : fileNameElemNode.getNodeValue();
			
			distance = Float.parseFloat(fileNameElemNodeMap.getNamedItem("distance").getNodeValue());
			// new Boolean(String) is true only for "true" in any case; any other text gives false.
			boolean include = new Boolean(fileNameElemNodeMap.getNamedItem("include").getNodeValue()).booleanValue();
			
			// Extract the child elements of the file element
			NodeList optionElemList = list.item(i).getChildNodes();
			// Options and their params are flattened in document order. Option names get the value
			// "", params keep their value, matching the input of addAttributeList.
			for(int j = 0; j < optionElemList.getLength(); j++){
				Node optionElemNode = optionElemList.item(j);
				attributeList.addAttribute(new LODToolAttribute(optionElemNode.getAttributes().getNamedItem("name").getNodeValue(), ""));
				
				// Extract the child elements of the options element
				if(optionElemNode.hasChildNodes()){
					NodeList paramNodeList = optionElemNode.getChildNodes();
					for(int k = 0; k < paramNodeList.getLength(); k++){
						NamedNodeMap paramNodeMap = paramNodeList.item(k).getAttributes();
						Node paramNodeName = paramNodeMap.getNamedItem("name");
						Node paramNodeValue = paramNodeMap.getNamedItem("value");
						attributeList.addAttribute(new LODToolAttribute(paramNodeName.getNodeValue(),paramNodeValue.getNodeValue()));
					}
				}
			}
			projectList.addProjectElement(new LODToolProjectElement(attributeList, fileName, distance, include));
		}
		return projectList;
	}
	
	/**
	 * Gets the boundary box node from the XML DOM document.
	 *
	 * @return LODToolBoundingBox the boundary box
	 */

	public LODToolBoundingBox getBoundingBox(){
		NodeList list;
		Node node;
	
		// With no document, the call throws NullPointerException, which is caught, and null is
		// returned.
		try{
			list = document.getElementsByTagName("boundingbox");
		}catch(Exception e){
			return null;
		}
		
		node = list.item(0);
		if(node == null){
			return null;
		}
		NamedNodeMap nodeMap = node.getAttributes();
		// Attribute order is width, height, length, distance, include, as addBoundaryBox writes
		// them.
		LODToolBoundingBox boundaryBox = new LODToolBoundingBox(
				Float.parseFloat(nodeMap.getNamedItem("width").getNodeValue()),
				Float.parseFloat(nodeMap.getNamedItem("height").getNodeValue()),
				Float.parseFloat(nodeMap.getNamedItem("length").getNodeValue()),
				Float.parseFloat(nodeMap.getNamedItem("distance").getNodeValue()),
				new Boolean(nodeMap.getNamedItem("include").getNodeValue()).booleanValue());
		return boundaryBox;
	}
	
	/**
	 * Gets the empty node from the XML DOM document.
	 *
	 * @return LODToolEmptyNode the empty node
	 */

	public LODToolEmptyNode getEmptyNode(){
		NodeList list;
		Node node;
	
		// With no document, the call throws NullPointerException, which is caught, and null is
		// returned.
		try{
			list = document.getElementsByTagName("empty");
		}catch(Exception e){
			return null;
		}
		
		node = list.item(0);
		if(node == null){
			return null;
		}
		NamedNodeMap nodeMap = node.getAttributes();
		LODToolEmptyNode emptyNode = new LODToolEmptyNode(Float.parseFloat(nodeMap.
				getNamedItem("distance").getNodeValue()),
				new Boolean(nodeMap.getNamedItem("include").
						getNodeValue()).booleanValue());
		return emptyNode;
	}
	
	/**
	 * Gets the values of the XML batch configuration file.
	 * <p>
	 * The values are read from the first file element of <code>batch.xml</code>.
	 * 
	 * @return LODToolAttributeList the attribute list
	 */

	public LODToolAttributeList getBatchConfigFileValues(){
		// Replaces document with the contents of batch.xml, so later add and get calls work on
		// that document.
		LODToolAttributeList attributeList = new LODToolAttributeList();
		
		// Load the DOM docment that contains the project elements
		try{
			System.out.println("Trying to load document...");
			loadDocument("batch.xml");
			System.out.println("Document loaded!");
		}catch(Exception e){
			System.out.println("No file " + "batch.xml...");
			return null;
		}
		// Extract the file elements of the DOM document
		NodeList list = document.getElementsByTagName("file");
		// Only the first file element is read, and only its children; its own attributes are
		// ignored.
		Node projectElement = list.item(0);
			// Extract the child elements of the file element
			NodeList optionElemList = projectElement.getChildNodes();
			for(int j = 0; j < optionElemList.getLength(); j++){
				Node optionElemNode = optionElemList.item(j);
				attributeList.addAttribute(new LODToolAttribute(optionElemNode.getAttributes().getNamedItem("name").getNodeValue(), ""));
				
				// Extract the child elements of the options element
				if(optionElemNode.hasChildNodes()){
					NodeList paramNodeList = optionElemNode.getChildNodes();
					for(int k = 0; k < paramNodeList.getLength(); k++){
						NamedNodeMap paramNodeMap = paramNodeList.item(k).getAttributes();
						Node paramNodeName = paramNodeMap.getNamedItem("name");
						Node paramNodeValue = paramNodeMap.getNamedItem("value");
						attributeList.addAttribute(new LODToolAttribute(paramNodeName.getNodeValue(),paramNodeValue.getNodeValue()));
					}
				}
			}
		return attributeList;
	}
	
	/**
	 * Gets the XML DOM document.
	 *
	 * @return Document the DOM document
	 */

	public Document getDocument(){
		return document;
	}
}
