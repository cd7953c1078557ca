/*
 * Static helpers for Java 3D appearances. Three of them read transparency, polygon mode and cull
 * face, and return a fallback value when the attribute object is absent. Equality and hashing both
 * serialize the appearance to bytes through J3DStream, so two distinct objects with the same
 * contents match, and equals and hashCode agree. toString gives a multi-line dump for debugging.
 */
package no.zenriro.hvrc.utils.j3d.appearance;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import no.zenriro.hvrc.property.editor.AppearanceProperties;
import no.zenriro.hvrc.utils.j3d.J3DStream;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TexCoordGeneration;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TextureUnitState;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

public class AppearanceUtils {
	
	/**
	 * Returns the visible transparency of a visual component. If it
	 * has no TransparencyAttribute, or if that is set to NONE, the method
	 * returns 0.
	 * @param apr	Appearance to check.
	 */
	public static float getTransparency(Appearance apr) {
		// Unlike the polygon helpers, this one dereferences apr directly, so apr must not be null.
		TransparencyAttributes ta = apr.getTransparencyAttributes();
		if (ta != null && ta.getTransparencyMode() != TransparencyAttributes.NONE)
			return ta.getTransparency();
		// For example, BLENDED at 0.8 returns 0.8, while NONE at 0.8 returns 0.
		return 0f;
	}
	
	public static int getPolygonMode(Appearance apr) {
		if (apr != null && apr.getPolygonAttributes() != null)
			return apr.getPolygonAttributes().getPolygonMode();
		// A null appearance or missing PolygonAttributes falls back to filled polygons.
		return PolygonAttributes.POLYGON_FILL;
	}
	
	/**
	 * Two appearances are equal only when their whole serialized byte sequences match, which also
	 * covers every attached attribute object.
	 */
	public static boolean equals(Appearance a1, Appearance a2) {
		byte[] buff1 = getAsBytes(a1);
		byte[] buff2 = getAsBytes(a2);
		return Arrays.equals(buff1, buff2);
	}
	
	/**
	 * Hashes the same bytes that equals compares, so equal appearances always hash alike.
	 */
	public static int hashCode(Appearance a) {
		return Arrays.hashCode(getAsBytes(a));
	}

	private static byte [] getAsBytes(Appearance apr) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		J3DStream stream = new J3DStream(dos);
		try {
			stream.writeSceneGraphObject(apr);
		} catch (IOException ioe) {
			// When serialization fails the result is an empty array, so any two appearances that
			// both fail compare equal and share a hash.
			return new byte[0];
		} finally {
			try {
				stream.close();
			} catch (IOException ioe) {
				// A failure while closing is only printed; the bytes already written are still
				// returned.
				ioe.printStackTrace();
			}
		}
		
		return os.toByteArray();		
	}

	/**
	 * Returns the CullFace value of an appearance.
	 */
	public static int getCullFace(Appearance appearance) {
		if (appearance != null && appearance.getPolygonAttributes() != null)
			return appearance.getPolygonAttributes().getCullFace();
		// Without PolygonAttributes this reports CULL_BACK.
		return PolygonAttributes.CULL_BACK;
	}
	
	public static String toString(Appearance a) {
		StringBuilder sb = new StringBuilder();
		// A null appearance yields only the line "Appearance null".
		sb.append("Appearance " + (a == null ? "null" : "{") + "\n");
		if (a == null) return sb.toString();
		ColoringAttributes ca = a.getColoringAttributes();
		sb.append(" ColoringAttributes " + (ca != null ? "{" : "null") + "\n");
		if (ca != null) {
			Color3f c = new Color3f();
			ca.getColor(c);
			// Color and shade model are appended without a newline, so they end up on the same
			// line.
			sb.append("  color " + c);
			sb.append("  shadeModel " + AppearanceProperties.ShadeModel.from(ca.getShadeModel()));
			sb.append(" }\n");
		}
		
		// Line, point, polygon, rendering and transparency attributes are reported only as present
		// or null, as an empty brace block.
		LineAttributes la = a.getLineAttributes();
		sb.append(" LineAttributes " + (la != null ? "{" : "null") + "\n");
		if (la != null) {
			sb.append(" }\n");
		}

		PointAttributes pa = a.getPointAttributes();
		sb.append(" PointAttributes " + (pa != null ? "{" : "null") + "\n");
		if (pa != null) {
			sb.append(" }\n");
		}

		PolygonAttributes pa1 = a.getPolygonAttributes();
		sb.append(" PolygonAttributes " + (pa1 != null ? "{" : "null") + "\n");
		if (pa1 != null) {
			sb.append(" }\n");
		}

		RenderingAttributes ra = a.getRenderingAttributes();
		sb.append(" RenderingAttributes " + (ra != null ? "{" : "null") + "\n");
		if (ra != null) {
			sb.append(" }\n");
		}

		TransparencyAttributes ta = a.getTransparencyAttributes();
		sb.append(" TransparencyAttributes " + (ta != null ? "{" : "null") + "\n");
		if (ta != null) {
			sb.append(" }\n");
		}

		Material m = a.getMaterial();
		sb.append(" Material " + (m != null ? "{" : "null") + "\n");
		if (m != null) {
			// The material colors are read through SGUtils.
			sb.append("  ambient "	+ SGUtils.getAmbientColor(m) + "\n");
			sb.append("  diffuse " + SGUtils.getDiffuseColor(m) + "\n");
			sb.append("  specular "+ SGUtils.getSpecularColor(m) + "\n");
			sb.append("  emissive " + SGUtils.getEmissiveColor(m) + "\n");
			sb.append("  shininess " + m.getShininess() + "\n");
			sb.append("  lightingEnable " + m.getLightingEnable() + "\n");
			sb.append("  colorTarget "	+ m.getColorTarget() + "\n");
			sb.append(" }\n");
		}
		
		Texture t = a.getTexture();
		sb.append(" Texture " + (t != null ? "{" : "null") + "\n");
		if (t != null) {
			sb.append("  boundaryModeS " + t.getBoundaryModeS() + "\n");
			sb.append("  boundaryModeT " + t.getBoundaryModeT() + "\n");
			sb.append("  width " + t.getWidth() + "\n");
			sb.append("  height " + t.getHeight() + "\n");
			sb.append("  enable " + t.getEnable() + "\n");
			sb.append(" }\n");
		}

		TextureAttributes ta1 = a.getTextureAttributes();
		sb.append(" TextureAttributes " + (ta1 != null ? "{" : "null") + "\n");
		if (ta1 != null) {
			sb.append("  textureMode " + AppearanceProperties.TextureMode.from(ta1.getTextureMode()) + "\n");
			sb.append(" }\n");
		}
		
		TexCoordGeneration tcg = a.getTexCoordGeneration();
		sb.append(" TexCoordGeneration " + (tcg != null ? "{" : "null") + "\n");
		if (tcg != null) {
			sb.append(" }\n");
		}
		
		// The unit count is printed even when the unit state array is null.
		int cnt = a.getTextureUnitCount();
		TextureUnitState [] tuss = a.getTextureUnitState();
		sb.append(" TextureUnitState(" + cnt + ") " + (tuss != null ? "{" : "null") + "\n");
		if (tuss != null) {
			sb.append(" }\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
}
