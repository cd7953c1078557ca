/*
 * Gives tools one way to read, replace or move an object's world transform, whatever the
 * underlying object is.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.vecmath.Tuple3f;

public interface GenericObject {

    public void setWorldTransform(Mat4 transform);

    public Mat4 getWorldTransform();

    public void setWorldTranslation(Tuple3f translation);

    public boolean supportsLookAt();

    public Object getObject();

}
