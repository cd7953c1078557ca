/*
 * Menu item that, in one click and with no dialog, splits one node fixed at construction off a
 * model. It runs a SplitEdit with the editor's selection and world and the given cloner. Unlike
 * SplitAction, it holds the model through a strong reference and never disables itself.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import no.zenriro.hvrc.vred.edit.SplitEdit;
import no.zenriro.hvrc.vred.edit.SplitEdit.Cloner;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.sg.Model;

public class SplitMenuItem extends JMenuItem implements ActionListener {
    public final Editor editor;
    public final Model modelToSplit;
    public final String nodeDef;
    public final Cloner cloner;

    public SplitMenuItem(Editor editor, Model modelToSplit, String title, String nodeDef, Cloner cloner) {
        super(title);
	this.editor = editor;
	this.modelToSplit = modelToSplit;
	this.nodeDef = nodeDef;
	this.cloner = cloner;
	addActionListener(this);
    }

    public void actionPerformed(ActionEvent actionEvent) {
	editor.doEdit
	    (new SplitEdit(editor.getSelection(), editor.getWorld(),
			   modelToSplit, cloner, nodeDef));
    }
}
