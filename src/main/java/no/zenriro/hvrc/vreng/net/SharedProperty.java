package no.zenriro.hvrc.vreng.net;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.TypeInfo;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;

/**
 * Keeps one property in step across the network. It remembers the last known network value and who
 * set it last. It decides each frame whether to send a local change to other clients or to ease
 * toward a received value. Only tuples, transforms, floats, doubles, colors and TransformData can
 * be interpolated; other types are sent but never eased. The package-private fields are open to
 * other classes in the package.
 */
public class SharedProperty {

    final Property property;

    private final TypeInfo typeInfo;

    int lastSetter;

    Object value;

    Object prevValue;

    Object interpolatedValue;

    /**
     * Time spent easing from prevValue to value, capped at 0.12 seconds.
     */
    float interpolateTime = 0f;

    public final boolean isInterpolateble;

    public boolean isSetLocally;

    public SharedProperty(Property p, int lastSetter) {
        isSetLocally = true;
        this.lastSetter = -1;
        if (p == null) {
            throw new RuntimeException("Property is null");
        } else {
            property = p;
            this.lastSetter = lastSetter;
            typeInfo = new TypeInfo(p);
            value = p.get();

            // Decides once whether this property's type can be blended between two values, which
            // controls both interpolate and the branch taken in updateProperty.
            if (typeInfo.isTuple() || typeInfo.isTransform3D() || typeInfo.isFloat() || typeInfo.isDouble() || typeInfo.isColor() || typeInfo.type.equals(TransformData.class)) {
                isInterpolateble = true;
            } else {
                isInterpolateble = false;
            }
        }
    }

    public void interpolate(float deltaTime) {
        if (!isInterpolateble) {
            return;
        }
        // With 0.05 s frames the time goes 0.05, 0.10, then is capped at 0.12, giving fractions of
        // about 0.42, 0.83 and 1.0. After that the property is no longer set.
        if (interpolateTime < 0.12f) {
            interpolateTime = Math.min(0.12f, interpolateTime + deltaTime);
            interpolatedValue = property.getPropertyType().interpolateLinear(prevValue, value, interpolateTime / 0.12f, false);
            property.set(interpolatedValue);
        }
    }

    public void updateProperty(Net net, float deltaTime, boolean sendChanges) {
        // Properties that cannot be polled or are not serialized are never synced.
        if (!property.pollable || !property.serialize) {
            return;
        }
        // A changed value is sent only when this client owns the value or the type cannot be
        // eased, and only when sending is asked for.
        if ((isSetLocally || !isInterpolateble) && sendChanges) {
            Object netValue = value;
            Object localValue = property.get();
            boolean changed = !Objects.equals(netValue, localValue);
            if (changed) {
                value = localValue;
                isSetLocally = true;
                lastSetter = net.getClientId();
                SimulationComponent comp = (SimulationComponent) property.owner;
                // The id-to-object map is inverted so that object references in the value can be
                // written as their network ids.
                String mapping = Out.writePropertyToString(property, OutTarget.NET, invert(net.sharedObjects));
                net.sendToAllExceptLocal("setProperty", comp.netId, property.getName(), "" + net.getClientId(), mapping);
            }
        } else if (!isSetLocally && isInterpolateble) {
            // If the property no longer holds the last eased value, something local changed it.
            // This client then takes ownership, and a later call with sending turned on broadcasts
            // the new value.
            if (!Objects.equals(interpolatedValue, property.get())) {
                isSetLocally = true;
                value = interpolatedValue;
            } else {
                interpolate(deltaTime);
            }
        }
    }

    /**
     * Swaps keys and values. If two ids map to the same object, only one of those ids is kept.
     */
    private Map<Object, String> invert(Map<String, SimulationBase> map) {
        Map<Object, String> result = new HashMap<>();
        for (String key : map.keySet()) {
            result.put(map.get(key), key);
        }
        return result;
    }

}
