/*
 * Builds the simulation objects for a room scene. The first is an optional room shell, whose model
 * URL is read from a text file in the archive. The second is the room contents, taken from a given
 * model path. The nested ScenePostProcessor classes prepare loaded scenes for later changes. They
 * grant write capabilities, make polygon attributes duplicate on clone, and strip lights. Each
 * processor returns the same Scene it received.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.RoomComponent;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.ScenePostProcessor;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * Loader and post processor for the CREATE room
 *
 */
public class LegacyCreateRoomLoader {

    /**
     * Returns the room object first, when its URL resolves, followed by the contents object. The
     * contents object is added on every call.
     */
    public static List<SimulationObject> loadRoom(String modelPathroomContent, ArchiveLoader archiveLoader) {
        List<SimulationObject> items = new ArrayList<SimulationObject>();

        // Room
        URL roomURLMBT = archiveLoader.toURL(new RelativePath("mbt:room.txt", FileType.SCRIPT));
        // A missing script URL leaves roomURL null. Per getRoomUrl, a read failure gives "" and an
        // empty file gives null. The check on the next line skips the room in all these cases.
        String roomURL = roomURLMBT != null ? getRoomUrl(roomURLMBT) : null;
        if (roomURL != null && !roomURL.isEmpty()) {
            // The room carries both a Model and a RoomComponent. Its model path is converted to
            // the archive's scheme before it is stored.
            SimulationObject room = SimulationObject.create(Model.class, RoomComponent.class);
            room.getTransform().name.set("Room");
            room.getComponent(Model.class).relativePath
                    .set(new RelativePath(archiveLoader.toScheme(roomURL), FileType.MODEL));
            items.add(room);
        }

        // Room Contents
        String roomContentURL = modelPathroomContent;
        // The contents object carries only a Model component.
        SimulationObject roomContent = SimulationObject.create(Model.class);
        roomContent.getTransform().name.set("RoomContent");
        roomContent.getComponent(Model.class).relativePath
                .set(new RelativePath(archiveLoader.toScheme(roomContentURL), FileType.MODEL));
        items.add(roomContent);

        return items;
    }

    /**
     * Reads the whole text at the URL, trims it and normalises it. Returns "" if reading throws an
     * IOException, and null if the trimmed text is empty.
     */
    public static String getRoomUrl(URL urlToRoom) {
        String roomURL = "";

        try {
            URLConnection connection = urlToRoom.openConnection();
            roomURL = TextUtils.getTextContentFromURL(connection).trim();
            roomURL = parseRoomURL(roomURL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return roomURL;
    }

    /**
     * Empty or null input gives null.
     */
    private static String parseRoomURL(String roomURL) {
        if (roomURL == null || roomURL.length() == 0) {
            return null;
        }
        // Assume if it starts with http: or https: is valid, otherwise prepend server
        if (!roomURL.startsWith("http:") && !roomURL.startsWith("https:")) {
            // Relative values are appended directly to the model bank home with no separator
            // added. For example, "rooms/a.wrl" becomes home + "rooms/a.wrl". The prefix check is
            // case-sensitive.
            roomURL = Server.getModelBankHome() + roomURL;
        }

        if (CREATEVersion.DEBUG) {
            System.out.println("CreateViewer: checkRoomURL(): Room URL = " + roomURL);
        }

        return roomURL;
    }

    /**
     * Grants ALLOW_TRANSFORM_WRITE to every TransformGroup under the scene group. This lets their
     * transforms change after the scene is live, since Java 3D capabilities must be set
     * beforehand.
     */
    public static class SetTransformAllowWrite implements ScenePostProcessor {
        @Override
        public Scene process(Scene scene) {
            if (CREATEVersion.DEBUG) {
                System.out.println("SetTransformAllowWrite performing post processing on the scene");
            }

            TransformGroup[] tgs = SGUtils.getNodesByType(scene.getSceneGroup(), TransformGroup.class);
            for (TransformGroup tg : tgs) {
                tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            }
            return scene;
        }
    }

    /**
     * Makes each shape's PolygonAttributes duplicate on cloneTree instead of being shared, so
     * clones can change them independently. Shapes without an appearance or polygon attributes are
     * skipped.
     */
    public static class SetPolyAttrsDuplicateOnClone implements ScenePostProcessor {
        @Override
        public Scene process(Scene scene) {
            if (CREATEVersion.DEBUG) {
                System.out.println("SetPolyAttrsDuplicateOnClone performing post processing on the scene");
            }

            Shape3D[] shapes = SGUtils.getNodesByType(scene.getSceneGroup(), Shape3D.class);
            for (Shape3D shape : shapes) {
                Appearance appr = shape.getAppearance();
                if (appr != null) {
                    PolygonAttributes polyAttrs = appr.getPolygonAttributes();
                    if (polyAttrs != null) {
                        polyAttrs.setDuplicateOnCloneTree(true);
                    }
                }
            }
            return scene;
        }
    }

    /**
     * Grants ALLOW_APPEARANCE_WRITE to every Shape3D so that appearances can be replaced later.
     */
    public static class SetAppearanceAllowWrite implements ScenePostProcessor {
        @Override
        public Scene process(Scene scene) {
            if (CREATEVersion.DEBUG) {
                System.out.println("SetAppearanceAllowWrite performing post processing on the scene");
            }

            Shape3D[] shapes = SGUtils.getNodesByType(scene.getSceneGroup(), Shape3D.class);
            for (Shape3D shape : shapes) {
                shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
            }
            return scene;
        }
    }

    /**
     * Detaches every light whose parent is a Group; lights with any other parent stay. The lights
     * are collected into an array before removal, so removing children does not disturb the loop.
     */
    public static class RemoveLights implements ScenePostProcessor {
        @Override
        public Scene process(Scene scene) {
            if (CREATEVersion.DEBUG) {
                System.out.println("RemoveLights performing post processing on the scene");
            }

            Light[] lights = SGUtils.getNodesByType(scene.getSceneGroup(), Light.class);
            for (Light light : lights) {
                Node parent = light.getParent();
                if (parent != null && parent instanceof Group) {
                    ((Group) parent).removeChild(light);
                }
            }
            return scene;
        }
    }
}
