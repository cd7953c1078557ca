/*
 * Holds the per-pair state of a rule check: the two objects being compared, up to three indexed
 * visualisations (from, to, result) plus extra ones, cached bounding boxes, typed RDComponent data
 * objects and callbacks run when shown. When a Rule is registered through setDataLoader,
 * visualisations are created lazily: setVisible(true) asks the rule to build them through
 * loadRuleData, and setVisible(false) destroys them again, so loader-backed data holds
 * visualisations only while shown. A status set before loading is remembered and reapplied once
 * the result visualisation exists. The combined and visualisation bounding boxes are cached only
 * while data is loaded, since the visualisations feeding them come and go with visibility.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.RDComponent;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.VisualAnnotation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.VisualisationUtils;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;

public class NeoRuleData implements RuleData {
	
	// The two objects related to the rule
	Pair<NeoObject, NeoObject> pair;
	
	// The visual representations related to the rule
	NeoVisualisation fromVisualisation;
	NeoVisualisation toVisualisation;
	NeoVisualisation resultVisualisation;
	
	BBox bbox;
	BBox visualisationBBox;
	BBox neoObjectBBox;
	
	/**
	 * Typed data attached to this rule data, looked up by class, where an instance of a subclass
	 * also matches a request for its superclass.
	 */
	List<RDComponent> rdComponents = new ArrayList<>();
	
	List<NeoVisualisation> additionalVisualisations = new ArrayList<>();
	
	Rule.Status status;
	
	private Rule rule;
	/**
	 * useDataLoader is set by setDataLoader and makes visibility drive loading; isDataLoaded
	 * records whether the loader has run since the data was last hidden.
	 */
	private boolean useDataLoader = false;
	private boolean isDataLoaded = false;
	
	private List<OnVisibleOrActiveAction> onVisibleOrActiveActions = new ArrayList<>();
	
	@Override
	public void setPair(Pair<NeoObject, NeoObject> pair) {
		this.pair = pair;
	}

	@Override
	public Pair<NeoObject, NeoObject> getPair() {
		return pair;
	}

	@Override
	public void setFromVisualisation(NeoVisualisation fromVisualisation) {
		this.fromVisualisation = fromVisualisation;
	}

	@Override
	public NeoVisualisation getFromVisualisation() {
		return fromVisualisation;
	}

	@Override
	public void setToVisualisation(NeoVisualisation toVisualisation) {
		this.toVisualisation = toVisualisation;
	}

	@Override
	public NeoVisualisation getToVisualisation() {
		return toVisualisation;
	}

	@Override
	public void setResultVisualisation(NeoVisualisation resultVisualisation) {
		this.resultVisualisation = resultVisualisation;
	}

	@Override
	public NeoVisualisation getResultVisualisation() {
		return resultVisualisation;
	}

	@Override
	public void addAdditionalVisualisation(NeoVisualisation visualisation) {
		additionalVisualisations.add(visualisation);
	}
	
	@Override
	public void setAdditionalVisualisations(NeoVisualisation ...visualisations) {
		// Replaces rather than appends; passing no arguments just empties the list.
		additionalVisualisations.clear();
		for(NeoVisualisation visualisation : visualisations)
			addAdditionalVisualisation(visualisation);
	}
	
	@Override
	public List<NeoVisualisation> getAdditionalVisualisations() {
		// Returns a new list, so adding to or removing from it leaves the internal list unchanged;
		// the visualisations in it are the same objects.
		List<NeoVisualisation> list = new ArrayList<>();
		list.addAll(additionalVisualisations);
		return list;
	}
	
	/**
	 * Returns the first component whose class is cls or a subclass of it; if none exists a new one
	 * is created and stored, so repeated calls yield the same instance.
	 */
	@Override
	public <T extends RDComponent> T getRDComponent(Class<T> cls) {
		// find and return RDComponent
		for(RDComponent comp : rdComponents) {
			if(cls.isAssignableFrom(comp.getClass()))
				return cls.cast(comp);
		}
		
		return addRDComponent(cls);
	}
	
	@Override
	public <T extends RDComponent> List<T> getRDComponents(Class<T> cls) {
		ArrayList<T> comps = new ArrayList<>();
		
		// Get all components of the same type
		for(RDComponent comp : rdComponents) {
			if(cls.isAssignableFrom(comp.getClass()))
				comps.add(cls.cast(comp));
		}
		
		// Ensure that at least one is returned
		if(comps.size() == 0)
			comps.add(addRDComponent(cls));
		
		return comps;
	}
	
	@Override
	public <T extends RDComponent> T addRDComponent(Class<T> cls) {
		
		// Instantiates cls through its no-argument constructor and appends it; if construction
		// throws, the trace is printed, nothing is stored and null is returned, since casting null
		// succeeds.
		RDComponent newcomp = null;
		try {
			newcomp = cls.getDeclaredConstructor().newInstance();
			rdComponents.add(newcomp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cls.cast(newcomp);
	}
	
	/**
	 * The status goes to the result visualisation when one exists. It is also kept in the
	 * field so loadData can apply it once the loader has created that visualisation.
	 */
	@Override
	public void setStatus(Rule.Status status) {
		if(resultVisualisation != null)
			resultVisualisation.setStatus(status);
		this.status = status;
	}
	
	@Override
	public void addTo(VisualisationList list) {
		// Only the three indexed visualisations that exist are added; additional visualisations
		// are not.
		if(fromVisualisation != null)
			list.add(fromVisualisation);
		
		if(toVisualisation != null)
			list.add(toVisualisation);
		
		if(resultVisualisation != null)
			list.add(resultVisualisation);
	}
	
	@Override
	public NeoVisualisation getVisualisationByIndex(int index) {
		// Index mapping shared with getIndexByVisualisation: 0 is from, 1 is to, 2 is result, and
		// any other index gives null.
		switch(index) {
		case 0:
			return fromVisualisation;
		case 1:
			return toVisualisation;
		case 2:
			return resultVisualisation;
		}
		
		return null;
	}
	
	@Override
	public int getIndexByVisualisation(NeoVisualisation visualisation) {
		// Compares by reference, not equals; returns -1 when the visualisation sits in none of the
		// three slots.
		if(visualisation == fromVisualisation)
			return 0;
		else if(visualisation == toVisualisation)
			return 1;
		else if(visualisation == resultVisualisation)
			return 2;
		else
			return -1;
	}
	
	@Override
	public NeoObject getNeoObjectByIndex(int index) {
		// 0 gives the pair's first object and 1 its second; any other index gives null.
		switch(index) {
		case 0:
			return pair.getFirst();
		case 1:
			return pair.getSecond();
		}
		
		return null;
	}

	@Override
	public void setVisible(boolean visible) {
		// Loading must come before applyVisible so the visualisations the loader creates are made
		// visible as well.
		if(!isDataLoaded && useDataLoader && visible)
			loadData();
		
		applyVisible(visible);
		
		// Cleanup data
		if(!visible && useDataLoader && isDataLoaded) {
			destroyVisualisations();
			isDataLoaded = false;
		}
	}
	
	private void loadData() {
		// The rule creates the visualisations for this data; setStatus then pushes the remembered
		// status onto the new result visualisation.
		rule.loadRuleData(this);
		isDataLoaded = true;
		
		// Apply status after loading data
		setStatus(status);
	}
	
	private void applyVisible(boolean visible) {
		if(fromVisualisation != null)
			fromVisualisation.setVisible(visible);
		
		if(toVisualisation != null)
			toVisualisation.setVisible(visible);
		
		if(resultVisualisation != null)
			resultVisualisation.setVisible(visible);
		
		for(NeoVisualisation visualisation : additionalVisualisations) {
			visualisation.setVisible(visible);
		}
		
		setPairAnnotationsVisible(visible);
		
		// Callbacks fire on every show, including repeated ones, and never on hide.
		if(visible)
			doOnVisibleOrActiveAction();
	}
	
	@Override
	public void addOnVisibleOrActiveAction(OnVisibleOrActiveAction action) {
		this.onVisibleOrActiveActions.add(action);
	}

	@Override
	public void doOnVisibleOrActiveAction() {
		for(OnVisibleOrActiveAction action : onVisibleOrActiveActions)
			action.doAction();
	}
	
	@Override
	public void setPairAnnotationsVisible(boolean visible) {
		// Annotations on pair objects that support them are shown only when annotation is enabled
		// in VisualisationUtils and this data is visible; hiding always turns them off.
		if(pair != null) {
			if(pair.getFirst() != null && pair.getFirst() instanceof VisualAnnotation)
				((VisualAnnotation)pair.getFirst()).setAnnotationsVisible(VisualisationUtils.isAnnotateVisualisations() && visible);
			
			if(pair.getSecond() != null && pair.getSecond() instanceof VisualAnnotation)
				((VisualAnnotation)pair.getSecond()).setAnnotationsVisible(VisualisationUtils.isAnnotateVisualisations() && visible);
		}
	}

	@Override
	public boolean isVisualisable() {
		// True if any indexed visualisation exists or the pair has a first object; additional
		// visualisations and a lone second object do not count.
		if(fromVisualisation != null)
			return true;
		
		if(toVisualisation != null)
			return true;
		
		if(resultVisualisation != null)
			return true;
		
		if(pair != null && pair.getFirst() != null)
			return true;
		
		return false;
	}

	@Override
	public void destroy() {
		// Free visualisations
		destroyVisualisations();
		
		// Free pair
		if(pair != null) {
			// Annotations are hidden while the pair is still reachable, before the reference is
			// dropped.
			setPairAnnotationsVisible(false);
			pair = null;
		}

		// Free bounding boxes
		destroyBBoxes();
		
		onVisibleOrActiveActions.clear();
		
		rdComponents.clear();
	}
	
	private void destroyBBoxes() {
		if(bbox != null)
			bbox = null;
		
		if(visualisationBBox != null)
			visualisationBBox = null;
		
		if(neoObjectBBox != null)
			neoObjectBBox = null;
	}
	
	/**
	 * Each existing indexed visualisation is destroyed; additional visualisations are only removed
	 * from the list, not destroyed here.
	 */
	private void destroyVisualisations() {
		// Free visualisations
				if(fromVisualisation != null)
					fromVisualisation.destroy();
				
				if(toVisualisation != null)
					toVisualisation.destroy();
				
				if(resultVisualisation != null)
					resultVisualisation.destroy();
				resultVisualisation = null;
				
				// Free additional visualisations
				additionalVisualisations.clear();
	}
	
	@Override
	public BBox getBBox() {
		// Before loading the visualisations may be missing or about to change, so the box is
		// recomputed on every call instead of cached.
		if(!isDataLoaded)
			return RuleWorldUtils.combineBBox(getNeoObjectsBBox(), getViusalisationBBox());
		
		// Once loaded, the first computed box is reused until destroy clears it.
		if(bbox != null)
			return bbox;
		
		bbox = RuleWorldUtils.combineBBox(getNeoObjectsBBox(), getViusalisationBBox());
		return bbox;
	}
	
	@Override
	public BBox getViusalisationBBox() {
		// Combining starts from null so the box is built only from the visualisations that exist,
		// the same three-step fold used below.
		if(!isDataLoaded)
			return RuleWorldUtils.combineBBox(
					RuleWorldUtils.combineBBox(
							RuleWorldUtils.combineBBox(null, fromVisualisation), 
							toVisualisation), 
					resultVisualisation);
		
		if(visualisationBBox != null)
			return visualisationBBox;
		
		visualisationBBox = RuleWorldUtils.combineBBox(visualisationBBox, fromVisualisation);
		visualisationBBox = RuleWorldUtils.combineBBox(visualisationBBox, toVisualisation);
		visualisationBBox = RuleWorldUtils.combineBBox(visualisationBBox, resultVisualisation);
		
		return visualisationBBox;
	}
	
	@Override
	public BBox getNeoObjectsBBox() {
		// The object box is cached whether or not data is loaded, since the pair does not change
		// with visibility.
		if(neoObjectBBox != null)
			return neoObjectBBox;
		
		neoObjectBBox = RuleWorldUtils.combineBBox(pair);
		return neoObjectBBox;
	}

	@Override
	public List<NeoVisualisation> getNeoVisualisations() {
		// Always three entries in index order, any of which may be null.
		List<NeoVisualisation> array = new ArrayList<>();
		array.add(fromVisualisation);
		array.add(toVisualisation);
		array.add(resultVisualisation);
		return array;
	}

	@Override
	public void setDataLoader(Rule rule) {
		// Set even when rule is null, so visibility still drives loading through the fallback
		// rule.
		useDataLoader = true;
		
		// Fall back to a loader that loads nothing
		if(rule == null)
			this.rule = new Rule() {
				@Override
				public Rule.Status evaluate(NeoWorld world) {
					return Rule.Status.UNKNOWN;
				}
			};
		else
			this.rule = rule;
	}

	@Override
	public NeoRuleData createCopy() {
		return createCopy(false);
	}

	@Override
	public NeoRuleData createCopy(boolean useNewEmptyRDComps) {
		// Shallow copy: the pair, visualisations, boxes and loader are shared with this instance,
		// not duplicated.
		NeoRuleData data = new NeoRuleData();
		
		data.pair = this.pair;
		
		data.fromVisualisation = this.fromVisualisation;
		data.toVisualisation = this.toVisualisation;
		data.resultVisualisation = this.resultVisualisation;
		
		data.bbox = this.bbox;
		data.additionalVisualisations.addAll(this.additionalVisualisations);
		
		data.visualisationBBox = this.visualisationBBox;
		data.neoObjectBBox = this.neoObjectBBox;
		
		// With useNewEmptyRDComps each component class is instantiated afresh; otherwise both
		// instances hold the same component objects.
		if(useNewEmptyRDComps) {
			// Copy RDComps, but do not copy their data
			for(RDComponent comp : this.rdComponents) {
				data.addRDComponent(comp.getClass());
			}	
		} else {
			data.rdComponents.addAll(this.rdComponents);
		}
		
		// isDataLoaded, status and the show callbacks are not copied, so the copy starts unloaded
		// with no status.
		data.rule = this.rule;
		data.useDataLoader = this.useDataLoader;
		return data;
	}

	@Override
	public boolean isDataLoaded() {
		return isDataLoaded;
	}

	/**
	 * Gets the translation from the visualisation
	 * 
	 * @param visualisation
	 * @return
	 */
	public static Vec3 getTranslation(NeoVisualisation visualisation) {
		return visualisation.getTransform().getTranslation();
	}
	
	/**
	 * Creates a default SphereVisualisation
	 */
	public static NeoVisualisation createSphereVisualisation(NeoWorld worldUtil, Vec3 trans) {
		// Built at the origin and then moved, so trans alone sets its location; 0.125 is the
		// default radius.
		NeoVisualisation vis = new SphereVisualisation(new Vec3(), 0.125f, worldUtil.getVisualisationBg());
		vis.setLocation(trans);
		return vis;
	}
	
	/**
	 * Creates a default SphereVisualisation
	 */
	public static NeoVisualisation createSphereVisualisation(NeoWorld worldUtil, Vec3 trans, float radius) {
		NeoVisualisation vis = new SphereVisualisation(new Vec3(), radius, worldUtil.getVisualisationBg());
		vis.setLocation(trans);
		return vis;
	}
	
	/**
	 * Only the pair is set: no visualisations, components or loader.
	 */
	public static NeoRuleData createMinimalRuleData(Pair<NeoObject, NeoObject> pair) {
		NeoRuleData rd = new NeoRuleData();
		rd.pair = pair;
		return rd;
	}
	
	public static void setStatusAll(List<RuleData> ruleDatas, Rule.Status status) {
		for(RuleData rd : ruleDatas)
			rd.setStatus(status);
	}
	
	public static void destroyAll(List<RuleData> ruleDatas) {
		for(RuleData rd : ruleDatas)
			rd.destroy();
	}
	
}
