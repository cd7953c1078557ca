/*
 * Swing window that round-trips a COLLADA file: it loads a model from a fixed path, exports the
 * scene back to COLLADA text with names taken from the loaded named-object table, writes that text
 * to a file, parses it again from a string, and shows the original and the reloaded scene one
 * above the other. Each view gets its own SimpleUniverse and a camera placed from the scene's
 * bounding box, and default lights are added only when a scene has none, so the two results can be
 * compared by eye.
 */
package no.zenriro.hvrc.utils.j3d.collada;

import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.swing.JFrame;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3f;

/**
 * The test application for the COLLADA loader.
 */
public class SAXLoaderTestApp extends JFrame {

	/**
	 * Model path read by both the constructor and createScene1.
	 */
	String path = "F:\\temp\\test\\Konseptskisser etter ws 1_8.dae";

    public SAXLoaderTestApp() throws IOException {
        final Scene s1 = new SAXLoader().load(this.path);
        final BranchGroup scene = s1.getSceneGroup();
        System.out.println(s1.getNamedObjects());

        // Map keyed by node, as getName below looks nodes up in it and casts the value to String.
        final Map objectNames = TextureWriterUser.getObjectNames(s1.getNamedObjects());

        // Every texture gets a null URL, and a node's name comes from objectNames, which gives
        // null for a node missing from it.
        final VrmlTools.User user = new VrmlTools.User() {
            @Override
            public String getTextureUrl(Texture2D texture) {
                return null;
            }

            @Override
            public String getName(Node node) {
                return (String)objectNames.get(node);
            }
        };

        final ColladaExporter.Builder builder = new ColladaExporter.Builder().setUser(user);
        // The exporter's root element is rendered to text, which is both written to disk and
        // parsed again below.
        final String collada = builder.build(scene).colladaElem.toString();
        try(FileOutputStream out = new FileOutputStream(new File("F:\\temp\\test\\a.dae"))) {
            // Encoded as UTF-8 bytes; the stream is closed by try-with-resources even if the write
            // fails.
            out.write(collada.getBytes("Utf-8"));
        }
        // Loading from a Reader makes SAXLoader resolve relative references against the current
        // working directory, not the source file's folder.
        final Scene s2 = new SAXLoader().load(new StringReader(collada));
        final BranchGroup scene2 = s2.getSceneGroup();
        final Canvas3D c3d1 = createUniverse(scene);
        final Canvas3D c3d2 = createUniverse(scene2);
        // Two rows and one column: the original scene on top and the reloaded one below.
        getContentPane().setLayout(new GridLayout(2, 1));
        getContentPane().add(c3d1);
        getContentPane().add(c3d2);
        setBounds(0, 0, 640, 800);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setVisible(true);
    }

    private Canvas3D createUniverse(BranchGroup scene) {
        // Lights are added only when the scene has none, so lights present in the file are left as
        // they are.
        if (SGUtils.getNodesByType(scene, Light.class).length == 0) {
            addLights(scene);
        }
        final GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        final Canvas3D c3d = new Canvas3D(config);
        SimpleUniverse simpleU = new SimpleUniverse(c3d);
        final View view = c3d.getView();
        // The far clip distance of 10000 keeps large models from being cut off at the back.
        view.setBackClipDistance(10000.0);
        // Transform group 0 of the viewing platform carries the camera, and its transform is
        // replaced outright.
        TransformGroup viewTG = simpleU.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
        final BBox sceneBBox = new BBox(scene.getBounds());
        final Mat4 m4 = new Mat4();
        m4.translate(sceneBBox.getCenter());
        m4.rotateEuler(-0.7f, -0.2f, 0);
        // The camera is moved to the box center, turned by the Euler angles, then moved back along
        // its own z axis by the box diagonal plus 0.1; for a size of (3, 4, 0) it sits 5.1 from
        // the center.
        m4.translate(0, 0, sceneBBox.getSize().length() + 0.1f);
        viewTG.setTransform(m4);
        // addLights runs before this call, while the scene is not yet live in a universe and can
        // still take new children.
        simpleU.addBranchGraph(scene);
        return c3d;
    }

    private BranchGroup createScene1() throws IOException {
        final Scene s = new SAXLoader().load(this.path);
        final BranchGroup scene = s.getSceneGroup();
        return scene;
    }

    /**
     * Adds two white directional lights aimed in opposing directions and a white ambient light,
     * each with infinite bounds so they reach the whole scene.
     */
    void addLights(BranchGroup scene) {
        DirectionalLight dirLightPos = new DirectionalLight(true, new Color3f(1.0f, 1.0f, 1.0f), new Vector3f(1.0f, -1.0f, 0.5f));
        BoundingSphere bounds = new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY);
        dirLightPos.setInfluencingBounds(bounds);
        scene.addChild(dirLightPos);
        DirectionalLight dirLightNeg = new DirectionalLight(true, new Color3f(1.0f, 1.0f, 1.0f), new Vector3f(-1.0f, 0.0f, -0.5f));
        dirLightNeg.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        scene.addChild(dirLightNeg);
        AmbientLight ambientLight = new AmbientLight(true, new Color3f(1.0f, 1.0f, 1.0f));
        ambientLight.setInfluencingBounds(bounds);
        scene.addChild(ambientLight);
    }

    /**
     * Prints only the translation part of each TransformGroup's transform under the scene.
     */
    void printTransforms(BranchGroup scene) {
        System.out.println("---------------------- Transforms -------------------");
        final TransformGroup[] tgs = SGUtils.getNodesByType(scene, TransformGroup.class);
        for (TransformGroup tg : tgs) {
            final Mat4 m4 = SGUtils.getTransform(tg);
            System.out.println(m4.getTranslation());
        }
    }

    /**
     * Start the test program
     */
    public static void main(String[] args) {
        try {
            // The constructor builds and shows the window; any load or write failure is printed
            // and the window is not shown.
            new SAXLoaderTestApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
