package no.zenriro.hvrc.vred.tools.patheditor;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCone;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCylinder;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.SlowPicker;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Color3f;

/** 
 * Screen space scaled lines.
 * <p>
 * A line can be highlighted by invoking {@link #highlightLine(int)}.
 */
public class LinesWidget extends Widget3D {
	
	/**
	 * The size of the curve in pixels.
	 */
	private static final int LINE_PIXEL_RADIUS = 5;
	
	private static final Color3f green = new Color3f(0f, 0.75f, 0f);
	private static final Color3f lightGreen = new Color3f(0.5f, 1f, 0.5f);
	private View view;
	Node viewNode;
	
	private final Appearance appTemplate = createAppearanceTemplate();
	
	BranchGroup linesBG = SGUtils.createBranchGroup();
	BranchGroup bg = SGUtils.wrapInBrancGroup(linesBG);
	
    private final SlowPicker linePicker;
    
	public LinesWidget(TrainingViewer viewer) {
		this.view = viewer.getView();
		this.viewNode = viewer.getLegacyViewTG();
		init(bg);
		
		linePicker = new SlowPicker(viewer, linesBG);
	}
	
	private Appearance createAppearanceTemplate() {
		RenderingAttributes ra = new RenderingAttributes();
		// Lines are drawn without depth testing, so they stay visible through scene geometry.
		ra.setDepthBufferEnable(false);
		
		TransparencyAttributes transpAttr = new TransparencyAttributes(2, 0);
		
		Appearance appearance = new Appearance();
		appearance.setRenderingAttributes(ra);
		appearance.setTransparencyAttributes(transpAttr);
		
		return appearance;
	}

	/**
	 * Renders a PATH object.
	 */
	public void set(DragPathEditor.Path path) {
		// Add children if necessary
		if (linesBG.numChildren() != path.getLineCount()) {
			linesBG.removeAllChildren();
			for (int i = 0; i < path.getLineCount(); i++)
				linesBG.addChild(new ScaledLine());
		}
		
        Mat4 viewWorld = SGUtils.getWorldTransform(viewNode);
        for (int i=0; i<linesBG.numChildren(); i++) {
        	ScaledLine line = (ScaledLine) linesBG.getChild(i);
            Vec3 p0 = path.getClampedCornerPos(i);
            Vec3 p1 = path.getClampedCornerPos(i+1);
            Vec3 midPoint = new Vec3(p0).add_(p1).scale(.5);
            float d = Vec3.distance(midPoint, Mat4.getTranslation(viewWorld));
            
            // The radius is LINE_PIXEL_RADIUS pixels at the segment midpoint's distance from the
            // view, so thickness stays roughly constant on screen.
            line.set(p0, p1, LINE_PIXEL_RADIUS * SGUtils.getPixelWorldSize(view, d));
        }
	}
	/**
	 * Renders one line for each "corner".
	 * <p>
	 * Thickness is scaled depending on distance to user
	 * @param points the "corners" or vextices of the line
	 * @param isPathClosed if true a line is added between the last and first points.
	 */
	public void set(List<Vec3> points, boolean isPathClosed) {
		int pathsize = points.size();
		
		// Add children if necessary
		int lineSize = isPathClosed ? pathsize : pathsize - 1;
		if (linesBG.numChildren() != lineSize) {
			linesBG.removeAllChildren();
			for (int i = 0; i < lineSize; i++)
				linesBG.addChild(new ScaledLine());
		}
		
        Mat4 viewWorld = SGUtils.getWorldTransform(viewNode);
        for (int i=0; i<linesBG.numChildren(); i++) {
        	ScaledLine line = (ScaledLine) linesBG.getChild(i);
            Vec3 p0 = points.get(i);
            // The modulo wraps only the closing line of a closed path back to point 0.
            Vec3 p1 = points.get((i+1) % points.size());
            Vec3 midPoint = new Vec3(p0).add_(p1).scale(.5);
            // Distance from the segment midpoint to the view position.
            float d = Vec3.distance(midPoint, Mat4.getTranslation(viewWorld));
            
            line.set(p0, p1, LINE_PIXEL_RADIUS * SGUtils.getPixelWorldSize(view, d));
        }
	}
	
    /**
     * Picks the line
     * 
     * @return {@link Pick} the best intersection picked
     */
    public Pick pickLine(int mouseX, int mouseY) {
    	return linePicker.pickNode(mouseX, mouseY);
    }
    
    /**
     * Picks the line ignoring any intersection against the line <code>ignoredLine</code>.
     * 
     * @param mouseX mouse screen position X
     * @param mouseY mouse screen position Y
     * @param ignoredLine the index of the line to ignore
     * @return the pick against the first intersected line
     */
    public Pick pickLineExcept(int mouseX, int mouseY, int ignoredLine) {
    	List<ScaledLine> lines = getScaledLines();
    	if (lines.isEmpty())
    		return linePicker.pickNode(mouseX, mouseY);
		else
			return linePicker.pickNodeExcept(mouseX, mouseY, 
					(Node[]) SGUtils.getNodesByType(lines.get(ignoredLine), Node.class));
    }

	/**
	 * @return the index of the ScaledLine having the picked node or <code>-1</code> if not found
	 */
	public int indexOfLine(Node pickedNode) {
		List<ScaledLine> lines = getScaledLines();
    	
    	int result = -1;
    	Node n = pickedNode;
    	// A pick returns a leaf shape inside a line, so this walks up the parents until it reaches
    	// a ScaledLine child. It returns -1 for null or for nodes outside this widget.
    	while (n != null) {
    		result = lines.indexOf(n);
    		if (result != -1) {
    			break;
    		} else
    			n = n.getParent();
    	}
    	
    	return result;
	}
	
	/**
	 * The line having the specified index will get the color of the
	 * otherlines set to default. Set<code>selectedLine</code> to -1 in order to turn 
	 * off the highlighting.
	 */
	public void highlightLine(int selectedLine) {
		List<ScaledLine> lines = getScaledLines();
		// An index of -1 matches no line, so every line gets the normal color.
		for (int i=0; i<lines.size(); i++)
			lines.get(i).setHighlighted(i == selectedLine);
	}
	
	/**
	 * Creates a list with all line pieces.
	 */
	private List<ScaledLine> getScaledLines() {
		List<ScaledLine> tempList = new ArrayList<ScaledLine>();
    	// This is a snapshot copy, and the cast assumes linesBG holds only ScaledLine children.
    	for (int i=0; i<linesBG.numChildren(); i++)
    		tempList.add((ScaledLine)linesBG.getChild(i));
    	return tempList;
	}
	
    /**
     * Scaled line consisting of a cylinder and two cones at each side.
     */
    class ScaledLine extends Widget3D {

        ResizableCylinder cylinder;
        ResizableCone cone1, cone2;
        ColoringAttributes colorAttr;

        ScaledLine() {
            cylinder = new ResizableCylinder();
            cone1 = new ResizableCone();
            cone2 = new ResizableCone();

            // Lines start blue until the first setHighlighted call, which switches them to green
            // or light green.
            colorAttr = new ColoringAttributes(new Color3f(0, 0, 1), ColoringAttributes.SHADE_FLAT);
            // This capability is required to change the color after the line is live, which
            // setHighlighted relies on.
            colorAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
            
            // Clone
            Appearance appearance = (Appearance) appTemplate.cloneNodeComponent(false);
            // The cylinder and both cones share this appearance, so they highlight together. Other
            // lines each have their own.
            appearance.setColoringAttributes(colorAttr);

            cylinder.setAppearance(appearance);
            cone1.setAppearance(appearance);
            cone2.setAppearance(appearance);
            
            init(SGUtils.wrapInBrancGroup(cylinder.getRootBG(), cone1.getRootBG(), cone2.getRootBG()));
        }
        
        void setHighlighted(boolean highlighted) {
            colorAttr.setColor(highlighted ? lightGreen : green);
        }

        void set(Vec3 p0, Vec3 p1, float radius) {
            Vec3 axis = new Vec3(p1).sub_(p0);
            float baseLength = 0;
            // For a zero-length segment the axis stays zero and baseLength stays 0, so the
            // cylinder and both cones collapse onto the endpoints.
            if (axis.lengthSquared()!=0) {
                // Each cone takes up to two radii of the segment but never half of it; dividing by
                // 2.01 rather than 2 leaves a short cylinder between the cones. For radius 0.1 and
                // length 1, baseLength is 0.2; for length 0.2, it is about 0.0995.
                baseLength = Math.min(radius*2, axis.length() / 2.01f);
                axis.normalize_();
            }

            Vec3 cylP0 = new Vec3().scaleAdd_(baseLength, axis, p0);
            Vec3 cylP1 = new Vec3().scaleAdd_(-baseLength, axis, p1);

 
            	cylinder.set(radius, cylP0, cylP1);
            	cone1.set(radius, p0, cylP0);
            	cone2.set(radius, p1, cylP1);
 
        }
    }
}
