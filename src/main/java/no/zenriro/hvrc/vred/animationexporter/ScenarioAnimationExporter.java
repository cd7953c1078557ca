/*
 * Exports the editor's scene and one keyframe animation to an XML file, saving each object's model
 * as COLLADA next to it. Every simulation object in the world becomes an animation object with its
 * current local pose and a model path. Sources and shields without a plain model also get
 * radiation data in their extra XML. Static parents come from the scene hierarchy, and keyframes
 * come from each object's animated transform data. After the XML is written, the work-plan key
 * times are gathered as radiation stages for a radvis folder.
 */
package no.zenriro.hvrc.vred.animationexporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.model.SceneXmlOutput;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ApplicationUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.keyframe.KeyframeUtils;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.radiation.IsotopeSource;
import no.zenriro.hvrc.vreng.radiation.Shield;
import no.zenriro.hvrc.vreng.scenario.WorkPlanComponent;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

public class ScenarioAnimationExporter
{
	public static void exportColladaXml(Editor editor)
	{
		// The animation is null when the world has none or the user closes the dialog; the export
		// still runs, with empty keyframe lists.
		KeyframeAnimation keyframeAnimation = chooseKeyframeAnimation(editor);
		Preferences prefs = Preferences.userNodeForPackage(ScenarioAnimationExporter.class);
		// The last export folder is remembered under the preference key export and offered as the
		// starting directory.
		File currentDir = ApplicationUtils.getExistingDirectoryFromPrefs(prefs, "export");
		File file = FileFactory.getTargetFile(editor.getFrame(),
				VREditorI18N.get("Export Scenario Animation"),
				currentDir,
				new FileNameExtensionFilter("Xml","xml"));
		if (file != null)
		{
			exportColladaXml(editor, keyframeAnimation, file);
			// The folder is stored after the export call whether or not it succeeded, because
			// failures are caught inside that call.
			prefs.put("export", file.getParent());
		}
	}

	private static KeyframeAnimation chooseKeyframeAnimation(Editor editor)
	{
		List<KeyframeAnimation> keyframeAnimations = editor.getWorld().getComponents(KeyframeAnimation.class);
		if (keyframeAnimations.isEmpty())
			return null;
		// A single animation is used without asking.
		if (keyframeAnimations.size()==1)
			return keyframeAnimations.get(0);
		// The dialog shows one button per animation, labelled by its toString, and returns the
		// chosen index, or -1 when it is closed.
		int opt = JOptionPane.showOptionDialog(editor.getFrame(),"Choose Animation","Animation Exporter",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,keyframeAnimations.toArray(),keyframeAnimations.get(0));
		return opt!=-1?keyframeAnimations.get(opt):null;
	}
	
	public static void exportColladaXml(Editor editor, KeyframeAnimation keyframeAnimation, File file)
	{
		try
		{
			// Models are saved next to the xml file. Radiation output goes into a radvis folder
			// there. Failures are printed and reported to the user.
			ColladaSaver modelSaver = new ColladaSaver(file.getParentFile());
			// Objects are built and their models saved first, because the animations refer to
			// these objects.
			Map<SimulationObject, AnimationObject> animationObjects = createAnimationObjects(editor, modelSaver);
			XmlWriter.write(createAnimations(keyframeAnimation, animationObjects), file);
			exportRadiationVisualisations(keyframeAnimation, new File(file.getParentFile(),"radvis"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(editor.getFrame(), "Export failed: " + e, "Animation Exporter", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private static void exportRadiationVisualisations(KeyframeAnimation keyframeAnimation, File radvisDir)
	{
		if (keyframeAnimation==null)
			return;
		
		radvisDir.mkdirs();
		
		// Keys are animated properties; each pair holds a key time in tenths of a second and the
		// stored value.
		Map<Property, List<Pair<Integer, Object>>> timedValuesPerProperty = KeyframeUtils.getTimedValuesPerProperty(keyframeAnimation.keyframeModel.get());
		Set<Float> radiationStages = new HashSet<>();
		for (Map.Entry<Property, List<Pair<Integer, Object>>> entry : timedValuesPerProperty.entrySet())
		{
			Property property = entry.getKey();
			List<Pair<Integer, Object>> timedValues = entry.getValue();
			// Only work-plan properties mark radiation stages, and the set removes times shared by
			// several properties.
			if (property.owner instanceof WorkPlanComponent)
			{
				for (Pair<Integer, Object> timedValue : timedValues)
					radiationStages.add( timedValue.getFirst()/10f);
			}
		}
		
		List<Float> radStages = new ArrayList<>(radiationStages);
		// Sorted ascending so stages run in time order.
		Collections.sort(radStages);
		System.out.println(radStages);
		
		KeyframedRadiationCalc calc = new KeyframedRadiationCalc(keyframeAnimation.getWorld(), keyframeAnimation.keyframeModel.get());

		
		throw new RuntimeException("Not implemented");
	}

	public static Map<SimulationObject, AnimationObject> createAnimationObjects(Editor editor, ModelSaver modelSaver)
	{
		// A HashMap is used, so the order of the exported lists follows its iteration order, not
		// the world's object order.
		Map<SimulationObject, AnimationObject> animationObjects = new HashMap<>();
		for (SimulationObject so : editor.getWorld().getAllSimulationObjects())
		{
			animationObjects.put(so, createAnimationObject(so, modelSaver));
		}
		// Parents are linked only after every object exists, since a parent may be visited after
		// its child.
		setParentsStatic(animationObjects);
		return animationObjects;
	}

	private static AnimationObject createAnimationObject(SimulationObject so, ModelSaver modelSaver)
	{
		AnimationObject co = new AnimationObject();
		
		co.trs = createTRS(so.getTransform());
		// Concatenation turns a null name into the text null, so name is never null.
		co.name = "" + so.getName();
		
		// An unmodified model is saved from its source file by URL; otherwise the rendered content
		// is saved as a group.
		Model model = getModelIfUnmodified(so);
		if (model != null)
		{
			// The project resolves the model's relative path to a URL, which is the key for the
			// saver's cache.
			co.path = modelSaver.save(so.getWorld().getProject().toURL(model.relativePath.get()).toString());
		}
		else
		{
			co.path = modelSaver.save(so.getTransform().getContentParent());
			// Radiation data is added only on this branch, so a source or shield that has an
			// unmodified model carries no extra data.
			if (so.getComponent(IsotopeSource.class) != null)
			{
				// An object with both components is exported as a source only, because the shield
				// check comes second.
				ImmutableSource src = so.getComponent(IsotopeSource.class).createImmutableSource();
				SceneXmlOutput.populateSource(co.extra, src);
			}
			else if (so.getComponent(Shield.class) != null)
			{
				ImmutableShield shield = so.getComponent(Shield.class).createShield();
				SceneXmlOutput.populateShield(co.extra, shield);
			}
		}
	
		return co;
	}

	private static Model getModelIfUnmodified(SimulationObject so)
	{
		Model model = so.getComponent(Model.class);
		// The model counts as unmodified only with zero transparency, monochrome off and blank
		// split and root node settings; any other setting returns null.
		if (model != null && model.transparency.get() == 0 && model.monochrome.get() == false && model.splitNodeDefsProp.get().trim().isEmpty() && model.rootDefProp.get().trim().isEmpty())
		{
			return model;
		}
		return null;
	}

	public static TRS createTRS(Transform transform)
	{
		TRS trs = new TRS();
		// Rotation is taken from the full local transform matrix, while translation and scale come
		// from their own properties.
		Mat4 mat = new Mat4(transform.localTransform.get());
		trs.translation = new Vec3(transform.localTranslation.get());
		trs.rotation = mat.getQuat4f();
		trs.scale = new Vec3(transform.scale.get());
		return trs;
	}

	private static void setParentsStatic(Map<SimulationObject, AnimationObject> animationObjects)
	{
		for (Map.Entry<SimulationObject, AnimationObject> entry : animationObjects.entrySet())
		{
			// Objects whose parent is not in the map, such as top-level ones, keep a null parent.
			AnimationObject parent = animationObjects.get(entry.getKey().getParent());
			if (parent != null)
				entry.getValue().parent = parent;
		}
	}

	private static List<ScenarioAnimation> createAnimations(KeyframeAnimation keyframeAnimation, Map<SimulationObject, AnimationObject> animationObjects)
	{
		List<ScenarioAnimation> animations = new ArrayList<>();
		// A null animation gives an empty map, so every object is still exported, just with no
		// keyframes.
		Map<Property, List<Pair<Integer, Object>>> timedValuesPerProperty = keyframeAnimation==null? (new HashMap<>()) : KeyframeUtils.getTimedValuesPerProperty(keyframeAnimation.keyframeModel.get());
		for (SimulationObject so : animationObjects.keySet())
		{
			// Only the transform data property is looked up; other animated properties of the
			// object add no keyframes.
			List<Pair<Integer, Object>> timedValues = timedValuesPerProperty.get(so.getTransform().transformData);
			ScenarioAnimation animation = new ScenarioAnimation();
			animation.animationObject = animationObjects.get(so);
			if (timedValues != null)
			{
				for (Pair<Integer, Object> timedValue : timedValues)
				{
					Keyframe keyframe = new Keyframe();
					// Key times are tenths of a second; for example 25 gives 1000 * 25 / 10 = 2500
					// ms, and multiplying before dividing keeps integer precision.
					keyframe.time = 1000 * timedValue.getFirst() / 10;
					TransformData tdata = (TransformData) timedValue.getSecond();
					// The parent is set only when the stored parent is a Transform whose object is
					// in the map; otherwise it stays null and is written as -1.
					if (tdata.parent instanceof Transform)
						keyframe.parent = animationObjects.get(((Transform)tdata.parent).getSimulationObject());
					keyframe.trs = new TRS();
					keyframe.trs.translation.set(tdata.getTranslation());
					// Rotation comes from the local transform matrix, the same source createTRS
					// uses for static poses.
					keyframe.trs.rotation = tdata.getLocalTransform().getQuat4f();
					keyframe.trs.scale.set(tdata.getScale());
					animation.keyframes.add(keyframe);
				}
			}
			animations.add(animation);
		}
		return animations;
	}

}
