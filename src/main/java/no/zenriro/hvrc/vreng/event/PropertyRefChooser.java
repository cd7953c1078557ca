/*
 * Wraps a ComponentChildChooser dialog with property-specific texts so the user can pick a
 * property reference. Callers first call selectPropertyRef, which returns whether the dialog ended
 * in a choice, and then getSelected to read that choice.
 */
package no.zenriro.hvrc.vreng.event;

import java.util.List;

import javax.swing.JFrame;

import no.zenriro.hvrc.vreng.application.Application;

public class PropertyRefChooser {

    private Application application;
    private ComponentChildChooser helper;

    public PropertyRefChooser(Application application) {
        this(application, application.getFrame());
    }

    public PropertyRefChooser(Application application, JFrame parentFrame) {
        this.application = application;
        // The helper is given an empty reference, whose display name is the translated none text.
        helper = new ComponentChildChooser(parentFrame, new PropertyRef(null));
        helper.activate.setText(EventI18N.get("Select_property"));
        helper.doNothing.setText(EventI18N.get("Select_none"));
        helper.dialog.setTitle(EventI18N.get("Select_Property"));
    }
    
    public boolean selectPropertyRef(PropertyRef propertyRef) {
        // Offers the property references that EventUtils collects from the application's world,
        // with the given reference as the starting choice.
        return selectPropertyRef(EventUtils.getPropertyRefs(application.getWorld()), propertyRef);
    }


    public boolean selectPropertyRef(List<PropertyRef> propertyRefs, PropertyRef propertyRef) {
        return helper.selectComponentChild(propertyRef, application.getWorld(), propertyRefs);
    }


    public PropertyRef getSelected() {
        return (PropertyRef)helper.getSelected();
    }

}
