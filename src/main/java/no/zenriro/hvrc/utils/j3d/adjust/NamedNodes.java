/*
 * Pairs a scene's root BranchGroup with its named objects held in a bidirectional map, so a name
 * can be found from its object as well as an object from its name.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Map;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.Scene;

public class NamedNodes {

    public NamedNodes() {
    }

    public NamedNodes(Scene scene) {
        this(scene.getSceneGroup(), scene.getNamedObjects());
    }

    public NamedNodes(BranchGroup bg, Map<String, Object> namedObjects) {
        this.rootBG = bg;
        // HashBiMap.create copies the map and throws IllegalArgumentException if two names refer
        // to the same object.
        this.namedObjects = HashBiMap.create(namedObjects);
    }

    public BranchGroup rootBG;
    public BiMap<String, Object> namedObjects = HashBiMap.create();

}
