/*
 * Swing panel that shows one inspectable at a time in a scroll pane that scrolls only vertically,
 * with the header as the column header and the content in the viewport. Passing null shows an
 * empty placeholder, and by default the inspectable being replaced is destroyed.
 */
package no.zenriro.hvrc.create.util.rules.ui.api;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.zenriro.hvrc.vred.ui.inspector.Inspectable;

@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "No bug")
public class RuleInspector extends JPanel {

    // Empty implementation to use as default
    private final Inspectable emptyInspectable = new Inspectable() {
        @Override
        public JComponent getHeader() {
            return new JLabel();
        }

        @Override
        public JComponent getContent() {
            return new JPanel();
        }

        @Override
        public void destroy() {
        }
    };

    private Inspectable currentInspectable = emptyInspectable;

    private JScrollPane scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    public RuleInspector() {
        scroll.setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
    }

    public void inspect(Inspectable ins) {
        inspect(ins, true);
    }

    public void inspect(Inspectable ins, boolean destroyPrevious) {
        // Inspecting the object already shown returns early, so it is not destroyed and then shown
        // again.
        if (currentInspectable == ins) {
            return;
        }
        if (ins == null) {
            ins = emptyInspectable;
        }
        // Pass false when the previous inspectable will be shown again later. Destroying the
        // placeholder does nothing.
        if (destroyPrevious) {
            currentInspectable.destroy();
        }
        currentInspectable = ins;
        if (currentInspectable != null) {
            scroll.setViewportView(ins.getContent());
            scroll.setColumnHeaderView(ins.getHeader());
        }
        else {
            scroll.setViewportView(null);
            scroll.setColumnHeaderView(null);
        }
    }

    public Inspectable getInspectable() {
        return currentInspectable;
    }

    @Override
    public Dimension getMinimumSize() {
        // A 1 by 1 minimum lets surrounding layouts shrink the panel almost to nothing.
        return new Dimension(1, 1);
    }
}
