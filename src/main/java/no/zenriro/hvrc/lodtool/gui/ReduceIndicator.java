/*
 * Modal progress dialog for reduction runs. It shows a title line and two 0–100 progress bars,
 * with an OK button that stays disabled until the expected number of runs has reported. Progress
 * calls set the label and bars. Each reductionDone call counts one run down, puts the error and
 * warning counts in the label, and forwards the result to an optional listener. The window's close
 * control does nothing, so OK is how it closes. Because the dialog is modal, showDialog does not
 * return until it closes.
 */
package no.zenriro.hvrc.lodtool.gui;

import com.trapezium.factory.FactoryData;
import com.trapezium.util.ProgressIndicator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import no.zenriro.hvrc.lodtool.ReduceResponseListener;

/**
 * Simple dialog for providing information back
 * to the user from the reduction process.
 */
public class ReduceIndicator extends JDialog implements ProgressIndicator, ReduceResponseListener, ActionListener {

  /**
   * title holds the text shown in titleLabel. getTitle gives the window title, which the window
   * shows when it opens.
   */
  private String title = "";
  private String text = "";
  private int percent = 0;
  private int altPercent = 0;
  /**
   * Stored and returned only; nothing here paints with it.
   */
  private Color color = null;
  private JLabel titleLabel;
  private JLabel textLabel;
  private JProgressBar progress;
  private JProgressBar altProgress;
  private JButton okButton;
  private boolean almostFinished = false;
  private JFrame parent;
  protected ReduceResponseListener listen = null;
  /**
   * Runs still expected before OK is enabled; defaults to one.
   */
  private int numIterations = 1;

  public ReduceIndicator(JFrame parent) {
    super(parent, true);
    // Uses the window-title setter because the overridden setTitle writes to titleLabel, which
    // does not exist until setupGUI runs.
    this.setWindowTitle("Reducing...");
    this.parent = parent;
    this.setSize(300, 100);
    putInPlace(parent);
    setupGUI();
  }

  public void setNumberIterationsBeforeOK(int iterations) {
    // Zero or negative counts become 1. Example: 3 means OK enables on the third reductionDone
    // call.
    this.numIterations = (iterations > 0) ? iterations : 1;
  }

  public void setListener(ReduceResponseListener listen) {
    this.listen = listen;
  }

  /**
   * Puts the window roughly in the centre of the
   * parent window.
   *
   * @param parent
   */
  protected void putInPlace(JFrame parent) {

		// Example: a parent at (100,100) sized 800x600 and a 300x100 dialog give (100+250,
		// 100+250) = (350,350). A dialog larger than its parent gets a negative offset.
		if(parent == null) return;
    // PUT WINDOW IN RELATION TO CENTRE OF PARENT WINDOW
    try {
      Dimension pDim = parent.getSize();
      Point pOrig = parent.getLocation();
      Dimension wDim = this.getSize();
      pOrig.x += (int)((pDim.getWidth()-wDim.getWidth())/2.0);
      pOrig.y += (int)((pDim.getHeight()-wDim.getHeight())/2.0);
      this.setLocation(pOrig);
    } catch (Exception e) {
			// parent is not created or is not shown on screen.
		}
  }


  /**
   * PRIVATE METHODS -- GUI SETUP
   */
  private void setupGUI() {

    // MAIN GUI
    Container content = this.getContentPane();
    // The window close control is ignored; only OK disposes the dialog.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.setResizable(false);

    // CUSTOMIZABLE GUI COMPONENTS
    titleLabel = new JLabel(" ");
    textLabel = new JLabel(" ");
    progress = new JProgressBar(0, 100);
    progress.setValue(0);
    altProgress = new JProgressBar(0,100);
    progress.setValue(0);

    JPanel prog = new JPanel(new GridLayout(2,1));
    prog.add(progress);
    prog.add(altProgress);

    // ADD ELEMENTS
    content.setLayout(new BorderLayout());
    content.add(titleLabel, BorderLayout.NORTH);
    content.add(prog, BorderLayout.CENTER);

    // THE TEXT LABEL IS NOT ADDED
    okButton = new JButton("OK");
    okButton.setEnabled(false);
    okButton.addActionListener(this);
    content.add(okButton, BorderLayout.SOUTH);
  }

  public void setText(String text) {
    // Blank or whitespace-only text shows a single space; null text throws on trim.
    if (text.trim().equals("")) {
      textLabel.setText(" ");
    } else {
      textLabel.setText(text);
    }
  }

  /**
   * Sets the real window title, unlike the overridden setTitle below.
   */
  public void setWindowTitle(String title) {
    super.setTitle(title);
  }

  public void showDialog(String title) {
    this.setWindowTitle(title);
    this.show();
  }

  /**
   * ProgressIndicator IMPLEMENTATION
   */

  public void setTitle(String title) {
    // The ProgressIndicator title goes to the label at the top of the dialog, not to the window
    // frame.
    this.title = title;
    titleLabel.setText(title);
  }

  public String getTitle() {
    return super.getTitle();
  }

  public void setPercent(int percent) {
    this.percent = percent;
    progress.setValue(percent);
  }

  public void setAlternatePercent(int percent) {
    this.altPercent = percent;
    altProgress.setValue(percent);
  }

  public void setColor(Color ww) {
    this.color = ww;
  }

  public Color getColor() {
    return this.color;
  }

  /**
   * Clears the stored fields and both bars; the label texts, the remaining iteration count and
   * OK's state are kept.
   */
  public void reset() {
    this.text = "";
    this.title = "";
    this.altPercent = 0;
    this.percent = 0;
    progress.setValue(0);
    altProgress.setValue(0);
    this.color = null;
  }

  public void reductionDone(FactoryData fd) {
    String errors;
    int numErr = 0, numWarn = 0;

    // A null result still counts as a finished run, with no error summary.
    if (fd != null) {

        numErr = fd.getNumberErrors();
        numWarn = fd.getNumberWarnings();
        errors = ""+numErr+" errors, "+numWarn+" warnings.";

      // View debug prints
      System.out.println("Aborted: " + fd.getAborted());
      System.out.println("Exceptions: " + fd.getError());
      System.out.println("Non-conformances: " + fd.getNumberNonconformances());
      System.out.println("Error Summary: " + fd.getErrorSummaryString());
      System.out.println("Errors? " + fd.hasErrors() + ". Warnings? " + fd.hasWarnings() + ".");
    } else {
      errors = "";
    }

    // DONE
    setTitle("Finished. "+errors);
    // Each call uses up one iteration; the window title changes to Finished. only on the last one,
    // and OK stays disabled before that.
    --this.numIterations;
    if(this.numIterations <= 0)
      this.setWindowTitle("Finished.");
    okButton.setEnabled(this.numIterations <= 0);

    // RELAY MESSAGE
    if (listen!=null) {
      // Forwarded after this dialog's own label and button have been updated.
      listen.reductionDone(fd);
    }
  }

  public void actionPerformed(ActionEvent e) {
    // Only OK's events are handled; dispose closes the dialog and ends a modal show.
    if(e.getSource() == okButton) {
      dispose();
      return;
    }
  }
}
