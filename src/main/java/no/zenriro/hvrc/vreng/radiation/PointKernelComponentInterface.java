/*
 * Static helpers that work on every component in a world implementing this interface. They merge
 * the supported isotopes and shielding materials of all such components into sets. They return an
 * empty scene or mapping, or null for the factory, when the radiation system's factory component
 * is not point-kernel based. worldToScene builds a source and shield mapping directly from the
 * world's current components.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.vreng.core.World;

public interface PointKernelComponentInterface {

	List<String> getSupportedIsotopes();
	List<String> getSupportedShieldingMaterials();
	RadiationSystem.SceneToComponentMapping getSceneToComponentMapping();
	CalculatorFactory getCalculatorFactory();
	Scene getScene();

	/**
	 * Collecting into a set drops names supported by more than one component; a world without such
	 * components gives an empty set.
	 */
	static Set<String> getSupportedIsotopes(World world) {
		return world.getComponents(PointKernelComponentInterface.class).stream().map(c ->c.getSupportedIsotopes()).flatMap(Collection::stream).collect(Collectors.toSet());
	}

	static Set<String> getSupportedShieldingMaterials(World world) {
		return world.getComponents(PointKernelComponentInterface.class).stream().map(c ->c.getSupportedShieldingMaterials()).flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/**
	 * Factories of other kinds get a new empty scene instead of null.
	 */
	static Scene getScene(CalculatorFactoryComponent fc) {
		if (fc instanceof PointKernelComponentInterface) return ((PointKernelComponentInterface)fc).getScene();
		return new ImmutableScene();
	}

	static RadiationSystem.SceneToComponentMapping getSceneToComponentMapping(CalculatorFactoryComponent fc) {
		if (fc instanceof PointKernelComponentInterface) return ((PointKernelComponentInterface)fc).getSceneToComponentMapping();
		return new RadiationSystem.SceneToComponentMapping(new ImmutableScene());
	}

	static RadiationSystem.SceneToComponentMapping worldToScene(World world) {
		return worldToScene(world, null);
	}

	/**
	 * A null filter list keeps every activity. Unlike regenerateCalculator, this queries the world
	 * each time instead of reading a cache, and the LinkedHashMaps keep the same order as the
	 * scene lists.
	 */
	static RadiationSystem.SceneToComponentMapping worldToScene(World world, List<String> filters) {
		LinkedHashMap<ImmutableSource, IsotopeSource> sourcesMap = new LinkedHashMap<>();
		List<ImmutableSource> sources = new ArrayList<>();
		List<ImmutableShield> shields = new ArrayList<>();

		for (IsotopeSource s : world.getComponents(IsotopeSource.class)) {
			ImmutableSource src = s.createImmutableSource();
			src = src.setActivities(filters != null ? src.getActivities().filter(filters) : src.getActivities());
			sources.add(src);
			sourcesMap.put(src, s);
		}

		LinkedHashMap<ImmutableShield, Shield> shieldsMap = new LinkedHashMap<>();
		for (Shield s : world.getComponents(Shield.class)) {
			ImmutableShield shield = s.createShield();
			shields.add(shield);
			shieldsMap.put(shield, s);
		}

		ImmutableScene scene = new ImmutableScene(sources, shields);
		return new RadiationSystem.SceneToComponentMapping(scene, sourcesMap, shieldsMap);
	}

	/**
	 * Returns null when the active factory component does not implement this interface, so callers
	 * have to check for it.
	 */
	static CalculatorFactory getCalculatorFactory(World world) {
		CalculatorFactoryComponent comp = world.getSystem(RadiationSystem.class).factoryComponent.get();
		if (comp instanceof PointKernelComponentInterface) return ((PointKernelComponentInterface)comp).getCalculatorFactory();
		return null;
	}
}
