package no.zenriro.hvrc.utils.j3d.ogreimport;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.collada.ColladaHandler;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple4f;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OgreHandler extends DefaultHandler {

    public static void main(String[] args) {
        try {
            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ogreimport.OgreLoader",null,"scene");
            ObjectViewer.view(PluggableLoader.load(new File("C:\\temp\\ogre\\export.scene").toURI().toURL()).getSceneGroup());
          
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    static Map c3dMap = null;
    static Boolean isTextureAutoMipMapGenerationAvailable = null;

    static boolean isTextureAutoMipMapGenerationAvailable() {
        if (isTextureAutoMipMapGenerationAvailable != null) {
            return isTextureAutoMipMapGenerationAvailable;
        }
        if (c3dMap == null) {
            c3dMap = new Canvas3D(SimpleUniverse.getPreferredConfiguration()).queryProperties();
        }
        if (c3dMap != null) {
            isTextureAutoMipMapGenerationAvailable = (Boolean) c3dMap.get("textureAutoMipMapGenerationAvailable");
            if (isTextureAutoMipMapGenerationAvailable == null) {
                isTextureAutoMipMapGenerationAvailable = false;
            }
        }
        return isTextureAutoMipMapGenerationAvailable;
    }
    // base path of loaded file
    final URL base;
    final EnumSet<OgreLoader.Settings> settings;
    StringBuilder characters = new StringBuilder();
    final Stack<String> parentNames = new Stack();
    final Stack<Map<String, String>> attributesStack = new Stack();
    final Map<String, Group> visualSceneMap = new HashMap();
    BranchGroup rootBG = SGUtils.createBranchGroup();
    final Hashtable namedObjects = new Hashtable();
    final Stack<TransformGroup> nodeStack = new Stack();
    String initFrom = "";
    final Map<String, Light> lightsLibrary = new HashMap<String, Light>();
    final Map<String, OgreMaterialParser.OgreMaterial> materialMap = new HashMap<String, OgreMaterialParser.OgreMaterial>();
    final Collection<Runnable> postProcess = new ArrayList<Runnable>();

    OgreHandler(URL base, EnumSet<OgreLoader.Settings> settings) {
        this.base = base;
        this.settings = settings;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        final Map<String, String> attributes = ColladaHandler.toMap(atts);
        String parentName = parentNames.size() == 0 ? "" : parentNames.peek();
        characters = new StringBuilder();
        if ("node".equals(qName)) {
            final TransformGroup tg = new TransformGroup();
            nodeStack.push(tg);
        } else if ("position".equals(qName)) {
            Vec3 v = getXYZ(attributes);
            final TransformGroup tg = nodeStack.peek();
            tg.setTransform(SGUtils.getTransform(tg).setTranslation_(v));
        } else if ("quaternion".equals(qName)) {
            final Quat4f quat = new Quat4f(getXYZW(attributes));
            final TransformGroup tg = nodeStack.peek();
            final Mat4 transform = SGUtils.getTransform(tg);
            transform.setRotation(quat);
            tg.setTransform(transform);
        } else if ("scale".equals(qName)) {
            Vec3 v = getXYZ(attributes);
            final TransformGroup tg = nodeStack.peek();
            tg.setTransform(SGUtils.getTransform(tg).setScale(v));
        } else if ("entity".equals(qName)) {
            String name = attributes.get("name");
            String meshFile = attributes.get("meshFile") + ".xml";
            addEntityLater(nodeStack.peek(), name, meshFile);
        }
        attributesStack.push(attributes);
        parentNames.push(qName);
    }

    private void addEntityLater(final TransformGroup tg, final String name, final String meshFile) {
        postProcess.add(new Runnable() {
            public void run() {
                BranchGroup mesh = loadMesh(meshFile);
                tg.addChild(mesh);
            }
        });
    }

    private BranchGroup loadMesh(String meshFile) {
        return OgreMeshHandler.load(toUrl(meshFile), materialMap);
    }

    private Vec3 getXYZ(Map<String, String> attributes) {
        return new Vec3(
                Float.parseFloat(attributes.get("x")),
                Float.parseFloat(attributes.get("y")),
                Float.parseFloat(attributes.get("z")));
    }

    private Tuple4f getXYZW(Map<String, String> attributes) {
        return new Point4f(
                Float.parseFloat(attributes.get("x")),
                Float.parseFloat(attributes.get("y")),
                Float.parseFloat(attributes.get("z")),
                Float.parseFloat(attributes.get("w")));
    }

    @Override
    public void characters(char buf[], int offset, int len) throws SAXException {
        characters.append(buf, offset, len);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {
            endElementImpl(uri, localName, qName);
        } catch (Exception e) {
            System.err.println(e.getMessage() + " error in " + qName + " " + attributesStack.peek());
            for (int i = 0; i < parentNames.size(); i++) {
                System.err.println(parentNames.get(i) + " " + attributesStack.get(i));
            }
            System.err.println(qName);
            e.printStackTrace();
        }
    }

    private URL toUrl(String url) {
        String _url = url.replace("\\", "/");//assets\textures\Terrain\Splat\dirt_dry.jpg
        if (_url.startsWith("file://") && !_url.startsWith("file:///")) {
            _url = "file:///" + _url.substring("file://".length());
        }
        _url = _url.replace(" ", "%20");
        try {
            return new URI(_url).toURL();
        } catch (MalformedURLException | IllegalArgumentException ex) {
            // relative path
            try {
                return new URI(base + "/" + _url).toURL();
            } catch (MalformedURLException ex1) {
            } catch (URISyntaxException ex1) {
                System.getLogger(OgreHandler.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex1);
            }
            return null;
        } catch (URISyntaxException ex) {
            System.getLogger(OgreHandler.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
        }
        return null;
    }

    public void endElementImpl(String uri, String localName, String qName) {
        parentNames.pop();
        String parentName = parentNames.size() == 0 ? "" : parentNames.peek();
        Map<String, String> attributes = attributesStack.pop();
        
        if ("file".equals(qName) && "item".equals(parentName) 
                && "externals".equals(parentNames.get(parentNames.size() - 2)) &&
                "material".equals(attributesStack.peek().get("type"))) {
            Map<String, OgreMaterialParser.OgreMaterial> materials = OgreMaterialParser.load(
                    toUrl(attributes.get("name")), base);
            if (materials != null) {
                materialMap.putAll(materials);
            }
        } else if ("node".equals(qName)) {
            final TransformGroup tg = nodeStack.pop();
            if (nodeStack.size() == 0) {
                rootBG.addChild(tg);
            } else {
                nodeStack.peek().addChild(tg);
            }
            if (attributes.get("name") != null) {
                namedObjects.put(attributes.get("name"), tg);
            }
        }
    }

    @Override
    public void endDocument() {
        for (Runnable r : postProcess) {
            r.run();
        }
        postProcess.clear();
    }
}
