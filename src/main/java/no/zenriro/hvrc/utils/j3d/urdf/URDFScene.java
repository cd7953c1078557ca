package no.zenriro.hvrc.utils.j3d.urdf;

import java.util.Hashtable;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.loaders.SceneBase;

/**
 * A loaded robot: the scene group, and the link and joint TransformGroups as named objects.
 */
public class URDFScene extends SceneBase {

	public URDFScene(BranchGroup robotRoot, Hashtable<String, Node> nodeMap) {
		setSceneGroup(robotRoot);
		nodeMap.forEach(this::addNamedObject);
	}
}
