package no.zenriro.hvrc.property;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLReader;

public class PropertyOwnerIO implements XMLReader {

	public static final String PROPERTY_ELEM = "property";
	public static final String NAME_ATTR = "name";
	public static final String ID_ATTR = "id";
	public static final String TYPE_ATTR = "type";

	private TypeResolver typeResolver = TypeResolver.defaultTypeResolver;

	public static XMLElement getOwnerAsElement(String name, PropertyOwner ownerProperty, XMLOut xmlOut) {
		// An owner with no id in xmlOut is written with an empty id attribute.
		String id = (xmlOut.getId(ownerProperty) == null) ? "" : "" + xmlOut.getId(ownerProperty);
		XMLElement elem = XMLElement.create(name, "");
		elem.addAttribute(new XMLAttribute(ID_ATTR, id));
		// A non-null originalClassName property overrides the runtime class as the written type.
		// The reader then recreates that type instead of the runtime class.
		Property prop = ownerProperty.getProperty("originalClassName");
		if (prop != null && prop.get() != null) {
			elem.addAttribute(new XMLAttribute(TYPE_ATTR, (String) prop.get()));
		} else {
			elem.addAttribute(new XMLAttribute(TYPE_ATTR, ownerProperty.getClass().getName()));
		}
		for (Property property : ownerProperty) {
			if (property.serialize) {
				try {
					// A property that fails to serialize is logged and left out; the rest of the
					// owner is still written.
					XMLElement eProp = property.getAsElement(xmlOut);
					// Renamed so that getNamedPropElems finds it when reading.
					eProp.name = PROPERTY_ELEM;
					elem.children.add(eProp);
				} catch (Exception e) {
					System.err.println("Error: PropertyOwnerIO failed to serialise " + property + " on " + ownerProperty);
					e.printStackTrace();
				}
			}
		}
		return elem;
	}

	@Override
	public Object readObject(XMLElement elem, XMLIn xmlIn) throws ParseException {
		// One-element array so the lambda can hand back the value passed to the setter.
		Object[] o = new Object[1];
		readObject(elem, xmlIn, obj -> {
			o[0] = obj;
		});
		return o[0];
	}

	@Override
	public void readObject(XMLElement elem, XMLIn xmlIn, XMLIn.ParsedObjectConsumer setter) throws ParseException {
		try {
			if (elem == null) {
				setter.accept(null);
				return;
			}
			// Resolves aliases before instantiation. Unknown types go to the registered
			// UnknownTypeFactory, if any.
			String typeStr = typeResolver.getClassName(elem.attributeValue(TYPE_ATTR));
			PropertyOwner ownerProperty = PropertyOwnerFactory.create(typeStr);
			if (ownerProperty == null) {
				ownerProperty = PropertyOwnerFactory.createUnknown(typeStr, elem);
			}
			if (ownerProperty == null) {
				setter.accept(null);
				return;
			}
			// The owner is registered before its properties are read, so property elements that
			// refer back to this id can resolve.
			xmlIn.addReference(elem.attributeValue(ID_ATTR), ownerProperty);
			// the last element with a given name is used
			Map<String, XMLElement> namedPropElems = getNamedPropElems(elem);
			for (Property property : ownerProperty) {
				XMLElement propElem = namedPropElems.get(property.getName());
				if (propElem != null) {
					String idAttr = propElem.attributeValue(ID_ATTR);
					if (idAttr != null) {
						xmlIn.addReference(idAttr, property);
					}
					property.getPropertyType().readObject(propElem, xmlIn, obj -> property.set(obj));
				}
			}
			
			// If the ownerProperty is a DefaultPropertyOwner, then try to
			// set as many properties as we can from the XML
			if (ownerProperty instanceof DefaultPropertyOwner) {
				// Only names the owner has no property for are added. They are hidden from the
				// editor, and a failure on one entry is ignored so the others still load.
				for (Map.Entry<String, XMLElement> v : namedPropElems.entrySet()) {
					String key = v.getKey();
					if (ownerProperty.getProperty(key) == null) {
						XMLElement valElem = v.getValue();
						try {
							Class inferredType = inferTypeFromXML(valElem);
							Object defaultValue = getDefaultValueForType(inferredType);
							Property uip = ((DefaultPropertyOwner) ownerProperty).addObjectProperty(key, inferredType, defaultValue);
							uip.showInEditor = false;
							String idAttr = valElem.attributeValue(ID_ATTR);
							if (idAttr != null) {
								xmlIn.addReference(idAttr, uip);
							}
							uip.getPropertyType().readObject(valElem, xmlIn, o -> uip.set(o));
						} catch (Exception ignored) {							
						}
					}
				}
				
			}
			setter.accept(ownerProperty);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		setter.accept(null);
		return;
	}

	private Map<String, XMLElement> getNamedPropElems(XMLElement ownerElem) {
		Map<String, XMLElement> nmpe = new HashMap<>();
		for (XMLElement propElem : ownerElem.getChildrenWithName(PROPERTY_ELEM)) {
			// A later element with the same name replaces an earlier one.
			nmpe.put(propElem.attributeValue(NAME_ATTR), propElem);
		}
		return nmpe;
	}

	/**
	 * Attempt to infer the property type from the XML content
	 * @param propElem The XMLElement representing a property
	 * @return Inferred class type (String, Long, Double, Boolean)
	 */
	private Class<?> inferTypeFromXML(XMLElement propElem) {
		// Look for primitive values in the property element
		for (XMLElement child : propElem.children) {
			// Only the first "primitive" child is examined. Examples: "TRUE" gives Boolean, "42"
			// gives Long, "1.5" or "1e3" gives Double, and "abc" or empty text gives String.
			if ("primitive".equals(child.name)) {
				String value = child.text;
				if (value != null && !value.isEmpty()) {
					// Try to infer type from the value
					if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
						return Boolean.class;
					}
					try {
						// A value with '.', 'E' or 'e' that fails parseDouble is not retried as
						// Long; it falls through to String.
						if (value.contains(".") || value.contains("E") || value.contains("e")) {
							Double.parseDouble(value);
							return Double.class;
						}
						Long.parseLong(value);
						return Long.class;
					} catch (NumberFormatException ignored) {
						// Not a number
					}
				}
				return String.class; // Default to String if we can't infer more
			}
		}
		return String.class; // Default to String type
	}

	/**
	 * Get a default value for the given type
	 * @param type The class type
	 * @return Default value for that type
	 */
	private Object getDefaultValueForType(Class<?> type) {
		if (type == Double.class || type == Float.class) {
			return 0.0;
		} else if (type == Long.class || type == Integer.class) {
			return (type == Long.class) ? (Object) 0L : (Object) 0;
		} else if (type == Boolean.class) {
			return false;
		}
		// For unknown types, return an empty string
		return "";
	}

}
