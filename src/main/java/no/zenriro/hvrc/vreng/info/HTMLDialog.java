/*
 * Shows a project HTML page in a dialog when show is fired, including in the editor. show resolves
 * ProjectPath to a URL through the world's project. It returns quietly when there is no world, the
 * path is empty or the URL is null. The dialog is then built on a new thread by showUrl, which
 * reads the title, modal flag and size properties at that moment. It places a read-only
 * JEditorPane in a scroll pane above a centred Close button.
 */
package no.zenriro.hvrc.vreng.info;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Shows a dialog with a HTML page.
 * 
 * The HTML page is contained in a JEditorPane.
 */
@I18N
public class HTMLDialog extends SimulationComponent {
    /**
     * Path to the HTML File that should be opened.
     */
    public final Property<RelativePath> projectPath;

    /**
     * The title of the created dialog.
     */
    public final Property<String> title;

    /**
     * Whether the opened dialog is modal.
     */
    public final Property<Boolean> modal;

    /**
     * Dialog size in pixels, applied with setSize; the defaults are 640 by 480.
     */
    public final Property<Integer> width;
    public final Property<Integer> height;

    public HTMLDialog() {
        projectPath = addObjectProperty("ProjectPath", new RelativePath("", FileType.WEB_PAGE));
        // The default title is the engine's localized Web_Page string.
        title = addObjectProperty("Title", VREngineI18N.get("Web_Page"));
        modal = addObjectProperty("Modal", Boolean.TRUE);
        width = addObjectProperty("Width", 640);
        height = addObjectProperty("Height", 480);
    }

    @EventMethod(runInEditor = true)
    public void show() {
        final World w = getWorld();
        if(w == null){
            return;
        }
        
        URL finalUrl = null;
        if (!projectPath.get().getRelativePath().isEmpty()) {
            finalUrl = w.getProject().toURL(projectPath.get());
        }

        if (finalUrl == null){
            return;
        }
        
        // Copied into a final local so the anonymous Runnable can capture it.
        final URL url = finalUrl;

        // The dialog is shown from a separate thread.
        (new Thread(new Runnable() {
            @Override
            public void run() {
                showUrl(w, url);
            }
        })).start();
    }

    /**
     * Any failure, such as an unreadable URL, is only printed to stderr and no dialog is shown.
     * Closing disposes the dialog.
     */
    private void showUrl(World w, URL url) {
        try {
            final Frame frame = w.getFrame();
            // Owned by the world's frame and later centred over it with setLocationRelativeTo.
            final JDialog dialog = new JDialog(frame, title.get(), modal.get().booleanValue());
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // Loads the page from the URL while constructing the pane; a load failure throws and
            // ends in the catch below.
            final JEditorPane pane = new JEditorPane(url);
            pane.setEditable(false);
            JScrollPane scroll = new JScrollPane(pane);
            dialog.getContentPane().setLayout(new BorderLayout());
            dialog.getContentPane().add(scroll, BorderLayout.CENTER);
            JButton button = new JButton(VREngineI18N.get("Close"));
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Same effect as closing with the window control, since the close operation is
                    // DISPOSE_ON_CLOSE.
                    dialog.dispose();
                }
            });
            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout());
            panel.add(button);
            dialog.getContentPane().add(panel, BorderLayout.SOUTH);
            dialog.setSize(width.get(), height.get());
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        } catch (Exception ex) {
            System.err.println("HTMLDialog failed to load url " + url + "\n" + "Message: " + ex.getMessage());
        }
    }

}
