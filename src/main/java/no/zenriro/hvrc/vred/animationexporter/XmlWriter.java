/*
 * Writes scenario animations to an XML file in the layout ScenarioAnimationViewer reads: a
 * participants section, then an animations section with keyframes. The participant list is the
 * animated object of each animation, in order, and every participant or parent reference is
 * written as an index into that list. A reference that indexOf cannot find, including a null
 * parent, becomes -1, which the reader treats as no parent.
 */
package no.zenriro.hvrc.vred.animationexporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

public class XmlWriter {

    public static void write(List<ScenarioAnimation> scenarioAnimations, File file) throws IOException {
        // An object animated by two animations appears twice here, and indexOf always resolves
        // references to its first entry.
        List<AnimationObject> animationObjects = scenarioAnimations.stream().map(a -> a.animationObject).collect(Collectors.toList());
        XMLElement root = XMLElement.createFromName("scenarioAnimation");
        writeAnimationObjects(animationObjects, root);
        writeAnimation(animationObjects, scenarioAnimations, root);
        try (FileOutputStream out = new FileOutputStream(file)) {
            BufferedOutputStream bout = new BufferedOutputStream(out);
            // The UTF-8 declaration is written by hand before the element text, and both are
            // encoded as UTF-8.
            bout.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n".getBytes(Charset.forName("UTF-8")));
            bout.write(root.toString().getBytes(Charset.forName("UTF-8")));
            // Only the file stream is closed by the try block, so without this flush, bytes still
            // held by the buffered wrapper would never reach the file.
            bout.flush();
        }
    }

    private static void writeAnimationObjects(List<AnimationObject> animationObjects, XMLElement root) {
        XMLElement participants = root.createChild("participants");
        for (AnimationObject o : animationObjects) {
            XMLElement part = participants.createChild("participant");
            part.createChild("name", o.name);
            part.createChild("parentIndex", "" + animationObjects.indexOf(o.parent));
            writeTrs(part, o.trs);
            part.createChild("modelScale", "" + o.modelScale);
            part.createChild("modelPath", o.path);
            part.createChild("isRoom", "" + o.isRoom);
            // Only the children of o.extra are copied, after the standard fields; the extra
            // element itself is not written.
            part.children.addAll(o.extra.children);
        }
    }

    private static void writeTrs(XMLElement elem, TRS trs) {
        elem.createChild("localTranslation", XMLUtils.fromFloats(trs.translation.toFloats()));
        // The quaternion is written as x, y, z, w, the order the reader's Quat4f array constructor
        // expects.
        elem.createChild("localRotation", XMLUtils.fromFloats(new float[]{trs.rotation.x, trs.rotation.y, trs.rotation.z, trs.rotation.w}));
        elem.createChild("localScale", XMLUtils.fromFloats(trs.scale.toFloats()));
    }

    private static void writeAnimation(List<AnimationObject> animationObjects, List<ScenarioAnimation> scenarioAnimations, XMLElement root) {
        XMLElement animations = root.createChild("animations");
        for (ScenarioAnimation s : scenarioAnimations) {
            // Attributes are passed as name=value text, and several are separated by spaces, as in
            // the keyframe line below.
            XMLElement animationElem = animations.createChild("animation", "", "participantIndex=" + animationObjects.indexOf(s.animationObject));
            for (Keyframe k : s.keyframes) {
                XMLElement keyframeElem = animationElem.createChild("keyframe", "", "time=" + k.time + " parentIndex=" + animationObjects.indexOf(k.parent));
                writeTrs(keyframeElem, k.trs);
            }
        }
    }
}
