/*
 * Writes one ScenarioAnimation, holding an object pose and one keyframe, to a byte buffer and
 * reads it back in two steps. read gives the animation objects first, and readAnimation then reads
 * the keyframes from the same stream, tied to those objects.
 */
package no.zenriro.hvrc.vred.animationexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.jogamp.vecmath.Quat4f;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.utils.j3d.Vec3;

class ScenarioAnimationBinaryIOTest {

    @Test
    void objectAndKeyframePosesSurviveWriteAndRead() throws Exception {
        ScenarioAnimation anim = new ScenarioAnimation();
        anim.animationObject = new AnimationObject();
        anim.animationObject.trs.translation = new Vec3(4, 5, 6);
        Keyframe k = new Keyframe();
        k.time = 500;
        k.trs.translation = new Vec3(1, 2, 3);
        // A unit quaternion, since 0.6² + 0.8² = 0.36 + 0.64 = 1.
        k.trs.rotation = new Quat4f(0, 0.6f, 0, 0.8f);
        k.trs.scale = new Vec3(2, 2, 2);
        anim.keyframes.add(k);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScenarioAnimationBinaryIO.writeMonkeysAndAnimations(List.of(anim), out);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        List<AnimationObject> objects = ScenarioAnimationBinaryIO.read(in);
        assertEquals(new Vec3(4, 5, 6), objects.get(0).trs.translation);
        Keyframe read = ScenarioAnimationBinaryIO.readAnimation(objects, in).get(0).keyframes.get(0);
        assertEquals(500, read.time);
        assertEquals(k.trs.translation, read.trs.translation);
        assertEquals(k.trs.rotation, read.trs.rotation);
        assertEquals(k.trs.scale, read.trs.scale);
        // The two reads together consume every byte that was written.
        assertEquals(-1, in.read());
    }
}
