/*
 * Manual demo of the HUD path: it builds a test quad and puts it in the CENTER anchor group. It
 * then binds the anchor groups to a ViewTracker following the viewer's view and adds the anchor
 * root under viewer.viewTG, the same group the tracker attaches its per-frame behavior to, while a
 * ColorCube is shown as the scene.
 */
package no.zenriro.hvrc.utils.j3d.hud;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import no.zenriro.hvrc.utils.j3d.ImageQuad;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.ColorCube;

public class Main {

	public static void main(String[] args) {
		BranchGroup bg = createTestImageQuad();

		ObjectViewer viewer = new ObjectViewer();
		ViewTracker tracker = new ViewTracker(viewer.canvas3D.getView(), viewer.viewTG);

		AnchorGroups anchorGroups = new AnchorGroups();
		anchorGroups.getGroup(AnchorGroups.Anchor.CENTER).addChild(bg);
		// The binding is not stored; its constructor registers it with the tracker's listeners,
		// which keep it active.
		new AnchorGroupViewBinding(anchorGroups, tracker);

		viewer.viewTG.addChild(anchorGroups.getRootBG());

		viewer.set(SGUtils.wrapInBrancGroup(new ColorCube()));
		viewer.showInJFrame();
	}

	public static BranchGroup createTestImageQuad() {
		// A black filled oval covering the whole 256x256 image plus a red diagonal from the
		// top-left corner makes the quad's extent and orientation visible.
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = img.getGraphics();
		g.setColor(Color.black);
		g.fillOval(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.RED);
		g.drawLine(0, 0, 100, 100);
		ImageQuad qd = new ImageQuad(img, false, false);

		TransformGroup tg = SGUtils.createTransformGroup(new Mat4(), qd);
		BranchGroup bg = SGUtils.wrapInBrancGroup(tg);
		bg.addChild(new ColorCube());
		return bg;
	}
}
