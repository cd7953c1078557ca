/*
 * Builds a Java3D extruded 3D text shape, wraps it in a scaling transform group and a branch
 * group, and hangs that branch group under the owning simulation object's transform on attach,
 * removing it again before detach. The Text3D node holds the current string and alignment, and the
 * setter and getter pairs read and write it directly. propertyChange routes edits of appearance,
 * height or depth, and font name or style to the live Shape3D, the scale transform or a rebuilt
 * Font3D. The Align and Style enums map Java3D and AWT int constants to localized display names,
 * and main shows one instance in a standalone window.
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;

import javax.swing.JFrame;

import no.zenriro.hvrc.navigation.tools.examine.j3d.ExamineBehavior;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.FontExtrusion;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

@I18N
public class Text extends SimulationComponent {

	public final Property<String> text = addMethod("Text");
	public final Property<Float> depth = addObjectProperty("Depth", 0.2f);
	public final Property<Float> height = addObjectProperty("Height", 1f);
	public final Property<Align> alignment = addMethod("Alignment");
	public final Property<String> fontName = addObjectProperty("FontName", "Arial");
	public final Property<Style> fontStyle = addObjectProperty("FontStyle", Style.PLAIN);
	@I18N(bundle = "no/zenriro/hvrc/vreng/primitives/primitives")
	public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());

	private final Shape3D textShape;
	private final BranchGroup rootBG;
	private final TransformGroup scaleTG;
	/**
	 * Field initializers run in textual order, so fontName and fontStyle are already set when
	 * createFont3D reads them here; moving this field above those properties would make
	 * createFont3D read null.
	 */
	private Text3D text3D = new Text3D(createFont3D(), SGI18N.get("Text")); 

	public Text() {
		// Java3D only allows attribute writes on a live or compiled node if the matching
		// capability was set beforehand, so these must be set before the node is attached;
		// propertyChange and the setters rely on them.
		text3D.setCapability(Text3D.ALLOW_ALIGNMENT_WRITE);
		text3D.setCapability(Text3D.ALLOW_CHARACTER_SPACING_WRITE);
		text3D.setCapability(Text3D.ALLOW_FONT3D_WRITE);
		text3D.setCapability(Text3D.ALLOW_POSITION_WRITE);
		text3D.setCapability(Text3D.ALLOW_STRING_WRITE);
		// The text starts centered on its origin.
		text3D.setAlignment(Text3D.ALIGN_CENTER);
		textShape = new Shape3D(text3D, appearance.get());
		textShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		this.scaleTG = SGUtils.createTransformGroup(new Vec3(), new Node[] { textShape });
		// The font is built at size 1 and extruded by a path of length 1, so height scales x and y
		// uniformly and depth scales only z; the defaults give scale (1, 1, 0.2), text about one
		// unit tall and 0.2 deep.
		scaleTG.setTransform(new Mat4().setScale(height.get(), height.get(), depth.get()));
		this.rootBG = SGUtils.wrapInBrancGroup(new Node[] { scaleTG });
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		Object source = event.getSource();
		if (event.getSource() == appearance) {
			updateAppearance();
		} else if (source == height || source == depth) {
			// The whole scale matrix is rebuilt from both current values, because either property
			// may be the one that changed.
			scaleTG.setTransform(new Mat4().setScale(height.get(), height.get(), depth.get()));
		} else if (source == fontName || source == fontStyle) {
			// A new Font3D is built and swapped in through setFont3D, which depends on
			// ALLOW_FONT3D_WRITE set in the constructor.
			Font3D font3D = createFont3D();
			text3D.setFont3D(font3D);
		}
	}

	private void updateAppearance() {
		textShape.setAppearance(appearance.get());
	}

	protected void setText(String text) {
		text3D.setString(text);
	}

	protected String getText() {
		return text3D.getString();
	}

	protected void setAlignment(Align align) {
		text3D.setAlignment(align.getAsInt());
	}

	protected Align getAlignment() {
		return Align.fromInt(text3D.getAlignment());
	}
	
	private Font3D createFont3D() {
		// A straight segment from x 0 to x 1 gives a plain, unbevelled extrusion one unit deep,
		// which the z scale then stretches to depth.
		Line2D.Float path = new Line2D.Float(0f, 0f, 1f, 0f);
		FontExtrusion extrusion = new FontExtrusion(path);
		Font font = new Font(fontName.get(), fontStyle.get().getAsInt(), 1);
		return new Font3D(font, extrusion);
	}

	@Override
	protected void attachedToWorld() {
		// Transform.addContent rejects a node that already has a parent, so
		// willBeDetachedFromWorld must remove rootBG before it can be attached again.
		getSimulationObject().getTransform().addContent(rootBG);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
	}

	public BranchGroup getRootBG() {
		return rootBG;
	}

	public static void main(String args[]) {
		try {
			Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
			canvas.setSize(640, 480);
			SimpleUniverse universe = new SimpleUniverse(canvas);
			// 90 degree field of view with a near clip of 0.01 and a far clip of 1000.
			canvas.getView().setFieldOfView(Math.toRadians(90));
			canvas.getView().setFrontClipDistance(.01);
			canvas.getView().setBackClipDistance(1e3);
			canvas
					.getView()
					.setTransparencySortingPolicy(
							org.jogamp.java3d.View.TRANSPARENCY_SORT_GEOMETRY);

			TransformGroup transformGroup = universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
			Transform3D transform = new Transform3D();
			// lookAt yields the world-to-eye matrix, so it is inverted to get the view platform's
			// placement: eye at (2, 5, 15) looking at the origin with y up.
			transform.lookAt(new Point3d(2, 5, 15), new Point3d(0, 0, 0), new Vector3d(0, 1, 0));
			transform.invert();
			transformGroup.setTransform(transform);
			new ExamineBehavior(canvas, transformGroup).setEnable(true);
			
			Text text = new Text();

			BranchGroup root = new BranchGroup();
			// The branch group is added straight to the universe, without a simulation object or
			// Transform.
			root.addChild(text.rootBG);
			universe.addBranchGraph(root);

			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			frame.setLayout(new BorderLayout());
			frame.add("Center", canvas);
			frame.pack();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public enum Align {
		ALIGN_FIRST(Text3D.ALIGN_FIRST), ALIGN_CENTER(Text3D.ALIGN_CENTER), ALIGN_LAST(Text3D.ALIGN_LAST);
		final int align;

		Align(int align) {
			this.align = align;
		}

		@Override
		public String toString() {
			switch (this) {
			case ALIGN_FIRST:
				return SGI18N.get("Align_First");

			case ALIGN_CENTER:
				return SGI18N.get("Align_Center");

			case ALIGN_LAST:
				return SGI18N.get("Align_Last");
			}
			// Reached only if a constant lacks a case in the switch above.
			return "";
		}

		public int getAsInt() {
			return align;
		}

		/**
		 * Inverse of getAsInt, used by getAlignment; any value other than the three Text3D
		 * constants throws.
		 */
		public static Align fromInt(int align) {
			switch (align) {
			case Text3D.ALIGN_FIRST:
				return ALIGN_FIRST;
			case Text3D.ALIGN_CENTER:
				return ALIGN_CENTER;
			case Text3D.ALIGN_LAST:
				return ALIGN_LAST;
			}
			throw new RuntimeException("Text alignment not supported " + align);
		}
	}

	public enum Style {
		/**
		 * BOLD_ITALIC is the bitwise OR of the two AWT flags, so it equals 3, and fromInt matches
		 * on that combined value.
		 */
		PLAIN(Font.PLAIN), BOLD(Font.BOLD), ITALIC(Font.ITALIC), BOLD_ITALIC(Font.BOLD | Font.ITALIC);
		final int style;

		Style(int style) {
			this.style = style;
		}

		@Override
		public String toString() {
			switch (this) {
			case PLAIN:
				return SGI18N.get("Plain");
			case BOLD:
				return SGI18N.get("Bold");
			case ITALIC:
				return SGI18N.get("Italic");
			case BOLD_ITALIC:
				return SGI18N.get("Bold_Italic");
			}
			return "";
		}

		public int getAsInt() {
			return style;
		}

		public static Style fromInt(int style) {
			switch (style) {
			case Font.PLAIN:
				return PLAIN;
			case Font.BOLD:
				return BOLD;
			case Font.ITALIC:
				return ITALIC;
			case Font.BOLD | Font.ITALIC:
				return BOLD_ITALIC;
			}
			throw new RuntimeException("Style not supported " + style);
		}
	}
}
