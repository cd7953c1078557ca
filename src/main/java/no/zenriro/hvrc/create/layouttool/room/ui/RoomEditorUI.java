/*
 * Builds the main window: menu bar, editor panel in the center and status bar at the bottom, in an
 * 800 by 500 frame that exits on close. It does not show the frame.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class RoomEditorUI
{
    public final RoomEditorApplication app;
    public final JFrame frame;
    public final EditorPanel editorPanel;
    public final Menu menu;
    public final StatusBar statusBar;

    public RoomEditorUI(RoomEditorApplication app)
    {
        this.app = app;
        // These run while app.ui is still unassigned, because the app stores this object only
        // after the constructor returns.
        menu = new Menu(app);
        editorPanel = new EditorPanel(app);
        statusBar = new StatusBar(app);
        frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 500);
        frame.add(editorPanel, BorderLayout.CENTER);
        frame.setJMenuBar(menu.menu);
        frame.add(statusBar, BorderLayout.SOUTH);
    }
}
