/*
 * Round-trip check for ArrayType. main replaces the two-vector default with a single Vec3, prints
 * it, serialises the owner into an element named "blah", prints the XML, and prints the vectors
 * read back from it.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class ArrayTypeTest extends DefaultPropertyOwner
{
	public final Property<Array> vec3s = addObjectProperty("vecs", new Array(new Vec3[]{new Vec3(1,2,3), new Vec3(2,3,4)}));
	
	public static void main(String[] args)
	{
		try
		{
			XMLOut out = new XMLOut();
			ArrayTypeTest test = PropertyOwnerFactory.create(ArrayTypeTest.class);
			test.vec3s.set(new Array(new Vec3[]{new Vec3(7,8,9)}));
			System.out.println(test.vec3s.get());
			XMLElement xml = PropertyOwnerIO.getOwnerAsElement("blah", test, out);
			System.out.println(""+xml);
			System.out.println("read from xml: "+read(xml).vec3s.get());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static ArrayTypeTest read(XMLElement xml) throws ParseException
	{
		XMLIn in = new XMLIn();
				
		PropertyOwnerIO io = new PropertyOwnerIO();
		
		// The one-slot array lets the lambda store its result. The last ArrayTypeTest passed to
		// the consumer wins, and null is returned if none arrives.
		ArrayTypeTest[] o = new ArrayTypeTest[1];
		io.readObject (xml, in, obj -> {if( obj instanceof ArrayTypeTest)o[0]=(ArrayTypeTest) obj;});
		
		return o[0];
	}
}
