/*
 * Builds Java 3D pieces for drawing distance-field bitmap-font text: a lazily built GLSL program,
 * shader or fixed-function appearances, textures, and quad meshes laid out from BitmapCharacterSet
 * metrics. Callers load the atlas with loadBufImg and loadTexture, build geometry with
 * constructMesh (one quad per character via addToMesh) or fill their own arrays with updateMesh,
 * and pair it with getAppearance. Shader sources and the compiled program live in static fields
 * shared by every caller until freeCaches clears them. Mesh positions are in atlas units (x
 * divided by scaleW, y by scaleH), which getCorrectScaleForTextHeight and getTextWidth are built
 * to match.
 */
package no.zenriro.hvrc.utils.j3d.distancefieldtext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.bitmapfont.BitmapCharacter;
import no.zenriro.hvrc.utils.text.bitmapfont.BitmapCharacterSet;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GLSLShaderProgram;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shader;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.ShaderAttribute;
import org.jogamp.java3d.ShaderAttributeSet;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.SourceCodeShader;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.java3d.utils.shader.StringIO;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;

public class DistanceFieldUtils
{
	/**
	 * Source texts read from the classpath on the first getDistanceFieldShader call; they stay
	 * null if reading fails.
	 */
	private static String distanceFieldVertShader = null;
	private static String distanceFieldFragShader = null;
	/**
	 * One program object shared by every ShaderAppearance that getAppearance returns.
	 */
	private static GLSLShaderProgram distanceFieldShader = null;
	/**
	 * Each uniform name must appear both in setShaderAttrNames and in the attribute set built by
	 * getAppearance, so a new uniform needs edits in both places.
	 */
	public static final String UNIFORM_COLOR = "u_color";
	public static final String UNIFORM_OUTLINE_COLOR = "u_outline_color";
	public static final String UNIFORM_OUTLINE = "u_outline";
	public static final String UNIFORM_OUTLINE_WIDTH = "u_outline_width";
	public static final String UNIFORM_SOFT_EDGES = "u_soft_edges";
	public static final String UNIFORM_OUTER_EDGE_THRESHOLD = "u_outer_edge_threshold";
	public static final String UNIFORM_OUTER_SMOOTH_PERCENTAGE = "u_outer_smooth_percentage";
	public static final String UNIFORM_INNER_SMOOTH_PERCENTAGE = "u_inner_smooth_percentage";
	public static final String UNIFORM_SOFTEN_OUTLINE = "u_soften_outline";
	public static final String UNIFORM_ADAPTIVE_FILTERING = "u_adaptive_filtering";
	
	/**
	 * The next getDistanceFieldShader call rereads the sources and builds a new program, while
	 * appearances made earlier keep the old program object.
	 */
	public static void freeCaches()
	{
		distanceFieldVertShader = null;
		distanceFieldFragShader = null;
		distanceFieldShader = null;
	}
	
	public static Vec3 getCorrectScaleForTextHeight(float pWantedHeight, BitmapCharacterSet pSet)
	{
		// Mesh x is divided by scaleW and y by scaleH, so multiplying x by scaleW/scaleH makes one
		// atlas pixel equally wide and tall; e.g. a 512x256 atlas and height 2 give (4, 2, 1). The
		// cast avoids integer division.
		float f = (float)pSet.common.scaleW / pSet.common.scaleH;
		return new Vec3(pWantedHeight * f, pWantedHeight, 1f);
	}
	
	
	/**
	 * Fallback for when shaders are not used: the colour is set through ColoringAttributes and
	 * every Material channel, and the texture can be attached later thanks to the write
	 * capability.
	 */
	public static Appearance getNoGLSLAppearance(Color3f pColor)
	{
		Appearance a = new Appearance();
		a.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		a.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(pColor);
		a.setColoringAttributes(ca);
		
		Material m = new Material();
		m.setAmbientColor(pColor);
		m.setDiffuseColor(pColor);
		m.setSpecularColor(pColor);
		m.setEmissiveColor(pColor);
		m.setShininess(1);

		a.setMaterial(m);

		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.BLENDED);
		ta.setTransparency(0.0f);
		a.setTransparencyAttributes(ta);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setDepthBufferEnable(true);
		a.setRenderingAttributes(ra);

		TextureAttributes tAtt = new TextureAttributes();
		tAtt.setTextureMode(TextureAttributes.BLEND);
		a.setTextureAttributes(tAtt);

		return a;
	}
	
	
	
	
	public static ShaderAppearance getAppearance(
			Color4f pColor,
			Color4f pOutlineColor,
			boolean pOutline,
			float pOutlineWidth,
			boolean pSoftEdges,
			float pOuterEdgeThreshold,
			float pOuterSmoothPercentage,
			float pInnerSmoothPercentage,
			boolean pSoftenOutline,
			boolean pAdaptiveFiltering)
	{
		// Builds the shared program on first use and reuses it afterwards.
		GLSLShaderProgram shader = getDistanceFieldShader();

		ShaderAppearance a = new ShaderAppearance();
		a.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		a.setShaderProgram(shader);

		ShaderAttributeSet r = new ShaderAttributeSet();
		ShaderAttributeValue tColor = new ShaderAttributeValue(UNIFORM_COLOR, pColor);
		ShaderAttributeValue tOutlineColor = new ShaderAttributeValue(UNIFORM_OUTLINE_COLOR, pOutlineColor);
		// Boolean options are sent to the shader as int uniforms, 1 for true and 0 for false.
		ShaderAttributeValue tUseOutline = new ShaderAttributeValue(UNIFORM_OUTLINE, pOutline ? 1 : 0);
		ShaderAttributeValue tOutlineWidth = new ShaderAttributeValue(UNIFORM_OUTLINE_WIDTH, pOutlineWidth);
		ShaderAttributeValue tSoftEdges = new ShaderAttributeValue(UNIFORM_SOFT_EDGES, pSoftEdges ? 1 : 0);
		ShaderAttributeValue tOuterEdgeThreshold = new ShaderAttributeValue(UNIFORM_OUTER_EDGE_THRESHOLD, pOuterEdgeThreshold);
		ShaderAttributeValue tOuterSmoothPerc = new ShaderAttributeValue(UNIFORM_OUTER_SMOOTH_PERCENTAGE, pOuterSmoothPercentage);
		ShaderAttributeValue tInnerSmoothPerc = new ShaderAttributeValue(UNIFORM_INNER_SMOOTH_PERCENTAGE, pInnerSmoothPercentage);
		ShaderAttributeValue tSoftenOutline = new ShaderAttributeValue(UNIFORM_SOFTEN_OUTLINE, pSoftenOutline ? 1 : 0);
		ShaderAttributeValue tAdaptiveFiltering = new ShaderAttributeValue(UNIFORM_ADAPTIVE_FILTERING, pAdaptiveFiltering ? 1 : 0);
		
		r.put(tColor);
		r.put(tOutlineColor);
		r.put(tUseOutline);
		r.put(tOutlineWidth);
		r.put(tSoftEdges);
		r.put(tOuterEdgeThreshold);
		r.put(tOuterSmoothPerc);
		r.put(tInnerSmoothPerc);
		r.put(tSoftenOutline);
		r.put(tAdaptiveFiltering);
		
		ShaderAttribute[] shaderAtts = r.getAll();
		for (ShaderAttribute sa : shaderAtts)
			sa.setCapability(1);

		a.setShaderAttributeSet(r);
		
		// Standard alpha blending, result = src*a + dst*(1-a), so partially transparent edge
		// fragments from the shader mix with what lies behind.
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.BLENDED);
		ta.setSrcBlendFunction(TransparencyAttributes.BLEND_SRC_ALPHA);
		ta.setDstBlendFunction(TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
		ta.setTransparency(0.0f);
		a.setTransparencyAttributes(ta);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setDepthBufferEnable(true);
		a.setRenderingAttributes(ra);
		
		return a;
	}
	
	
	public static GLSLShaderProgram getDistanceFieldShader()
	{
		// The program is created and cached even when a source read fails, so later calls return
		// it without retrying the read.
		if (distanceFieldShader == null)
		{
			distanceFieldShader = new GLSLShaderProgram();
			if (distanceFieldVertShader == null)
			{
				try
				{
					// Uses the system class loader, so the shader files must be on the application
					// classpath at this path.
					distanceFieldVertShader = StringIO.readFully(ClassLoader.getSystemResource("no/zenriro/hvrc/utils/j3d/distancefieldtext/DistanceField.vert"));
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (distanceFieldFragShader == null)
			{
				try
				{
					distanceFieldFragShader = StringIO.readFully(ClassLoader.getSystemResource("no/zenriro/hvrc/utils/j3d/distancefieldtext/DistanceField.frag"));
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			distanceFieldShader.setShaders(new Shader[] {new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, distanceFieldVertShader), new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, distanceFieldFragShader)});
			// Registers all ten uniform names that getAppearance fills.
			distanceFieldShader.setShaderAttrNames(new String[] {UNIFORM_COLOR, UNIFORM_OUTLINE_COLOR, UNIFORM_OUTLINE, UNIFORM_OUTLINE_WIDTH, UNIFORM_SOFT_EDGES, UNIFORM_OUTER_EDGE_THRESHOLD, UNIFORM_OUTER_SMOOTH_PERCENTAGE, UNIFORM_INNER_SMOOTH_PERCENTAGE, UNIFORM_SOFTEN_OUTLINE, UNIFORM_ADAPTIVE_FILTERING});
		}
		return distanceFieldShader;
	}
	
	
	
	/**
	 * Calculate a pretty good approximation of wanted text width.
	 * 
	 * The feeling of centered text might be wrong for some characters,
	 * such as 'A' (when antialiased)
	 */
	public static float getTextWidth(String pText, BitmapCharacterSet pSet)
	{
		// Sums xAdvance of each character the set knows and skips unknown ones; an empty string
		// returns 0.
		float advance = 0;

		for (char letter : pText.toCharArray())
		{
			BitmapCharacter bc = pSet.getCharacter(letter);
			if (bc != null)
				advance += bc.xAdvance;
		}
		// For two or more characters, the first glyph's xOffset is added and the last one's
		// subtracted; e.g. advances 20 and 22, offsets 2 and 1, scaleW 256 give (42+2-1)/256 ≈
		// 0.168. A single character keeps only its advance.
		if (pText.length() > 1)
		{
			BitmapCharacter first = pSet.getCharacter(pText.charAt(0));
			BitmapCharacter last = pSet.getCharacter(pText.charAt(pText.length() - 1));
			
			if (first != null && last != null)
				advance = advance + first.xOffset - last.xOffset;
		}

		// Dividing by scaleW puts the width in the same units as the x coordinates built by
		// addToMesh.
		return advance / pSet.common.scaleW;
	}

	public static QuadArray constructMesh(Vec3 pScale)
	{
		// Only the x half-extent is used, so the quad is centred on x but stands on y = 0; pScale
		// (4, 2, 1) yields x from -2 to 2 and y from 0 to 2.
		Vec3 scale = new Vec3(pScale).scale_(0.5f);
		
		QuadArray qa = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.NORMALS);
		
		Point3f[] coords = new Point3f[] {
			new Point3f(-scale.x, 0, 0),
			new Point3f(scale.x, 0, 0),
			new Point3f(scale.x, pScale.y, 0),
			new Point3f(-scale.x, pScale.y, 0)
		};

		qa.setCoordinates(0, coords, 0, 4);
		// UV pairs follow the vertex order bottom-left, bottom-right, top-right, top-left, mapping
		// the whole texture onto the quad.
		qa.setTextureCoordinates(0, 0, new float[] {0, 0, 1, 0, 1, 1, 0, 1}, 0, 4);
		qa.setNormals(0, new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1}, 0, 4);
		return qa;
	}

	/**
	 * Same quad as addToMesh, but written into caller-owned flat arrays: i is a float offset into
	 * pCoords and pNormalCoords (12 floats per character) and uv is one into pUVCoords (8 floats),
	 * so callers advance them by 12 and 8 and size the arrays to match.
	 */
	public static void updateMesh(int i, int uv, float pCurAdvance, float[] pCoords, float[] pUVCoords, float[] pNormalCoords, BitmapCharacter pChar, BitmapCharacterSet pSet)
	{
		float lineHeight = pSet.common.lineHeight;

		// Font metrics grow downward from the top of the line, so lineHeight - yOffset - height
		// gives the glyph's bottom in y-up space; lineHeight 32, yOffset 5, height 20 put the
		// bottom at 7 and the top at 27 before dividing by scaleH.
		Point2f p1 = new Point2f(pCurAdvance + pChar.xOffset, lineHeight - pChar.yOffset - pChar.height);
		p1.x /= pSet.common.scaleW;
		p1.y /= pSet.common.scaleH;

		Point2f p2 = new Point2f(pCurAdvance + pChar.xOffset + pChar.width, lineHeight - pChar.yOffset - pChar.height);
		p2.x /= pSet.common.scaleW;
		p2.y /= pSet.common.scaleH;
			
		Point2f p3 = new Point2f(pCurAdvance + pChar.xOffset + pChar.width, lineHeight - pChar.yOffset);
		p3.x /= pSet.common.scaleW;
		p3.y /= pSet.common.scaleH;

		Point2f p4 = new Point2f(pCurAdvance + pChar.xOffset, lineHeight - pChar.yOffset);
		p4.x /= pSet.common.scaleW;
		p4.y /= pSet.common.scaleH;

		/* UVs */
		float tX1 = (float)pChar.x / pSet.common.scaleW;
		// Atlas rows grow downward while texture V grows upward, hence 1 - y/scaleH; y 0 and
		// height 20 on a 256 atlas give tY1 = 1 and tY2 ≈ 0.922, with tY2 used on the bottom
		// vertices.
		float tY1 = 1 - (float)pChar.y / pSet.common.scaleH;
		float tX2 = (float)(pChar.x + pChar.width) / pSet.common.scaleW;
		float tY2 = 1 - (float)(pChar.y + pChar.height) / pSet.common.scaleH;

		pCoords[i + 0] = p1.x;
		pCoords[i + 1] = p1.y;
		pCoords[i + 2] = 0f;
		
		pCoords[i + 3] = p2.x;
		pCoords[i + 4] = p2.y;
		pCoords[i + 5] = 0f;

		pCoords[i + 6] = p3.x;
		pCoords[i + 7] = p3.y;
		pCoords[i + 8] = 0f;

		pCoords[i + 9] = p4.x;
		pCoords[i + 10] = p4.y;
		pCoords[i + 11] = 0f;

		pUVCoords[uv + 0] = tX1;
		pUVCoords[uv + 1] = tY2;

		pUVCoords[uv + 2] = tX2;
		pUVCoords[uv + 3] = tY2;

		pUVCoords[uv + 4] = tX2;
		pUVCoords[uv + 5] = tY1;

		pUVCoords[uv + 6] = tX1;
		pUVCoords[uv + 7] = tY1;

		pNormalCoords[i + 0] = 0;
		pNormalCoords[i + 1] = 0;
		pNormalCoords[i + 2] = 1f;
		
		pNormalCoords[i + 3] = 0;
		pNormalCoords[i + 4] = 0;
		pNormalCoords[i + 5] = 1f;

		pNormalCoords[i + 6] = 0;
		pNormalCoords[i + 7] = 0;
		pNormalCoords[i + 8] = 1f;

		pNormalCoords[i + 9] = 0;
		pNormalCoords[i + 10] = 0;
		pNormalCoords[i + 11] = 1f;
	}

	
	public static QuadArray constructMesh(String pText, BitmapCharacterSet pSet)
	{
		int nrChars = pText.length();

		char[] text = pText.toCharArray();

		/* Construct mesh */
		QuadArray qa = new QuadArray(4*nrChars, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.NORMALS);
		
		float curAdvance = 0;
		int offset = 0;
		// The vertex offset moves by 4 for every character, found or not, so character i always
		// owns vertices 4i to 4i+3.
		for (int i = 0; i < text.length; i++, offset+=4)
		{
			BitmapCharacter bc = pSet.getCharacter(text[i]);
			if (bc != null)
			{
				addToMesh(offset, curAdvance, qa, bc, pSet);
				// The pen position stays in atlas pixels; addToMesh normalises it together with
				// the glyph offsets.
				curAdvance += bc.xAdvance;
			}
			else
				System.err.println("Could not get BitmapCharacter for char: " + text[i]);
		}
		return qa;
	}

	/**
	 * Unlike updateMesh, i here is a vertex index, not a float offset.
	 */
	public static void addToMesh(int i, float curAdvance, QuadArray pQA, BitmapCharacter pChar, BitmapCharacterSet pSet)
	{
		float lineHeight = pSet.common.lineHeight;

		Point2f p1 = new Point2f(curAdvance + pChar.xOffset, lineHeight - pChar.yOffset - pChar.height);
		p1.x /= pSet.common.scaleW;
		p1.y /= pSet.common.scaleH;

		Point2f p2 = new Point2f(curAdvance + pChar.xOffset + pChar.width, lineHeight - pChar.yOffset - pChar.height);
		p2.x /= pSet.common.scaleW;
		p2.y /= pSet.common.scaleH;
			
		Point2f p3 = new Point2f(curAdvance + pChar.xOffset + pChar.width, lineHeight - pChar.yOffset);
		p3.x /= pSet.common.scaleW;
		p3.y /= pSet.common.scaleH;

		Point2f p4 = new Point2f(curAdvance + pChar.xOffset, lineHeight - pChar.yOffset);
		p4.x /= pSet.common.scaleW;
		p4.y /= pSet.common.scaleH;

		/* UVs */
		float tX1 = (float)pChar.x / pSet.common.scaleW;
		float tY1 = 1 - (float)pChar.y / pSet.common.scaleH;
		float tX2 = (float)(pChar.x + pChar.width) / pSet.common.scaleW;
		float tY2 = 1 - (float)(pChar.y + pChar.height) / pSet.common.scaleH;

		pQA.setCoordinates(i,
				new Point3f[] {
						new Point3f(p1.x, p1.y, 0),
						new Point3f(p2.x, p2.y, 0),
						new Point3f(p3.x, p3.y, 0),
						new Point3f(p4.x, p4.y, 0)
				},
				0, 4);

		// Writes texture coordinate set 0, the only set the QuadArray is built with.
		pQA.setTextureCoordinates(0, i,
				new float[] {
						tX1, tY2,
						tX2, tY2,
						tX2, tY1,
						tX1, tY1
				},
				0, 4);

		pQA.setNormals(i,
				new float[] {
						0, 0, 1,
						0, 0, 1,
						0, 0, 1,
						0, 0, 1
				},
				0, 4);

	}
	

	/**
	 * Always returns an image: a failed read is logged and replaced by a blank 8x8 ARGB image, so
	 * callers get no null.
	 */
	public static BufferedImage loadBufImg(URL pURL)
	{
		BufferedImage tex = ImageUtil.readImage(pURL);
		if (tex == null)
		{
			System.err.println(DistanceFieldUtils.class.getSimpleName() + ": Failed to load texture: " + pURL.getPath());
			tex = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		}
		return tex;
	}
	
	public static Texture loadTexture(BufferedImage pImg, boolean pGenerateMipmaps)
	{
		TextureLoader loader;
		
		// GENERATE_MIPMAP makes the loader build the full mipmap chain; otherwise only the base
		// level is created.
		if (pGenerateMipmaps)
			loader = new TextureLoader(pImg, TextureLoader.GENERATE_MIPMAP);
		else
			loader = new TextureLoader(pImg);
	    
		Texture tex = loader.getTexture();
	    return tex;
	}
}
