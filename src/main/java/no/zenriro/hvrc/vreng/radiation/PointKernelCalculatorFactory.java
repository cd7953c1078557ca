/*
 * Builds point-kernel radiation calculators for a world. It loads a kernel database from an XML
 * file in the project, or uses the built-in one, and derives from it a calculator and a
 * SceneCalculatorUser for the selected quantity and unit scale. It also turns the world's isotope
 * sources and shields into an immutable scene, which the inner CalculatorFactory wraps in a
 * SceneCalculator. Property changes rebuild parts of this chain: the database path rebuilds all of
 * it, the quantity rebuilds the calculator and the user, and the unit scale rebuilds only the
 * user. regenerateCalculator reads the source and shield lists that
 * calculateLastChangeToRequiredData last refreshed.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1Calculator;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1CalculatorOptimised;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1Database;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1DatabaseData;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1DatabaseOptimised;
import no.zenriro.hvrc.rad.dosim.pointkernel1.UsesPointKernel1Database;
import no.zenriro.hvrc.rad.dosim.scene.SceneCalculator;
import no.zenriro.hvrc.rad.dosim.scene.SceneCalculatorUser;
import no.zenriro.hvrc.rad.dosim.split.AngleLineSplitter;
import no.zenriro.hvrc.rad.dosim.split.LineSplitter;
import no.zenriro.hvrc.rad.dosim.split.SourceSplitter;
import no.zenriro.hvrc.rad.dosim.split.SplitSettings;
import no.zenriro.hvrc.rad.dosim.split.distance.DistanceFieldLineSplitter;
import no.zenriro.hvrc.rad.dosim.split.distance.HalfLayerValueDatabase;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.util.VREngineUtil;

@I18N
public class PointKernelCalculatorFactory extends CalculatorFactoryComponent implements PointKernelComponentInterface {
	/**
	 * Chooses the LineSplitter that getCalculator builds: ANGLE gives an AngleLineSplitter driven
	 * by lineSplitterAngle, and DISTANCE_FACTOR keeps the default SourceSplitter.
	 */
	public static enum LineSplitterType {
		DISTANCE_FACTOR,
		ANGLE
	}
	
	/**
	 * One static instance is shared by every factory; getCalculator reads it only when
	 * preSplitLineSources is on.
	 */
	private static final HalfLayerValueDatabase halfLayerValueDatabase = new HalfLayerValueDatabase();
	
	public final Property<RelativePath> databasePath = addObjectProperty("DatabasePath", new RelativePath("", FileType.UNKNOWN));
	public final Property<Boolean> filterIsotopes = addObjectProperty("FilterIsotopes", false);
	public final Property<Isotopes> isotopeFilter = addObjectProperty("IsotopeFilter", new Isotopes(""));
	/**
	 * Unit scale text such as "m/h"; recreateUser combines it with the symbol of the selected
	 * quantity's unit.
	 */
	public final Property<String> unitScale = addObjectProperty("UnitScale", "m/h");
	/**
	 * Sign of a quantity in the database; getQuantity substitutes a placeholder when the sign is
	 * not found.
	 */
	public final Property<String> quantity = addObjectProperty("Quantity", "E(AP)");
	public final Property<Boolean> fixOverlap = addObjectProperty("FixOverlap", false);
	public final Property<Float> splitFactor = addObjectProperty("SplitFactor", 1.0f);
	public final Property<Float> splitMinimumRemaining = addObjectProperty("SplitMinimumRemaining", 0.1f);
	public final Property<LineSplitterType> lineSplitterType = addObjectProperty("LineSplitterType", LineSplitterType.DISTANCE_FACTOR);
	/**
	 * Given in degrees; getCalculator converts it to radians.
	 */
	public final Property<Float> lineSplitterAngle = addObjectProperty("LineSplitterAngle", 5f);
	public final Property<Boolean> adjustCenter = addObjectProperty("AdjustCenter", true);
	public final Property<Boolean> preSplitLineSources = addObjectProperty("PreSplitLineSources", false);

	/**
	 * Cache of the world's sources and shields, refilled only by repopulateSourcesAndShields and
	 * read when a calculator is regenerated.
	 */
	private final List<IsotopeSource> sources = new ArrayList<>();
	private final List<Shield> shields = new ArrayList<>();

	/**
	 * Starts with an empty scene, so getScene returns a scene before the first
	 * regenerateCalculator call replaces it.
	 */
	public RadiationSystem.SceneToComponentMapping sceneToComponentMapping =
		new RadiationSystem.SceneToComponentMapping(new ImmutableScene(new ArrayList<>(), new ArrayList<>()));

	/* package */ PointKernel1Database database;
	/* package */ PointKernel1Calculator calculator;
	/* package */ SceneCalculatorUser user;

	/**
	 * Fixed at construction from RadIsotopeDatabase, whereas the materials list below is cleared
	 * and refilled in place whenever the database changes.
	 */
	private final List<String> supportedIsotopes;
	private final List<String> supportedShieldingMaterials = new ArrayList<>();

	private final CalculatorFactory implementation = new InnerCalculatorFactor();

	/**
	 * recreateDatabase runs first because it assigns database, which the later populate call
	 * reads.
	 */
	public PointKernelCalculatorFactory() {
		recreateDatabase();
		supportedIsotopes = Collections.unmodifiableList(Arrays.stream(RadIsotopeDatabase.getIsotopes()).map(i -> i.name).collect(Collectors.toList()));
		populateSupportedShieldingMaterials();
		populateUnitScaleChoices();
	}

	@Override
	protected void attachedToWorld() {
		recreateDatabase();
	}

	private void populateSupportedShieldingMaterials() {
		supportedShieldingMaterials.clear();
		for (String m : database.getMaterials())
			if (!m.equalsIgnoreCase("Air")) supportedShieldingMaterials.add(m);
	}

	private void populateUnitScaleChoices() {
		// Each top is paired with each bottom, giving 15 choices: an empty top gives the bare
		// bottom, such as "h", and "m" with "h" gives "m/h".
		String[] tops = new String[] { "", "mu", "m", "n", "p" };
		String[] bottoms = new String[] { "y", "h", "s" };

		List<PropertyChoice> choices = new ArrayList<>();
		for (String top : tops)
			for (String bottom : bottoms)
				choices.add(new PropertyChoice(top.isEmpty() ? bottom : top + "/" + bottom));

		unitScale.setChoices(new PropertyChoices(choices).sortOnName());
	}

	/**
	 * Returns 0 when there is no world. When VREngineUtil reports that the cached components are
	 * not attached, the caches are refilled and a fresh world counter value is returned. Otherwise
	 * the result is the largest of this component's last change and, for each source and shield,
	 * its own last change and its transform's last path change.
	 */
	public long calculateLastChangeToRequiredData() {
		long lastChange = 0;

		World world = getWorld();
		if (world != null) {
			// This checks the old cached lists, before the repopulate call below replaces them.
			boolean update = !VREngineUtil.isComponentsAttachedToWorld(getSourcesAndShields(), world);
			repopulateSourcesAndShields(world);

			if (update)
				lastChange = getWorld().getChangeCounter().increase();
			else {
				lastChange = Math.max(lastChange, getLastChange());
				for (SimulationComponent c : getSourcesAndShields()) {
					lastChange = Math.max(Math.max(lastChange, c.getSimulationObject().getComponent(Transform.class).getLastChangeToPath()), c.getLastChange());
				}
			}
		}
		return lastChange;
	}

	public Unit getUnit() {
		return implementation.getUnit();
	}

	public List<SimulationComponent> getDependantComponents() {
		return getSourcesAndShields();
	}

	public RadiationCalculator generateCalculator(float time, KeyframedRadiationCalc calc) {
		return implementation.getCalculator(createScene(time, calc));
	}

	/**
	 * Builds the scene for one keyframe time from the objects that calc.createObjectWithClone
	 * returns. A component that is both a Shield and an IsotopeSource lands in both lists, because
	 * the two checks are independent.
	 */
	private ImmutableScene createScene(float time, KeyframedRadiationCalc calc) {
		List<ImmutableShield> shields = new ArrayList<>();
		List<ImmutableSource> sources = new ArrayList<>();

		// The filter set is copied into a list once, so every source in this scene uses the same
		// list.
		ArrayList<String> isotopes = new ArrayList<>(isotopeFilter.get().toSet());

		for (SimulationComponent component : calc.dependantComponents) {
			if (component instanceof Shield) {
				ImmutableShield shield = ((Shield)calc.createObjectWithClone(component, time)).createShield();
				shields.add(shield);
			}

			if (component instanceof IsotopeSource) {
				ImmutableSource src = ((IsotopeSource)calc.createObjectWithClone(component, time)).createImmutableSource();
				// Activities are filtered only when filterIsotopes is on; otherwise they pass
				// through unchanged.
				src = src.setActivities(filterIsotopes.get() ? src.getActivities().filter(isotopes) : src.getActivities());
				sources.add(src);
			}
		}

		return new ImmutableScene(sources, shields);
	}

	private void repopulateSourcesAndShields(World world) {
		sources.clear();
		shields.clear();

		sources.addAll(world.getComponents(IsotopeSource.class));
		shields.addAll(world.getComponents(Shield.class));
	}

	private List<SimulationComponent> getSourcesAndShields() {
		List<SimulationComponent> toAdd = new ArrayList<>();
		toAdd.addAll(sources);
		toAdd.addAll(shields);
		return toAdd;
	}

	/**
	 * Uses the cached lists rather than querying the world. The LinkedHashMaps keep scene order,
	 * so sceneToComponentMapping can trace each immutable object back to its component. The
	 * mapping is stored before the calculator is built.
	 */
	public RadiationCalculator regenerateCalculator() {
		LinkedHashMap<ImmutableSource, IsotopeSource> sourcesMap = new LinkedHashMap<>();
		List<ImmutableSource> sources = new ArrayList<>();
		List<ImmutableShield> shields = new ArrayList<>();

		ArrayList<String> isotopes = new ArrayList<>(isotopeFilter.get().toSet());
		for (IsotopeSource s : this.sources) {
			ImmutableSource src = s.createImmutableSource();
			src = src.setActivities(filterIsotopes.get() ? src.getActivities().filter(isotopes) : src.getActivities());
			sources.add(src);
			sourcesMap.put(src, s);
		}

		LinkedHashMap<ImmutableShield, Shield> shieldsMap = new LinkedHashMap<>();
		for (Shield s : this.shields) {
			ImmutableShield shield = s.createShield();
			shields.add(shield);
			shieldsMap.put(shield, s);
		}

		ImmutableScene scene = new ImmutableScene(sources, shields);
		sceneToComponentMapping = new RadiationSystem.SceneToComponentMapping(scene, sourcesMap, shieldsMap);

		return implementation.getCalculator(scene);
	}

	/**
	 * When the database has no quantity with the selected sign, this returns a placeholder with
	 * index -1, empty texts and the mSvh unit, so callers always get a unit.
	 */
	private final Quantity getQuantity() {
		Quantity q = database.getQuantity(quantity.get());
		if (q != null) return q;
		return new Quantity(-1, "", "", Unit.mSvh, new HashMap<>(), -1);
	}

	/**
	 * The order matters. The database comes first, then the calculator, which needs the database
	 * and the quantity, then the materials and quantity choices, and then the user, which wraps
	 * the calculator. The event is sent last. A missing world, an empty path, a null stream or any
	 * exception leaves database null, and the built-in database is used instead.
	 */
	private void recreateDatabase() {
		World world = getWorld();
		// Cleared so that a failed load cannot leave the previous database in place.
		database = null;
		if (world != null && !databasePath.get().isEmpty())
			try (InputStream in = world.getProject().toStream(databasePath.get())) {
				if (in != null) {
					PointKernel1DatabaseData data = PointKernel1DatabaseData.parseXml(new XMLElement(in).child(0));
					database = new PointKernel1DatabaseOptimised(data, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// database will be null
			}
		if (database == null) database = new PointKernel1DatabaseOptimised(true);
		try {
			calculator = new PointKernel1CalculatorOptimised(this.database, getQuantity());
		} catch (Exception e) {
			e.printStackTrace();
			// If the optimised calculator cannot be built, an anonymous calculator with only
			// inherited behaviour stands in for it.
			calculator = new PointKernel1Calculator(){};
		}
		populateSupportedShieldingMaterials();
		populateQuantityChoices();
		recreateUser();
		// The event is sent only when a world is attached to receive it.
		if (world != null) world.notifyEvent("supportedShieldingMaterialsChanged", null);
	}

	private void populateQuantityChoices() {
		this.quantity.setChoices(
			new PropertyChoices(
				Arrays.stream(database.getQuantities())
					.map(q -> new PropertyChoice((q.sign + " (" + q.unit.getSymbol() + ")"), q.sign))
					.collect(Collectors.toList())
			)
		);
	}

	/**
	 * A null unit scale returns early and keeps the previous user. The scale unit is parsed from
	 * the text and given the symbol of the quantity's unit, and the user runs on RadiationSystem's
	 * shared executor.
	 */
	private final void recreateUser() {
		String unitStr = unitScale.get();
		if (unitStr == null) return;

		Unit from = getQuantity().unit;
		Unit scale = Unit.fromString(unitStr).withSymbol(from.getSymbol());
		user = SceneCalculatorUser.create(database, calculator, from, scale, RadiationSystem.executor);
	}

	/**
	 * Only these three properties trigger rebuilds. Split, filter and overlap settings are read
	 * when the next scene or calculator is built. For a quantity change, the calculator is rebuilt
	 * before the user because the user wraps it.
	 */
	protected void propertyChange(PropertyChangeEvent e) {
		if (e.getSource() == unitScale) {
			recreateUser();
		} else if (e.getSource() == quantity) {
			try {
				calculator = new PointKernel1CalculatorOptimised(database, getQuantity());
			} catch (Exception ex) {
				ex.printStackTrace();
				calculator = new PointKernel1Calculator(){};
			}
			recreateUser();
		} else if (e.getSource() == databasePath) {
			recreateDatabase();
		}
	}

	public Scene getScene() {
		return sceneToComponentMapping.scene;
	}

	public RadiationSystem.SceneToComponentMapping getSceneToComponentMapping() {
		return sceneToComponentMapping;
	}

	public List<String> getSupportedIsotopes() {
		return implementation.getSupportedIsotopes();
	}

	public List<String> getSupportedShieldingMaterials() {
		return implementation.getSupportedShieldingMaterials();
	}

	public CalculatorFactory getCalculatorFactory() {
		return implementation;
	}

	/**
	 * As an inner class it reads the outer fields on every call, so changed settings apply to the
	 * next calculator without rebuilding this object.
	 */
	class InnerCalculatorFactor implements CalculatorFactory, UsesPointKernel1Database {

		public RadiationCalculator getCalculator(Scene scene) {
			// The middle value is the float 0.1f widened to double, which gives
			// 0.10000000149011612 rather than exactly 0.1.
			final SplitSettings splitSettings = new SplitSettings(
				splitFactor.get(), (double) 0.1f, splitMinimumRemaining.get()
			);
			// This default is replaced only for ANGLE; for example, an angle of 5 degrees becomes
			// about 0.0873 radians.
			LineSplitter lineSplitter = new SourceSplitter(splitSettings);
			if (lineSplitterType.get() == LineSplitterType.ANGLE)
				lineSplitter = new AngleLineSplitter(
					(float)Math.toRadians(lineSplitterAngle.get()), adjustCenter.get(), splitMinimumRemaining.get()
				);
			if (preSplitLineSources.get()) {
				// Pre-splitting takes the quantity at index 5 of the singleton database,
				// independent of the quantity property and of any database loaded from the
				// project.
				Quantity quantity = PointKernel1DatabaseOptimised.getInstance().getQuantities()[5];
				scene = DistanceFieldLineSplitter.splitLines(ToImmutable.toImmutableScene(scene), RadIsotopeDatabase::getIsotope, halfLayerValueDatabase, quantity);
			}
			// user is read at call time, so it reflects the most recent recreateUser.
			return new SceneCalculator(scene, user, fixOverlap.get(), lineSplitter, splitSettings);
		}

		public List<String> getSupportedIsotopes() {
			return supportedIsotopes;
		}

		public List<String> getSupportedShieldingMaterials() {
			return supportedShieldingMaterials;
		}

		public Unit getUnit() {
			// The unit comes from the user, so it follows the unitScale setting.
			return user.getUnit();
		}

		public PointKernel1Database getDatabase() {
			return database;
		}

		public Quantity getQuantity() {
			return PointKernelCalculatorFactory.this.getQuantity();
		}
	}
}
