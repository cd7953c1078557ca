/*
 * Shows a half-transparent box that stands in for a model while it is dragged over the 3D scene.
 * The constructor hangs one movable TransformGroup under the given root through a Widget3D, parked
 * far above the scene. createGhostBox reads the dragged data, parses the model's bounds string and
 * adds a box of that size under the group. translate moves the group to follow the drag, and
 * destroy detaches the box but keeps the group for the next drag.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.IOException;
import java.util.StringTokenizer;

import no.zenriro.hvrc.create.layouttool.ui.mbview.LTModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

public class GhostBoxHandler {
    private BranchGroup rootBG = null;
    /**
     * Wrapper around ghostBoxTG and the only node this class adds to rootBG; setVisible and
     * isGhostBoxVisible act on it rather than on the box.
     */
    private Widget3D connectGhostBoxBG;
    /**
     * Shared by every ghost box: translate rewrites its transform and each createGhostBox adds a
     * child to it.
     */
    private TransformGroup ghostBoxTG = null;
    /**
     * Parking transform with y = 100000, applied once at setup until the first translate replaces
     * it.
     */
    private final Transform3D heavenT3D = new Transform3D();
    /**
     * Branch of the box currently shown; null before the first box and after destroy.
     */
    private BranchGroup ghostBoxBG;

    public GhostBoxHandler(BranchGroup rootBG)
    {
        // rootBG gets a child straight away, so if it is already live it must allow its children
        // to be extended.
        this.rootBG = rootBG;

        initialiseGhostBox();
    } // GhostBoxHandler constructor

    private void initialiseGhostBox()
    {
        Vector3d translation = new Vector3d();

        ghostBoxTG = new TransformGroup();
        // Java 3D lets capability bits change only before a node is live or compiled, so transform
        // writes and child changes are allowed here for later use.
        ghostBoxTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        ghostBoxTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        ghostBoxTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        // Not pickable, so picks made while dragging are not blocked by the ghost box.
        ghostBoxTG.setPickable(false);

        // The position of the ghostBoxTG is translated out of the
        // view range to initiate it. This is done to avoid flickering
        // of the item under the cursor when the ghostbox is created.
        translation.y = 100000.0;
        heavenT3D.setTranslation(translation);
        ghostBoxTG.setTransform(heavenT3D);

        connectGhostBoxBG = new Widget3D(ghostBoxTG);
        connectGhostBoxBG.setPickable(false);
        rootBG.addChild(connectGhostBoxBG);
    }


    public TransformGroup createGhostBox(DropTargetDragEvent e)
    {
        DataFlavor[] flavor;
        Object data = null;
        // Only the first offered flavor is read; an unsupported flavor or an I/O failure rejects
        // the drag, and in all three failure cases data stays null, so null is returned.
        try {
            flavor = e.getTransferable().getTransferDataFlavors();
            data = e.getTransferable().getTransferData(flavor[0]);
        } catch (UnsupportedFlavorException ufe) {
            e.rejectDrag();
        } catch (IOException ioe) {
            e.rejectDrag();
        } catch (InvalidDnDOperationException idoe) {
        }

        if (data != null) {
            if (data instanceof ModelIconEvent) {
                ModelIconEvent p = (ModelIconEvent) data;
                // p.object is cast to LTModelIcon, whose bounding box string gives the size of the
                // box.
                LTModelIcon icon = (LTModelIcon) p.object;
                return initialiseGhostBox(icon.getBoundingBox(), p.object.getModel().getTypeString());
            }
        }

        return null;
    }


    private TransformGroup initialiseGhostBox(String boundsString, String type)
    {
        // Room models (type compared ignoring case) get no box, but the parked group is still
        // returned. Each other call adds another box, so destroy should come first, since
        // overwriting ghostBoxBG leaves the earlier box attached with no handle to detach it.
        if (!type.equalsIgnoreCase("room")) {
            BoundingBox bb = createBoundingBox(boundsString);
            Point3d max = new Point3d();
            Point3d min = new Point3d();
            bb.getUpper(max);
            bb.getLower(min);

        Point3f extent = new Point3f();

            ghostBoxBG = new BranchGroup();
            // Lets destroy detach this branch after it has been compiled and made live.
            ghostBoxBG.setCapability(BranchGroup.ALLOW_DETACH);

            // Example: min (-1, 0, -2) and max (1, 2, 2) give extent (2, 2, 4); Box takes half
            // sizes (1, 1, 2) around its origin, and the offset min + extent/2 = (0, 1, 0) puts it
            // exactly on the bounds.
            extent.x = (float)(max.x - min.x);
            extent.y = (float)(max.y - min.y);
            extent.z = (float)(max.z - min.z);

            final Box box = new Box(extent.x/2.0f, extent.y/2.0f,
                                    extent.z/2.0f, getBoxAppearance());

            box.setPickable(false);

            Transform3D t3d = new Transform3D();
            t3d.set(new Vector3d(min.x+extent.x/2.0f,
                                 min.y+extent.y/2.0f,
                                 min.z+extent.z/2.0f));

            TransformGroup t = new TransformGroup();
            t.setTransform(t3d);
            t.addChild(box);
            ghostBoxBG.addChild(t);
            ghostBoxBG.setPickable(false);
            // Compiled before it joins the live group; only capabilities set beforehand, here
            // detach, can be used afterwards.
            ghostBoxBG.compile();
            ghostBoxTG.addChild(ghostBoxBG);
        }
        return ghostBoxTG;
    }


    private Appearance getBoxAppearance()
    {
        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparencyMode(TransparencyAttributes.BLENDED);
        ta.setTransparency(.5f);

        // For seeing the box from underneath.
        PolygonAttributes pa = new PolygonAttributes();
        // CULL_NONE draws both faces of each polygon.
        pa.setCullFace(pa.CULL_NONE);

        Color3f grey = new Color3f(0.7f, 0.8f, 1.0f);
        Color3f black = new Color3f(0f, 0f, 0f);
        Appearance ap = new Appearance();

        ap.setTransparencyAttributes(ta);
        ap.setPolygonAttributes(pa);
        // Java 3D Material order is ambient, emissive, diffuse, specular, shininess: the colour in
        // grey lights the box, black emissive and specular give it no glow or highlight, and 1 is
        // the lowest shininess allowed.
        ap.setMaterial(new Material(grey, black, grey, black, 1.f));

        return ap;
    }


    private BoundingBox createBoundingBox(String boundsString)
    {
        Point3d maxPoint = new Point3d();
        Point3d minPoint = new Point3d();

        // A null string leaves both points at zero, giving an empty box at the origin.
        if (boundsString != null) {
            // Replaces all '(' and ')' with ' ', the trim and
            // tokenize the resulting string.

            boundsString = boundsString.replace('(', ' ');
            boundsString = boundsString.replace(')', ' ');
            boundsString = boundsString.trim();

            StringTokenizer st = new StringTokenizer(boundsString);

            // The first three numbers of the boundsString are the
            // values of the min values of the BoundingBox. The seconds
            // 3 numbers are the max value.
            minPoint.x = Double.parseDouble(st.nextToken().replace(',', ' '));
            minPoint.y = Double.parseDouble(st.nextToken().replace(',', ' '));
            minPoint.z = Double.parseDouble(st.nextToken().replace(',', ' '));

            maxPoint.x = Double.parseDouble(st.nextToken().replace(',', ' '));
            maxPoint.y = Double.parseDouble(st.nextToken().replace(',', ' '));
            maxPoint.z = Double.parseDouble(st.nextToken().replace(',', ' '));
        }

        return new BoundingBox(minPoint, maxPoint);
    }


    public void translate(Transform3D newT3D)
    {
        // Replaces the whole transform, so the caller passes the full placement, not an offset.
        ghostBoxTG.setTransform(newT3D);
    } // translate


    public void destroy()
    {
        // Only the box is detached; the group stays under the root for the next createGhostBox,
        // and a second call does nothing.
        if (ghostBoxBG != null)
            ghostBoxBG.detach();
        ghostBoxBG = null;
    } // destroy


    public void setVisible(boolean visible)
    {
        connectGhostBoxBG.setVisible(visible);
    }


    public boolean isGhostBoxVisible()
    {
        return connectGhostBoxBG.isVisible();
    } // isGhostBoxVisible
} // GhostBoxHandler
