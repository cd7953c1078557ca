/*
 * Opens a Swing window that hosts a JavaFX scene with a red circle and a green square, for trying
 * out mouse drag events. The Swing frame is built on the Swing event thread. The scene is built
 * afterwards on the JavaFX thread through Platform.runLater. Both shapes print every event they
 * receive to standard output, prefixed with A for the circle and B for the rectangle, so you can
 * see which node receives which events during a drag.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventType;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class DragTest {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(() -> {
            final JFrame jframe = new JFrame("Swing and JavaFX");
            // Creating the JFXPanel starts the JavaFX runtime, which the Platform.runLater call
            // below depends on.
            final JFXPanel jfxPanel = new JFXPanel();
            jframe.add(jfxPanel);
            jframe.setSize(1024, 768);
            jframe.setVisible(true);
            jframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            Platform.runLater(() -> {
                final String aString = "A";
                final String bString = "B";

                final Circle circle = new Circle(50, Color.RED);
                final Rectangle rectangle = new Rectangle(100, 100, Color.GREEN);

                final Group group = new Group(circle, rectangle);
                circle.setTranslateX(100);
                circle.setTranslateY(100);
                // startFullDrag turns the gesture into a full press-drag-release, so
                // MouseDragEvents also reach the rectangle when the mouse is dragged from the
                // circle onto it.
                circle.setOnDragDetected(event -> circle.startFullDrag());
                // EventType.ROOT is the supertype of every event type, so this handler logs each
                // event that reaches the circle.
                circle.addEventHandler(EventType.ROOT, event -> System.out.println(aString + " " + event.getSource() + " " + event.getEventType()));
                rectangle.setTranslateX(400);
                rectangle.setTranslateY(100);
                rectangle.addEventHandler(EventType.ROOT, event -> System.out.println(bString + " " + event.getSource() + " " + event.getEventType()));

                jfxPanel.setScene(new Scene(group, 800, 600));
            });
        });
    }

}
