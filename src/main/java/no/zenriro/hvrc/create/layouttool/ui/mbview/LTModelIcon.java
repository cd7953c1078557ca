/*
 * An icon standing for one model in the bank panel, with a popup menu holding a model-info entry.
 * Pressing the left button tells every attribute listener which model was chosen and then asks
 * each listener to create a dimension. A single left click opens the shared details dialog for the
 * model. The popup trigger is checked on both press and release, because platforms differ on which
 * event carries it. The bounding box string is filled in later by the bank panel's batched
 * attribute query.
 */
package no.zenriro.hvrc.create.layouttool.ui.mbview;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.modelbank.ModelAttributeListener;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ui.ModelDetailsDialog;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;

/**
 * Models are represented by icons within the ModelBank panel.
 */
public class LTModelIcon extends ModelIcon {

	private ModelDetailsDialog modelDetailsDialog;
	private JPopupMenu popup;
	private JMenuItem modelInfoMenuItem;
	private String boundingBox;
	private String type = "";

	public LTModelIcon(Model model, ModelDetailsDialog modelDetailsDialog) {
		// By default the icon is large and shows its text.
		this(model, modelDetailsDialog, false, true);
	}

	public LTModelIcon(Model model, ModelDetailsDialog modelDetailsDialog, boolean smallSize, boolean showText) {
		super(model, smallSize, showText);

		this.modelDetailsDialog = modelDetailsDialog;

		popup = new JPopupMenu();
		// This static setting makes every popup created afterwards heavyweight, in the whole
		// application, so popups can draw over heavyweight components.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		modelInfoMenuItem = new JMenuItem(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Model_Info"));
		modelInfoMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				showModelInfo();
			}
		});
		popup.add(modelInfoMenuItem);

		if (CREATEVersion.DEBUG) {
			// In debug builds the preview is turned on in the shared dialog's panel, so a null
			// dialog fails here.
			modelDetailsDialog.getModelDetailsPanel().enablePreview(true);
		}
	}

	public void addAttributeListener(ModelAttributeListener listener) {
		// Null listeners are skipped, so an unset listener from the bank panel adds nothing.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void notifyAttributeRequested(String categoryId, String modelId) {
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			ModelAttributeListener listener = (ModelAttributeListener) e.nextElement();
			listener.attributeRequested(categoryId, modelId);
		}
	}

	public void notifyDimensionCreator() {
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			ModelAttributeListener listener = (ModelAttributeListener) e.nextElement();
			listener.createDimension();
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mousePressed(MouseEvent).
	 */
	public void mousePressed(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON1) { // left mouse pressed
			// The category id gets a trailing "/" before it is passed on; listeners are told about
			// the attribute request before the dimension call.
			notifyAttributeRequested(getModel().getCategoryId() + "/", getModel().getId());
			notifyDimensionCreator();
		} else if (evt.isPopupTrigger()) {
			popup.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mouseClicked(MouseEvent).
	 */
	public void mouseClicked(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON1) // left mouse button clicked
		{
			// Only the first click of a sequence opens the dialog, so a double click does not open
			// it a second time.
			if (evt.getClickCount() == 1) {
				showModelInfo();
			}
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mouseReleased(MouseEvent).
	 */
	public void mouseReleased(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			popup.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	private void showModelInfo() {
		// The cursor is restored in finally, so a failing update cannot leave the wait cursor
		// showing.
		Cursor saveCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			modelDetailsDialog.getModelDetailsPanel().update(getModel());
			modelDetailsDialog.setVisible(true);
		} finally {
			setCursor(saveCursor);
		}
	}

	public String getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(String boundingBox) {
		this.boundingBox = boundingBox;
	}

}
