/*
 * Loads an exported scenario-animation XML file and plays it back in a 3D viewer with a time
 * slider and two keyframe-step buttons. Parsing turns participants (linked to their parents by
 * list index), per-participant keyframe animations and work-plan steps into a ViewerScenario. Its
 * init loads each participant's model from a path relative to the XML file's folder, wraps it in a
 * Widget3D and builds the starting scene hierarchy. Setting a time clamps it to the span of all
 * keyframes and has each ViewerAnimation find its surrounding keyframes, reparent its widget and
 * apply a blended local transform. The participant-to-widget map links the parsed data to the
 * scene graph, so init must run after all three lists are filled.
 */
package no.zenriro.hvrc.vred.animationexporter;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.ogreexport.Converter;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.vecmath.Quat4f;

public class ScenarioAnimationViewer {

    public static void main(String[] args) {
        try {

            Converter.initPluggableLoaders();
            File file = new File("C:\\Users\\exampleuser\\Documents\\vrdev\\platform\\unity\\Assets\\Platform-Examples\\ScenarioAnimation\\Resources\\export01\\test.xml");
            // The export is decoded as UTF-8 before XML parsing; any exception from here to the
            // window call is printed, and no window is shown.
            String text = new String(IOUtils.readFully(new FileInputStream(file)), Charset.forName("UTF-8"));
            XMLElement xmlRoot = new XMLElement(text);
            // Model paths in the export are resolved against the folder that holds this XML file.
            ViewerScenario scenario = readViewerScenario(xmlRoot.getFirstChildWithName("scenarioAnimation"), file.getParentFile());

            // The slider runs from 0 to the scenario's time span, and its value is offset by
            // minTime: keyframes spanning 1000 to 5000 give a range of 0..4000, and slider value
            // 2500 sets time 3500.
            JSlider slider = new JSlider(0, (int) (scenario.maxTime - scenario.minTime));
            slider.addChangeListener((ChangeEvent e) -> {
                scenario.setTime((long) (scenario.minTime + slider.getValue()));
            });
            JPanel controlPanel = new JPanel(new MigLayout("fill"));
            controlPanel.add(slider, "growx, pushx");
            // These buttons jump to the nearest keyframe time of any animation before or after the
            // current time.
            controlPanel.add(new JButton(new LambdaAction("<", () -> scenario.prevKeyframe())));
            controlPanel.add(new JButton(new LambdaAction(">", () -> scenario.nextKeyframe())));

            ObjectViewer objectViewer = new ObjectViewer();
            // By this point init has attached every parentless participant widget to rootBG, so
            // the viewer shows the whole hierarchy.
            objectViewer.set(scenario.rootBG);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(objectViewer.canvas3D, BorderLayout.CENTER);
            panel.add(controlPanel, BorderLayout.SOUTH);
            UIUtils.showComponentInJFrame(panel);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Objects are read first because animations and keyframes refer to participants by index into
     * that list, and init runs last so it sees all three filled lists.
     */
    private static ViewerScenario readViewerScenario(XMLElement xmlRoot, File workingDir) {
        ViewerScenario scenario = new ViewerScenario();
        scenario.animationObjects.addAll(readAnimationObjects(xmlRoot));
        scenario.scenarioAnimations.addAll(readAnimations(scenario.animationObjects, xmlRoot));
        scenario.steps.addAll(readSteps(xmlRoot));
        scenario.init(workingDir);
        return scenario;
    }

    private static List<AnimationObject> readAnimationObjects(XMLElement xmlRoot) {
        XMLElement xmlParticipants = xmlRoot.getFirstChildWithName("participants");
        List<XMLElement> xmlPartiA = xmlParticipants.getChildrenWithName("participant");
        // Parent indices are held back in the first pass because a participant may name a later
        // participant as its parent; the second pass links them once every object exists.
        int[] participantParentIndices = new int[xmlPartiA.size()];
        List<AnimationObject> objects = new ArrayList<>();
        for (int i = 0; i < xmlPartiA.size(); i++) {
            XMLElement xmlP = xmlPartiA.get(i);
            AnimationObject o = new AnimationObject();
            o.name = xmlP.getFirstChildWithName("name").text;
            participantParentIndices[i] = Integer.parseInt(xmlP.getFirstChildWithName("parentIndex").text);
            readTrs(o.trs, xmlP);
            o.modelScale = Float.parseFloat(xmlP.getFirstChildWithName("modelScale").text);
            o.path = xmlP.getFirstChildWithName("modelPath").text;
            o.isRoom = Boolean.parseBoolean(xmlP.getFirstChildWithName("isRoom").text);
            objects.add(o);
        }
        for (int i = 0; i < xmlPartiA.size(); i++) {
            int parentIndex = participantParentIndices[i];
            // A negative index means no parent; an index past the list end throws
            // IndexOutOfBoundsException, which main reports.
            if (parentIndex >= 0) {
                objects.get(i).parent = objects.get(parentIndex);
            }
        }
        return objects;
    }

    /**
     * Reads the three local-transform children as float lists, for both participants and
     * keyframes, in the layout XmlWriter.writeTrs produces; rotation arrives as x, y, z, w, the
     * order the Quat4f array constructor takes.
     */
    private static void readTrs(TRS trs, XMLElement xmlRoot) {
        trs.translation = new Vec3(XMLUtils.toFloats(xmlRoot.getFirstChildWithName("localTranslation").text));
        trs.rotation = new Quat4f(XMLUtils.toFloats(xmlRoot.getFirstChildWithName("localRotation").text));
        trs.scale = new Vec3(XMLUtils.toFloats(xmlRoot.getFirstChildWithName("localScale").text));
    }

    private static List<ScenarioAnimation> readAnimations(List<AnimationObject> animationObjects, XMLElement xmlRoot) {
        List<ScenarioAnimation> animations = new ArrayList<>();
        List<XMLElement> xmlAnimations = xmlRoot.getFirstChildWithName("animations").getChildrenWithName("animation");
        for (XMLElement xmlAnimation : xmlAnimations) {
            // The participantIndex attribute picks the animated object by its position in the
            // participant list read before.
            int participantIndex = Integer.parseInt(xmlAnimation.attributeValue("participantIndex"));
            ScenarioAnimation animation = new ScenarioAnimation();
            animation.animationObject = animationObjects.get(participantIndex);
            List<XMLElement> xmlKeyframes = xmlAnimation.getChildrenWithName("keyframe");
            for (XMLElement xmlKeyframe : xmlKeyframes) {
                Keyframe keyframe = new Keyframe();
                keyframe.time = Long.parseLong(xmlKeyframe.attributeValue("time"));
                int participantParentIndex = Integer.parseInt(xmlKeyframe.attributeValue("parentIndex"));
                // A negative parentIndex leaves the keyframe's parent unset, so at that keyframe
                // the widget is placed under the scene root.
                if (participantParentIndex >= 0) {
                    keyframe.parent = animationObjects.get(participantParentIndex);
                }
                readTrs(keyframe.trs, xmlKeyframe);
                animation.keyframes.add(keyframe);
            }
            // Sanity checking
            for (int i = 1; i < animation.keyframes.size(); i++) {
                // Out-of-order or repeated times only print a warning and a stack trace; the
                // animation is still kept, though getFloorIndex and the time span in init expect
                // ascending times.
                if (animation.keyframes.get(i).time <= animation.keyframes.get(i - 1).time) {
                    System.err.println("Illegal time");
                    Thread.dumpStack();
                }
            }
            animations.add(animation);
        }
        return animations;
    }

    private static List<ViewerStep> readSteps(XMLElement xmlRoot) {
        List<ViewerStep> steps = new ArrayList<>();
        List<XMLElement> xmlSteps = xmlRoot.getFirstChildWithName("workPlan").getChildrenWithName("step");
        for (XMLElement xmlStep : xmlSteps) {
            // Each step comes from its name, startTime and duration child texts; a non-numeric
            // time throws NumberFormatException up to main.
            steps.add(new ViewerStep(//
                    xmlStep.getFirstChildWithName("name").text, //
                    Long.parseLong(xmlStep.getFirstChildWithName("startTime").text), //
                    Long.parseLong(xmlStep.getFirstChildWithName("duration").text)));
        }
        return steps;
    }

    static class ViewerAnimation {

        ScenarioAnimation animation;

        public ViewerAnimation(ScenarioAnimation animation) {
            this.animation = animation;
        }

        /**
         * Returns the blend factor used, or -1 when the animation has no keyframes; setTime
         * ignores the result.
         */
        public float interpolate(BranchGroup rootBG, Map<AnimationObject, Widget3D> objectWidgetMap, long time) {
            List<Keyframe> keyframes = animation.keyframes;
            int floorIndex = getFloorIndex(time);
            // Before the first keyframe the floor index is -1, and both indices clamp to 0; at or
            // after the last, the ceiling clamps onto the floor. Either way both keyframes are the
            // same end keyframe, and t becomes 1.
            int ceilIndex = MathUtils.clamp(floorIndex + 1, 0, keyframes.size() - 1);
            floorIndex = MathUtils.clamp(floorIndex, 0, keyframes.size() - 1);
            // With an empty keyframe list any index fails this check, so the widget is left
            // untouched.
            if (floorIndex < 0 || floorIndex >= keyframes.size()) {
                return -1;
            }
            Keyframe keyframeA = keyframes.get(floorIndex);
            Keyframe keyframeB = keyframes.get(ceilIndex);
            float timeInterval = keyframeB.time - keyframeA.time;
            float t = 1.0f;
            if (timeInterval != 0) {
                // The long difference is divided as a float: A at 100, B at 200 and time 150 give
                // 50 / 100 = 0.5.
                t = (time - keyframeA.time) / timeInterval;
            }
            t = MathUtils.clamp(t, 0, 1);
            applyInterpolation(rootBG, objectWidgetMap, keyframeA, keyframeB, t);
            return t;
        }

        /**
         * E.g., keyframe times [-1,0,1,2,3] with time in between 1 and 2 returns index 2.
         *
         * @param time
         * @return the index of the floor keyframe
         */
        public int getFloorIndex(long time) {
            List<Keyframe> keyframes = animation.keyframes;
            if (keyframes.isEmpty()) {
                return -1;
            }
            int i = 0;
            for (; i < keyframes.size(); i++) {
                Keyframe kf = keyframes.get(i);
                // The scan stops at the first keyframe later than time and steps back one, giving
                // the last keyframe whose time is at or before time.
                if (time < kf.time) {
                    return i - 1;
                }
            }
            // No keyframe is later than time, so the result is the last index.
            return i - 1;
        }

        /**
         * The widget is reparented under keyframe A's parent and given the local transform blended
         * from keyframe A to keyframe B by t, or keyframe A's local transform when the two
         * keyframes have different parents. A keyframe without a parent looks up the null key,
         * finds no widget and goes to the scene root.
         */
        public void applyInterpolation(BranchGroup rootBG, Map<AnimationObject, Widget3D> objectWidgetMap, Keyframe keyframeA, Keyframe keyframeB, float t) {
            Widget3D w = objectWidgetMap.get(animation.animationObject);
            Widget3D parentWidgetA = objectWidgetMap.get(keyframeA.parent);
            Widget3D parentWidgetB = objectWidgetMap.get(keyframeB.parent);
            // Reparenting comes before the transform is set, because both keyframe transforms are
            // local to a parent.
            applyParent(w, parentWidgetA, rootBG);
            // The widgets are compared by reference, so two keyframes with no parent also count as
            // matching and are blended.
            if (parentWidgetA == parentWidgetB) {
                w.setTransform(interpolate(keyframeA.trs, keyframeB.trs, t));
            } else {
                // Keyframe B's local transform is relative to a different parent, so no blending
                // takes place across the switch.
                w.setTransform(keyframeA.trs.getLocalTransform());
            }
        }

        /**
         * Translation and scale are blended linearly, and rotation with Quat4f.interpolate, which
         * is spherical; interpolate changes its receiver, so the receivers are new objects built
         * from keyframe A rather than A's own fields.
         */
        public static Mat4 interpolate(TRS trsA, TRS trsB, float t) {
            Vec3 tr = new Vec3(trsA.translation);
            Quat4f rot = new Quat4f(trsA.rotation);
            Vec3 sc = new Vec3(trsA.scale);
            Vec3 tr2 = new Vec3(trsB.translation);
            Quat4f rot2 = new Quat4f(trsB.rotation);
            Vec3 sc2 = new Vec3(trsB.scale);
            tr.interpolate(tr2, t);
            rot.interpolate(rot2, t);
            sc.interpolate(sc2, t);
            return toMat4(tr, rot, sc);
        }

        private static Mat4 toMat4(Vec3 tr, Quat4f rot, Vec3 sc) {
            Mat4 m = new Mat4();
            m.setTranslation(tr);
            m.setRotation(rot);
            m.setScale(sc);
            return m;
        }

        public void setTime(BranchGroup rootBG, Map<AnimationObject, Widget3D> objectWidgetMap, long time) {
            interpolate(rootBG, objectWidgetMap, time);
        }

        /**
         * With no parent widget, w is detached and re-added to rootBG on every call; with one, it
         * is moved only when its current parent is not that widget's content parent.
         */
        private static void applyParent(Widget3D w, Widget3D parentWidget, BranchGroup rootBG) {
            if (parentWidget == null || parentWidget.getContentParent() != w.getParent()) {
                w.detach();
                if (parentWidget == null) {
                    rootBG.addChild(w);
                } else {
                    parentWidget.addContent(w);
                }
            }
        }

    }

    /**
     * Holds one work-plan step as read by readSteps: its name, start time and duration.
     */
    public static class ViewerStep {

        public String name;
        public long startTime;
        public long duration;

        public ViewerStep(String name, long startTime, long duration) {
            this.name = name;
            this.startTime = startTime;
            this.duration = duration;
        }

    }

    public static class ViewerScenario {

        BranchGroup rootBG = SGUtils.createBranchGroup();
        List<AnimationObject> animationObjects = new ArrayList<>();
        List<ScenarioAnimation> scenarioAnimations = new ArrayList<>();
        List<ViewerStep> steps = new ArrayList<>();
        List<ViewerAnimation> viewerAnimations = new ArrayList<>();
        /**
         * Filled by init; a lookup with a null parent returns null, which every caller here treats
         * as the scene root.
         */
        Map<AnimationObject, Widget3D> objectWidgetMap = new HashMap<>();
        /**
         * These start at the extremes so that the first keyframe seen in init replaces both; they
         * stay there if no animation has keyframes.
         */
        long minTime = Long.MAX_VALUE;
        long maxTime = Long.MIN_VALUE;
        /**
         * The last clamped time passed to setTime. init sets it to minTime without applying any
         * animation, so widgets show their participants' own transforms until the first setTime.
         */
        long currentTime;

        void init(File workingDir) {
            for (AnimationObject o : animationObjects) {
                String path = workingDir.getPath() + File.separator + o.path;
                File file = new File(path);
                Widget3D w = new Widget3D(SGUtils.createBranchGroup());
                try {
                    Scene scene = PluggableLoader.load(file.toURI().toURL());
                    if (scene instanceof PluggableLoader.Error) {
                        PluggableLoader.Error e = (PluggableLoader.Error) scene;
                        System.err.println("Failed to load " + path + " " + e.getDescription());
                    }
                    // A loader Error is reported, but its scene group is still wrapped; a
                    // malformed URL instead keeps the empty widget created above.
                    BranchGroup bg = scene.getSceneGroup();
                    w = new Widget3D(bg);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
                // The widget starts with the participant's own local transform, used until an
                // animation overrides it.
                w.setTransform(o.trs.getLocalTransform());
                objectWidgetMap.put(o, w);
            }
            // Parenting runs in a separate loop so every parent's widget already exists, whatever
            // the participant order.
            for (AnimationObject o : animationObjects) {
                Widget3D w = objectWidgetMap.get(o);
                Widget3D parentWidget = objectWidgetMap.get(o.parent);
                if (parentWidget == null) {
                    rootBG.addChild(w);
                } else {
                    parentWidget.addContent(w);
                }
            }
            for (ScenarioAnimation a : scenarioAnimations) {
                ViewerAnimation va = new ViewerAnimation(a);
                viewerAnimations.add(va);
            }
            // The span uses each animation's first and last keyframe, which assumes ascending
            // times; animations with no keyframes are skipped.
            for (ScenarioAnimation a : scenarioAnimations) {
                if (a.keyframes.isEmpty()) {
                    continue;
                }
                minTime = Math.min(minTime, a.keyframes.get(0).time);
                maxTime = Math.max(maxTime, a.keyframes.get(a.keyframes.size() - 1).time);
            }
            currentTime = minTime;
        }

        public void setTime(long time) {
            // Animations are applied in list order, so if two animations drive the same object,
            // the later one's pose is the one that stays.
            currentTime = MathUtils.clamp(time, minTime, maxTime);
            for (ViewerAnimation a : viewerAnimations) {
                a.setTime(rootBG, objectWidgetMap, currentTime);
            }
        }

        public void prevKeyframe() {
            // Picks the latest keyframe time strictly before currentTime, across all animations:
            // keyframes 0, 100 and 250 with current 250 give 100; at 0 nothing is earlier, so
            // minTime is used.
            long newTime = minTime;
            for (Keyframe kf : getKeyframes()) {
                if (kf.time < currentTime) {
                    if (kf.time > newTime) {
                        newTime = kf.time;
                    }
                }
            }
            setTime(newTime);
        }

        public void nextKeyframe() {
            // Picks the earliest keyframe time strictly after currentTime, falling back to
            // maxTime: keyframes 0, 100 and 250 with current 100 give 250.
            long newTime = maxTime;
            for (Keyframe kf : getKeyframes()) {
                if (kf.time > currentTime) {
                    if (kf.time < newTime) {
                        newTime = kf.time;
                    }
                }
            }
            setTime(newTime);
        }

        private List<Keyframe> getKeyframes() {
            // All keyframes are merged unsorted, and duplicates are allowed, since the callers
            // only scan for a minimum or a maximum.
            List<Keyframe> list = new ArrayList<>();
            for (ScenarioAnimation a : scenarioAnimations) {
                list.addAll(a.keyframes);
            }
            return list;
        }
    }
}
