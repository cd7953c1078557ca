/*
 * Opens a Java 3D window for checking how a clipping view cone behaves as it is moved around the
 * scene graph. The scene holds a ground grid, lights, a background, two grey boxes and two red
 * sphere-and-box markers under separately rotated transform groups. A green sphere carrying the
 * view cone starts attached under the first marker. Keys 1 to 5 on the canvas move, detach,
 * recreate, rebuild or toggle the cone's clipping, and a per-key pressed flag makes a held key act
 * once. The static geometry and appearance helpers build every shape used here.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.viewcone.ViewCone;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;

public class ModelClipTest {

    public static void main(String[] args) {
        view();
    }

    static void view() {
        // Any exception during setup is printed, and the window is then not shown.
        try {
            // Create frame with canvas
            JFrame win = new JFrame();
            win.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
            canvas.setSize(800, 600);

            // Platform for canvas in simple universe
            SimpleUniverse universe = new SimpleUniverse(canvas);

            // Set clip plane
            universe.getCanvas().getView().setBackClipDistance(1000);
            // Geometry nearer than 0.1 or farther than 1000 units from the eye is not drawn.
            universe.getCanvas().getView().setFrontClipDistance(0.1);

            // Adds mouse rotation behavior to root transform group
            TransformGroup root = universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
            // The examine behaviour drives transform group 0 of the viewing platform, the same
            // group whose starting pose is set further down.
            ExamineBehavior examine = new ExamineBehavior(canvas, root);
            examine.distance = 20;

            BranchGroup contentBranchGroup = SGUtils.createBranchGroup();
            // The two grey unit boxes sit on the ground at x = 1 and x = -1. Each spans half a
            // unit either side of its centre, so they touch at x = 0.
            contentBranchGroup.addChild(SGUtils.createTransformGroup(new Vec3(1, 0, 0), getBox(new Color3f(0.3f, 0.3f, 0.3f), new Vec3(1, 1, 1))));
            contentBranchGroup.addChild(SGUtils.createTransformGroup(new Vec3(-1, 0, 0), getBox(new Color3f(0.6f, 0.6f, 0.6f), new Vec3(1, 1, 1))));

            universe.addBranchGraph(createGrid());
            universe.addBranchGraph(SGUtils.createIndoorLights());
            universe.addBranchGraph(contentBranchGroup);

            // Background
            universe.addBranchGraph(SGUtils.wrapInBrancGroup(SGUtils.createBackground(0.8f, 0.8f, 1f)));

            // Set up examine behaviour
            universe.addBranchGraph(SGUtils.wrapInBrancGroup(examine));

            //create bgPos0
            BranchGroup bgPos0 = SGUtils.createBranchGroup();

            {
                // create test object
                // bg0 contains stuff at pos 0
                TransformGroup cube_pos0 = SGUtils.createTransformGroup();

                // create sphere and box
                bgPos0.addChild(getSphere(new Color3f(1, 0, 0), 0.25f));
                // The box is 0.125 wide, 0.125 tall and 0.3 deep, shifted 0.3 along z. It spans z
                // 0.15 to 0.45, sticking out past the sphere's radius of 0.25.
                bgPos0.addChild(SGUtils.createTransformGroup(new Vec3(0, 0, 0.3f), getBox(new Color3f(1, 0, 0), new Vec3(0.125, 0.125, 0.3f))));

                // add branch group to cube_pos0
                cube_pos0.addChild(bgPos0);
                contentBranchGroup.addChild(SGUtils.wrapInBrancGroup(cube_pos0));

                // translate and rotate the insides of cube_pos0
                cube_pos0.setTransform(new Mat4().setTranslation_(new Vec3(-4, 0, -4)).rotateEuler(0, (float) Math.PI / 4, 0));
            }

            BranchGroup bgPos1 = SGUtils.createBranchGroup();
            {
                // create test object
                // bg1 contains stuff at pos 1
                TransformGroup cube_pos1 = SGUtils.createTransformGroup();

                // create sphere and box
                bgPos1.addChild(getSphere(new Color3f(1, 0, 0), 0.25f));
                bgPos1.addChild(SGUtils.createTransformGroup(new Vec3(0, 0, 0.3f), getBox(new Color3f(1, 0, 0), new Vec3(0.125, 0.125, 0.3f))));

                // add branch group to cube_pos1
                cube_pos1.addChild(bgPos1);
                contentBranchGroup.addChild(SGUtils.wrapInBrancGroup(cube_pos1));

                // translate and rotate the insides of cube_pos1
                cube_pos1.setTransform(new Mat4().setTranslation_(new Vec3(4, 0, -4)).rotateEuler(0, (float) -Math.PI / 4, 0));
            }

            BranchGroup viewConeBG = SGUtils.createBranchGroup();
            // The cone holder sits 1 unit above its parent's origin, turned -90° about Y. It
            // follows the pose of whichever marker group it is attached under.
            TransformGroup viewConeTF = SGUtils.createTransformGroup(new Mat4().setTranslation_(new Vec3(0, 1, 0)).rotateEuler(0, (float) -Math.PI / 2, 0));
            viewConeTF.addChild(getSphere(new Color3f(0, 1, 0), 0.125f));
            viewConeBG.addChild(viewConeTF);
            ViewCone viewCone = createViewCone();
            viewCone.setVisible(true);
            viewCone.clip(true);
            viewConeTF.addChild(viewCone);

            //rotate the view around the x-axis and move it back by the examine distance
            root.setTransform(new Mat4().translate(new Vec3(0, 0, 0)).rotateEuler(-0.7f, 0, 0).translate(0, 0, examine.distance));

            //Initially attach view cone to bgPos0
            bgPos0.addChild(viewConeBG);

            canvas.addKeyListener(new KeyAdapter() {
                // Holds, per key code, whether the key is down, so auto-repeat presses do nothing
                // until the key is released. Codes outside 0 to 254 are not recorded.
                boolean[] pressedMappings = new boolean[255];

                // Next target for key 1: 0 means bgPos0 and 1 means bgPos1.
                int idx = 0;
                // The current cone is kept in a field because key 3 replaces it, and the captured
                // local cannot be reassigned.
                ViewCone vc = viewCone;

                @Override
                public void keyPressed(KeyEvent e) {
                    boolean on = e.getID() == KeyEvent.KEY_PRESSED;
                    // The cone starts under bgPos0 and idx starts at 0, so the first press
                    // re-attaches it to bgPos0 and only the second press moves it to bgPos1. After
                    // that, presses alternate.
                    if(e.getKeyCode() == KeyEvent.VK_1 && !pressedMappings[KeyEvent.VK_1]) {
                        if(idx == 0) {
                            System.out.println("attaching ViewCone to bgPos0");
                            // Detach comes first because Java 3D does not let a branch group have
                            // two parents.
                            viewConeBG.detach();
                            bgPos0.addChild(viewConeBG);
                        }else {
                            System.out.println("attaching ViewCone to bgPos1");
                            viewConeBG.detach();
                            bgPos1.addChild(viewConeBG);
                        }

                        idx++;
                        idx = idx >= 2 ? 0 : idx;
                    }else if(e.getKeyCode() == KeyEvent.VK_2 && !pressedMappings[KeyEvent.VK_2]) {
                        System.out.println("detaching ViewCone");
                        viewConeBG.detach();
                    }else if(e.getKeyCode() == KeyEvent.VK_3 && !pressedMappings[KeyEvent.VK_3]) {
                        System.out.println("destroying ViewCone and creating new ViewCone object");
                        // Clipping is switched off and the cone group detached before the old cone
                        // is removed. The new cone goes under viewConeTF while viewConeBG stays
                        // detached, so key 1 is needed to show it again.
                        vc.clip(false);
                        viewConeBG.detach();
                        vc.detach();
                        vc = createViewCone();
                        vc.setVisible(true);
                        vc.clip(true);
                        viewConeTF.addChild(vc);
                    }else if(e.getKeyCode() == KeyEvent.VK_4 && !pressedMappings[KeyEvent.VK_4]) {
                        System.out.println("rebuild ModelClip for ViewCone");
                        vc.rebuildModelClip();
                    }else if(e.getKeyCode() == KeyEvent.VK_5 && !pressedMappings[KeyEvent.VK_5]) {
                        System.out.println("toggle ModelClip for ViewCone on/off");
                        vc.clip(!vc.isClip());
                    }
                    // The flag is recorded after the action, so the first press of a key always
                    // runs it.
                    if(e.getKeyCode() >= 0 && e.getKeyCode() < pressedMappings.length) {
                        pressedMappings[e.getKeyCode()] = on;
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    // Clears the key's flag so its next press acts again.
                    boolean off = e.getID() == KeyEvent.KEY_RELEASED;
                    boolean on = !off;
                    if(e.getKeyCode() >= 0 && e.getKeyCode() < pressedMappings.length) {
                        pressedMappings[e.getKeyCode()] = on;
                    }
                }
            });

            JPanel jPanel = new JPanel(new BorderLayout());
            jPanel.add(canvas, BorderLayout.CENTER);
            jPanel.setMinimumSize(new Dimension(1, 1));

            win.add(jPanel, BorderLayout.CENTER);
            win.pack();
            win.setVisible(true);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sphere is lifted by its radius so it rests on the y = 0 plane; for example, radius 0.25
     * puts its centre at y = 0.25.
     */
    private static BranchGroup getSphere(Color3f color3f, float radius) {
        Appearance appearance = createAppearance();
        appearance.getMaterial().setDiffuseColor(color3f);
        return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Vec3(0, radius, 0), new Sphere(radius, appearance)));
    }

    /**
     * createBox already puts the box's base at y = 0, so no offset is needed.
     */
    private static BranchGroup getBox(Color3f color3f, Vec3 scale) {
        Appearance appearance = createAppearance();
        appearance.getMaterial().setDiffuseColor(color3f);
        return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Vec3(), new Shape3D(createBox(scale), appearance)));
    }

    private static Grid createGrid() {
        Grid grid = new Grid();
        grid.setSize(1000, 1000, 1.0f);
        grid.setVisible(true);
        grid.setShowText(false);
        return grid;
    }

    /**
     * Gives the cone a blended 60 % transparency and draws both faces so the inside stays visible.
     * The material has a darker ambient colour, a light blue diffuse colour, and black emissive
     * and specular colours.
     */
    private static ViewCone createViewCone() {
        Color3f b = new Color3f(0, 0, 0);

        Appearance viewConeApp = new Appearance();

        //View cone has transparency and renders both faces
        TransparencyAttributes viewConeTA = new TransparencyAttributes();
        viewConeTA.setTransparencyMode(TransparencyAttributes.BLENDED);
        viewConeTA.setTransparency(0.6f);
        viewConeApp.setTransparencyAttributes(viewConeTA);

        PolygonAttributes viewConePA = new PolygonAttributes();
        viewConePA.setCullFace(PolygonAttributes.CULL_NONE);
        viewConeApp.setPolygonAttributes(viewConePA);

        Color3f col3ShowBothSides = new Color3f(0.70f, 0.80f, 1f);

        // SHININESS PROPERTIES: number between 1.0 and 128.0 (Material.MIN_SHININESS and Material.MAX_SHININESS)
        Material material = new Material(new Color3f(0.35f, 0.4f, 0.5f), b, col3ShowBothSides, b, 1f);
        viewConeApp.setMaterial(material);

        return new ViewCone(viewConeApp);
    }

    public static GeometryArray createBox(Vec3 scale) {
        return createBox(scale.x, scale.y, scale.z);
    }

    public static GeometryArray createBox(float width, float height, float depth) {
        return createBox(width, height, depth, 1f, 1f);
    }

    /**
     * Builds a box centred on x and z with its base on y = 0: width and depth are split around
     * zero, and height runs up from 0. Example: width 2, height 1, depth 4 gives x from -1 to 1, y
     * from 0 to 1 and z from -2 to 2.
     */
    public static GeometryArray createBox(float width, float height, float depth, float texCoordScaleX, float texCoordScaleY) {
        float x = width / 2;
        float z = depth / 2;

        float[] coordinates = new float[]{
                -x, 0, -z,
                x, 0, -z,
                x, 0, z,
                -x, 0, z,
                -x, height, -z,
                x, height, -z,
                x, height, z,
                -x, height, z,
        };

        // Negative texture scales are clamped to 0, which gives every corner the same coordinate
        // on that axis.
        float sh = texCoordScaleX < 0 ? 0 : texCoordScaleX;
        float sv = texCoordScaleY < 0 ? 0 : texCoordScaleY;
        // There is one texture coordinate per corner, because these are looked up with the same
        // indices as the positions; the side faces reuse the corner values.
        float[] textCoordinates = new float[] {
                // Bottom
                0.0f, sv,
                sh, sv,
                sh, 0.0f,
                0.0f, 0.0f,

                // Top
                0.0f, sv,
                sh, sv,
                sh, 0.0f,
                0.0f, 0.0f
        };

        // Six quads of four corner indices, wound so that each face's front side points outward.
        // Example: the bottom quad 0,1,2,3 runs from (-x,0,-z) to (x,0,-z) to (x,0,z), whose
        // normal points down.
        int[] indices = new int[]{
                0, 1, 2, 3,
                7, 6, 5, 4,
                1, 0, 4, 5,
                2, 1, 5, 6,
                3, 2, 6, 7,
                0, 3, 7, 4
        };

        return createGeometryArray(coordinates, textCoordinates, indices);
    }

    public static GeometryArray createGeometryArray(float[] coordinates, float[] textCoordinates, int[] indices) {
        // Quad mode makes every four indices one face; the single set of 2D texture coordinates
        // shares the position indices.
        GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
        geometryInfo.setCoordinates(coordinates);
        geometryInfo.setCoordinateIndices(indices);

        geometryInfo.setTextureCoordinateParams(1, 2);
        geometryInfo.setTextureCoordinates(0, textCoordinates);
        geometryInfo.setTextureCoordinateIndices(0, indices);

        return generateNormals(geometryInfo);
    }

    public static GeometryArray generateNormals(GeometryInfo geometryInfo) {
        // With the generator's default crease angle, the 90° edges of a box stay sharp, so each
        // face keeps its own normals.
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(geometryInfo);
        geometryInfo.recomputeIndices();

        return geometryInfo.getGeometryArray();
    }

    /**
     * Same as the no-argument createAppearance, with the diffuse colour set straight away.
     */
    public static Appearance createAppearance(Color3f color){
        Appearance invisAppearance = createAppearance();
        Material invisMaterial = invisAppearance.getMaterial();
        invisMaterial.setDiffuseColor(color);
        return invisAppearance;
    }

    public static Appearance createAppearance() {
        Material material = new Material();
        // The write capability lets the material colours change after the scene is live; the black
        // specular colour removes highlights.
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setSpecularColor(new Color3f());

        RenderingAttributes renderingAttributes = new RenderingAttributes();
        // Lets visibility be toggled while live; the texture capabilities below likewise allow
        // textures to be set later.
        renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);

        Appearance appearance = new Appearance();
        appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
        appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

        appearance.setMaterial(material);
        appearance.setRenderingAttributes(renderingAttributes);

        return appearance;
    }
}
