package no.zenriro.hvrc.create.util.manikin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.util.manikin.ui.ViewConeDialog;
import no.zenriro.hvrc.create.util.manikin.ui.ViewConeSettingsEvent;
import no.zenriro.hvrc.create.util.manikin.ui.ViewConeSettingsListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Picking;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.textlabel.TextLabel;
import no.zenriro.hvrc.utils.vrmlloader.VrmlFileLoader;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IllegalSharingException;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * This class encapsulates a Java3D scene graph describing a (physical) manikin.
 * <p>
 * Given a Java3D scene graph (MANIKIN_FILE) describing a manikin (consisting of
 * a geometry with no Java3D behaviours) the following methods allow manipulation
 * of the loaded manikin like position, orientation, and visibility information.
 * <br>
 * For mouse interaction with a mouse (3-button mouse):
 * <br>
 * Select (left button) to position the manikin.
 * <br>
 * Rotate (right button) to position the direction of the manikin
 */

public class Manikin
    extends MouseAdapter
    implements MouseMotionListener, ViewConeSettingsListener
{
    private final String REACH_ENVELOPE_FILE =
        "no/zenriro/hvrc/create/util/manikin/vrml/spheres.wrl";

    // HAnim specification defined humanoidRoot name
    public static final String HANIM_HUMANOID_ROOT = "HumanoidRoot";

    // HAnim specification defined minimum required joints in a humanoid
    @SuppressFBWarnings(value = "MS_MUTABLE_ARRAY", justification = "Public API - backward compatibility required. Documented as read-only.")
    public static final String [] HANIM_REQUIRED_JOINTS =
        {"l_eyeball_joint",
         "r_eyeball_joint",
         "l_shoulder",
         "l_elbow",
         "l_wrist",
         "r_shoulder"
         };

    // HAnim specification defined optional (but recommended) joints in a humanoid
    @SuppressFBWarnings(value = "MS_MUTABLE_ARRAY", justification = "Public API - backward compatibility required. Documented as read-only.")
    public static final String [] HANIM_OPTIONAL_JOINTS =
        {"skullbase",
         "l_middle_distal",
         "l_middle_distal_tip",
         "r_shoulder",
         "r_elbow",
         "r_wrist",
         "r_middle_distal",
         "r_middle_distal_tip",
         };

    public static final String HANIM_PREFIX = "hanim_";

    public static final String leftShoulder     = "l_shoulder";
    public static final String rightShoulder    = "r_shoulder";

    // Typical adult male reach distance(fingertip reach)
    private static final double defaultReach = 0.7;
    private static final double defaultHeight = 1.8;

    // Joints of interest
    public static final String leftEye     = "l_eyeball_joint";
    public static final String rightEye    = "r_eyeball_joint";
    public static final String skullBase   = "skullbase";

    /**
     * These pick entries by index, so they depend on the element order of the HAnim arrays. The
     * HAnim arrays must also stay declared above this field, because static fields are initialised
     * in declaration order and would still be null here. The left arm uses required[2..4] and
     * optional[1..2].
     */
    public static final String [] l_reachJoints =
			 {HANIM_REQUIRED_JOINTS[2],
			  HANIM_REQUIRED_JOINTS[3],
			  HANIM_REQUIRED_JOINTS[4],
			  HANIM_OPTIONAL_JOINTS[1],
			  HANIM_OPTIONAL_JOINTS[2]
			 };

    /**
     * The right arm is taken wholly from the optional list: r_shoulder, r_elbow, r_wrist and the
     * two middle-finger joints, optional[3..7].
     */
    public static final String [] r_reachJoints =
			 {HANIM_OPTIONAL_JOINTS[3],
			  HANIM_OPTIONAL_JOINTS[4],
			  HANIM_OPTIONAL_JOINTS[5],
			  HANIM_OPTIONAL_JOINTS[6],
			  HANIM_OPTIONAL_JOINTS[7]
			 };

    // Java3D scene graph references
    protected Canvas3D canvas;
    protected BranchGroup sceneBG;

    /** The view branch group (this, together with 'canvas', influence
     * the view on this manikin. */
    protected TransformGroup viewTG;

    /** A branch group node, containing a transformation group, reflecting manikin positioning */
    protected BranchGroup manikinBG;
    protected TransformGroup manikinTG;
    protected BranchGroup geometryBG;

    private Vector3d posV3d;
    private AxisAngle4d rotAA4d;

    private Transform3D posT3D;

    // Scene graph handlers (for) manikin geometry operations
    private Scene scene;

    private ManikinSG manikinSG;
    // named TGs
    private TransformGroup leftEyeTG;
    private TransformGroup rightEyeTG;
    private TransformGroup leftShoulderTG;
    private TransformGroup rightShoulderTG;
    private double shoulderHeight = 0.0;  // cached shoulder height

    // View cone state variables
    private BranchGroup viewConeBG;
    private TransformGroup prePosViewConeTG;
    private TransformGroup viewConeTG;

    /** Tilt of the view cone around the x axis (in radians). */
    protected double viewConeAngle = 0.0;
    /** Field of view of this manikin (in radians), i.e. the horisontal angle the
     * manikin can see */
    protected double manikinHorizontalFOV = Math.toRadians(60.0);
    /** Manikin view cone angle above direction perpendicular to forward direction.
     * The angle is in radians. */
    protected double manikinUpperAngle = Math.toRadians(30.0);
    /** Manikin view cone angle below direction perpendicular to forward direction.
     * The angle is in radians. */
    protected double manikinLowerAngle = Math.toRadians(30.0);

    /** The properties dialog for the view cone */
    private ViewConeDialog viewConeDialog;

    private Transform3D viewConeAngleT3D = new Transform3D();

    // Manikin view state
    private Transform3D eyeT3D    = new Transform3D();
    private Transform3D tmpT3D    = new Transform3D();
    private Transform3D turnViewT3D = new Transform3D();
    private double eyeDistance = 0.06;
    private double eyeHeight = -1;
    private double orgFieldOfView;  // Cache view field of view during manikinview

    // Canvas resize listener
    private ResizeListener resizeListener;

    // Reach enevelope state variables
    private double l_reachDistance;
    private double r_reachDistance;
    private BranchGroup reachEnvelopeGeomBG;
    private SharedGroup reachEnvelopeSG;

    private BranchGroup leftReachEnvelopeBG;
    private TransformGroup leftReachEnvelopeTG;
    private Link leftReachEnvelopeGeomLink;

    private BranchGroup rightReachEnvelopeBG;
    private TransformGroup rightReachEnvelopeTG;
    private Link rightReachEnvelopeGeomLink;

    private Picking picking;

    // Manikin and visibility state
    private boolean active;
    private boolean viewConeState;
    private boolean reachEnvelopeState;
    private boolean manikinViewState;
    private JFrame owner;
    private String manikinID;

    private Cone cone;

    /**
     * Switch to have the active cone configured on/off!
     */
    private Switch activeConeSwitch;
    private TransformGroup activeConeTG;

    private boolean visible = true;
    private BoundingBox manikinBoundingBox;
    private boolean locked;

    private boolean destroyed = false;  // True, if destroy() was invoked

    Switch leftSwitch;
    Switch rightSwitch;
    TextLabel leftText, rightText;

    /**
     * Creates a manikin loading the manikin geometry specified by the URI
     * GEOMETRY_URI. This constructor will also construct a view cone graph;
     * both geometry and view graph are child nodes of the MANIKIN_BG (manikin
     * branch group).
     * @param owner JFrame which owns this manikin
     * @param geometryUri URI to geometry representing manikin
     * @param canvas Canvas3D used to manipulate this manikin
     * @param sceneBG The scene graph in which the manikin is created
     * @param viewTG The view branch group (this, together with 'canvas', influences
     * the view on this manikin).
     */
    public Manikin(JFrame owner,
                   String geometryUri,
                   Canvas3D canvas,
                   BranchGroup sceneBG,
                   TransformGroup viewTG)
    {
        this(owner, geometryUri, canvas, sceneBG, viewTG, true);
    }

    /**
     * Creates a manikin loading the manikin geometry specified by the URI
     * GEOMETRY_URI. This constructor will also construct a view cone graph;
     * both geometry and view graph are child nodes of the MANIKIN_BG (manikin
     * branch group).
     * @param owner JFrame which owns this manikin
     * @param geometryUri URI to geometry representing manikin
     * @param canvas Canvas3D used to manipulate this manikin
     * @param sceneBG The scene graph in which the manikin is created
     * @param viewTG The view branch group (this, together with 'canvas', influences
     * the view on this manikin).
     * @param compile If true, the Loader scene graph will be compiled.
     */
    public Manikin(JFrame owner,
                   String geometryUri,
                   Canvas3D canvas,
                   BranchGroup sceneBG,
                   TransformGroup viewTG,
                   boolean compile)
    {
        this.owner = owner;
        this.canvas = canvas;
        this.sceneBG = sceneBG;
        this.viewTG = viewTG;

        picking = new Picking(canvas, sceneBG);

        // Add mouse behaviour
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);

        // Scene graph initialisation & configuration
        manikinBG = new BranchGroup();
        manikinTG = new TransformGroup();

        posV3d = new Vector3d();
        rotAA4d = new AxisAngle4d();
        posT3D = new Transform3D();

        // Capabilities must be set before the group is compiled or live, because Java3D rejects
        // setCapability after that. Detach is needed by setVisible, and pickable read/write by
        // setManikinPickable.
        manikinBG.setCapability(BranchGroup.ALLOW_DETACH);
        manikinBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        manikinBG.setCapability(BranchGroup.ALLOW_PICKABLE_READ);

        manikinTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        manikinTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        manikinTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        manikinTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

        // Load geometry (manikin description) of Virtual human specified by URL representation
        geometryBG = loadGeometry(geometryUri);
        manikinBoundingBox =
            BoundingBoxHelper.getBoundingBox(geometryBG);

        // These calls read joint transforms and add children to joints, so they must run before
        // the geometry is compiled or added to the live scene below. Once it is live,
        // collectTranslations refuses the nodes.
        createActiveCone(manikinBoundingBox);
        initViewCone();
        initReachEnvelope();

        if(geometryBG != null)
            {
                manikinTG.addChild(geometryBG);

                manikinBG.addChild(manikinTG);
                // Empty groups get a dummy shape so compile does not prune them. This keeps joint
                // groups that are added to later.
                addLeafNodes(manikinBG);
                if(compile)
                    manikinBG.compile();
                // Add manikin to the BG node, containing the root of the scene graph
                sceneBG.addChild(manikinBG);
            }
        else
            System.err.println("Manikin: Failed to initialise manikin");
    }

    /**
     * Create a Manikin using the data in a {@link ManikinSG} object.
     * @param owner JFrame which owns this manikin
     * @param manikinSG The ManikinSG object of the manikin
     * @param canvas Canvas3D used to manipulate this manikin
     * @param sceneBG The scene graph in which the manikin is created
     * @param viewTG The view branch group (this, together with 'canvas', influences
     * the view on this manikin).
     * @param compile If true, the Loader scene graph will be compiled.
     */
    public Manikin(JFrame owner,
                   ManikinSG manikinSG,
                   Canvas3D canvas,
                   BranchGroup sceneBG,
                   TransformGroup viewTG,
                   boolean compile)
    {
        this.owner = owner;
        this.canvas = canvas;
        this.sceneBG = sceneBG;
        this.viewTG = viewTG;
        // This is assigned before any joint lookup, so getNamedObjectTG resolves all joints
        // through this ManikinSG rather than through the loader scene.
        this.manikinSG = manikinSG;

        // Scene graph initialisation & configuration
        manikinBG = new BranchGroup();
        manikinTG = new TransformGroup();

        posV3d = new Vector3d();
        rotAA4d = new AxisAngle4d();
        posT3D = new Transform3D();

        manikinBG.setCapability(BranchGroup.ALLOW_DETACH);
        manikinBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        manikinBG.setCapability(BranchGroup.ALLOW_PICKABLE_READ);

        manikinTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        manikinTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        manikinTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        manikinTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

        // Load geometry (manikin description) of Virtual human specified by URL representation
        geometryBG = this.manikinSG.getRootBG();

        // Set scene variable
        scene = this.manikinSG.scene;
        leftEyeTG  = (TransformGroup)this.manikinSG.getNamedNode(Manikin.leftEye);
        rightEyeTG = (TransformGroup)this.manikinSG.getNamedNode(Manikin.rightEye);
        leftShoulderTG =
            (TransformGroup)this.manikinSG.getNamedNode(Manikin.leftShoulder);
        rightShoulderTG =
            (TransformGroup)this.manikinSG.getNamedNode(Manikin.rightShoulder);

        manikinBoundingBox =
            BoundingBoxHelper.getBoundingBox(geometryBG);

        createActiveCone(manikinBoundingBox);
        initViewCone();
        initReachEnvelope();

        if(geometryBG != null)
            {
                manikinTG.addChild(geometryBG);

                manikinBG.addChild(manikinTG);
                addLeafNodes(manikinBG);
                if(compile)
                    manikinBG.compile();
                // Add manikin to the BG node, containing the root of the scene graph
                sceneBG.addChild(manikinBG);
            }
        else
            System.err.println("Manikin: Failed to initialise manikin");
    }

    /**
     * Handles mouse presses on an active, unlocked manikin: the left button
     * moves the manikin, the right button (or popup trigger) rotates it.
     */
    @Override
    public void mousePressed(MouseEvent event) {
        if (!active)
            return;

        if (locked)
            return;

        // The manikin is made unpickable so the pick hits the floor or objects under the cursor
        // rather than the manikin's own geometry.
        setManikinPickable(false);

        // Handle 'select' for moving manikin
        if ((event.getButton() == MouseEvent.BUTTON1) && (!event.isPopupTrigger()))
            {
                if (manikinViewState) {
                    setManikinPickable(true);
                    return;
                }
                if (picking.pick(event))
                    {
                        Point3d pointLocation = picking.getIntersection();
                        setTranslation(new Vector3d(pointLocation));
                    }
            }

        // Handle 'rotate' and 'pop-up trigger' for rotating manikin
        if ((event.getButton() == MouseEvent.BUTTON3) || (event.isPopupTrigger()))
            handleRotate(event);

        setManikinPickable(true);
    }

    /**
     * Rotate manikin so she faces the mouse cursor.
     * @param event The MouseEvent
     */
    private void handleRotate(MouseEvent event) {
        if (picking.pick(event))
            {
                Point3d pickPoint = picking.getIntersection();
                // The mirrored point keeps the centre's y, so the turn is only about the vertical
                // axis. A point equal to the centre would give lookAt no direction, which is why
                // that case returns below.
                Point3d manikinCenter = new Point3d(posV3d);

                // Mirror pickPoint through manikinCenter in the horizontal plane
                pickPoint.set(
                        manikinCenter.x - (pickPoint.x - manikinCenter.x),
                        manikinCenter.y,
                        manikinCenter.z - (pickPoint.z - manikinCenter.z));

                // Nothing to do if the pick point coincides with the manikin center
                if(pickPoint.x == manikinCenter.x && pickPoint.z == manikinCenter.z)
                    return;

                // get rotations
                Transform3D pickToManikin = new Transform3D();
                // lookAt builds a viewing transform that looks along -Z toward its target, so its
                // inverse points the model's -Z at the mirrored point and its +Z at the picked
                // point. Example: centre (0,0,0) and pick (1,0,2) mirror to (-1,0,-2), so the
                // manikin's +Z faces (1,0,2). The inverse also keeps the manikin centre as the
                // translation.
                pickToManikin.lookAt(manikinCenter, pickPoint, new Vector3d(0, 1, 0));

                // lookAt yields a viewing transform; invert it to get the model transform.
                pickToManikin.invert();
                setTransform(pickToManikin);
            }
        if(manikinViewState)
            updateManikinView();
    }

    /**
     * Handle mouse drag events
     * @param event The MouseEvent
     */
    @Override
    public void mouseDragged(MouseEvent event)
    {
        if(!active) return;

        if(locked) return;

        if(manikinViewState) return;

        // Drag events carry the held buttons only in the extended modifiers, so BUTTON1_DOWN_MASK
        // is tested rather than getButton.
        setManikinPickable(false);
        // Moving selected manikin while the left button is down
        if((event.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK)) != 0)
            if (picking.pick(event))
                {
                    Point3d pointLocation = picking.getIntersection();
                    setTranslation(new Vector3d(pointLocation));
                }
        setManikinPickable(true);
    }

    /**
     * Handle mouse movement events (ignored)
     */
    @Override
    public void mouseMoved(MouseEvent event) {
    }
    /**
     * Set this manikin's position relative to its parent
     * @param posV3d The Vector3d containing the position to assign to this manikin
     */
    public void setTranslation(Vector3d posV3d)
    {
        if(posV3d == null)
            return;

        // The caller's vector is kept as the position, not copied, so getTranslation returns that
        // same object. setTranslation on a Transform3D changes only the translation part, so the
        // rotation is kept.
        this.posV3d = posV3d;
        posT3D.setTranslation(posV3d);
        manikinTG.setTransform(posT3D);
    }

    /**
     * Set this manikin's orientation relative to its parent
     * @param rotAA4d The AxisAngle4d containing the rotation to assign to this manikin
     */
    public void setRotation(AxisAngle4d rotAA4d)
    {
        if(rotAA4d == null)
            return;

        this.rotAA4d = rotAA4d;
        // Only a rotation about exactly (0,1,0) is written into the transform. Any other axis is
        // stored and returned by getRotation, but is not applied.
        if((rotAA4d.x == 0) && (rotAA4d.y == 1) && (rotAA4d.z == 0))
            {
                posT3D.setRotation(rotAA4d);
                manikinTG.setTransform(posT3D);
            }
    }

    /**
     * Set this manikin active/inactive
     * @param active The value (true or false) to assign to this manikin's active status
     */
    public void setActive(boolean active)
    {
        // Repeated calls with the same value return early, so the cone switch is written only on a
        // change.
        if(active == this.active)
            return;
        this.active = active;
        if (active)
            activeConeSwitch.setWhichChild(Switch.CHILD_ALL);
        else
            activeConeSwitch.setWhichChild(Switch.CHILD_NONE);

        if(manikinViewState && viewConeDialog != null)
            viewConeDialog.getViewCone().clip(active);
    }

    /**
     * Returns the active state of this manikin.
     * @return boolean.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Set the locked state of this manikin. A locked manikin cannot be
     * moved by the user with the mouse.
     * @param locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Get the current locked state of this manikin.
     * @return boolean
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Set the transform of this manikin directly rather than setting its
     * translation and rotation separately. This prevents situations where
     * the manikin is momentarily out of position (i.e. translated
     * at the correct position but not rotated in the correct direction).
     *
     * @param posT3D the new Manikin position & orientation.
     */
    public void setTransform(Transform3D posT3D) {
        if (posT3D == null)
            return;
        // The given transform becomes the working transform, so later setTranslation and
        // setRotation calls modify this same object.
        this.posT3D = posT3D;
        Matrix3d posM3d = new Matrix3d();
        this.posT3D.get(posM3d);
        // The rotation and position are derived from the new transform, so getRotation and
        // getTranslation stay in step with it.
        rotAA4d.set(posM3d);
        this.posT3D.get(posV3d);
        manikinTG.setTransform(this.posT3D);
    }

    /**
     * Set this manikin's position relative to its parent
     * @param pos The Vector3d containing the position to assign to this manikin
     * @param rot The AxisAngle4d containing the rotation to assign to this manikin
     */
    public void setPosition(Vector3d pos, AxisAngle4d rot)
    {
        setTranslation(pos);
        setRotation(rot);
    }

    /**
     * Get this manikin's position relative to its parent
     * @return The Vector3d containing this manikin's position
     */
    public Vector3d getTranslation()
    {
        return posV3d;
    }

    /**
     * Get this manikin's orientation relative to its parent
     * (rotation in axis/angle representation)
     * @return The AxisAngle4d containing the rotation to assign to this manikin
     */
    public AxisAngle4d getRotation()
    {
        return rotAA4d;
    }

    /**
     * Return this manikin's branch group node
     * @return The BranchGroup
     */
    public BranchGroup getManikinBG()
    {
        return manikinBG;
    }

    public TransformGroup getManikinTG()
    {
        return manikinTG;
    }

    /**
     * Makes the view cone of this manikin (in)visible.
     * @param viewState Boolean set to true for showing, otherwise false for hiding
     */
    public void setViewConeState(boolean viewState)
    {
        viewConeState = viewState;
        if(viewConeDialog != null)
            {
                viewConeDialog.setAutoLineOfSightCollisionDetectionEnabled(viewConeState);
                viewConeDialog.getViewCone().setVisible(viewConeState);
            }
    }

    /**
     * Return the view cone state of this manikin
     * @return true for visible cone, otherwise false
     */
    public boolean getViewConeState()
    {
        return viewConeState;
    }

    /**
     * Makes the reach envelope of this manikin (in)visible
     * @param reachEnvelopeState Boolean set to true for showing, otherwise false for hiding
     */
    public void setReachEnvelopeState(boolean reachEnvelopeState)
    {
    	this.reachEnvelopeState = reachEnvelopeState;
        setLeftReachEnvelopeState(reachEnvelopeState);
        setRightReachEnvelopeState(reachEnvelopeState);
    }

    /**
     * Return the reach envelope state of this manikin
     * @return true for visible envelope, otherwise false
     */
    public boolean getReachEnvelopeState()
    {
        return reachEnvelopeState;
    }

    /**
     * Sets the manikin view state of this manikin.
     * <br>
     * Note. This method changes the viewpoint of the current view.
     * @param manikinViewState Boolean set to true for entering manikin view, otherwise false
     */
    public void setManikinViewState(boolean manikinViewState)
    {
        this.manikinViewState = manikinViewState;
        if(this.manikinViewState)
            {
                // The current field of view is cached before updateManikinView replaces it, and it
                // is restored when leaving manikin view.
                orgFieldOfView = canvas.getView().getFieldOfView();
                if(viewConeDialog != null)
                    viewConeDialog.getViewCone().clip(true);
                updateManikinView();
            }
        else
            {
                if(viewConeDialog != null)
                    viewConeDialog.getViewCone().clip(false);
                canvas.getView().setFieldOfView(orgFieldOfView);
            }
    }

    /**
     * Return the manikin view state of this manikin
     * @return true if in manikin view else false
     */
    public boolean getManikinViewState()
    {
        return manikinViewState;
    }

    /**
     * The envelope is attached only when the shoulder exists and its children can be extended.
     * Detaching needs the envelope's ALLOW_DETACH, which is set in initReachEnvelope.
     */
    public void setLeftReachEnvelopeState(boolean enabled)
    {
        if(enabled)
            {
                if (leftShoulderTG != null &&
                    leftShoulderTG.getCapability(TransformGroup.ALLOW_CHILDREN_EXTEND)) {
                    leftShoulderTG.addChild(leftReachEnvelopeBG);
                }
            }
        else
            leftReachEnvelopeBG.detach();
    }

    public void setRightReachEnvelopeState(boolean enabled)
    {
        if(enabled)
            {
                if (rightShoulderTG != null &&
                    rightShoulderTG.getCapability(TransformGroup.ALLOW_CHILDREN_EXTEND))
                    rightShoulderTG.addChild(rightReachEnvelopeBG);
            }
        else
            rightReachEnvelopeBG.detach();
    }

    /**
     * Instructs this manikin to sit down.
     */
    public void sit() {
    	System.err.println("Manikin: sit(): Function not implemented");
	}

    /**
     * Instructs this manikin to stand up.
     */
    public void stand() {
    	System.err.println("Manikin: stand(): Function not implemented");
	}

    /**
     * Opens /brings the view cone dialog of this manikin to the front
     * and enables editing of view cone settings of this manikin.
     */
    public void setViewConeProperties()
    {
        if(viewConeDialog == null)
            return;
        ResourceBundle lang = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/manikin/manikin");
        String viewConePropertiesTitle =
            lang.getString("Manikin_Dialog_Title_ViewCone_Properties");
        viewConeDialog.setTitle(viewConePropertiesTitle + ": " + manikinID);
        viewConeDialog.setVisible(true);
    }

    /**
     * Makes collision detection of this manikin active/inactive
     * @param collisionDetection Boolean set to true for detecting collisions, otherwise false
     */
    public void setCollisionDetectionState(boolean collisionDetection)
    {
    	System.err.println("Manikin: setCollisionDetectionState(): Function not implemented");
    }

    /**
     * Implement ViewConeSettingsListener:
     */
    @Override
    public void viewConeSettingsEvent(ViewConeSettingsEvent event)
    {
        boolean changed = false;

        // The event supplies degrees, while the fields hold radians. The view is recomputed only
        // when some value actually changed.
        if(viewConeAngle != Math.toRadians(event.getAngle()))
            {
                viewConeAngle = Math.toRadians(event.getAngle());
                changed = true;
            }
        if(manikinHorizontalFOV != Math.toRadians(event.getFieldOfView()))
            {
                manikinHorizontalFOV = Math.toRadians(event.getFieldOfView());
                changed = true;
            }
        if(manikinUpperAngle != Math.toRadians(event.getUpperAngle()))
            {
                manikinUpperAngle = Math.toRadians(event.getUpperAngle());
                changed = true;
            }
        if(manikinLowerAngle != Math.toRadians(event.getLowerAngle()))
            {
                manikinLowerAngle = Math.toRadians(event.getLowerAngle());
                changed = true;
            }

        if(manikinViewState && changed)
            updateManikinView();
    }

    public void setManikinID(String manikinID)
    {
        this.manikinID = manikinID;
    }

    public String getManikinID()
    {
        return manikinID;
    }

    @Override
    public String toString()
    {
        if(manikinID != null)
            return manikinID;
        else
            return super.toString();
    }

    /**
     * Removes the listeners from the canvas, removes the dialogs etc. Must
     * be invoked before discarding an instance of this class!
     * Note: this may cause exceptions to be thrown if the instance was used.
     * after destroy() was invoked. So the instance should be discarded. This
     * has to be done by the application.
     */
    public void destroy() {
        if (!isDestroyed()) {
            destroyed = true;

            // The manikin is deactivated first, so the active cone is hidden before listeners and
            // the dialog go away. The destroyed flag makes later calls do nothing.
            setActive(false);

            picking = null;
            canvas.removeMouseListener(this);
            canvas.removeMouseMotionListener(this);

            // AWT ignores removing a null listener, so this also holds when no eyes meant no
            // listener was added.
            canvas.removeComponentListener(resizeListener);

            // The dialog is only created when the manikin has eyes
            if (viewConeDialog != null) {
                viewConeDialog.destroy();
                viewConeDialog.removeViewConeSettingsListener(this);
                viewConeDialog.dispose();

                viewConeDialog = null;
            }
        }
    }

    /**
     * Returns true if this instance was destroyed it has been destroyed
     * via a call to {@link #destroy() destroy()}
     * @return boolean
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Make this manikin visible or invisible.
     * @param visible If true, make this manikin visible.
     * @see #setActive(boolean)
     */
    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            if (visible) {
                // The isLive checks keep the manikin from being added twice or detached when it is
                // not attached.
                if (manikinBG != null && !manikinBG.isLive())
                    sceneBG.addChild(manikinBG);
            } else {
                if (manikinBG != null && manikinBG.isLive())
                    manikinBG.detach();
            }
        }
    }

    /**
     * Return the eye height of this manikin.
     * This is defined as the height above this manikin's root
     * (position of the MANIKIN_TG in MANIKIN_BG, minus 10 cm
     * (since the actual eye position is some few centimetres
     * above the position of the root of the eye transform
     * group. The returned height value is the maximum distance
     * between the 'eyeline' and any other point
     * @return double
     */
    public double getEyeHeight() {
        // -1 marks a height not yet computed. It is computed once from the bounding box and
        // cached. Example: a top of 1.75 and a bottom of 0 give 1.65.
        if (eyeHeight == -1) {
            if (manikinBoundingBox != null) {
                Point3d bbPt   = new Point3d();
                double offset = 0.1;
                manikinBoundingBox.getUpper(bbPt);
                double maxDist = bbPt.y - offset;
                manikinBoundingBox.getLower(bbPt);
                eyeHeight = maxDist - bbPt.y;
            } else {
                eyeHeight = 1.5; // Default value
            }
        }
        return eyeHeight;
    }

    /**
     * Return the (HAnim defined) leftEye TransformGroup.
     * @return TransformGroup
     */
    public final TransformGroup getLeftEyeTG() {
        return leftEyeTG;
    }

    /**
     * Return the (HAnim defined) rightEye TransformGroup.
     * @return TransformGroup
     */
    public final TransformGroup getRightEyeTG() {
        return rightEyeTG;
    }

    /**
     * Return a String [] with HAnim (minimum) required joint names.
     * Note: This array should not be modified!
     * @return String []
     */
    // NB: For backwards compatibility , this returns
    // HANIM_REQUIRED_JOINTS (which is public but declared final)
    public final String [] getRequiredJointNames() {
        return HANIM_REQUIRED_JOINTS;
    }

    /**
     * Return the (HAnim defined) humanoidRootName.
     * @return String
     */
    public final String getHumanoidRootName() {
        return HANIM_HUMANOID_ROOT;
    }

    /**
     * Loads the scene graph/manikin geometry specified by the URI GEOMETRY_URI.
     * @param geometryUri URI to geometry representing virtual human
     * @return BranchGroup containing the root of loaded geometry
     */
    private BranchGroup loadGeometry(String geometryUri)
    {
        BranchGroup geometryBG;
        try {
            URI manikinUri = URI.create(geometryUri);

            URL manikinURL = manikinUri.toURL();

            VrmlFileLoader vrmlLoader = new VrmlFileLoader(manikinURL, true);

            geometryBG = vrmlLoader.getBranchGroup();
            // Loader scene variable
            scene = vrmlLoader.getSceneObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Get 'named' nodes from scene graph
        getNamedObjects(scene);

        return geometryBG;
    }

    /**
     * Constructs the branch group for the view cone and sets the capabilities
     * of this branch group.
     */
    private void constructViewConeBG() {

        //----------------------------------------
        //            view cone branch group
        //----------------------------------------
        viewConeBG = new BranchGroup();

        viewConeBG.setCapability(BranchGroup.ALLOW_DETACH);
        // The cone is shifted half the eye distance along -x so it sits between the eyes. Example:
        // 0.06 gives -0.03.
        double halfEyeDistance = eyeDistance/2;
        Vector3d translation = new Vector3d(-halfEyeDistance,0,0);
        Mat4 eyeRotate = new Mat4();
        eyeRotate.rotY(-Math.PI/2);
        eyeRotate.setTranslation(translation);
        // The eye's world transform with its translation removed and then inverted cancels the
        // rotation and scale accumulated above the left eye. The cone is then laid out in
        // manikin-level axes rather than joint axes.
        Mat4 sceneTransform = SGUtils.getWorldTransform(leftEyeTG);
        sceneTransform = sceneTransform.setTranslation_(new Vec3());
        sceneTransform = sceneTransform.invert_();
        sceneTransform = sceneTransform.mul_(eyeRotate);

        prePosViewConeTG = new TransformGroup(sceneTransform);

        //----------------------------------------
        //           view cone transform group
        //----------------------------------------
        viewConeTG = new TransformGroup();

        viewConeTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        viewConeTG.setCapability(BranchGroup.ALLOW_DETACH);
        viewConeTG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        prePosViewConeTG.addChild(viewConeTG);
        viewConeBG.addChild(prePosViewConeTG);  // Add root of view cone to
                                                // manikin view branch group
        viewConeBG.setCollidable(false);        // Disable collision detection for view cone
        viewConeBG.setPickable(false);          // Disable picking for view cone
    }

    /**
     * Initialise view cone of this virtual human with eye distance
     * EYE_DISTANCE.
     */
    private void initViewCone()
    {
        boolean eyesAvailable = true;
        if (leftEyeTG == null)
            eyesAvailable = addDefaultEyes();
        if (eyesAvailable) {
            // eyeDistance is 0 when one eye group is missing or both refer to the same group, as
            // with default eyes. In that case the cone sits at the eye itself.
            eyeDistance = getEyeDistance(); // Get actual eye distance.
            constructViewConeBG();
            // The dialog and the resize listener exist only when eyes were found or added, so
            // viewConeDialog stays null otherwise.
            viewConeDialog = new ViewConeDialog(owner, true, viewConeTG);
            viewConeDialog.addLineOfSightCollisionDetection(sceneBG, new Group[] { manikinBG });
            viewConeDialog.addViewConeSettingsListener(this);

            // Add cone as a child of left eye
            if (leftEyeTG != null &&
                    leftEyeTG.getCapability(TransformGroup.ALLOW_CHILDREN_EXTEND))
                leftEyeTG.addChild(viewConeBG);
            else
                viewConeState = false;

            // Create resize listener and add to the canvas
            if(canvas != null)
                {
                    resizeListener = new ResizeListener();
                    canvas.addComponentListener(resizeListener);
                }
        }
    }

    /**
     * A Java AWT component listender which listens for resize events
     * on the canvas of this manikin, and updates the manikin view
     * when such events occur
     * and the current view is the manikin view.
     */
    private class ResizeListener extends ComponentAdapter
    {
        @Override
        public void componentResized(ComponentEvent event)
            {
                // The manikin view's field of view depends on the canvas aspect ratio, so it is
                // recomputed on resize, but only for this canvas while active and in manikin view.
                if(event != null && event.getSource() == canvas &&
                   isActive() && getManikinViewState())
                    updateManikinView();
            }
    }

    /**
     * Initializes the reach envelope of this manikin
     */
    private void initReachEnvelope()
    {
        l_reachDistance = getReachDistance(l_reachJoints);
        r_reachDistance = getReachDistance(r_reachJoints);

        // If only one arm has a measurable reach, it is used for both sides. Example: left 0.72
        // and right -1 gives 0.72 for both. If neither arm can be measured, both fall back to 0.7
        // below.
        if(r_reachDistance < 0)
            r_reachDistance = l_reachDistance;
        else if(l_reachDistance < 0)
            l_reachDistance = r_reachDistance;

        if(l_reachDistance < 0)
            {
                System.err.println("Manikin: Failed to compute reach distance.");
            	l_reachDistance = defaultReach;
            	r_reachDistance = defaultReach;
            }

        // The sphere geometry is loaded from the system class path. It is loaded once and shared
        // through a SharedGroup, so both envelopes reference the same nodes through their Links.
        URL spheresURL  = ClassLoader.getSystemResource(REACH_ENVELOPE_FILE);
        VrmlFileLoader spheresVrmlLoader = new VrmlFileLoader(spheresURL, true);
        reachEnvelopeGeomBG = spheresVrmlLoader.getBranchGroup();

        reachEnvelopeSG = new SharedGroup();
        reachEnvelopeSG.addChild(reachEnvelopeGeomBG); // Spheres

        //
        // Setup left hand reach envelope
        //
        leftReachEnvelopeBG = new BranchGroup();
        leftReachEnvelopeBG.setCapability(BranchGroup.ALLOW_DETACH);

        Mat4 envelopeLeftTransform =
            new Mat4().rotateEuler(0.0f,(float)(Math.PI/4.0),0.0f).setScale_(l_reachDistance);

        Mat4 sceneLeftTransform = SGUtils.getWorldTransform(leftShoulderTG);
        // This uses the same cancelling of the shoulder's accumulated rotation as the view cone,
        // then scales the spheres by the reach distance. The left and right envelopes are turned
        // by +45 and -45 degrees about y.
        leftReachEnvelopeTG =
            SGUtils.createTransformGroup(sceneLeftTransform.setTranslation_(new Vec3())
                                        .invert_()
                                        .mul_(envelopeLeftTransform)
                                        );

        leftReachEnvelopeGeomLink = new Link(reachEnvelopeSG);
        leftReachEnvelopeTG.addChild(leftReachEnvelopeGeomLink);
        leftReachEnvelopeBG.addChild(leftReachEnvelopeTG);

        leftReachEnvelopeBG.setCollidable(false);
        leftReachEnvelopeBG.setPickable(false);

        //
        // Setup right hand reach envelope
        //
        rightReachEnvelopeBG = new BranchGroup();
        rightReachEnvelopeBG.setCapability(BranchGroup.ALLOW_DETACH);

        Mat4 envelopeRightTransform =
	    new Mat4().rotateEuler(0.0f,(float)(-Math.PI/4.0),0.0f).setScale_(r_reachDistance);
        Mat4 sceneRightTransform = SGUtils.getWorldTransform(rightShoulderTG);

        rightReachEnvelopeTG =
            SGUtils.createTransformGroup(sceneRightTransform.setTranslation_(new Vec3())
                                        .invert_()
                                        .mul_(envelopeRightTransform)
                                        );

        rightReachEnvelopeGeomLink = new Link(reachEnvelopeSG);
        rightReachEnvelopeTG.addChild(rightReachEnvelopeGeomLink);
        rightReachEnvelopeBG.addChild(rightReachEnvelopeTG);

        rightReachEnvelopeBG.setCollidable(false);
        rightReachEnvelopeBG.setPickable(false);

        addReachEnvelopeAnnotation();
    }

    /**
     * Add text and arrows indicating the reach distance to each reach envelope
     */
    private void addReachEnvelopeAnnotation() {
        // The arrow
        float arrowLength = 1;  // Default arrow length when instantiating arrow.
        // The arrow and label sit under the envelope transform, which is scaled by the reach
        // distance. The arrow's length of 1 therefore spans the reach radius. Its thickness is
        // 0.01 of the reach, for example 0.007 for 0.7.
        float scale = (float)l_reachDistance * 0.01f;
        Appearance arrowAppearance = new Appearance();
	    arrowAppearance.setCapability ( Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE );
	    ColoringAttributes ca = new ColoringAttributes(new Color3f(0,0,0),
						           ColoringAttributes.NICEST);
	    ca.setCapability ( ColoringAttributes.ALLOW_COLOR_WRITE );
	    arrowAppearance.setColoringAttributes(ca);
	    arrowAppearance.setPolygonAttributes(new PolygonAttributes(
	    PolygonAttributes.POLYGON_FILL,
	    PolygonAttributes.CULL_BACK, 0));

        // The appearence for the annotations
        Appearance annotationAppearance = new Appearance();
	    annotationAppearance.setCapability ( Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE );
	    annotationAppearance.setColoringAttributes(
            new ColoringAttributes(new Color3f(1,1,1),ColoringAttributes.NICEST));
	    annotationAppearance.setPolygonAttributes(new PolygonAttributes(
	    PolygonAttributes.POLYGON_FILL,
	    PolygonAttributes.CULL_BACK, 0));

        TwoHeadedArrow3D arrow3D = new TwoHeadedArrow3D(scale, arrowLength);
        arrow3D.setAppearance(arrowAppearance);
        TransformGroup arrowTG = SGUtils.createTransformGroup(
            new Mat4().rotateEulerDeg(90f, 0f, 0f).translate(0f, 0.5f, 0f),
            arrow3D);
        // One arrow is shared through two Links, so both envelopes show the same geometry.
        SharedGroup arrowSG = new SharedGroup(); // The arrow shared group
        arrowSG.addChild(arrowTG);

        Link leftArrow = new Link(arrowSG);
        Link rightArrow = new Link(arrowSG);

        // Two TextLabel - one for each envelope
        leftText = createText(annotationAppearance);
        rightText = createText(annotationAppearance);

        // Each switch holds the arrow and the label, and starts hidden. decorateReachEnvelope
        // turns both children on or off together.
        leftSwitch = SGUtils.createSwitch();
        leftSwitch.addChild(leftArrow);
        leftSwitch.addChild(SGUtils.createTransformGroup(
            new Mat4().translate(0, 0.05f, 0.5f), leftText.getTextLabelBG()));
         // ALL indicates on
        leftSwitch.setWhichChild(Switch.CHILD_NONE);

        rightSwitch = SGUtils.createSwitch();
        rightSwitch.addChild(rightArrow);
        rightSwitch.addChild(SGUtils.createTransformGroup(
            new Mat4().translate(0, 0.05f, 0.5f), rightText.getTextLabelBG()));
        rightSwitch.setWhichChild(Switch.CHILD_NONE);

        leftReachEnvelopeTG.addChild(leftSwitch);
        rightReachEnvelopeTG.addChild(rightSwitch);
    }

    /**
     * Toggles the visibility of the arrow/text indicating the
     * reach distance to each reach envelope
     * @param turnOn If true, the arrows are shown
     * @param unit The unit of the annotation as specified in UnitConverter
     */
    public void decorateReachEnvelope(boolean turnOn, int unit) {

        // The unit is set on UnitConverter itself, not on this manikin, so it also affects every
        // other use of UnitConverter.
        if (UnitConverter.getUnit() != unit)
            UnitConverter.setUnit(unit);
        String label =
            UnitConverter.convertDistanceWithLabelUnit(l_reachDistance);
        leftText.setText(label);
        rightText.setText(UnitConverter.convertDistanceWithLabelUnit(r_reachDistance));
        leftSwitch.setWhichChild(turnOn ? Switch.CHILD_ALL : Switch.CHILD_NONE);
        rightSwitch.setWhichChild(turnOn ? Switch.CHILD_ALL : Switch.CHILD_NONE);
    }

    /**
     * Returns true if the reach envelope has been decorated
     * @return Boolean
     */
    public boolean isReachEnvelopeDecorated() {
    	// This is true only when both sides are shown.
    	return leftSwitch.getWhichChild() != Switch.CHILD_NONE &&
               rightSwitch.getWhichChild() != Switch.CHILD_NONE;
    }

    /**
     * Returns a new instance of a text label with the specified Appearance
     * and the left reach distance value as contents.
     * @param annotationApp The Appearance of the text label
     * @return TextLabel
     */
    private TextLabel createText(Appearance annotationApp) {
        TextLabel tl = new TextLabel(0.0f, UnitConverter.convertDistanceWithLabelUnit(l_reachDistance));
        tl.setScale(0.07f); // HACK
        tl.getTextShape().setAppearance(annotationApp);
        return tl;
    }

    /**
     * Computes the reach distance of this manikin given the 5 reach joints
     * @param reachJoints The 5 joints used to compute reach distance found in
     * Manikin.r_reachJoints or Manikin.l_reachJoints
     * @return The reach distance. Returns -1 if no joints are found.
     */
    private double getReachDistance(String [] reachJoints) {
        double l_reach = -1; // Note: return -1 if no arms

        TransformGroup l_shoulder_joint = getNamedObjectTG(scene, reachJoints[0]);
        TransformGroup l_elbow_joint    = getNamedObjectTG(scene, reachJoints[1]);
        TransformGroup l_wrist_joint    = getNamedObjectTG(scene, reachJoints[2]);
        TransformGroup l_middle_distal_joint     = getNamedObjectTG(scene, reachJoints[3]);
        TransformGroup l_middle_distal_tip_joint = getNamedObjectTG(scene, reachJoints[4]);

        // The names in reachJoints are used for both arms, even though the local names say left.
        if ((l_shoulder_joint != null) &&
            (l_elbow_joint != null) &&
            (l_wrist_joint != null) &&
            (l_middle_distal_joint != null || l_middle_distal_tip_joint != null)) {

            double upperArm = findDistanceBetweenNodes(l_shoulder_joint, l_elbow_joint);
            double foreArm  = findDistanceBetweenNodes(l_elbow_joint,    l_wrist_joint);

            double middle_distal, middle_distal_tip;
            middle_distal = findDistanceBetweenNodes(l_wrist_joint,
                                                     l_middle_distal_joint);
            middle_distal_tip = findDistanceBetweenNodes(l_wrist_joint,
                                                         l_middle_distal_tip_joint);
            // A missing finger joint gives -1 from findDistanceBetweenNodes, so max picks the one
            // that was found. The check above guarantees at least one of the two exists.
            double hand = Math.max(middle_distal, middle_distal_tip);

            // Each part is added only when the part before it was measured. The result is the
            // upper arm, plus the forearm, plus the hand. Example: 0.30 + 0.27 + 0.19 = 0.76.
            // Without an upper arm the result stays -1.
            if (upperArm > 0) {
                // Don't know the reach distance if the upper arm is missing...
                l_reach = upperArm;
                if (foreArm > 0) {
                    // ... but anyway. We are at least able to calculate the
                    // wrist reach.
                    l_reach += foreArm;
                    if (hand > 0)
                        // If we are able to include (the hand), we do.
                        // Otherwise we will miss this addition, as if there
                        // were no arm.
                        l_reach += hand;
                }
            }
        }
        return l_reach;
    }

    /**
     * Get the maximum reach distance from the joint position of the middle
     * finger's palm in the wrist to the either the finger tip or the palm
     * (i.e., just max function) of the middle finger (3rd finger).
     * @param sg the ManikinSG object
     * @return the maximum reach distance
     */
    public static double getReachDistance(ManikinSG sg) {
        // The right arm is preferred. The left arm is used only when the right gives -1, and 0.7
        // is used when both do.
        double reachDistance = getRightReachDistance(sg);
        if (reachDistance < 0)
            reachDistance = getLeftReachDistance(sg);
        if (reachDistance < 0) {
            System.err.println("Manikin: Failed to compute reach distance.");
            reachDistance = defaultReach;
        }
        return reachDistance;
    }

    /**
     * Get the left reach distance from a ManikinSG object.
     * @param sg the ManikinSG object
     * @return the left reach distance or -1 if the manikin does not have
     * a left arm.
     */
    public static double getLeftReachDistance(ManikinSG sg) {
        return getReachDistance(sg, l_reachJoints);
    }

    /**
     * Get the right reach distance from a ManikinSG object.
     * @param sg the ManikinSG object
     * @return the right reach distance or -1 if the manikin does not have
     * a right arm.
     */
    public static double getRightReachDistance(ManikinSG sg) {
        return getReachDistance(sg, r_reachJoints);
    }

    /**
     * Get the reach distance from a ManikinSG object.
     * @param sg the ManikinSG object
     * @param reachJoints an array with the joint names in order (from the
     * shoulder to the distal part of the middle (3rd) finger) used in the
     * calulation
     * @return the reach distance or -1 if the reachJoints
     * does not correspond to an arm
     */
    public static double getReachDistance(ManikinSG sg, String[] reachJoints)
    {
        double reach_distance = -1; // Note: return -1 if no reachJoints

        TransformGroup l_shoulder_joint = (TransformGroup)sg.getNamedNode(reachJoints[0]);
        TransformGroup l_elbow_joint    = (TransformGroup)sg.getNamedNode(reachJoints[1]);
        TransformGroup l_wrist_joint    = (TransformGroup)sg.getNamedNode(reachJoints[2]);
        TransformGroup l_middle_distal_joint     = (TransformGroup)sg.getNamedNode(reachJoints[3]);
        TransformGroup l_middle_distal_tip_joint = (TransformGroup)sg.getNamedNode(reachJoints[4]);

        // This follows the same rules as the instance version, but looks joints up directly in the
        // ManikinSG, with no hanim_ prefix fallback.
        if ((l_shoulder_joint != null) &&
            (l_elbow_joint != null) &&
            (l_wrist_joint != null) &&
            (l_middle_distal_joint != null || l_middle_distal_tip_joint != null)) {

            double upperArm = findDistanceBetweenNodes(l_shoulder_joint, l_elbow_joint);
            double foreArm  = findDistanceBetweenNodes(l_elbow_joint,    l_wrist_joint);

            double middle_distal, middle_distal_tip;
            middle_distal = findDistanceBetweenNodes(l_wrist_joint,
                                                     l_middle_distal_joint);
            middle_distal_tip = findDistanceBetweenNodes(l_wrist_joint,
                                                         l_middle_distal_tip_joint);
            double hand = Math.max(middle_distal, middle_distal_tip);

            if (upperArm > 0) {
                // Don't know the reach distance if the upper arm is missing...
                reach_distance = upperArm;
                if (foreArm > 0) {
                    // ... but anyway. We are at least able to calculate the
                    // wrist reach.
                    reach_distance += foreArm;
                    if (hand > 0)
                        // If we are able to include (the hand), we do.
                        // Otherwise we will miss this addition, as if there
                        // were no arm.
                        reach_distance += hand;
                }
            }
        }

        return reach_distance;
    }

    /**
     * Find the distance between START and END by finding the cumulative distances
     * between START and END.
     * @param start TransformGroup
     * @param end TransformGroup
     * @return double Distance
     */
    private static double findDistanceBetweenNodes(Node start, Node end) {

        if ((start == null) || (end == null))
            return -1;

        // This sums the lengths of each transform's translation along the path, not the
        // straight-line distance. Example: elbow at (0,-0.30,0) under the shoulder and wrist at
        // (0,-0.27,0) under the elbow gives 0.57 from shoulder to wrist. Rotations do not change
        // these lengths, and scales on the path are not applied.
        Stack<Vector3d> l = new Stack<Vector3d>();
        collectTranslations(start, end, l);

        // The result stays -1 when end is not below start, and callers treat that as a missing
        // segment.
        double sum = -1;
        if (l.size() > 0) {
            sum = 0;

            // Skip the translation of the start node if it is a
            // TransformGroup.
            int startIndex = 0;
            // Index 0 is the bottom of the stack, which is the start node's offset from its own
            // parent and not part of the span. If start is also end, this gives 0.
            if (start instanceof TransformGroup)
                startIndex = 1;

            for (int i = startIndex; i < l.size(); i++) {
                Object obj = l.get(i);
                if (obj instanceof Vector3d) {
                    sum += ((Vector3d)obj).length();
                }
            }
        }
        return sum;
    }

    /**
     * Collect (cumulative) TransformGroup translations between the nodes START and END.
     * @param start The start node node
     * @param end   The end node
     * @param stack  The Stack containing the collected translations
     */
    private static void collectTranslations(Node start, Node end, Stack stack)
    {
        // Java3D does not allow transforms or children to be read from a live or compiled node
        // unless capabilities allow it, so the joint walk only works on a graph not yet attached
        // or compiled. Each recursive call checks its own node, so the whole branch must meet this
        // rule.
        if(start.isLive() || start.isCompiled())
            {
		        System.err.println("Manikin: collectTranslations() Error: start node is live or compiled.");
                return;
            }

        Vector3d translation = null;
        if (start instanceof TransformGroup)
        {
            translation = new Vector3d();
            Transform3D transform = new Transform3D();
            ((TransformGroup)start).getTransform(transform);

            transform.get(translation);
            stack.push(translation);
        } // Found translation

        if (start == end)
            // End node reached; keep its translation on the stack.
            return;

        if(start instanceof Group)
            {
                for(int i = 0; i < ((Group)start).numChildren(); i++)
                    {
                        collectTranslations(((Group)start).getChild(i), end, stack);
                    }
            }
        else if(start instanceof Link)
            {
                collectTranslations(((Link)start).getSharedGroup(), end, stack);
            }

        // This is a reference comparison with the vector pushed above. If it is still on top,
        // nothing below this node stayed on the stack, so the end node was not found here. After
        // the call, the stack holds the translations from start to end, or is unchanged when end
        // is not in the subtree.
        if (translation != null && stack.peek() == translation)
            // Did not find end node below this node, so remove the translation.
            stack.pop();
    }


    /**
     * Returns the distance between the left-eye and right-eye
     * (calculated from the left-eye and right-eye joint transform groups).
     * @return eyeDistance Distance between the two eyes
     */
    private double getEyeDistance() {
        double eyeDistance = 0.0;
        if ((leftEyeTG != null) && (rightEyeTG != null)) {
            Transform3D tmpL = new Transform3D();
            Transform3D tmpR = new Transform3D();
            Vector3d tmpVR = new Vector3d();
            Vector3d tmpVL = new Vector3d();
            leftEyeTG.getTransform(tmpL); tmpL.get(tmpVL);
            rightEyeTG.getTransform(tmpR); tmpR.get(tmpVR);
            // Only the x offsets of the two eye transforms relative to their parents are compared.
            // Example: 0.03 and -0.03 give 0.06.
            eyeDistance = tmpVL.x-tmpVR.x;
        }
        return eyeDistance;
    }

    /**
     * Get the TG's for the left-eye/right-eye joint (HAnim specification).
     */
    private void getNamedObjects(Scene scene)
    {
        // Get nodes (hierarchy) representing eyes
        leftEyeTG  = getNamedObjectTG(scene, leftEye);
        rightEyeTG = getNamedObjectTG(scene, rightEye);

        // If only the right eye exists, it stands in as the left eye, so the view cone and manikin
        // view are attached to it.
        if (leftEyeTG == null && rightEyeTG != null) {
            leftEyeTG = rightEyeTG;
        }

        leftShoulderTG = getNamedObjectTG(scene, leftShoulder);
        rightShoulderTG = getNamedObjectTG(scene, rightShoulder);
    }


    /**
     * Return a TransformGroup containing a given object name. Try searching
     * with prefix and without.
     * @param scene The Scene
     * @param name The name
     * @return TransformGroup
     */
    private TransformGroup getNamedObjectTG(Scene scene, String name)
    {
        // Use manikinSG (if available)
        if (manikinSG != null) {
            // When a ManikinSG is present, its lookup is used as is, with no hanim_ prefix
            // fallback and a cast to TransformGroup.
            return (TransformGroup)manikinSG.getNamedNode(name);
        }

        if (scene != null && name != null) {
            Hashtable hTable = scene.getNamedObjects();
            if (hTable != null && hTable.size() != 0) {
                Object theObject = hTable.get(name);
                // Names are tried as given first, and then with the hanim_ prefix.
                if (theObject == null) { // Could be missing "hanim" prefix..
                    theObject = hTable.get(HANIM_PREFIX + name);
                }
                if (theObject == null) {
                    return null;
                }
                TransformGroup tmpTG = null;
                // A named object that is not a TransformGroup is treated as not found.
                if (theObject instanceof TransformGroup)
                    tmpTG = (TransformGroup)theObject;
                return tmpTG;
            } else {
                System.err.println("Manikin: getNamedObjectTG() No named objects in scene.");
            }
        } else {
            System.err.println("Manikin: getNamedObjectTG() scene/name is null.");
        }
        return null;
    }


    /**
     * Updates the view of this manikin (using the left-eye/right-eye orientation/position
     * of the VIRTUAL_HUMAN of this manikin)
     */
    private void updateManikinView()
    {
        if(leftEyeTG == null)
            {
                System.err.println("Manikin: updateManikinView(): leftEyeTG is null");
                return;
            }

        try
            {
                // getLocalToVworld is defined only for live nodes, so the view is left unchanged
                // while the manikin is detached.
                if(leftEyeTG.isLive())
                    {
                        // Get eye transform
                        leftEyeTG.getLocalToVworld(eyeT3D); // 'Merge' with manikin transform
                        // Shift 'one eye' (-eyeDistance -> left) to get view cone position
                        leftEyeTG.getTransform(tmpT3D); // Eye transform
                        // getLocalToVworld excludes the eye group's own transform, so it is
                        // multiplied in here to get the eye's full world transform.
                        eyeT3D.mul(eyeT3D, tmpT3D);
                        tmpT3D.setIdentity();
                        double halfEyeDistance = eyeDistance/2;
                        tmpT3D.setTranslation(new Vector3d(-halfEyeDistance,0,0));
                        eyeT3D.mul(tmpT3D);
                        // Change view orientation to eye direction
                        turnViewT3D.rotY(Math.PI);
                        // A Java3D view looks along its local -Z. Turning by pi about y makes it
                        // look along the eye's +Z instead.
                        eyeT3D.mul(turnViewT3D);
                        // Rotate with angle above/below the forward direction (specified by viewConeAngle)
                        viewConeAngleT3D.rotX(viewConeAngle);
                        // The tilt is applied last, in eye space, so it rotates about the eye's
                        // own x axis after the turn.
                        eyeT3D.mul(eyeT3D, viewConeAngleT3D);
                        // Change manikin viewpoint
                        viewTG.setTransform(eyeT3D);

                        // Set the zoom according to manikinLowerAngle
                        View view = canvas.getView();
                        // An approximation (based on the crude assumption that the
                        // manikins view area is a square)
                        double viewHalfFOV = Math.atan((double)canvas.getWidth() /
                                                       (double)canvas.getHeight() /
                                                       (1.0 /
                                                        Math.tan(Math.max(manikinUpperAngle,
                                                                          manikinLowerAngle))));
                        // Exclude the angles to the left and right not included
                        if (viewHalfFOV < manikinHorizontalFOV / 2.0)
                            viewHalfFOV = manikinHorizontalFOV / 2.0;
                        // The half angle is atan(width/height * tan(max(upper, lower))), with a
                        // floor of half the horizontal cone angle. Example: a canvas of 800x600
                        // with 30 degrees gives atan(1.333 * 0.577), about 37.6 degrees. That is
                        // above 30, so the field of view is about 75.2 degrees.
                        // View.setFieldOfView sets the horizontal angle.
                        view.setFieldOfView(2.0 * viewHalfFOV);
                    }
                else
                    System.err.println("Manikin: updateManikinView(): getLocalToVworld() leftEyeTG is not live");
            }
        catch(IllegalSharingException e)
            {
                System.err.println("Manikin: updateManikinView(): getLocalToVworld() not permitted for shared graph");
            }
    }

    /**
     * Create a default red cone (to make manikin more visible) and attach it
     * to the manikin above its bounding box.
     * @param bb The bounding box of the manikin, or null
     */
    private void createActiveCone(BoundingBox bb)
    {
        // Add an 'active' cone to manikin
        Appearance coneAppearance = new Appearance();
            coneAppearance.setColoringAttributes(new ColoringAttributes(1.0f, 0.0f, 0.0f, ColoringAttributes.SHADE_GOURAUD));
            coneAppearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0.0f));
        cone = new Cone(0.1f, 0.4f, coneAppearance);
        cone.setPickable(false);

        // A new Switch shows no children, so the cone stays hidden until setActive(true). This
        // matches active starting as false.
        activeConeSwitch = new Switch();
        activeConeSwitch.setCapability(BranchGroup.ALLOW_DETACH);
        activeConeSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        activeConeSwitch.setPickable(false);

        activeConeTG = new TransformGroup();
        activeConeTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        activeConeTG.addChild(cone);

        activeConeSwitch.addChild(activeConeTG);
        // The cone is added to manikinTG before the geometry, so it moves and turns with the
        // manikin.
        manikinTG.addChild(activeConeSwitch);
        Transform3D t3d = new Transform3D();
        // A Java3D Cone is centred on the origin along y with height 0.4. Flipping it about x
        // points the tip down. With its centre at top + 0.4, the tip ends 0.2 above the bounding
        // box. Example: a top at 1.8 puts the tip at 2.0.
        t3d.rotX(Math.PI);
        double manikinHeight = defaultHeight;
        if(bb != null)
            {
                Point3d coneEndPoint = new Point3d();
                bb.getUpper(coneEndPoint);
                manikinHeight = coneEndPoint.y;
            }

        t3d.setTranslation(new Vector3d(0,manikinHeight+0.4,0));  // +'cone length'
        activeConeTG.setTransform(t3d);
    }

    /**
     *  Enable/disable picking of any leaf node of the manikin scene graph.
     */
    private void setManikinPickable(boolean pickable)
    {
        manikinBG.setPickable(pickable);
    }

    /**
     * Add an (empty) shape as a child of any leaf node.
     * (Used to avoid pruning when loading/loaded from compiled/live scene graph.
     */
    private void addLeafNodes(Group group)
    {
        if(group == null)
            return;

        if(group.numChildren() == 0)
            {
                // The dummy shape keeps an empty group from being pruned. Links are followed only
                // when their shared group can be read.
                group.addChild(new Shape3D());  // Add a dummy shape which otherwise woul
                                                // be pruned by the scene graph traverser
            }
        else
            {
                for(int i = 0; i < group.numChildren(); i++)
                    {
                        if(group.getChild(i) instanceof Group)
                            addLeafNodes((Group)group.getChild(i));
                        else  if(group.getChild(i) instanceof  Link &&
                                 ((Link)group.getChild(i)).getCapability(Link.ALLOW_SHARED_GROUP_READ))
                                addLeafNodes((Group)((Link)group.getChild(i)).getSharedGroup());
                    }
            }
    }

    /**
     * Add default eyes to a manikin. The default eyes are added
     * as children (and offsets to the) 'skullbase' node if the
     * manikin does not have them defined. This method sets this
     * HAnim object's eyes variable to the new eyes.
     * @return True if operation was succesful, otherwise false
     */
    private boolean addDefaultEyes() {
        if (leftEyeTG != null) {
            return true;
        } else {
            System.out.println("Manikin: Adding default eyes.");
            TransformGroup skullbase = getNamedObjectTG(scene, skullBase);
            if (skullbase == null) {
                System.err.println("Manikin: Warning: No eyes or skullbase defined.");
                return false;
            }
            // Define our own leftEyeTG (with a default position:
            // the eyes are placed 5 cm above and 10 cm in front of the skullbase).
            leftEyeTG = new TransformGroup();
            // Children extend is set so the view cone can be attached under this eye later.
            leftEyeTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
            Transform3D mypos = new Transform3D();
            mypos.setTranslation(new Vector3d(0.0, 0.05, 0.1));
            leftEyeTG.setTransform(mypos);
            skullbase.addChild(leftEyeTG);

            // Set the right eye transform group to the leftEyeTG
            rightEyeTG = leftEyeTG;
            // The right eye is the same group as the left, so getEyeDistance returns 0 for default
            // eyes.
            return true;
        }
    }

    /**
     * Get the left reach distance of this manikin.
     *
     * @return the left reach distance
     */
    public double getLeftReachDistance() {
        return l_reachDistance;
    }

    /**
     * Get the right reach distance of this manikin.
     *
     * @return the right reach distance
     */
    public double getRightReachDistance() {
        return r_reachDistance;
    }

    /**
     * Get the shoulder height of this manikin.
     *
     * @return the shoulder height of this manikin,
     * or 0.0 if the shoulder transform group of this
     * manikin is not defined.
     */
    public double getShoulderHeight() {
        if (rightShoulderTG != null) {
            // HACK: The following code may not be entirely correct, but it
            // works. How will it work when the wrl file has a different orientation?
            double manikinHeight = SGUtils.getWorldTransform(manikinTG).getTranslation().y;
            // The height is the shoulder's world y minus the manikin root's world y. Example: 1.45
            // with the manikin at y 0 gives 1.45. Without a right shoulder, the last cached value
            // is returned, which starts at 0.0.
            shoulderHeight = SGUtils.getWorldTransform(rightShoulderTG).getTranslation().y
                - manikinHeight;
        }
        return shoulderHeight;
    }

    /**
     * Returns the scene graph corresponding to the loaded manikin file
     * @return Scene
     */
    public Scene getScene() {
        return scene;
    }

    /**
     * Returns the view cone dialog generated by this class
     * @return ViewConeDialog
     */
    public ViewConeDialog getViewConeDialog() {
        return viewConeDialog;
    }
}
