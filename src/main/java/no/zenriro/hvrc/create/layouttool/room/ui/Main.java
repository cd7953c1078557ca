/*
 * Entry point: sets the macOS screen-menu-bar property, builds the application and shows its
 * frame.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

public class Main {

	public static void main(String[] args) {
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		RoomEditorApplication app = new RoomEditorApplication();
		app.ui.frame.setVisible(true);
	}
	
}
