/*
 * Builds a test scene of 100 randomly placed boxes that mixes opaque, blended and
 * depth-buffer-disabled appearances. It renders the scene with geometry-level transparency sorting
 * through a custom comparator. The fixed random seed gives the same scene on every run, so the
 * drawing order can be compared between runs. An examine behavior drives the camera, and the scene
 * is shown in a Swing frame.
 */
package no.zenriro.hvrc.utils.j3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Random;

import javax.swing.JFrame;

import no.zenriro.hvrc.utils.j3d.geometry.IndexedBox;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTrianglesGeometry;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.utils.j3d.sort.TransparencyComparator;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TransparencySortMap;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;

public class TransparencyBug {

	public static void main(String[] args) {
		Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		canvas.setSize(800, 600);
		SimpleUniverse universe = new SimpleUniverse(canvas);
		TransformGroup tg = universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
		ExamineBehavior eb = new ExamineBehavior(canvas, tg);
		BranchGroup branchGroup = SGUtils.createBranchGroup();

		branchGroup.addChild(SGUtils.createDirectionalLight(new Color3f(1, 1, 1), new Vec3(0.2f, -1, -0.5f)));
		branchGroup.addChild(SGUtils.createDirectionalLight(new Color3f(1, 1, 1), new Vec3(-0.5f, 1, -1.5f)));

		Random rand = new Random(1234567L);
		int count = 100;
		for (int i = 0; i < count; i++) {
			// Each coordinate is drawn from [0,1), shifted to [-0.5,0.5) and scaled by 1.8, which
			// gives the range [-0.9,0.9).
			Vec3 position = new Vec3(rand.nextFloat(), rand.nextFloat(), rand.nextFloat()).sub(0.5f, 0.5f, 0.5f).scale(1.8);
			Group shape;
			// The nested draws give about 10% large white opaque boxes, 18% red blended boxes
			// without depth testing, 64.8% green blended boxes and 7.2% blue sortable boxes; each
			// draw uses a random value, so changing the order changes the whole scene.
			if (rand.nextFloat() < 0.1f) {
				shape = SGUtils.createTransformGroup(position, new Box(0.5f, 0.5f, 0.5f, createAppearance(Color.WHITE, false, false)));
			} else {
				if (rand.nextFloat() < 0.2f) {
					shape = SGUtils.createTransformGroup(position, new Box(0.1f, 0.1f, 0.1f, createAppearance(Color.RED, true, true)));
				} else {
					if (rand.nextFloat() < 0.9f) {
						shape = SGUtils.createTransformGroup(position, new Box(0.1f, 0.1f, 0.1f, createAppearance(Color.GREEN, true, false)));
					} else {
						SortableShape boxShape2 = new SortableShape(new IndexedTrianglesGeometry(new IndexedBox(0.1f, 0.1f, 0.1f)).geom, createAppearance(Color.BLUE, true,
								true));
						// Gives this shape an explicit sort value for the custom transparency
						// comparator.
						boxShape2.setSortValue(10);
						shape = SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(position, boxShape2));
					}
				}
			}
			Widget3D w = new Widget3D(shape);
			// About half the widgets start hidden, so the sort also meets invisible shapes.
			w.setVisible(rand.nextBoolean());
			branchGroup.addChild(w);
		}

		// Sets the starting camera from a fixed rotation and the examine behavior's distance
		// before the branch graphs are added.
		Mat4 transform = new Mat4();
		transform.rotateEuler(-0.7f, -0.2f, 0);
		transform.translate(0, 0, eb.distance);
		tg.setTransform(transform);
		universe.addBranchGraph(branchGroup);
		universe.addBranchGraph(SGUtils.wrapInBrancGroup(eb));

		// Sorts transparent geometry one geometry at a time and lets the comparator decide the
		// order for this view.
		canvas.getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
		TransparencySortMap.setComparator(canvas.getView(), new TransparencyComparator());

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(canvas, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Blended appearances use a fixed transparency of 0.5, and noDepth turns off the depth buffer,
	 * so those shapes do not hide what is behind them.
	 */
	private static Appearance createAppearance(Color color, boolean alpha, boolean noDepth) {
		Appearance app = new Appearance();
		Material mat = new Material();
		mat.setDiffuseColor(new Color3f(color.getColorComponents(null)));
		app.setMaterial(mat);
		if (alpha) {
			app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f));
		}
		if (noDepth) {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setDepthBufferEnable(false);
			app.setRenderingAttributes(ra);
		}
		return app;
	}

}
