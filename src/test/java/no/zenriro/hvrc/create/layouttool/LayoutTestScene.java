package no.zenriro.hvrc.create.layouttool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.VirtualUniverse;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.parametric.room.Hole;
import no.zenriro.hvrc.create.util.parametric.room.HoleType;
import no.zenriro.hvrc.create.util.parametric.room.Wall;
import no.zenriro.hvrc.create.util.parametric.room.WallType;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.j3d.SGUtils;

/** The Layout Tool's scene without its window, in a home whose preferences reach no server. */
public final class LayoutTestScene {

    private LayoutTestScene() {
    }

    public static void prepare(Path home) throws IOException {
        // A home without a server: no first-run wizard, no server reached
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".create4"));
        Files.write(home.resolve(".create4/create4.properties"), Arrays.asList("create.host=http://localhost:9/"));
        UserPreferences.setPrefs(null);
        // The value types MainViewer registers for the layout tool
        PropertyType.register(Hole.class, new HoleType());
        PropertyType.register(Wall.class, new WallType());
        BranchGroup root = SGUtils.createBranchGroup();
        AddToSceneFactory.initialize(root, null);
        new Locale(new VirtualUniverse()).addBranchGraph(root);
    }
}
