/*
 * Displays the chosen file's name as 3D text under the object's transform, or a localized Empty
 * label when the name is empty.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Shows a text object with the file name, or a placeholder text when no file is set.
 *  
 *
 */

@I18N
public class FileModel extends SimulationComponent {
	public final Property<RelativePath> file = addObjectProperty("File", new RelativePath("", FileType.UNKNOWN));
	
	private Text text;
	
	public FileModel() {
		this.text = new Text();
	}
	
	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		// The text is set only here, so it is refreshed on each property change and not at
		// construction.
		String filePath = file.get().getName();
		if (filePath.isEmpty()) {
			filePath = SGI18N.get("Empty");
		}
		text.setText(filePath);
	}

	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(text.getRootBG());
	}
	
	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(text.getRootBG());
	}
}
