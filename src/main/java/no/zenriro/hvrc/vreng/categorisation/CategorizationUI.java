/*
 * Swing panel that lets the user edit CategorizationParameters and trigger or clear
 * categorisation. Three property inspectors show the activity limit, the surface limit and the
 * parameters object itself. Two buttons forward their action events to the listeners given to the
 * constructor, so the panel holds no categorisation logic. main shows the panel alone in a frame
 * with listeners that only print.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.ui.inspector.PropertyOwnerInspect;

public class CategorizationUI extends JPanel {

	public final CategorizationParameters	categorizationParameters;
	
	//  for testing
	public static void main(String[] args) {
		CategorizationParameters categorizationParameters = PropertyOwnerFactory.create(CategorizationParameters.class);
		UIUtils.showComponentInJFrame(new CategorizationUI(categorizationParameters, (e) -> System.out.println("filter"), (e) -> System.out.println("clear")));
	}
	
	public CategorizationUI(CategorizationParameters categorizationParameters, ActionListener categorizeListener, ActionListener clearListener) {
		super(new MigLayout("fillx", "", ""));
		this.categorizationParameters = categorizationParameters;
		
		// pi is given the parameters object itself, lf and sl its two nested Limit owners, so each
		// limit gets its own labelled block.
		PropertyOwnerInspect pi = new PropertyOwnerInspect(new SetDirectly(), categorizationParameters);
		PropertyOwnerInspect lf = new PropertyOwnerInspect(new SetDirectly(), categorizationParameters.limit);
		PropertyOwnerInspect sl = new PropertyOwnerInspect(new SetDirectly(), categorizationParameters.surfaceLimit);
		
		add(new Header("Categorization"), "growx, wrap");
		add(new JLabel("limit:"), "wrap");
		add(lf.getContent(), "growx, wrap");
		add(new JLabel("surface limit:"), "wrap");
		add(sl.getContent(), "growx, wrap");		
		add(pi.getContent(), "growx, wrap");
		
		
		// The action only delegates, so the caller decides what Categorize does; DecomUI passes
		// its categorize method.
		JButton filterButton = new JButton(new AbstractAction("Categorize") {
			@Override
			public void actionPerformed(ActionEvent e) {
				categorizeListener.actionPerformed(e);
			}
		});

		JButton clearButton = new JButton(new AbstractAction("Clear") {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearListener.actionPerformed(e);
			}
		});

		// span 2 with split 2 puts both buttons in one row cell; the shared sizegroup keeps them
		// the same size, and each is at least 100 pixels high.
		add(filterButton, "span 2, split 2, sizegroup button, height 100::, growx");
		add(clearButton, "sizegroup button, height 100:100:, growx, wrap");
	}
}
