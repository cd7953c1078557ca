package no.zenriro.hvrc.utils.preferences;

import javax.swing.JComponent;

/**
 * updateFields loads values from the stored preferences into the widgets; apply writes the widget
 * values back.
 */
public interface PreferenceTab
{

  /** Get the title of this tab, used in the tab list on the left and the name of the tab title
   */
  public String getTitle();

  /** Get the tab component to be added in the center panel
   */
  public JComponent getComponent();

  /** The "apply" button has been pressed, store the data in preferences
   *
   */
  public void apply();

  /** External change of prefs, update fields to reflect this
   *
   */
  public void updateFields();
}
