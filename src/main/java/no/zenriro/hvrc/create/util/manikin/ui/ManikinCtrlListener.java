package no.zenriro.hvrc.create.util.manikin.ui;

import javax.swing.JComboBox;

import no.zenriro.hvrc.create.util.manikin.Manikin;

/**
 * ManikinCtrlListener.java This interface defines methods that inform subscribed classes of user actions that occur
 * on the manikin control window.
 * 
 */
public interface ManikinCtrlListener {
  /**
   * Called from the manikin control window; each boolean setter carries the new on or off state of
   * that option.
   */
  void setViewConeState(boolean viewCone);

  void setReachEnvelopeState(boolean viewCone);

  void sit();

  void stand();

  void addManikin(JComboBox manikinCombo);

  void deleteManikin();

  void setSelectedManikin(Manikin selectedManikin);

  void setCollisionDetectionState(boolean collisionDetection);

  void setManikinViewState(boolean viewManikin);

  void setManikinNavigationState(boolean manikinNavigation);

  void setViewConeProperties();

  void gotoManikin();

  void setManikinLocked(boolean locked);
}
