/*
 * Component that owns a drawable Grid, attached under its TransformObject's visualisation group,
 * together with the snap settings behind it. Its properties hold type, transform, cell spacing,
 * colour, transparency, visibility and X/Z offset; ownerPropertyChange reacts to each change by
 * recomputing the SnapToGridInfoWrapper and redrawing or repositioning the Grid. The grid's cell
 * count comes from the owner's bounding-box diagonal divided by the spacing, at least 2 and raised
 * to an even number. Static helpers add, find and remove components by type on an object, and
 * TEMPORARY components are excluded from saving.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.SnapToGridInfoWrapper;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMosaicSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;

public class SnapToGridComponent extends LTComponent {

    public static enum SnapObjType {
        LOCAL, // Snap dragged object to local object
        OBJECT, // Algnment guide for dragging a particular object
        TEMPORARY; // Temporary object connected to another objet to be able
                   // to snap to this another object while dragging

    }

    /**
     * Setting TEMPORARY turns supportsSave off; any other type turns it back on.
     */
    public final Property<SnapObjType> type;

    /**
     * Applied in the owner's local frame; setGridLocationTop replaces it with a plain lift above
     * the box.
     */
    public final Property<Transform3D> gridTransform;
    public final Property<Float> gridCellDistance;
    public final Property<Boolean> visible;
    public final Property<Color> gridColor;
    public final Property<Float> gridTransparency; // 0 = fully opaque; 1 = transparent
    /**
     * The info wrapper receives these offsets negated, while the Grid receives them unchanged.
     */
    public final Property<Float> offsetX;
    public final Property<Float> offsetZ;
    
    private final SnapToGridInfoWrapper snapToGridInfoWrapper;
    private final Grid grid;
    /**
     * Smallest cell count the grid may have along a side.
     */
    private final int min = 2;

    public SnapToGridComponent() {
        type = addObjectProperty("Type", SnapObjType.LOCAL);
        gridTransform = addObjectProperty("GridTransform", new Transform3D());
        gridCellDistance = addObjectProperty("GridCellDistance", 0.1f);
        visible = addObjectProperty("Visible", false);
        gridColor = addObjectProperty("GridColor", Color.BLACK);
        gridTransparency = addObjectProperty("GridTransparency", 0f);
        offsetX = addObjectProperty("OffsetX", 0f);
        offsetZ = addObjectProperty("OffsetZ", 0f);
        
        snapToGridInfoWrapper = new SnapToGridInfoWrapper(gridCellDistance.get());
        snapToGridInfoWrapper.setGridOffset(offsetX.get(), offsetZ.get());
        grid = new Grid();
        grid.setShowText( false );
        updateGridVisualisation(grid);
        // Computed from the default LOCAL type, so it is true until type changes.
        supportsSave = type.get() != SnapObjType.TEMPORARY;
    }

    @Override
    public void update() {
        // Detaches the grid, resizes it from the wrapper's current column spacing and the owner's
        // box, and calls setGridVisible(true) to attach it again only when isGridVisible() holds
        // and an owner exists.
        grid.detach();
        updateSnapToGridInfoWrapper((float) snapToGridInfoWrapper.getColumnDistance());
        updateGridVisualisation(grid);
        if (isGridVisible() && this.transformObject != null) {
            setGridVisible(true);
        }
    }

    protected void ownerPropertyChange(PropertyChangeEvent e) {
        if (e.getSource() == gridTransform) {
            applyGridTransform();
        } else if (e.getSource() == gridCellDistance) {
            updateSnapToGridInfoWrapper(gridCellDistance.get());
            updateGridVisualisation(grid);
        } else if (e.getSource() == visible) {
            setGridVisible(visible.get());
        } else if (e.getSource() == gridColor || e.getSource() == gridTransparency) {
            updateGridVisualisation(grid);
        } else if (e.getSource()==offsetX || e.getSource()==offsetZ) {
            // The wrapper and the Grid take opposite signs of the same offsets, e.g. offsetX -0.05
            // gives the wrapper +0.05; the transform is reapplied after updateGrid.
            snapToGridInfoWrapper.setGridOffset(-offsetX.get(), -offsetZ.get());
            // Changing the position of the grid also changes the extent of the 
            // entire grid => this only affects the the x- and z-axes of the grid
            grid.setXValue(offsetX.get());
            grid.setZValue(offsetZ.get());    
            grid.updateGrid();
            applyGridTransform();
        } else if (e.getSource() == type) {
            this.supportsSave = type.get() != SnapObjType.TEMPORARY;
    }
    }

    private void applyGridTransform() {
        Mat4 tfrm = new Mat4(gridTransform.get());
        grid.setGridTransform(tfrm);
    }

    public SnapToGridInfoWrapper getSnapToGridInfoWrapper() {
        return snapToGridInfoWrapper;
    }

    private void setGridVisible(boolean vis) {
        // The grid is attached lazily on first need, after lifting it above the owner's box;
        // without an owner it only logs, yet the visibility flag is still set on the detached
        // grid.
        if (grid.getParent()==null) {
            if (this.transformObject != null) {
                this.setGridLocationTop(); // get new bounding box before setting visbility
                this.transformObject.getVisualisationBG().addChild(grid);
            } else {
                System.err.println("Could not set grid visible because component is not associated with a TransformObject.");
            }
        }
        grid.setVisible(vis);
    }
    
    /** Move up the grid so that it lies just above the transform object's bounding-box. */
    public void setGridLocationTop() {
        // Without an owner nothing changes.
        if (this.transformObject != null) {
            Vec3 d = new BBox(this.transformObject.getBoundingBox()).getSize();

            // Make sure grids on floors doesnt move unless on same scope as walls
            if (this.transformObject.getType() == TransformObject.ObjectType.ROOM) {
                d.set(0, 0, 0);
            }

            // Replaces any earlier grid transform, rotation included, with a pure lift: box height
            // plus 0.0025, e.g. a box 2.4 high gives 2.4025, and rooms get 0.0025.
            this.gridTransform.set(new Mat4().setTranslation_(new Vec3(0, d.y + 0.0025f, 0)));
        }
    }

    public boolean isGridVisible() {
        return grid.isVisible();
    }
    
    private void updateSnapToGridInfoWrapper(float gridDistance) {
        // Width and height both take the cell count; row and column spacing take the given
        // distance.
        final float maxValue = getLargestGridDistance(gridDistance);
        
        snapToGridInfoWrapper.setGridWidth(maxValue);
        snapToGridInfoWrapper.setGridHeight(maxValue);
        snapToGridInfoWrapper.setRowDistance(gridDistance);
        snapToGridInfoWrapper.setColDistance(gridDistance);
    }

    /**
     * Returns a cell count: diagonal length over spacing, rounded, at least min, then made even.
     * E.g. diagonal 1.5 with spacing 0.1 gives 15, raised to 16; with no owner the length is 1,
     * giving 10.
     */
    public float getLargestGridDistance(float gridDistance) {
        float length = getLength();
        float max = (float) getGrids(min, length, gridDistance);

        // Make sure max == even number (if odd add one to make sure the
        // grid is "aligned" with axis AND floating number correctly
        // represented)
        if (max % 2 != 0) {
            max += 1;
        }

        return max;
    }

    private float getLength() {
        // Uses the full 3D diagonal of the owner's box, or 1 when there is no owner.
        float length = 1;
        if (getTransformObject() != null) {
            BBox b = new BBox(getTransformObject().getBoundingBox());
            length = b.getLower().distance(b.getUpper());
        }
        return length;
    }

    private void updateGridVisualisation(Grid grid) {
        // The integer casts lose nothing, since the count is already a whole number.
        grid.setSize((int) snapToGridInfoWrapper.getGridHeight(), (int) snapToGridInfoWrapper.getGridWidth(), (float) snapToGridInfoWrapper.getColumnDistance());
        Color3f color3f = new Color3f();
        color3f.set(gridColor.get().getColorComponents(null));
        // Transparency becomes alpha as 1 - transparency, e.g. 0.25 gives 0.75; the origin line
        // keeps its own RGB and takes the same alpha.
        grid.setGridColor(color3f.x, color3f.y, color3f.z, 1 - gridTransparency.get());
        float[] o = grid.getGridOrigoColor();
        grid.setGridOrigoColor(o[0], o[1], o[2], 1 - gridTransparency.get());
    }

    public Grid getGrid() {
        return grid;
    }
    
    @Override
    public void objectDimensionsChanged(LTComponent component) {
        // Parametric components may first retune spacing and offsets; the count is then recomputed
        // for the new box and the grid redrawn.
        if (component instanceof ParametricObjectComponent) {
            ParametricObjectComponent poc = (ParametricObjectComponent) component;
            adaptGrid(this, poc.getParametricObject());
        }
        updateSnapToGridInfoWrapper(gridCellDistance.get());
        updateGridVisualisation(grid);
    }
    
    public static void adaptGrid(SnapToGridComponent gridComp, ParametricObject po) {
        // Only mosaic surfaces alter the grid: it becomes fully transparent, takes the surface's
        // snap distance, and is offset by a whole cell along an axis with an odd cell count or by
        // half a cell with an even count, e.g. spacing 0.2 and width 4 give offsetX -0.1.
        if (po instanceof POMosaicSurface) {
            gridComp.gridTransparency.set(1f);
            POMosaicSurface pos = ((POMosaicSurface) po);
            gridComp.gridCellDistance.forceSet(pos.getSnapDistance());
            float cellDistance = gridComp.gridCellDistance.get();
            float offX = pos.getGridWidth() %2 != 0 ? cellDistance : cellDistance * 0.5f;
            float offZ = pos.getGridHeight() %2 != 0 ? cellDistance : cellDistance * 0.5f;
            gridComp.offsetX.forceSet(-offX);
            gridComp.offsetZ.forceSet(-offZ);
        }
    }
    
    private static int getGrids(int min, float length, float snapDist) {
        // Rounds length over spacing, never going below min.
        return Math.max(min, Math.round(length / snapDist));
    }

    public static void addType(TransformObject t, SnapObjType type) {
        // Adds at most one component per type; a new one gets 0.1 spacing and the
        // create.grid.color preference colour, or black when that is unset.
        if (!hasType(t, type)) {
            SnapToGridComponent c = t.addComponent(SnapToGridComponent.class);
            c.gridCellDistance.set(0.1f);
            c.type.set(type);
            Color preferenceColor = UserPreferences.getPrefs().getColourProperty("create.grid.color");            
            c.gridColor.set(preferenceColor != null ? preferenceColor : Color.BLACK);
        }
    }

    public static void removeType(TransformObject t, SnapObjType type) {
        // Removes each matching component, not only the first.
        for (SnapToGridComponent c : t.getComponents(SnapToGridComponent.class)) {
            if (c.type.get().equals(type)) {
                t.removeComponent(c);
            }
        }
    }

    public static SnapToGridComponent getType(TransformObject t, SnapObjType type) {
        // Returns the first match in getComponents order, or null when none exists.
        for (SnapToGridComponent c : t.getComponents(SnapToGridComponent.class)) {
            if (c.type.get().equals(type)) {
                return c;
            }
        }
        return null;
    }

    public static boolean hasType(TransformObject t, SnapObjType type) {
        return getType(t, type) != null;
    }
}
