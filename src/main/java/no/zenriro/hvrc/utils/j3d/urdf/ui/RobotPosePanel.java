/*
 * Panel that lists one JointControlPanel per movable joint of a robot, stacked one per row by
 * MigLayout's wrap constraint. setModel appends rows without removing the old ones, so callers
 * clear the panel first, as URDFViewer does.
 */
package no.zenriro.hvrc.utils.j3d.urdf.ui;

import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFRobotElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.joint.URDFJointElement;

import org.jogamp.java3d.Node;

public class RobotPosePanel extends JPanel {

  public RobotPosePanel() {
    this.setLayout(new MigLayout());
  }

  public void setModel(URDFRobotElement robotElement, Hashtable<String, Node> nodes) {
    robotElement.elements.forEach((e) -> {
      if (e instanceof URDFJointElement) {
        String type = ((URDFJointElement) e).type;
        // Floating and planar joints also get a panel, which then shows only its unsupported-type
        // label; any other type gets no row.
        if (type.equalsIgnoreCase("revolute") || type.equalsIgnoreCase("continuous") || type.equalsIgnoreCase("prismatic")) {
          add(new JointControlPanel((URDFJointElement) e, nodes), "wrap");
        } else if (type.equalsIgnoreCase("floating")) {
          add(new JointControlPanel((URDFJointElement) e, nodes), "wrap");
          System.out.println("Floating joints not yet supported in " + getClass());
        } else if (type.equalsIgnoreCase("planar")) {
          add(new JointControlPanel((URDFJointElement) e, nodes), "wrap");
          System.out.println("Planar joints not yet supported in " + getClass());
        }
      }
    });

    // Revalidates and repaints the whole tree so rows added after the panel is shown appear.
    SwingUtilities.updateComponentTreeUI(this);
  }

  public void clear() {
    removeAll();
    SwingUtilities.updateComponentTreeUI(this);
  }

}
