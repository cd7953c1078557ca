/*
 * Shield whose shape is a closed mesh loaded from a model file in the project. Loading fills the
 * visible branch group, extracts triangle coordinates and indices, and builds a bounding-volume
 * tree over them. createShield passes these to a BVH-backed or a plain closed-mesh shield,
 * depending on Optimise. Every shape shares one Appearance, so a material change only recolors it,
 * while a path change reloads the model. The model is loaded on attach.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBvhClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.dosim.utils.BvhUtils;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.loaders.Scene;

@I18N
public class ClosedMeshShield
    extends Shield
{
    public final Property<RelativePath> relativePath = addObjectProperty("RelativePath", new RelativePath("", FileType.MODEL));
    public final Property<Boolean> optimise = addObjectProperty("Optimise", true);

    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    
    /**
     * These stay empty until a model has been loaded, so a shield created before that has no
     * triangles.
     */
    private float[] coords = new float[0];
    private int[] indices = new int[0];
    private ImmutableBvhClosedMeshShield.ImmutableBvhNode bvhRoot = null;
    private final Appearance appearance = BoxShield.colorApp(getMaterialColor());
    {
        // Needed so that applyColor can fetch the material from the appearance once it is live.
        appearance.setCapability(Appearance.ALLOW_MATERIAL_READ);
    }

    @Override
    public ImmutableShield createShield()
    {
        Transform transform = getSimulationObject().getComponent(Transform.class);
        Mat4 toWorldTRS = transform.getWorldTransform();
        
        // Optimise is read on each call, so toggling it needs no reload; only this branch uses
        // bvhRoot.
        if ((boolean) optimise.get())
        {
            return new ImmutableBvhClosedMeshShield(material.get(), useBuildup.get(), coords, indices, toWorldTRS.getMatrix4f(), bvhRoot);
        }
        else
        {
            return new ImmutableClosedMeshShield(material.get(), useBuildup.get(), coords, indices, toWorldTRS.getMatrix4f());
        }
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        if (event.getSource() == material)
        {
            applyColor();
        }
        else if (event.getSource() == relativePath)
        {
            updateModel();
        }
    }

    private void applyColor()
    {
        appearance.getMaterial().setDiffuseColor(getMaterialColor());
    }

    @Override
    public void updateModel()
    {
        World world = getWorld();
        Progress progress = getProgress();
        // Without a progress reporter, a world or a project, loading is skipped and the previous
        // mesh and scene content are kept.
        if (progress != null && world != null && world.getProject() != null)
        {
            Object token = progress.start(SGI18N.get("Loading") + " " + relativePath.get().getName());
            try
            {
                final Scene nodes = RadiationModelLoader.loadProjectStream(world.getProject(), relativePath.get());

                // Old content is removed before the outcome is known, so a failed load leaves
                // nothing drawn.
                rootBG.removeAllChildren();
                if (nodes instanceof PluggableLoader.Error)
                {
                    PluggableLoader.Error error = (PluggableLoader.Error) nodes;
                    System.err.println(
                        getClass().getSimpleName() + ".reload failed load " + relativePath.get() + ". because: " + error.getDescription());
                }
                else
                {
                    if (nodes != null)
                    {
                        SGUtils.replaceSharedGroupsWithClones(nodes.getSceneGroup());

                        extractMesh(nodes.getSceneGroup());
                        // Every shape gets the same shared appearance, which lets applyColor
                        // recolor the whole mesh at once.
                        applyAppearance(nodes.getSceneGroup(), appearance);

                        // removeAllChildren on a later reload can only take this group out of a
                        // live graph if it allows detaching.
                        nodes.getSceneGroup().setCapability(BranchGroup.ALLOW_DETACH);
                        rootBG.addChild(nodes.getSceneGroup());
                    }
                }
                notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
            }
            finally
            {
                // Stopping in finally closes the progress entry even when loading throws.
                progress.stop(token);
            }
        }
    }
    
    private void applyAppearance(BranchGroup bg, Appearance app)
    {
        Shape3D[] shapes = SGUtils.getNodesByType(bg, Shape3D.class);
    
        for (Shape3D shape : shapes)
        {
            shape.setAppearance(app);
        }
    }
    
    private void extractMesh(BranchGroup bg)
    {
        GeometryExtractor ge = GeometryExtractor.extractInWorldSpace(bg);
        coords = ge.getCoords();
        indices = ge.getIndices();
        // The tree is built from the same arrays as coords and indices, so it matches the mesh
        // passed to the shield.
        bvhRoot = BvhUtils.createImmutableBvhNode(ge.getCoords(), ge.getIndices());
    }

    protected void attachedToWorld()
    {
        super.attachedToWorld();
        // The model is loaded before rootBG is hung under the transform, so its content is already
        // in place when it appears.
        updateModel();

        getSimulationObject().getTransform().addContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    protected void willBeDetachedFromWorld()
    {
        super.willBeDetachedFromWorld();

        getSimulationObject().getTransform().removeContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
