package no.zenriro.procsee.api.internal.window;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Subclasses supply the bean class through theClass(). That class must have every read and write
 * method named below.
 */
public abstract class IPgWindowBeanInfo extends SimpleBeanInfo {
    // Property identifiers
    private static final int P_VISIBLE = 0;
    /**
     * These constants are slots in the descriptor array. They must stay unique and cover 0 to 7
     * with no gaps.
     */
    private static final int P_WINDOWNAME = 1;
    private static final int P_PICTURENAME = 2;
    private static final int P_VERTICAL_SCROLLBAR_POLICY = 3;
    private static final int P_HORIZONTAL_SCROLLBAR_POLICY = 4;
    private static final int P_HORIZONTAL_SCROLLBAR_POSITION = 5;
    private static final int P_VERTICAL_SCROLLBAR_POSITION = 6;
    private static final int P_BORDER = 7;

    // A Class identifier. This can be used to refer to the bean's class in this
    // class.
    // @return The bean's class.
    protected abstract Class theClass();

    /**
     * Retrieves the bean's 'BeanDescriptor' object.
     * 
     * @return The bean's 'BeanDescriptor'.
     */
    public BeanDescriptor getBeanDescriptor() {
        // This is not a freeform bean, so no customizer is provided.
        return new BeanDescriptor(theClass(), null);
    }

    /**
     * Retrieves the bean's 'PropertyDescriptor' objects. The created
     * PropertyDescriptors will have property editors defined from the bean's
     * BeanInfo, and bound properties will be so designated.
     * 
     * @return An array of 'PropertyDescriptor' objects, describing the bean's
     *         properties.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The size must equal the number of P_ constants, or a slot stays null in the returned
        // array.
        PropertyDescriptor[] properties = new PropertyDescriptor[8];

        // PropertyDescriptor throws IntrospectionException when an accessor is not found on
        // theClass(). A single missing accessor sends the whole method to the fallback.
        try {
            // For each property, a description is initialized from the
            // bean's class, the property's name, and the names of the
            // property's read and write methods. This is followed by
            // definition of property editor and other property attributes.
            properties[P_VISIBLE] = new PropertyDescriptor("visible",
                    theClass(), "isVisible", "setVisible");
            properties[P_WINDOWNAME] = new PropertyDescriptor("windowName",
                    theClass(), "getWindowName", "setWindowName");
            properties[P_PICTURENAME] = new PropertyDescriptor(
                    "pictureName", theClass(), "getPictureName",
                    "setPictureName");
            properties[P_VERTICAL_SCROLLBAR_POLICY] = new PropertyDescriptor(
                    "verticalScrollBarPolicy", theClass(),
                    "getVerticalScrollBarPolicy", "setVerticalScrollBarPolicy");
            // The editor lets builder tools show this enum as the tags As Needed, Never and
            // Always.
            properties[P_VERTICAL_SCROLLBAR_POLICY]
                    .setPropertyEditorClass(IPcScrollBarPolicyEditor.class);
            // Bound tells tools that the bean fires a PropertyChangeEvent when this property
            // changes.
            properties[P_VERTICAL_SCROLLBAR_POLICY].setBound(true);
            properties[P_HORIZONTAL_SCROLLBAR_POLICY] = new PropertyDescriptor(
                    "horizontalScrollBarPolicy", theClass(),
                    "getHorizontalScrollBarPolicy", "setHorizontalScrollBarPolicy");
            properties[P_HORIZONTAL_SCROLLBAR_POLICY]
                    .setPropertyEditorClass(IPcScrollBarPolicyEditor.class);
            properties[P_HORIZONTAL_SCROLLBAR_POLICY].setBound(true);
            // Not vetoable, so tools register no VetoableChangeListener for it.
            properties[P_HORIZONTAL_SCROLLBAR_POLICY].setConstrained(false);
            // The slots are filled out of index order. Placement comes from the constant, not from
            // the statement order.
            properties[P_VERTICAL_SCROLLBAR_POSITION] = new PropertyDescriptor(
                    "verticalScrollBarPosition", theClass(),
                    "getVerticalScrollBarPosition", "setVerticalScrollBarPosition");
            properties[P_VERTICAL_SCROLLBAR_POSITION]
                    .setPropertyEditorClass(IPcVerticalScrollBarPositionEditor.class);
            properties[P_VERTICAL_SCROLLBAR_POSITION].setBound(true);
            properties[P_HORIZONTAL_SCROLLBAR_POSITION] = new PropertyDescriptor(
                    "horizontalScrollBarPosition", theClass(),
                    "getHorizontalScrollBarPosition", "setHorizontalScrollBarPosition");
            properties[P_HORIZONTAL_SCROLLBAR_POSITION]
                    .setPropertyEditorClass(IPcHorizontalScrollBarPositionEditor.class);
            properties[P_HORIZONTAL_SCROLLBAR_POSITION].setBound(true);
            // Border gets the default editor and is not marked bound.
            properties[P_BORDER] = new PropertyDescriptor("border",
                    theClass(), "getBorder", "setBorder");
            return (properties);
        } catch (Exception e) {
            // Fall back to the default introspection.
            return (super.getPropertyDescriptors());
        }
    }

    private Image IconC16 = null;

    private Image IconC32 = null;

    private Image IconM16 = null;

    private Image IconM32 = null;

    private Image loadIcon(Image icon, String iconName) {
        // A null name always yields null.
        if (iconName == null) {
            return (null);
        } else {
            if (icon == null) {
                icon = loadImage(iconName);
            }
            return (icon);
        }
    }

    protected Image getIconC16(String IconName) {
        return (loadIcon(IconC16, IconName));
    }

    protected Image getIconC32(String IconName) {
        return (loadIcon(IconC32, IconName));
    }

    protected Image getIconM16(String IconName) {
        return (loadIcon(IconM16, IconName));
    }

    protected Image getIconM32(String IconName) {
        return (loadIcon(IconM32, IconName));
    }
}
