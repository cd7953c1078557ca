/*
 * Walks a scene graph recursively, following Link nodes into their SharedGroup, and sets the
 * polygon mode on each Shape3D. Where capabilities allow, it writes existing PolygonAttributes or
 * creates missing attributes and appearances. When updateCullFace is set, line mode switches
 * culling to POLYGON_CULL_MODE. Other modes restore the cull face recorded in cullFaceMap the
 * first time an attribute was seen, or CULL_BACK if none was recorded.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;

public class PolygonModeUpdater
{
	// cull face used in line mode, may be changed by the user of the class
	public static int POLYGON_CULL_MODE = PolygonAttributes.CULL_BACK;

	public static void changePolygonMode(int mode, Group sg)
	{
		changePolygonMode(mode, sg, null);
	}

	public static void changePolygonMode(int mode, Group sg, List skip)
	{
		changePolygonMode(mode, sg, skip, false, null);
	}

	public static void changePolygonMode(int mode, Group sg, List skip, boolean updateCullFace, Map<PolygonAttributes, Integer> cullFaceMap)
	{
		// Any mode other than point, line or fill returns without changing anything.
		if (mode != PolygonAttributes.POLYGON_POINT && mode != PolygonAttributes.POLYGON_LINE && mode != PolygonAttributes.POLYGON_FILL)
			return;

		// just in case
		if (sg == null)
			return;

		for (int i = 0; i < sg.numChildren(); ++i)
		{
			Node child = sg.getChild(i);

			// hack to ignore certain nodes and their children
			if (skip != null && skip.contains(child))
				continue;

			if (child instanceof Group)
			{
				changePolygonMode(mode, (Group) child, skip, updateCullFace, cullFaceMap);
			}
			else if (child instanceof Link)
			{
				// A SharedGroup reached through several Links is visited once per link; a Link
				// without a shared group ends at the null check.
				changePolygonMode(mode, ((Link) child).getSharedGroup(), skip, updateCullFace, cullFaceMap);
			}
			else if (child instanceof Shape3D)
			{
				Appearance app = ((Shape3D) child).getAppearance();
				if (app != null)
				{
					// check to see whether appearance has polygon attributes node, and if so, change polygon mode
					PolygonAttributes pa = app.getPolygonAttributes();
					if (pa != null)
					{
						// Mode and cull face are checked separately, so an attribute may get one
						// change without the other.
						if (pa.getCapability(PolygonAttributes.ALLOW_MODE_WRITE))
							pa.setPolygonMode(mode);
						if (updateCullFace && pa.getCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE))
							updateCullFace(mode, pa, cullFaceMap);
					}
					else if (app.getCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE))
					{
						// New attributes are added only when the appearance permits it; otherwise
						// the shape is left as it is.
						PolygonAttributes paNew = new PolygonAttributes();
						paNew.setPolygonMode(mode);
						paNew.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
						paNew.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
						if (updateCullFace)
							updateCullFace(mode, paNew, cullFaceMap);
						app.setPolygonAttributes(paNew);
					}
				}
				else
				{
					// no appearance, create a new one (if allowed to)
					if (child.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE))
					{
						// The new appearance and attributes are made writable so later calls can
						// switch the mode again.
						app = new Appearance();
						app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
						PolygonAttributes pa = new PolygonAttributes();
						pa.setPolygonMode(mode);
						pa.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
						pa.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
						if (updateCullFace)
							updateCullFace(mode, pa, cullFaceMap);
						app.setPolygonAttributes(pa);
						((Shape3D) child).setAppearance(app);
					}
				}
			}
		}
	}

	/**
	 * The original cull face is recorded only the first time, so switching back restores it.
	 * Example: attributes with CULL_NONE go to line mode, NONE is recorded and POLYGON_CULL_MODE
	 * set; a later switch to fill restores CULL_NONE.
	 */
	static void updateCullFace(int mode, PolygonAttributes pa, Map<PolygonAttributes, Integer> cullFaceMap)
	{
		if (cullFaceMap != null && !cullFaceMap.containsKey(pa))
		{
			cullFaceMap.put(pa, pa.getCullFace());
		}
		pa.setCullFace(mode == PolygonAttributes.POLYGON_LINE ? POLYGON_CULL_MODE : getCullFace(pa, cullFaceMap));
	}

	/**
	 * Falls back to CULL_BACK when there is no map or no record for pa.
	 */
	static int getCullFace(PolygonAttributes pa, Map<PolygonAttributes, Integer> cullFaceMap)
	{
		return cullFaceMap != null && cullFaceMap.containsKey(pa) ? cullFaceMap.get(pa) : PolygonAttributes.CULL_BACK;
	}
}
