package no.zenriro.hvrc.vreng.core;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.io.WorldReader;
import no.zenriro.hvrc.vreng.io.WorldWriter;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * A SimulationComponent in a Transferable format for cut, copy and paste.
 * Internally an XML element is kept.
 *
 */
public class TransferableComponent implements Transferable, ClipboardOwner
{
	/**
	 * Any flavor whose representation class is this class is accepted, not only this instance.
	 */
	public static final DataFlavor FLAVOR = new DataFlavor(TransferableComponent.class, TransferableComponent.class.getSimpleName());

	public final XMLElement element;
	
	public TransferableComponent(SimulationComponent component)
	{
		// Ids built from the component's world let references to other objects be written into the
		// element.
		Map objIdMap = Out.createObjIdMap(component.getWorld());
		element = WorldWriter.createElementFromSimulationComponent(component, new XMLOut(OutTarget.CLONE, objIdMap));
	}

	public TransferableComponent(XMLElement element)
	{
		this.element = element;
	}	

	public DataFlavor[] getTransferDataFlavors() 
	{
		// The string flavor gives the XML text of the element.
		return new DataFlavor[] {FLAVOR, DataFlavor.stringFlavor};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		boolean supported = (flavor.getRepresentationClass() == this.getClass()) || (flavor.equals(DataFlavor.stringFlavor));
		return supported;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if(flavor.getRepresentationClass() == this.getClass())
		{
			// Returns this object itself, so the receiver shares the same element.
			return this;
		}
		else if(flavor.equals(DataFlavor.stringFlavor))
		{
			return element.toString();
		}
		else throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Nothing to release when the clipboard passes to another owner.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) 
	{
	}

	public String toString()
	{
		return element.toString();
	}

	public SimulationComponent createComponent(World world) throws ParseException
	{
		return createComponent(world, element);  
	}

	public static SimulationComponent createComponent(World world, XMLElement element) throws ParseException
	{
		// Ids are resolved against the target world. Post-processing runs after the whole
		// component has been parsed.
		XMLIn xmlIn = new XMLIn(In.createIdObjMap(world));
		SimulationComponent result = WorldReader.parseComponent(element, xmlIn);
		xmlIn.doPostProcess();

		return result;
	}

	/**
	 * Paste components to the selected SimulationObjects.
	 * A pasted Transform has its values applied to the existing transform of each object.
	 * @param editor used to retrieve selection and to issue edit actions
	 */
	public void paste(Editor editor)
	{
		try 
		{
			Selection selection = editor.getSelection();
			Edits edits = new Edits(VREngineI18N.get("Paste"));

			for(Object o : selection)
			{
				if (!(o instanceof SimulationObject)) {
					continue;
				}
				// Parsed again for each selected object, so every object gets its own instance.
				SimulationComponent component = createComponent(editor.getWorld());
				
				if (component instanceof Transform) {
					// A Transform is not added as a second component. Its values are applied to
					// the object's existing transform. Selected items that are not
					// SimulationObjects are skipped.
					addPasteEdits(editor, ((SimulationObject)o).getTransform(), element, edits);
				}
				else {
					edits.addEdit(new AddComponentEdit((SimulationObject)o, component, editor.getSelection()));
					//no properties are pasted, just added to object.
				}
			}
			
			// All changes go into one edit, so the whole paste is undone as one step. An empty
			// selection issues no edit.
			if (edits.size() > 0) {
				editor.doEdit(edits);
			}
		} 
		catch (ParseException e) {
			// A parse error is printed and nothing is pasted, because doEdit is never reached.
			e.printStackTrace();
		}
	}
	
	/**
	 * Paste on a text property (like a message property). 
	 * Any pasted SimulationComponent must be on the top level (first child of XML element).
	 * 
	 * @param editor used to retrieve selection and to issue edit actions
	 * @param xml textual representation of XML
	 * @throws Exception if the text cannot be parsed. Caller must handle this.
	 */
	public static void pasteText(Editor editor, String xml) throws Exception
	{
		// use last selected object for paste
		Object obj = editor.getSelection().getLast();
		
		// the component is the first child of the parsed XML
		XMLElement element = new XMLElement(xml).child(0);
		
		// Only the last selected item is used. If it is not a SimulationObject, nothing happens,
		// although the XML has already been parsed.
		if (obj instanceof SimulationObject) {
			SimulationObject selected = (SimulationObject)obj;
			SimulationComponent component = createComponent(editor.getWorld(), element);

			if (component instanceof Transform) {
				pasteValuesTo(editor, selected.getTransform(), element);
			}
			else {
				editor.doEdit(new AddComponentEdit(selected, component, editor.getSelection()));
				//no properties are pasted, just added to object.
			}
		}
	}
	
	/**
	 * Paste values to an existing component. 
	 * Used when for example pasting a Transform onto a Transform property.
	 * @param editor for undoing
	 * @param component component to apply properties to
	 */
	public void pasteValuesTo(Editor editor, SimulationComponent component)
	{
		pasteValuesTo(editor, component, element);
	}
	
	/**
	 * Paste values to an existing component. 
	 * Used when for example pasting a Transform onto a Transform property.
	 * @param editor for undoing
	 * @param component component to apply properties to
	 * @param element XML data
	 */
	public static void pasteValuesTo(Editor editor, SimulationComponent component, XMLElement element)
	{
		// A parse error is printed and the component is left unchanged.
		try {
			Edits edits = new Edits(VREngineI18N.get("Paste"));
			addPasteEdits(editor, component, element, edits);
			
			if (edits.size() > 0) {
				editor.doEdit(edits);
			}
		} 
		catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Private utility method. Takes a SimulationComponent and extracts values to use in edits for pasting. 
	 * SimulationComponent may be from clipboard or textual property paste.
	 * @param editor used to get the World 
	 * @param component SimulationComponent to apply values to
	 * @param element XMLElement to paste values from
	 * @param edits Edits object to add edits that will be done to the component
	 * @throws ParseException in createComponent(*)
	 */
	private static void addPasteEdits(Editor editor, SimulationComponent component,
			XMLElement element, Edits edits) throws ParseException 
	{
		// Parse pasted component
		SimulationComponent pasted = createComponent(editor.getWorld(), element);
		
		// Only properties that the target also has, with the same type, are set. Others are
		// ignored. Name is never changed.
		for (Property<?> property : pasted) {
			Property<?> existingProperty = component.getProperty(property.getName());
			
			if ("Name".equalsIgnoreCase(property.getName())) {
				continue;	// never change name
			}
		
			if (existingProperty != null && existingProperty.getType().equals(property.getType())) {
				// Keeps the current value so that undo can restore it.
				edits.addEdit(new SetPropertyEdit(existingProperty, existingProperty.get(), property.get()));
			}
		}
		
	}
}
