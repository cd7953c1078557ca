/*
 * Connects a SlideshowWorld2D canvas, a SlideshowEditor and a SlideshowEditorPane. It registers as
 * the world's listener, routes the pane's five buttons to the editor, and forwards the editor's
 * edits into the world's undo history.
 */
package no.zenriro.hvrc.vreng.slideshow;

import no.zenriro.hvrc.vred.edit.Edit;

public class SlideshowUser implements SlideshowWorld2D.Listener, SlideshowEditor.User {

    public SlideshowWorld2D world;
    public SlideshowEditor editor = new SlideshowEditor(this);
    public SlideshowEditorPane ui;

    public SlideshowUser(SlideshowWorld2D world) {
        this.world = world;
        world.listener = this;
        ui = new SlideshowEditorPane();
        ui.previousBtn.addActionListener(e->editor.prev());
        ui.nextBtn.addActionListener(e->editor.next());
        ui.insertBtn.addActionListener(e->editor.insert());
        ui.updateBtn.addActionListener(e->editor.update());
        ui.removeBtn.addActionListener(e->editor.remove());
    }

    public void rectangleMoved(Rect dragRect) {}
    /**
     * Copies the selection into the world before both views repaint, so the red outline follows
     * the click.
     */
    public void selectionChanged(Rect selectedRect) {
        world.selectedRect = selectedRect;
        world.repaint();
        ui.repaint();
    }

    @Override
    public void doEdit(Edit edit) {
        world.doEdit(edit);
    }

    @Override
    public void updateInfo() {

    }

}
