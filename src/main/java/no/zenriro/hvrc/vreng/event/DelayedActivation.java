/*
 * Fires Out once the Boolean reached through Bool has stayed true for Delay seconds, and publishes
 * the elapsed fraction, clamped to 1, in Progress on each update while it waits.
 */
package no.zenriro.hvrc.vreng.event;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public class DelayedActivation extends SimulationComponent
{
   public final Property<PropertyRef> bool = addObjectProperty("Bool", new PropertyRef());
   public final Property<Float> delay = addObjectProperty("Delay", 2f);
   public final Property<EventOut> out = addObjectProperty("Out", new EventOut());
   public final Property<Float> progress = addObjectProperty("Progress", 0f);

   // State
   private boolean wasActive = false;
   /**
    * Wall-clock milliseconds at the most recent false-to-true transition.
    */
   private long activationTime = 0;
   /**
    * Stops Out from firing more than once per true period; reset on the next rising edge.
    */
   private boolean isActivated = false;

   @EventMethod(runInEditor = true)
   public void update(float timeDelta)
   {
      Object val = bool.get().get();
      // Null or non-Boolean values skip the whole update, leaving wasActive unchanged.
      if (!(val instanceof Boolean))
         return;
      boolean isActive = (Boolean) val;
      if (!wasActive && isActive)
         activate();
      if (wasActive && !isActive)
         progress.forceSet(0f);
      // Runs only from the second consecutive true update onward. Example: with Delay 2 and 3 s
      // held, the fraction is 1.5, Progress shows 1 and Out fires.
      if (!isActivated && wasActive && isActive)
      {
         float progressFrac = calculateProgress();
         progress.forceSet(Math.min(1f, progressFrac));
         // Strictly greater, so an exact 1.0 waits until the next update to fire.
         if (progressFrac > 1f)
         {
            out.get().invoke();
            isActivated = true;
         }
      }
      wasActive = isActive;
   }

   private void activate()
   {
      isActivated = false;
      activationTime = System.currentTimeMillis();
      progress.forceSet(0f);
   }

   private float calculateProgress()
   {
      long delayMillis = System.currentTimeMillis() - activationTime;
      float delaySeconds = delayMillis / 1000f;
      float delayFrac = delaySeconds / delay.get();
      return delayFrac;
   }
}
