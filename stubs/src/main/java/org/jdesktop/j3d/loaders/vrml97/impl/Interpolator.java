/* Stand-in for the VRML97 loader's interpolator nodes (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Quat4f;

/**
 * The six VRML97 interpolators: set_fraction picks the keys around it and sends the value
 * between theirs as value_changed, turning along the shorter arc for orientations.
 */
class Interpolator extends Node {
    @Override
    void fieldChanged(Field f) {
        super.fieldChanged(f);
        float[] key = floats("key");
        float[] keyValue = floats("keyValue");
        if (!f.fieldName.equals("set_fraction") || key.length == 0 || keyValue.length < key.length)
            return;
        float t = ((SFFloat) f).getValue();
        int width = keyValue.length / key.length;
        int i = 0;
        while (i < key.length - 1 && t >= key[i + 1])
            i++;
        float s = (i < key.length - 1 && t > key[i]) ? (t - key[i]) / (key[i + 1] - key[i]) : 0;
        int j = Math.min(i + 1, key.length - 1);
        float[] out = new float[width];
        if (type.equals("OrientationInterpolator")) {
            Quat4f a = new Quat4f(), b = new Quat4f();
            a.set(new AxisAngle4f(keyValue[i * 4], keyValue[i * 4 + 1], keyValue[i * 4 + 2], keyValue[i * 4 + 3]));
            b.set(new AxisAngle4f(keyValue[j * 4], keyValue[j * 4 + 1], keyValue[j * 4 + 2], keyValue[j * 4 + 3]));
            a.interpolate(b, s);
            AxisAngle4f r = new AxisAngle4f();
            r.set(a);
            r.get(out);
        } else {
            for (int k = 0; k < width; k++)
                out[k] = keyValue[i * width + k] * (1 - s) + keyValue[j * width + k] * s;
        }
        Field value = getField("value_changed");
        if (value instanceof SFFloat)
            ((SFFloat) value).setValue(out[0]);
        else if (value instanceof SFFloats)
            ((SFFloats) value).setValue(out);
        else
            ((MFFloats) value).setValue(out);
    }
}
