/*
 * Contract for turning a CSG tree into a Java3D branch group. Callers pass a tree and quality to
 * set, then call update repeatedly until it reports that the scene graph changed.
 */
package no.zenriro.hvrc.vreng.csg.j3d;

import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.vreng.radiation.RadiationI18N;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;

public interface CsgVisualisation
{
	enum Quality
	{
		LOW, MEDIUM, HIGH;
		
		/**
		 * LOW, MEDIUM and HIGH give depth 4, 5 and 6, so getDivisions returns 2^(depth+1): 32, 64
		 * or 128.
		 */
		public int getDepth()
		{
			switch (this)
			{
			case LOW:
				return 4;
			case MEDIUM:
				return 5;
			case HIGH:
				return 6;
			default:
				return 5;
			}
		}
		
		public int getDivisions()
		{
			return (int) Math.pow(2, getDepth()+1);
		}
		
		public String toString() {
			// The display name is looked up in the radiation module's translation table, keyed by
			// the constant name.
			return RadiationI18N.get(name());
		}
	}
	
	public BranchGroup getBG();

	public void set(CsgNode csgNode, Quality quality);
	
	/**
	 * Call to update the visualisation
	 * 
	 * @return True if the scene graph has been updated
	 */
	public boolean update();

	public void setAppearance(Appearance appearance);

}
