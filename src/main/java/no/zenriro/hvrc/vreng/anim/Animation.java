package no.zenriro.hvrc.vreng.anim;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

/**
 * Player of key frame animation of a Model. Relies on SGUtils.getTransform() for each animated
 * joint, so the animation can be applied without modifying the Java3D scene graph structure.
 * 
 */
@I18N
public class Animation extends SimulationComponent {
  /** The animation file to load. */
  public Property<RelativePath> file;
  /** The name of the animation clip within the animation file to use. */
  public Property<String> animationName;
  /** The current animation time. */
  public Property<Float> time;
  /** The cycle time of the current animation (read only). */
  public Property<Float> cycleTime;

  /** All animations in the currently loaded animation file, null otherwise. */
  private Animations animations;

  /**
   * The clip name starts with no choices; reload fills them once a file has been parsed.
   */
  public Animation() {    
    file = addObjectProperty("File", new RelativePath("", FileType.ANIMATION));
    
    animationName = addObjectProperty("AnimationName", "");
    animationName.setChoices(new PropertyChoices());
    
    time = addObjectProperty("Time", 0f);
    cycleTime = addMethod("CycleTime");
  }

  /**
   * Returns 0 when no file is loaded or the selected clip name is not in the loaded file.
   */
  protected float getCycleTime() {
    if (animations == null) {
      return 0;
    }
    JointAnimation anim = animations.namedAnimations.get(animationName.get());
    if (anim == null) {
      return 0;
    }
    return anim.timeSensor.cycleInterval;
  }

  protected void attachedToWorld() {
    reload();
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (event.getSource() == file) {
      reload();
    } else if (event.getSource() == animationName) {
      // The old value is captured first so the cycleTime change event carries the previous clip's
      // interval.
      Float oldValue = cycleTime.get();
      update();
      // FIXME Animation.cycleTime should depend on animationName.value 
      cycleTime.propertyChanged(oldValue);
    } else if (event.getSource() == time) {
      update();
    }
  }

  /**
   * Reloads the animation file and internal data structures. Called when the
   * value of the "file" property changes and when the model is attached to the
   * world. 
   */
  private void reload() {
    try {
      // TODO Improve error handling (e.g. error icon when animation file cannot be found or parsed)
      animations = null;
      animationName.setChoices(PropertyChoices.fromObjects(new ArrayList<String>(), true, true));

      // Without a world there is no project to resolve the file against, so nothing loads until
      // attachedToWorld.
      World world = getWorld();
      if (world != null) {
        InputStream inputStream = world.getProject().toStream(file.get());
        if (inputStream != null) {
          try (inputStream) {
            List<JointInterpolator> interpolators = new AnimationLoader().load(inputStream);
            // TODO use interpolators directly to apply animation.
            animations = new Animations(interpolators);
            animationName.setChoices(PropertyChoices.fromObjects(animations.getAnimationNames(), true, true));
            update();
          }
        }
      }
    } catch (Exception e) {
      // Failures are only printed; the animation then stays unloaded with an empty choice list.
      e.printStackTrace();
    }
  }

  /**
   * Updates the pose of the model according to the current animation and time.
   */
  private void update() {
    // The pose is applied only when animation data is loaded and a Model component is found.
    Model model = getComponent(Model.class);
    if (animations != null && model != null) {
      String name = animationName.get();
      float t = time.get();
      animations.update(name, model.namedObjects, t);
    }
  }
}
