/*
 * One clickable piece of the compass: a cone arrow for each axis direction, or a small box in the
 * centre that switches the projection. Type gives each piece its colour, its rotation and its
 * offset from the centre. The constructor builds the geometry, the appearance and the transform
 * from these. setHighlighted changes the emissive colour, and Type.getAction supplies popup menu
 * actions that call back into Compass.
 */
package no.zenriro.hvrc.vred.tools.compass;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vred.VREditorI18N;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;

public class CompassPart extends Widget3D {
    Type type;
    Appearance app;

    public CompassPart(Type type) {
        this.type = type;

        // Sizes are pixels measured against a 52-unit widget: the box half-size is 12/2/52 ≈
        // 0.115, and the cone is 14/52 ≈ 0.269 tall with radius 0.269·4/14 ≈ 0.077.
        int length = 14, width = 4;
        float viewingSize = 52;
        app = createAppearance(type.getColor());
        if (type == Type.PERSPECTIVE) {
            float bs = 12f / 2 / viewingSize;
            init(SortableShape.toGroupOfSortableShapes(new Box(bs, bs, bs, app), 100));
        } else {
            float height = length / viewingSize;
            init(SortableShape.toGroupOfSortableShapes(new Cone(height * width / length, height, app), 100));
        }
        // Combines the type's rotation with a quarter turn about x, then moves the part to the
        // type's offset from the centre.
        Mat4 t = new Mat4();
        t.mul(type.getRotation());
        t.rotateEuler((float) -(Math.PI / 2), 0, 0);
        t.setTranslation(type.pos);
        setTransform(t);
    }

    /**
     * Highlighted parts use darkened yellow, others the darkened type colour, the same as
     * createAppearance. Writing the colour depends on ALLOW_COMPONENT_WRITE.
     */
    public void setHighlighted(boolean b) {
        Material m = app.getMaterial();
        Color c = type.getColor();
        if (b) c = Color.YELLOW;
        c = c.darker();
        m.setEmissiveColor(new Color3f(c.getColorComponents(null)));
    }

    /**
     * With the depth buffer off, parts draw over the scene. Blended transparency 0 leaves them
     * opaque, and the emissive colour carries the part's colour.
     */
    static Appearance createAppearance(Color color) {
        RenderingAttributes ra = new RenderingAttributes();
        ra.setDepthBufferEnable(false);
        TransparencyAttributes transparency = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0);
        Material m = new Material();
        m.setAmbientColor(0, 0, 0);
        m.setDiffuseColor(.3f, .3f, .3f);
        m.setSpecularColor(.1f, .1f, .1f);
        m.setEmissiveColor(new Color3f(color.darker().getColorComponents(null)));
        m.setCapability(Material.ALLOW_COMPONENT_WRITE);

        Appearance a = new Appearance();
        a.setRenderingAttributes(ra);
        a.setTransparencyAttributes(transparency);
        a.setMaterial(m);
        return a;
    }

    public enum Type {
        LEFT(Color.GRAY, new AxisAngle4d(0, 1, 0, -Math.PI / 2)),
        RIGHT(Color.RED, new AxisAngle4d(0, 1, 0, Math.PI / 2)),
        FRONT(Color.BLUE, new AxisAngle4d()),
        BACK(Color.GRAY, new AxisAngle4d(0, 1, 0, Math.PI)),
        TOP(Color.GREEN, new AxisAngle4d(1, 0, 0, -Math.PI / 2)),
        BOTTOM(Color.GRAY, new AxisAngle4d(1, 0, 0, Math.PI / 2)),
        PERSPECTIVE(Color.GRAY, new AxisAngle4d());

        final Color color;
        final AxisAngle4d rotation;
        /**
         * Offset from the compass centre, filled in by the static block below.
         */
        Vec3 pos = new Vec3();


        Type(Color color, AxisAngle4d rotation) {
            this.color = color;
            this.rotation = rotation;
        }

        static {
            int length = 14;
            float viewingSize = 52;
            LEFT.pos = new Vec3();
            // d = (52 - 14)/2/52 ≈ 0.365, so each arrow sits that far from the centre along its
            // axis.
            float d = (viewingSize - length) / 2 / viewingSize;
            LEFT.pos.set(-d, 0, 0);
            RIGHT.pos.set(d, 0, 0);
            BOTTOM.pos.set(0, -d, 0);
            TOP.pos.set(0, d, 0);
            BACK.pos.set(0, 0, -d);
            FRONT.pos.set(0, 0, d);
            PERSPECTIVE.pos.set(0, 0, 0);
        }

        /**
         * Returns a new matrix on each call, so callers such as moveToSide can change it freely.
         */
        public Mat4 getRotation() {
            Mat4 ret = new Mat4();
            ret.setRotation(rotation);
            return ret;
        }

        /**
         * The label is the localized name. For PERSPECTIVE the selected state is read once, when
         * the action is created, and the popup's check box shows it.
         */
        public AbstractAction getAction(final Compass c) {
            return new AbstractAction(toString()) {
                {
                    if (Type.this == PERSPECTIVE) {
                        putValue(SELECTED_KEY, c.isInPerspective());
                    }
                }

                public void actionPerformed(ActionEvent e) {
                    if (Type.this == PERSPECTIVE) {
                        c.toggleOrtho();

                    } else
                        c.moveToSide(Type.this);
                }
            };
        }

        public Color getColor() {
            return color;
        }

        public CompassPart createWidget() {
            return new CompassPart(this);
        }

        public String toString() {
            return VREditorI18N.get(name());
        }
    }
}
