/*
 * Converts lists of Annotation objects to and from a flat XML form: one annotation element per
 * annotation, with its fields as attributes and each user data entry as a nested userData element.
 * toXML writes only the fields that differ from a freshly constructed Annotation. The SAX handler
 * starts every parsed annotation from those same defaults, so an omitted attribute reads back as
 * the default. Dates are written through a fixed pattern and read back through the XML date
 * parser. All parsing runs inside the Handler constructor.
 */
package no.zenriro.hvrc.utils.annotation.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationType;
import no.zenriro.hvrc.utils.text.HtmlEntity;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Utility class for creating and reading Annotations from XML files.
 */
public class AnnotationIO {

  /**
   * Reference for default field values; a field equal to its value here is left out of the XML.
   */
  private static final Annotation defaultAnnotation = new Annotation();

  /**
   * Second precision with no zone, so milliseconds are lost on a round trip, and both writing and
   * reading use the JVM default time zone.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss");

  private AnnotationIO() {
  }

  /**
   * Parses the whole stream and returns every annotation in document order. Any failure, including
   * invalid XML or a malformed date, is printed and gives null rather than a partial list.
   */
  public static ArrayList<Annotation> fromXML(InputStream stream) {
    try {
      return new Handler(stream).annotations;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String toXML(List<Annotation> annotations) {
    StringWriter strw = new StringWriter();
    PrintWriter pw = new PrintWriter(strw);
    pw.println("<annotations>");

    // Text attributes are passed through HtmlEntity.escapeString before being placed inside the
    // quotes, while the type and the boolean are printed as they are.
    for (Annotation a : annotations) {
      pw.print("  <annotation");

      if (!a.getTitle().equals(defaultAnnotation.getTitle())) {
        pw.print(" title=\"" + HtmlEntity.escapeString(a.getTitle()) + "\"");
      }

      if (!a.getDescription().equals(defaultAnnotation.getDescription())) {
        pw.print(" description=\""
            + HtmlEntity.escapeString(a.getDescription()) + "\"");
      }

      if (a.getType() != defaultAnnotation.getType()) {
        pw.print(" type=\"" + a.getType() + "\"");
      }

      if (a.isFlagged() != defaultAnnotation.isFlagged()) {
        pw.print(" flagged=\"" + a.isFlagged() + "\"");
      }

      if (!a.getCreated().equals(defaultAnnotation.getCreated())) {
        pw.print(" created=\"" + dateFormat.format(a.getCreated()) + "\"");
      }

      if (!a.getCreator().equals(defaultAnnotation.getCreator())) {
        pw.print(" creator=\"" + HtmlEntity.escapeString(a.getCreator()) + "\"");
      }

      if (!a.getLastModified().equals(defaultAnnotation.getLastModified())) {
        pw.print(" lastModified=\"" + dateFormat.format(a.getLastModified())
            + "\"");
      }

      if (!a.getLastModifier().equals(defaultAnnotation.getLastModifier())) {
        pw.print(" lastModifier=\"" + HtmlEntity.escapeString(a.getLastModifier()) + "\"");
      }

      if (!a.getTargetId().equals(defaultAnnotation.getTargetId())) {
        pw.print(" targetId=\"" + HtmlEntity.escapeString(a.getTargetId()) + "\"");
      }

      Map<String, String> userData = a.getUserData();

      // An annotation with user data gets an open tag, one self-closing userData child per entry
      // and a closing tag. For example, two entries give the annotation line, two userData lines
      // and a closing line. With an empty map it ends as a single self-closing element.
      if (userData.size() > 0) {
        pw.println(">");

        for (String userKey : userData.keySet()) {
          String userValue = userData.get(userKey);
          pw.print("    <userData");
          pw.print(" key=\"" + HtmlEntity.escapeString(userKey) + "\"");
          pw.print(" value=\"" + HtmlEntity.escapeString(userValue) + "\"");
          pw.println("/>");
        }

        pw.println("  </annotation>");

      } else {
        pw.println("/>");
      }
    }

    pw.println("</annotations>");
    return strw.toString();
  }

  /**
   * Reads the lexical xsd:dateTime form written by toXML. Any failure is wrapped in a
   * SAXException, so it stops the parse and surfaces in fromXML.
   */
  private static Date parseDate(String date) throws SAXException {
    try {
      return DatatypeFactory.newInstance().newXMLGregorianCalendar(date)
          .toGregorianCalendar().getTime();
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  /**
   * Round-trip demo: writes one annotation with characters that need escaping and with user data,
   * reads the XML back and writes it again, so the two printouts can be compared.
   */
  public static void main(String[] args) throws Exception {

    HashMap<String, String> user = new HashMap<String, String>();
    user.put("key", "value");
    user.put("hello", "world");

    List<Annotation> toWrite = new ArrayList<Annotation>();
    Annotation a0 = new Annotation();
    a0.setType(AnnotationType.ATTENTION.name());
    a0.setTitle("Title!#!");
    a0.setDescription("<thisis a %& little test>");
    a0.setLastModified(new Date());
    a0.setLastModifier("I'm a| mod?F&amp; er");
    a0.setTargetId("this i/())s a target id");
    a0.setCreated(new Date());
    a0.setCreator("hello there !#");
    a0.setUserData(user);
    toWrite.add(a0);

    String xml = toXML(toWrite);
    System.out.println(xml);
    String xml2 = toXML(fromXML(new ByteArrayInputStream(xml.getBytes())));
    System.out.println(xml2);
  }

  /**
   * SAX callback that builds the annotation list while parsing. curAnnotation is the annotation
   * being filled, and curUserData collects its userData children until the closing tag.
   */
  static class Handler extends DefaultHandler {

    String characters = "";
    Annotation curAnnotation = new Annotation();
    HashMap<String, String> curUserData = new HashMap<String, String>();
    ArrayList<Annotation> annotations = new ArrayList<Annotation>();

    /**
     * Parsing happens here, with validation off, so the annotations list is complete when
     * construction returns.
     */
    Handler(InputStream in) throws Exception {
      SAXParserFactory saxf = SAXParserFactory.newInstance();
      saxf.setValidating(false);
      // do not resolve external entities or DTDs
      saxf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser sax = saxf.newSAXParser();
      sax.parse(in, this);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes attr) throws SAXException {
      if (qName.equals("annotation")) {
        String title = attr.getValue("title");
        String description = attr.getValue("description");
        String type = attr.getValue("type");
        String flagged = attr.getValue("flagged");
        String created = attr.getValue("created");
        String creator = attr.getValue("creator");
        String lastModified = attr.getValue("lastModified");
        String lastModifier = attr.getValue("lastModifier");
        String targetId = attr.getValue("targetId");

        // User data from the previous annotation is cleared so its entries do not carry over. The
        // new annotation is added to the list before its attributes are applied.
        curUserData.clear();
        curAnnotation = new Annotation();
        annotations.add(curAnnotation);

        if (title != null) {
          curAnnotation.setTitle(title);
        }

        if (description != null) {
          curAnnotation.setDescription(description);
        }

        if (type != null) {
          curAnnotation.setType(type);
        }

        if (flagged != null) {
          // Boolean.valueOf gives true only for "true" in any letter case; any other value becomes
          // false.
          curAnnotation.setFlagged(Boolean.valueOf(flagged));
        }

        if (created != null) {
          curAnnotation.setCreated(parseDate(created));
        }

        if (creator != null) {
          curAnnotation.setCreator(creator);
        }

        if (lastModified != null) {
          curAnnotation.setLastModified(parseDate(lastModified));
        }

        if (lastModifier != null) {
          curAnnotation.setLastModifier(lastModifier);
        }

        if (targetId != null) {
          curAnnotation.setTargetId(targetId);
        }

      } else if (qName.equals("userData")) {
        String key = attr.getValue("key");
        String value = attr.getValue("value");
        // A missing key or value attribute is stored as null, and a repeated key keeps the last
        // value. Entries belong to whichever annotation element was opened last.
        curUserData.put(key, value);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
      if (qName.equals("annotation")) {
        // The collected user data is attached only when the annotation element closes, after all
        // its userData children have been seen.
        curAnnotation.setUserData(curUserData);
      }
    }

  }
}
