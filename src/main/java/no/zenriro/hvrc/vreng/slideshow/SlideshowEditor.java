/*
 * Tracks a current slide index over a SlideshowModel and turns navigation and edit commands into
 * changes. Each change copies the model into start and end snapshots, modifies only end, and
 * passes a SlideshowEdit to the User. The edit restores start on undo and end on redo, and the
 * live model's slides are not altered here. Navigation clamps the index and writes the chosen
 * slide's stored values back into the live properties.
 */
package no.zenriro.hvrc.vreng.slideshow;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vred.edit.Edit;

public class SlideshowEditor {
	public SlideshowModel model = new SlideshowModel();
	private final User user;
	/**
	 * -1 means there is no current slide, so the first insert goes to index 0.
	 */
	private int slideIndex = -1;

	/** listener is called to perform modifications, usually through an editor to support undo */
	public interface User {
		void doEdit(Edit edit);
		void updateInfo();
	}

	public final PropertyEditorListener propertyEditorListener = new PropertyEditorListener() {
		@Override public void requestPropertyChange(Property property, Object oldValue, Object newValue) {
			// The property is set at once. Only when it belongs to the slideshow and a slide
			// exists is the value also stored in the current slide, and no edit is made if the
			// stored value was already equal.
			property.set(newValue);
			if (model.containsProperty(property) && model.hasSlides()) {
				SlideshowModel start = new SlideshowModel(model);
				SlideshowModel end = new SlideshowModel(model);
				if (end.setSlidePropertyValue(slideIndex, property, newValue))
					user.doEdit(new SlideshowEdit(model, start, end));
			}
		}

		@Override public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {
            // Adjustments change only the live property and leave the slides untouched.
            property.set(newValue);
        }
	};

	public SlideshowEditor(User user) {
		this.user = user;
	}

	public int getSlideIndex() {
		return slideIndex;
	}

    public void remove() {
		SlideshowModel start = new SlideshowModel(model);
		SlideshowModel end = new SlideshowModel(model);
        if (end.removeSlide(slideIndex)) {
			user.doEdit(new SlideshowEdit(model, start, end));
			// The index moves back unless the first slide was removed and others remain. Removing
			// index 0 of 3 stays at 0, removing index 2 of 3 goes to 1, and removing the only
			// slide gives -1.
			if (slideIndex > 0 || !end.hasSlides())
				slideIndex--;
			model.applySlideValuesToProperties(slideIndex);
		}
    }

    public void insert() {
		SlideshowModel start = new SlideshowModel(model);
		SlideshowModel end = new SlideshowModel(model);
		// The new slide goes right after the current one and becomes current; from index 1 it is
		// inserted at 2.
		slideIndex++;
		end.insertSlideFromCurrentState(slideIndex);
		user.doEdit(new SlideshowEdit(model, start, end));
    }

	public void update() {
		if (model.hasSlides()) {
			SlideshowModel start = new SlideshowModel(model);
			SlideshowModel end = new SlideshowModel(model);
			end.copyPropertyValuesToToSlide(slideIndex);
			user.doEdit(new SlideshowEdit(model, start, end));
		}
	}

	public void next() {
        setSlideIndex(slideIndex + 1);
        model.applySlideValuesToProperties(slideIndex);
	}
	public void prev() {
		setSlideIndex(slideIndex - 1);
		model.applySlideValuesToProperties(slideIndex);
	}

    private void setSlideIndex(int index) {
        slideIndex = MathUtils.clamp(index, 0, model.size() - 1);
    }

	public void setModel(SlideshowModel sm) {
		this.model = sm;
		// A newly set model starts on its last slide, or at -1 when it is empty.
		slideIndex = model.size() - 1;
	}

	public SlideshowModel getModel() {
		return model;
	}

	public static class SlideshowEdit extends Edit {
		private SlideshowModel model;
		private SlideshowModel start;
		private SlideshowModel end;
		public SlideshowEdit(SlideshowModel model, SlideshowModel start, SlideshowModel end) {
			this.model = model;
			this.start = start;
			this.end = end;
		}

		@Override public void undo() throws CannotUndoException {
			super.undo();
			model.set(start);
		}

		@Override public void redo() throws CannotRedoException {
			super.redo();
			model.set(end);
		}
	}
}
