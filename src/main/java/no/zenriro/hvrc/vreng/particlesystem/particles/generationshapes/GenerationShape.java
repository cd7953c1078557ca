package no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes;

import java.util.Random;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Where new particles start and which way they go.
 */
public interface GenerationShape {
  /**
   * Sets a start position and a unit direction for a new particle.
   */
  void generate(Random random, Point3f position, Vector3f direction);
}
