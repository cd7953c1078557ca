package no.zenriro.hvrc.create.util.viewer.calc;


import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.ConvexVolume;

/**
 * Utilities for creating convex volumes matching boxes.
 */
public class RectangularVolume 
{
	
	public enum CenterPosition 
	{
		CENTER,
		BACK,
		FRONT
	}
	
	/**
	 * A null position throws NullPointerException in the switch. Every current enum value sets
	 * result.
	 */
	public static ConvexVolume create(Vec3 size, CenterPosition position)
	{
		ConvexVolume result = null;
		switch (position)
		{
			case CENTER:
				result = RectangularVolume.create(size);
				break;
			case BACK:
				result = RectangularVolume.createWithCenterBack(size);
				break;
			case FRONT:
				result = RectangularVolume.createWithCenterFront(size);
				break;
		}
		return result;
	}

	/**
	 * Creates a convex volume matching a rectangular box with its bottom center at (0,0,0).
	 * @param size the size of the box
	 * @return the created convex volume
	 */
	public static ConvexVolume create(Vec3 size) 
	{
		// Every plane normal points away from the box. For size (2, 3, 4) the box spans x -1..1, y
		// 0..3 and z -2..2.
		ConvexVolume volume = new ConvexVolume();
		//Floor plane
		volume.planes.add(new Plane(new Vec3(0, 0, 0), new Vec3(0, -1, 0)));
		//Top plane
		volume.planes.add(new Plane(new Vec3(0, size.y, 0), new Vec3(0, 1, 0)));
		//Left plane
		volume.planes.add(new Plane(new Vec3(-size.x / 2.0f, 0, 0), new Vec3(-1, 0, 0)));
		//Right plane
		volume.planes.add(new Plane(new Vec3(size.x / 2.0f, 0, 0), new Vec3(1, 0, 0)));
		//Front plane
		volume.planes.add(new Plane(new Vec3(0, 0, -size.z / 2.0f), new Vec3(0, 0, -1)));
		//Back plane
		volume.planes.add(new Plane(new Vec3(0, 0, size.z / 2.0f), new Vec3(0, 0, 1)));
		return volume;
	}
	
	/**
	 * Creates a convex volume matching a rectangular box with its center at the negative z axis edge of the box.
	 * @param size the size of the box
	 * @return the created convex volume
	 */
	public static ConvexVolume createWithCenterBack(Vec3 size) 
	{
		// Same as create(size) except along z: for size.z = 4 the box spans z 0..4, so the origin
		// lies on the -z face.
		ConvexVolume volume = new ConvexVolume();
		//Floor plane
		volume.planes.add(new Plane(new Vec3(0, 0, 0), new Vec3(0, -1, 0)));
		//Top plane
		volume.planes.add(new Plane(new Vec3(0, size.y, 0), new Vec3(0, 1, 0)));
		//Left plane
		volume.planes.add(new Plane(new Vec3(-size.x / 2.0f, 0, 0), new Vec3(-1, 0, 0)));
		//Right plane
		volume.planes.add(new Plane(new Vec3(size.x / 2.0f, 0, 0), new Vec3(1, 0, 0)));
		//Front plane
		volume.planes.add(new Plane(new Vec3(0, 0, 0), new Vec3(0, 0, -1)));
		//Back plane
		volume.planes.add(new Plane(new Vec3(0, 0, size.z), new Vec3(0, 0, 1)));
		return volume;
	}
	
	/**
	 * Creates a convex volume matching a rectangular box with its center at the positive z axis edge of the box.
	 * @param size the size of the box
	 * @return the created convex volume
	 */
	public static ConvexVolume createWithCenterFront(Vec3 size) 
	{
		// For size.z = 4 the box spans z -4..0, so the origin lies on the +z face.
		ConvexVolume volume = new ConvexVolume();
		//Floor plane
		volume.planes.add(new Plane(new Vec3(0, 0, 0), new Vec3(0, -1, 0)));
		//Top plane
		volume.planes.add(new Plane(new Vec3(0, size.y, 0), new Vec3(0, 1, 0)));
		//Left plane
		volume.planes.add(new Plane(new Vec3(-size.x / 2.0f, 0, 0), new Vec3(-1, 0, 0)));
		//Right plane
		volume.planes.add(new Plane(new Vec3(size.x / 2.0f, 0, 0), new Vec3(1, 0, 0)));
		//Front plane
		volume.planes.add(new Plane(new Vec3(0, 0, -size.z), new Vec3(0, 0, -1)));
		//Back plane
		volume.planes.add(new Plane(new Vec3(0, 0, 0), new Vec3(0, 0, 1)));
		return volume;
	}
	
	/**
	 * Creates a convex volume matching a transformed rectangular box with its bottom center at (0,0,0).
	 * @param size the size of the box
	 * @param transform the transform that should be applied to the created convex volume
	 * @return the created convex volume
	 */
	public static ConvexVolume create(Vec3 size, Mat4 transform) 
	{
		// Builds the same six planes as create(size), then transforms each plane in place.
		ConvexVolume volume = new ConvexVolume();
		//Floor plane
		volume.planes.add(new Plane(new Vec3(0, 0, 0), new Vec3(0, -1, 0)));
		//Top plane
		volume.planes.add(new Plane(new Vec3(0, size.y, 0), new Vec3(0, 1, 0)));
		//Left plane
		volume.planes.add(new Plane(new Vec3(-size.x / 2.0f, 0, 0), new Vec3(-1, 0, 0)));
		//Right plane
		volume.planes.add(new Plane(new Vec3(size.x / 2.0f, 0, 0), new Vec3(1, 0, 0)));
		//Front plane
		volume.planes.add(new Plane(new Vec3(0, 0, -size.z / 2.0f), new Vec3(0, 0, -1)));
		//Back plane
		volume.planes.add(new Plane(new Vec3(0, 0, size.z / 2.0f), new Vec3(0, 0, 1)));
		for (Plane p : volume.planes)
		{
			p.transform(transform);
		}
		return volume;
	}


}
