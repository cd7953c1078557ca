/*
 * Walks a group's subtree, following Link nodes into their shared groups, and gives shapes that
 * share an Appearance their own clone of it. The recursive scan fills a table of shapes to change.
 * Without forcing, the first shape met with a given appearance keeps it and each later shape with
 * that appearance is listed. With forcing, every shape that has an appearance is listed. Each
 * listed shape then gets a clone when the scene graph allows the write; otherwise the reason is
 * printed.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RestrictedAccessException;
import org.jogamp.java3d.Shape3D;

/**
 * Functions to update Java3D appearances
 *
 */
public class AppearanceUpdater {

	/**
	 * Replaces any shared appearances by cloned non-shared appearances
	 */
	public static void replaceSharedAppearances(Group root) {
		// Defaults to no forcing, so one shape per appearance keeps the original object.
		replaceSharedAppearances(root, false);
	}

	/**
	 * Replaces any shared appearances by cloned non-shared appearances
	 */
	public static void replaceSharedAppearances(Group root, boolean forceReplacement) {
		Hashtable<Shape3D, Appearance> replaceAppearance = new Hashtable<>();
		List<Appearance> found = new ArrayList<>();
		getAllAppearances(root, replaceAppearance, found, forceReplacement);

		for (Enumeration<Shape3D> e = replaceAppearance.keys(); e.hasMoreElements();) {
			Shape3D shape = e.nextElement();
			Appearance appearance = replaceAppearance.get(shape);
			// Replacement goes ahead only for an appearance that is neither live nor compiled, or
			// one that is not compiled on a shape allowing appearance writes; a compiled
			// appearance is never replaced.
			if ((!appearance.isLive() && !appearance.isCompiled())
					|| (!appearance.isCompiled() && shape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE))) {
				// replace appearance
				try {
					shape.setAppearance((Appearance) appearance.cloneNodeComponent(false));
				} catch (RestrictedAccessException e1) {
					System.err.println("AppearanceUpdater: replaceSharedAppearances()Failed to replace appearance");
					e1.printStackTrace();
				}

			} else {
				System.err.println("AppearanceUpdater: replaceSharedAppearances() Failed to replace appearance");
				System.err.println("Appearance is compiled or shape is missing ALLOW_APPEARANCE_WRITE capability");
				System.err.println("isLive is " + appearance.isLive());
				System.err.println("isCompiled is " + appearance.isCompiled());
				System.err.println("ALLOW_APPEARANCE_WRITE capability set to " + shape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE));
			}
		}
		replaceAppearance.clear();
		replaceAppearance = null;
		found.clear();
		found = null;
	}

	/**
	 * finds all appearances that need to be a copy (non shared)
	 */
	private static void getAllAppearances(Group tg, Hashtable<Shape3D, Appearance> replaceAppearance, List<Appearance> found, boolean forceReplacement) {
		// A Link whose shared group is null arrives here as null and is skipped.
		if (tg == null) {
			return;
		}

		for (int i = 0; i < tg.numChildren(); i++) {
			Node child = tg.getChild(i);
			if (child instanceof Group) {
				getAllAppearances((Group) child, replaceAppearance, found, forceReplacement);
			} else if (child instanceof Link) {
				Link lnk = (Link) child;
				getAllAppearances((Group) lnk.getSharedGroup(), replaceAppearance, found, forceReplacement);
			} else {
				if (child instanceof Shape3D && ((Shape3D) child).getAppearance() != null) {
					// found is checked with List.contains, a linear equals scan per shape. Example
					// without forcing: shapes S1, S2 and S3 sharing appearance A leave S1 with A
					// and list S2 and S3 for cloning.
					if (!found.contains(((Shape3D) child).getAppearance()) && !forceReplacement) {
						found.add(((Shape3D) child).getAppearance());
					} else {
						replaceAppearance.put((Shape3D) child, ((Shape3D) child).getAppearance());
					}
				}
			}
		}
	}
}
