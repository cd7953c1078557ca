/*
 * Converts an AnnotationList property to and from XML. writeObject emits an "annotations" element
 * with one "annotation" child per entry. Each child carries the scalar fields as attributes and
 * each user-data pair as a "userData" child. readObject reverses this and hands the rebuilt list
 * to the consumer. Dates are written with the zone-less pattern in dateFormat and read back
 * through the XML Schema dateTime parser of DatatypeFactory, which accepts that pattern.
 */
package no.zenriro.hvrc.vreng.annotation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

import org.xml.sax.SAXException;

/**
 * AnnotationList Property Type
 * 
 */
public class AnnotationListType extends PropertyType {
	
	/**
	 * The pattern keeps whole seconds and no zone, so milliseconds are lost on a write and read
	 * round trip.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 

    public Class getType() {
        return AnnotationList.class;
    }

    public XMLElement writeObject(Object value, XMLOut xmlOut) {
        XMLElement annotationList = XMLElement.create("annotations");
        // A value of any other type yields an empty "annotations" element.
        if (value instanceof AnnotationList) {
        	AnnotationList xmlList = (AnnotationList) value;
            Iterator it = xmlList.iterator();
            while (it.hasNext()) {
            	Annotation a = (Annotation) it.next();
            	XMLElement element = annotationList.createChild("annotation");
                element.addAttribute(new XMLAttribute("title", a.getTitle()));
                element.addAttribute(new XMLAttribute("description", a.getDescription()));
                element.addAttribute(new XMLAttribute("type", a.getType()));
                // Written as "true" or "false" by string concatenation.
                element.addAttribute(new XMLAttribute("flagged", ""+a.isFlagged()));
                element.addAttribute(new XMLAttribute("created", dateFormat.format(a.getCreated())));
                element.addAttribute(new XMLAttribute("creator", a.getCreator()));
                element.addAttribute(new XMLAttribute("lastModified", dateFormat.format(a.getLastModified())));
                element.addAttribute(new XMLAttribute("lastModifier", a.getLastModifier()));
                element.addAttribute(new XMLAttribute("targetId", a.getTargetId()));
            	// Each key-value pair becomes a separate userData child.
            	for (Map.Entry<String, String> en : a.getUserData().entrySet()) {
            		XMLElement userData = element.createChild("userData");
            		userData.addAttribute(new XMLAttribute("key", en.getKey()));
            		userData.addAttribute(new XMLAttribute("value", en.getValue()));
            	}
            }
        }
        return annotationList;
    }

    public void readObject(XMLElement xml, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
    	try {
	        AnnotationList annotationList = new AnnotationList();
	        for (XMLElement element : xml.getChildrenWithName("annotation")) {
	            String t = element.attributeValue("title");
	            String d = element.attributeValue("description");
	            String tp = element.attributeValue("type");
	            String fl = element.attributeValue("flagged");
	            String c = element.attributeValue("created");
	            String ct = element.attributeValue("creator");
	            String lm = element.attributeValue("lastModified");
	            String lt = element.attributeValue("lastModifier");
	            String tid = element.attributeValue("targetId");
	            Annotation a = new Annotation();
	            // The annotation is added before its fields are set; the list holds the same
	            // object, so the later setters still reach it.
	            annotationList.add(a);
	            // Each field is set only when its attribute is present, so a missing attribute
	            // leaves whatever default Annotation gives it.
	            if (t != null)
	            	a.setTitle(t);
	            if (d != null)
	            	a.setDescription(d);
	            if (tp != null)
	            	a.setType(tp);
	            if (fl != null)
	            	a.setFlagged(Boolean.valueOf(fl));
	            if (c != null)
	            	a.setCreated(parseDate(c));
	            if (ct != null)
	            	a.setCreator(ct);
	            if (lm != null)
	            	a.setLastModified(parseDate(lm));
	            if (lt != null)
	            	a.setLastModifier(lt);
	            if (tid != null)
	            	a.setTargetId(tid);
	            // A repeated key keeps the value of the last userData child with that key.
	            HashMap<String, String> map = new HashMap<String, String>();
	    		for (XMLElement ud : element.getChildrenWithName("userData")) {
	    			map.put(ud.attributeValue("key"), ud.attributeValue("value"));
	    		}
	    		a.setUserData(map);
	        }
	        // The consumer gets the list only after every annotation has parsed, so a failure
	        // delivers nothing.
	        consumer.accept(annotationList);
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Any exception, including a bad date, is printed and rethrown as a ParseException at
    		// offset 0 with the original message.
    		throw new ParseException(e.getMessage(), 0);
    	}
    }

    private static Date parseDate(String dstr) throws SAXException {
        try {
            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
            // The lexical form is XML Schema dateTime, so text written by dateFormat parses, as
            // would a value with a zone or fractional seconds.
            return datatypeFactory.newXMLGregorianCalendar(dstr).toGregorianCalendar().getTime();
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

}
