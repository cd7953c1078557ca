/*
 * Operations for rebuilding a room object tree from a scene group and for hiding or showing its
 * objects by path.
 */
package no.zenriro.hvrc.utils.roominfo.ui.tree;

import java.util.Hashtable;

import org.jogamp.java3d.Group;

public interface RoomConfiguratorTreeInterface {

    public void updateTree(Hashtable hiddenObjects, Group sceneGroup, String stringPattern);

    public String[] getObjects();

    public String[] getHiddenObjects();

    public void hide(String path);

    public void show(String path);
}
