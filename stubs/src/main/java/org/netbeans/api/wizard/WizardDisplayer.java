/*
 * Stand-in for the Swing wizard library (not served by a registry): the displayer that shows a
 * wizard in a dialog or a container.
 */
package org.netbeans.api.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.netbeans.spi.wizard.DeferredWizardResult;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Summary;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Shows a wizard with its steps on the left (under the image in UIManager's
 * "wizard.sidebar.image"), the current page, its problem, and Back, Next, Finish and Cancel. Finish
 * hands the data to the result producer; a deferred result runs on a background thread with a
 * progress bar and ends with its summary.
 */
public final class WizardDisplayer {

    private final Wizard wizard;
    private final WizardResultReceiver receiver;
    private final JPanel pages = new JPanel(new CardLayout());
    private final JPanel steps = new JPanel();
    private final JLabel problem = new JLabel(" ");
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton finish = new JButton("Finish");
    private final JButton cancel = new JButton("Cancel");
    private int current = -1;

    private WizardDisplayer(Container container, Object layoutConstraint, Wizard wizard, WizardResultReceiver receiver) {
        this.wizard = wizard;
        this.receiver = receiver;
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel west = new JPanel(new BorderLayout());
        Object image = UIManager.get("wizard.sidebar.image");
        if (image instanceof Image) {
            west.add(new JLabel(new ImageIcon((Image) image)), BorderLayout.NORTH);
        }
        steps.setLayout(new BoxLayout(steps, BoxLayout.Y_AXIS));
        west.add(steps, BorderLayout.CENTER);
        root.add(west, BorderLayout.WEST);
        root.add(pages, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(finish);
        buttons.add(cancel);
        JPanel south = new JPanel(new BorderLayout());
        south.add(problem, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        root.add(south, BorderLayout.SOUTH);
        back.addActionListener(e -> show(current - 1));
        next.addActionListener(e -> show(current + 1));
        finish.addActionListener(e -> finish());
        cancel.addActionListener(e -> {
            if (wizard.cancel()) {
                receiver.cancelled(wizard.getData());
            }
        });
        container.setLayout(new BorderLayout());
        container.add(root, layoutConstraint == null ? BorderLayout.CENTER : layoutConstraint);
        show(0);
    }

    /**
     * Shows the wizard in a modal dialog and returns its result, or null when it was cancelled or
     * cannot be shown (headless).
     */
    public static Object showWizard(Wizard wizard) {
        return showWizard(wizard, null);
    }

    public static Object showWizard(Wizard wizard, Rectangle bounds) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        final Object[] result = new Object[1];
        final JDialog dialog = new JDialog((java.awt.Frame) null, wizard.getStepDescription(0), true);
        installInContainer(dialog.getContentPane(), null, wizard, null, null, new WizardResultReceiver() {
            public void finished(Object r) {
                result[0] = r;
                dialog.dispose();
            }

            public void cancelled(Map settings) {
                dialog.dispose();
            }
        });
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        if (bounds != null) {
            dialog.setBounds(bounds);
        } else {
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
        dialog.setVisible(true);
        return result[0];
    }

    /**
     * Puts the wizard into container; receiver hears how it ended. The help action and the
     * initial properties are not used by this stand-in's callers.
     */
    public static void installInContainer(Container container, Object layoutConstraint, Wizard wizard,
            Action helpAction, Map initialProperties, WizardResultReceiver receiver) {
        new WizardDisplayer(container, layoutConstraint, wizard, receiver);
    }

    private void show(int index) {
        WizardPage page = wizard.getPage(index);
        if (page.getParent() != pages) {
            pages.add(page, String.valueOf(index));
            page.addPropertyChangeListener(WizardPage.PROBLEM, e -> updateButtons());
            page.addPropertyChangeListener(WizardPage.BUSY, e -> updateButtons());
        }
        current = index;
        page.showing();
        ((CardLayout) pages.getLayout()).show(pages, String.valueOf(index));
        steps.removeAll();
        for (int i = 0; i < wizard.getStepCount(); i++) {
            JLabel step = new JLabel((i + 1) + ". " + wizard.getStepDescription(i));
            step.setFont(step.getFont().deriveFont(i == index ? Font.BOLD : Font.PLAIN));
            steps.add(step);
        }
        steps.revalidate();
        steps.repaint();
        updateButtons();
    }

    private void updateButtons() {
        WizardPage page = wizard.getPage(current);
        String p = page.getProblem();
        boolean free = !page.isBusy();
        problem.setText(p == null ? " " : p);
        pages.setCursor(Cursor.getPredefinedCursor(free ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));
        boolean last = current == wizard.getStepCount() - 1;
        back.setEnabled(free && current > 0);
        next.setEnabled(free && !last && p == null);
        finish.setEnabled(free && last && p == null);
        cancel.setEnabled(free);
    }

    private void finish() {
        WizardPage page = wizard.getPage(current);
        if (page.allowFinish(wizard.getStepDescription(current), wizard.getData(), wizard) != WizardPanelNavResult.PROCEED) {
            return;
        }
        Object result;
        try {
            result = wizard.finish();
        } catch (WizardException e) {
            problem.setText(e.getMessage());
            return;
        }
        if (result instanceof DeferredWizardResult) {
            runDeferred((DeferredWizardResult) result);
        } else {
            receiver.finished(result);
        }
    }

    /**
     * Runs the deferred work on its own thread, showing its progress in place of the buttons.
     */
    private void runDeferred(DeferredWizardResult deferred) {
        back.setEnabled(false);
        next.setEnabled(false);
        finish.setEnabled(false);
        cancel.setEnabled(false);
        JProgressBar bar = new JProgressBar();
        JPanel progress = new JPanel(new BorderLayout());
        JLabel text = new JLabel(" ");
        progress.add(text, BorderLayout.NORTH);
        progress.add(bar, BorderLayout.CENTER);
        pages.add(progress, "progress");
        ((CardLayout) pages.getLayout()).show(pages, "progress");
        ResultProgressHandle handle = new ResultProgressHandle() {
            public void setProgress(String description, int currentStep, int totalSteps) {
                SwingUtilities.invokeLater(() -> {
                    text.setText(description);
                    bar.setMaximum(totalSteps);
                    bar.setValue(currentStep);
                });
            }

            public void finished(Object result) {
                SwingUtilities.invokeLater(() -> {
                    Object value = result instanceof Summary ? ((Summary) result).getResult() : result;
                    if (result instanceof Summary) {
                        progress.remove(bar);
                        progress.add(((Summary) result).getSummaryComponent(), BorderLayout.CENTER);
                        progress.revalidate();
                    }
                    close(() -> receiver.finished(value));
                });
            }

            public void failed(String message, boolean canGoBack) {
                SwingUtilities.invokeLater(() -> {
                    text.setText(message);
                    if (canGoBack) {
                        show(current);
                        cancel.setEnabled(true);
                        problem.setText(message);
                    } else {
                        close(() -> receiver.finished(null));
                    }
                });
            }
        };
        Map data = wizard.getData();
        new Thread(() -> deferred.start(data, handle), "Wizard result").start();
    }

    /** Turns Cancel into a Close button that runs done. */
    private void close(Runnable done) {
        for (java.awt.event.ActionListener l : cancel.getActionListeners()) {
            cancel.removeActionListener(l);
        }
        cancel.setText("Close");
        cancel.setEnabled(true);
        cancel.addActionListener(e -> done.run());
    }
}
