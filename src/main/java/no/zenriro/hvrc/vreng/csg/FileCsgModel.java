/*
 * A simulation component that loads a CSG tree from a project file and shows it through a grid
 * visualisation attached to its object's transform. Changing the path reloads the file, changing
 * quality rebuilds from the current tree, and a new appearance is passed straight to the
 * visualisation. Attaching to a world loads the file and adds the content group, and detaching
 * removes it. Each update copies the object's world transform into the tree's root and announces a
 * scene-graph change whenever the visualisation swaps in new geometry.
 */
package no.zenriro.hvrc.vreng.csg;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.nio.charset.Charset;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;
import no.zenriro.hvrc.vreng.csg.j3d.GridCsgVisualisation;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.Appearance;

public class FileCsgModel extends SimulationComponent
{
	protected static final String DEFAULT_DEFINITION = "<csg/>";
	public final Property<RelativePath> csgPath = addObjectProperty("CsgPath",	//
			new RelativePath("", FileType.UNKNOWN));
	public final Property<CsgVisualisation.Quality> quality = addObjectProperty("Quality",	//
			CsgVisualisation.Quality.MEDIUM);
	public final Property<Appearance> appearance = addObjectProperty("Appearance",	//
			AppearanceType.createAppearanceInstance());

	/**
	 * Starts as an empty operation, so updateModel has a tree to render before any file has been
	 * loaded.
	 */
	private CsgNode csgNode = (CsgNode) PropertyOwnerFactory.create(CsgOperation.class);
	private final CsgVisualisation csgVisualisation = new GridCsgVisualisation(appearance.get(), true);
	private final ContentGroup content = new ContentGroup(this, csgVisualisation.getBG());
	/**
	 * Holds the last transform path-change value copied by update; starting at -1, the first
	 * update copies the world transform if the transform reports zero or more.
	 */
	private long lastChangeToPath = -1;
	
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);
		if (event.getSource() == csgPath)
			reloadModel();
		else if (event.getSource() == quality)
			updateModel();
		else if (event.getSource() == appearance)
			csgVisualisation.setAppearance(appearance.get());
	}

	private void reloadModel()
	{
		try
		{
			World world = getWorld();
			// Without a world there is no project to read from, so the current tree is kept and
			// only re-rendered.
			if (world != null)
			{
				InputStream inputStream = world.getProject().toStream(csgPath.get());
				// The whole stream is read and decoded as UTF-8 before the XML is parsed.
				csgNode = CsgIO.fromXml(new String(IOUtils.readFully(inputStream), Charset.forName("UTF-8")));
				csgNode.rootLocalToWorld.set(getTransform().getWorldTransform());
			}
		} catch (Exception e)
		{
			// On any failure, such as a missing file or bad XML, the tree is replaced by a new
			// empty operation instead of keeping the previous one.
			csgNode = (CsgNode) PropertyOwnerFactory.create(CsgOperation.class);
		}
		updateModel();
	}

	public void updateModel()
	{
		// A deep clone is passed, so later changes to csgNode, including the root transform copy
		// in update, reach the visualisation only on the next call here.
		csgVisualisation.set(csgNode.createDeepClone(), quality.get());
	}

	@EventMethod(runInEditor = true)
	public void update(float deltaT)
	{
		// The world matrix is copied only when the transform reports a newer change than the one
		// last seen.
		if (getTransform().getLastChangeToPath() > lastChangeToPath)
		{
			lastChangeToPath = getTransform().getLastChangeToPath();
			csgNode.rootLocalToWorld.set(getTransform().getWorldTransform());
		}
		
		// update returns true when the scene graph was replaced, and listeners are then told with
		// the ScenegraphContentChanged event.
		if (csgVisualisation.update())
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	
	@Override
	protected void attachedToWorld()
	{
		super.attachedToWorld();
		// reloadModel reads the file through the world's project, so it is called here, after the
		// component is attached.
		reloadModel();
		getSimulationObject().getTransform().addContent(content);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld()
	{
		super.willBeDetachedFromWorld();

		getSimulationObject().getTransform().removeContent(content);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

}
