/*
 * Edits a Java 3D Material property through a collapsible section of child editors for shininess
 * and the ambient, diffuse, specular and emissive colours, which live as properties of the inner
 * MaterialProperties owner. That owner is also the listener of every child editor: it writes each
 * requested child value itself, then forwards a whole new Material built from all five children to
 * the outer PropertyEditorListener. Live adjustments and final changes are forwarded separately.
 * oldMaterial remembers the material from before a run of adjustments, so the closing change
 * reports it as the old value. Property change events copy the material back into the children
 * through update.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.property.type.MaterialType;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;

import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

public class MaterialEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {

  private PropertyEditorListener listener;
  private Property<Material> property;
  private MaterialProperties properties = new MaterialProperties();

  private final CollapsablePane collapsablePane;

  /**
   * Null outside a run of adjustments; set on the first adjust and cleared by the next change
   * request.
   */
  private Material oldMaterial = null;

  public MaterialEditor(final PropertyEditorListener mListener, final Property<Material> mProperty) {
    super();

    listener = mListener;
    this.property = mProperty;
    mProperty.addWeakListener(this);

    // name
    CollapsableHeader header = new CollapsableHeader(mProperty.getDisplayName());
    header.setOpaque(false);

    // value
    JPanel panel = new CollapsablePanes();
    panel.setLayout(new MigLayout("insets 0 0 0 0", "[100%]", ""));
    panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    properties.update();
    // Each child editor gets MaterialProperties as its listener, so its requests come back to the
    // two request methods below.
    for (Property property : properties) {
      PropertyEditor editor = property.getPropertyType().createEditor(properties, null, property);
      panel.add(editor.getEditorUI(), "growx, wrap 0");
    }

    collapsablePane = new CollapsablePane(header, panel, true);

    // main panel
    setLayout(new BorderLayout());
    add(collapsablePane, BorderLayout.CENTER);
  }

  @Override
  public void removeListeners() {
    property.removeListener(this);
  }
  
  @Override
  public JComponent getEditorUI() {
    return this;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    properties.update();
  }

  @Override
  public Object saveCollapsedState() {
    // Saves whether the pane is expanded, so a saved "false" is restored as collapsed and any
    // other value, including null, as expanded.
    return "" + !collapsablePane.isCollapsed();
  }

  @Override
  public void restoreCollapsedState(Object userData) {
    collapsablePane.setCollapsed("false".equals(userData));
  }

  class MaterialProperties extends DefaultPropertyOwner implements PropertyEditorListener {

    Property<Float> shininess;

    Property<Color> ambient;
    Property<Color> diffuse;
    Property<Color> specular;
    Property<Color> emissive;

    /**
     * Set only while update copies the material in. Requests that arrive then still write the
     * child property but are not forwarded.
     */
    boolean updating = false;

    public MaterialProperties() {
      ambient = addObjectProperty("Ambient", new java.awt.Color(0.2f, 0.2f, 0.2f));
      diffuse = addObjectProperty("Diffuse", Color.WHITE);
      specular = addObjectProperty("Specular", Color.WHITE);
      emissive = addObjectProperty("Emissive", Color.BLACK);
      // Shininess is stored as a Float and clamped to the range 1 to 128.
      shininess = addObjectProperty("Shininess", 64f);

      shininess.setDisplayName(PropertyI18N.get(shininess.getName()));
      shininess.clamp(1f, 128f);
    }

    Material createNewMaterial() {
      Material material = MaterialType.createMaterialInstance();
      material.setShininess(shininess.get());
      // getColorComponents(null) returns the red, green and blue components as floats from 0 to 1;
      // the default ambient colour, for example, gives 0.2, 0.2, 0.2.
      material.setAmbientColor(new Color3f(ambient.get().getColorComponents(null)));
      material.setDiffuseColor(new Color3f(diffuse.get().getColorComponents(null)));
      material.setSpecularColor(new Color3f(specular.get().getColorComponents(null)));
      material.setEmissiveColor(new Color3f(emissive.get().getColorComponents(null)));
      return material;
    }

    void update() {
      updating = true;
      Material material = property.get();
      properties.shininess.set(material.getShininess());

      // One Color3f is reused for all four colour reads, since each get fills it before it is
      // converted. Color(float, float, float) rejects components outside 0 to 1.
      Color3f c = new Color3f();
      material.getAmbientColor(c);
      properties.ambient.set(new Color(c.x, c.y, c.z));

      material.getDiffuseColor(c);
      properties.diffuse.set(new Color(c.x, c.y, c.z));

      material.getSpecularColor(c);
      properties.specular.set(new Color(c.x, c.y, c.z));

      material.getEmissiveColor(c);
      properties.emissive.set(new Color(c.x, c.y, c.z));

      updating = false;

      UIUtils.invokeInEDT(() -> MaterialEditor.this.setEnabled(!property.isReadOnly()));
    }

    @Override
    public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {
      // Only the first adjust of a run captures the material, so later adjusts keep the starting
      // value.
      if (oldMaterial == null) {
        oldMaterial = MaterialEditor.this.property.get();
      }
      property.set(newValue);

      if (!updating) {
        // Example: dragging shininess from 64 through 70 to 80 sends adjusts with materials at 70
        // and then 80, while oldMaterial keeps the material from before the drag, at 64.
        listener.requestPropertyAdjust(MaterialEditor.this.property, MaterialEditor.this.property.get(), createNewMaterial());
      }
    }

    @Override
    public void requestPropertyChange(Property property, Object oldValue, Object newValue) {
      property.set(newValue);

      if (!updating) {
        // Falls back to the current material when no adjust came first. Continuing the example,
        // committing 80 reports the material at 64 as old and one at 80 as new, so the listener
        // sees the whole drag as a single change.
        Material oldValue1 = oldMaterial != null ? oldMaterial : MaterialEditor.this.property.get();
        oldMaterial = null;
        listener.requestPropertyChange(MaterialEditor.this.property, oldValue1, createNewMaterial());
      }
    }

  }

}
