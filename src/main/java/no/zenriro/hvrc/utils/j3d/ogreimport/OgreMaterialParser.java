package no.zenriro.hvrc.utils.j3d.ogreimport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.collada.ColladaHandler;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

public class OgreMaterialParser {

    public static class OgreMaterial {

        String name;
        float alpha = 0;
        Appearance appearance = new Appearance();

        OgreMaterial() {
            appearance.setMaterial(new Material());
        }

        @Override
        public String toString() {
            return "OgreMaterial{" + "name='" + name + "' ambient='" + SGUtils.getAmbientColor(appearance.getMaterial()) + "' diffuse='" + SGUtils.getDiffuseColor(appearance.getMaterial()) + "' specular='" + SGUtils.getSpecularColor(appearance.getMaterial()) + "' emissive='" + SGUtils.getEmissiveColor(appearance.getMaterial()) + "'}";
        }
    }

    public static void main(String[] args) {
        try {
            OgreMaterialParser ogreMaterialParser = new OgreMaterialParser();
            ogreMaterialParser.load(new File("C:\\temp\\ogre_export\\model.material").toURI().toURL(),null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.exit(0);
        }
    }
    private String generateFiltering(Appearance app) {
        String result = "filtering";
        Texture tex = app.getTexture();
        int minfilter = tex.getMinFilter();
        switch (minfilter) {
            case Texture.FASTEST:
            case Texture.BASE_LEVEL_POINT:
            case Texture.MULTI_LEVEL_POINT:
                result += " point";
                break;
            default:
                result += " linear";
        }
        int magfilter = tex.getMagFilter();
        switch (magfilter) {
            case Texture.FASTEST:
            case Texture.BASE_LEVEL_POINT:

                result += " point";
                break;
            default:
                result += " linear";
        }
        switch (minfilter) {
            case Texture.MULTI_LEVEL_LINEAR:
            case Texture.MULTI_LEVEL_POINT:
            case Texture.NICEST:
                result += " linear";
                break;
            default:
                result += " none";
        }
        return result;
    }

    public static Map<String, OgreMaterial> load(URL materialFile, URL base) {
        try {
            final Map<String, OgreMaterialParser.OgreMaterial> materialMap = new HashMap<String, OgreMaterialParser.OgreMaterial>();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(materialFile.openStream()))) {
                OgreMaterial next = readMaterial(br, base);
                while (next != null) {
                    materialMap.put(next.name, next);
                    next = readMaterial(br, base);
                }
            }
            return materialMap;
        } catch (Exception e) {
            System.err.println("Failed to load materials from " + materialFile + " :" + e.getMessage());
            return new HashMap<String, OgreMaterial>();
        }
    }

    private static OgreMaterial readMaterial(BufferedReader br, URL base)
            throws IOException {
        OgreMaterial m = new OgreMaterial();
        // Read up to next 'material'
        String line;
        String[] params;
        int nestCount = 0;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            params = line.split(" ");
            if (line.isEmpty()) {
            } else if (line.startsWith("{")) {
                ++nestCount;
            } else if (line.startsWith("}")) {
                --nestCount;
                if (nestCount == 0) {
                    break;
                }
            } else if (line.startsWith("material")) {
                m.name = params[1];
            } else if (line.startsWith("ambient")) {
                m.appearance.getMaterial().setAmbientColor(getColor3f(params));
            } else if (line.startsWith("diffuse")) {
                m.appearance.getMaterial().setDiffuseColor(getColor3f(params));
                m.alpha = params.length > 4 ? Float.parseFloat(params[4]) : 1f;
            } else if (line.startsWith("specular")) {
                m.appearance.getMaterial().setSpecularColor(getColor3f(params));
                m.appearance.getMaterial().setShininess(Float.parseFloat(params[params.length - 1]));
            } else if (line.startsWith("emissive")) {
                m.appearance.getMaterial().setEmissiveColor(getColor3f(params));
            } else if (line.startsWith("texture ")) {
                Texture texture = ColladaHandler.loadTexture(base.toString(),line.substring("texture ".length()),true,true);
                m.appearance.setTexture(texture);
            } else if (line.startsWith("scene_blend")) {
                String scene_blend = params[1];
                if (scene_blend.equals("alpha_blend")) {
                    m.appearance.setTransparencyAttributes(
                            new TransparencyAttributes(TransparencyAttributes.BLENDED, 1f - m.alpha));
                }

            } else if (line.startsWith("cull_hardware ")) {
                String cullMode = params[1];
                if ("anticlockwise".equals(cullMode)) {
                    m.appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_FRONT, 0.0f));
                } else if ("none".equals(cullMode)) {
                    m.appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f));
                }
            }
        }
        return m.name == null ? null : m;
    }

    private static Color3f getColor3f(String[] params) {
        return new Color3f(XMLUtils.toFloats(java.util.Arrays.copyOfRange(params, 1, params.length)));
    }
}
