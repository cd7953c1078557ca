/*
 * Base for LSD displays: a string property imageUrl that starts as the literal "null", plus
 * abstract access to a parsed image URL and a list of shapes.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.net.URL;
import java.util.List;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

/**
 * Abstract class defining the basic structure of an LSD
 * 
 */
public abstract class LSDDisplay extends DefaultPropertyOwner {

    public final Property<String> imageUrl = addObjectProperty("imageUrl", "null");

    public LSDDisplay() {
    }

    public abstract URL getImageUrl();

    public abstract List<LSDShape> getShapes();
    
    
}
