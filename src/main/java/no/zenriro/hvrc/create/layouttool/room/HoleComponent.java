/*
 * Holds a wall type, defaulting to a plain wall, and a Hole definition as named component
 * properties. Its update does nothing, so the component only carries this data.
 */
package no.zenriro.hvrc.create.layouttool.room;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.util.parametric.room.Hole;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallType;
import no.zenriro.hvrc.property.Property;

public class HoleComponent extends LTComponent
{

  public final Property<WallType> type = addObjectProperty("Type", POWall.WallType.WALL);
  public final Property<Hole> hole = addObjectProperty("hole", new Hole());

  @Override
  public void update()
  {
  }

}
