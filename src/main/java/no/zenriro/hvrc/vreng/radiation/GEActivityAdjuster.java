/*
 * Lets the user compare radiation sources with measurements and rescale source activities, by hand
 * or by fitting them to the measured values. The SourcesAndMeasurementsUI panel talks to this
 * component through the anonymous User callback. Sources are wrapped from the point-kernel
 * factory's scene mapping and measurements from every Measurement component in the world. Each
 * activity change is built as an Edits batch and handed to the Editor application. The fit runs
 * off the event thread: it builds a problem from measurement positions and values, solves it with
 * a genetic algorithm, and scales each scene source by the factor found for it.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JDialog;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.dosim.ui.SourcesAndMeasurementsUI;
import no.zenriro.hvrc.rad.dosim.utils.GAActivitiesFromMeasurementsProblem;
import no.zenriro.hvrc.utils.geneticalgorithm.GeneticAlgorithmFloats;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.radiation.interpolation.Measurement;

public class GEActivityAdjuster extends SimulationComponent{
	/**
	 * Class for adjusting activities of the sources in the scene to fit the measurements, using a genetic algorithm.
	 */
	public Property<PointKernelCalculatorFactory> pointKernelCalculatorFactory = addObjectProperty("PointKernelCalculatorFactory", PointKernelCalculatorFactory.class);
	/**
	 * Holds the world change counter value from the last UI refresh. Starting at -1 makes the
	 * first update with a non-negative change time refresh the UI.
	 */
	private long lastUpdate = -1;
	/**
	 * Stays null until updateUI runs, so getScene returns null before the first refresh.
	 */
	private RadiationSystem.SceneToComponentMapping sceneToComponentMapping;

	SourcesAndMeasurementsUI sourcesAndMeasurementsUI = new SourcesAndMeasurementsUI(
		new SourcesAndMeasurementsUI.User() {			
			// Snapshot of the property values when a scaling session starts: a Float for each
			// isotope property and a cloned EnergySpectrum for each energySpectrum property.
			// startScalingActivities fills it and scaleActivities reads it.
			Map<Property, Object> startValues = new HashMap<>();
			@Override
			public void selectSources(List<SourcesAndMeasurementsUI.SourceWrapper> selectedSources) {
				selectSimulationObjects(
						selectedSources.stream()
							.map(x -> ((MySourceWrapper)x).source.getSimulationObject())
							.collect(Collectors.toList()));
			}		
			
			@Override
			public float calculateRadiationForMeasurement(SourcesAndMeasurementsUI.MeasurementWrapper wrapper) {
				return GEActivityAdjuster.this.calculateRadiationForMeasurement(((MyMeasurementWrapper)wrapper).measurement);
			}
			
			@Override
			public void selectMeasurements(List<SourcesAndMeasurementsUI.MeasurementWrapper> selectedMeasurements) {				
				selectSimulationObjects(
						selectedMeasurements.stream()
							.map(x -> ((MyMeasurementWrapper)x).measurement.getSimulationObject())
							.collect(Collectors.toList()));
			}
			
			@Override
			public Scene getScene() {
				return sceneToComponentMapping != null ? sceneToComponentMapping.scene : null;
			}

			@Override
			public void adjust() {
				GEActivityAdjuster.this.adjust();
			}

			@Override
			public void startScalingActivities(List<SourcesAndMeasurementsUI.SourceWrapper> sources){
				// Clearing drops sources from an earlier session, so only the sources passed now
				// get scaled.
				startValues.clear();
				
				for(IsotopeSource s : sources.stream()
											.map(x -> ((MySourceWrapper)x).source)
											.collect(Collectors.toList())){
					// The clone keeps the snapshot fixed while later edits change the live
					// spectrum.
					startValues.put(s.energySpectrum, s.energySpectrum.get().cloneEnergySpectrum());
					for(Property p : s.getIsotopeProperties()){
						startValues.put(p, p.get());
					}
				}
			}

			@Override
			public void scaleActivities(float factor, boolean doRedo){
				// Every value is scaled from the snapshot, not from the current value, so repeated
				// calls do not compound. With a start activity of 10, scaleActivities(2) and then
				// scaleActivities(3) give 30, not 60.
				Edits edits = new Edits();
				
				for(Map.Entry<Property, Object> e : startValues.entrySet()){
					Property p = e.getKey();
					Object value = e.getValue();
					if(value instanceof Float){
						// The edit's old value is the snapshot value, not whatever the property
						// holds now.
						edits.addEdit(new SetPropertyEdit(p, value, ((float)value * factor)));
					}else if(value instanceof EnergySpectrum){
						EnergySpectrum v = ((EnergySpectrum)value).cloneEnergySpectrum();
						v.activity.set(v.activity.get() * factor);
						edits.addEdit(new SetPropertyEdit(p, value, v));
					}		
				}
				
				// With doRedo the edits are applied directly through redo and never reach the
				// editor. Otherwise doEdit hands them to the Editor.
				if(doRedo){
					edits.redo();
				}else{
					doEdit(edits);
				}
			}
		}
		);
	
	@EventMethod(runInEditor = true)
	public void update(float deltaTimeSeconds) {
		
		RadiationSystem system = getSystem(RadiationSystem.class);
		
		if (system == null){
			return;
		}
		
		// A refresh happens when the calculator or this object's transform path has changed after
		// the counter value stored at the last refresh.
		if(Math.max(system.lastTimeCalculatorChanged, getTransform().getLastChangeToPath()) > lastUpdate){
			// Stores the world's current change counter, which later change times are compared
			// against.
			lastUpdate = getWorld().getChangeCounter().get();
			updateUI();
		}		
	}
	
	public void updateUI(){
		// Caches the factory's mapping. getScene reads this cached copy, so it sees the
		// scene as of the last refresh.
		sceneToComponentMapping = this.pointKernelCalculatorFactory.get().sceneToComponentMapping;
		
		List<SourcesAndMeasurementsUI.SourceWrapper> sourceWrappers = new ArrayList<>();
		// One wrapper for each source component in the cached mapping.
		for(IsotopeSource s : sceneToComponentMapping.sourceComponentMap.values()){
			sourceWrappers.add(new MySourceWrapper(s));
		}
		
		List<SourcesAndMeasurementsUI.MeasurementWrapper> measurementWrappers = new ArrayList<>();
		// Measurements come from the whole world, not from the factory's scene.
		for(Measurement m : getWorld().getComponents(Measurement.class)){
			measurementWrappers.add(new MyMeasurementWrapper(m));
		}
		sourcesAndMeasurementsUI.set(sourceWrappers, measurementWrappers);
	}
	
	@EventMethod(runInEditor = true)
	public void showDialog() {
		// Refreshing first makes the dialog open with the current sources and measurements.
		updateUI();
		
		// Each call creates a new dialog, but every dialog shows the same shared panel instance.
		JDialog dialog = new JDialog(getWorld().getFrame(), VREngineI18N.get("Source_Activity_Editor"));
		dialog.add(sourcesAndMeasurementsUI.getPanel(), BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(getWorld().getFrame());
		dialog.setVisible(true);
	}
	
	class MySourceWrapper implements SourcesAndMeasurementsUI.SourceWrapper{
		private IsotopeSource source;

		public MySourceWrapper(IsotopeSource _source){
			source = _source;
		}
		@Override
		public float getActivity(){
			return GEActivityAdjuster.getActivity(source);
		}
		@Override
		public void setActivity(float newActivity){
			GEActivityAdjuster.this.setActivity(source, newActivity);
		}
		@Override
		public void setName(String name){
			doEdit(new SetPropertyEdit(source.getTransform().name, name));
		}
		@Override
		public Object getName(){
			return source.getTransform().name.get();
		}
		/**
		 * Equality and hash delegate to the wrapped source, so wrappers built on different
		 * refreshes are equal when they wrap the same component.
		 */
		@Override
		public boolean equals(Object o){
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			MySourceWrapper that = (MySourceWrapper)o;
			if (!source.equals(that.source)) return false;
			return true;
		}
		@Override
		public int hashCode(){
			return source.hashCode();
		}		
	}		
	
	class MyMeasurementWrapper implements SourcesAndMeasurementsUI.MeasurementWrapper{
		Measurement measurement;
		
		public MyMeasurementWrapper(Measurement _measurement){
			measurement = _measurement;
		}
		@Override
		public void setName(String name){
			doEdit(new SetPropertyEdit(measurement.getTransform().name, name));
		}
		@Override
		public void setMeasurement(float value){
			doEdit(new SetPropertyEdit(measurement.value, value));
		}
		@Override
		public String getName(){
			return measurement.getTransform().name.get();
		}
		@Override
		public float getMeasurement(){
			return measurement.value.get();
		}
		@Override
		public Vec3 getWorldTranslation(){
			return measurement.getTransform().getWorldTranslation();
		}
		@Override
		public boolean equals(Object o){
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			MyMeasurementWrapper that = (MyMeasurementWrapper)o;
			if (!measurement.equals(that.measurement)) return false;
			return true;
		}
		@Override
		public int hashCode(){
			return measurement.hashCode();
		}		
	}
	
	private void selectSimulationObjects(List<SimulationObject> objects){
		// Selection only happens inside the Editor application; in any other application this does
		// nothing.
		Object application = getWorld().getApplication();
		if (application instanceof Editor){
			((Editor)application).getSelection().select(objects);
		}
	}
	
	/**
	 * Total activity is the sum of every isotope property plus the energy spectrum's activity. For
	 * example, isotope values 1 and 2 with a spectrum activity of 3 give 6.
	 */
	static float getActivity(IsotopeSource source){
		float activity = 0;
		for(Property p : source.getIsotopeProperties()){
			activity += (Float)p.get();
		}
		activity += source.energySpectrum.get().activity.get();
		return activity;
	}
	
	void setActivity(IsotopeSource source, Float newActivity){
		float currentActivity = getActivity(source);
		// A zero total gives no ratio to scale by, so the source is left unchanged.
		if(currentActivity == 0){
			return;
		}
		// A current total of 4 and a target of 10 give a factor of 2.5, which applyScaleToSource
		// applies to the source's parts.
		float factor = newActivity / currentActivity;
		Edits edits = new Edits(); 
		ActivityAdjuster.applyScaleToSource(factor, edits, source);
		doEdit(edits);
	}
	
	/**
	 * Hands the edit to the world's application, cast to Editor, to perform.
	 */
	void doEdit(Edit e){
		((Editor)getWorld().getApplication()).doEdit(e);
	}
	
	/**
	 * Returns 0 when there is no RadiationSystem.
	 */
	float calculateRadiationForMeasurement(Measurement measurement){
		RadiationSystem system = getSystem(RadiationSystem.class);
		if(system == null){
			return 0;
		}
		Vec3 position = measurement.getTransform().getWorldTranslation();
		// The calculator is queried at the measurement's world position, and only the first
		// element of the result is used.
		return system.getCalculator().getRadiation(new float[]{position.x, position.y, position.z})[0];
	}
	
	@EventMethod(runInEditor = true)
	public void adjust() {
		World world = getWorld();
		Progress progress = getProgress();
		// Without a world or a progress reporter the fit is not started.
		if(world == null || progress == null) return;		
		// The fit runs outside the Swing event thread. The progress entry is stopped in finally,
		// even when the fit throws.
		UIUtils.invokeLaterNotInEDT(() -> {
			Object id = progress.start(VREditorI18N.get("Calculating_activities"));
			try{
				List<Measurement> measurements = world.getComponents(Measurement.class);
				List<Vec3> measurementPositions = new ArrayList<>();
				float[] measurementValues = new float[measurements.size()];
				// Positions and values are filled at the same index, so entry i of both arrays
				// belongs to the same measurement.
				for(int i = 0; i < measurements.size(); i++){
					Measurement m = measurements.get(i);
					measurementPositions.add(m.getTransform().getWorldTranslation());
					measurementValues[i] = m.value.get();
				}
				PointKernelCalculatorFactory factory = pointKernelCalculatorFactory.get();
				RadiationSystem.SceneToComponentMapping sceneToComponentMapping = factory.sceneToComponentMapping;
				CalculatorFactory calculatorFactory = factory.getCalculatorFactory();
				ImmutableScene scene = sceneToComponentMapping.scene;
				GAActivitiesFromMeasurementsProblem problem = new GAActivitiesFromMeasurementsProblem(scene, calculatorFactory, measurementPositions, measurementValues);
				// The returned array is read as one scale factor per scene source, indexed like
				// scene.getSources().
				float[] factors = GeneticAlgorithmFloats.solve(problem, 200, 50, 2500, null);
				GAActivitiesFromMeasurementsProblem.printResults(scene, problem, factors);				
				Edits edits = new Edits();

				List<ImmutableSource> sources = scene.getSources();
				// factors[i] is applied to the i-th source of scene.getSources(), so the problem's
				// factor order is taken to match that list.
				for(int i = 0; i < sources.size(); i++){
					ImmutableSource s = sources.get(i);
					// Maps each calculation-scene source back to its component through the factory's
					// current mapping.
					IsotopeSource vregSource = sceneToComponentMapping.sourceComponentMap.get(s);				
					ActivityAdjuster.applyScaleToSource(factors[i], edits, vregSource);
				}
				
				// All scalings go out as a single Edits batch.
				ActivityAdjuster.doEdit(world, edits);			
			}finally{
				progress.stop(id);
			}			
		});		
	}
}
