/*
 * Draws a radiation Scene as coloured 3D geometry: sources in red and shields in grey. Each part
 * is converted into simulation objects and added to a fresh MockupEditor world with the
 * RadiationSystem registered. The world's viewer tree is then read back as world-space coordinates
 * and indices into a ColoredGeometry. main shows the parsed test scene in an ObjectViewer.
 */
package no.zenriro.hvrc.vreng.radiation.mcnp;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.SceneXmlInput;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometry;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometryJ3D;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vred.editor.MockupEditor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color4f;

public class SceneVisualisation {
	public static void main(String[] args) {
		ObjectViewer.view(toBG(SceneXmlInput.fromXml(SceneXmlInput.testContent)));
	}

	public static BranchGroup toBG(Scene scene) {
		// The scene is split into a sources-only part and a shields-only part so that each can get
		// its own colour, then the two groups are wrapped in one BranchGroup.
		Scene sourceScene = new ImmutableScene( ToImmutable.getImmutableSources(scene.getSources()), new ArrayList<>());
		Scene shieldScene = new ImmutableScene( new ArrayList<>(), ToImmutable.getImmutableShields(scene.getShields()));
		return SGUtils.wrapInBrancGroup(new Node[] {toBG(sourceScene, new Color4f(1, 0, 0, 1)), toBG(shieldScene, new Color4f(0.5f, 0.5f, 0.5f, 1))});
	}

    public static BranchGroup toBG(Scene scene, Color4f color) {
        // The second argument is true only when the colour's alpha is not 1; both colours used in
        // this class have alpha 1, so it is false for them.
        ColoredGeometry geom = new ColoredGeometry(3, color.w != 1);
        addToColoredGeometry( scene, color, geom);
        return ColoredGeometryJ3D.createGroupFromSink(geom, true, null, false);
    }

	public static void addToColoredGeometry(Scene scene, ColoredGeometry geom) {
		Scene sourceScene = new ImmutableScene( ToImmutable.getImmutableSources(scene.getSources()), new ArrayList<>());
		Scene shieldScene = new ImmutableScene( new ArrayList<>(), ToImmutable.getImmutableShields(scene.getShields()));
		addToColoredGeometry(sourceScene, new Color4f(1, 0, 0, 1), geom);
		addToColoredGeometry(shieldScene, new Color4f(0.5f, 0.5f, 0.5f, 1), geom);
	}

	/**
	 * Each call registers RadiationSystem and creates a new MockupEditor, so every call extracts
	 * geometry from its own world, which holds only this scene's objects.
	 */
	public static void addToColoredGeometry(Scene scene, Color4f color, ColoredGeometry geom) {
		List<SimulationObject> simObjs = SceneToSimulationObjects.convert(scene);
		World.registerSystem( RadiationSystem.class);
		MockupEditor editor = new MockupEditor();
		editor.getWorld().addSimulationObjects( simObjs);
		GeometryExtractor extractor = GeometryExtractor.extractInWorldSpace(editor.getTrainingViewer().getRoot());
		geom.addIndexed( color, extractor.getCoords(), extractor.getIndices());
	}
}
