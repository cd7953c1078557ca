package no.zenriro.hvrc.create.util.measure.rightangledistance;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;
import no.zenriro.hvrc.utils.j3d.Picking;
import no.zenriro.hvrc.utils.textlabel.TextLabelRaster;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3d;

/**Right angle distance tool to measure distances between the point of a vector and
 *the measure. This tool gives you the option to press at any point
 *on the surface and the tool will compute the appropriate distance where the
 *cursor is pointing.*/
public class RightAngleDistance extends MeasurementTool {

    private Canvas3D canvas;

    //locale the obj3D lies within
    private Locale locale;

    //scenegraph to add the measurement tool to
    private BranchGroup sceneBG;
    private Picking picking;

    private TextLabelRaster textLabelRaster;
    private TransformGroup textTG;
    private Transform3D textT3D;
    private Vector3d v3d = new Vector3d();

    private Transform3D t3D = new Transform3D();


    private boolean visible = true;
    private Vector3d upVector = new Vector3d(0,1,0);

    PerpendicularMeasure perpendicularMeasure;

    /**Constructor*/
    public RightAngleDistance(Canvas3D _canvas, BranchGroup _sceneBG){
        // Requires the canvas to have a view on a view platform. The locale found here lets the
        // measurement be added as its own branch graph.
        canvas = _canvas;
        //the locale of the object and the mouse motion listener
        locale = canvas.getView().getViewPlatform().getLocale();
        sceneBG = _sceneBG;

        perpendicularMeasure = new PerpendicularMeasure();
        perpendicularMeasure.setLocale(locale);
        perpendicularMeasure.setSceneBG(sceneBG);

        picking = new Picking(canvas, sceneBG);

        // Registers itself. removeFromSceneGraph removes both listeners again.
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
    }

    /**Determines whether the tool is listening for mouse clicks and so forth*/
    public void setState(boolean _state){
        perpendicularMeasure.setState(_state);
    }

    /**Getter method for state*/
    public boolean getState(){
        return perpendicularMeasure.getState();
    }

    /**Listens for mouse clicks on the overlapping object*/
    @Override
    public void mouseClicked(MouseEvent e){
        // Only the active flag gates clicks. The state flag is not checked here.
        if(!perpendicularMeasure.isActive())
            return;

        //there has been a click on the surface, initiate measurment and
        //add the measurement branchgroup to the scene graph
        if(e.getButton() == MouseEvent.BUTTON1){
            if(picking.pick(e) == true){
              // The result is ignored. A failed measure keeps the previous measurement on screen.
              // The normal passed in is normalized in place by measure.
              perpendicularMeasure.measure(picking.getIntersection(), picking.getVWNormal());
            }
        }
    }

    /**Determines whether the tool is active*/
    public void setActive(boolean isActive){
        perpendicularMeasure.setActive(isActive);
    }

    /**Getter method for isActive*/
    public boolean isActive(){
        return perpendicularMeasure.isActive();
    }

    /**Cleand up the scene graph against memory leaks*/
    public void removeFromSceneGraph(){
        //clear all references from components and from the canvas and patch up
        //against memory leaks
        perpendicularMeasure.removeFromSceneGraph();
        canvas.removeMouseListener(this);
        canvas.removeMouseMotionListener(this);
        picking = null;
    }

    /**Shows or hides the tool*/
    public void setVisible(boolean _visible){
        perpendicularMeasure.setVisible(_visible);
    }

    /**Returns the distance*/
    @Override
    public String toString(){
        // visible always stays true in this class, so this returns the distance as text, e.g. 1.5
        // gives "1.5".
        if(visible == true){
            return Double.toString(perpendicularMeasure.getDistance());
        }
        else
            return null;
    }

    /**Changes the appearance of the arrow
     *@param _isHighlighted Determines whether to use the active / selected
     *appearance*/
    private void setHighlighted(boolean _isHighlighted){
        perpendicularMeasure.setHighlighted(_isHighlighted);
    }
}
