package no.zenriro.hvrc.create.layouttool.layout.picking.linking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.TransformObjectEditPolicy;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

public class LinkHandler {

	private static final Logger log = Logger
			.getLogger(LinkHandler.class.getName());

	private final TransformObjectEditPolicy policy;
	private final SceneController sceneController;

	/**
	 * Holds objects from startLink until linkTo or resetLink.
	 */
	private final List<TransformObject> objectsToLink = new ArrayList<>();
	private boolean isLinking = false;

	/**
	 * 
	 * @param policy
	 * @param sceneController
	 */
	public LinkHandler(TransformObjectEditPolicy policy, SceneController sceneController) {
		this.policy = policy;
		this.sceneController = sceneController;
		
	}

	/**
	 * start linking the objects, linked later through
	 * <code>linkTo</code>.
	 * 
	 * @param objs
	 *            , objects which get linked
	 */
	public void startLink(List<TransformObject> objs) {
		log.log(Level.FINE, "Start linking for {0}",
				Arrays.toString(objs.toArray()));
		// Any earlier pending link is discarded.
		resetLink();

		objectsToLink.addAll(objs);
		isLinking = true;
	}

	/**
	 * reset the state of child
	 */
	public void resetLink() {
		log.log(Level.FINE, "Reset linking");

		objectsToLink.clear();
		isLinking = false;

	}

	/**
	 * Link the selection to new parent
	 * 
	 * @param target
	 *            , the new parent
	 * @return false if couldn't be set the parent
	 */
	public boolean linkTo(TransformObject target) {
		boolean linked = false;
		log.log(Level.FINE, "Link to {0}", target);

		// If the target is null, is one of the objects being linked, or is rejected by the policy,
		// nothing changes and linking stays active.
		if (isLinking() && !objectsToLink.contains(target) && target != null
				&& policy.isLinkTargetAllowed(target)) {

			final List<TransformObject> linkedObjects = new ArrayList<>();

			// link all objects
			for (TransformObject toLink : objectsToLink) {
				// The descendant check runs first, so link, which adds the LinkComponent, is never
				// called for skipped objects.
				if (!TransformComponent.isDescendant(toLink, target) &&link(toLink, target)) {
					linkedObjects.add(toLink);
					linked = true;
				}
			}

			// Only objects that were actually reparented are reported; if none were, nothing is
			// reported.
			if (linked) {
				sceneController.setChangedObjects(linkedObjects,
						LayoutToolI18N.getString("Link"));
			}

			// Pending state is cleared whether or not anything was linked.
			resetLink();
		}
		return linked;
	}

	/**
	 * 
	 * @param toLink
	 * @param target
	 * @return true if toLink was attached to target
	 */
	boolean link(TransformObject toLink, TransformObject target) {
		boolean linked = false;
		// first link to link transformobject
		if (!toLink.hasComponent(LinkComponent.class)) {
			toLink.addComponent(LinkComponent.class);
		}

		if (toLink.getParentTransformObject() != target) {
			target.addChildObj(toLink);
			linked = true;
		}

		log.log(Level.FINE, "Linking {0} to {1} = {2}", new Object[] { toLink,
				target, linked });

		return linked;
	}

	/**
	 * @return the isLinking
	 */
	public boolean isLinking() {
		return isLinking;
	}


	/**
	 * Unlinks object
	 * @param objs
	 */
	public void unlink(final List<TransformObject> objs) {
		log.log(Level.FINE, "Unlink {0}",Arrays.toString(objs.toArray()));		

		// Only objects that actually had a LinkComponent are reported. Parents are not changed
		// here.
		sceneController.setChangedObjects(
				objs.stream().filter(this::unlink).collect(Collectors.toList()),
				LayoutToolI18N.getString("Unlink"));
	}


	private boolean unlink(TransformObject obj) {
		boolean res = false;
		res = obj.removeComponent(LinkComponent.class);
		log.log(Level.FINE, "Unlink {0} = {1}",new Object[]{obj,res});
		return res;

	}

	
}
