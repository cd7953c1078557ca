/*
 * Switches every shape under a node between its own colors and gray copies, covering materials,
 * textures and per-vertex colors. setNode records the originals for each Appearance and Shape3D.
 * applyGrayscale then swaps in gray clones, which are built once and cached by original, or puts
 * the originals back. The flag may be set before or after setNode, because setNode reapplies gray
 * when the flag is already on.
 */
package no.zenriro.hvrc.utils.j3d;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.vecmath.Color3f;

public class Monochrome {

    private boolean monochrome = false;
    /**
     * Original texture and material for each Appearance, captured by setNode so that turning
     * monochrome off can restore them.
     */
    private final Map<Appearance, Texture> appToColorTexture = new HashMap<>();
    private final Map<Appearance, Material> appToColorMaterials = new HashMap<>();
    /**
     * Gray clones keyed by their original component, so repeated toggling reuses one copy instead
     * of cloning again.
     */
    private final Map<Texture, Texture> colorToGrayscaleTexture = new HashMap<>();
    private final Map<Material, Material> colorToGrayscaleMaterial = new HashMap<>();
    private final Map<Shape3D, GeometryArray> shapeToColorGeom = new HashMap<>();
    private final Map<GeometryArray, GeometryArray> colorToGrayscaleGeom = new HashMap<>();

    public void setMonochrome(boolean monochrome) {
        this.monochrome = monochrome;
        applyGrayscale();
    }

    public boolean isMonochrome() {
        return monochrome;
    }

    /**
     * Clearing every cache first drops gray copies built for a previous node. Write capabilities
     * are set on each recorded appearance and shape so that applyGrayscale may later replace its
     * material, texture or geometry.
     */
    public void setNode(Node node) {
        appToColorTexture.clear();
        appToColorMaterials.clear();
        colorToGrayscaleTexture.clear();
        colorToGrayscaleMaterial.clear();
        shapeToColorGeom.clear();
        colorToGrayscaleGeom.clear();
        for (Shape3D shape : SGUtils.getNodesByType(node, Shape3D.class)) {
            Appearance app = shape.getAppearance();
            // A shape without an Appearance contributes neither a texture nor a material.
            Texture tex = app == null ? null : app.getTexture();
            if (tex != null) {
                app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
                appToColorTexture.put(app, tex);
            }
            Material mat = app == null ? null : app.getMaterial();
            if (mat != null) {
                app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
                appToColorMaterials.put(app, mat);
            }
            // Only geometry whose vertex format has the COLOR_3 bit is tracked; other geometry has
            // no per-vertex colors to convert.
            if (shape.getGeometry() instanceof GeometryArray array && hasColor(array)) {
                shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
                shapeToColorGeom.put(shape, array);
            }
        }
        if (isMonochrome()) {
            applyGrayscale();
        }
    }

    private boolean hasColor(GeometryArray array) {
        return (array.getVertexFormat() & GeometryArray.COLOR_3) != 0;
    }

    private void applyGrayscale() {
        for (Appearance app : appToColorMaterials.keySet()) {
            Material mat = appToColorMaterials.get(app);
            if (monochrome) {
                Material graymat = colorToGrayscaleMaterial.get(mat);
                if (graymat == null && mat != null) {
                    graymat = (Material)mat.cloneNodeComponent(true);
                    Color3f color3f = new Color3f();
                    graymat.getDiffuseColor(color3f);
                    // clamp runs on color3f before its y and z are read, because Java evaluates
                    // arguments left to right. All three components are therefore in 0..1, as the
                    // float constructor of java.awt.Color requires. getColorComponents(null)
                    // returns the gray again as floats in 0..1.
                    graymat.setDiffuseColor(new Color3f(new Color(toGrayscale(new Color(clamp(color3f).x, color3f.y, color3f.z).getRGB())).getColorComponents(null)));
                    graymat.getSpecularColor(color3f);
                    graymat.setSpecularColor(new Color3f(new Color(toGrayscale(new Color(clamp(color3f).x, color3f.y, color3f.z).getRGB())).getColorComponents(null)));
                    graymat.getAmbientColor(color3f);
                    graymat.setAmbientColor(new Color3f(new Color(toGrayscale(new Color(clamp(color3f).x, color3f.y, color3f.z).getRGB())).getColorComponents(null)));
                    graymat.getEmissiveColor(color3f);
                    graymat.setEmissiveColor(new Color3f(new Color(toGrayscale(new Color(clamp(color3f).x, color3f.y, color3f.z).getRGB())).getColorComponents(null)));
                    colorToGrayscaleMaterial.put(mat, graymat);
                }
                app.setMaterial(graymat);
            } else {
                app.setMaterial(mat);
            }
        }

        for (Appearance app : appToColorTexture.keySet()) {
            Texture tex = appToColorTexture.get(app);
            if (monochrome) {
                Texture grayTex = colorToGrayscaleTexture.get(tex);
                if (grayTex == null && tex != null) {
                    // Only the deep clone is converted; each 2D image in it is rewritten and set
                    // back. The original texture is kept for the off state.
                    grayTex = (Texture) tex.cloneNodeComponent(true);
                    for (ImageComponent img : grayTex.getImages()) {
                        if (img instanceof ImageComponent2D imgcomp2D) {
                            imgcomp2D.set(toGrayscale(imgcomp2D.getImage()));
                        }
                    }
                    colorToGrayscaleTexture.put(tex, grayTex);
                }
                app.setTexture(grayTex);
            } else {
                app.setTexture(tex);
            }
        }
        for (Shape3D shape : shapeToColorGeom.keySet()) {
            GeometryArray origGeom = shapeToColorGeom.get(shape);
            if (monochrome) {
                GeometryArray grayscaleGeom = colorToGrayscaleGeom.get(origGeom);
                if (grayscaleGeom == null) {
                    // Colors are replaced on the clone, not on origGeom, so switching back shows
                    // the original colors.
                    grayscaleGeom = toGrayscale((GeometryArray) origGeom.cloneNodeComponent(true));
                    colorToGrayscaleGeom.put(origGeom, grayscaleGeom);
                }
                shape.setGeometry(grayscaleGeom);
            } else {
                shape.setGeometry(origGeom);
            }
        }
    }

    private Color3f clamp(Color3f color3f) {
        // keep each component within 0..1
        color3f.x = MathUtils.clamp(color3f.x, 0, 1);
        color3f.y = MathUtils.clamp(color3f.y, 0, 1);
        color3f.z = MathUtils.clamp(color3f.z, 0, 1);
        return color3f;
    }

    private GeometryArray toGrayscale(GeometryArray geom) {
        Color3f[] colors = getColors(geom);
	for (Color3f c : colors) {
            c.set(new Color(toGrayscale(new Color(c.x, c.y, c.z).getRGB())).getColorComponents(null));
        }
        geom.setColors(0, colors);
        return geom;
    }
    
    private Color3f[] getColors(GeometryArray array) {
    	// getColors copies into the supplied objects, so each slot must already hold a Color3f.
    	Color3f[] colors = new Color3f[array.getVertexCount()];
    	for (int i = 0;i < colors.length; i++) {
    		colors[i] = new Color3f();
    	}
        array.getColors(0, colors);
        return colors;
    }
    

    /**
     * Reads all pixels as packed ARGB into one array, using the image width as scan width. Each
     * pixel is converted, and the pixels are written back into the same image, which is also
     * returned.
     */
    private BufferedImage toGrayscale(BufferedImage image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = toGrayscale(pixels[i]);
        }
        image.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
        return image;
    }

    private int toGrayscale(int rgb) {
        // Weights are 0.11 for blue, 0.59 for green and 0.30 for red, truncated to int. Pure red
        // 0xFF0000 gives (int)(0.30*255) = 76, so the result is 0x4C4C4C with the original alpha
        // byte kept.
        int g = (int) (0.11 * (rgb & 0xFF) + 0.59 * ((rgb & 0xFF00) >> 8) + 0.30 * ((rgb & 0xFF0000) >> 16));
        return (rgb & 0xFF000000) | (g << 16) | (g << 8) | g;
    }

}
