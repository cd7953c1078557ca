/*
 * Turns a viewer pick into a manikin selection: handlePick finds the picked rule-data
 * visualisation and, if it is a ManikinVisualisation, attaches its simulation object to the world,
 * hides the previous pick and tells ManikinSystem listeners the manikin was added and then
 * selected. prevManikinSelection is the only state kept between calls.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.rule.RuleWorldUtils;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

/**
 * Facilitator class for manikin based rule generation. Will handle selection of manikins.
 * 
 */
public class ManikinRuleSelection {

  private PickableRuleDataVisualisations pickableRuleDataVis;
  /**
   * Last manikin passed to the system; null until the first manikin pick that has a simulation
   * object.
   */
  private NeoObject prevManikinSelection = null;

  public ManikinRuleSelection(PickableRuleDataVisualisations pickableRuleDataVis) {
    this.pickableRuleDataVis = pickableRuleDataVis;
  }

  public boolean handlePick(Pick pick, NeoWorld neoworld) {
    Pair<RuleData, Integer> pickedRuleData = RuleWorldUtils.getPickedRuleData(pick, pickableRuleDataVis.getPickableVisualisations());
    NeoVisualisation pickedVis = RuleWorldUtils.getPickedNeoVisualisation(pickedRuleData);

    // handle picking manikins
    return handlePickedNeoVisualisation(pickedVis, neoworld.getSystem(ManikinSystem.class));
  }

  private boolean handlePickedNeoVisualisation(NeoVisualisation pickedVis, ManikinSystem manikinSystem) {
    // Without a ManikinSystem in the world, the pick is reported as not a manikin.
    if (manikinSystem == null) {
      return false;
    }

    boolean isManikin = false;
    ManikinVisualisation manikinVis = (ManikinVisualisation) RuleWorldUtils.isVisualisationType(pickedVis, ManikinVisualisation.class);
    // isManikin becomes true even when the manikin has no simulation object, so the caller still
    // sees the pick as a manikin.
    if (pickedVis != null && manikinVis != null) {
      isManikin = true;
      NeoObject manikinObj = manikinVis.neoObject;
      SimulationObject manikinSimObj = manikinObj.getSimulationObject();
      if (manikinSimObj != null) {
        // The simulation object is added to the world only when it is not attached yet.
        if (manikinSimObj.isAttachedToWorld() == false) {
          manikinSystem.getWorld().addSimulationObject(manikinSimObj);
        }
        // If the same manikin is picked again, it is hidden and then added and selected again.
        if (prevManikinSelection != null) {
          manikinSystem.hideManikinFromSystem(prevManikinSelection);
        }
        manikinSystem.addManikinToSystem(manikinObj);
        manikinSystem.selectManikin(manikinObj);
        prevManikinSelection = manikinObj;
      }
    }
    return isManikin;
  }
}
