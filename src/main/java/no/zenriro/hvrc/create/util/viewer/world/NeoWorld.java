/*
 * Declares access to a scene world: its root object, tag-based object queries, wrapping of
 * simulation objects, background noise values, the visualisation branch group, per-type systems,
 * and adding, removing and destroying content. Utility queries such as distances and picking come
 * from getUtils.
 */
package no.zenriro.hvrc.create.util.viewer.world;

import java.util.List;

import no.zenriro.hvrc.create.util.viewer.calc.NoiseLevel;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.BranchGroup;

public interface NeoWorld {

  World getWorld();


  NeoObject getRoot();

  List<? extends NeoObject> getAllObjects();
  List<? extends NeoObject> getObjectsByTag(final String tag);
  List<? extends NeoObject> getObjectsContainingAllTags(final String tag);
  List<? extends NeoObject> getObjectsContainingSomeTags(final String tag);
  List<SimulationObject> getObjectsWithNeoComponent();
  List<? extends NeoObject> getObjectsContainingTags(String name1, String name2, int thresh, boolean startsWith);
  /**
   * Wraps simulation objects, either a whole list or a single one, into NeoObject views.
   */
  List<NeoObject> wrap(List<SimulationObject> simObjects);
  NeoObject wrap(SimulationObject simObj);

  Iterable<Pair<NeoObject, NeoObject>> createPairs(final String tag1, final String tag2);


  WorldUtils getUtils();

  SimulationObject[] getIgnoreList();

  float getBackgroundNoise();
  NoiseLevel getNoiseLevel();

  /**
   * Getter and setter pair for the branch group used for visualisations.
   */
  BranchGroup getVisualisationBg();
  void setVisualisationBg(final BranchGroup vis);

  List<String> getManikinNames();

  <T> T getSystem(final Class<T> systemClass);


  void addSimulationObject(final SimulationObject simObj);
  void removeSimulationObject(final SimulationObject simObj);



  // visualisations
  NeoObject createManikinNeoObject(final ManikinInfo manikinInfo);

  void destroy();
}
