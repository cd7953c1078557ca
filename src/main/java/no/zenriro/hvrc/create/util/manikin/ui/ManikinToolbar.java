/*
 * Builds a non-floating Swing toolbar for adding, deleting, browsing and configuring manikins,
 * which are held as Manikin items in a combo box. Most actions go out to the registered
 * ManikinCtrlListener objects in registration order. The combo box selection drives the shared
 * selectedManikin field. Each selection change, whether from the user, the next/previous buttons
 * or an item removal, passes the new manikin to the listeners and resyncs the toggle buttons from
 * that manikin's state. The view, viewcone and reach toggles send the inverse of the manikin's
 * stored state, not the button's state. Public methods enable or disable button groups, remove all
 * manikins, resync button state and expose each component.
 */
package no.zenriro.hvrc.create.util.manikin.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.utils.text.UnitConverter;

public class ManikinToolbar extends JToolBar
{

    private JButton gotoManikinButton;
    private JToggleButton lockBtn;
    private JButton nextButton;
    private JButton previousButton;
    private JButton manikinViewPropJButton;
    private JToggleButton manikinViewconeJToggleButton;
    private JButton manikinMinusJButton;
    private JButton maninkinPlusJButton;
    private JButton manikinRemoveAll;
    private JToggleButton manikinReachJToggleButton;
    private JToggleButton manikinReachDecoratedJToggleButton;
    private JToggleButton manikinViewJToggleButton;
    /**
     * Created inside initComponents, so it is still null until that call returns.
     */
    private FlowLayout flowLayout1;
    private JToggleButton manikinStandJToggleButton;
    private JComboBox selectManikin;
    private JToggleButton manikinSitJToggleButton;
    /**
     * Raw Vector of ManikinCtrlListener objects; every broadcast walks it by index and casts each
     * element, so anything else added here fails with ClassCastException when an event fires.
     */
    Vector manikinCtrlListeners = new Vector();
    /**
     * Set only from the combo box selection in selectManikinActionPerformed; null while the combo
     * box is empty or has no selection, which is the case most handlers guard against.
     */
    Manikin selectedManikin;

    public ManikinToolbar()
    {
        // The no-argument form leaves the remove-all button off the toolbar.
        this(false);
    }

    public ManikinToolbar(boolean showRemoveAll)
    {
        super();
        initComponents(showRemoveAll);
        // Must follow initComponents, because the layout object is only created there.
        setLayout(flowLayout1);
        // Added after all buttons, so this 11 by 11 spacer sits at the right end of the
        // left-aligned row.
        add(Box.createRigidArea(new Dimension(11, 11)));
        // Stand and sit stay hidden, but the enable and disable methods still switch their enabled
        // state.
        manikinStandJToggleButton.setVisible(false);
        manikinSitJToggleButton.setVisible(false);
    }

    private void initComponents(boolean showRemoveAll)
    {
        // Local group holding only the stand and sit buttons, so selecting one clears the other.
        ButtonGroup manikinStandSit = new ButtonGroup();
        // Left-aligned with a 2 pixel gap between components and no vertical gap.
        flowLayout1 = new FlowLayout(FlowLayout.LEFT, 2, 0);

        this.setFloatable(false);
        manikinRemoveAll = new JButton();

        // Each icon is loaded from the classpath while the toolbar is built; a missing image makes
        // getResource return null and construction fails.
        manikinRemoveAll.setIcon(new ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinMinusAll.gif")));
        // A missing bundle, or any missing key in the getString calls below, throws
        // MissingResourceException and aborts construction.
        ResourceBundle manikinResourceBundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/manikin/manikin");
        manikinRemoveAll.setToolTipText(manikinResourceBundle.getString("Remove_All_Manikins"));
        // Manikin controls start disabled and are only enabled once the combo box holds at least
        // one item.
        manikinRemoveAll.setEnabled(false);
        manikinRemoveAll.setMargin(new Insets(0, 0, 0, 0));
        manikinRemoveAll.setBorderPainted(false);
        // Deletes every manikin, then runs the empty-list check so the whole button group is
        // disabled.
        manikinRemoveAll.addActionListener(e -> {
            removeAllManikins();
            disableManikinActionButtons();
        });

        // The button is created either way, and other methods update its enabled state even when
        // it is not shown.
        if (showRemoveAll)
        {
            add(manikinRemoveAll);
            addSeparator();
        }

        // The order of the add calls sets the left-to-right order on the toolbar.
        maninkinPlusJButton = new JButton();
        add(maninkinPlusJButton);

        maninkinPlusJButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinPlus.gif")));
        maninkinPlusJButton.setToolTipText(manikinResourceBundle.getString("Add_Manikin"));
        maninkinPlusJButton.setEnabled(false);
        maninkinPlusJButton.setMargin(new Insets(0, 0, 0, 0));
        maninkinPlusJButton.setBorderPainted(false);
        maninkinPlusJButton.addActionListener(this::manikinPlusActionPerformed);

        manikinMinusJButton = new JButton();
        add(manikinMinusJButton);

        manikinMinusJButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinMinus.gif")));
        manikinMinusJButton.setToolTipText(manikinResourceBundle.getString("Delete_Manikin"));
        manikinMinusJButton.setEnabled(false);
        manikinMinusJButton.setMargin(new Insets(0, 0, 0, 0));
        manikinMinusJButton.setBorderPainted(false);
        manikinMinusJButton.addActionListener(this::manikinMinusActionPerformed);

        previousButton = new JButton();
        add(previousButton);

        previousButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonBack.gif")));
        previousButton.setToolTipText(manikinResourceBundle.getString("Previous_Manikin"));
        previousButton.setEnabled(false);
        previousButton.setMargin(new Insets(0, 0, 0, 0));
        previousButton.setBorderPainted(false);
        previousButton.addActionListener(this::previousButtonActionPerformed);

        selectManikin = new JComboBox();
        add(selectManikin);

        selectManikin.setToolTipText(manikinResourceBundle.getString("Select_Active_Manikin"));
        selectManikin.setEnabled(false);
        // Width may range from 110 to 340 pixels, with 220 preferred, at a fixed height of 30.
        selectManikin.setMaximumSize(new java.awt.Dimension(340, 30));
        selectManikin.setMinimumSize(new java.awt.Dimension(110, 30));
        selectManikin.setPreferredSize(new java.awt.Dimension(220, 30));

        // Fires on user picks and also on programmatic changes, such as setSelectedIndex from the
        // next and previous buttons.
        selectManikin.addActionListener(this::selectManikinActionPerformed);


        nextButton = new JButton();
        add(nextButton);

        nextButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonForward.gif")));
        nextButton.setToolTipText(manikinResourceBundle.getString("Next_Manikin"));
        nextButton.setEnabled(false);
        nextButton.setMargin(new Insets(0, 0, 0, 0));
        nextButton.setBorderPainted(false);
        nextButton.addActionListener(this::nextButtonActionPerformed);

        // Unlike the other manikin controls, the lock button is never disabled here, so it starts
        // enabled; its handler ignores clicks while no manikin is selected.
        lockBtn = new JToggleButton();
        add(lockBtn);

        lockBtn.setIcon(new ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinLock.gif")));
        lockBtn.setToolTipText(manikinResourceBundle.getString("Lock_Manikin_Position"));
        // Not focusable, so clicking it does not take keyboard focus from the rest of the UI.
        lockBtn.setFocusable(false);
        lockBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        lockBtn.setMargin(new Insets(0, 0, 0, 0));
        lockBtn.setBorderPainted(false);
        lockBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        lockBtn.addActionListener(this::lockBtnActionPerformed);

        gotoManikinButton = new JButton();
        add(gotoManikinButton);

        gotoManikinButton.setIcon(new ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonGoToManikin.gif")));
        gotoManikinButton.setToolTipText(manikinResourceBundle.getString("Go_To_Manikin"));
        gotoManikinButton.setEnabled(false);
        gotoManikinButton.setMargin(new Insets(0, 0, 0, 0));
        gotoManikinButton.setBorderPainted(false);
        gotoManikinButton.addActionListener(this::gotoManikinButtonActionPerformed);


        manikinReachJToggleButton = new JToggleButton();
        add(manikinReachJToggleButton);

        manikinReachJToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinReach.gif")));
        manikinReachJToggleButton.setToolTipText(manikinResourceBundle.getString("Reach_Envelope"));
        manikinReachJToggleButton.setEnabled(false);
        manikinReachJToggleButton.setMargin(new Insets(0, 0, 0, 0));
        manikinReachJToggleButton.setBorderPainted(false);
        manikinReachJToggleButton.addActionListener(this::manikinReachActionPerfomed);

        manikinReachDecoratedJToggleButton = new JToggleButton();
        add(manikinReachDecoratedJToggleButton);

        manikinReachDecoratedJToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinReachDistance.gif")));
        manikinReachDecoratedJToggleButton.setToolTipText(manikinResourceBundle.getString("Show_Reach_Distance"));
        manikinReachDecoratedJToggleButton.setEnabled(false);
        manikinReachDecoratedJToggleButton.setMargin(new Insets(0, 0, 0, 0));
        manikinReachDecoratedJToggleButton.setBorderPainted(false);
        manikinReachDecoratedJToggleButton.addActionListener(this::manikinReachDecoratedActionPerformed);

        manikinViewJToggleButton = new JToggleButton();
        add(manikinViewJToggleButton);

        manikinViewJToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinView.gif")));
        manikinViewJToggleButton.setToolTipText(manikinResourceBundle.getString("Manikin_Viewpoint"));
        manikinViewJToggleButton.setEnabled(false);
        manikinViewJToggleButton.setMargin(new Insets(0, 0, 0, 0));
        manikinViewJToggleButton.setBorderPainted(false);
        manikinViewJToggleButton.addActionListener(this::manikinViewActionPerformed);

        manikinViewconeJToggleButton = new JToggleButton();
        add(manikinViewconeJToggleButton);

        manikinViewconeJToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinViewcone.gif")));
        manikinViewconeJToggleButton.setToolTipText(manikinResourceBundle.getString("Manikin_Viewcone"));
        manikinViewconeJToggleButton.setEnabled(false);
        manikinViewconeJToggleButton.setMargin(new Insets(0, 0, 0, 0));
        manikinViewconeJToggleButton.setBorderPainted(false);
        manikinViewconeJToggleButton.addActionListener(this::manikinViewconeActionPerformed);

        manikinViewPropJButton = new JButton();
        add(manikinViewPropJButton);

        manikinViewPropJButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinViewProp.gif")));
        manikinViewPropJButton.setToolTipText(manikinResourceBundle.getString("Viewcone_Settings"));
        manikinViewPropJButton.setEnabled(false);
        manikinViewPropJButton.setMargin(new Insets(0, 0, 0, 0));
        manikinViewPropJButton.setBorderPainted(false);
        manikinViewPropJButton.addActionListener(this::manikinViewPropJButtonActionPerformed);


        // Created without a setEnabled call, so stand and sit start enabled, though hidden.
        manikinStandJToggleButton = new JToggleButton();
        manikinStandSit.add(manikinStandJToggleButton);

        manikinStandJToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinStand.gif")));
        manikinStandJToggleButton.setToolTipText(manikinResourceBundle.getString("Stand_Up"));
        manikinStandJToggleButton.setMargin(new Insets(0, 0, 0, 0));
        manikinStandJToggleButton.setBorderPainted(false);
        manikinStandJToggleButton.addActionListener(this::manikinStandActionPerformed);
        // Added only after joining the group, so the grouping and the toolbar position are
        // independent.
        add(manikinStandJToggleButton);

        manikinSitJToggleButton = new JToggleButton();
        manikinStandSit.add(manikinSitJToggleButton);

        manikinSitJToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikinSit.gif")));
        manikinSitJToggleButton.setToolTipText(manikinResourceBundle.getString("Sit_Down"));
        manikinSitJToggleButton.setMargin(new Insets(0, 0, 0, 0));
        manikinSitJToggleButton.setBorderPainted(false);
        manikinSitJToggleButton.addActionListener(this::manikinSitActionPerformed);
        add(manikinSitJToggleButton);

    }

    private void gotoManikinButtonActionPerformed(ActionEvent evt)
    {
        // Listeners get no argument here; they act on the manikin last passed to
        // setSelectedManikin, so nothing is sent while none is selected.
        if (selectedManikin == null) return;

        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).gotoManikin();
        }
    }

    /// open properties dialog of viewcone
    private void manikinViewPropJButtonActionPerformed(ActionEvent evt)
    {
        // Only asks listeners to show the viewcone settings; the button is enabled only while the
        // selected manikin's viewcone is on.
        if (selectedManikin == null) return;

        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).setViewConeProperties();
        }
    }


    // switch to next manikin in combobox, or to the first
    private void nextButtonActionPerformed(ActionEvent evt)
    {
        // The empty check stops index arithmetic on an empty list.
        int nManikin = selectManikin.getItemCount();
        if (nManikin < 1) return;

        // Wraps around: with 3 items, index 2 goes to 0, otherwise index i goes to i+1; with no
        // selection (-1) it goes to 0.
        if (selectManikin.getSelectedIndex() == nManikin - 1)
            selectManikin.setSelectedIndex(0);
        else
            selectManikin.setSelectedIndex(selectManikin.getSelectedIndex() + 1);

    }

    // switch to previous manikin in combobox, or to the last
    private void previousButtonActionPerformed(ActionEvent evt)
    {
        int nManikin = selectManikin.getItemCount();
        if (nManikin < 1) return;

        // Wraps around the other way: with 3 items, index 0 goes to 2 and index 2 goes to 1.
        if (selectManikin.getSelectedIndex() == 0)
            selectManikin.setSelectedIndex(nManikin - 1);
        else
            selectManikin.setSelectedIndex(selectManikin.getSelectedIndex() - 1);
    }

    //Toggle manikin viewpoint
    private void manikinViewActionPerformed(ActionEvent evt)
    {
        // The new state is the inverse of the manikin's stored view state, not the button's
        // selection, so the manikin stays the source of truth for listeners.
        if (selectedManikin == null) return;

        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).setManikinViewState(!selectedManikin.getManikinViewState());
        }
    }

    //Delete active manikin from stage and combobox
    private void manikinMinusActionPerformed(ActionEvent evt)
    {
        // deleteManikin takes no argument, so listeners must remove the manikin they were last
        // given; this runs before the combo box item is removed.
        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).deleteManikin();
        }
        // Removing the selected item changes the selection, which runs
        // selectManikinActionPerformed and hands the next selection, or null, to the listeners.
        selectManikin.removeItem(selectManikin.getSelectedItem());
        /// buttons must be disabled if we're removing the last one.
        disableManikinActionButtons();
    }

    public void disableManikinActionButtons()
    {
        // Does nothing while any manikin remains; the add button is left as it is in all cases.
        if (selectManikin.getItemCount() <= 0)
        {     /// disable buttons
            manikinRemoveAll.setEnabled(false);
            manikinMinusJButton.setEnabled(false);
            selectManikin.setEnabled(false);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            manikinViewJToggleButton.setEnabled(false);
            manikinReachJToggleButton.setEnabled(false);
            manikinReachDecoratedJToggleButton.setEnabled(false);
            manikinViewconeJToggleButton.setEnabled(false);
            manikinStandJToggleButton.setEnabled(false);
            manikinSitJToggleButton.setEnabled(false);
            manikinViewPropJButton.setEnabled(false);
            gotoManikinButton.setEnabled(false);
            lockBtn.setEnabled(false);
        }

    }

    //Add manikin
    private void manikinPlusActionPerformed(ActionEvent evt)
    {
        // Clears the reach, viewcone, view and lock toggles before listeners add the new manikin,
        // so they do not carry over the previous manikin's state.
        setToggleButtonsNotSelected();

        // The toolbar adds no items itself; each listener gets the combo box and may put the new
        // Manikin into it.
        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).addManikin(selectManikin);
        }

        // enable buttons
        if (selectManikin.getItemCount() > 0 && !previousButton.isEnabled())
        {
            manikinRemoveAll.setEnabled(true);
            manikinMinusJButton.setEnabled(true);
            selectManikin.setEnabled(true);
            previousButton.setEnabled(true);
            nextButton.setEnabled(true);
            manikinViewJToggleButton.setEnabled(true);
            manikinReachJToggleButton.setEnabled(true);
            manikinViewconeJToggleButton.setEnabled(true);
            manikinStandJToggleButton.setEnabled(true);
            manikinSitJToggleButton.setEnabled(true);
            gotoManikinButton.setEnabled(true);
            lockBtn.setEnabled(true);
        }
    }

    //Toggle manikin viewcone
    private void manikinViewconeActionPerformed(ActionEvent evt)
    {
        // Skipped with no selection, since the new state is derived from the selected manikin.
        if (selectedManikin == null) return;

        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).setViewConeState(!selectedManikin.getViewConeState());
        }
        // Read after the listeners have run, so it reflects the updated state; for example, a
        // viewcone that was off is sent true, and the settings button is enabled once the manikin
        // reports it on.
        manikinViewPropJButton.setEnabled(selectedManikin.getViewConeState());

    }

    //Toggle reach envelope
    private void manikinReachActionPerfomed(ActionEvent evt)
    {
        // Skipped with no selection, since the inverse of the manikin's reach state is what gets
        // sent.
        if (selectedManikin == null) return;

        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).setReachEnvelopeState(!selectedManikin.getReachEnvelopeState());
        }
        // The reach-distance button follows the manikin's reach state read after the listeners
        // ran, so it is only usable while the envelope is shown.
        manikinReachDecoratedJToggleButton.setEnabled(selectedManikin.getReachEnvelopeState());

    }


    private void manikinReachDecoratedActionPerformed(ActionEvent evt)
    {
        // Calls the manikin directly instead of the listeners, passing the current display unit
        // from UnitConverter.
        if (selectedManikin == null) return;
        /// decorate only while the reach envelope is displayed and the button is selected.
        selectedManikin.decorateReachEnvelope(selectedManikin.getReachEnvelopeState() && manikinReachDecoratedJToggleButton.isSelected(),
                UnitConverter.getUnit());
    }

    //Toggle Sit-Down
    private void manikinSitActionPerformed(ActionEvent evt)
    {
        // No selection guard; listeners are asked to sit even if none is selected.
        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).sit();
        }
    }

    //Toggle Stand-Up
    private void manikinStandActionPerformed(ActionEvent evt)
    {
        // Same as sit: no selection guard, and the button group keeps stand and sit exclusive on
        // the toolbar.
        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).stand();
        }
    }

    //Select active manikin
    private void selectManikinActionPerformed(ActionEvent evt)
    {
        // Combo box items must be Manikin objects for this cast; getSelectedItem gives null when
        // the box is empty, which clears the selection.
        selectedManikin = (Manikin) selectManikin.getSelectedItem();

        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).setSelectedManikin(selectedManikin);
        }

        // Listeners are told first, then the toggles are resynced from the new manikin's state.
        setButtonStates();

        // The tooltip shows the selected manikin's toString, or falls back to the generic text
        // from the bundle when nothing is selected.
        if (selectedManikin != null)
            selectManikin.setToolTipText(selectedManikin.toString());
        else
        {
            ResourceBundle rb = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/manikin/manikin");
            selectManikin.setToolTipText(rb.getString("Select_Active_Manikin"));
        }
    }

    //Toggle lock position
    private void lockBtnActionPerformed(ActionEvent evt)
    {
        // Unlike the other toggles, this sends the button's own selected state, which Swing has
        // already flipped by the time the handler runs.
        if (selectedManikin == null) return;

        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).setManikinLocked(lockBtn.isSelected());
        }
    }


    // Control functions with external client
    public void addManikinCtrlListener(ManikinCtrlListener listener)
    {
        // Duplicates are not checked, so a listener added twice receives each event twice.
        manikinCtrlListeners.add(listener);
    }

    public void removeManikinCtrlListener(ManikinCtrlListener listener)
    {
        // Compares by identity and removes every copy. Stepping n back after a removal rechecks
        // the element that shifted into that slot: for [A, B, A], removing A leaves [B].
        for (int n = 0; n < manikinCtrlListeners.size(); n++)
        {
            if (((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)) == listener)
                manikinCtrlListeners.removeElementAt(n--);
        }
    }

    private void setToggleButtonsNotSelected()
    {
        // Leaves the reach-distance toggle and the stand and sit buttons untouched.
        manikinReachJToggleButton.setSelected(false);
        manikinViewconeJToggleButton.setSelected(false);
        manikinViewJToggleButton.setSelected(false);
        lockBtn.setSelected(false);
    }

    public void refreshButtonStates()
    {
        // Public entry so a host that changed the selected manikin's state elsewhere can resync
        // the toolbar.
        setButtonStates();
    }

    private void setButtonStates()
    {
        // With no manikin the toggles are simply cleared; enabled states are left unchanged.
        if (selectedManikin == null)
        {
            setToggleButtonsNotSelected();
        }
        else
        {
            // Each toggle mirrors the manikin's stored flag, so toolbar and manikin agree after
            // any selection change.
            manikinReachJToggleButton.setSelected(selectedManikin.getReachEnvelopeState());
            manikinViewconeJToggleButton.setSelected(selectedManikin.getViewConeState());
            manikinViewJToggleButton.setSelected(selectedManikin.getManikinViewState());
            lockBtn.setSelected(selectedManikin.isLocked());
            // The settings and reach-distance buttons need their feature on and the manikin
            // active; an inactive manikin with its viewcone on still has settings disabled.
            manikinViewPropJButton.setEnabled(selectedManikin.getViewConeState() && selectedManikin.isActive());
            manikinReachDecoratedJToggleButton.setEnabled(selectedManikin.getReachEnvelopeState() && selectedManikin.isActive());
        }
    }

    public void setManikinToolbarEnabled(boolean e)
    {
        // Enabling the toolbar container does not change its child buttons in Swing, which is why
        // each one is set below.
        super.setEnabled(e);

        // Disabling always applies to the whole group; enabling applies only when at least one
        // manikin exists, so an empty list keeps these controls off.
        if (!e || (e && selectManikin.getItemCount() > 0))
        {
            selectManikin.setEnabled(e);
            previousButton.setEnabled(e);
            nextButton.setEnabled(e);
            manikinViewJToggleButton.setEnabled(e);
            manikinReachJToggleButton.setEnabled(e);
            manikinViewconeJToggleButton.setEnabled(e);
            manikinStandJToggleButton.setEnabled(e);
            manikinSitJToggleButton.setEnabled(e);
            gotoManikinButton.setEnabled(e);
            lockBtn.setEnabled(e);
            if (!e) manikinViewPropJButton.setEnabled(e);// don't enable it here.
            /// those two are enabled if there's an active manikin and its reach envelope state is on
            manikinReachDecoratedJToggleButton.setEnabled(e && (selectedManikin != null && selectedManikin.getReachEnvelopeState()));
            // Selected only when enabled and the manikin reports its envelope as decorated, so a
            // disabled button never shows as pressed.
            manikinReachDecoratedJToggleButton.setSelected(manikinReachDecoratedJToggleButton.isEnabled() &&
                    (selectedManikin != null && selectedManikin.isReachEnvelopeDecorated()));
        }
        // The add button follows the flag regardless of how many manikins exist.
        maninkinPlusJButton.setEnabled(e);

        // Removal buttons stay disabled with no manikins, even when enabling.
        if (selectManikin.getItemCount() <= 0)
        {
            manikinRemoveAll.setEnabled(false);
            manikinMinusJButton.setEnabled(false);
        }
        else
        {
            manikinMinusJButton.setEnabled(e);
            manikinRemoveAll.setEnabled(e);
        }
    }

    public void setManikinToolsButtonsEnabled(boolean b)
    {
        // Has no effect on an empty list; navigation, selection, add and remove buttons are never
        // touched.
        if (selectManikin.getItemCount() > 0)
        {
            manikinViewJToggleButton.setEnabled(b);
            manikinReachJToggleButton.setEnabled(b);
            manikinViewconeJToggleButton.setEnabled(b);
            manikinStandJToggleButton.setEnabled(b);
            manikinSitJToggleButton.setEnabled(b);
            gotoManikinButton.setEnabled(b);
            lockBtn.setEnabled(b);
            // The settings button is enabled only when enabling, a manikin is selected and its
            // viewcone is on.
            if (b && selectedManikin != null && selectedManikin.getViewConeState())
                manikinViewPropJButton.setEnabled(true);
            else manikinViewPropJButton.setEnabled(false);
            /// those two are enabled if there's an active manikin and its reach envelope state is on
            manikinReachDecoratedJToggleButton.setEnabled(b && (selectedManikin != null && selectedManikin.getReachEnvelopeState()));
            // Mirrors the manikin's decorated flag, but only while the button is enabled.
            manikinReachDecoratedJToggleButton.setSelected(manikinReachDecoratedJToggleButton.isEnabled() &&
                    (selectedManikin != null && selectedManikin.isReachEnvelopeDecorated()));
        }

    }

    public void removeAllManikins()
    {
        // The count is taken once, so the loop runs once per manikin that was present at the
        // start.
        int nManikin = selectManikin.getItemCount();
        for (int m = 0; m < nManikin; m++)
        {
            // Each pass asks listeners to delete their current manikin, then removes the selected
            // item. With the default model, the selection then moves to a remaining item and the
            // change reaches listeners before the next pass.
            for (int n = 0; n < manikinCtrlListeners.size(); n++)
                ((ManikinCtrlListener) manikinCtrlListeners.elementAt(n)).deleteManikin();
            selectManikin.removeItem(selectManikin.getSelectedItem());
        }
        // Once the list is empty, every manikin control is disabled, leaving only the add button
        // as it was.
        if (selectManikin.getItemCount() <= 0)
        {
            /// disable buttons
            manikinRemoveAll.setEnabled(false);
            manikinMinusJButton.setEnabled(false);
            selectManikin.setEnabled(false);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            manikinViewJToggleButton.setEnabled(false);
            manikinReachJToggleButton.setEnabled(false);
            manikinReachDecoratedJToggleButton.setEnabled(false);
            manikinViewconeJToggleButton.setEnabled(false);
            manikinStandJToggleButton.setEnabled(false);
            manikinSitJToggleButton.setEnabled(false);
            manikinViewPropJButton.setEnabled(false);
            gotoManikinButton.setEnabled(false);
            lockBtn.setEnabled(false);
        }
    }


    // ACCESSORS

    public JToggleButton getManikinViewButton()
    {
        // Accessors return the live components, so changes made through them skip the enabling
        // rules applied by the methods above.
        return manikinViewJToggleButton;
    }

    public JToggleButton getManikinViewConeButton()
    {
        return manikinViewconeJToggleButton;
    }

    public JToggleButton getManikinReachEnvelopeButton()
    {
        return manikinReachJToggleButton;
    }

    public JButton getAddManikinButton()
    {
        return maninkinPlusJButton;
    }

    public JButton getRemoveManikinButton()
    {
        return manikinMinusJButton;
    }

    public JButton getRemoveAllManikinsButton()
    {
        return manikinRemoveAll;
    }

    public JButton getViewConePropertiesButton()
    {
        return manikinViewPropJButton;
    }

    public JToggleButton getLockManikinButton()
    {
        return lockBtn;
    }

    public JButton getGotoManikinButton()
    {
        return gotoManikinButton;
    }

    public JComboBox getManikinsComboBox()
    {
        return selectManikin;
    }
}
