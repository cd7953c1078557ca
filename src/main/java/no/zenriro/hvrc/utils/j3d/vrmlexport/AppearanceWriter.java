/*
 * Writes one VRML Appearance block for a Java3D appearance and its geometry, using the Writer's
 * start/writeln/end calls to open and close nested nodes. Geometry with per-vertex RGBA colors
 * gets a white material whose transparency comes from the mean vertex alpha. Other geometry gets a
 * material built from the Appearance. Next, the texture is taken from the appearance or from its
 * first texture unit and is written only when the user object yields a URL for it, followed by a
 * TextureTransform.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.SingularMatrixException;

/**
 * Export texture and material information from Appearance node.
 */
class AppearanceWriter
{

	public static void writeAppearance(Writer w, VrmlTools.User user, Appearance app, Geometry g)
	{
		// Geometry that is not a GeometryArray gets format 0, so the COLOR_4 test fails and the
		// Appearance material branch runs instead.
		int geomVertFormat = (g instanceof GeometryArray) ? ((GeometryArray) g).getVertexFormat() : 0;
		w.start("appearance Appearance {");
		//
		// Check 4D Vertex and Vertex Color
		//
		if ((geomVertFormat & GeometryArray.COLOR_4) == GeometryArray.COLOR_4)
		{
			float averageTransparency = getAverageTransparencyFromColor4(g);
			// A material is written only when the mean alpha is below 1; fully opaque vertices
			// give 0 and add nothing.
			if (averageTransparency > 0)
			{
				w.start("material Material {");
				w.writeln("ambientIntensity 0");
				w.writeln("diffuseColor 1 1 1");
				w.writeln("transparency " + averageTransparency);
				w.end("}");
			}
		}
		else
		{
			if (app != null)
			{
				writeMaterial(w, app);
			}
		}

		if (app != null)
		{
			Texture texture = app.getTexture();
			if (texture == null)
			{
				if ((app.getTextureUnitState() != null) && (app.getTextureUnitState().length > 0))
				{
					texture = app.getTextureUnitState()[0].getTexture();
				}
			}

			writeTexture(w, user, texture, app.getTextureAttributes());
		}

		w.end("}");
	}

	/**
	 * Averages the alpha channel over every index of the extracted mesh and returns its
	 * complement: alphas 1.0, 0.5 and 0.0 sum to 1.5, mean 0.5, transparency 0.5. A mesh with no
	 * indexes returns 0.
	 */
	private static float getAverageTransparencyFromColor4(Geometry geom)
	{
		float alpha = 0;
		if (geom instanceof GeometryArray)
		{
			GeometryArray ga = (GeometryArray) geom;
			if ((ga.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4)
			{
				DataArrays dataArrays = Extractor.extract(ga);
				Mesh mesh = new DataConverter(dataArrays).mesh;
				if (mesh.indexes.size() > 0)
				{
					MeshPerColor.buildMeshPerColor(mesh);
					float alphaSum = 0;
					for(int index:mesh.indexes)
					{
						alphaSum = alphaSum+mesh.compactedVertexes.get(index).color[3];
					}
					alpha = 1f-(alphaSum/mesh.indexes.size());
				}
			}

		}
		return alpha;
	}

	private static boolean hasTexture(VrmlTools.User user, Appearance app)
	{
		return (app != null && getTextureURL(user, app.getTexture()) != null);
	}

	private static void writeMaterial(Writer w, Appearance app)
	{
		// With no material, coloring or texture attributes there is nothing to describe, so no
		// Material node is opened.
		if (app == null
				|| (app.getMaterial() == null
						&& app.getColoringAttributes() == null
						&& app.getTextureAttributes() == null))
		{
			return;
		}

		Material mat = app.getMaterial();
		if (mat == null)
		{
			Color3f color = new Color3f();
			mat = new Material();
			mat.setSpecularColor(color);
			mat.setDiffuseColor(color);
			mat.setAmbientColor(color);
			if (app.getColoringAttributes() != null)
			{
				color = new Color3f();
				app.getColoringAttributes().getColor(color);
				mat.setEmissiveColor(color);
			}
			else
			{
				mat.setEmissiveColor(new Color3f(1f, 1f, 1f));
			}
		}

		TextureAttributes texAttribs = app.getTextureAttributes();
		if (texAttribs != null && texAttribs.getTextureMode() == TextureAttributes.REPLACE)
		{
			// Texture replaces material colors => write nothing
			return;
		}

		w.start("material Material {");

		Color3f c = new Color3f();
		mat.getDiffuseColor(c);
		// calculate A and D
		float diff = (c.x + c.y + c.z) / 3f;
		// Values equal to VRML defaults (diffuse 0.8, ambient 0.2, shininess 0.2, black emissive
		// and specular) are omitted.
		if (!c.equals(new Color3f(0.8f, 0.8f, 0.8f)))
			w.writeln("diffuseColor " + c.x + " " + c.y + " " + c.z);

		mat.getAmbientColor(c);
		// Ambient intensity is the ambient average divided by the diffuse average, clamped to
		// [0,1]: ambient 0.2 over diffuse 0.8 gives 0.25. A NaN result, as when both averages are
		// zero, is written as 0.
		float amb = MathUtils.clamp(((c.x + c.y + c.z) / 3f / diff), 0f, 1f);
		if (Float.isNaN(amb))
			amb = 0;
		if (amb != 0.2f)
			w.writeln("ambientIntensity " + amb);

		mat.getEmissiveColor(c);
		if (!c.equals(new Color3f(0f, 0f, 0f)))
			w.writeln("emissiveColor " + c.x + " " + c.y + " " + c.z);

		mat.getSpecularColor(c);
		if (!c.equals(new Color3f(0f, 0f, 0f)))
			w.writeln("specularColor " + c.x + " " + c.y + " " + c.z);

		// Maps Java3D shininess 1..128 onto 0..1: 128 gives 1, 1 gives 0, 26.4 gives 0.2.
		float s = MathUtils.clamp((mat.getShininess() - 1) / 127, 0f, 1f);
		if (s != 0.2f)
			w.writeln("shininess " + s);

		TransparencyAttributes ta = app.getTransparencyAttributes();
		if (ta != null && ta.getTransparencyMode() != TransparencyAttributes.NONE)
		{
			w.writeln("transparency " + ta.getTransparency());
		}

		w.end("}");

	}

	private static void writeTexture(Writer w, VrmlTools.User user, Texture texture, TextureAttributes ta)
	{
		String textureURL = getTextureURL(user, texture);

		if (textureURL != null)
		{
			w.start("texture ImageTexture {");
			w.writeln("url \"" + textureURL + "\"");
			if (texture.getBoundaryModeS() != Texture.WRAP)
			{
				w.writeln("repeatS FALSE");
			}
			if (texture.getBoundaryModeT() != Texture.WRAP)
			{
				w.writeln("repeatT FALSE");
			}
			w.end("}");

			// write TextureTransform
			if (ta != null)
			{
				// Translation, scale and rotation are read before inversion. The translation is
				// then mapped through the inverted matrix with its translation zeroed. If
				// inversion fails, the original translation is written.
				Mat4 m = new Mat4();
				ta.getTextureTransform(m);
				Vec3 trans = m.getTranslation();
				Vec3 scale = m.getScale3();
				AxisAngle4f axi = new AxisAngle4f();
				axi.set(m.getMatrix4f());

				try
				{
					// invert
					m.invert();
					// get only translation
					m.setTranslation(new Vec3(0f, 0f, 0f));
					// transform translation
					m.transformAsPoint(trans);
				}
				catch (SingularMatrixException e)
				{
					System.err.println("Error calculating texture transformation. Could not invert matrix.");
				}

				w.start("textureTransform TextureTransform {");
				w.writeln("scale " + scale.x + " " + scale.y);
				w.writeln("translation " + trans.x + " " + trans.y);
				// Only the angle is written, since VRML TextureTransform rotation is a single
				// scalar.
				w.writeln("rotation " + axi.getAngle());
				w.end("}");
			}
			else
			{
				System.err.println("No TextureAttributes set for url=" + texture);
			}
		}
		else if (texture != null)
		{
			System.err.println("VRMLtools: Skipped texture (URL unknown)");
		}
	}

	private static String getTextureURL(VrmlTools.User user, Texture texture)
	{
		// Yields null unless a user is present and the texture is a Texture2D, so other texture
		// types are skipped.
		return (user == null || !(texture instanceof Texture2D)) ? null : user.getTextureUrl((Texture2D) texture);
	}

	static boolean isVisible(Appearance app)
	{
		// A missing appearance counts as visible; only rendering attributes explicitly set
		// invisible hide the shape.
		if (app == null)
		{
			return true;
		}

		RenderingAttributes ra = app.getRenderingAttributes();
		if ((ra != null) && (ra.getVisible() == false))
		{
			return false;
		}
		return true;
	}

}
