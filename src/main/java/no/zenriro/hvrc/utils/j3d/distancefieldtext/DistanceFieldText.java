/*
 * Builds a Java 3D text label whose characters are textured quads from a bitmap font. The quads
 * are drawn through a distance-field shader when the canvas reports GLSL support and through a
 * plain material otherwise. Each setter compares the new value with the stored one and, on a
 * change, raises flags and calls update. update refreshes the shader uniforms or material and the
 * font, resizes the reserved character slots, and either rebuilds the QuadArray or rewrites its
 * by-reference arrays in place. configure must run before construction, because each instance
 * keeps the GLSL flag that was set at that moment.
 */
package no.zenriro.hvrc.utils.j3d.distancefieldtext;

import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.utils.text.bitmapfont.BitmapCharacter;
import no.zenriro.hvrc.utils.text.bitmapfont.BitmapCharacterSet;
import no.zenriro.hvrc.utils.text.bitmapfont.BitmapCharacterSet.BitmapFonts;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.ShaderAttributeObject;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;

public class DistanceFieldText {

    private static final Logger log = Logger.getLogger(DistanceFieldText.class.getName());

    private static boolean glslAvailable = false;
    /**
     * Reads the canvas's GLSL flag into the shared static. A missing or non-Boolean property
     * leaves the previous value, which starts as false.
     */
    public static void configure(Canvas3D canvas) {
        Object obj = canvas.queryProperties().get("shadingLanguageGLSL");
        if (obj != null && obj instanceof Boolean) {
            glslAvailable = ((Boolean) obj).booleanValue();
        }
    }

    /**
     * Copied from glslAvailable in the constructor and fixed afterwards. It decides whether
     * appearance is a ShaderAppearance, which getAppearance casts it to.
     */
    private final boolean useGLSL;

    private String text = "Text";
    private BitmapCharacterSet.BitmapFonts font = BitmapCharacterSet.BitmapFonts.ArialBlack;
    private float textHeight = 1;
    private Color4f color = new Color4f(1, 1, 1, 1);
    private Color4f outlineColor = new Color4f(0, 0, 0, 1);
    private boolean outline = true;
    private float outlineWidth = 0.05f;
    private boolean softEdges = true;
    /**
     * Set only by getAppearance, from the distance-field or the normal variant of font. Mesh
     * filling and centering both read it, so it must be loaded before the first mesh is built.
     */
    private BitmapCharacterSet bCharSet;

    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final Appearance appearance;
    private boolean centerTextX = false;
    private boolean centerTextY = false;

    private boolean softenOutline = false;
    private boolean adaptiveFiltering = true;
    private float outerEdgeThreshold = 0.46f;
    private float outerSmoothPercentage = 0.05f;
    private float innerSmoothPercentage = 0.05f;

    private Shape3D shape = null;
    private TransformGroup tg;

    /**
     * Handed to the QuadArray by reference. Each character slot takes 4 vertices, so 12 coordinate
     * floats, 8 texture floats and 12 normal floats.
     */
    private float[] coords;
    private float[] texCoords;
    private float[] normals;

    //Attempt to reduce mesh rebuilding by always using same QuadArray, changing out only
    //coordinate values when text is updated.
    private int currentLength = 8;
    /**
     * Starts as "Text" followed by four spaces, matching the eight reserved slots.
     */
    private char[] textArr = padToLength(text.toCharArray(), currentLength, ' ');

    /**
     * True at start, so the first update loads the font and appearance before any mesh exists.
     */
    private boolean rebuildShader = true;
    /**
     * Both change flags are raised by a setter only around a single update call and cleared right
     * after it.
     */
    private boolean textHasChanged = false;
    private boolean textCenteringHasChanged = false;

    public DistanceFieldText() {
        useGLSL = glslAvailable;

        if (useGLSL) {

            appearance = DistanceFieldUtils.getAppearance(
                    color, outlineColor, outline, outlineWidth, softEdges, outerEdgeThreshold, outerSmoothPercentage, innerSmoothPercentage, softenOutline, adaptiveFiltering
            );
        } else {
            appearance = DistanceFieldUtils.getNoGLSLAppearance(new Color3f(color.x, color.y, color.z));
            // setColor sees a change from white, so it runs update, which loads the material and
            // builds the first mesh. The update below then finds nothing pending.
            setColor(new Color3f(0, 0, 0));
        }

        // In GLSL mode this call loads the uniforms and font and builds the first mesh.
        update();
    }

    public BranchGroup getObject() {
        return rootBG;
    }

    /**
     * text must be non-null, since updateTextArray calls text.length() on it.
     */
    public void setText(String text) {
        if (!this.text.equals(text)) {
            this.text = text;
            textHasChanged = true;
            update();
            textHasChanged = false;
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Raises both flags: rebuildShader makes getAppearance swap bCharSet and the texture, and
     * textHasChanged makes update refill the glyph quads and re-center them with the new font's
     * metrics.
     */
    public void setFont(BitmapFonts font) {
        if (this.font != font) {
            this.font = font;
            rebuildShader = true;
            textHasChanged = true;
            update();
            textHasChanged = false;
        }
    }

    public BitmapFonts getFont() {
        return font;
    }

    /**
     * Only the transform changes, since the scale in getTextCenteringMat grows with textHeight;
     * the mesh is left untouched.
     */
    public void setTextHeight(float textHeight) {
        if (!MathUtils.isEqual(this.textHeight, textHeight)) {
            this.textHeight = textHeight;

            textCenteringHasChanged = true;
            update();
            textCenteringHasChanged = false;
        }
    }

    public float getTextHeight() {
        return textHeight;
    }

    /**
     * Only RGB is compared and copied, and the stored alpha is kept. In GLSL mode the value
     * reaches u_color, otherwise it becomes all four material colors.
     */
    public void setColor(Color3f color) {
        if (!MathUtils.isEqual(this.color.x, color.x) || !MathUtils.isEqual(this.color.y, color.y) || !MathUtils.isEqual(this.color.z, color.z)) {
            this.color.set(color.x, color.y, color.z, this.color.w);

            rebuildShader = true;
            update();
        }
    }

    public Color3f getColor() {
        return new Color3f(color.x, color.y, color.z);
    }

    public void setOutlineColor(Color3f color) {
        if (!MathUtils.isEqual(this.outlineColor.x, color.x) || !MathUtils.isEqual(this.outlineColor.y, color.y) || !MathUtils.isEqual(this.outlineColor.z, color.z)) {
            this.outlineColor.set(color.x, color.y, color.z, this.outlineColor.w);

            rebuildShader = true;
            update();
        }
    }

    public Color3f getOutlineColor() {
        return new Color3f(outlineColor.x, outlineColor.y, outlineColor.z);
    }

    public void setOutline(boolean outline) {
        if (this.outline != outline) {
            this.outline = outline;

            rebuildShader = true;
            update();
        }
    }

    public boolean getOutline() {
        return outline;
    }

    public void setOutlineWidth(float outlineWidth) {
        // Clamped to [0, 1] before the comparison, so 1.5 becomes 1 and counts as no change when
        // the width is already 1.
        outlineWidth = MathUtils.clamp(outlineWidth, 0, 1);

        if (!MathUtils.isEqual(this.outlineWidth, outlineWidth)) {
            this.outlineWidth = outlineWidth;

            rebuildShader = true;
            update();
        }
    }

    public float getOutlineWidth() {
        return outlineWidth;
    }

    public void setSoftEdges(boolean softEdges) {
        if ( this.softEdges != softEdges) {
            this.softEdges = softEdges;

            rebuildShader = true;
            update();
        }
    }

    public boolean getSoftEdges() {
        return softEdges;
    }

    public float getOuterEdgeThreshold() {
        return outerEdgeThreshold;
    }

    public void setOuterEdgeThreshold(float outerEdgeThreshold) {
        outerEdgeThreshold = MathUtils.clamp(outerEdgeThreshold, 0, 1);

        if (!MathUtils.isEqual(this.outerEdgeThreshold, outerEdgeThreshold)) {
            this.outerEdgeThreshold = outerEdgeThreshold;

            rebuildShader = true;
            update();
        }
    }

    public float getOuterSmoothPercentage() {
        return outerSmoothPercentage;
    }

    public void setOuterSmoothPercentage(float outerSmoothPercentage) {
        outerSmoothPercentage = MathUtils.clamp(outerSmoothPercentage, 0, 1);

        if (!MathUtils.isEqual(this.outerSmoothPercentage, outerSmoothPercentage)) {
            this.outerSmoothPercentage = outerSmoothPercentage;

            rebuildShader = true;
            update();
        }
    }

    public float getInnerSmoothPercentage() {
        return innerSmoothPercentage;
    }

    public void setInnerSmoothPercentage(float innerSmoothPercentage) {
        innerSmoothPercentage = MathUtils.clamp(innerSmoothPercentage, 0, 1);

        if (!MathUtils.isEqual(this.innerSmoothPercentage, innerSmoothPercentage)) {
            this.innerSmoothPercentage = innerSmoothPercentage;

            rebuildShader = true;
            update();
        }
    }

    public boolean getSoftenOutline() {
        return softenOutline;
    }

    public void setSoftenOutline(boolean softenOutline) {
        if (this.softenOutline != softenOutline) {
            this.softenOutline = softenOutline;

            rebuildShader = true;
            update();
        }
    }

    public boolean getAdaptiveFiltering() {
        return adaptiveFiltering;
    }

    public void setAdaptiveFiltering(boolean adaptiveFiltering) {
        if (this.adaptiveFiltering != adaptiveFiltering) {
            this.adaptiveFiltering = adaptiveFiltering;

            rebuildShader = true;
            update();
        }
    }

    public void setDepthBufferEnable(boolean b) {
        if (appearance.getRenderingAttributes().getDepthBufferEnable() != b) {
            appearance.getRenderingAttributes().setDepthBufferEnable(b);
            update();
        }
    }

    public void setCenteringOnWidth(boolean centerTextX) {
        if (this.centerTextX != centerTextX) {
            this.centerTextX = centerTextX;

            textCenteringHasChanged = true;
            update();
            textCenteringHasChanged = false;
        }
    }

    public void setCenteringOnHeight(boolean centerTextY) {
        if (this.centerTextY != centerTextY) {
            this.centerTextY = centerTextY;

            textCenteringHasChanged = true;
            update();
            textCenteringHasChanged = false;
        }
    }

    /**
     * Applies pending changes: the mesh is rebuilt when there is none yet or the reserved length changed,
     * otherwise the existing mesh and transform are updated in place.
     */
    private void update() {
        // Runs first, so bCharSet matches the current font before the text array, the mesh or the
        // centering read it.
        if (rebuildShader) getAppearance();

        // Only text or font changes can resize the reserved slots; other updates keep
        // currentLength.
        boolean lengthChanged = textHasChanged ? updateTextArray() : false;

        // A missing shape (the first call) or a new slot count needs a fresh QuadArray, because
        // its vertex count is fixed when it is created.
        if (shape == null || lengthChanged) {
            createMesh();
        } else if (textHasChanged) {
            // The slot count is unchanged, so the existing arrays are refilled and handed back
            // through updateData, letting the renderer pick up the new values. The text is then
            // re-centered, because its width may have changed.
            if (shape.getGeometry() instanceof QuadArray) {
                QuadArray qa = (QuadArray) shape.getGeometry();
                updateMesh();
                qa.updateData(geometryUpdater);
            }

            tg.setTransform(getTextCenteringMat());
        } else if (textCenteringHasChanged) {
            tg.setTransform(getTextCenteringMat());
        }
    }

    /**
     * Copies the text into `textArr`, padded with spaces to `currentLength`. The reserved length grows to the
     * next power of two when the text is longer, and shrinks to the next power of two when the text is shorter
     * than half of it.
     * @return true if text array length was changed, false otherwise
     */
    private boolean updateTextArray () {
        // With 8 slots, a 10-character text grows to 1 << 4 = 16. Dropping to 3 characters (below
        // 16/2) shrinks that to 1 << 2 = 4. A 5-character text with 8 slots keeps 8 and is only
        // padded, and an empty text ends with 1 slot.
        boolean changed = false;

        int textLength = text.length();
        textArr = text.toCharArray();

        if (textLength > currentLength) {
            //expand array if above max index
            int newLength = 1 << nextPow2(textLength);
            if (newLength > currentLength) {
                currentLength = newLength;
                changed = true;
            }
        } else if (textLength < currentLength/2) {
            //trim array
            int newLength = 1 << nextPow2(textLength);
            if (newLength < currentLength) {
                currentLength = newLength;
                changed = true;
            }
        }

        //always pad if longer
        textArr = padToLength(textArr, currentLength, ' ');
        return changed;
    }

    /**
     * Returns the exponent of the smallest power of two that is at least n (0 for n == 0).
     */
    private static int nextPow2(int n) {
        // For example, n = 10 gives n-1 = 9 with 28 leading zeros, so 4 (16). n = 16 gives 15,
        // also 4, so exact powers map to themselves, and n = 1 gives 0.
        return (n == 0) ? 0 : (32 - Integer.numberOfLeadingZeros(n-1));
    }

    /**
     * src must not be longer than newLength or arraycopy throws; updateTextArray ensures this by
     * growing currentLength first.
     */
    private static char[] padToLength(char[] src, int newLength, char padding) {

        char[] dst = new char[newLength];

        // Only the tail past src.length is filled, because the copy below overwrites the head.
        for (int i = src.length; i < dst.length; i++) {
            dst[i] = padding; //init
        }
        System.arraycopy(src, 0, dst, 0, src.length);

        return dst;
    }


    private void createMesh() {

        // Drops the previous transform and shape before the new ones are added, so rootBG holds
        // one mesh.
        rootBG.removeAllChildren();

        int len = currentLength;

        QuadArray qa = new QuadArray(4 * len, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.BY_REFERENCE);
        // needed to swap the referenced arrays in updateData
        qa.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
        
        // For example, 8 slots give 32 vertices, 96 coordinate floats and 64 texture floats.
        coords = new float[3 * 4 * len];
        texCoords = new float[2 * 4 * len];
        normals = new float[3 * 4 * len];

        // Filled before the arrays are attached, so the shape is complete when it is first added.
        updateMesh();

        qa.setCoordRefFloat(coords);
        qa.setTexCoordRefFloat(0, texCoords);
        qa.setNormalRefFloat(normals);

        shape = new SortableShape(qa, appearance, Integer.MAX_VALUE);
        // update reads shape.getGeometry() later, when the shape may already be live.
        shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

        // tg is kept so that later updates can reset only the transform.
        tg = SGUtils.createTransformGroup(getTextCenteringMat(), shape);
        rootBG.addChild(SGUtils.wrapInBrancGroup(tg));
    }

    private void updateMesh() {

        float startPos = 0;
        int vVal = 0;
        int tVal = 0;

        // Padding spaces get quads too, placed after the text.
        char[] textArr = this.textArr;

        // Each slot moves the offsets by one quad even when the glyph is missing, so slot i always
        // holds textArr[i]. A missing glyph leaves its slot with whatever the arrays held and does
        // not advance startPos.
        for (int i = 0; i < textArr.length; i++) {

            BitmapCharacter bChar = bCharSet.getCharacter(textArr[i]);

            if (bChar != null) {
                DistanceFieldUtils.updateMesh(vVal, tVal, startPos, coords, texCoords, normals, bChar, bCharSet);
                startPos += bChar.xAdvance;
            } else {
                log.log(Level.WARNING, "Could not get BitmapCharacter for char: {0}", textArr[i]);
            }

            vVal += 12; //4 vertexes * 3 coordinates
            tVal += 8;
        }
    }

    private void getAppearance() {
        if (useGLSL) {
            bCharSet = font.getDistanceFieldFont();

            getUniform("u_color", (ShaderAppearance) appearance).setValue(color);
            getUniform("u_outline_color", (ShaderAppearance) appearance).setValue(outlineColor);
            // Booleans are passed to the shader as the ints 1 and 0.
            getUniform("u_outline", (ShaderAppearance) appearance).setValue(outline ? 1 : 0);
            getUniform("u_outline_width", (ShaderAppearance) appearance).setValue(outlineWidth);
            getUniform("u_soft_edges", (ShaderAppearance) appearance).setValue(softEdges ? 1 : 0);

            getUniform("u_soften_outline", (ShaderAppearance) appearance).setValue(softenOutline ? 1 : 0);
            getUniform("u_adaptive_filtering", (ShaderAppearance) appearance).setValue(adaptiveFiltering ? 1 : 0);
            getUniform("u_outer_edge_threshold", (ShaderAppearance) appearance).setValue(outerEdgeThreshold);
            getUniform("u_outer_smooth_percentage", (ShaderAppearance) appearance).setValue(outerSmoothPercentage);
            getUniform("u_inner_smooth_percentage", (ShaderAppearance) appearance).setValue(innerSmoothPercentage);

        } else {
            // Without GLSL the plain font is used, and all four material colors are set to the one
            // RGB value.
            bCharSet = font.getNormalFont();
            Color3f c3f = new Color3f(color.x, color.y, color.z);

            appearance.getMaterial().setAmbientColor(c3f);
            appearance.getMaterial().setDiffuseColor(c3f);
            appearance.getMaterial().setSpecularColor(c3f);
            appearance.getMaterial().setEmissiveColor(c3f);
        }
        // Runs in both modes, because a font change swaps bCharSet and with it the texture.
        appearance.setTexture(bCharSet.getTexture());
        rebuildShader = false;
    }

    private Mat4 getTextCenteringMat() {
        Vec3 transl = new Vec3();

        // Measures text rather than the padded textArr, so trailing padding quads do not shift the
        // centering.
        if (centerTextX) {
            float textWidth = DistanceFieldUtils.getTextWidth(text, bCharSet);
            transl.x = -textWidth / 2;
        }

        if (centerTextY) {
            float maxHeightOffs = 0;
            for (char c : text.toCharArray()) {
                BitmapCharacter bChar = bCharSet.getCharacter(c);
                if (bChar != null && bChar.yOffset > maxHeightOffs) {
                    maxHeightOffs = bChar.yOffset;
                }
            }
            // For example, with lineHeight 64, a largest yOffset of 10 and scaleH 512: (64 - 10) *
            // 0.5 = 27, divided by 512 gives about 0.0527, halved gives about 0.0264, so y =
            // -0.0264.
            float topMargin = bCharSet.common.lineHeight - maxHeightOffs;
            topMargin *= 0.5f;
            topMargin /= (float) bCharSet.common.scaleH;
            topMargin /= 2f;
            transl.y = -topMargin;

        }

        //Scale so that the font's line height equals textHeight
        float h = (float) bCharSet.common.lineHeight / (float) bCharSet.common.scaleH;
        // For example, lineHeight 64 and scaleH 512 give h = 0.125, so a textHeight of 1 scales by
        // 8.
        return new Mat4().scale(textHeight / h).translate(transl);
    }

    /**
     * Each name must exist in the appearance's shader attribute set, because getAppearance uses
     * the result without a null check.
     */
    private static ShaderAttributeObject getUniform(String name, ShaderAppearance appearance) {
        return (ShaderAttributeObject) appearance.getShaderAttributeSet().get(name);
    }

    /**
     * Runs inside QuadArray.updateData and re-sets the three backing arrays on the geometry;
     * geometry that is not a QuadArray is ignored.
     */
    private final GeometryUpdater geometryUpdater = new GeometryUpdater() {
        @Override
        public void updateData(Geometry geometry) {

            if (geometry != null && geometry instanceof QuadArray) {
                QuadArray qa = (QuadArray) geometry;

                qa.setCoordRefFloat(coords);
                qa.setTexCoordRefFloat(0, texCoords);
                qa.setNormalRefFloat(normals);
            }
        }
    };

    public static void main(String[] args) {

        boolean RESET_ROTATION_TOP = true;

        // Runs before any DistanceFieldText is created, so the instance sees the canvas's GLSL
        // support.
        configure(ObjectViewer.createCanvas());

        String sample = "Hello, world! jygJYG 1234567890";
        int minLen = 64;
        int nDigits = 0;

        // The sample has 31 characters, so 33 random digits bring it to 64, and setText then grows
        // the reserved slots from 8 to 64.
        int currentLength = sample.length();
        if (currentLength < minLen) {
            for (int i = 0; i < minLen-currentLength; i++) {
                nDigits = (int) (Math.random() * 10);
                sample += nDigits;
            }
        }

        ObjectViewer.view(createDF(RESET_ROTATION_TOP, sample, BitmapFonts.ArialBlack));
    }

    static BranchGroup createDF(boolean resetRotationTop, String sample, BitmapFonts font) {
        DistanceFieldText df = new DistanceFieldText();
        df.setText(sample);
        // Each setter runs its own update. Passing ArialBlack, the default, changes nothing.
        df.setFont(font);
        df.setTextHeight(1);
        df.setColor(new Color3f(1, 1, 1));
        df.setOutlineColor(new Color3f(0, 0, 0));
        df.setOutline(true);
        df.setSoftEdges(true);
        df.setCenteringOnWidth(true);
        df.setCenteringOnHeight(true);

        Mat4 mat = new Mat4();

        if (resetRotationTop) {
            // When resetRotationTop is set, the label is turned by -π/2 through the first Euler
            // angle.
            mat.rotateEuler(-(float) Math.PI / 2f, 0, 0);
        }

        return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(mat, df.getObject()));
    }
}
