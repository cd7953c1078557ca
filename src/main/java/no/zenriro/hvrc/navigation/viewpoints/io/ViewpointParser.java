/*
 * Reads a viewpoint XML stream with SAX during construction and turns each VIEWPOINT element into
 * a ViewpointData. Each one holds a TransformGroup built from the element's orientation and
 * position attributes. Elements with an annotation attribute become AnnotatedViewpointData, which
 * carries that text and the parsed id. getViewpointData then returns what was collected.
 */
package no.zenriro.hvrc.navigation.viewpoints.io;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenriro.hvrc.navigation.ViewpointData;
import no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ViewpointParser extends DefaultHandler {
	private Vector viewpoints = new Vector();

	public ViewpointParser(InputStream is) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// do not resolve external entities from viewpoint files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			// Parsing happens entirely in the constructor; any error, including a bad number or a
			// missing attribute, is printed and ends the parse, leaving the viewpoints gathered up
			// to that point.
			saxParser.parse(is, this);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns null, not an empty array, when no VIEWPOINT element was read.
	 */
	public ViewpointData[] getViewpointData() {
		ViewpointData[] data = null;
		if (viewpoints.size() > 0) {
			data = new ViewpointData[viewpoints.size()];
			for (int i = 0; i < viewpoints.size(); i++) {
				Object obj = viewpoints.get(i);
				data[i] = (ViewpointData) obj;
			}
		}
		return data;
	}

	public void startElement(String namespace, String localName, String qName,
					Attributes atts) throws SAXException {
		// Other elements, such as the root, are ignored; id is parsed for every VIEWPOINT, so a
		// missing or non-numeric id throws even when there is no annotation.
		if (qName.equals("VIEWPOINT")) {
			AxisAngle4d oriA4d = axisAngleValue(atts.getValue("orientation"));
			Point3f posP3f = point3fValue(atts.getValue("position"));
			String desc = atts.getValue("description");
			int id = Integer.parseInt(atts.getValue("id"));
			Transform3D t3d = new Transform3D();
			// Rotation first, then translation: setTranslation replaces only the translation part,
			// so the rotation set before it is kept.
			t3d.setRotation(oriA4d);
			t3d.setTranslation(new Vector3d(posP3f.x, posP3f.y, posP3f.z));
			TransformGroup tg = new TransformGroup();
			tg.setTransform(t3d);
			if (atts.getValue("annotation") != null) {
				StringBuffer buffer = new StringBuffer(atts.getValue("annotation"));
				AnnotatedViewpointData vpData = new AnnotatedViewpointData(desc, id, tg, buffer);
				viewpoints.add(vpData);
			}
			else {
				ViewpointData vpData = new ViewpointData(desc, 0, tg);
				viewpoints.add(vpData);
			}
		}
	}

	/**
	 * Expects four whitespace-separated numbers, the axis x y z and then the angle; commas become
	 * points, so "0 1 0 1,57" gives axis (0,1,0) and angle 1.57, and fewer than four tokens throw
	 * NoSuchElementException.
	 */
	private AxisAngle4d axisAngleValue(String value) {
		StringTokenizer st = new StringTokenizer(value);
		double x = Float.parseFloat(st.nextToken().replace(',', '.'));
		double y = Float.parseFloat(st.nextToken().replace(',', '.'));
		double z = Float.parseFloat(st.nextToken().replace(',', '.'));
		double angle = Double.parseDouble(st.nextToken().replace(',', '.'));
		return new AxisAngle4d(x, y, z, angle);
	}

	/**
	 * Same format with three numbers, so "1,5 0 -2" gives the point (1.5, 0, -2).
	 */
	private Point3f point3fValue(String value) {
		StringTokenizer st = new StringTokenizer(value);
		float x = Float.parseFloat(st.nextToken().replace(',', '.'));
		float y = Float.parseFloat(st.nextToken().replace(',', '.'));
		float z = Float.parseFloat(st.nextToken().replace(',', '.'));
		return new Point3f(x, y, z);
	}
}
