/*
 * Lets drag editors hand over per-object offset compensations and a list of objects to ignore, so
 * one editor can continue from another's state.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.util.HashMap;
import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.utils.j3d.Vec3;

public interface EditorDataExchange {

    HashMap<TransformObject, Vec3> getCompensationMap();
    
    void setCompensationMap(HashMap<TransformObject, Vec3> compensationMap);

    List<TransformObject> getIgnoreList();
    
    void setIgnoreList(List<TransformObject> ignoreList);
}
