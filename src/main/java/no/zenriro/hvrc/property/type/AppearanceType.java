/*
 * Converts Java 3D Appearance objects to and from an "appearance" XML element, blends two of them
 * for animation, and supplies their editor. writeObject records the material colours and shininess
 * plus whichever transparency, polygon, line, point, texture and rendering attributes are present.
 * readObject reads those values back through the get helpers, which fall back to defaults, and
 * attaches an attribute object only when some value differs from its default. Child element names
 * must match exactly between the two methods.
 */
package no.zenriro.hvrc.property.type;

import java.awt.Color;
import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.AppearanceEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;

public class AppearanceType extends PropertyType
{
	/**
	 * Builds an appearance with a fresh Material and all the write capabilities from
	 * setCapabilities, so its components can be replaced later.
	 */
	public static Appearance createAppearanceInstance()
	{
		Appearance appearance = new Appearance();
		appearance.setMaterial(new Material());
		setCapabilities(appearance);
		return appearance;
	}
		
	/**
	 * Java 3D rejects changes to a component of a live or compiled Appearance unless the matching
	 * capability bit is set. This method grants write access only, not read access.
	 */
	public static void setCapabilities(Appearance appearance)
	{
		appearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
	}
	
	public Class getType()
	{
		return Appearance.class;
	}
	
	/**
	 * A null value produces an empty "appearance" element. readObject cannot read that element
	 * back, because the missing ambient child makes toColor throw. Optional groups are written
	 * only when present, and an absent group later reads back as its defaults.
	 */
	public XMLElement writeObject(Object value, XMLOut out)
	{
		XMLElement e = XMLElement.create("appearance");
		if(value != null)
		{
			Color3f c = new Color3f();
			Appearance appearance = (Appearance) value;
			
			Material m = appearance.getMaterial();
			m.getAmbientColor(c); 		e.createChild("ambient",   "", toAttributes(c));
			m.getDiffuseColor(c); 		e.createChild("diffuse",   "", toAttributes(c));
			m.getSpecularColor(c); 		e.createChild("specular",  "", toAttributes(c));
			m.getEmissiveColor(c); 		e.createChild("emissive",  "", toAttributes(c));
			e.createChild("shininess", ""+m.getShininess());
			
			TransparencyAttributes t = appearance.getTransparencyAttributes();
			if(t != null)
			{
				// Every mode except 4 is recorded as enabled. readObject maps true back to 2 and false to
				// 4.
				e.createChild("transparencyEnabled",""+(t.getTransparencyMode()!=TransparencyAttributes.NONE));
				e.createChild("transparency", ""+t.getTransparency());
				e.createChild("srcBlendFunction", ""+t.getSrcBlendFunction());
				e.createChild("dstBlendFunction", ""+t.getDstBlendFunction());
			}
			
			PolygonAttributes p = appearance.getPolygonAttributes();
			
			if(p != null)
			{
				e.createChild("mode", ""+p.getPolygonMode());
				e.createChild("cull", ""+p.getCullFace());
			}

			// shade
			ColoringAttributes ca = appearance.getColoringAttributes();
			// The shade model is always written. A missing ColoringAttributes is recorded as
			// Gouraud, which readObject treats as the default and skips.
			e.createChild("shadeModel", ""+(ca==null?ColoringAttributes.SHADE_GOURAUD:ca.getShadeModel()));
			
			LineAttributes l = appearance.getLineAttributes();
			if(l != null)
			{
				e.createChild("lineWidth", ""+l.getLineWidth());
				e.createChild("lineAntialiasing", ""+l.getLineAntialiasingEnable());
				e.createChild("linePattern", ""+l.getLinePattern());				
			}

			PointAttributes pa = appearance.getPointAttributes();
			if(pa != null)
			{
				e.createChild("pointSize", ""+pa.getPointSize());
				e.createChild("pointAntialiasing", ""+pa.getPointAntialiasingEnable());				
			}
						
			TextureAttributes texAtt = appearance.getTextureAttributes();
			if (texAtt != null)
			{
				e.createChild("textureMode", ""+texAtt.getTextureMode());
				Color4f texBlendColor = new Color4f();
				texAtt.getTextureBlendColor (texBlendColor);
				// The 0xffffff mask drops the alpha byte, so readObject decodes the blend colour
				// as fully opaque.
				e.createChild("textureBlendColor", Integer.toHexString(new Color(texBlendColor.x, texBlendColor.y, texBlendColor.z, texBlendColor.w).getRGB() & 0xffffff));				
				Mat4 mat = new Mat4();
				texAtt.getTextureTransform (mat);
				e.createChild("textureTransform", XMLUtils.fromFloats (mat.toFloats()));
			}
		
			RenderingAttributes ra = appearance.getRenderingAttributes();
			if(ra != null)
			{
				e.createChild("depthBufferEnabled",""+ra.getDepthBufferEnable());
				e.createChild("depthBufferWriteEnabled",""+ra.getDepthBufferWriteEnable());
				e.createChild("depthTestFunction",""+ra.getDepthTestFunction());
				// These two misspelt child names are read with the same spelling in readObject.
				// Renaming only one side silently turns saved values into defaults.
				e.createChild("alphaTestFucntion",""+ra.getAlphaTestFunction());
				e.createChild("alphaTestValued",""+ra.getAlphaTestValue());
				e.createChild("visible",""+ra.getVisible());				
			}						
		}

		return e;
	}
	
	/**
	 * Produces attribute text such as "r=1.0 g=0.5 b=0.0"; toColor parses the r, g and b
	 * attributes back.
	 */
	String toAttributes(Color3f c)
	{
		return "r="+c.x+" g="+c.y+" b="+c.z;
	}
	/**
	 * Throws NullPointerException for a null element or a missing attribute, and
	 * NumberFormatException for non-numeric text. readObject wraps both in a ParseException.
	 */
	Color3f toColor(XMLElement e) 
	{
		return new Color3f(Float.parseFloat(e.attributeValue("r")),
		                   Float.parseFloat(e.attributeValue("g")),
		                   Float.parseFloat(e.attributeValue("b")));
	}
	
	/**
	 * All four get helpers share one rule. A missing child returns defaultValue, and a
	 * NumberFormatException prints a stack trace and also returns defaultValue, so one damaged
	 * entry does not abort the read.
	 */
	static float[] getFloats (XMLElement e, String name, float[] defaultValue)
	{
		XMLElement c = e.getFirstChildWithName(name);
		if(c == null)
			return defaultValue;
		else
		{
			try
			{
				return XMLUtils.toFloats(c.text);
			} 
			catch (NumberFormatException e1)
			{
				e1.printStackTrace();
			}
			return defaultValue;
		}
	}
	static int getInt(XMLElement e, String name, int defaultValue)
	{
		XMLElement c = e.getFirstChildWithName(name);
		if(c == null)
			return defaultValue;
		else
		{
			try
			{
				return Integer.parseInt(c.text);
			} 
			catch (NumberFormatException e1)
			{
				e1.printStackTrace();
			}
			return defaultValue;
		}
	}
	static float getFloat(XMLElement e, String name, float defaultValue)
	{
		XMLElement c = e.getFirstChildWithName(name);
		if(c == null)
			return defaultValue;
		else
		{
			try
			{
				return Float.parseFloat(c.text);
			} 
			catch (NumberFormatException e1)
			{
				e1.printStackTrace();
			}
			
			return defaultValue;
		}
	}
	/**
	 * Boolean.parseBoolean never throws: any text other than "true", in any letter case, reads as
	 * false. For a present child, the default is therefore never used.
	 */
	static boolean getBoolean(XMLElement e, String name, boolean defaultValue)
	{
		XMLElement c = e.getFirstChildWithName(name);
		if(c == null)
			return defaultValue;
		else
		{
			try
			{
				return Boolean.parseBoolean(c.text);
			} 
			catch (NumberFormatException e1)
			{
				e1.printStackTrace();
			}
			return defaultValue;
		}
	}

	/**
	 * Material entries are mandatory, and a missing ambient, diffuse, specular, emissive or
	 * shininess child throws. Each optional group is rebuilt only if one of its values differs
	 * from its default. For example, lineWidth 1 with no antialiasing and PATTERN_SOLID leaves the
	 * appearance without LineAttributes. Any exception is printed and rethrown as a ParseException
	 * at offset 0.
	 */
	public void readObject(XMLElement xml, XMLIn in, XMLIn.ParsedObjectConsumer cb) throws ParseException
	{
		try
		{
			Appearance appearance = AppearanceType.createAppearanceInstance();
			Material m = MaterialType.createMaterialInstance();			
			m.setAmbientColor(toColor(xml.getFirstChildWithName("ambient")));
			m.setDiffuseColor(toColor(xml.getFirstChildWithName("diffuse")));
			m.setSpecularColor(toColor(xml.getFirstChildWithName("specular")));
			m.setEmissiveColor(toColor(xml.getFirstChildWithName("emissive")));
			m.setShininess(Float.parseFloat(xml.getFirstChildWithName("shininess").text));
			appearance.setMaterial(m);
						
			boolean transparencyEnabled = getBoolean(xml, "transparencyEnabled", false);
			float transparency = getFloat(xml, "transparency", 0);
			int srcBlendFunction = getInt(xml, "srcBlendFunction", TransparencyAttributes.BLEND_SRC_ALPHA);
			int dstBlendFunction = getInt(xml, "dstBlendFunction", TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);

			// A value is kept even when blending is off: transparency 0.5 with transparencyEnabled
			// false still creates attributes in mode NONE holding 0.5.
			if (transparencyEnabled || transparency!=0 || srcBlendFunction!=TransparencyAttributes.BLEND_SRC_ALPHA || dstBlendFunction!=TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA)
			{
				appearance.setTransparencyAttributes(new TransparencyAttributes(transparencyEnabled?TransparencyAttributes.BLENDED:TransparencyAttributes.NONE, transparency, srcBlendFunction, dstBlendFunction));
			}

			// polygons
			int mode = getInt(xml, "mode", PolygonAttributes.POLYGON_FILL);
			int cull = getInt(xml, "cull", PolygonAttributes.CULL_BACK);

			// The 0 is the polygon offset, which is neither written nor restored.
			if(mode != PolygonAttributes.POLYGON_FILL || cull!= PolygonAttributes.CULL_BACK)
				appearance.setPolygonAttributes(new PolygonAttributes(mode, cull, 0));

			// shade
			int shadeModel = getInt(xml, "shadeModel", ColoringAttributes.SHADE_GOURAUD);
			
			if(shadeModel != ColoringAttributes.SHADE_GOURAUD)
				appearance.setColoringAttributes(new ColoringAttributes(1, 1, 1, shadeModel));


			// line
			float lineWidth = getFloat (xml, "lineWidth", 1);
			boolean lineAntialiasing = getBoolean (xml, "lineAntialiasing", false);
			int linePattern = getInt (xml, "linePattern", LineAttributes.PATTERN_SOLID);
			
			if (lineWidth!=1 || lineAntialiasing!=false || linePattern!=LineAttributes.PATTERN_SOLID)
				appearance.setLineAttributes(new LineAttributes(lineWidth, linePattern, lineAntialiasing));

			// point
			float pointSize = getFloat(xml, "pointSize", 1);
			boolean pointAntialiasing = getBoolean(xml, "pointAntialiasing", false);
			
			if (pointSize != 1 || pointAntialiasing != false)
				appearance.setPointAttributes(new PointAttributes(pointSize, pointAntialiasing));
			
			
			// texture attributes
			int textureMode = getInt(xml, "textureMode", TextureAttributes.REPLACE);
			
			XMLElement blend = xml.getFirstChildWithName("textureBlendColor");
			Color4f texBlendColor = new Color4f();
			if (blend!=null)
				try
				{
					// getComponents(null) yields red, green, blue and alpha in 0..1, and decoded
					// colours carry alpha 1. Bad hex text leaves the new Color4f() in place.
					texBlendColor = new Color4f(Color.decode("0x"+blend.text).getComponents(null));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				
			Mat4 texTrans = new Mat4(getFloats(xml, "textureTransform", new Mat4().toFloats()));
			
			// Because any decoded blend colour has alpha 1, it never equals new Color4f(). A
			// stored textureBlendColor therefore always recreates TextureAttributes, even when the
			// mode and transform are default.
			if (textureMode!=TextureAttributes.REPLACE || !texTrans.equals(new Mat4())  || !texBlendColor.equals(new Color4f()))
			{
				appearance.setTextureAttributes(new TextureAttributes(textureMode, texTrans, texBlendColor, TextureAttributes.NICEST));
			}

			// rendering attrs
			boolean dephtEnabled = getBoolean(xml, "depthBufferEnabled", true);
			boolean dephtWriteEnabled = getBoolean(xml, "depthBufferWriteEnabled", true);
			int dephtTestFunc = getInt(xml, "depthTestFunction", RenderingAttributes.LESS_OR_EQUAL);
			int alphaTestFunc = getInt(xml, "alphaTestFucntion", RenderingAttributes.ALWAYS);
			float alphaTestValue = getFloat(xml, "alphaTestValued", 0);
			boolean visible = getBoolean(xml, "visible", true);
			
			if (!dephtEnabled
					|| !dephtWriteEnabled
					|| !visible
					|| alphaTestValue!=0 || dephtTestFunc!=RenderingAttributes.LESS_OR_EQUAL
					|| alphaTestFunc!=RenderingAttributes.ALWAYS)
			{
				// Visibility and the depth test function have no constructor parameters, so they
				// are set afterwards.
				RenderingAttributes ra = new RenderingAttributes(dephtEnabled, dephtWriteEnabled, alphaTestValue, alphaTestFunc);
				ra.setVisible(visible);
				ra.setDepthTestFunction(dephtTestFunc);
				appearance.setRenderingAttributes(ra);
			}
			
			cb.accept(appearance);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ParseException(e.getMessage(), 0);
		}
	}
	
	/**
	 * An alpha at or below 0 returns property1 itself, and at or above 1 returns property2 itself.
	 * In between, the result is a deep clone of a1 in which only transparency and the four
	 * material colours are blended; every other attribute and the shininess come from a1. On an
	 * exception, the result is property1 when alpha < 1, otherwise property2.
	 */
	public Object interpolateLinear (Object property1, Object property2, float alpha, boolean end)
	{
		try
		{
			Appearance a1 = (Appearance) property1;
			Appearance a2 = (Appearance) property2;
			
			if (alpha<=0)
				return a1;
			
			if (alpha>=1)
				return a2;
			
			Appearance app = (Appearance) a1.cloneNodeComponent (true);
			
			if (a1.getTransparencyAttributes()!=null || a2.getTransparencyAttributes()!=null)
			{
				TransparencyAttributes a1t = a1.getTransparencyAttributes();
				// A side without transparency attributes is treated as new
				// TransparencyAttributes(), so a fade toward such an appearance still
				// interpolates.
				if (a1t==null)a1t = new TransparencyAttributes();
				
				TransparencyAttributes a2t = a2.getTransparencyAttributes();
				if (a2t==null)a2t = new TransparencyAttributes();
				
				TransparencyAttributes t = (TransparencyAttributes) a1t.cloneNodeComponent (true);
				// The result blends if either side is BLENDED; any other mode becomes NONE.
				t.setTransparencyMode (a1t.getTransparencyMode()==TransparencyAttributes.BLENDED || a2t.getTransparencyMode()==TransparencyAttributes.BLENDED ? TransparencyAttributes.BLENDED : TransparencyAttributes.NONE);
				t.setTransparency (MathUtils.interpolateFloat (a1t.getTransparency(), a2t.getTransparency(), alpha));
				app.setTransparencyAttributes (t);
			}
			
			if (a1.getMaterial()!=null || a2.getMaterial()!=null)
			{
				Material m1 = a1.getMaterial();
				if (m1==null)m1 = new Material();
				
				Material m2 = a2.getMaterial();
				if (m2==null)m2 = new Material();
				
				Material mat = (Material) m1.cloneNodeComponent (true);
				Color3f diff = SGUtils.getDiffuseColor(m1);
				// Color3f.interpolate computes (1-alpha)*this + alpha*other in place. For diffuse
				// (1,0,0) to (0,0,1) at alpha 0.25, the result is (0.75,0,0.25).
				diff.interpolate(SGUtils.getDiffuseColor(m2), alpha);
				mat.setDiffuseColor (diff);

				Color3f spec = SGUtils.getSpecularColor(m1);
				spec.interpolate(SGUtils.getSpecularColor(m2), alpha);
				mat.setSpecularColor (spec);

				Color3f emi = SGUtils.getEmissiveColor(m1);
				emi.interpolate(SGUtils.getEmissiveColor(m2), alpha);
				mat.setEmissiveColor (emi);

				Color3f amb = SGUtils.getAmbientColor(m1);
				amb.interpolate(SGUtils.getAmbientColor(m2), alpha);
				mat.setAmbientColor (amb);

				app.setMaterial (mat);
			}
			
			return app;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return alpha<1 ? property1 : property2;
	}

	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property)
	{
		return new AppearanceEditor(listener, value, property);
	}
}
