/*
 * Switches the application to another world file by handing the file named by a path property to
 * an opener service that the application supplies.
 */
package no.zenriro.hvrc.vreng.event;

import java.io.File;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;

/**
 * Action that changes current world.
 *
 */
@I18N
public class WorldChanger extends SimulationComponent {
	public Property<String> worldPath = addObjectProperty("WorldPath", "");


	@EventMethod
	public void changeWorld() {
		World world = getWorld();
		if (world == null) return;

		Opener opener = world.getApplication().get(Opener.class);
		if (opener == null) {
			System.err.println(getClass().getSimpleName()+" failed to change world. Application do not support World.Opener!");
			return;
		}

		// A relative path resolves against the process working directory, as with java.io.File,
		// and a missing file or missing opener only prints an error.
		File f = new File(worldPath.get());
		if (!f.exists()) {
			System.err.println(getClass().getSimpleName()+" failed to change world. File does not exist: " + f);
			return;
		}
		opener.openWorld(f);
	}


	public interface Opener {
		public void openWorld(File worldFile);
	}
}
