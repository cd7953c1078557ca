/*
 * Evaluates KBTextHeightRule on a world built from dynamic proxies, without a scene. The object
 * proxy answers getMinTextHeight with 0.02 and null for every other call, so no eye position is
 * found. The world proxy returns one pair of that object with itself from createPairs and an empty
 * list for every other call. With no eye position the rule returns UNKNOWN rather than passing or
 * failing.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.util.Pair;

class KBTextHeightRuleTest {

    @Test
    void aManikinWithoutEyesLeavesTheRuleUnknown() {
        // a manikin with no eye position and a label with text 2 cm high
        NeoObject object = (NeoObject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {NeoObject.class},
                (p, m, a) -> m.getName().equals("getMinTextHeight") ? 0.02f : null);
        // Pairing the object with itself lets it act as both the manikin and the labelled object.
        NeoWorld world = (NeoWorld) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {NeoWorld.class},
                (p, m, a) -> m.getName().equals("createPairs") ? List.of(new Pair<>(object, object)) : List.of());
        assertEquals(Rule.Status.UNKNOWN, new KBTextHeightRule().evaluate(world));
    }
}
