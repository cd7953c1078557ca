/*
 * Writes the enabled lights under a Java 3D scene root as VRML light nodes, converting their
 * directions and positions to world coordinates. Directional, point and spot lights are written in
 * that order, each preceded by a DEF through DefWriter. Ambient lights are collected first and
 * emitted last as DirectionalLight nodes that carry only ambientIntensity, since VRML has no
 * separate ambient light node.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.SpotLight;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

@SuppressWarnings({"UnnecessaryLocalVariable", "UnusedDeclaration"})
class LightWriter {
    public static void writeLights(Writer writer, VrmlTools.User user, Node root) {
        List<Float> ambientIntensities = new ArrayList<>();

        List<AmbientLight> lights = Arrays.asList(SGUtils.getNodesByType(root, AmbientLight.class));
        for (AmbientLight light : lights) {
            if (isInEnabledGraph(light)) {
                Color3f color = new Color3f();
                light.getColor(color);
                // Ambient strength is taken from the x (red) component of the light colour. A
                // light whose value is zero or negative adds nothing.
                float intensity = new Vec3(color).x;
                if (intensity > 0) ambientIntensities.add(intensity);
            }
        }

        List<DirectionalLight> dirLights = Arrays.asList(SGUtils.getNodesByType(root, DirectionalLight.class));
        for (DirectionalLight light : dirLights) {
            if (isInEnabledGraph(light)) {
                Vec3 vec3 = new Vec3();
                light.getDirection(vec3);
                // The local direction is rotated into world space with the light's world
                // transform, treated as a vector so translation does not apply.
                SGUtils.getWorldTransform(light).transformAsVector(vec3);
                DefWriter.writeDef(writer, user, light);
                writer.start("DirectionalLight {");
                writer.writeln("direction " + vec3.x + " " + vec3.y + " " + vec3.z);
                writeLightCommon(writer, light);
                writer.end("}");
            }
        }

        List<PointLight> pointLights = Arrays.asList(SGUtils.getNodesByType(root, PointLight.class));
        for (PointLight light : pointLights) {
            if (isInEnabledGraph(light)) {
                DefWriter.writeDef(writer, user, light);
                writer.start("PointLight {");
                writePointLightCommon(writer, light);
                writer.end("}");
            }
        }

        List<SpotLight> spotLights = Arrays.asList(SGUtils.getNodesByType(root, SpotLight.class));
        for (SpotLight light : spotLights) {
            if (isInEnabledGraph(light)) {
                DefWriter.writeDef(writer, user, light);
                writer.start("SpotLight {");
                writePointLightCommon(writer, light);

                Vec3 vec3 = new Vec3();
                light.getDirection(vec3); // Local direction
                SGUtils.getWorldTransform(light).transformAsVector(vec3); // Into world dir
                writer.writeln("direction " + vec3.x + " " + vec3.y + " " + vec3.z);

                // The spread angle is written as both cutOffAngle and beamWidth. A radius is added
                // only when the influencing bounds are a BoundingSphere.
                float spreadAngle = light.getSpreadAngle();
                writer.writeln("cutOffAngle  " + spreadAngle);
                writer.writeln("beamWidth  " + spreadAngle);

                Bounds influencingBounds = light.getInfluencingBounds();
                if (influencingBounds instanceof BoundingSphere) {
                    BoundingSphere sphere = ((BoundingSphere) influencingBounds);
                    writer.writeln("radius  " + sphere.getRadius());
                }
                writer.end("}");
            }
        }

        // Each collected ambient intensity becomes one zero-intensity DirectionalLight, so its
        // only contribution is the ambient term.
        while (!ambientIntensities.isEmpty()) {
            writer.start("DirectionalLight {");
            writer.writeln("intensity 0");
            writer.writeln("ambientIntensity " + ambientIntensities.remove(0));
            writer.end("}");
        }
    }

    // The position is transformed into world space as a point. Attenuation is always written as
    // its three coefficients.
    private static void writePointLightCommon(Writer writer, PointLight light) {
        Point3f attenuation = new Point3f();
        light.getAttenuation(attenuation);

        Point3f position = new Point3f();
        light.getPosition(position);
        SGUtils.getWorldTransform(light).transformAsPoint(position);

        // An epsilon of 0 means only a position exactly at the origin is skipped, which matches
        // the VRML default location.
        if (!position.epsilonEquals(new Vec3(0, 0, 0), 0)) {
            writer.writeln("location " + position.x + " " + position.y + " " + position.z);
        }
        writer.writeln("attenuation " + attenuation.x + " " + attenuation.y + " " + attenuation.z);
        writeLightCommon(writer, light);
    }

    // Fields shared by all written lights: on FALSE for a disabled light, and the colour unless it
    // is exactly white, the VRML default.
    private static void writeLightCommon(Writer writer, Light light) {
        if (!light.getEnable()) {
            writer.writeln("on FALSE");
        }

        Color3f color = new Color3f();
        light.getColor(color);
        if (!color.epsilonEquals(new Vec3(1, 1, 1), 0)) {
            writer.writeln("color " + color.x + " " + color.y + " " + color.z);
        }
    }

    // A light counts as enabled only if every ancestor up to the root passes
    // SGUtils.isSwitchChildSelected. A node with no parent always counts as enabled.
    private static boolean isInEnabledGraph(Node node) {
        Node parent = node.getParent();
        while (parent != null) {
            if (!SGUtils.isSwitchChildSelected(parent)) return false;
            parent = parent.getParent();
        }
        return true;
    }
}
