package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Node;

/**
 * Owns the handles of one object. getObjectHandle, getLower and getUpper may return null, and
 * callers check for it.
 */
public interface ObjectHandleEditor {

    public ObjectHandle getObjectHandle(Node handle);

    public List<ObjectHandle> getObjectHandles();

    public ObjectHandle getLower();

    public ObjectHandle getUpper();

    // Must make sure that only valid moves are performed (that an editor has enough handles, no negative dimensions, etc)
    public boolean setObjectHandleMoved(ObjectHandle handle, Vec3 offset);

    // Must clear all resources
    public void cleanUp();

    // Rebuild the editor after editFinished()
    public default void rebuildEditor(TransformObject to) {
    }
}
