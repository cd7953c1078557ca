/*
 * Lists one PropertiesPane per system of the editor's current world, skipping systems with no
 * properties. populate clears and rebuilds the list; the constructor calls it once.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.util.List;

import javax.swing.JComponent;

import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;

public class SystemsPane implements Inspectable {
    private final Header header;
    private final Editor editor;
    public final CollapsablePanes panes = new CollapsablePanes();

    public SystemsPane(Editor editor) {
        this.editor = editor;
        header = new Header(VREditorI18N.get("Systems"), World.class);

        populate();
    }

    public void populate() {
        panes.removeAll();

        // Without a world the content stays empty.
        if (editor.getWorld() != null) {
            // The raw double cast lets the world's system list be read as SimulationSystem
            // elements.
            for (SimulationSystem system : (List<SimulationSystem>) (List) editor.getWorld().getSystems()) {
                if (system.getProperties().size() > 0) {
                    panes.add(new PropertiesPane(editor, system));
                }
            }
        }
        panes.revalidate();
        panes.repaint();
    }

    @Override
    public JComponent getHeader() {
        return header;
    }

    @Override
    public JComponent getContent() {
        return panes;
    }

    @Override
    public void destroy() {
    }

}
