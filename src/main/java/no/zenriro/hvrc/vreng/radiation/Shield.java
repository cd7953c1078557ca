/*
 * Base for shielding components: subclasses turn their settings into an ImmutableShield and
 * rebuild their model when the material changes. While attached, the material choices follow the
 * shielding materials the world reports as supported, plus AIR.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.vecmath.Color3f;

@I18N
public abstract class Shield extends SimulationComponent {

    public final Property<String> material = addObjectProperty("Material", "Lead");
    public final Property<Boolean> useBuildup = addObjectProperty("UseBuildup", true);
    /**
     * Held in a field so the listener instance stays reachable as long as the shield.
     */
    private final Consumer<Object> eventConsumer = ignored -> setMaterialChoices();

    abstract public ImmutableShield createShield();

    public Color3f getMaterialColor() {
        Color color = Color.WHITE;
        final String s = material.get();
        // Names match ignoring case and any other material is white; e.g. "WATER" gives about
        // (0.20, 0.75, 0.78) once scaled to 0..1.
        if ("iron".equalsIgnoreCase(s)) {
            color = new Color(100, 120, 130);
        } else if ("lead".equalsIgnoreCase(s)) {
            color = Color.LIGHT_GRAY;
        } else if ("concrete".equalsIgnoreCase(s)) {
            color = Color.GRAY;
        } else if ("water".equalsIgnoreCase(s)) {
            color = new Color(50, 190, 200);
        }
        return new Color3f(color.getColorComponents(null));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only material changes rebuild the model.
        if (evt.getSource() == material) {
            updateModel();
        }
    }

    /**
     * To be overridden by subclasses.
     */
    public void updateModel() {
    }

    @Override
    protected void attachedToWorld() {
        setMaterialChoices();
        getWorld().addWeakEventListener("supportedShieldingMaterialsChanged", eventConsumer);
    }

    private void setMaterialChoices() {
        final Set<String> stringMaterials = PointKernelComponentInterface.getSupportedShieldingMaterials(getWorld());
        List<PropertyChoice> choices = new ArrayList<>();
        for (final String mat : stringMaterials) {
            // The label is translated; the stored value stays the raw material name.
            choices.add(new PropertyChoice(RadiationI18N.get(mat), mat));
        }
        choices.add(new PropertyChoice(RadiationI18N.get("AIR"), "AIR"));
        // AIR is always offered, and the list is sorted by display name.
        material.setChoices(new PropertyChoices(choices).sortOnName());
    }

}
