/* Stand-in for the VRML97 loader (no registry serves that loader): the VRML97 node types it knows, with their fields and defaults. */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field interface of each VRML97 node this loader reads. Each field is written "kind type name
 * default", the kind being f(ield), i(eventIn), o(eventOut) or e(xposedField).
 */
final class NodeTypes {
    private static final String GROUP = "i MFNode addChildren;i MFNode removeChildren;e MFNode children [];"
            + "f SFVec3f bboxCenter 0 0 0;f SFVec3f bboxSize -1 -1 -1;";
    private static final String LIGHT = "e SFFloat ambientIntensity 0;e SFColor color 1 1 1;e SFFloat intensity 1;e SFBool on TRUE;";
    private static final String POINT_LIGHT = "e SFVec3f attenuation 1 0 0;e SFVec3f location 0 0 0;e SFFloat radius 100;";
    private static final String BIND = "i SFBool set_bind;o SFBool isBound;";
    private static final String INTERPOLATOR = "i SFFloat set_fraction;e MFFloat key [];";
    private static final String SENSOR = "e SFBool enabled TRUE;o SFBool isActive;";
    private static final String DRAG = SENSOR + "e SFBool autoOffset TRUE;o SFVec3f trackPoint_changed;";
    /**
     * Every VRML97 standard node except Extrusion and MovieTexture has an entry here. For those
     * two, create gives null, and the parser skips the node with a warning instead of building it.
     */
    private static final String[] SPECS = {
        "Anchor", GROUP + "e SFString description \"\";e MFString parameter [];e MFString url []",
        "Appearance", "e SFNode material NULL;e SFNode texture NULL;e SFNode textureTransform NULL",
        "AudioClip", "e SFString description \"\";e SFBool loop FALSE;e SFFloat pitch 1;e SFTime startTime 0;"
                + "e SFTime stopTime 0;e MFString url [];o SFTime duration_changed;o SFBool isActive",
        "Background", BIND + "e MFFloat groundAngle [];e MFColor groundColor [];e MFString backUrl [];"
                + "e MFString bottomUrl [];e MFString frontUrl [];e MFString leftUrl [];e MFString rightUrl [];"
                + "e MFString topUrl [];e MFFloat skyAngle [];e MFColor skyColor [0 0 0]",
        "Billboard", GROUP + "e SFVec3f axisOfRotation 0 1 0",
        "Box", "f SFVec3f size 2 2 2",
        "Collision", GROUP + "e SFBool collide TRUE;f SFNode proxy NULL;o SFTime collideTime",
        "Color", "e MFColor color []",
        "ColorInterpolator", INTERPOLATOR + "e MFColor keyValue [];o SFColor value_changed",
        "Cone", "f SFFloat bottomRadius 1;f SFFloat height 2;f SFBool side TRUE;f SFBool bottom TRUE",
        "Coordinate", "e MFVec3f point []",
        "CoordinateInterpolator", INTERPOLATOR + "e MFVec3f keyValue [];o MFVec3f value_changed",
        "Cylinder", "f SFBool bottom TRUE;f SFFloat height 2;f SFFloat radius 1;f SFBool side TRUE;f SFBool top TRUE",
        "CylinderSensor", DRAG + "e SFFloat diskAngle 0.262;e SFFloat maxAngle -1;e SFFloat minAngle 0;"
                + "e SFFloat offset 0;o SFRotation rotation_changed",
        "DirectionalLight", LIGHT + "e SFVec3f direction 0 0 -1",
        "ElevationGrid", "i MFFloat set_height;e SFNode color NULL;e SFNode normal NULL;e SFNode texCoord NULL;"
                + "f MFFloat height [];f SFBool ccw TRUE;f SFBool colorPerVertex TRUE;f SFFloat creaseAngle 0;"
                + "f SFBool normalPerVertex TRUE;f SFBool solid TRUE;f SFInt32 xDimension 0;f SFFloat xSpacing 1;"
                + "f SFInt32 zDimension 0;f SFFloat zSpacing 1",
        "Fog", BIND + "e SFColor color 1 1 1;e SFString fogType \"LINEAR\";e SFFloat visibilityRange 0",
        "FontStyle", "f MFString family \"SERIF\";f SFBool horizontal TRUE;f MFString justify \"BEGIN\";"
                + "f SFString language \"\";f SFBool leftToRight TRUE;f SFFloat size 1;f SFFloat spacing 1;"
                + "f SFString style \"PLAIN\";f SFBool topToBottom TRUE",
        "Group", GROUP,
        "ImageTexture", "e MFString url [];f SFBool repeatS TRUE;f SFBool repeatT TRUE",
        "IndexedFaceSet", "i MFInt32 set_colorIndex;i MFInt32 set_coordIndex;i MFInt32 set_normalIndex;"
                + "i MFInt32 set_texCoordIndex;e SFNode color NULL;e SFNode coord NULL;e SFNode normal NULL;"
                + "e SFNode texCoord NULL;f SFBool ccw TRUE;f MFInt32 colorIndex [];f SFBool colorPerVertex TRUE;"
                + "f SFBool convex TRUE;f MFInt32 coordIndex [];f SFFloat creaseAngle 0;f MFInt32 normalIndex [];"
                + "f SFBool normalPerVertex TRUE;f SFBool solid TRUE;f MFInt32 texCoordIndex []",
        "IndexedLineSet", "i MFInt32 set_colorIndex;i MFInt32 set_coordIndex;e SFNode color NULL;"
                + "e SFNode coord NULL;f MFInt32 colorIndex [];f SFBool colorPerVertex TRUE;f MFInt32 coordIndex []",
        "Inline", "e MFString url [];f SFVec3f bboxCenter 0 0 0;f SFVec3f bboxSize -1 -1 -1",
        "LOD", "e MFNode level [];f SFVec3f center 0 0 0;f MFFloat range []",
        "Material", "e SFFloat ambientIntensity 0.2;e SFColor diffuseColor 0.8 0.8 0.8;e SFColor emissiveColor 0 0 0;"
                + "e SFFloat shininess 0.2;e SFColor specularColor 0 0 0;e SFFloat transparency 0",
        "NavigationInfo", BIND + "e MFFloat avatarSize [0.25 1.6 0.75];e SFBool headlight TRUE;e SFFloat speed 1;"
                + "e MFString type [\"WALK\" \"ANY\"];e SFFloat visibilityLimit 0",
        "Normal", "e MFVec3f vector []",
        "NormalInterpolator", INTERPOLATOR + "e MFVec3f keyValue [];o MFVec3f value_changed",
        "OrientationInterpolator", INTERPOLATOR + "e MFRotation keyValue [];o SFRotation value_changed",
        "PixelTexture", "e SFImage image 0 0 0;f SFBool repeatS TRUE;f SFBool repeatT TRUE",
        "PlaneSensor", DRAG + "e SFVec2f maxPosition -1 -1;e SFVec2f minPosition 0 0;e SFVec3f offset 0 0 0;"
                + "o SFVec3f translation_changed",
        "PointLight", LIGHT + POINT_LIGHT,
        "PointSet", "e SFNode color NULL;e SFNode coord NULL",
        "PositionInterpolator", INTERPOLATOR + "e MFVec3f keyValue [];o SFVec3f value_changed",
        "ProximitySensor", SENSOR + "e SFVec3f center 0 0 0;e SFVec3f size 0 0 0;o SFVec3f position_changed;"
                + "o SFRotation orientation_changed;o SFTime enterTime;o SFTime exitTime",
        "ScalarInterpolator", INTERPOLATOR + "e MFFloat keyValue [];o SFFloat value_changed",
        "Script", "e MFString url [];f SFBool directOutput FALSE;f SFBool mustEvaluate FALSE",
        "Shape", "e SFNode appearance NULL;e SFNode geometry NULL",
        "Sound", "e SFVec3f direction 0 0 1;e SFFloat intensity 1;e SFVec3f location 0 0 0;e SFFloat maxBack 10;"
                + "e SFFloat maxFront 10;e SFFloat minBack 1;e SFFloat minFront 1;e SFFloat priority 0;"
                + "e SFNode source NULL;f SFBool spatialize TRUE",
        "Sphere", "f SFFloat radius 1",
        "SphereSensor", DRAG + "e SFRotation offset 0 1 0 0;o SFRotation rotation_changed",
        "SpotLight", LIGHT + POINT_LIGHT + "e SFFloat beamWidth 1.570796;e SFFloat cutOffAngle 0.785398;"
                + "e SFVec3f direction 0 0 -1",
        "Switch", "e MFNode choice [];e SFInt32 whichChoice -1",
        "Text", "e MFString string [];e SFNode fontStyle NULL;e MFFloat length [];e SFFloat maxExtent 0",
        "TextureCoordinate", "e MFVec2f point []",
        "TextureTransform", "e SFVec2f center 0 0;e SFFloat rotation 0;e SFVec2f scale 1 1;e SFVec2f translation 0 0",
        "TimeSensor", SENSOR + "e SFTime cycleInterval 1;e SFBool loop FALSE;e SFTime startTime 0;"
                + "e SFTime stopTime 0;o SFTime cycleTime;o SFFloat fraction_changed;o SFTime time",
        "TouchSensor", SENSOR + "o SFVec3f hitNormal_changed;o SFVec3f hitPoint_changed;"
                + "o SFVec2f hitTexCoord_changed;o SFBool isOver;o SFTime touchTime",
        "Transform", GROUP + "e SFVec3f center 0 0 0;e SFRotation rotation 0 0 1 0;e SFVec3f scale 1 1 1;"
                + "e SFRotation scaleOrientation 0 0 1 0;e SFVec3f translation 0 0 0",
        "Viewpoint", BIND + "e SFFloat fieldOfView 0.785398;e SFBool jump TRUE;e SFRotation orientation 0 0 1 0;"
                + "e SFVec3f position 0 0 10;f SFString description \"\";o SFTime bindTime",
        "VisibilitySensor", SENSOR + "e SFVec3f center 0 0 0;e SFVec3f size 0 0 0;o SFTime enterTime;o SFTime exitTime",
        "WorldInfo", "f MFString info [];f SFString title \"\"",
    };

    /** Per node type: field name to a field holding the default, with the field's kind in fieldType. */
    private static final Map<String, Map<String, Field>> TYPES = new HashMap<String, Map<String, Field>>();

    static {
        for (int i = 0; i < SPECS.length; i += 2) {
            Map<String, Field> fields = new LinkedHashMap<String, Field>();
            for (String decl : SPECS[i + 1].split(";")) {
                String[] p = decl.split(" ", 4);
                Field f = Field.create(p[1]);
                f.fieldType = "fioe".indexOf(p[0]); // FIELD, EVENT_IN, EVENT_OUT, EXPOSED_FIELD
                if (p.length > 3)
                    f.read(new Parser(p[3]));
                fields.put(p[2], f);
            }
            TYPES.put(SPECS[i], fields);
        }
    }

    private NodeTypes() {
    }

    /** A new node of the named type with default field values, or null for a type not known here. */
    static Node create(String type) {
        Map<String, Field> fields = TYPES.get(type);
        if (fields == null)
            return null;
        Node n;
        switch (type) {
            case "TimeSensor": n = new TimeSensor(); break;
            case "TouchSensor": n = new TouchSensor(); break;
            case "PlaneSensor": n = new PlaneSensor(); break;
            case "CylinderSensor": n = new CylinderSensor(); break;
            case "SphereSensor": n = new SphereSensor(); break;
            case "Inline": n = new Inline(); break;
            default: n = type.endsWith("Interpolator") ? new Interpolator() : new Node();
        }
        n.type = type;
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            Field f = Field.create(e.getValue().vrmlType);
            f.store(e.getValue().raw());
            n.add(e.getKey(), e.getValue().fieldType, f);
        }
        return n;
    }
}
