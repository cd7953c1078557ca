/*
 * Registers EnergySpectrum as a property type. clone delegates to cloneEnergySpectrum. writeObject
 * and readObject turn a spectrum into an element with an activity child and one peak child per
 * peak, and back again. createEditor binds an EnergySpectrumEditor to the property, and both
 * interpolation methods blend activity alone. readObject builds a new spectrum through
 * PropertyOwnerFactory and passes it to the consumer only after every child has parsed.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.text.ParseException;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * Property type for EnergySpectrum: cloning, XML I/O, editor and interpolation.
 */
public class EnergySpectrumType extends PropertyType {
    //-----------------------------------------------------------------------
    //  Property Type
    //-----------------------------------------------------------------------
    public Class getType() {
        return EnergySpectrum.class;
    }


    @Override
    public Object clone(Object o) {
        return ((EnergySpectrum) o).cloneEnergySpectrum();
    }


    //-----------------------------------------------------------------------
    //  PropertyIO
    //-----------------------------------------------------------------------
    public XMLElement writeObject(Object userValue, XMLOut out) {
        XMLElement xml = XMLElement.create("energySpectrum");
        // A null value writes an empty element with no activity child.
        if (userValue != null) {
            EnergySpectrum e = (EnergySpectrum) userValue;
            xml.createChild("activity", ""+e.activity.get());
            // Peaks are written in list order, so their sequence in the list matches the order of
            // the peak children.
            for (EnergySpectrumPeak p : e.peaks) {
                // Yield is written as the stored fraction (for example 0.25), not as percent.
                xml.createChild("peak", "", "energy=" + p.energy + " yield=" + p.yield);
            }
        }
        return xml;
    }


    /**
     * The activity child is looked up by name, so its position among the peak children does not
     * matter.
     */
    public void readObject(XMLElement xml, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        try {
            EnergySpectrum energySpectrum = PropertyOwnerFactory.create(EnergySpectrum.class);
            // Parsed with Float.parseFloat, matching the string form used by writeObject.
            energySpectrum.activity.set(Float.parseFloat(xml.getFirstChildWithName("activity").text));
            // The double cast through a raw List only changes the static type the loop sees; the
            // elements themselves are not converted.
            for (XMLElement peakXml : (List<XMLElement>) (List) xml.getChildrenWithName("peak")) {
                // Energy is stored as written and yield is read back as the stored fraction. There
                // is no percent conversion here, unlike in the editor.
                energySpectrum.peaks.add(new EnergySpectrumPeak(
                        Float.parseFloat(peakXml.attributeValue("energy")),
                        Float.parseFloat(peakXml.attributeValue("yield"))
                ));
            }
            consumer.accept(energySpectrum);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and then rethrown as a ParseException with offset 0, for
            // example a float that does not parse. The consumer is not called in that case.
            throw new ParseException(e.getMessage(), 0);
        }
    }


    //-----------------------------------------------------------------------
    //  GUI
    //-----------------------------------------------------------------------
    public PropertyEditor createEditor(PropertyEditorListener listener, Object initValue, Property property) {
        // The editor reads its starting value from property itself and reports edits through
        // listener as whole-spectrum clones.
        return new EnergySpectrumEditor(listener, property);
    }


    //-----------------------------------------------------------------------
    //  Interpolation
    //-----------------------------------------------------------------------

    @Override
    public Object interpolateLinear(Object left, Object right, float ratio, boolean wrap) {
        try {
            EnergySpectrum leftSpectrum = (EnergySpectrum) left;
            EnergySpectrum rightSpectrum = (EnergySpectrum) right;

            // Peaks are copied from the left spectrum unchanged. Only activity is interpolated.
            EnergySpectrum value = ((EnergySpectrum) left).cloneEnergySpectrum();
            // The result of activity's own type interpolation is cast to Float. If it returns any
            // other type, the ClassCastException is caught below and the base interpolation is
            // used.
            value.activity.set((Float) value.activity.getPropertyType().interpolateLinear(
                    leftSpectrum.activity.get(),
                    rightSpectrum.activity.get(),
                    ratio,
                    wrap
            ));

            return value;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Falls back to the base interpolation if casting or interpolation throws.
            return super.interpolateLinear(left, right, ratio, wrap);
        }
    }


    /**
     * Also, see PropertyType .interpolateLinear and .interpolateHermite
     */
    @Override
    public Object interpolateHermite(Object previous, Object left, Object right, Object next, MathUtils.HermitConstants hermitConstants, boolean wrap) {
        // Any of these four casts can throw for values that are not EnergySpectrum, and that sends
        // control to the fallback in the catch block.
        try {
            EnergySpectrum previousSpectrum = (EnergySpectrum) previous;
            EnergySpectrum leftSpectrum = (EnergySpectrum) left;
            EnergySpectrum rightSpectrum = (EnergySpectrum) right;
            EnergySpectrum nextSpectrum = (EnergySpectrum) next;

            // Peaks come from the left spectrum unchanged, as in interpolateLinear. Only activity is
            // blended across the four keys.
            EnergySpectrum value = ((EnergySpectrum) left).cloneEnergySpectrum();
            value.activity.set((Float) value.activity.getPropertyType().interpolateHermite(
                    previousSpectrum.activity.get(),
                    leftSpectrum.activity.get(),
                    rightSpectrum.activity.get(),
                    nextSpectrum.activity.get(),
                    hermitConstants,
                    wrap
            ));

            return value;
        }
        catch (Exception e) {
            e.printStackTrace();
            // This matches the linear case: the stack trace is printed, then the base Hermite
            // interpolation is returned for the same four values.
            return super.interpolateHermite(previous, left, right, next, hermitConstants, wrap);
        }
    }
};
