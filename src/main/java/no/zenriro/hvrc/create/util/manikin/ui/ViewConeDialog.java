/*
 * A Swing dialog whose spinners reshape and turn a translucent view cone in a Java 3D scene graph.
 * The constructor builds the form and embeds a ViewHeightPanel and a LateralViewPanel. It
 * registers itself as change listener on their four spinners and hangs a new ViewCone, with a
 * LineOfSight inside it, under the supplied TransformGroup. Each spinner change goes through
 * stateChanged, which either passes the new value to the cone or rotates the group, then sends all
 * four current settings to every registered ViewConeSettingsListener. Closing the window or
 * pressing Escape only hides the dialog; destroy tears down the cone, the collision detection and
 * the group.
 */
package no.zenriro.hvrc.create.util.manikin.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.viewcone.LineOfSight;
import no.zenriro.hvrc.utils.viewcone.LineOfSightCollisionDetection;
import no.zenriro.hvrc.utils.viewcone.ViewCone;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/** Dialog box for manipulating view cone. */
public class ViewConeDialog extends JDialog implements ChangeListener {

    /**
     * Group that holds the cone; it is supplied by the caller, and destroy empties it and drops
     * the reference.
     */
    private TransformGroup viewConeTG;
    /**
     * Scratch transform that stateChanged reuses to read, rotate and write back the group's
     * transform.
     */
    private Transform3D    viewConeT3D   = new Transform3D();
    protected LateralViewPanel lateralViewPanel;

    protected ViewHeightPanel viewHeightPanel;
    private ViewCone viewCone;
    private LineOfSight lineOfSight;
    private LineOfSightCollisionDetection lineOfSightCollisionDetection;
    /**
     * Last value of the angle spinner, kept so stateChanged rotates by the difference only; the
     * other spinners never update it.
     */
    private double oldValue=0;
    /**
     * Running sum of rotation steps; because it and the angle spinner both start at 0, it follows
     * that spinner's value.
     */
    private double totalAngle=0;
    /**
     * Raw Vector of ViewConeSettingsListener; a listener added twice is notified twice, and remove
     * drops only the first copy.
     */
    protected Vector viewConeSettingsListeners = new Vector();
    /**
     * angle, upperAngle and lowerAngle start at the same values as the ViewHeightPanel spinners
     * (0, 30 and 30).
     */
    protected double angle = 0;
    protected double fieldOfView = 60;
    protected double upperAngle = 30;
    protected double lowerAngle = 30;

    private JPanel heightPanel;
    private JPanel lateralPanel;
    private JPanel mainViewconePanel;
    private JPanel viewConeDialogPanel;
    /** Creates new form ViewConeDialog */
    public ViewConeDialog(Frame frame, boolean modal, TransformGroup viewConeTG) {
        super(frame, modal);
        this.viewConeTG = viewConeTG;
        // The sub-panels are created before initComponents, but they can only be added after it
        // creates heightPanel and lateralPanel.
        lateralViewPanel = new LateralViewPanel();
        viewHeightPanel = new ViewHeightPanel();

        initComponents();
        heightPanel.add(viewHeightPanel);

        lateralPanel.add(lateralViewPanel);
        pack();

        // Listeners are attached after pack; setViewCone must run before any change arrives,
        // because stateChanged uses viewCone.
        viewHeightPanel.getUpSpinner().addChangeListener(this);
        viewHeightPanel.getDownSpinner().addChangeListener(this);
        viewHeightPanel.getAngleSpinner().addChangeListener(this);
        lateralViewPanel.getWidthSpinner().addChangeListener(this);
        setViewCone();

        setLocationRelativeTo(frame);
    }
    // Handle change in state
    public void stateChanged(ChangeEvent event) {
        // A source that is not a spinner falls back to oldValue, giving a zero rotation step, and
        // matches no branch below, so nothing changes.
        Object source = event.getSource();
        double value=0;
        if (source instanceof JSpinner) {
            JSpinner spinner = (JSpinner) source;
            // The ViewHeightPanel spinners hold Double values; the cast assumes that every
            // registered spinner does.
            value=((Double)spinner.getValue()).doubleValue();
        }
        else {
            value=oldValue;
        }

        boolean change=false;
        // Reads the current group transform, so the rotation below is combined with whatever the
        // group already holds.
        viewConeTG.getTransform(viewConeT3D);
        // Difference from the last angle value; only the angle branch uses it.
        double change2=value-oldValue;

        if (source.equals(viewHeightPanel.getUpSpinner())) {
            viewCone.calculateNewUpperPoints((float)value);
            upperAngle=value;
            change = true;

        }
        if (source.equals(viewHeightPanel.getDownSpinner())) {
            viewCone.calculateNewLowerPoints((float)value);
            lowerAngle=value;
            change = true;

        }
        // The cone receives half the spinner value, so a width of 60 becomes 30.0f, while
        // fieldOfView keeps the full 60.
        if (source.equals(lateralViewPanel.getWidthSpinner())) {
            viewCone.calculateNewWidth((float)value/2);
            fieldOfView=value;
            change = true;

        }
        // Rotation is incremental: moving the spinner from 5 to 15 gives change2 = 10, so
        // rotZ(10°) is right-multiplied onto the current transform, turning the cone about its own
        // Z axis. oldValue then becomes 15 for the next step.
        if (source.equals(viewHeightPanel.getAngleSpinner())) {
            Transform3D tr3d = new Transform3D();
            tr3d.rotZ(Math.toRadians(change2));
            viewConeT3D.mul(tr3d);
            totalAngle+=change2;
            oldValue=value;
            viewConeTG.setTransform(viewConeT3D);
            angle = value;
            change = true;
        }
        // The event carries all four current settings, not only the one that changed, and
        // listeners run synchronously on the thread that fired the change.
        if (change) {notifyViewConeSettingsListeners(new ViewConeSettingsEvent(fieldOfView, angle, upperAngle, lowerAngle));}
    }

    /**
     * Uses the lineOfSight created by the constructor; after destroy that field is null.
     */
    public void addLineOfSightCollisionDetection(BranchGroup bg, Group[] groups) {
        lineOfSightCollisionDetection = new LineOfSightCollisionDetection(lineOfSight,bg,groups);
    }

    public void setAutoLineOfSightCollisionDetectionEnabled(boolean b) {
        // Does nothing until addLineOfSightCollisionDetection has been called, and again after
        // destroy.
        if (lineOfSightCollisionDetection != null)
            lineOfSightCollisionDetection.setAutoLineOfSightCollisionDetectionEnabled(b);
    }

    public ViewCone getViewCone() {
        return viewCone;
    }

    /**
     * Adds a listener to the view cone.
     * @see ViewConeSettingsListener
     * @param listener The view cone settings listener.
     */
    public void addViewConeSettingsListener(ViewConeSettingsListener listener) {
        viewConeSettingsListeners.add(listener);
    }

    public void removeViewConeSettingsListener(ViewConeSettingsListener listener) {
        viewConeSettingsListeners.remove(listener);
    }

    private void notifyViewConeSettingsListeners(ViewConeSettingsEvent event) {
        for (int i=0; i<viewConeSettingsListeners.size(); i++)
            ((ViewConeSettingsListener)viewConeSettingsListeners.get(i)).viewConeSettingsEvent(event);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        viewConeDialogPanel = new JPanel();
        mainViewconePanel = new JPanel();
        lateralPanel = new JPanel();
        heightPanel = new JPanel();

        // This makes the dialog modal whatever value the constructor's modal argument had.
        setModal(true);
        setResizable(false);
        // Closing the window only hides it; the cone stays in the scene graph until destroy is
        // called.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        viewConeDialogPanel.setMinimumSize(new Dimension(452, 250));
        viewConeDialogPanel.setPreferredSize(new Dimension(452, 250));
        viewConeDialogPanel.setLayout(new BorderLayout());

        mainViewconePanel.setBackground(Color.white);
        mainViewconePanel.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
        mainViewconePanel.setMinimumSize(new Dimension(420, 250));
        // Ten-pixel horizontal gap between the lateral panel in the centre and the height panel on
        // the east side.
        mainViewconePanel.setLayout(new BorderLayout(10, 0));

        lateralPanel.setMinimumSize(new Dimension(200, 250));
        lateralPanel.setOpaque(false);
        lateralPanel.setPreferredSize(new Dimension(200, 250));
        lateralPanel.setLayout(new BorderLayout());
        mainViewconePanel.add(lateralPanel, BorderLayout.CENTER);

        heightPanel.setMinimumSize(new Dimension(220, 200));
        heightPanel.setOpaque(false);
        heightPanel.setPreferredSize(new Dimension(220, 200));
        heightPanel.setLayout(new BorderLayout());

        mainViewconePanel.add(heightPanel, BorderLayout.EAST);

        viewConeDialogPanel.add(mainViewconePanel, BorderLayout.CENTER);

        getContentPane().add(viewConeDialogPanel, BorderLayout.CENTER);

    }

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
    }

    private void setViewCone() {
        // createViewCone must run first, because it sets viewCone, which the next line adds the
        // line of sight to.
        viewConeTG.addChild(createViewCone());
        viewCone.addToViewConeSwitch(createLineOfSight());
    }

    private BranchGroup createViewCone() {
        Color3f ambientColor = new Color3f(0.35f,0.4f,0.5f);
        Color3f diffuseColor = new Color3f(0.7f,0.8f,1.0f);
        Color3f specularColor = new Color3f(0.0f,0.0f,0.0f);
        Color3f emissiveColor = new Color3f(0.0f,0.0f,0.0f);
        float shininess = 1.0f;
        float transparency = 0.6f;

        Appearance viewConeAppearance = new Appearance();
        TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
        // BLENDED mode with 0.6 transparency makes the cone see-through.
        transparencyAttributes.setTransparencyMode(TransparencyAttributes.BLENDED);
        transparencyAttributes.setTransparency(transparency);
        viewConeAppearance.setTransparencyAttributes(transparencyAttributes);

        PolygonAttributes viewConePA = new PolygonAttributes();
        // CULL_NONE renders both sides of each polygon, so the cone's faces are drawn whether they
        // are seen from inside or from outside.
        viewConePA.setCullFace(PolygonAttributes.CULL_NONE);
        viewConeAppearance.setPolygonAttributes(viewConePA);

        // Java 3D's Material constructor takes ambient, emissive, diffuse and specular colours,
        // then shininess, in that order; emissive and specular are black here.
        viewConeAppearance.setMaterial(new Material(ambientColor,emissiveColor,diffuseColor,specularColor,shininess));

        viewCone = new ViewCone(viewConeAppearance);
        return viewCone;
    }

    private double getTotalAngle() {
        return totalAngle;
    }
    private  Shape3D createLineOfSight() {
        lineOfSight = new LineOfSight();
        return lineOfSight ;
    }

    public void destroy() {
        // The collision detection and the cone are released before the group is passed to
        // SGUtils.detachLive and emptied. Once the fields are nulled, a later spinner event would
        // throw NullPointerException in stateChanged.
        if (lineOfSightCollisionDetection != null) {
            lineOfSightCollisionDetection.destroy();
            lineOfSightCollisionDetection = null;
        }
        if (viewCone != null) {
            viewCone.destroy();
            viewCone = null;
        }
        lineOfSight = null;
        SGUtils.detachLive(viewConeTG);
        viewConeTG.removeAllChildren();
        viewConeTG = null;
        viewConeT3D = null;
    }
    /** Handles hiding the form if ESCAPE is pressed */
    protected JRootPane createRootPane() {
        // Registered WHEN_IN_FOCUSED_WINDOW, so Escape hides the dialog even while a spinner's
        // text field has focus, just as closing the window does.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    setVisible(false);
                }
            }, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
