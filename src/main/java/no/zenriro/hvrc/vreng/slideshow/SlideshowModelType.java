/*
 * Converts a SlideshowModel to and from XML and supplies its property editor. writeObject writes a
 * properties list that names each animated property by its owner's id and its name. It then writes
 * one slide element per slide, whose value children come from each property's own type. readObject
 * resolves those ids through XMLIn callbacks and rebuilds the property list and the slides. It
 * then hands the model to the consumer; if any exception is thrown while parsing, the consumer
 * gets an empty model instead.
 */
package no.zenriro.hvrc.vreng.slideshow;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.property.CustomApplicationEditor;
import no.zenriro.hvrc.vreng.property.GetEditor;

public class SlideshowModelType extends PropertyType {

    @Override
    public Class getType() {
        return SlideshowModelType.class;
    }

    /**
     * A null value returns this instance, and any other value yields a new instance whatever it
     * holds.
     */
    public PropertyType fromValue(Object value) {
        if(value==null)return this;
        return new SlideshowModelType();
    }

    @Override
    public XMLElement writeObject(Object arg, XMLOut out) {
        // The root is created before the type check, so an argument that is not a SlideshowModel
        // produces an empty slideshowModel element.
        XMLElement root = XMLElement.create("slideshowModel", "");
        if(arg instanceof SlideshowModel){
            SlideshowModel slideshowModel = (SlideshowModel)arg;
            XMLElement sv = root.createChild("properties");
            for(Property p : slideshowModel.getProperties()){
                // A property whose owner has no id in the output is only reported, so it is
                // missing when the document is read back.
                String id = out.getId(p.owner);
                if(id!=null){
                    XMLElement pe = sv.createChild("property");
                    pe.addAttribute(new XMLAttribute("compId",id));
                    pe.addAttribute(new XMLAttribute("name",p.getName()) );
                } else
                    System.err.println(this.getClass().getSimpleName()+ ".getAsElement() Failed to find id of propertys compoent: "+p.owner);

            }
            for(SlideshowModel.Slide s : slideshowModel.getSlides()){
                XMLElement e = root.createChild("slide", "");
                for(Map.Entry<Property,Object> prop : s.keyValueMap.entrySet()){
                    Property key = prop.getKey();
                    String id = out.getId(key.owner);
                    if(id!=null){
                        // The property's own type writes the value, and the element is renamed to
                        // value so readObject can find it; compId and name are added so the
                        // property can be looked up again.
                        XMLElement var = key.getPropertyType().writeObject(prop.getValue(), out);
                        var.name = "value";
                        var.addAttribute(new XMLAttribute("compId",id));
                        var.addAttribute(new XMLAttribute("name",key.getName()) );
                        e.children.add(var);
                    } else
                        System.err.println(this.getClass().getSimpleName()+ ".getAsElement() Failed to find id of propertys compoent: "+key.owner);
                }
            }
        }
        return root;
    }

    @Override
    public void readObject(XMLElement e, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        SlideshowModel model = new SlideshowModel();

        try {
            List<Property> props = new ArrayList<>();
            // Entries whose id resolves to something other than a SimulationComponent, or that
            // name no property on it, are dropped without error.
            for(XMLElement s : e.getFirstChildWithName("properties").getChildrenWithName("property")){
                in.get(s.attributeValue("compId"), (obj)->{
                    if(obj instanceof SimulationComponent) {
                        Property prop = ((SimulationComponent) obj).getProperty(s.attributeValue("name"));
                        if (prop != null)//support optional actuator
                            props.add(prop);
                    }
                });
            }

            model.setProperties(props);

            for(XMLElement node : e.getChildrenWithName("slide")) {
                // Each slide gets its own map, which the callbacks below fill with values parsed
                // by each property's type.
                Map<Property,Object> lm = new HashMap<>();
                for(XMLElement s : node.getChildrenWithName("value")) {
                    String compId = s.attributeValue("compId");
                    in.get(compId, (obj) -> {
                        if (obj instanceof SimulationComponent) {
                            String name = s.attributeValue("name");
                            Property prop = ((SimulationComponent) obj).getProperty(name);
                            if (prop != null)
                            //support optional actuator
                                prop.getPropertyType().readObject(s, in, value -> lm.put(prop, value));
                            else
                                System.err.println("CCCCCCCCCCC animated property not found " + obj + "." + name);
                        }else
                            System.err.println("AnimateableObject.getFromElement failed to resolve reference to component with id "+compId);
                    });
                }
                // Inserting at size() appends, so slides keep their document order.
                model.insertSlide(model.size(), lm);
            }

        }catch(Exception ex){
            System.err.println(this.getClass().getSimpleName()+" failed to parse "+e);
            ex.printStackTrace();
            // Any failure throws away partly read slides, so the consumer receives either a
            // complete model or an empty one.
            model = new SlideshowModel();// reset to empty model
        }
        // The consumer is called once, on both the success path and the failure path.
        consumer.accept(model);
    }

    @Override
    public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
        return new CustomApplicationEditor(GetEditor.get(value), property);
    }
}
