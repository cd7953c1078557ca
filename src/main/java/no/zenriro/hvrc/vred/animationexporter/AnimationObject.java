/*
 * Holds one exported scene object: its name, static parent, current pose, model scale, saved model
 * path, room flag and extra XML data; toString leaves out the pose and extra data.
 */
package no.zenriro.hvrc.vred.animationexporter;

import no.zenriro.hvrc.utils.xml.XMLElement;

public class AnimationObject
{
	public String name = "";
	public AnimationObject parent;
	public TRS trs = new TRS();
	public float modelScale = 1f;
	public String path = "";
	public boolean isRoom = false;
	public XMLElement extra=XMLElement.create("extra");

	@Override
	public String toString()
	{
		return "Monkey(" + name + "," + (parent!=null?parent.name:"") + ","+ "," + modelScale + "," + path + "," + isRoom + ")";
	}

}
