/*
 * A Swing editor for one Property<Appearance>. It builds a collapsible panel whose sections hold
 * child editors for groups of AppearanceProperties fields, which are backing properties for the
 * individual appearance settings. The editor listens weakly to the appearance property, and any
 * change refreshes every backing property through properties.update(). The collapsed state of the
 * outer pane is saved and restored as a Boolean.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;

import org.jogamp.java3d.Appearance;

public class AppearanceEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {

    /**
     * Passed on to every child editor created by createUIs.
     */
    private Object application;

    /**
     * The edited property, which this editor listens to until removeListeners is called.
     */
    private final Property<Appearance> property;

    /**
     * Also serves as the PropertyEditorListener for all child editors, since createUIs receives it
     * in that role.
     */
    private final AppearanceProperties properties;

    /**
     * The outermost pane, whose collapsed flag is what saveCollapsedState and
     * restoreCollapsedState handle.
     */
    private final CollapsablePane collapsablePane;

    /**
     * The order matters: display names are set by i18n and values by update() before createUIs
     * builds the child editors from these properties.
     */
    public AppearanceEditor(PropertyEditorListener l, Object application, final Property<Appearance> property) {
        this.application = application;
        this.property = property;

        // Ensure the object is being listened by us
        property.addWeakListener(this);

        // The header text is taken once, at construction.
        CollapsableHeader header = new CollapsableHeader(property.getDisplayName());
        header.setOpaque(false);

        CollapsablePanes panes = new CollapsablePanes();
        // The empty border indents the content 10 pixels on the left and 4 on the right under the
        // header.
        panes.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));

        // Separate properties backing the individual appearance controls
        properties = new AppearanceProperties(property, l, this);

        // Brush the GUI with I18N goodness
        AnnotationUtils.i18n(properties);

        // Initialize all of the UI componentry
        properties.update();

        // First, add the general fields and components
        final List<Property> topFields = Arrays.asList(
                properties.ambient, properties.diffuse, properties.specular,
                properties.emissive, properties.shininess, properties.polygonMode, properties.faceCulling, properties.shadeModel);

        // These general controls are added directly, outside any collapsible section.
        List<JComponent> topComponents = createUIs(topFields, properties, application);

        for (JComponent component : topComponents) {
            // Each top-level control is added with a constraint string, while the section panes
            // below are added without one.
            panes.add(component, "growx, wrap 0");
        }

        // Transparency...
        final List<Property> transparency = Arrays.asList(properties.transparancyEnabled,
                properties.transparancy,
                properties.srcBlendFunction,
                properties.dstBlendFunction);
        // Section titles come from PropertyI18N keys, not from the per-field bundles applied by
        // AnnotationUtils.
        panes.add(createCollapsablePane(PropertyI18N.get("Transparency_Attributes"),
                createUIs(transparency, properties, application)));

        // Line Attributes....
        final List<Property> lineAttributes = Arrays.asList(properties.lineWidth,
                properties.linePattern,
                properties.lineAntialiasing);
        panes.add(createCollapsablePane(PropertyI18N.get("Line_Attributes"), createUIs(lineAttributes,
                properties, application)));

        // Point Attributes
        final List<Property> pointAttributes = Arrays.asList(properties.pointSize,
                properties.pointAntialiasing);
        panes.add(createCollapsablePane(PropertyI18N.get("Point_Attributes"), createUIs(pointAttributes,
                properties, application)));

        // Texture Attribs
        final List<Property> textureAttributes = Arrays.asList(properties.textureMode,
                properties.textureBlendColor,
                properties.textureScaleX,
                properties.textureScaleY,
                properties.textureRotate,
                properties.textureTranslateX,
                properties.textureTranslateY);
        panes.add(createCollapsablePane(PropertyI18N.get("Texture_Attributes"), createUIs(textureAttributes,
                properties, application)));

        // Rendering related attributes at the bottom of the container
        List<Property> renderingAtrributes = Arrays.asList(properties.depthBufferEnabled,
                properties.depthTestFunction,
                properties.depthBufferWriteEnabled,
                properties.alphaTestFunction,
                properties.alphaTestValue,
                properties.visible);
        panes.add(createCollapsablePane(PropertyI18N.get("Rendering_Attributes"), createUIs(renderingAtrributes,
                properties, application)));

        // Create the collapsable pane
        collapsablePane = new CollapsablePane(header, panes, true);

        // Create the layout and drop it in
        setLayout(new BorderLayout());
        add(collapsablePane, BorderLayout.CENTER);
    }

    /**
     * Keeps the input order and returns only each editor's component; the editor objects
     * themselves are not kept in the list.
     */
    public static List<JComponent> createUIs(List<Property> props, PropertyEditorListener l, Object app) {
        return props.stream().map((property) -> {
            PropertyEditor editor = property.getPropertyType().createEditor(l, app, property);
            return editor.getEditorUI();
        }).collect(Collectors.toList());
    }

    /**
     * The inner content is indented 10 pixels on the left only.
     */
    public static CollapsablePane createCollapsablePane(String title, List<JComponent> components) {
        CollapsableHeader header = new CollapsableHeader(title);
        header.setOpaque(false);

        CollapsablePanes panes = new CollapsablePanes();
        panes.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        for (Component component : components) {
            panes.add(component);
        }

        return new CollapsablePane(header, panes, true);
    }

    /**
     * Detaches this editor from the appearance property so later changes stop triggering
     * refreshes.
     */
    @Override
    public void removeListeners() {
        property.removeListener(this);
    }

    @Override
    public JComponent getEditorUI() {
        return this;
    }

    /**
     * Any event from the property, whatever its name, refreshes all backing properties.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        properties.update();
    }

    @Override
    public Object saveCollapsedState() {
        // The collapsed flag is autoboxed, which is the Boolean form restoreCollapsedState
        // expects.
        return collapsablePane.isCollapsed();
    }

    @Override
    public void restoreCollapsedState(Object state) {
        // Null or non-Boolean state is ignored, leaving the pane as it is.
        if (state instanceof Boolean) collapsablePane.setCollapsed((Boolean) state);
    }

}
