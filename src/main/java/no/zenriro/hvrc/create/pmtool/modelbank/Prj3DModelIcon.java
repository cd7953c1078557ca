package no.zenriro.hvrc.create.pmtool.modelbank;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;

/**
 * Icon of a model in a project category of the Project Management Tool. A click includes the model
 * in the project or leaves it out (an included model has a rim) and tells the listener; the popup
 * menu asks the listener to show the model's details.
 */
public class Prj3DModelIcon extends ModelIcon {

    private final ModelDetailsPopup popup = new ModelDetailsPopup();
    private Prj3DModelIconListener listener;
    private boolean selected;

    public Prj3DModelIcon(Model model, boolean selected) {
        super(model, false, true, false);
        setSelected(selected);
        popup.getModelDetailsMenuItem().addActionListener(e -> {
            if (listener != null) {
                listener.showPrj3DModelInfo(this);
            }
        });
    }

    public void setPrj3DModelIconListener(Prj3DModelIconListener listener) {
        this.listener = listener;
    }

    /**
     * True when the model is included in the project.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setLoaded(selected);
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 1) {
            setSelected(!selected);
            if (listener != null) {
                listener.setSelectedPrj3DModelIcon(this);
            }
        }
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
