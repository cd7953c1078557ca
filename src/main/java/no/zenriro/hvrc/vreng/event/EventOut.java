/*
 * Binds one SimulationComponent to one of its methods and invokes that method on demand. It is
 * both the value of event-out properties and a selectable entry in ComponentChildChooser. The
 * no-argument form has no target and no method and acts as the "none" value, so its invoke does
 * nothing.
 */
package no.zenriro.hvrc.vreng.event;

import java.lang.reflect.Method;

import javax.swing.Icon;

import no.zenriro.hvrc.keyframe.Event;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.vred.ui.IconFactory;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class EventOut
   implements ComponentChildChooser.ComponentChild, Event 
{
   /**
    * Shared by all instances and returned by getPropertyType.
    */
   private static EventOutType type = new EventOutType();
   public final SimulationComponent target;
   public final String methodName;
   public final String displayName;
   public final MethodCall method;
   
   /** Creates a new instance of EventOut. */
   public EventOut() {
      target = null;
      methodName = EventI18N.get("none");
      displayName = methodName;
      method = null;
   }

   /** Creates a new instance of EventOut. */
   public EventOut(SimulationComponent target, String methodName) throws NoSuchMethodException {
      this.target = target;
      this.methodName = methodName;
      if (target != null) {
         // Looked up by a name-only signature; a missing method throws instead of leaving method
         // null.
         method = target.getMethods().get(new MethodSignature(methodName));
         if (method == null)
            throw new NoSuchMethodException("EventOut failed to find method " + methodName + " in " + target);
      } else
         method = null;
      // With no target the display name falls back to the given method name.
      displayName = method != null ? method.getDisplayName() : this.methodName;
   }
   
   /** Creates a new instance of EventOut. */
   public EventOut(SimulationComponent target, MethodCall method) {
      this.target = target;
      this.methodName = method.getName();
      this.displayName = method.getDisplayName();
      this.method = method;
   }
   
   /** Invoke the trigger. */
   public void invoke() {
      if (method != null)
         method.invoke();
   }

   @Override
   public SimulationComponent getComponent() {
      return target;
   }
   
   @Override
   public String getDisplayName() {
      return displayName;
   }
   
   public Icon getIcon() {
      return IconFactory.getIcon(Method.class);
   }
   
   /**
    * hashCode and equals ignore the names. The target is compared by identity and the method by
    * equals, so any two no-argument instances are equal, which is how ComponentChildChooser
    * recognizes its empty value.
    */
   @Override
   public int hashCode() {
      int hash = 3;
      hash = 83 * hash + (target != null ? target.hashCode() : 0);
      hash = 83 * hash + (method != null ? method.hashCode() : 0);
      return hash;
   }
   
   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      final EventOut other = (EventOut) obj;
      if (this.target != other.target) {
         return false;
      }
      if (this.method != other.method && (this.method == null || !this.method.equals(other.method))) {
         return false;
      }
      return true;
   }
   
   @Override
   public String toString() {
      return methodName;
   }
   
   public static PropertyType getPropertyType() {
      return type;
   }
   
   public static void invokeIfNotNull(EventOut out) {
      if (out != null)
         out.invoke();
   }
}
