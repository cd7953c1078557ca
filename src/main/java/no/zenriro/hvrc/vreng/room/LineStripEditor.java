/*
 * Swing inspector panel that edits a LineStrip property through a working copy. It clones the
 * property value and builds a tree of collapsible panes: one for the strip, one for each corner,
 * and one for each hole on the line leaving that corner. The child editors are bound to the copy's
 * sub-properties. Every edit, from a child editor or a header button, changes the copy and then
 * sends the old strip and a fresh clone of the copy to the outer listener, so the property is only
 * changed by whoever handles that request. When the property changes, the panel gets a new clone
 * and rebinds its panes, adding or removing them to match.
 */
package no.zenriro.hvrc.vreng.room;

import java.awt.BorderLayout;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.BooleanEditor;
import no.zenriro.hvrc.property.editor.EditorPanel;
import no.zenriro.hvrc.property.editor.EnumEditor;
import no.zenriro.hvrc.property.editor.NumberPropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.swing.closetab.CloseButton;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.ui.inspector.HeaderButton;

public class LineStripEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {

  /**
   * Outer listener that receives whole-strip adjust and change requests; this class never sets the
   * property itself.
   */
  private PropertyEditorListener lineStripListener;
  private final Property<LineStrip> property;
  /**
   * Runtime class of the strip value; isRoom uses it to decide whether corner panes offer an
   * add-hole button.
   */
  private Class lineStripType;
  private final LineStripUI lineStripUI;


  //
  // Init
  //

  public LineStripEditor(PropertyEditorListener lineStripListener, final Property<LineStrip> property, final Class lineStripType) {
    // subPropertyListener is a field initializer, so it is already set when this body runs;
    // LineStripUI needs it when binding its editors.
    this.lineStripListener = lineStripListener;
    this.property = property;
    this.lineStripType = lineStripType;

    // The weak listener lets propertyChange rebuild the copy whenever the property value changes;
    // removeListeners undoes it.
    property.addWeakListener(this);

    // UI with property editors
    lineStripUI = new LineStripUI(property.get().cloneLineStrip());

    // The UI built above edits a clone and never the property's own strip.
    setLayout(new BorderLayout());
    add(lineStripUI, BorderLayout.CENTER);
  }


  //
  // PropertyEditor
  //

  @Override
  public void removeListeners() {
    // Detaches from the property and from the closed-state editor; corner and hole editors are
    // detached only when their panes are removed.
    property.removeListener(this);
    lineStripUI.removeListeners();
  }

  @Override
  public JComponent getEditorUI() {
    return this;
  }


  //
  // PropertyChangeListener
  //

  public void propertyChange(PropertyChangeEvent event) {
    // Each property change hands the UI a new clone, so the reference checks in the update methods
    // rebind editors wherever the objects differ.
    lineStripUI.update(property.get().cloneLineStrip());
  }

  @Override
  public Object saveCollapsedState() {
    // The saved state is the strip pane's collapsed flag as a Boolean; restoreCollapsedState
    // ignores anything else, null included.
    return lineStripUI.isCollapsed();
  }

  @Override
  public void restoreCollapsedState(Object savedState) {
    if (savedState instanceof Boolean) {
      lineStripUI.setCollapsed((Boolean)savedState);
    }
  }


  //
  // PropertyEditorListener that requests new property values into the lineStripListener
  //

  PropertyEditorListener subPropertyListener = new PropertyEditorListener() {

    // Snapshot of the property taken at the first adjust of a series, or null when no adjust is
    // pending; requestPropertyChange uses it as the old value so one change covers the whole
    // series.
    LineStrip prevLineStrip = null;

    @Override
    public void requestPropertyAdjust(Property subProperty, Object oldValue, Object newValue) {
      // The sub-property belongs to the working copy, so setting it changes the copy; the outer
      // listener gets the property's current value and a clone of the edited copy.
      if (prevLineStrip == null)
        prevLineStrip = property.get().cloneLineStrip();
      subProperty.set(newValue);
      LineStripEditor.this.lineStripListener.requestPropertyAdjust(property, property.get(), lineStripUI.prevLineStrip.cloneLineStrip());
    }

    @Override
    public void requestPropertyChange(Property subProperty, Object oldValue, Object newValue) {
      // Old value is the snapshot from an earlier adjust if one exists, otherwise a clone of the
      // current property value, as when a number is typed with no prior adjust.
      LineStrip oldLineStrip = prevLineStrip == null ? property.get().cloneLineStrip() : prevLineStrip;
      subProperty.set(newValue);
      // Cleared before reporting so the next series of adjusts starts a new snapshot.
      prevLineStrip = null;
      LineStripEditor.this.lineStripListener.requestPropertyChange(property, oldLineStrip, lineStripUI.prevLineStrip.cloneLineStrip());
    }
  };


  //
  // Making changes to the lineStrip
  //
  public boolean isRoom() {
    // Any strip type except SimpleLineStrip counts as a room, and only rooms get an add-hole
    // button on their corner panes.
    return !lineStripType.equals(SimpleLineStrip.class);
  }

  private String i18n(String key, String defaultText) {
    LineStrip lineStrip = property.get();
    // Header texts come from the current strip's own i18n map, falling back to defaultText when
    // the key is absent.
    return lineStrip.i18n.getOrDefault(key, defaultText);
  }

  private JButton createAddHoleButton(CornerUI cornerUI) {
    JButton button = new HeaderButton(e -> {
      // Snapshot taken before the working copy changes, so it can serve as the old value of the
      // change request.
      LineStrip prevLineStrip = property.get().cloneLineStrip();
      LineStrip.Line line = cornerUI.corner.getNextLine();
      // With no line leaving this corner nothing changes; otherwise the hole gets a quarter and a
      // half of the wall length as arguments, so a wall of length 4 gives 1 and 2, with 1.0 for
      // the other two values.
      if (line != null) {
        // create one hole in the center of the wall
        line.addHole(Hole.Type.WINDOW, line.length() / 4, 1.0f, line.length() / 2, 1.0f);
        lineStripListener.requestPropertyChange(property, prevLineStrip, lineStripUI.prevLineStrip.cloneLineStrip());
      }
    }, "+");
    button.setToolTipText(VREditorI18N.get("Add_Hole"));
    return button;
  }

  private JButton createAddCornerButton(LineStripUI lineStripUI) {
    JButton addCornerButton = new HeaderButton(e -> {
      // Snapshot of the property; the new corner is then added to the UI's working copy, not to
      // the property.
      LineStrip prevLineStrip = property.get().cloneLineStrip();

      // A closed strip gets no corner appended at the end; instead the last line in its list is
      // split at its midpoint.
      LineStrip lineStrip = lineStripUI.prevLineStrip;
      // create new corner
      if (lineStrip.corners.isEmpty()) {
        // first corner in (0,0)
        lineStrip.addCorner(0, 0);
      }
      else if (lineStrip.corners.size() == 1) {
        // second corner on positive x-axis
        LineStrip.Corner firstCorner = lineStrip.corners.get(0);
        // The second corner lands one unit along +x from the first, so (2, 3) gives (3, 3).
        lineStrip.addCorner(firstCorner.x.get() + 1, firstCorner.y.get());
      }
      else if (lineStrip.closed.get()) {
        // all corners are already created (adjust property editors instead) split last line
        lineStrip.lines.get(lineStrip.lines.size()-1).split(0.5f);
      }
      else {
        // continue outward from last line
        LineStrip.Corner firstCorner = lineStrip.corners.get(lineStrip.corners.size() - 2);
        // For an open strip with at least two corners, the new corner extends the last segment by
        // one unit: corners (0,0) and (2,0) give direction (1,0) and a new corner at (3,0).
        LineStrip.Corner lastCorner = lineStrip.corners.get(lineStrip.corners.size() - 1);

        Vec3 p1 = new Vec3(firstCorner.x.get(), firstCorner.y.get(), 0);
        Vec3 p2 = new Vec3(lastCorner.x.get(), lastCorner.y.get(), 0);
        Vec3 diff = new Vec3().sub_(p2, p1);
        // When the last two corners coincide there is no direction to normalise, so a unit step
        // along +x is used.
        if (diff.lengthSquared() == 0) {
          diff.x = 1;
        }
        else {
          diff.normalize_();
        }
        Vec3 p3 = new Vec3(p2).add_(diff);
        lineStrip.addCorner(p3.x, p3.y);
      }

      // One change request covers the whole step, with the pre-click snapshot as old value.
      lineStripListener.requestPropertyChange(property, prevLineStrip, lineStripUI.prevLineStrip.cloneLineStrip());
    }, "+");
    addCornerButton.setToolTipText(VREditorI18N.get("Add_Corner"));
    return addCornerButton;
  }


  private JButton createSplitButton(CornerUI cornerUI) {
    JButton button = new HeaderButton(e -> {
      LineStrip prevLineStrip = property.get().cloneLineStrip();
      LineStrip.Line line = cornerUI.corner.getNextLine();
      if (line != null) {
        // Splits at the midpoint, 0.5 of the line's length; a corner with no outgoing line does
        // nothing.
        line.split(0.5f);
        lineStripListener.requestPropertyChange(property, prevLineStrip, lineStripUI.prevLineStrip.cloneLineStrip());
      }
    }, "/");
    button.setToolTipText(VREditorI18N.get("Split"));
    return button;
  }

  private CloseButton createRemoveCornerButton(CornerUI cornerUI) {
    CloseButton button = new CloseButton();
    button.setToolTipText(VREditorI18N.get("Remove_Corner"));
    button.addActionListener(e -> {
      LineStrip prevLineStrip = property.get().cloneLineStrip();
      // The request is sent only when remove() returns true; if removal is refused, nothing is
      // sent.
      if (cornerUI.corner.remove()) {
        lineStripListener.requestPropertyChange(property, prevLineStrip, lineStripUI.prevLineStrip.cloneLineStrip());
      }
    });
    return button;
  }

  private CloseButton createRemoveHoleButton(HoleUI holeUI) {
    CloseButton button = new CloseButton();
    button.setToolTipText(VREditorI18N.get("Remove_Hole"));
    button.addActionListener(e -> {
      // hole stays null until the pane's first update binds it; until then the button does
      // nothing.
      if (holeUI.hole != null) {
        LineStrip prevLineStrip = property.get().cloneLineStrip();
        holeUI.hole.remove();
        lineStripListener.requestPropertyChange(property, prevLineStrip, lineStripUI.prevLineStrip.cloneLineStrip());
      }
    });
    return button;
  }


  //
  // Property editing UI for the line strip
  //

  class LineStripUI extends CollapsablePane {
    BooleanEditor closedEditor;
    /**
     * Holds the closed-state editor first, then the corner panes in corner order.
     */
    CollapsablePanes content = new CollapsablePanes();
    List<CornerUI> cornerUIs = new ArrayList<>();
    /**
     * This is the working copy that every button and child editor changes; it is replaced on each
     * property change.
     */
    LineStrip prevLineStrip = null;     // the LineStrip when last updated called

    LineStripUI (LineStrip lineStrip) {
      CollapsableHeader header = new CollapsableHeader(i18n("header", "Room"));
      header.setOpaque(false);
      // header decorations
      JButton addCornerButton = createAddCornerButton(this);
      header.add(addCornerButton);

      content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));
      init(header, content, null, true);
      closedEditor = new BooleanEditor(subPropertyListener, lineStrip.closed);
      content.add(closedEditor);
      // The first update creates one corner pane per corner of the given strip.
      update(lineStrip);
    }

    void update(LineStrip lineStrip) {
      // update corners
      boolean changes = false;
      // Reference comparison: only a different strip object rebinds the closed editor, while the
      // same copy just syncs the panes.
      if (prevLineStrip != lineStrip) {
        prevLineStrip = lineStrip;
        // update closed state editor
        closedEditor.setProperty(lineStrip.closed);
      }

      // create corner UIs if more corners
      for (int i = 0; i < lineStrip.corners.size(); i++) {
        LineStrip.Corner corner = lineStrip.corners.get(i);
        // Panes match corners by index; a missing pane is created and appended, and each pane is
        // then updated so it rebinds to whatever corner now sits at its index.
        if (cornerUIs.size() <= i) {
          changes = true;
          CornerUI cornerUI = new CornerUI(corner);
          cornerUIs.add(cornerUI);
          content.add(cornerUI, "growx, wrap 0");
        }
        changes |= cornerUIs.get(i).update(corner);
      }

      // remove unused corner UIs
      while (cornerUIs.size() > lineStrip.corners.size()) {
        // Extra panes are dropped from the end, which detaches their editors and takes them out of
        // the content panel.
        cornerUIs.remove(cornerUIs.size()-1).remove();
        changes = true;
      }

      // Layout is redone only when a pane was added or removed, here or inside a corner pane.
      if (changes) {
        revalidate();
        repaint();
      }
    }

    public void removeListeners() {
      closedEditor.removeListeners();
    }
  }


  //
  // Property editing UI for corners
  //

  class CornerUI extends CollapsablePane {
    CollapsablePanes content = new CollapsablePanes();
    /**
     * Corner this pane edits; update swaps it together with the bindings of the x and y editors.
     */
    LineStrip.Corner corner;
    NumberPropertyEditor xEditor;
    NumberPropertyEditor yEditor;
    List<HoleUI> holeUIs = new ArrayList<>();

    CornerUI(LineStrip.Corner corner) {
      this.corner = corner;

      content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));
      CollapsableHeader header = new CollapsableHeader(i18n("cornerHeader", "Corner"));
      header.setOpaque(false);

      // header decorations
      if (isRoom()) {
        JButton addHoleButton = createAddHoleButton(this);
        header.add(addHoleButton);
      }
      JButton splitButton = createSplitButton(this);
      header.add(splitButton);
      CloseButton removeButton = createRemoveCornerButton(this);
      header.add(removeButton);

      init(header, content, null, true);

      xEditor = new NumberPropertyEditor(subPropertyListener, corner.x);
      yEditor = new NumberPropertyEditor(subPropertyListener, corner.y);

      content.add(xEditor, "growx, wrap");
      content.add(yEditor, "growx, wrap");
    }

    public boolean update(LineStrip.Corner corner) {
      // update corners
      if (this.corner != corner) {
        this.corner = corner;
        xEditor.setProperty(corner.x);
        yEditor.setProperty(corner.y);
      }

      // update holes editors
      boolean changes = false;
      // Holes listed under a corner belong to the line leaving it; with no such line the list is
      // empty and all hole panes are removed.
      LineStrip.Line line = corner.getNextLine();
      List<Hole> holes = line != null ? line.getHoles() : new ArrayList();
      for (int i = 0; i < holes.size(); i++) {
        Hole hole = holes.get(i);
        // Same index matching as for corners; a new HoleUI gets its hole from the update call
        // right after.
        if (holeUIs.size() <= i) {
          changes = true;
          HoleUI holeUI = new HoleUI(hole);
          holeUIs.add(holeUI);
          content.add(holeUI, "growx, wrap 0");
        }
        holeUIs.get(i).update(hole);
      }

      // remove unused hole UIs
      while (holeUIs.size() > holes.size()) {
        holeUIs.remove(holeUIs.size()-1).remove();
        changes = true;
      }
      // True only when hole panes were added or removed; rebinding alone does not force a
      // relayout.
      return changes;
    }

    /**
     * Detaches the coordinate editors, then takes the pane out of its parent, or only logs if it
     * has none.
     */
    public void remove() {
      xEditor.removeListeners();
      yEditor.removeListeners();

      Container parent = getParent();
      if (parent != null)
        parent.remove(this);
      else
        System.err.println("Failed to remove line");
    }
  }


  //
  // Property editing UI for holes
  //

  class HoleUI extends CollapsablePane {
    CollapsablePanes content = new CollapsablePanes();
    /**
     * The editors are bound in the constructor, but this field stays null until update sets it;
     * the remove-hole button checks it.
     */
    Hole hole = null;
    EnumEditor typeEditor;
    NumberPropertyEditor xEditor, yEditor, wEditor, hEditor;

    HoleUI(Hole hole) {
      content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));
      // The header text is fixed and is not taken from the strip's i18n map.
      CollapsableHeader header = new CollapsableHeader("Hole");
      header.setOpaque(false);

      // header decorations
      CloseButton removeButton = createRemoveHoleButton(this);
      header.add(removeButton);

      init(header, content, null, true);

      typeEditor = new EnumEditor(subPropertyListener, hole.type);
      xEditor = new NumberPropertyEditor(subPropertyListener, hole.x);
      yEditor = new NumberPropertyEditor(subPropertyListener, hole.y);
      wEditor = new NumberPropertyEditor(subPropertyListener, hole.width);
      hEditor = new NumberPropertyEditor(subPropertyListener, hole.height);

      content.add(typeEditor, "growx, wrap");
      content.add(xEditor, "growx, wrap");
      content.add(yEditor, "growx, wrap");
      content.add(wEditor, "growx, wrap");
      content.add(hEditor, "growx, wrap");
    }

    void update(Hole hole) {
      // rebind the editors when the hole is replaced
      if (this.hole != hole) {
        // On the first update this.hole is null, so the editors are rebound to the same hole they
        // were built with.
        this.hole = hole;
        typeEditor.setProperty(hole.type);
        xEditor.setProperty(hole.x);
        yEditor.setProperty(hole.y);
        wEditor.setProperty(hole.width);
        hEditor.setProperty(hole.height);
      }
    }

    public void remove() {
      // All five editors are detached before the pane leaves its parent; with no parent it only
      // logs.
      typeEditor.removeListeners();
      xEditor.removeListeners();
      yEditor.removeListeners();
      wEditor.removeListeners();
      hEditor.removeListeners();

      Container parent = getParent();
      if (parent != null)
        parent.remove(this);
      else
        System.err.println("Failed to remove hole");
    }
  }
}
