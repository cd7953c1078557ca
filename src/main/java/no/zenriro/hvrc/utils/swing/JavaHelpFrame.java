/*
 * A window that shows a JavaHelp help set resolved through a class loader; the frame disposes
 * itself on close, and show positions it only when it is hidden.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JFrame;

import no.zenriro.hvrc.utils.UtilsI18N;

public class JavaHelpFrame extends JFrame {
    
    public final JHelp jHelp;
    public final HelpSet helpSet;
    
    public JavaHelpFrame(String helpSetFile) {
        this(JavaHelpFrame.class.getClassLoader(), helpSetFile);
    }
    
    public JavaHelpFrame(ClassLoader classLoader, String helpSetFile) {
        // If the lookup fails, helpSet is null and the JHelp below is built from that null.
        helpSet = findHelpSet(classLoader, helpSetFile);
        jHelp = new JHelp(helpSet);
        getContentPane().add(jHelp);
        setSize(new Dimension(750, 640));
        setTitle(UtilsI18N.get("Help"));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }
    
    public HelpSet findHelpSet(ClassLoader cl, String helpSetFile) {
        try {
            return new HelpSet(cl, HelpSet.findHelpSet(cl, helpSetFile));
        } catch(Exception e) {
            // The failure is reported here and null is returned instead of throwing.
            System.err.println("Failed to find helpset " + helpSetFile);
            e.printStackTrace();
            return null;
        }
    }

    public void show(JFrame parent) {
        // Positioning runs only while the frame is hidden, so a frame the user has moved keeps its
        // place when show is called again.
        if(!isVisible()) {
            validate();
            setLocationRelativeTo(parent);
        }
        setVisible(true);
    }
}
