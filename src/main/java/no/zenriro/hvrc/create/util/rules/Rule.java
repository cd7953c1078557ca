package no.zenriro.hvrc.create.util.rules;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeafGrouping;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.vecmath.Color3f;

/**
 * Base class for rules. Subclasses implement evaluate() and record each outcome through
 * addRuleResultComponent().
 */
public abstract class Rule extends DefaultPropertyOwner   
{
	/**
	 * Colour for UNKNOWN. It is slightly bluish on macOS and neutral grey elsewhere.
	 */
	private static final Color3f defaultColor = (HostPlatform.isMacOSX()) ? new Color3f(0.85f,0.875f, 0.9f) : new Color3f(0.85f,0.85f,0.85f);

	public static enum Status
	{
		GREEN,RED,UNKNOWN;

		public Color3f getStatusColor()
		{
			switch (this) 
			{
				case RED:	return SolidTransparent.RED;
				case GREEN:	return SolidTransparent.GREEN;
			}
			// UNKNOWN, and any status not listed above, uses defaultColor.
			return defaultColor;
		}
	}

	public boolean IS_EXTENSIBLE = true;
	/**
	 * Initialised before the properties below, because field initialisers run in declaration
	 * order.
	 */
	protected RuleResultNode ruleResultNode = new RuleResultNode(this);

	public final Property<String>   name	   = addObjectProperty("Name", "Rule");
	public final Property<Status>   status	   = addObjectProperty("Status", Status.UNKNOWN);
	public final Property<Boolean>  visualise   = addObjectProperty("Visualise", Boolean.TRUE);
	public final Property<Boolean>  active	  = addObjectProperty("IsActive", Boolean.TRUE);
	public final Property<Boolean>  readOnly	= addObjectProperty("ReadOnly", Boolean.FALSE);

	{
		// Runs after the property fields above. Status and ReadOnly cannot be edited through the
		// property editor.
		status.setReadOnly(true);
		readOnly.setReadOnly(true);
	}

	public abstract Status evaluate(NeoWorld neoWorld);

	public boolean handlePick(Pick pick,MouseEvent me, NeoWorld neoWorld)
	{
		return false;
	}

	/*
	 * Discards all data associated with this rule.
	 */
	public void destroy()
	{
		ruleResultNode = null;
		// Swaps in an empty node rather than leaving null, so getResult() stays usable after
		// destroy().
		ruleResultNode = new RuleResultNode(this);
	}

	@Override
	public String toString()
	{
	   return this.name.get();
	}

	/**
	 * Creates a RuleResultLeaf and adds it to this rule's result node. Returns the leaf to allow for further customisation.
	 *
	 * @param ruleStatus
	 * @param ruleData
	 * @param comment
	 * @return the new leaf
	 */
	protected RuleResultLeaf addRuleResultComponent(boolean ruleStatus, RuleData ruleData, String comment)
	{
		// true maps to GREEN and false to RED. A leaf made here is never UNKNOWN.
		RuleResultLeaf rrc = new RuleResultLeaf(ruleStatus ? Status.GREEN : Status.RED, ruleData,comment);
		ruleResultNode.addRuleResult(rrc);
		return rrc;
	}

	/**
	 * Returns the result of evaluating this rule.
	 *
	 * @return the result node
	 */
	public RuleResultNode getResult()
	{
		// The placeholder is returned in a separate node, so the rule's own node stays empty
		// until real results are added.
		if (ruleResultNode.isEmpty() && status.get() == Status.UNKNOWN)
		{
			// placeholder result when the rule has not been evaluated
			RuleResultLeafGrouping ruleResultGroup = new RuleResultLeafGrouping(RulesI18N.get("Required_tags_missing"));
			RuleResultNode placeholderNode = new RuleResultNode(this);
			placeholderNode.addRuleResult(ruleResultGroup);
			return placeholderNode;
		}
		else if (ruleResultNode.isDirty())
		{
			// Regrouping only happens when the node reports changes since the last grouping.
			ruleResultNode.regroup();
		}
		return ruleResultNode;
	}

	/**
	 * Loads the given rule data; does nothing by default.
	 *
	 * @param data
	 */
	public void loadRuleData(RuleData data)
	{

	}
}
