/*
 * Exposes what a running program shares with its parts: its name, world, main window, training
 * viewer, home folder, preferences, and a lookup by interface type.
 */
package no.zenriro.hvrc.vreng.application;

import javax.swing.JFrame;

import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

public interface Application {
  String getApplicationName();
  
  World getWorld();
  
  JFrame getFrame();
  
  TrainingViewer getTrainingViewer();
  
  String getHomeDirectory();
  
  ApplicationPreferences getPreferences();

  <T> T get(Class<T> interfazz);
}
