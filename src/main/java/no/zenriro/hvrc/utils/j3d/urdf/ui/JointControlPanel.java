/*
 * Swing row for one joint, made of a name label, a 0–100 slider whose ends are labelled with the
 * joint's minimum and maximum, and a label showing the current value. Each slider move maps the
 * position linearly onto that range and passes the value, with the node table, to
 * RobotUtils.setJointValue.
 */
package no.zenriro.hvrc.utils.j3d.urdf.ui;

import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import no.zenriro.hvrc.utils.j3d.urdf.robot.joint.URDFJointElement;
import no.zenriro.hvrc.utils.j3d.urdf.util.RobotUtils;

import org.jogamp.java3d.Node;

public class JointControlPanel extends JPanel {

  public JointControlPanel(URDFJointElement je, Hashtable<String, Node> nodes) {
    // A null joint or node table leaves the panel empty.
    if (je == null || nodes == null) {
      return;
    }

    if (!je.type.equalsIgnoreCase("continuous") && !je.type.equalsIgnoreCase("revolute") && !je.type.equalsIgnoreCase("prismatic")) {
      add(new JLabel("Unsupported joint type: " + je.type));
      return;
    }

    add(new JLabel(je.name));

    // Revolute and prismatic joints without a limit element keep 0 to 0, so every slider position
    // yields 0.
    double min = 0;
    double max = 0;
    
    if ((je.type.equalsIgnoreCase("continuous"))) {
      min = -Math.PI;
      max = Math.PI;
    } else {
      if (je.limitElement != null) {
        min = je.limitElement.lower;
        max = je.limitElement.upper;
      }
    }

    DecimalFormat df = new DecimalFormat("0.00");
    JLabel minLabel = new JLabel(df.format(min));
    JLabel maxLabel = new JLabel(df.format(max));
    double range = max - min;
    JLabel currentLabel = new JLabel(df.format(min + range * 0.5));
    Hashtable labelTable = new Hashtable();
    labelTable.put(0, minLabel);
    labelTable.put(100, maxLabel);

    
    JSlider jSlider = new JSlider(0, 100, 50);
    jSlider.setLabelTable(labelTable);
    jSlider.setPaintLabels(true);
    // These copies are needed because the lambda may capture only effectively final locals, and
    // min and max are reassigned above.
    double finalMin = min;
    double finalMax = max;
    jSlider.addChangeListener((ChangeEvent e) -> {
      // Example: lower -1.0, upper 1.0 and slider 75 give -1.0 + 0.75 × 2.0 = 0.5.
      double newValue = finalMin + (jSlider.getValue() / 100.0) * (finalMax - finalMin);
      RobotUtils.setJointValue(je, nodes, newValue);
      currentLabel.setText(df.format(newValue));
    });

    add(jSlider);
    add(currentLabel);

  }

}
