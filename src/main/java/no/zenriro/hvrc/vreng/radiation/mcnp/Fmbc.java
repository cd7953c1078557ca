/*
 * Editor action that prints comma-separated lines comparing the dose-map rate and the Monte Carlo
 * rate for objects named Prefix followed by each number from Min to Max inclusive.
 */
package no.zenriro.hvrc.vreng.radiation.mcnp;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.radiation.Dosimeter;
import no.zenriro.hvrc.vreng.sg.Transform;

public class Fmbc extends SimulationComponent {

    public final Property<String> prefix = addObjectProperty("Prefix", "T");
    public final Property<Integer> min = addObjectProperty("Min", 1);
    public final Property<Integer> max = addObjectProperty("Max", 25);

    @EventMethod(runInEditor = true)
    public void print() {
        World world = getWorld();
        for (int i = min.get(); i <= max.get(); ++i) {
            // With the defaults this looks up the names T1 through T25, and any name with no
            // matching object is skipped.
            SimulationObject t = world.search(Transform.class,"Name", prefix.get() + i).object();
            if (t != null) {
                Detector montecarlo = t.getComponent(Detector.class);
                Dosimeter dosemap = t.getComponent(Dosimeter. class);
                // The columns are name, Dosimeter dose rate, Detector dose rate and checks passed,
                // so each object that is found is expected to carry both a Detector and a
                // Dosimeter.
                System.out.println(prefix.get() + i + "," + dosemap.doseRate.get() + "," + montecarlo.doseRate.get() + "," + montecarlo.checksPassed.get());
            }
        }
    }
}
