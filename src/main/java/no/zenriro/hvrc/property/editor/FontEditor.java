/*
 * Edits a Font property through a collapsible section holding three child editors for family name,
 * size and style, each bound to a property of the inner FontProperties owner. The constructor
 * first copies the font into those child properties and then builds an editor for each. When a
 * child value changes, ownerPropertyChange assembles a new Font from all three and asks the
 * PropertyEditorListener to replace the old one. When the font property itself changes, update
 * copies the new values back, and the updating flag keeps that copying from triggering a change
 * request.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;

public class FontEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {

  public enum Style {
    /**
     * Each constant carries the matching Font style bits; BOLD_ITALIC combines both flags.
     */
    PLAIN(Font.PLAIN), BOLD(Font.BOLD), ITALIC(Font.ITALIC), BOLD_ITALIC(Font.BOLD | Font.ITALIC);

    final int style;

    Style(int mStyle) {
      this.style = mStyle;
    }

    @Override
    public String toString() {
      switch (this) {
        case PLAIN:
          return PropertyI18N.get("Plain");
        case BOLD:
          return PropertyI18N.get("Bold");
        case ITALIC:
          return PropertyI18N.get("Italic");
        case BOLD_ITALIC:
          return PropertyI18N.get("Bold_Italic");
        default:
          return "";
      }
    }

    public int getAsInt() {
      return style;
    }

    /**
     * Inverse of getAsInt: 0 gives PLAIN, 1 BOLD, 2 ITALIC and 3 BOLD_ITALIC. Any other value
     * throws, so update fails for a font whose style has other bits set.
     */
    public static Style fromInt(int style) {
      switch (style) {
        case Font.PLAIN:
          return PLAIN;
        case Font.BOLD:
          return BOLD;
        case Font.ITALIC:
          return ITALIC;
        case Font.BOLD | Font.ITALIC:
          return BOLD_ITALIC;
        default:
          throw new RuntimeException("Style not supported " + style);
      }

    }
  }

  private PropertyEditorListener listener;
  private Property<Font> property;
  private final FontProperties properties;

  private final CollapsablePane collapsablePane;

  public FontEditor(final PropertyEditorListener mListener, final Property<Font> mProperty) {
    super();

    listener = mListener;
    this.property = mProperty;
    properties = new FontProperties();
    mProperty.addWeakListener(this);

    // name
    CollapsableHeader header = new CollapsableHeader(mProperty.getDisplayName());
    header.setOpaque(false);

    // value
    JPanel panel = new CollapsablePanes();
    panel.setLayout(new MigLayout("insets 0 0 0 0", "[100%]", ""));
    panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    // Create property editors
    properties.update();
    // The child properties already hold the font's values from the update call just before this
    // loop, so each editor starts from the current font.
    for (Property property : properties) {
      @SuppressWarnings("unchecked")
      Property<Object> p = (Property<Object>) property;

      PropertyEditor editor = p.createEditor(new SetDirectly());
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
    // Runs on the caller's thread; only the enabling of the panel is posted to the event thread.
    properties.update();
  }

  @Override
  public Object saveCollapsedState() {
    // Saves whether the pane is expanded as "true" or "false". restoreCollapsedState reverses
    // this, so a saved "false" collapses the pane and any other value, including null, expands it.
    return "" + !collapsablePane.isCollapsed();
  }

  @Override
  public void restoreCollapsedState(Object userData) {
    collapsablePane.setCollapsed("false".equals(userData));
  }

  class FontProperties extends DefaultPropertyOwner {

    Property<String> name;
    Property<Integer> size;
    Property<Style> style;

    /**
     * Starts true so the property registrations in the constructor cannot request a font change;
     * it is cleared at the end of the constructor.
     */
    boolean updating = true;

    public FontProperties() {
      // These defaults are placeholders; update replaces them with the edited font's values before
      // any child editor is created.
      name = addObjectProperty("Name", "Verdana");
      size = addObjectProperty("Size", 1);
      style = addObjectProperty("Style", Style.PLAIN);

      name.setDisplayName(PropertyI18N.get(name.getName()));
      // The name choices come from the font families installed in the local graphics environment.
      name.setChoices(PropertyChoices.fromObjects(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getAvailableFontFamilyNames()), true, false));

      size.setDisplayName(PropertyI18N.get(size.getName()));

      style.setDisplayName(PropertyI18N.get(style.getName()));

      updating = false;
    }

    @Override
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
      // The flag is set while update copies values in, so writing the three child properties there
      // does not send three separate change requests.
      if (updating) {
        return;
      }

      Font oldFont = property.get();

      // Example: name "Serif", style BOLD and size 12 give new Font("Serif", Font.BOLD, 12). The
      // old font is sent along with it, so the listener sees both values.
      Font newFont = new Font(name.get(), style.get().getAsInt(), size.get());

      listener.requestPropertyChange(property, oldFont, newFont);
    }

    void update() {
      // The flag must be set before the first child property is written and cleared after the last
      // one.
      updating = true;
      Font font = property.get();

      properties.name.set(font.getName());
      properties.size.set(font.getSize());
      properties.style.set(Style.fromInt(font.getStyle()));

      updating = false;

      // Posted to the event thread because setEnabled touches Swing components; the whole panel
      // follows the property's read-only flag.
      UIUtils.invokeInEDT(() -> FontEditor.this.setEnabled(!property.isReadOnly()));
    }

  }

}
