package no.zenriro.hvrc.utils.j3d;

import org.jogamp.java3d.loaders.Scene;

/**
 * A Java 3D <code>ScenePostProcessor</code> is used to fix up and
 * adjust Scene objects after they have been read in from a file.
 */
public interface ScenePostProcessor {

    /**
     * Applies operations to a scene and returns the modified scene to
     * the calling code.  If the same object is returned, the changes
     * will be applied directly the source object "in-place"
     * otherwise, a new object is returned.
     *
     * @param scene The loaded scene
     * @return A new or "in-place" post-processed scene object.
     */
    public Scene process(Scene scene);

}
