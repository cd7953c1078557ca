/*
 * Swing dialog, modal or modeless, that asks for a new category's name and type. The name is
 * trimmed, spaces become underscores, and it must pass TextUtils.checkLegalFileName before OK
 * closes the dialog. Type codes are 1 for object, 2 for manikin and 4 for room. Cancel, the window
 * close box and Escape all clear the result. After the dialog closes, the caller reads
 * getCategoryId, where null means no category was chosen, and getCategoryType. setType can be
 * called before showing the dialog to lock the choice to one type.
 */
package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.util.TextUtils;

import org.jdesktop.layout.GroupLayout;

public class CategoryDialogBox extends JDialog
{
	/**
	 * Set from the radio buttons on OK and reset to 1 on cancel or close.
	 */
	protected int categoryType;
	/**
	 * Null until OK succeeds, and set back to null on cancel or close.
	 */
	protected String categoryId;

	private JPanel addCategoryPanel;
	private JButton cancelButton;
	private ButtonGroup categoryButtonGroup;
	private JLabel categoryNameLabel;
	private JLabel categoryTypeLabel;
	private JPanel categoryTypePanel;
	private JTextField inputCategory;
	private JRadioButton manikinRadioButton;
	private JRadioButton objectRadioButton;
	private JButton okButton;
	private JRadioButton roomRadioButton;

	public CategoryDialogBox(Frame parent, boolean modal)
	{
		super(parent, modal);
		initComponents();
		// 1 matches the object button, which initComponents preselects.
		this.categoryType = 1;
		this.categoryId = null;
		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okButton);
		this.setLocationRelativeTo(parent);
	}

	private void initComponents()
	{
		categoryButtonGroup = new ButtonGroup();
		addCategoryPanel = new JPanel();
		inputCategory = new JTextField();
		categoryTypePanel = new JPanel();
		objectRadioButton = new JRadioButton();
		manikinRadioButton = new JRadioButton();
		roomRadioButton = new JRadioButton();
		categoryNameLabel = new JLabel();
		categoryTypeLabel = new JLabel();
		cancelButton = new JButton();
		okButton = new JButton();

		// All visible texts come from this bundle, keyed by the names used below.
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/database/util");
		setTitle(bundle.getString("Add_Category"));
		setResizable(false);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent evt)
			{
				closeDialog(evt);
			}
		});
		inputCategory.setMinimumSize(new Dimension(240, 22));
		inputCategory.setPreferredSize(new Dimension(240, 22));
		categoryTypePanel.setAlignmentX(0.0F);
		categoryTypePanel.setMinimumSize(new Dimension(240, 100));
		categoryTypePanel.setPreferredSize(new Dimension(240, 100));
		categoryTypePanel.setLayout(new BoxLayout(categoryTypePanel, BoxLayout.Y_AXIS));
		// The button group keeps one type selected at a time, with object as the default.
		categoryButtonGroup.add(objectRadioButton);
		objectRadioButton.setSelected(true);
		objectRadioButton.setText(bundle.getString("Object"));
		categoryTypePanel.add(objectRadioButton);
		categoryButtonGroup.add(manikinRadioButton);
		manikinRadioButton.setText(bundle.getString("Manikin"));
		categoryTypePanel.add(manikinRadioButton);
		categoryButtonGroup.add(roomRadioButton);
		roomRadioButton.setText(bundle.getString("Room"));
		categoryTypePanel.add(roomRadioButton);
		categoryNameLabel.setHorizontalAlignment(JLabel.RIGHT);
		categoryNameLabel.setLabelFor(inputCategory);
		categoryNameLabel.setText(bundle.getString("Name:"));
		categoryTypeLabel.setHorizontalAlignment(JLabel.RIGHT);
		categoryTypeLabel.setText(bundle.getString("Type:"));
		cancelButton.setText(bundle.getString("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});
		okButton.setText(bundle.getString("OK"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			}
		});
		GroupLayout addCategoryPanelLayout = new GroupLayout(addCategoryPanel);
		addCategoryPanel.setLayout(addCategoryPanelLayout);
		// Labels sit in a right-aligned column at least 66 wide beside a 276-wide column for the
		// name field and type panel. OK and Cancel are aligned to the trailing edge, followed by a
		// 19-pixel gap.
		addCategoryPanelLayout.setHorizontalGroup(addCategoryPanelLayout.createParallelGroup(
				GroupLayout.LEADING).add(
				addCategoryPanelLayout.createSequentialGroup().addContainerGap().add(
					addCategoryPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
						addCategoryPanelLayout.createSequentialGroup().add(
						addCategoryPanelLayout.createParallelGroup(GroupLayout.TRAILING).add(
						categoryNameLabel, GroupLayout.DEFAULT_SIZE, 66, 32767).add(categoryTypeLabel, GroupLayout.DEFAULT_SIZE, 66,
						32767)).addPreferredGap(0).add(
							addCategoryPanelLayout.createParallelGroup(GroupLayout.LEADING).add(categoryTypePanel,
								GroupLayout.DEFAULT_SIZE, 276, 32767).add(inputCategory, GroupLayout.DEFAULT_SIZE, 276, 32767)).addContainerGap()).add(
						GroupLayout.TRAILING, addCategoryPanelLayout.createSequentialGroup().add(okButton).addPreferredGap(1).add(
						cancelButton).add(19, 19, 19)))));
		addCategoryPanelLayout.setVerticalGroup(addCategoryPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
				addCategoryPanelLayout.createSequentialGroup().addContainerGap().add(
				addCategoryPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(inputCategory, GroupLayout.PREFERRED_SIZE,
					GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(categoryNameLabel)).addPreferredGap(0).add(
						addCategoryPanelLayout.createParallelGroup(GroupLayout.LEADING).add(categoryTypeLabel).add(
							categoryTypePanel, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)).addPreferredGap(0).add(
							addCategoryPanelLayout.createParallelGroup(GroupLayout.LEADING).add(okButton).add(cancelButton)).addContainerGap()));
		// Screen readers announce the OK button as Add.
		okButton.getAccessibleContext().setAccessibleName("Add");
		getContentPane().add(addCategoryPanel, java.awt.BorderLayout.CENTER);
		pack();
	}

	private void okButtonActionPerformed(ActionEvent evt)
	{
		// Example: "  my room " becomes "my_room".
		categoryId = inputCategory.getText();
		categoryId = categoryId.trim();
		categoryId = categoryId.replace(' ', '_');
		// The dialog stays open after either warning so the user can correct the name.
		if (categoryId.equals(""))
		{
			JOptionPane.showMessageDialog(this, java.util.ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString(
				"You_must_enter_a_name_for_the_category."), ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("New_Category_Warning"),
				JOptionPane.WARNING_MESSAGE);
			return;
		} else if (!TextUtils.checkLegalFileName(categoryId))
		{
			JOptionPane.showMessageDialog(this, java.util.ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString(
				"You_entered_an_illegal_name_for_the_category.") + "\n" + java.util.ResourceBundle.getBundle(
				"no/zenriro/hvrc/database/util").getString("Please_use_only_english_letters_and_numbers.") + "\n",
				ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("New_Category_Warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The type is read from the buttons here, so a value set by setType is replaced by the
		// selected button.
		if (manikinRadioButton.isSelected())
			categoryType = 2;
		else if (roomRadioButton.isSelected())
			categoryType = 4;
		else
			categoryType = 1;
		this.setVisible(false);
		this.dispose();
	}

	private void cancelButtonActionPerformed(ActionEvent evt)
	{
		// Same reset as closeDialog, so cancelling leaves no name behind.
		categoryId = null;
		categoryType = 1;
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * evt is not read here, which is why the Escape binding can pass null.
	 */
	private void closeDialog(WindowEvent evt)
	{
		categoryId = null;
		categoryType = 1;
		this.setVisible(false);
		this.dispose();
	}

	public String getCategoryId()
	{
		return categoryId;
	}

	public int getCategoryType()
	{
		return categoryType;
	}

	// locks the dialog to a single category type: 2 = manikin, 4 = room, 1 = object
	public void setType(char type)
	{
		// The char is compared as a number, so callers pass (char) 2, not '2'. Other values lock
		// no buttons, and the stored type is replaced on OK by the selected button.
		categoryType = type;
		if (type == 2)
		{
			// Only the other buttons are disabled; the chosen one stays enabled and selected.
			objectRadioButton.setEnabled(false);
			roomRadioButton.setEnabled(false);
			manikinRadioButton.setSelected(true);
		} else if (type == 4)
		{
			objectRadioButton.setEnabled(false);
			manikinRadioButton.setEnabled(false);
			roomRadioButton.setSelected(true);
		} else if (type == 1)
		{
			manikinRadioButton.setEnabled(false);
			roomRadioButton.setEnabled(false);
			objectRadioButton.setSelected(true);
		}
	}

	/**
	 * Swing calls this while the JDialog constructor runs, before initComponents. The Escape
	 * binding works anywhere in the window.
	 */
	protected JRootPane createRootPane()
	{
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent)
			{
				// Escape behaves like closing the window: no category is returned.
				closeDialog(null);
			}
		}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
}
