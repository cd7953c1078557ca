/*
 * Models a radiation source whose activity comes from a point cloud file. updateModel reads rows
 * of numbers, scales the coordinates to metres and hands them to setPoints. setPoints stores local
 * points as Vector4f with activity in w, builds a coloured PointArray for display and clears the
 * cached oct tree. createImmutableSource goes through getOctTreeCache, which moves points to world
 * space, scales activity by every Transformation box that contains the point, and splits them into
 * an OctTreeSplitter. updateProxyBoxes and applyProxyBoxes copy the transformations array to child
 * Box objects named Transformation0, Transformation1, … and back.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableOctTreeSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.dosim.split.OctTreeSplitter;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.ColorRampBuilder;
import no.zenriro.hvrc.rad.vis.ColorRampConfigurator;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.ptx.PtsToPtx;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.primitives.Box;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Vector4f;

@I18N
public class PointCloudSource extends IsotopeSource
{
	/**
	 * Shared by the appearance of every point shape; the constructor grants ALLOW_SIZE_WRITE so
	 * the PointSize property can change it after the shape is live.
	 */
	private final PointAttributes pointAttributes = new PointAttributes();
	private final Object3D pointArrayObject = new Object3D(SGUtils.createBranchGroup());
	private final Object3D meshObject = new Object3D(SGUtils.createBranchGroup());
	/**
	 * Single root for both display objects; attachedToWorld adds it to the object's transform and
	 * willBeDetachedFromWorld removes it.
	 */
	private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(pointArrayObject, meshObject);
	/**
	 * Passed to every OctTreeSplitter this source builds; the SplitFactor property writes its
	 * factor field.
	 */
	private OctTreeSplitter.DefaultSplitDecider splitDecision=new OctTreeSplitter.DefaultSplitDecider(5);

	public final Property<RelativePath> pointCloudPath = addObjectProperty("PointCloudPath", new RelativePath("", FileType.MODEL));
	/**
	 * Column layout handed to PtsToPtx.readDoubles, which reorders each row into X, Y, Z,
	 * activity, so the parsed array has a stride of four.
	 */
	public final Property<String> format = addObjectProperty("Format", "XzYA");
	/**
	 * Multiplies only the three coordinates, never the activity; with 0.001 a coordinate of 2500
	 * becomes 2.5.
	 */
	public final Property<Double> toMeterFactor = addObjectProperty("ToMeterFactor", 0.001);
	
	/**
	 * Written only by forceSet in getOctTreeCache, so it shows the sum from the last tree build,
	 * not from the last file load.
	 */
	public final Property<Double> totalActivity = addObjectProperty("TotalActivity",0.0);			

	
	public final Property<Float> smallestCellSize = addObjectProperty("SmallestCellSize", 0.1f);

	public final Property<Boolean> splitFactor = addField("factor", splitDecision, "SplitFactor");
	
	public final Property<Boolean> visualisePoints = addMethod("Visible", pointArrayObject, "VisualisePoints");

	public final Property<Boolean> interpolateColors = addObjectProperty("InterpolateColors", true);

	public final Property<Float> pointSize = addMethod("PointSize", pointAttributes);

	
	public final Property<Array> transformations = addObjectProperty("Transformations", 
			new Array(new Transformation[] {}, Transformation.class));


	public final Property<Transformation> transformation = addObjectProperty("Transformation", new Transformation());


	/**
	 * Neither the points nor the tree are serialized; attachedToWorld rebuilds the points by
	 * reading the file again.
	 */
	public final Property<List<Vector4f>> pointsLocalProp=addObjectProperty("RandomPointsLocal", new ArrayList<Vector4f>());
	public final Property<OctTreeCache> octTreeCacheProp=addObjectProperty("OctTreeCache", OctTreeCache.class);
	
	public PointCloudSource()
	{
		transformations.addListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt)
			{
				System.out.println("Transformations changed "+evt);
			}});
		pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		totalActivity.setReadOnly(true);
		octTreeCacheProp.serialize=false;
		pointsLocalProp.serialize=false;
		updateLastChange=0;
	}

	@Override
	public ImmutableSource createImmutableSource()
	{
		// Each call rebuilds the oct tree or reuses the cached one, then wraps its splitter with
		// the current activities and shielding.
		return new ImmutableOctTreeSource(0, getActivities(), getShielding(),getOctTreeCache().octTreeSplitter);
	}

	class OctTreeCache
	{
		/**
		 * The matrix values go into this cache's own Mat4, so the later equality check compares
		 * against the transform that was in effect at build time.
		 */
		public OctTreeCache(	OctTreeSplitter octTreeSplitter, Mat4 localToWorld, Array transformationArray)
		{
			this.octTreeSplitter = octTreeSplitter;
			this.localToWorld.set(localToWorld);
			this.transformationArray = transformationArray;
		}
		final OctTreeSplitter octTreeSplitter;
		final Mat4 localToWorld=new Mat4();
		final Array transformationArray;
		
	}
	
	private OctTreeCache getOctTreeCache()
	{
		Mat4 localToWorld = getSimulationObject().getComponent(Transform.class).getWorldTransform();
		OctTreeCache octTree = octTreeCacheProp.get();
		Array transformationArray = transformations.get();
		// The cached tree is reused only while the world transform, the transformation array, the
		// smallest cell size and the point count all still match. Reloading the points clears the
		// cache, and any other change to the points does not trigger a rebuild.
		if (octTree != null && octTree.localToWorld.equals(localToWorld)
				&& octTree.transformationArray.equals(transformationArray)
				&& smallestCellSize.get() == octTree.octTreeSplitter.minCellAxisLength
				&& pointsLocalProp.get().size() == octTree.octTreeSplitter.totalCount)
		{
		} else
		{
			System.out.println("recreate octTreeCache");
			//note that transformation array is local to source
			Mat4[] inverseWorldTransform = new Mat4[transformationArray.array.length];
			for (int i = 0; i < inverseWorldTransform.length; i++)
				inverseWorldTransform[i] = new Mat4(((Transformation) transformationArray.array[i]).transform.get()).invert_();
			Vec3 vec3 = new Vec3();
			List<Vector4f> pointsWorld = new ArrayList<>();
			synchronized(pointsLocalProp) 
			{
			for (Vector4f pv : pointsLocalProp.get())
			{
				Vector4f vec4 = pv;
				float activity = vec4.w;
				Vec3 pLocal = new Vec3().fromVector4f(vec4);
				for (int i = 0; i < inverseWorldTransform.length; i++)
				{
					// vec3 is reused for every box; set_ reloads the local point first, so each
					// box test starts from the same coordinates.
					inverseWorldTransform[i].transformAsPoint(vec3.set_(pLocal));
					Transformation trans = (Transformation) transformationArray.array[i];
					Vec3 box = trans.boxSize.get();
					vec3.absolute_();
					// After absolute_, a point is inside when every coordinate's magnitude is
					// below the matching boxSize component. With boxSize (1,1,1), the point
					// (0.5,-0.8,0.2) is inside. Overlapping boxes multiply, so factors 0.5 and 0.2
					// give 0.1.
					if (vec3.x < box.x && vec3.y < box.y && vec3.z < box.z)
					{
						activity *= trans.activityFactor.get();
					}
				}
				// The world position comes from the original local point, not from the box-frame
				// copy.
				Vec3 pw= localToWorld.transformAsPoint(pLocal);
				pointsWorld.add(new Vector4f(pw.x,pw.y,pw.z,activity));
			}
			}
			OctTreeSplitter octTreeSplitter = new OctTreeSplitter(pointsWorld, smallestCellSize.get(),
					splitDecision);
			octTree = new OctTreeCache(octTreeSplitter, localToWorld, transformationArray);
			octTreeCacheProp.set(octTree);
			totalActivity.forceSet(octTreeSplitter.totalActivity);
		}
		return octTree;
	}
	
@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		// Only these four properties reload the file. Changes to the transformations are picked up
		// later, when getOctTreeCache sees that they differ from the cache.
		if (evt.getSource() == pointCloudPath || evt.getSource() == interpolateColors || evt.getSource() == format || evt.getSource()==toMeterFactor)
		{
			updateModel();
		}
	}

	long updateLastChange;
	
	@EventMethod(runInEditor=true)
	public void update(float elapsedTime)
	{
		// Only records the latest change stamp and triggers no rebuild.
		if (updateLastChange != getLastChange())
		{
			
			updateLastChange = getLastChange();			
		}
	}
	
	@EventMethod
	public void updateModel()
	{
		World world = getWorld();
		Progress progress = getProgress();
		// Without a world or a progress reporter nothing is loaded; attachedToWorld calls this
		// again once the source is in a world.
		if (progress == null || world == null)
			return;
		Object progressToken = progress.start(SGI18N.get("Loading") + " " + pointCloudPath.get().getName());
		try
		{
			InputStream inputStreamInput = world.getProject().toStream(pointCloudPath.get());
			// Closing the reader through try-with-resources also closes the project stream.
			try (BufferedReader brP = new BufferedReader(new InputStreamReader(inputStreamInput)))
			{
		
			
			double[] points = PtsToPtx.readDoubles(brP, ",", format.get(), "XYZA");
			// The stride of 4 walks row by row, and c < 3 leaves the activity column unscaled.
			for (int i = 0; i < points.length; i += 4)
				for (int c = 0; c < 3; c++)
					points[i + c] *= toMeterFactor.get();
			setPoints(points);
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
			}
		} catch (Exception e)
		{
			// Any parse or I/O failure is printed and swallowed, so the previously loaded points
			// and geometry stay in place.
			e.printStackTrace();
		} finally
		{
			progress.stop(progressToken);
		}
	}

	private void setPoints(double[] points)
	{
		// Holds the same lock that getOctTreeCache takes while iterating, so a rebuild never reads
		// the list while it is being replaced.
		synchronized (pointsLocalProp)
		{
			List<Vector4f> vec = new ArrayList<>();
			for (int i = 0; i < points.length; i += 4)
			{
				vec.add(new Vector4f((float)points[i],(float)points[i+1],(float)points[i+2],(float)points[i+3]));
			}
			pointsLocalProp.set(vec);
			octTreeCacheProp.set(null);
		}
		List<Vector4f> pointList=pointsLocalProp.get();
		// An empty result stores an empty list but keeps the old point shape on screen.
		if (pointList.size() > 0)
		{
			// create geometry for visualization
			PointArray pointArray = new PointArray(pointList.size(), PointArray.COORDINATES | PointArray.COLOR_3);
			pointArray.setCoordinates(0, Vec3.toPackedFloats(SGUtils.toVec3List(pointList)));
			setColors(pointList, pointArray);
			Appearance appearance=new Appearance();
			appearance.setPointAttributes(pointAttributes);
			Shape3D shape3D=new Shape3D(pointArray,appearance);
			pointArrayObject.replaceContent(SGUtils.wrapInBrancGroup(shape3D));
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
	}

	private void setColors(List<Vector4f> pointList, PointArray pointArray)
	{
		// Starting at zero means that all-negative or absent activities give a range limit of 0.
		float maxActivity = 0;
		for (Vector4f pw : pointList)
		{
			maxActivity = Math.max(pw.w, maxActivity);
		}
		ColorRampComponent crc = getComponent(ColorRampComponent.class);
		ColorRampConfigurator colorConf = crc != null ? crc.colorRamp.get() : ColorRampBuilder.createSpectrum();
		// Caps the ramp at the highest activity, so the hottest point gets the top colour of the
		// ramp.
		colorConf.setRangeLimit(maxActivity);
		ColorRamp colorRamp = colorConf.get();
		Color3f[] colors = new Color3f[pointList.size()];
		boolean interpolateColor = interpolateColors.get();
		for (int i = 0; i < pointList.size(); i++)
		{
			float activity = pointList.get(i).w;
			// The interpolated colour's alpha is dropped because the array only carries COLOR_3.
			if (interpolateColor)
			{
				Color4f color4 = colorRamp.getInterpolatedColorWithAlpha(activity);
				colors[i] = new Color3f(color4.x, color4.y, color4.z);
			} else
				colors[i] = colorRamp.getColor(activity);
		}
		pointArray.setColors(0, colors);
	}

	@EventMethod(runInEditor=true)
	public void updateProxyBoxes()
	{			
		World world=getWorld();
		Transform fatherTransform=getTransform();
		List<SimulationObject> boxObjectList = new ArrayList<>();
		// Child order decides which proxy belongs to which array slot, and any child whose name
		// begins with Transformation counts as a proxy.
		for (SimulationObject so : fatherTransform.getChildObjects())
			if (so.getName().startsWith("Transformation"))
				boxObjectList.add(so);
		Object[] arrayTransform = transformations.get().array;
		// Surplus proxies are removed from the end of the list. Missing ones are created as
		// half-transparent grey boxes and appended.
		if (boxObjectList.size() > arrayTransform.length)
		{
			world.removeSimulationObjects(boxObjectList.subList(arrayTransform.length, boxObjectList.size()));
			boxObjectList = boxObjectList.subList(0, arrayTransform.length);
		} else if (boxObjectList.size() < arrayTransform.length)
		{
			List<SimulationObject> added = new ArrayList<>();
			for (int i = 0; i < arrayTransform.length - boxObjectList.size(); i++)
			{
				SimulationObject newBox = SimulationObject.create(Box.class);
				Appearance appearance = new Appearance();
				appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f));
				Material m = new Material();
				m.setDiffuseColor(.5f, .5f, .5f);
				appearance.setMaterial(m);
				newBox.getComponent(Box.class).appearance.set(appearance);
				added.add(newBox);
			}
			world.addSimulationObjects(added);
			boxObjectList.addAll(added);
		}
		// Each proxy gets the source's transform as parent and the name Transformation plus its
		// index, which is what applyProxyBoxes later searches for.
		for (int i = 0; i < boxObjectList.size(); i++)
		{
			Transformation trans = (Transformation) transformations.get().array[i];
			SimulationObject boxObject = boxObjectList.get(i);
			TransformData td = new TransformData();
			td.parent = fatherTransform;
			td.setLocalTransform(trans.transform.get());
			boxObject.getTransform().transformData.set(td);
			boxObject.getTransform().name.set("Transformation" + i);
			Box box = boxObject.getComponent(Box.class);
			// The box is centred on its own transform, with width, height and depth taken straight
			// from boxSize.
			box.center.set(new Vec3());
			Vec3 sizeV = trans.boxSize.get();
			box.width.set(sizeV.x);
			box.height.set(sizeV.y);
			box.depth.set(sizeV.z);
			System.out.println("trans "+box.appearance.get().getTransparencyAttributes());
		}
	}

	@EventMethod(runInEditor=true)
	public void applyProxyBoxes()
	{
		getWorld();
		List<SimulationObject> sos = getTransform().getChildObjects();
		List<SimulationObject> sortedSOs = new ArrayList<>();
		// Looks proxies up by exact name in index order and stops at the first missing index, so
		// with Transformation0 and Transformation2 only the first is read.
		for (int i = 0; i < sos.size(); i++)
		{
			SimulationObject so = Search.search(sos, Transform.class, "Name", "Transformation" + i).object();
			if (so != null)
				sortedSOs.add(so);
			else
				break;
		}
		Array oldTransformations = transformations.get();
		Transformation[] newTransformations = new Transformation[sortedSOs.size()];
		for (int i = 0; i < sortedSOs.size(); i++)
		{
			Transformation t = new Transformation();
			newTransformations[i] = t;
			// Activity factors carry over by index; a new slot starts at 0.0, which zeroes the
			// activity of every point inside it.
			if (oldTransformations.array.length > i)
				newTransformations[i].activityFactor.set(((Transformation) oldTransformations.array[i]).activityFactor.get());
			else
				newTransformations[i].activityFactor.set(0.0);
			SimulationObject so = sortedSOs.get(i);
			Box box = so.getComponent(Box.class);
			t.boxSize.set(new Vec3(box.width.get(), box.height.get(), box.depth.get()));
			t.transform.set(so.getTransform().transformData.get().getLocalTransform());
		}
		// Replaces the whole array, so getOctTreeCache compares the cached array against this new
		// one on its next call.
		transformations.set(new Array(newTransformations, Transformation.class));
		System.out.println("sorted proxies " + sos.size() + " " + sortedSOs.size());
	}
	
	@Override 
	protected void attachedToWorld()
	{
		super.attachedToWorld();
		updateModel();
		// updateModel runs first, so the point shape is normally already built when the root group
		// goes into the scene graph.
		getSimulationObject().getTransform().addContent(rootBG);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	
	@Override protected void willBeDetachedFromWorld()
	{
		super.willBeDetachedFromWorld();
		getSimulationObject().getTransform().removeContent(rootBG);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

}
