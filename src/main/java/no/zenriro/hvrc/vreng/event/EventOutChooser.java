/*
 * Adapts ComponentChildChooser to EventOut. It offers the world's event-in methods as choices and
 * uses a new no-target EventOut as the "do nothing" value.
 */
package no.zenriro.hvrc.vreng.event;

import java.util.List;

import javax.swing.JFrame;

import no.zenriro.hvrc.vreng.application.Application;

public class EventOutChooser {
   
   private Application application;
   private ComponentChildChooser helper;
   
   /**
    * Creates a new instance of EventOutChooser
    */
   public EventOutChooser(Application application) {
      this(application, application.getFrame());
   }
   
   public EventOutChooser(Application application, JFrame mainFrame) {
      this.application = application;
      helper = new ComponentChildChooser(mainFrame, new EventOut());
   }
   
   // Returns true if user selects an EventOut, false otherwise.
   public boolean selectEventOut(EventOut init) {
      List components = 
         EventUtils.getEventInMethods(application.getWorld());
      // The raw list is passed straight through as the chooser's data.
      return helper.selectComponentChild(init, application.getWorld(), components);
   }
   
   public EventOut getSelected() {
      // Returns the empty EventOut, a listed entry, or null after Cancel.
      return (EventOut) helper.getSelected();
   }
}
