/*
 * Wizard page that shows every room shape as an exclusive toggle button inside a vertically
 * scrolling grid. The chosen shape is stored in a static field that each button's click handler
 * updates. RoomWizard reads that field through getSelectedShape once the wizard finishes. Building
 * the page preselects the first shape, so a value is always present after construction, even if
 * the user never clicks.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.EmptyRoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.LRoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.LRoomShape2;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.LRoomShape3;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.LRoomShape4;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.PlusRoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RectangularRoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.TRoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.TRoomShape2;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.TRoomShape3;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.TRoomShape4;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.URoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.URoomShape2;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.URoomShape3;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.URoomShape4;

import org.jdesktop.layout.GroupLayout;
import org.netbeans.spi.wizard.WizardPage;

public class RoomShapeSelectionPage extends WizardPage {

    /**
     * Static, so it is shared by every instance of this page. Constructing a new page resets it to
     * the first entry of roomShapes.
     */
    private static RoomShape selectedShape = null;

    /**
     * The array order is the order of the buttons in the grid. Index 0, the empty shape, is the
     * one preselected by addShapes.
     */
    private RoomShape[] roomShapes = new RoomShape[] {
       new EmptyRoomShape(),
       new RectangularRoomShape(),
       new LRoomShape(),
       new LRoomShape2(),
       new LRoomShape3(),
       new LRoomShape4(),
       new TRoomShape(),
       new TRoomShape2(),
       new TRoomShape3(),
       new TRoomShape4(),
       new URoomShape(),
       new URoomShape2(),
       new URoomShape3(),
       new URoomShape4(),
       new PlusRoomShape()
    };
    
    
    private ButtonGroup buttonGroup;
    private JPanel roomShapesPane;
    private JScrollPane scrollPane;    

    
    
    /** Creates new form RoomShapeSelectionPage */
    public RoomShapeSelectionPage() {
        // initComponents must run first, because addShapes uses buttonGroup and roomShapesPane,
        // which would still be null before it.
        initComponents();   
        addShapes();
    }
    
    /**
     * Reads the page title from the layouttool resource bundle. A missing key makes ResourceBundle
     * throw MissingResourceException.
     */
    public static final String getDescription() {
        return java.util.ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("roomShapeSelectionPage");
    }

    
    protected final static RoomShape getSelectedShape() {
        return selectedShape;
    }

    
    protected final static void setSelectedShape(RoomShape shape) {
        selectedShape = shape;
        if (CREATEVersion.DEBUG) System.out.println("Set shape to " + shape);
    }
    
    
    protected final RoomShape[] getRoomShapes() {
        return roomShapes;
    }
    
    
    private void initComponents() {
        buttonGroup = new ButtonGroup();
        scrollPane  = new JScrollPane();
        // The custom panel implements Scrollable so that it follows the viewport's width but not
        // its height.
        roomShapesPane  = new JRoomShapeIconPanel();

        setDoubleBuffered(false);

        setPreferredSize(new Dimension(538, 342));
        // With no horizontal bar and a panel that tracks the viewport width, the grid only scrolls
        // vertically.
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // GridLayout ignores the column count when the row count is non-zero. For the 15 shapes,
        // the columns become (15 + 5 - 1) / 5 = 3, giving 5 rows of 3 buttons.
        roomShapesPane.setLayout(new GridLayout(5, 4) );
        scrollPane.setViewportView(roomShapesPane);
        
        // The scroll pane fills the page on both axes, with a container gap on each side, and
        // grows without limit from its preferred 498 by 306.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout); 

        // horizontal group:
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
                .addContainerGap())
        );
        // vertical group:
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 306, Short.MAX_VALUE)
                .addContainerGap())
        );        
        
    } 
    
    
    
    private void addShapes() {
        
        // Adding every button to one ButtonGroup lets only one be selected at a time.
        for (int i=0; i< roomShapes.length; i++) {
            ShapeButton sb = new ShapeButton(roomShapes[i]);
            buttonGroup.add(sb);            
            roomShapesPane.add(sb);
            // Selecting the first button in code fires no action event, so the static selection is
            // also set directly to keep the two in step.
            if (i==0) {
                sb.setSelected(true);
                this.setSelectedShape(roomShapes[i]);
            }
        }
  
        // Lays out the panel again now that the buttons have been added after the layout was set.
        roomShapesPane.validate();
    }
    
    
    
    
    /**
     * Toggle button that shows a shape's name under its icon and records the shape as the
     * selection when it is clicked.
     */
    private class ShapeButton extends JToggleButton {
        
        RoomShape roomShape = null;
        
        ShapeButton(final RoomShape roomShape) {
            // The button text and tooltip are both the shape's name, and the component name is its
            // id.
            super(roomShape.getName(), new ImageIcon(roomShape.getIcon()));
            setToolTipText(roomShape.getName());
            setName(roomShape.getId());
            setHorizontalTextPosition(SwingConstants.CENTER);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setMargin(new Insets(24, 0, 8, 0));
            this.roomShape = roomShape;
            // Each click replaces the shared static selection with this button's shape.
            addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    setSelectedShape(roomShape);
                }
              } );
        }
    }
    
    
      
    
    /**
     * Scrollable panel that stretches to the viewport width and keeps its own preferred height,
     * which forces vertical scrolling. Both unit and block scrolling move 160 pixels.
     */
    public static class JRoomShapeIconPanel extends JPanel implements Scrollable {
  
         public boolean getScrollableTracksViewportWidth() { return true; }
         public boolean getScrollableTracksViewportHeight() { return false; }
         public int getScrollableUnitIncrement(Rectangle rect, int orientation, int direction) { return 160; }
         public int getScrollableBlockIncrement(Rectangle rect, int orientation, int direction) { return 160; }
         public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

    } // class JRoomShapeIconPanel
    
    
}
