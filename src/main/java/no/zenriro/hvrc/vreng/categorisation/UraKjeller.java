/*
 * Labels and colours objects whose StringScript components define both alpha and betaGamma
 * properties.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.Color;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.infobanner.TextTag;
import no.zenriro.hvrc.vreng.script.StringScript;
import no.zenriro.hvrc.vreng.sg.Highlight;
import no.zenriro.hvrc.vreng.sg.Model;

public class UraKjeller extends SimulationComponent {

	@EventMethod
	public void apply() {
		World world = getWorld();
		if (world == null) {
			return;
		}
		// For each object with a TextTag, each qualifying script rewrites the tag text as the
		// object's name, a literal backslash and n, then alpha / betaGamma; with several such
		// scripts the last one wins.
		for (SimulationObject o : world.getAllSimulationObjects()) {
			TextTag tt = o.getComponent(TextTag.class);
			for (StringScript script : o.getComponents(StringScript.class)) {
				Property alpha = script.getProperty("alpha");
				Property betaGamma = script.getProperty("betaGamma");
				if (tt != null && alpha != null && betaGamma != null) {
					StringBuilder text = new StringBuilder();
					text.append(o.getTransform().name.get()).append("\\n");
					text.append(alpha.get()).append(" / ").append(betaGamma.get());
					tt.text.set(text.toString());
				}
			}
		}
	}

	@EventMethod
	public void colorObjects() {
		World world = getWorld();
		if (world == null) {
			return;
		}
		// Each qualifying script's model is made monochrome, and a Highlight is added to its
		// object only when none is found. betaGamma must hold a Float: values above 400 colour the
		// highlight red, and values of 400 or below colour it green.
		for (SimulationComponent script : world.search(StringScript.class, null).components()) {
			Property alpha = script.getProperty("alpha");
			Property betaGamma = script.getProperty("betaGamma");
			if (alpha != null && betaGamma != null) {

				Model model = script.getComponent(Model.class);
				if (model != null) {
					model.monochrome.set(true);
				}

				Highlight h = script.getComponent(Highlight.class);
				if (h == null) {
					h = script.getSimulationObject().addComponent(Highlight.class);
				}
				if ((Float) betaGamma.get() > 400f) {
					h.color.set(Color.RED);
				} else {
					h.color.set(Color.GREEN);
				}
			}
		}
	}

}
