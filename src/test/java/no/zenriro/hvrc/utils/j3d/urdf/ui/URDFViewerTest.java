/*
 * Opens a URDF viewer, points its private urdfFile field at a one-joint model and calls the
 * private loadModel twice through reflection. It then checks that the pose panel holds one row.
 * Viewer creation, loading, reading the panel and dispose all run on the Swing event thread.
 */
package no.zenriro.hvrc.utils.j3d.urdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading a URDF model again shows the joint sliders of that model alone. */
class URDFViewerTest {

	@Test
	void reloadReplacesTheJointSliders(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("robot.urdf");
		Files.writeString(file, "<robot name='r'><link name='base'><visual><geometry><box size='1 1 1'/></geometry></visual></link><link name='arm'/>"
				+ "<joint name='j' type='revolute'><parent link='base'/><child link='arm'/><axis xyz='0 0 1'/>"
				+ "<limit lower='-1' upper='1'/></joint></robot>");
		URDFViewer[] viewer = new URDFViewer[1];
		// The one-element array lets the lambda hand back the viewer built on the event thread.
		SwingUtilities.invokeAndWait(() -> viewer[0] = new URDFViewer());
		Field urdfFile = URDFViewer.class.getDeclaredField("urdfFile");
		urdfFile.setAccessible(true);
		urdfFile.set(viewer[0], file.toFile());
		Method loadModel = URDFViewer.class.getDeclaredMethod("loadModel");
		loadModel.setAccessible(true);
		Field posePnl = URDFViewer.class.getDeclaredField("posePnl");
		posePnl.setAccessible(true);
		int[] rows = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				loadModel.invoke(viewer[0]);
				// A second load of the same file must replace the sliders of the first.
				loadModel.invoke(viewer[0]);
				rows[0] = ((JPanel) posePnl.get(viewer[0])).getComponentCount();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			viewer[0].dispose();
		});
		// The model has exactly one joint, so a second load that appended rather than replaced
		// would leave 2 rows.
		assertEquals(1, rows[0]);
	}
}
