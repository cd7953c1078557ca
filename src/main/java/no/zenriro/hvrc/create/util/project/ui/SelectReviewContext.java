/*
 * Modal dialog that lets the user pick one review context for the current project and its current
 * layout. Each constructor builds the Swing widgets first, then fetches a newline-separated text
 * from ProjectDatabase in which key lines and name lines alternate. The names go into the visible
 * list, and the keys go into a parallel vector in the same order, so a list index is also a key
 * index. The OK, Cancel, window-close and Escape paths all end in doClose, which records the
 * status that the caller reads afterwards. A static index carries the last selection over to the
 * next dialog instance.
 */
package no.zenriro.hvrc.create.util.project.ui;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class SelectReviewContext extends JDialog {
    /**
     * Starts as cancel, so a dialog closed any way other than OK reports RET_CANCEL.
     */
    private int returnStatus = RET_CANCEL;
    public static final int RET_CANCEL = 0;
	public static final int RET_OK     = 1;
    /**
     * Static, so it is shared by every instance. The selection read by getReviewContext is
     * preselected the next time a dialog is built.
     */
    private static int lastIndex = 0;
    
    /**
     * vector containing the review context keys, in the same order as the names in reviewerList
     */
    private Vector<String> reviewContexts = new Vector<String>();
    /**
     * flag indicating whether or not any review contexts exist
     */
    private boolean reviewsExist = false;
    
    public SelectReviewContext(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must run after initComponents, because it writes to reviewerList, okButton and
        // cancelButton, which only exist once initComponents has created them.
        reviewsExist = initReviewerList();
        setLocationRelativeTo(parent);
    }
    
    public SelectReviewContext(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        reviewsExist = initReviewerList();
        setLocationRelativeTo(parent);
    }

    /**
     * Fills reviewerList with the review context names of the current project and layout
     * @return true if there is at least one context otherwise false
     */
    private boolean initReviewerList() {
        boolean hasReviews = false;
        Vector<String> reviewers = new Vector<String>();
        Project project = ProjectDatabase.getInstance().getCurrentProject();
        String reviewerList = ProjectDatabase.getInstance().getReviewerList(project, project.getCurrentLayout(), this);
                
        // Only null counts as a failed fetch. An empty string passes this check, yields zero
        // tokens and ends in the "no review contexts" message further down.
        if (reviewerList!=null)
        {
        	hasReviews = true;
        }
        
        if (!hasReviews)
        {
        	// show an error message
        	JOptionPane.showMessageDialog(this, 
        								  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Failed_to_retrieve_list_from_host_URL")+" "+Server.getHost()
        								  	+"\n\n"
        								  	+ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("If_the_host_URL_is_correct_then_the_host_is_either_offline_or_not_ready_for_use.")
        								  	+"\n"
        								  	+ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Otherwise,_please_enter_a_valid_host_in_the_application_Preferences_Window."),
    									  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Error"),
    									  JOptionPane.ERROR_MESSAGE);
        	// Returns before any list data is set. OK stays disabled as initComponents left it.
        	return hasReviews;
        }
        
        // the list consists of alternating lines: context key, then context name
        StringTokenizer tokenizer = new StringTokenizer(reviewerList, "\n");
        
        reviewContexts.removeAllElements();
        // StringTokenizer collapses consecutive newlines, so blank lines are not counted, and
        // integer division drops an unpaired last line. For example, "k1\nName A\nk2\nName B"
        // gives 4 tokens and 2 contexts, with keys [k1,k2] and names [Name A, Name B]. Five lines
        // would also give 2 contexts, and the fifth would be ignored.
        int contextCount = tokenizer.countTokens() / 2;
        
        try
        {
	        for (int i=0; i < contextCount; i++) {
	            String contextKey = tokenizer.nextToken().trim();
	            String contextName = tokenizer.nextToken().trim();
	            reviewContexts.add(contextKey);
	            reviewers.add(contextName);
	        }
	        
	        // fill the list box with the names of the review contexts
	        this.reviewerList.setListData(reviewers);
	        
	        // set the last selected index
	        if(lastIndex <= -1 || lastIndex >= contextCount)
	        	lastIndex = 0;
	        // The clamp above keeps the index inside the new list. For example, a remembered index
	        // of 3 with only 2 contexts, or -1 from an empty selection, becomes 0.
	        this.reviewerList.setSelectedIndex(lastIndex);
        }
        catch (NoSuchElementException ex)
        {
        	// failed to decode the reviewer list
        	// show an error message box and print the details. 
        	JOptionPane.showMessageDialog(this, 
        								  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Failed_to_decode_reviewer_data_from_server"),
        								  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Error"),
        								  JOptionPane.ERROR_MESSAGE);
			
			ex.printStackTrace();
			
        	reviewContexts.removeAllElements();
        	this.reviewerList.removeAll();
        	
        	// Zeroing the count sends control into the no-contexts branch below, so OK stays
        	// disabled and Cancel becomes the default button.
        	contextCount = 0;
        }
            
        // The default button is the one Enter activates. It is OK when there is something to pick,
        // otherwise Cancel.
        if (contextCount > 0) {
            okButton.setEnabled(true);
            getRootPane().setDefaultButton(okButton);
            return true;
        } else {
        	JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("No_review_contexts_have_been_created_yet_for_this_project_and_layout."),
					  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("No_Review_Contexts"),
					  JOptionPane.INFORMATION_MESSAGE);
            getRootPane().setDefaultButton(cancelButton);
            return false;
        }
    }
    
    /**
     * flag indicating whether or not any review contexts exist
     */
    public final boolean reviewsExist() {
        return reviewsExist;
    }

    /**
     * return the exit status i.e. either RET_OK or RET_CANCEL
     */
    public final int getReturnStatus() {
        return returnStatus;
    }
    
    /**
     * Returns the key of the review context selected by user or null if none.
     */
    @SuppressFBWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification="We want to remember lastIndex value.")
    public final String getReviewContext() {
        String result = null;
        // Also stores the selection in the static lastIndex, so calling this method is what makes
        // the choice stick for the next dialog. The index maps directly into reviewContexts
        // because both vectors were filled in the same loop.
        lastIndex = reviewerList.getSelectedIndex();
        if (lastIndex != -1)
            result = reviewContexts.elementAt(lastIndex);
        return result;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // All widgets are created here before any of them is configured or laid out.
        // initReviewerList depends on them existing.
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        reviewerPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        reviewerList = new JList();
        jLabel1 = new JLabel();

        // Bundle of core messages; it is swapped for the util bundle further down, only for the
        // label text.
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core"); // NOI18N
        setTitle(bundle.getString("Context_Selector")); // NOI18N
        // Forces modality whatever the constructor's modal argument was.
        setModal(true);
        setResizable(false);
        // Closing from the title bar is routed through doClose as a cancel, so returnStatus is
        // never left in an undefined state.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        okButton.setText(bundle.getString("OK")); // NOI18N
        // Disabled until initReviewerList has decoded at least one context, so OK cannot return
        // without a choice while the list is empty.
        okButton.setEnabled(false);
        okButton.setMinimumSize(new Dimension(75, 20));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("Cancel")); // NOI18N
        cancelButton.setMinimumSize(new Dimension(75, 20));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(cancelButton);

        reviewerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        reviewerPanel.setMinimumSize(new Dimension(250, 200));
        reviewerPanel.setPreferredSize(new Dimension(250, 200));
        jScrollPane1.setMinimumSize(new Dimension(200, 150));
        jScrollPane1.setPreferredSize(new Dimension(200, 150));
        // Single selection matches getReviewContext, which reads only one selected index.
        reviewerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        reviewerList.setToolTipText(bundle.getString("Select_a_reviewer_name")); // NOI18N
        reviewerList.setMinimumSize(new Dimension(200, 150));
        reviewerList.setName("reviewersList"); // NOI18N
        jScrollPane1.setViewportView(reviewerList);
        reviewerList.getAccessibleContext().setAccessibleName("reviewers"); // NOI18N

        // The label text comes from the util bundle, not the core bundle used for everything else.
        bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util"); // NOI18N
        jLabel1.setText(bundle.getString("Select_Reviewer_Context")); // NOI18N

        // The label sits above the scroll pane. Both stretch horizontally, while the label keeps
        // an 86-pixel gap on its right.
        GroupLayout reviewerPanelLayout = new GroupLayout(reviewerPanel);
        reviewerPanel.setLayout(reviewerPanelLayout);
        reviewerPanelLayout.setHorizontalGroup(
            reviewerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(reviewerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(reviewerPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(reviewerPanelLayout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                        .addContainerGap())
                    .add(reviewerPanelLayout.createSequentialGroup()
                        .add(jLabel1, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
                        .add(86, 86, 86))))
        );
        reviewerPanelLayout.setVerticalGroup(
            reviewerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(reviewerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE))
        );

        // The reviewer panel is fixed at 215 pixels high above the button row. Both span the
        // dialog's width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(reviewerPanel, GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
            .add(buttonPanel, GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(reviewerPanel, GroupLayout.PREFERRED_SIZE, 215, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Sizes the dialog to its components' preferred sizes. The dialog is not resizable, so
        // this size is final.
        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        doClose(RET_OK);
    }
    
    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /**
     * Sets the status before hiding. For a modal dialog, hiding is what returns control to the
     * caller blocked in setVisible(true), which can then read getReturnStatus.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
    
    /**
     * JDialog calls this factory while it is being constructed. The Escape binding applies
     * anywhere in the focused window and is treated as a cancel.
     */
    protected JRootPane createRootPane() {
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        }, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
    
    // Variables declaration
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JButton okButton;
    /**
     * Shares its name with the String local in initReviewerList, which is why that method writes
     * to this field through this.reviewerList.
     */
    private JList reviewerList;
    private JPanel reviewerPanel;
    // End of variables declaration
 
}
