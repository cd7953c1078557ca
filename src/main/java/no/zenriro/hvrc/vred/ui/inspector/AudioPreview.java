/*
 * Shows a Play and a Stop button for one audio URL and drives the shared sound system from their
 * clicks. Each click first stops the stream this panel last started, and Play then starts a new
 * non-looping stream. stop lets the owner silence the preview when it is discarded.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.audio.Attenuation;
import no.zenriro.hvrc.vreng.audio.AudioSystem;

import paulscode.sound.SoundSystem;

/**
 * Provides play and stop buttons for an audio file
 */
public class AudioPreview extends JPanel implements ActionListener {

   private JButton playBtn = new JButton(VREditorI18N.get("Play")); //$NON-NLS-1$
   private JButton stopBtn = new JButton(VREditorI18N.get("Stop")); //$NON-NLS-1$
   private URL url;
   /**
    * Name the sound system returned for the last stream started here; null until Play is first
    * pressed.
    */
   private String sourceName;

   public AudioPreview(URL url) {
      super();
      this.url = url;

      playBtn.addActionListener(this);
      add(playBtn);
      stopBtn.addActionListener(this);
      add(stopBtn);
   }

   public void stop() {
      if (sourceName != null) {
         AudioSystem.getSoundSystem().stop(sourceName);
      }
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      SoundSystem sys = AudioSystem.getSoundSystem();
      // Stopping before checking which button fired keeps at most one stream from this panel
      // playing; for the Stop button nothing more is needed.
      if (sourceName != null) {
         sys.stop(sourceName);
      }
      if (e.getSource() == playBtn) {
         String file = url.getFile();
         // The URL's file part is passed as the stream's name, with no looping and no attenuation.
         sourceName = sys.quickStream(false, // priority
               url,
               file,
               false, // toLoop
               0,
               0,
               0,
               Attenuation.NONE.getSoundSystemAttenuation(),
               0);
      }

   }
}
