package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.database.modeldb.Model;

/* 
 * ModelIcon is an IconPanel that maintains a reference to the model in database that it renders.
 * It also contains mechanisms to drag and drop a representation of the object in code.
 *
 */
public class ModelIcon extends IconPanel {
	protected Model model;
	protected BufferedImage ghostImage = null;
	protected Vector listeners;
	private DSListener dsListener;
	private DGListener dgListener;
	private DragSource dragSource;
	private int dragAction = DnDConstants.ACTION_COPY;
	
	public ModelIcon(Model model) {
		this(model, false, true);
	}
	
	public ModelIcon(Model model, boolean showActive, boolean allowLabelEdit) {
		this(model, showActive, allowLabelEdit, true);
	}
	
	public ModelIcon(Model model, boolean showActive, boolean allowLabelEdit,
			boolean dragEnabled) {
		// model must be non-null; its name becomes the icon text.
		super(model.getName(), showActive, allowLabelEdit);
		this.model = model;
		// If the icon URL is malformed, the error is logged and no image is set.
		if (model.getIconURL() != null) {
			try {
				super.setImageURL(new URL(model.getIconURL()));
			} catch (MalformedURLException e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
		if (DragSource.isDragImageSupported()) {
			// The ghost is built only where drag images are supported; otherwise it stays null and
			// the drag starts without it.
			ghostImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = ghostImage.createGraphics();
			// SRC with alpha 0.2 writes the label's pixels at 20% opacity, making the ghost
			// translucent.
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC,
					0.2f);
			g2d.setComposite(ac);
			JLabel glabel = new JLabel();
			glabel.setSize(128, 128);
			// Without an image, the ghost stays a fully transparent 128x128 image.
			if (image != null) {
				glabel.setIcon(new ImageIcon(image));
			}
			glabel.paint(g2d);
		}
		listeners = new Vector();
		// Drag and drop setup.
		if (dragEnabled) {
			dragSource = DragSource.getDefaultDragSource();
			dgListener = new DGListener();
			dsListener = new DSListener();
			// The default DragSource is shared, so this listener also hears about drags started
			// from other components. It is registered only while the icon is displayed.
			dragSource.createDefaultDragGestureRecognizer(this, dragAction,
					dgListener);
		} // End drag and drop setup.
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (dsListener != null) {
			dragSource.addDragSourceListener(dsListener);
		}
	}

	@Override
	public void removeNotify() {
		if (dsListener != null) {
			dragSource.removeDragSourceListener(dsListener);
		}
		super.removeNotify();
	}

	public Model getModel() {
		return model;
	}

	public String getModelName() {
		return getIconText();
	}
	
	public void setModelName(final String name) {
		// The label changes on the event thread, so getModelName may return the old name until
		// this has run.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
        setIconText(name);
      }
    });
	}

 private class DSListener implements DragSourceListener {
		// Only need DragSourceDropEvent for this method.
    public void dragDropEnd(DragSourceDropEvent dsde) {
    	// The highlight is cleared whether the drop succeeded or not.
    	if (showHighlight) {
    		setHighlighted(false);
    	}
    }
		// Methods ignored here, for which no-op stubs are provided.
    public void dragEnter(DragSourceDragEvent dsde) {}
    public void dragOver(DragSourceDragEvent dsde) {}
    public void dropActionChanged(DragSourceDragEvent dsde) {}
    public void dragExit(DragSourceEvent dsde) {}
    } // End DSListener.

  private class DGListener implements DragGestureListener {
  	public void dragGestureRecognized(DragGestureEvent e) {
  		try {
        // Create a ModelIconEvent as the transferable of the drag.
        ModelIconEvent mie = new ModelIconEvent(ModelIcon.this, 10);
        if (DragSource.isDragImageSupported()) {
         // The -64,-64 offset centres the 128x128 ghost on the cursor.
         e.startDrag(DragSource.DefaultCopyDrop, ghostImage, new Point(-64, -64), 
             	mie, dsListener);
        } else { //Drag Images not supported by underlying OS
        	e.startDrag(DragSource.DefaultCopyDrop, mie);	
        }
      } catch (InvalidDnDOperationException ex) {
      	System.err.println(ex);
      }
    }
  } // End DGListener.
} // End ModelIcon class.
