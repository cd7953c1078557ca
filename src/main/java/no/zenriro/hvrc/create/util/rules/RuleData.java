/*
 * Contract for one piece of rule data. It ties a pair of NeoObjects to from, to, result and
 * additional visualisations, and carries status, visibility, bounding boxes and copies. Typed
 * RDComponent add-ons are looked up or created by class token. Data can be loaded through a Rule,
 * whose loadRuleData takes a RuleData and does nothing unless overridden.
 */
package no.zenriro.hvrc.create.util.rules;

import java.util.List;

import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.util.Pair;

public interface RuleData 
{
	/**
	 * Callback that implementations can register and trigger through addOnVisibleOrActiveAction
	 * and doOnVisibleOrActiveAction.
	 */
	public static interface OnVisibleOrActiveAction
	{
		public void doAction();
	}
	
	public static final float SPHERE_VISUALISATION_RADIUS = 0.125f;

	public void setPair(Pair<NeoObject,NeoObject> pair);
	
	public Pair<NeoObject,NeoObject> getPair();

	public void setFromVisualisation(NeoVisualisation fromVisualisation);

	public NeoVisualisation getFromVisualisation();

	public void setToVisualisation(NeoVisualisation toVisualisation);

	public NeoVisualisation getToVisualisation();
	
	public void setResultVisualisation(NeoVisualisation resultVisualisation);
	
	public NeoVisualisation getResultVisualisation();

	public void addAdditionalVisualisation(NeoVisualisation addvis);
	
	public void setAdditionalVisualisations(NeoVisualisation... addvis);

	public List<NeoVisualisation> getAdditionalVisualisations();
	
	<T extends RDComponent> T getRDComponent(Class<T> type);
	
	<T extends RDComponent> List<T> getRDComponents(Class<T> type);
	
	<T extends RDComponent> T addRDComponent(Class<T> type);
	
	public void setStatus(Rule.Status status);
	
	public void addTo(VisualisationList list);
	
	public NeoVisualisation getVisualisationByIndex(int visIndex);
	
	public int getIndexByVisualisation(NeoVisualisation nv);
	
	public NeoObject getNeoObjectByIndex(int objIndex);
	
	public void setVisible(boolean visible);
	
	public void addOnVisibleOrActiveAction(OnVisibleOrActiveAction action);
	
	public void doOnVisibleOrActiveAction();
	
	public void setPairAnnotationsVisible(boolean visible);
	
	public boolean isVisualisable();
	
	public void destroy();
	
	public BBox getBBox();

	/**
	 * Separate from getNeoObjectsBBox, so callers can choose bounds of the visualisations or of
	 * the objects themselves.
	 */
	public BBox getViusalisationBBox();

	public BBox getNeoObjectsBBox();
	
	public List<NeoVisualisation> getNeoVisualisations();

	/**
	 * Registers the Rule that supplies this data; isDataLoaded reports whether loading has
	 * happened.
	 */
	public void setDataLoader(Rule dataLoaderRule);
	
	public RuleData createCopy();
	
	/**
	 * The flag chooses whether the copy is made with or without visualisation.
	 */
	public RuleData createCopy(boolean visualise);
	
	public boolean isDataLoaded();
	
	
}
