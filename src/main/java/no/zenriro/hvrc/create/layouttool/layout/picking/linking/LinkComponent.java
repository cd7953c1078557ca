package no.zenriro.hvrc.create.layouttool.layout.picking.linking;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;

/** Marks a <code>TransformObject</code> as linked to its parent.
 *
 */
public class LinkComponent extends LTComponent {
    
    public LinkComponent() {
        super();
    }

	/**
	 * Empty by design: the component's presence alone marks the object as linked.
	 */
	@Override
	public void update() {
		
		
	}
    
    
}
