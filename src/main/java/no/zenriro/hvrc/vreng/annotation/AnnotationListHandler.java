/*
 * Provides the action that opens the annotation manager dialog, plus the static lookup the add
 * action and tool use to find the world's list. The lookup prefers an AnnotationListComponent,
 * then an AnnotationSystem, then the shared AnnotationList instance.
 */
package no.zenriro.hvrc.vreng.annotation;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.utils.annotation.AnnotationI18N;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationListDialog;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.World;

public class AnnotationListHandler extends AbstractAction {

	private AnnotationListDialog listDialog = null;

	private transient AnnotationUser annotationUser;
	private Editor editor;
	
	public AnnotationListHandler(Editor editor) {
		this.editor = editor;
		super.putValue(NAME, AnnotationI18N.getString("Annotation_Manager"));
		annotationUser = new AnnotationUser(editor);

    	URL imageURL = getClass()
        .getClassLoader()
        .getResource( "no/zenriro/hvrc/utils/annotation/ui/images/ButtonAnnotation.gif" );
    	// The icon is optional; a missing resource leaves the action text-only.
    	if (imageURL != null)
    		super.putValue(SMALL_ICON, new ImageIcon(imageURL));
	}

	public void actionPerformed(ActionEvent e) {
		AnnotationList annotationList = getAnnotationList(editor.getWorld());
		// Each invocation builds a new dialog; the field only keeps the latest one.
		listDialog = new AnnotationListDialog(annotationList, annotationUser, false);
		listDialog.setLocationRelativeTo(annotationUser.getFrame());
		listDialog.setVisible(true);
	}

	public static AnnotationList getAnnotationList(World world) {
    	if (world != null) {
    		//first look for the kind of component
    		AnnotationListComponent comp = world.getComponent(AnnotationListComponent.class);
			if(comp != null) {
				return comp.annotationList.get();
			}

			//then look for the kind of system
			AnnotationSystem sys = world.getSystem(AnnotationSystem.class);
			if (sys != null) {
				return sys.annotationList.get();
			}
    	}
		// Reached when world is null or when it has neither the component nor the system.
		return AnnotationList.getInstance();
	}
		
}
