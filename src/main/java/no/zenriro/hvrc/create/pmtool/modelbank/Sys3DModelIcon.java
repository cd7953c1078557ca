package no.zenriro.hvrc.create.pmtool.modelbank;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;

/**
 * Icon of a model bank model in the available (system) list of the Project Management Tool. Its
 * popup menu asks the listener to show the model's details.
 */
public class Sys3DModelIcon extends ModelIcon {

    private final ModelDetailsPopup popup = new ModelDetailsPopup();
    private Sys3DModelIconListener listener;

    public Sys3DModelIcon(Model model) {
        super(model, false, true, false);
        popup.getModelDetailsMenuItem().addActionListener(e -> {
            if (listener != null) {
                listener.showSys3DModelInfo(this);
            }
        });
    }

    public void setSys3DModelIconListener(Sys3DModelIconListener listener) {
        this.listener = listener;
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            popup.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            popup.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }
}
