/*
 * Writes and reads animation objects and their keyframe animations in a binary format built on
 * DataOutputStream and DataInputStream. Objects are written first as a counted list. Parents are
 * stored as indexes into that list, with -1 for none, and the animation section refers to objects
 * and keyframe parents by the same indexes. A reader therefore calls read before readAnimation on
 * the same stream and passes read's result in, so the indexes resolve against the same list.
 */
package no.zenriro.hvrc.vred.animationexporter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ScenarioAnimationBinaryIO
{

	public static void writeMonkeysAndAnimations(List<ScenarioAnimation> scenarioAnims, OutputStream os) throws IOException
	{
		// The object list follows the animation order, so object i in the stream belongs to
		// animation i.
		List<AnimationObject> monkeys = scenarioAnims.stream().map(scenarioAnim->scenarioAnim.animationObject).collect(Collectors.toList());
		writeMonkeys(monkeys, os);
		writeAnimation(monkeys, scenarioAnims, os);
	}
	
	public static void writeMonkeys(List<AnimationObject> animationObjects, OutputStream os) throws IOException
	{
		DataOutputStream outs = new DataOutputStream(os);
		outs.writeInt(animationObjects.size());
		for (AnimationObject ao : animationObjects)
		{
			outs.writeUTF(ao.name);
			// indexOf gives -1 for a null parent or one not in the list, and read treats that as
			// no parent; because AnimationObject keeps identity equality, the match is by
			// reference.
			outs.writeInt(animationObjects.indexOf(ao.parent));
			writeTRS(outs, ao.trs);
			outs.writeFloat(ao.modelScale);
			outs.writeUTF(ao.path);
			outs.writeBoolean(ao.isRoom);
		}
	}
	
	public static List<AnimationObject> read(InputStream is) throws IOException {
		DataInputStream stream = new DataInputStream(is);
		List<AnimationObject> objects = new ArrayList<>();
		int size = stream.readInt();
		// Parent indexes are kept aside and resolved in a second pass, because a parent may come
		// after its child in the stream.
		int[] parentIdxs = new int[size];
		for (int i=0 ; i<size ; ++i)
		{
			AnimationObject ao = new AnimationObject();
			ao.name = stream.readUTF();
			parentIdxs[i] = stream.readInt();
			readTRS(stream, ao.trs);
			ao.modelScale = stream.readFloat();
			ao.path = stream.readUTF();
			ao.isRoom = stream.readBoolean();
			objects.add(ao);
		}
		for (int i=0 ; i<size ; ++i)
			if (parentIdxs[i]>=0)
				objects.get(i).parent=objects.get(parentIdxs[i]);
		return objects;
	}

	public static void writeAnimation(List<AnimationObject> animationObjects, List<ScenarioAnimation> anims,OutputStream os) throws IOException
	{
		DataOutputStream outs = new DataOutputStream(os);

		outs.writeInt(anims.size());
		for (ScenarioAnimation anim : anims)
		{
			outs.writeInt(animationObjects.indexOf(anim.animationObject));
			outs.writeInt(anim.keyframes.size());
			for (Keyframe keyframe : anim.keyframes)
			{
				outs.writeLong(keyframe.time);
				// A null keyframe parent is written as -1, and readAnimation leaves the parent
				// null for any negative index.
				outs.writeInt(animationObjects.indexOf(keyframe.parent));
				writeTRS(outs, keyframe.trs);
			}
		}
	}
	
	public static List<ScenarioAnimation> readAnimation(List<AnimationObject> animationObjects, InputStream is) throws IOException
	{
		// Wrapping the stream again works because DataInputStream adds no buffering, so read has
		// left the stream just after the object section.
		DataInputStream ins = new DataInputStream(is);

		List<ScenarioAnimation> anims = new ArrayList<>();
		int size = ins.readInt();
		for (int i=0 ; i<size ; ++i)
		{
			ScenarioAnimation anim = new ScenarioAnimation();
			// The object index is used as is, so it must be a valid index into the list returned
			// by read.
			anim.animationObject = animationObjects.get(ins.readInt());
			int ksize = ins.readInt();
			for (int k=0 ; k<ksize ; ++k)
			{
				Keyframe keyframe = new Keyframe();
				keyframe.time = ins.readLong();
				int parentInd=ins.readInt();
				if (parentInd>=0)
				{
					keyframe.parent = animationObjects.get(parentInd);
				}
				readTRS(ins, keyframe.trs);
				anim.keyframes.add(keyframe);
			}
			anims.add(anim);
		}
		return anims;
	}

	/** Writes a pose in XmlWriter's order: translation, rotation x, y, z, w, then scale. */
	private static void writeTRS(DataOutputStream outs, TRS trs) throws IOException
	{
		// Ten floats per pose, so each pose takes 40 bytes in the stream.
		for (float f : new float[] { trs.translation.x, trs.translation.y, trs.translation.z, trs.rotation.x,
				trs.rotation.y, trs.rotation.z, trs.rotation.w, trs.scale.x, trs.scale.y, trs.scale.z })
			outs.writeFloat(f);
	}

	/** Reads a pose written by writeTRS into trs. */
	private static void readTRS(DataInputStream ins, TRS trs) throws IOException
	{
		// Fills the existing vectors of trs in place, so its translation, rotation and scale must
		// already be allocated.
		trs.translation.set(ins.readFloat(), ins.readFloat(), ins.readFloat());
		trs.rotation.set(ins.readFloat(), ins.readFloat(), ins.readFloat(), ins.readFloat());
		trs.scale.set(ins.readFloat(), ins.readFloat(), ins.readFloat());
	}
}
