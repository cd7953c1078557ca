/*
 * Wraps an ArchiveListPane in a modal dialog that edits the archive list of a Project. show loads
 * the project's archives into the pane, blocks while the dialog is visible, and writes the edited
 * list back to the project only when OK closed it. Cancel and hide just close the dialog and leave
 * the project untouched. The ok flag is the only state shared between the button actions and show.
 */
package no.zenriro.hvrc.vred.ui.project;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.i18n.CommonI18N;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vreng.project.Project;

public class ArchiveListDialog 
{
    private final JDialog dialog;
    private final ArchiveListPane archiveListPane = new ArchiveListPane(new SetDirectly());
    /**
     * Set to true only by the OK action; show clears it before each display, so a value from an
     * earlier run never leaks into the next one.
     */
    private boolean ok = false;
    
    public static void main(String[] args) 
    {
        var frame = new JFrame();
        Project project = new Project(new Progress(), null, ArchiveListPane.createTestArchives());
        ArchiveListDialog dialog = new ArchiveListDialog(frame);
        frame.add(new JButton(new LambdaAction("show", () -> dialog.show(project))));
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        dialog.show(project);
    }
    
    public ArchiveListDialog(Frame frame) 
    {
        // The third argument makes the dialog modal, so the setVisible(true) call in show blocks
        // until a button or hide makes it invisible again.
        dialog = new JDialog(frame, ProjectI18N.get("Resources"), true);
        dialog.setSize(new Dimension(500, 400));
        dialog.setLayout(new MigLayout());
        dialog.add(archiveListPane, "push, grow, wrap");

        JButton okButton = new JButton(new LambdaAction(CommonI18N.get("OK"), this::ok));
        JButton cancelButton = new JButton(new LambdaAction(CommonI18N.get("Cancel"), () -> dialog.setVisible(false)));
        dialog.add(okButton, "split 2, tag ok");
        dialog.add(cancelButton, "tag cancel, center");
        UIUtils.bindEscAndEnterToOkAndCancel(dialog.getRootPane(), okButton, cancelButton);
    }
    
    private void ok() 
    {
        ok = true;
        dialog.setVisible(false);
    }
    
    /**
     * Returns true when OK closed the dialog. The pane edits its own wrappers and builds fresh
     * archives in getArchives, so the project changes only on the OK path.
     */
    public boolean show(Project project) 
    {
        archiveListPane.setArchives(project.getArchives());
        ok = false;
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
        // Reached only after the modal dialog has been hidden, so ok now tells which action closed
        // it.
        if (ok) {
            project.setArchives(archiveListPane.getArchives());
        }
        return ok;
    }

    public void hide() 
    {
        dialog.setVisible(false);
    }
    
}
