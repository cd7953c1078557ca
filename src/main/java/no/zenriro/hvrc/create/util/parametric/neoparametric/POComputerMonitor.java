/*
 * Builds a computer monitor model in the scene graph. It combines a display sub-object and a stand
 * sub-object with bezel boxes of its own. Bezel sizes, bezel color and the stand toggle are this
 * object's own properties. Screen, image, refresh, stand and anchor settings pass straight through
 * to the two sub-objects. Any change the sub-objects report reaches ownerPropertyChange, which
 * updates the stand, rebuilds the display mesh and then rebuilds the bezel, in that order. The
 * finished tree always hangs under the same root branch group.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class POComputerMonitor extends DefaultPropertyOwner implements ParametricObject, SetImageUrl, ArchiveLoader.SupportsArchiveLoader, DimensionObject {
    private static final Logger log = Logger.getLogger(POComputerMonitor.class.getName());

    public final Property<Float> bezelDepth;
    public final Property<Float> bezelTopSize;
    public final Property<Float> bezelBotSize;
    public final Property<Float> bezelSideSize;
    public final Property<Color3f> bezelColor;
    public final Property<Boolean> monitorStand;

    /**
     * Owned sub-objects whose scene nodes are re-parented into this monitor on every rebuild, so
     * they must not be shown anywhere else.
     */
    private final POComputerDisplay computerDisplayPO = new POComputerDisplay();
    private final POMonitorStand monitorStandPO = new POMonitorStand();

    /**
     * The stand's "snapBox_1" node. It is cleared on every rebuild and receives the bezel group
     * only while the stand is enabled.
     */
    private final TransformGroup monitorSnapTG;

    /**
     * One appearance is shared by all five bezel shapes and the back panel, so editing its
     * material recolors them all at once.
     */
    private final Appearance bezelAppearance = ImageBoxGeometry.createAppearance(new Color3f(0.1f,0.1f,0.1f));

    /**
     * Kept for the object's whole life because getObject hands it out, so rebuilds swap its
     * children rather than replace it.
     */
    private final BranchGroup rootBG = SGUtils.createBranchGroup();

    public POComputerMonitor() {
        bezelDepth = addObjectProperty("bezelDepth", 0.01f);
        bezelTopSize = addObjectProperty("bezelTopSize", 0.01f);
        bezelBotSize = addObjectProperty("bezelBotSize", 0.015f);
        bezelSideSize = addObjectProperty("bezelSideSize", 0.008f);
        bezelColor = addObjectProperty("bezelColor", SGUtils.getDiffuseColor(bezelAppearance.getMaterial()));
        monitorStand = addObjectProperty("monitorStand", true);

        // Exposes the sub-objects' public fields next to this object's own, so all of them can be
        // edited through the monitor.
        this.publicFields.addAll(this.computerDisplayPO.publicFields);
        this.publicFields.addAll(this.monitorStandPO.publicFields);
        // Forwards every stand or display change into the same rebuild path as the monitor's own
        // changes.
        this.monitorStandPO.addPropertyChangeListener(this::ownerPropertyChange);
        this.computerDisplayPO.addPropertyChangeListener(this::ownerPropertyChange);

        monitorSnapTG = (TransformGroup) monitorStandPO.getSnapPoints().get("snapBox_1");
        // Cleared so the stand's own snap content does not sit beside the bezel group that
        // updateMesh places here.
        monitorSnapTG.removeAllChildren();

        monitorStandPO.setAnchorHeightPercentage(100f);

        // The stand and display are built before updateMesh, because updateMesh reads the snap
        // node and the display's object.
        monitorStandPO.update();
        computerDisplayPO.updateMesh();
        updateMesh();

    }

    public void ownerPropertyChange(PropertyChangeEvent evt) {
        var source = evt.getSource();

        // Only a bezelColor change touches the shared material. Every event, whatever its source,
        // still goes through the full rebuild below.
        if (source == bezelColor) {
            bezelAppearance.getMaterial().setDiffuseColor(bezelColor.get());
        }

        monitorStandPO.update();
        computerDisplayPO.updateMesh();
        updateMesh();
    }

    /**
     * Rebuilds the top, bottom, left and right bezel boxes and a back panel the size of the
     * screen, then attaches the display in front of them. The result goes either onto the stand's
     * snap node or directly under the root. Curved screens use curved boxes placed by an x offset
     * and a z offset. Flat screens use plain boxes that are moved by the translation vectors
     * below.
     */
    private void updateMesh() {
        Vector3f bezelLeft  = new Vector3f(0, 0, 0);
        Vector3f bezelRight = new Vector3f(0, 0, 0);

        // Start values are centre positions: the bottom bezel is centred half its height below the
        // screen edge and the top bezel half its height above it.
        Vector3f bezelBot = new Vector3f(0, -getHeight()*0.5f-getBezelBotSize()*0.5f, 0);
        Vector3f bezelTop = new Vector3f(0, getHeight()*0.5f+getBezelTopSize()*0.5f, 0);
        Vector3f bezelMid = new Vector3f(0, 0, 0);

        // The z offset is 0.001 unless that exceeds half the depth, in which case it is a quarter
        // of the depth. For depth 0.01: 0.001 > 0.005 is false, so 0.001. For depth 0.001: 0.001 >
        // 0.0005 is true, so 0.00025.
        final float zOffz = (0.001f > getBezelDepth()*0.5f) ? getBezelDepth()/4f:0.001f;

        GeometryArray bezelTopGeo;
        GeometryArray bezelBotGeo;
        GeometryArray bezelLeftGeo;
        GeometryArray bezelRightGeo;
        GeometryArray displayGeo;

        if (isCurved()) {
            float radius = getRadius() *0.001f; //Convert to m
            float zOff = getBezelDepth() *0.5f-zOffz; //small offset so the front doesn't sink into the bezel

            bezelTopGeo   = ImageBoxGeometry.createCurvedBox(getWidth(), getBezelTopSize(), getBezelDepth(), radius, getPoints(), 0, zOff);
            bezelBotGeo   = ImageBoxGeometry.createCurvedBox(getWidth(), getBezelBotSize(), getBezelDepth(), radius, getPoints(), 0, zOff);

            bezelLeftGeo  = ImageBoxGeometry.createCurvedBox(getBezelSideSize(), getHeightWithBezel(), getBezelDepth(), radius, getPoints(), -getWidth()*0.5f-getBezelSideSize()*0.5f, zOff);
            bezelRightGeo = ImageBoxGeometry.createCurvedBox(getBezelSideSize(), getHeightWithBezel(), getBezelDepth(), radius, getPoints(),  getWidth()*0.5f+getBezelSideSize()*0.5f, zOff);

            // The panel is a quarter of the bezel depth thick and is pushed forward so its front
            // lines up with the bezel's front half.
            displayGeo = ImageBoxGeometry.createCurvedBox(getWidth(), getHeight(), getBezelDepth()*0.25f, radius, getPoints(), 0, getBezelDepth()*0.5f-getBezelDepth()*0.25f*0.5f+zOff);
        } else {
            bezelTopGeo   = ImageBoxGeometry.createBox(getWidth(), getBezelTopSize(), getBezelDepth());
            bezelBotGeo   = ImageBoxGeometry.createBox(getWidth(), getBezelBotSize(), getBezelDepth());

            bezelLeftGeo  = ImageBoxGeometry.createBox(getBezelSideSize(), getHeightWithBezel(), getBezelDepth());
            bezelRightGeo = ImageBoxGeometry.createBox(getBezelSideSize(), getHeightWithBezel(), getBezelDepth());

            displayGeo = ImageBoxGeometry.createBox(getWidth(), getHeight(), getBezelDepth()*0.25f);

            // With the default depth 0.01 this is -0.005 + 0.001 = -0.004.
            float zoff = -getBezelDepth()*0.5f+zOffz;
            // The side pieces start at minus half of the full bezel height.
            bezelLeft.add(new Vector3f(-getWidth() *0.5f-getBezelSideSize()*0.5f, -getHeightWithBezel() *0.5f, zoff));
            bezelRight.add(new Vector3f( getWidth()*0.5f+getBezelSideSize()*0.5f, -getHeightWithBezel()*0.5f, zoff));

            // The flat bottom bezel ends up at -h/2 - bot and the top bezel at h/2, because each
            // piece is shifted down by half its own height.
            bezelBot.add(new Vector3f(0, -getBezelBotSize()*0.5f, zoff));
            bezelTop.add(new Vector3f(0, -getBezelTopSize()*0.5f, zoff));

            // The panel is shifted down by half the screen height, to -h/2, and set back so it
            // sits inside the bezel depth.
            bezelMid.add(new Vector3f(0, -getHeight() *0.5f, -(getBezelDepth()*0.5f-getBezelDepth()*0.25f*0.5f)+zoff));
        }

        var bezelTopTG = SGUtils.createTransformGroup(bezelTop, new Shape3D(bezelTopGeo, bezelAppearance));
        var bezelBotTG = SGUtils.createTransformGroup(bezelBot, new Shape3D(bezelBotGeo, bezelAppearance));

        // Moves the side pieces up by half the difference between the top and bottom bezels,
        // because the two differ in size. With the defaults this is (0.01 - 0.015) / 2 = -0.0025.
        // In the flat case the sides then start at -h/2 - bot, level with the bottom bezel.
        Vector3f v = new Vector3f(0,(getBezelTopSize()-getBezelBotSize())*0.5f, 0);
        bezelLeft.add(v);
        bezelRight.add(v);

        var bezelLeftTG   = SGUtils.createTransformGroup(bezelLeft, new Shape3D(bezelLeftGeo, bezelAppearance));
        var bezelRightTG  = SGUtils.createTransformGroup(bezelRight, new Shape3D(bezelRightGeo, bezelAppearance));
        var bezelMidTG    = SGUtils.createTransformGroup(bezelMid, new Shape3D(displayGeo, bezelAppearance));

        // A Java 3D node can have only one parent, so the display is detached from the previous
        // rebuild's group before it is wrapped again.
        SGUtils.removeFromParent(computerDisplayPO.getObject());
        var rotateScreen = SGUtils.createTransformGroup(new Vector3f(), new Vector3f(90f, 0, 0), computerDisplayPO.getObject());
        // The display is rotated 90 degrees about x, and the whole bezel group is pushed forward
        // by one bezel depth.
        var bezelG       = SGUtils.createTransformGroup( new Vector3f(0,0,getBezelDepth()), rotateScreen, bezelTopTG, bezelBotTG, bezelLeftTG, bezelRightTG, bezelMidTG);

        // Both parents are emptied first. Otherwise the old bezel group would stay attached next
        // to the new one.
        rootBG.removeAllChildren();
        monitorSnapTG.removeAllChildren();

        if (isMonitorStand()) {
            monitorSnapTG.addChild(bezelG);
            rootBG.addChild(monitorStandPO.getObject());
        } else {
            // Without the stand, the bezel group is turned -90 degrees about x to stand upright
            // and is wrapped in its own branch group under the root.
            var bezelUpright = SGUtils.createTransformGroup(new Vector3f(), new Vector3f(-90f,0,0), bezelG);
            rootBG.addChild(SGUtils.wrapInBrancGroup(bezelUpright));
        }
    }

    /**
     * The screen height plus the top and bottom bezels. With the defaults this is h + 0.025.
     */
    private float getHeightWithBezel() { return getHeight() + getBezelTopSize() + getBezelBotSize(); }

///////////////////// Model  ////////////////////
    public int  getPoints() { return computerDisplayPO.getPoints(); }
    public void setPoints(int points) { computerDisplayPO.setPoints(points); }

    public float getRadius() { return computerDisplayPO.getRadius(); }
    public void  setRadius(float radius) { computerDisplayPO.setRadius(radius); }

    public void setHeight(float height) { computerDisplayPO.setHeight(height); }
    public float getHeight() { return computerDisplayPO.getHeight(); }

    public void  setWidth(float width) { computerDisplayPO.setWidth(width); }
    public float getWidth() { return computerDisplayPO.getWidth(); }

    public boolean isCurved() { return computerDisplayPO.isCurved(); }
    public void    setCurved(boolean curved) { computerDisplayPO.setCurved(curved); }

//////////////////// Image ///////////////////
    public String getAspectRatio() { return computerDisplayPO.getAspectRatio(); }
    public void   setAspectRatio(String ar) { computerDisplayPO.setAspectRatio(ar); }

    public float getDiagonalSizeInches() { return computerDisplayPO.getDiagonalSizeInches(); }
    public void  setDiagonalSizeInches(float inches) { computerDisplayPO.setDiagonalSizeInches(inches); }

    public boolean isCustomSize() { return computerDisplayPO.isCustomSize(); }
    public void    setCustomSize(boolean customSize) { computerDisplayPO.setCustomSize(customSize); }

//////////////////// Bezel ////////////////////
    public float getBezelDepth() { return bezelDepth.get(); }
    public void  setBezelDepth(float depth) { bezelDepth.set(depth); }

    public float getBezelTopSize() { return bezelTopSize.get(); }
    public void  setBezelTopSize(float size) { bezelTopSize.set(size); }

    public float getBezelBotSize() { return bezelBotSize.get(); }
    public void  setBezelBotSize(float size) { bezelBotSize.set(size); }

    public float getBezelSideSize() { return bezelSideSize.get(); }
    public void  setBezelSideSize(float size) { bezelSideSize.set(size); }

//////////////////// Stand ///////////////////
    public boolean isMonitorStand() { return monitorStand.get(); }
    public void    setMonitorStand(boolean standup) { monitorStand.set(standup); }

    public float getStandHeight() { return monitorStandPO.getStandHeight(); }
    public void  setStandHeight(float standHeight) { monitorStandPO.setStandHeight(standHeight); }

////////////////// Colors ////////////////////
    public Color3f getBezelColor() { return bezelColor.get(); }
    public void    setBezelColor(Color3f color) { bezelColor.set(color); }

    public Color3f getStandColor() { return monitorStandPO.getColor(); }
    public void    setStandColor(Color3f color) { monitorStandPO.setColor(color); }

///////////////// Snap points /////////////////
    public float getAnchorAngle() { return monitorStandPO.getAnchorAngle(); }
    public void  setAnchorAngle(float angle) { monitorStandPO.setAnchorAngle(angle); }

    public void  setAnchorHeightPercentage(float height) { monitorStandPO.setAnchorHeightPercentage(height); }
    public float getAnchorHeightPercentage() { return monitorStandPO.getAnchorHeightPercentage(); }

    public void  setAnchorOffsetFromStandPercentage(float height) { monitorStandPO.setAnchorOffsetFromStandPercentage(height); }
    public float getAnchorOffsetFromStandPercentage() { return monitorStandPO.getAnchorOffsetFromStandPercentage(); }

////////////////// Refresh ////////////////////
    public boolean isRefresh() { return computerDisplayPO.isRefresh(); }
    public void    setRefresh(boolean refresh) { computerDisplayPO.setRefresh(refresh); }

    public float getRefreshRate() { return computerDisplayPO.getRefreshRate(); }
    public void  setRefreshRate(float hertz) { computerDisplayPO.setRefreshRate(hertz); }

///////////////// Object3D ///////////////////
    public String getDisplayUrl() { return computerDisplayPO.getDisplayUrl(); }
    public void   setDisplayUrl(String url) { computerDisplayPO.setDisplayUrl(url); }

    /**
     * Returns the stable root node, whose children change on every rebuild.
     */
    @Override
    public BranchGroup getObject() { return rootBG; }

///////////////// Image URL and Archive ///////////////////
    @Override
    public void setImageUrl(String url) { computerDisplayPO.setImageUrl(url); }
    @Override
    public void setImageUrl(URI url)    { computerDisplayPO.setImageUrl(url); }
    @Override
    public void setImageUrl(URL url)    { computerDisplayPO.setImageUrl(url); }
    @Override
    public URI getImageUrl() { return computerDisplayPO.getImageUrl(); }

    @Override
    public Property getProperty() { return computerDisplayPO.getProperty(); }

    @Override
    public void setArchiveLoader(ArchiveLoader loader) { computerDisplayPO.setArchiveLoader(loader); }

////////////////// Monitor Bounding Box ///////////////////////
// NOTE: This implements incomplete version of DimensionObject

    @Override
    public void setDimension(Vec3 dim) { }
    /**
     * Measures the live root, so the size includes the stand whenever it is shown.
     */
    @Override
    public Vec3 getDimension() { return BoundingBoxHelper.getBoundingBox(rootBG).getSize(); }

    /**
     * Only the Z axis is reported as allowed.
     */
    @Override
    public Axis getAllowedAxis() { return Axis.Z; }
}
