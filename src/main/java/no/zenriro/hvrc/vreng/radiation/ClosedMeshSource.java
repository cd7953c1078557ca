/*
 * Radiation source whose volume is a closed mesh loaded from a project model file. Loading
 * replaces the drawn model, shown in a fixed magenta appearance. It stores the extracted triangle
 * coordinates and indices in hidden properties that are not serialized, so they are rebuilt from
 * the file on each load. createImmutableSource combines that mesh with the inherited activities
 * and shielding and the object's world matrix. A path change reloads the model, and every event
 * goes to IsotopeSource first.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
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
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;

@I18N
public class ClosedMeshSource extends IsotopeSource
{
    public final Property<RelativePath> relativePath = addObjectProperty("RelativePath", new RelativePath("", FileType.MODEL));

    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    
    public final Property<float[]> coords = addObjectProperty("Coords", new float[0]);
    public final Property<int[]> indices = addObjectProperty("Indices", new int[0]);
    
    public ClosedMeshSource()
    {
    	// The mesh arrays are derived from the model file, so they are neither saved nor shown in
    	// the editor.
    	coords.serialize = false;
    	coords.showInEditor = false;
    	indices.serialize = false;
    	indices.showInEditor = false;
    }
    
    @Override
	public ImmutableSource createImmutableSource()
	{
		Transform transform = getTransform();
		Matrix4f objectToWorld = transform != null ? transform.getWorldTransform().getMatrix4f() : new Matrix4f();
		// new Matrix4f() is all zeros, so identity must be set explicitly when there is no
		// transform.
		if (transform == null) objectToWorld.setIdentity(); // no transform: use identity
		return new ImmutableClosedMeshSource(0, getActivities(), getShielding(), coords.get(), indices.get(), objectToWorld);
	}

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
    	// Called first so the inherited properties are still handled before the path check.
    	super.propertyChange(event);
    	if (event.getSource() == relativePath)
        {
            updateModel();
        }
    }

    public void updateModel()
    {
        World world = getWorld();
        Progress progress = getProgress();
        // Without a progress reporter, a world or a project, the load is skipped and coords and
        // indices keep their values.
        if (progress != null && world != null && world.getProject() != null)
        {
            Object token = progress.start(SGI18N.get("Loading") + " "
                + relativePath.get().getName());
            try
            {
                final Scene nodes = RadiationModelLoader.loadProjectStream(world.getProject(),
                    relativePath.get());

                // The old model is dropped before the outcome is known, so a failed or null load
                // leaves nothing drawn.
                rootBG.removeAllChildren();
                if (nodes instanceof PluggableLoader.Error)
                {
                    PluggableLoader.Error error = (PluggableLoader.Error) nodes;
                    System.err.println(getClass().getSimpleName()
                        + ".reload failed load " + relativePath.get() + ". because: "
                        + error.getDescription());
                }
                else
                {
                    if (nodes != null)
                    {
                        SGUtils.replaceSharedGroupsWithClones(nodes.getSceneGroup());

                        extractMesh(nodes.getSceneGroup());
                        // A new appearance is built on each load; unlike in ClosedMeshShield, its
                        // color does not follow a material.
                        applyAppearance(nodes.getSceneGroup(), BoxShield.colorApp(new Color3f(1f, 0f, 1f)));

                        // Required for removeAllChildren to detach this group from the live graph
                        // on a later reload.
                        nodes.getSceneGroup().setCapability(BranchGroup.ALLOW_DETACH);
                        rootBG.addChild(nodes.getSceneGroup());
                    }
                }
                notifyPropertyChanged(new PropertyChangeEvent(this,
                    "ScenegraphContentChanged", "", ""));
            }
            finally
            {
                // Finally makes sure the progress entry is closed even if loading throws.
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
        coords.set(ge.getCoords());
        indices.set(ge.getIndices());
    }

    @Override
    protected void attachedToWorld()
    {
        super.attachedToWorld();
        // Loading on attach fills coords and indices, which are not restored from saved data.
        updateModel();

        getSimulationObject().getTransform().addContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
	protected void willBeDetachedFromWorld()
    {
        super.willBeDetachedFromWorld();

        getSimulationObject().getTransform().removeContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
