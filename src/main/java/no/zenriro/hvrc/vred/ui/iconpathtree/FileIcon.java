/*
 * Shows one file as an icon tile that can be dragged out as a copy when it is made draggable. The
 * constructor pads small images onto a square transparent canvas. When the platform supports drag
 * images, it also paints a faint 128 by 128 ghost picture. A recognized drag gesture wraps the
 * file in a TransferableFile and starts the drag, and the end of that drag clears the highlight.
 */
package no.zenriro.hvrc.vred.ui.iconpathtree;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import no.zenriro.hvrc.database.modeldb.ui.IconPanel;
import no.zenriro.hvrc.vred.ui.dnd.TransferableFile;

/**
 * Extends IconPanel with highlight and dnd support.
 */
public class FileIcon extends IconPanel {

    public final File file;
    
    protected BufferedImage ghostImage = null;

    private DGListener dgListener;
    private DSListener dsListener;
    private DragSource dragSource;
    /**
     * Source action given to the gesture recognizer, so drags from this tile are offered as
     * copies.
     */
    private int dragAction = DnDConstants.ACTION_COPY;
    
    public FileIcon(File file, BufferedImage image, boolean smallIcon, boolean highlight, boolean draggable) {
        super(file.getName(), smallIcon, highlight);
        this.file = file;
        int maxIconSize = 75;
        // Both sides must be under 75 to be padded: a 32 by 32 image is drawn at (21, 21) on the
        // 75 by 75 canvas, while a 100 by 40 image is used unchanged.
        if (image.getWidth()<maxIconSize && image.getHeight()<maxIconSize) { // center small icon on a larger canvas
            BufferedImage bi = new BufferedImage(maxIconSize, maxIconSize, BufferedImage.TYPE_INT_ARGB);
            bi.getGraphics().drawImage(image, (maxIconSize-image.getWidth())/2, (maxIconSize-image.getHeight())/2, null);
            image = bi;
        }
        super.setImage(image);

        if (DragSource.isDragImageSupported()) {
            ghostImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g2d = ghostImage.createGraphics();
            // SRC with alpha 0.2 writes the label's pixels at a fifth of their opacity, so the
            // ghost shows faintly under the pointer.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, .2f));
            JLabel l = new JLabel();
            l.setSize(128, 128);
            if (image!=null) {
                l.setIcon(new ImageIcon(image));
            }
            l.paint(g2d);
        }        
        
        if (draggable) {
            dragSource = DragSource.getDefaultDragSource();
            dgListener = new DGListener();
            // This listener is passed to startDrag, so it gets dragDropEnd only for drags started
            // from this icon.
            dsListener = new DSListener();
            dragSource.createDefaultDragGestureRecognizer(this, dragAction, dgListener);
        }
    }
    
    private class DGListener implements DragGestureListener { 
        @Override
		public void dragGestureRecognized(DragGestureEvent e) {
            try {
            	Transferable t = new TransferableFile(file);
                if (DragSource.isDragImageSupported()) { // set ghost image
                    // An offset of minus 64 in both directions is half the 128 pixel ghost, which
                    // centers the picture on the pointer.
                    e.startDrag(DragSource.DefaultCopyDrop, ghostImage, new Point(-64, -64), t, dsListener);
                } else { // no custom ghost image
                    e.startDrag(DragSource.DefaultCopyDrop, t, dsListener);
                }
            } catch (InvalidDnDOperationException ite) {
                // If the drag cannot start, the exception is printed and the gesture is dropped.
                System.err.println(ite);
            }
        }
    }
    
    private class DSListener extends DragSourceAdapter {
        @Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
            // showHighlight comes from IconPanel; the highlight is cleared at the end of every
            // drag, whether the drop succeeded or not.
            if (showHighlight) setHighlighted(false);
        }
    }
}
