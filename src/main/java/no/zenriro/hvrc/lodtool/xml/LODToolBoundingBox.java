/*
 * Holds a box's width, height and length together with a distance and an include flag. Values are
 * set through the five-argument constructor or the setters and read back through the getters.
 */
package no.zenriro.hvrc.lodtool.xml;

public class LODToolBoundingBox {

	float width;
	float height;
	float length;
	float distance;
	
	boolean include;
	
	/**
	 * Sizes and distance start at 0 and include starts false.
	 */
	public LODToolBoundingBox()
	{
		super();
	}

	/**
	 * Creates a new LODToolBoundingBox with the given sizes, distance and
	 * include flag.
	 * 
	 * @param currentWidth
	 * @param currentHeight
	 * @param currentLength
	 * @param currentDistance
	 * @param currentInclude
	 */
	public LODToolBoundingBox(float currentWidth, float currentHeight, float currentLength, float currentDistance, boolean currentInclude) {
		width = currentWidth;
		height = currentHeight;
		length = currentLength;
		distance = currentDistance;
		include = currentInclude;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public float getLength()
	{
		return length;
	}

	
	public float getDistance()
	{
		return distance;
	}

	
	
	public boolean getInclude()
	{
		return include;
	}

	
	/**
	 * The size setters take an int, so a fractional size can only be given through the
	 * constructor.
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}

	
	public void setHeight(int height)
	{
		this.height = height;
	}

	
	public void setLenght(int length)
	{
		this.length = length;
	}

	public void setDistance(float distance)
	{
		this.distance = distance;
	}

	public void setInclude(boolean include)
	{
		this.include = include;
	}

}
