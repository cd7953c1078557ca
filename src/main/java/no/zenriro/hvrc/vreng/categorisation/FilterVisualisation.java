/*
 * Simulation component that opens a filter dialog and highlights matching objects in the world.
 * The Filter button runs match with the dialog's parameters and hands the resulting objects to
 * FogHighlight.visualise; Clear disables every FogHighlight component. match walks each selected
 * type's properties with the chosen name and compares each value against the typed value,
 * numerically when both sides parse as doubles.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.JDialog;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.sg.FogHighlight;

public class FilterVisualisation extends SimulationComponent {

	private FilterUI ui;
	private JDialog dialog;

	@EventMethod
	public void showUI() {
		// The panel and dialog are built on the first call only, so later calls show the same
		// dialog with the previous entries kept.
		if (ui == null) {
			ui = new FilterUI((event) -> doSearch(), (event) -> doClear());
			// Non-modal, so the world frame stays usable while the dialog is open; HIDE_ON_CLOSE
			// below keeps it for reuse.
			dialog = new JDialog(getWorld().getFrame(), "Filter", false);
			dialog.add(ui);
			dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			dialog.pack();
			dialog.setLocationRelativeTo(getWorld().getFrame());
		}
		dialog.setVisible(true);
		System.out.println("Show ui");
	}

	private void doSearch() {
		FilterParameters fp = ui.filterParameters;
		Set<SimulationObject> leiteResultat = match(getWorld(), ui.filterParameters);
		FogHighlight.visualise(getWorld(), leiteResultat);
	}

	private void doClear() {
		disableFogHighlights(getWorld());
	}

	public static void disableFogHighlights(World world) {
		for (FogHighlight fogHighlight : world.getComponents(FogHighlight.class)) {
			fogHighlight.enabled.set(false);
		}
	}

	/**
	 * Returns a set, so an object matching through several properties or types appears once. Each
	 * property's owner must be a SimulationBase, or the cast throws ClassCastException. An unknown
	 * comparator matches nothing.
	 */
	public static Set<SimulationObject> match(World world, FilterParameters candidate) {
		Set<SimulationObject> resultat = new HashSet<>();
		Class<? extends SimulationComponent>[] selectedTypes = candidate.getSelectedTypes();
		for (int i = 0; i < selectedTypes.length; i++) {
			Class<? extends SimulationComponent> selectedType = selectedTypes[i];
			for (Property<?> prop : world.search(selectedType, candidate.property.get()).properties()) {
				Object propValue = prop.get();
				try {
					
					// Both sides go through string form; a null property value becomes "null",
					// fails to parse and falls to the text comparison. Example: value 12.5, typed
					// "10", comparator ">" gives 12.5 > 10 and adds the object.
					double propValueNum = Double.parseDouble("" + propValue);
					double candidateValueNum = Double.parseDouble(candidate.value.get() + "");
					if ("<".equals(candidate.comparator.get())) {
						if (propValueNum < candidateValueNum) {
							resultat.add(((SimulationBase) prop.owner).getSimulationObject());
						}
					} else
					if (">".equals(candidate.comparator.get())) {
						if (propValueNum > candidateValueNum) {
							resultat.add(((SimulationBase) prop.owner).getSimulationObject());
						}
					} else
					if ("=".equals(candidate.comparator.get())) {
						// Exact double equality, so typed "10" matches 10.0 since both parse to
						// the same number.
						if (propValueNum == candidateValueNum) {
							resultat.add(((SimulationBase) prop.owner).getSimulationObject());
						}
					} else
					if ("!=".equals(candidate.comparator.get())) {
						if (propValueNum != candidateValueNum) {
							resultat.add(((SimulationBase) prop.owner).getSimulationObject());
						}
					}
				} catch (NumberFormatException e) {
					// Non-numeric values only support equality comparisons
					System.err.println(FilterVisualisation.class.getSimpleName() + ".doSearch() could not parse number " + propValue + " " + candidate.value.get());
					
					// If either side does not parse, only "=" and "!=" apply. They compare the
					// value's text with the typed string, while "<" and ">" add nothing.
					if ("=".equals(candidate.comparator.get())) {
						// Objects.toString gives null for a null value, which then equals only a
						// null typed value. Example: "Steel" with "=" and typed "Steel" matches.
						if (Objects.equals(Objects.toString(propValue, null), candidate.value.get())) {
							resultat.add(((SimulationBase) prop.owner).getSimulationObject());
						}
					} else
					if ("!=".equals(candidate.comparator.get())) {
						if (!Objects.equals(Objects.toString(propValue, null), candidate.value.get())) {
							resultat.add(((SimulationBase) prop.owner).getSimulationObject());
						}
					}
				}
			}
		}
		return resultat;
	}

}
