package no.zenriro.hvrc.lodtool.gui;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.Hashtable;

import org.jogamp.java3d.BoundingBox;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.lodtool.navigation.SharedNavigationToolbar;
import no.zenriro.hvrc.navigation.NavigationToolbar;

/**
 * Title: ViewerControlPanel
 * 
 * Description: A JPanel to hold two ViewerPanels, containing the original and
 * modified images, and some controls.
 */

public class ViewerControlPanel extends JPanel implements DistanceViewer {
    // have to save these references so that we can set the distance when the
    // distance slider is changed
    protected ViewerPanel original, modified;

    // need to save the references of components so we can get to them
    // when we change the enabled state
    protected JLabel heading, origTitle, modTitle;

    protected JCheckBox light;

    // used to format the displayed distance
    protected DecimalFormat distanceFormat = new DecimalFormat("#.000");

    // used to ensure that we only change the value of the distance
    // slider when we want to
    protected boolean updatingSliderValue = false;

    // reference to the navigation toolbar
    protected NavigationToolbar navToolbar;

    // reference to the light toggle button
    protected JButton lightButton;

    // reference to a distance display label
    protected JLabel distanceLabel;

    // reference to two icons that signify if the light is on or off
    protected ImageIcon lightOnIcon, lightOffIcon;

    // hook to an outside display distance listener since the ViewerPanels
    // have exclusive rights to this method.
    protected DistanceViewer distanceViewer = null;

    // reference to the level of detail slider
    protected JSlider distanceSlider;

    // Constructor
    public ViewerControlPanel() {
	// the heading
	setLayout(new BorderLayout());
	heading = new JLabel("VRML Viewers", JLabel.CENTER);
	add(heading, BorderLayout.NORTH);

	// create a shared navigation toolbar
	navToolbar = new SharedNavigationToolbar();
	navToolbar.setAllowUserStateChange(true);

	// add each view to a panel with a centered border title
	original = new ViewerPanel(navToolbar);
	JPanel origPanel = new JPanel(new BorderLayout());
	origPanel.add(original, BorderLayout.CENTER);
	origTitle = new JLabel("Original", JLabel.CENTER);
	origPanel.add(origTitle, BorderLayout.SOUTH);
	modified = new ViewerPanel(navToolbar);
	JPanel modPanel = new JPanel(new BorderLayout());
	modPanel.add(modified, BorderLayout.CENTER);
	modTitle = new JLabel("Modified", JLabel.CENTER);
	modPanel.add(modTitle, BorderLayout.SOUTH);

	// update each viewer if the other frame number changes in the case
	// of viewer locking
	modified.setFrameUpdateListener(original);
	original.setFrameUpdateListener(modified);

	// set the layout to be a grid that will be resized everytime the
	// window size changes
	JPanel viewerPanel = new JPanel(new GridLayout(1, 2, 10, 5));
	viewerPanel.add(origPanel);
	viewerPanel.add(modPanel);
	add(viewerPanel, BorderLayout.CENTER);

	// create the level of detail slider
	distanceSlider = new JSlider(JSlider.VERTICAL);
	distanceSlider.addChangeListener(new SliderListener());
	resetSliderProperties();
	// Starts at 5 to match the "5" shown in distanceLabel and the 5.0 used by reset().
	setSliderValue(5);
	add(distanceSlider, BorderLayout.EAST);

	// update this class so that it gets notified of changes with the viewer
	// panels
	original.setDistanceViewer(this);
	modified.setDistanceViewer(this);

	// create the combined light/navigation panel
	JPanel inputPanel = new JPanel(new FlowLayout());
	inputPanel.add(navToolbar);

	// add the light toggle button
	lightOnIcon = new ImageIcon(ClassLoader
		.getSystemResource("no/zenriro/hvrc/lodtool/images/light_on.gif"));
	lightOffIcon = new ImageIcon(ClassLoader
		.getSystemResource("no/zenriro/hvrc/lodtool/images/light_off.gif"));
	lightButton = new JButton(lightOnIcon);
	lightButton.setPreferredSize(new Dimension(30, 30));
	lightButton.setToolTipText("Light");
	lightButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// enable or disable the lights depending on
		// the lightButton state
		enableLight(lightButton.getIcon() == lightOffIcon);
	    }
	});
	inputPanel.add(lightButton);

	// add the distance indicator
	distanceLabel = new JLabel("Distance: "
		+ distanceFormat.format(Double.valueOf("5").doubleValue()));
	Dimension d = new Dimension(150, 30);
	distanceLabel.setMinimumSize(d);
	distanceLabel.setPreferredSize(d);
	distanceLabel.setMaximumSize(d);
	inputPanel.add(distanceLabel);

	// add the control panel with navigation and light options
	add(inputPanel, BorderLayout.SOUTH);
    }

    private void resetSliderProperties() {
	// set some of the distance slider's properties
	try {
	    distanceSlider.setMajorTickSpacing(10);
	    distanceSlider.setMaximum(100);
	    distanceSlider.setPaintTicks(true);
	    distanceSlider.setPaintLabels(true);
	} catch (Exception e) {
	}
    }

    private void setMaxSliderValue(float distance) {
	// attempt to make a good level of detail distance based on
	// the distance passed in: a tenth of it, rounded down to a
	// multiple of 5, plus 5
	float step = distance / 10f;
	// Tick spacing is a tenth of the distance, rounded down to a multiple of 5, plus 5, so it is
	// at least 5 for non-negative distances. For 123: 12.3 becomes 15.
	int tickDistance = (int) (step - step % 5f + 5f);

	// attempt to round up the distance to a decent number
	int maxDistance = (int) Math.ceil(distance);
	if (maxDistance % tickDistance == 0) {
	    maxDistance += tickDistance;
	} else {
	    int fix = maxDistance % tickDistance;
	    maxDistance -= fix;
	    maxDistance += tickDistance;
	}

	// update the slider based on these new values
	try {
	    distanceSlider.setMaximum(maxDistance);
	    distanceSlider.setMajorTickSpacing(tickDistance);
	    distanceSlider.setMinorTickSpacing(tickDistance);

	    Hashtable labelTable = distanceSlider.createStandardLabels(
		    tickDistance, 0);
	    distanceSlider.setLabelTable(labelTable);

	    distanceSlider.setPaintLabels(true);
	    distanceSlider.setPaintTicks(true);
	} catch (Exception e) {
	}
    }

    public void enableLight(boolean enable) {
	lightButton.setIcon(enable ? lightOnIcon : lightOffIcon);
	original.enableLight(enable);
	modified.enableLight(enable);
    }

    public boolean isLit() {
	// Relies on reference identity with the shared icon instances set in enableLight.
	return lightButton.getIcon() == lightOnIcon;
    }

    public BoundingBox getOriginalBoundingBox() {
	return original.getViewerBoundingBox();
    }

    public BoundingBox getModifiedBoundingBox() {
	return modified.getViewerBoundingBox();
    }

    public void loadOriginalFile(File modelFile)
	    throws IncorrectFormatException, ParsingErrorException,
	    FileNotFoundException {
	original.showFile(modelFile);
    }

    public void loadModifiedFile(File modelFile)
	    throws IncorrectFormatException, ParsingErrorException,
	    FileNotFoundException {
	modified.showFile(modelFile);
    }

    public void loadModifiedFiles(File[] modelFiles, float[] distances, 
	    boolean keepViewpoint) 
	throws IncorrectFormatException, ParsingErrorException, FileNotFoundException {
	modified.showFiles(modelFiles, distances, keepViewpoint);
	// distances must hold at least one entry; its last entry sets the slider range.
	setMaxSliderValue(distances[distances.length - 1]);
    }
    
    public void setDistanceViewer(DistanceViewer distanceViewer) {
	this.distanceViewer = distanceViewer;
    }
    
    public void loadModifiedFiles(File[] modelFiles, float[] distances) 
	    throws IncorrectFormatException, ParsingErrorException, FileNotFoundException {
	loadModifiedFiles(modelFiles, distances, true);
    }

    public double getModelDistance() {
	return original.getModelDistance();
    }

    public boolean isLocked() {
	return modified.isLocked();
    }

    public void lockAtCurrentLevel() {
	// Lock calls are ignored while already locked, so the title is set once.
	if (!modified.isLocked()) {
	    modified.lockAtCurrentLevel();
	    modTitle.setText("Modified (Locked)");
	}
    }

    public void lockAtLevel(int levelID) {
	if (!modified.isLocked()) {
	    modified.lockAtLevel(levelID);
	    modTitle.setText("Modified (Locked)");
	}
    }

    public void lockLevelAtDistance(float distance) {
	if (!modified.isLocked()) {
	    modified.lockLevelAtDistance(distance);
	    modTitle.setText("Modified (Locked)");
	}
    }

    public void unlockViewer(boolean updateViewPos) {
	if (modified.isLocked()) {
	    modified.unlockViewer(updateViewPos);
	}
	// Also reset when loading new levels has already unlocked the viewer.
	modTitle.setText("Modified");
    }

    public void unlockViewer() {
	unlockViewer(true);
    }

    public void setModelDistance(float distance) {
	original.setModelDistance(distance);
	modified.setModelDistance(distance);
	// The slider listener is suppressed here, so this does not call back into setModelDistance.
	setSliderValue((int) distance);
    }

    public void setEnabled(boolean enable) {
	heading.setEnabled(enable);
	origTitle.setEnabled(enable);
	modTitle.setEnabled(enable);
	navToolbar.setAllowUserStateChange(enable);
	distanceSlider.setEnabled(enable);
	original.setEnabled(enable);
	modified.setEnabled(enable);
	lightButton.setEnabled(enable);
	distanceLabel.setEnabled(enable);
    }

    public void reset() {
	original.reset();
	original.setModelDistance(5.0);

	modified.reset();
	modified.setModelDistance(5.0);

	enableLight(true);
	resetSliderProperties();
	setSliderValue(5);
    }

    protected void setSliderValue(int distance) {
	// Set before and cleared after the slider update, so the ChangeEvent it fires is ignored by
	// SliderListener.
	updatingSliderValue = true;

	try {
	    distanceSlider.setValue(distance);
	} catch (Exception e) {
	}

	updatingSliderValue = false;
    }

    public void displayDistance(float distance) {
	distanceLabel.setText("Distance: " + distanceFormat.format(distance));
	setSliderValue((int) distance);

	if (distanceViewer != null) {
	    distanceViewer.displayDistance(distance);
	}
    }

    class SliderListener implements ChangeListener {
	public void stateChanged(ChangeEvent e) {
	    JSlider source = (JSlider) e.getSource();
	    float desiredDistance = 0;

	    // Only user-driven slider moves reach the viewers.
	    if (!updatingSliderValue) {
		desiredDistance = (float) source.getValue();
		setModelDistance(desiredDistance);
	    }
	}
    }
}
