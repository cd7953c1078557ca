/*
 * Builds a non-floating Swing toolbar of edit actions for the layout scene and keeps the enabled
 * and selected state of its controls in step with the scene model. The centre button asks the
 * CameraHandler to pan to the selection, and every other button passes its click to the
 * SceneController. Model changes arrive through modelPropertyChange and are applied on the Swing
 * event thread. The toolbar starts fully disabled. NewSceneLoaded enables the grid, snap box and
 * centre controls, and each ObjectSelected event recomputes the six selection-dependent buttons
 * from the model's editing policy for every selected object.
 */
package no.zenriro.hvrc.create.layouttool.ui.toolbar;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;

public class EditToolbar extends JToolBar implements AbstractView
{
	/**
	 * Receives every edit command except the centre action. The two toggle buttons reach it by
	 * reflection and the rest through lambdas.
	 */
	private final SceneController sceneController;
	private final CameraHandler cameraController;
	/**
	 * Read for the current snap states, the selection and its editing policy. Nothing here writes
	 * to it.
	 */
	private final SceneModel sceneModel;
	private final JButton groupButton;
	private final JButton unGroupButton;
	private final JButton linkingButton;
	private final JButton unlinkButton;
	private final JToggleButton snapButton;
	private final JButton deleteButton;
	private final JButton posButton;
	private final JToggleButton gridButton;
	private final JButton centre;
	
	/**
	 * The controls are created first. The collaborators are then assigned before initButtons,
	 * because EventHandler.create takes the controller object itself when the listener is built,
	 * while the lambdas read the field only when clicked. setItemsEnabled comes last since it
	 * reads sceneModel.
	 */
	public EditToolbar(SceneController sc, CameraHandler cc, SceneModel sm)
	{
		super();
		groupButton = new JButton();
		unGroupButton = new JButton();
		linkingButton = new JButton();
		unlinkButton = new JButton();
		snapButton = new JToggleButton();
		deleteButton = new JButton();
		posButton = new JButton();
		gridButton = new JToggleButton();
		centre = new JButton();
		sceneController = sc;
		cameraController = cc;
		sceneModel = sm;
		initButtons();
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		setFloatable(false);
		setItemsEnabled(false);
	}
	
	/**
	 * The call order here is the left-to-right order on the toolbar. Separators split delete, the
	 * group and link block, align, grid, snap box and centre.
	 */
	private void initButtons()
	{
		initDeleteButton();
		addSeparator();
		initGroupButton();
		initUngroupButton();
		initLinkButton();
		initUnlinkButton();
		addSeparator();
		initPositionButton();
		addSeparator();
		initGridButton();
		addSeparator();
		initSnapBoxButton();
		addSeparator();
		initCentreCamera();
	}
	
	private void initUngroupButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/Ungroup24.gif"));
		unGroupButton.setIcon(img);
		unGroupButton.setMargin(new Insets(0, 0, 0, 0));
		unGroupButton.setBorderPainted(false);
		unGroupButton.setToolTipText(LayoutToolI18N.getString("Ungroup_Selected_Objects"));
		unGroupButton.addActionListener(e -> sceneController.setUnGroup());
		add(unGroupButton);
	}
	
	private void initGroupButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/Group24.gif"));
		groupButton.setIcon(img);
		groupButton.setMargin(new Insets(0, 0, 0, 0));
		groupButton.setBorderPainted(false);
		groupButton.setToolTipText(LayoutToolI18N.getString("Group_Selected_Objects"));
		groupButton.addActionListener(e -> sceneController.setGroup());
		add(groupButton);
	}
	
	private void initLinkButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/Link24.gif"));
		linkingButton.setIcon(img);
		linkingButton.setMargin(new Insets(0, 0, 0, 0));
		linkingButton.setBorderPainted(false);
		linkingButton.setToolTipText(LayoutToolI18N.getString("Link_Selected_Objects"));
		linkingButton.addActionListener(e -> sceneController.setLinkMode());
		add(linkingButton);
	}
	
	private void initUnlinkButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/Unlink24.gif"));
		unlinkButton.setIcon(img);
		unlinkButton.setMargin(new Insets(0, 0, 0, 0));
		unlinkButton.setBorderPainted(false);
		unlinkButton.setToolTipText(LayoutToolI18N.getString("Unlink_Selected_Objects"));
		unlinkButton.addActionListener(e -> sceneController.setUnlink());
		add(unlinkButton);
	}
	
	private void initDeleteButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/Remove24.gif"));
		deleteButton.setIcon(img);
		deleteButton.setMargin(new Insets(0, 0, 0, 0));
		deleteButton.setBorderPainted(false);
		deleteButton.setToolTipText(LayoutToolI18N.getString("Delete_Selected_Objects"));
		deleteButton.addActionListener(e -> sceneController.setDelete());
		add(deleteButton);
	}
	
	/**
	 * Unlike the other buttons, this tooltip comes from the shared util bundle and the border is
	 * left at its default.
	 */
	private void initSnapBoxButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/ButtonSnapBox.gif"));
		snapButton.setIcon(img);
		snapButton.setMargin(new Insets(0, 0, 0, 0));
		snapButton.setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Snap_box_visibility"));
		// EventHandler builds a listener that reads source.selected from the ActionEvent, which is
		// the toggle's state after the click, and hands it to the controller under the name
		// ShowSnapBox. The name is resolved reflectively, so renaming that controller member
		// breaks this only at run time.
		snapButton.addActionListener(EventHandler.create(ActionListener.class, sceneController, "ShowSnapBox", "source.selected"));
		add(snapButton);
	}
	
	private void initCentreCamera()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/ButtonCenter.gif"));
		centre.setIcon(img);
		centre.setMargin(new Insets(0, 0, 0, 0));
		centre.setBorderPainted(false);
		centre.setToolTipText(LayoutToolI18N.getString("Pan_to"));
		centre.addActionListener(e -> cameraController.panToSelection());
		add(centre);
	}
	
	private void initPositionButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/Distribute24.gif"));
		posButton.setIcon(img);
		posButton.setMargin(new Insets(0, 0, 0, 0));
		posButton.setBorderPainted(false);
		posButton.setToolTipText(LayoutToolI18N.getString("Align_Distribute"));
		posButton.addActionListener(e -> sceneController.setAlignObjects());
		add(posButton);
	}
	
	private void initGridButton()
	{
		ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/ui/toolbar/images/ButtonSnap.gif"));
		gridButton.setIcon(img);
		gridButton.setMargin(new Insets(0, 0, 0, 0));
		gridButton.setToolTipText(LayoutToolI18N.getString("Snap_To_Grid"));
		// Uses the same reflective wiring as the snap box toggle, under the name SnapToGrid, so it
		// carries the same run-time-only name dependency.
		gridButton.addActionListener(
				EventHandler.create(ActionListener.class, sceneController, "SnapToGrid", "source.selected"));
		add(gridButton);
	}
	
	/**
	 * The six selection-dependent buttons are disabled whatever flag is, so they come back only
	 * through setEditItemsEnabled. flag governs only the grid, snap box and centre controls. Both
	 * toggles are re-read from the model on each call, so their selected state follows sceneModel
	 * rather than any earlier click.
	 */
	private void setItemsEnabled(boolean flag)
	{
		deleteButton.setEnabled(false);
		groupButton.setEnabled(false);
		unGroupButton.setEnabled(false);
		linkingButton.setEnabled(false);
		unlinkButton.setEnabled(false);
		posButton.setEnabled(false);
		gridButton.setSelected(sceneModel.isSnapToGrid());
		gridButton.setEnabled(flag);
		snapButton.setSelected(sceneModel.isShowSnapBox());
		snapButton.setEnabled(flag);
		centre.setEnabled(flag);
	}
	
	/**
	 * The all-style flags start true only for a non-empty selection and are ANDed with the policy
	 * for each object, so a single refusing object disables the button. The some-style flags start
	 * false and are ORed, so a single permitting object enables it. Example: two objects where
	 * only the first may be deleted and only the second may be ungrouped leave delete off and
	 * ungroup on.
	 */
	private void setEditItemsEnabled()
	{
		boolean allDelete = sceneModel.getSelection().size() != 0;
		boolean allGroup = sceneModel.getSelection().size() != 0;
		boolean someUngroup = false;
		
		boolean allLink = sceneModel.getSelection().size() != 0;
		boolean someUnlink = false;
		
		// Align additionally needs at least two selected objects, so a single selection keeps it
		// off even if the policy allows alignment.
		boolean allAlign = sceneModel.getSelection().size() >= 2;
		
		for(final TransformObject to : sceneModel.getSelection())
		{
			allDelete &= sceneModel.getEditingPolicy().isDeleteAllowed(to);
			allGroup &= sceneModel.getEditingPolicy().isGroupAllowed(to);
			someUngroup |= sceneModel.getEditingPolicy().isUnGroupAllowed(to);
			allLink &= sceneModel.getEditingPolicy().isLinkAllowed(to);
			someUnlink |= sceneModel.getEditingPolicy().isUnlinkAllowed(to);
			allAlign &= sceneModel.getEditingPolicy().isAlignAllowed(to);
		}
		
		deleteButton.setEnabled(allDelete);
		groupButton.setEnabled(allGroup);
		unGroupButton.setEnabled(someUngroup);
		linkingButton.setEnabled(allLink);
		unlinkButton.setEnabled(someUnlink);
		posButton.setEnabled(allAlign);
	}
	
	@Override
	public void modelPropertyChange(final PropertyChangeEvent e)
	{
		// The whole update is queued to the Swing event thread, where the captured event is read.
		// Property names not listed below are ignored.
		SwingUtilities.invokeLater(() -> {
			if(e.getPropertyName().equals("ClearScene"))
			{
				// These two settings are replaced at once by setItemsEnabled, which reads both
				// toggle states back from the model.
				gridButton.setSelected(false);
				snapButton.setSelected(false);
				setItemsEnabled(false);
			}
			else if(e.getPropertyName().equals("ObjectSelected"))
			{
				EditToolbar.this.setEditItemsEnabled();
			}
			else if(e.getPropertyName().equals("Group"))
			{
				// Only the ungroup button reacts to grouping. The other edit buttons keep their
				// state until the next ObjectSelected.
				unGroupButton.setEnabled(true);
			}
			else if(e.getPropertyName().equals("UnGroup"))
			{
				unGroupButton.setEnabled(false);
			}
			else if(e.getPropertyName().equals("Unlink"))
			{
				unlinkButton.setEnabled(false);
			}
			else if(e.getPropertyName().equals("NewSceneLoaded"))
			{
				setItemsEnabled(true);
			}
			else if(e.getPropertyName().equals("SnapToGrid"))
			{
				// Expects the event's new value to be a Boolean carrying the model's snap-to-grid
				// state. The same holds for ShowSnapBox below.
				gridButton.setSelected((Boolean) e.getNewValue());
			}
			else if(e.getPropertyName().equals("ShowSnapBox"))
			{
				snapButton.setSelected((Boolean) e.getNewValue());
			}
		});
	}
}
