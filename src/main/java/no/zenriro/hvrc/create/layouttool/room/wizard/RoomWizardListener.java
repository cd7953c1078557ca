/*
 * Callback given the wizard's chosen room shape, which is null after cancelling.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard;

import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape;

public interface RoomWizardListener {
    
        public void generateRoom(RoomShape shape);
    
}
