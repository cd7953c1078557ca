package no.zenriro.hvrc.lodtool.xml;

public class LODToolAttribute {

	String attributeName;
	String attributeValue;

	/**
	 * Leaves name and value null; the one-argument constructor uses "" for the value instead.
	 */
	public LODToolAttribute() {
		super();
	}

	/**
	 * Creates a new LODToolAttribute with the given name and an empty value.
	 * 
	 * @param currentName
	 */
	public LODToolAttribute(String currentName) {
		this(currentName, "");
	}

	/**
	 * Creates a new LODToolAttribute with the given name and value.
	 * 
	 * @param currentName
	 * @param currentValue
	 */
	public LODToolAttribute(String currentName, String currentValue) {
		attributeName = currentName;
		attributeValue = currentValue;
	}
	
	public void setName(String name)
	{
		attributeName = name;
	}
	
	public void setValue(String value)
	{
		attributeValue = value;
	}
	
	public String getName()
	{
		return attributeName;
	}
	
	public String getValue()
	{
		return attributeValue;
	}

	
	
}
