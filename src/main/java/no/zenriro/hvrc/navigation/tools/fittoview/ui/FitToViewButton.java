package no.zenriro.hvrc.navigation.tools.fittoview.ui;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A fittoview button.
 * 
 */
public class FitToViewButton extends JButton {

    private FitToViewAction fitToViewAction;

    /**
     * Creates a new instance of the FitToView button.
     */
    public FitToViewButton(FitToViewAction fitToViewAction) {
        this.fitToViewAction = fitToViewAction;
        // With a null action, the result is a plain empty button.
        if (fitToViewAction != null)
            initButton();
    }

    /**
     * This private method is called by constructors to initializes the button.
     */
    private void initButton() {
        setAction(fitToViewAction);
        // Clearing the text and margin leaves only the action's icon, tightly fitted.
        setText("");
        setMargin(new Insets(0, 0, 0, 0));
    }
}
