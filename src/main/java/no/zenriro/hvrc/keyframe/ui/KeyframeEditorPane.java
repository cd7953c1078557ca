/*
 * Draws a keyframe model as a timeline and turns toolbar and mouse input into calls on the
 * KeyframeEditor. A Swing timer drives playback by calling editor.update every tick. A model
 * listener and the editor call updateAll, which syncs the label and toggle buttons and repaints.
 * Rows are laid out as a seconds scale, then one row per wrapper, then the events row. The mouse
 * code, preferred size and painting all use this same row layout.
 */
package no.zenriro.hvrc.keyframe.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.EventWrapper;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeEditor;
import no.zenriro.hvrc.keyframe.KeyframeI18N;
import no.zenriro.hvrc.keyframe.KeyframeModel;

/**
 * Timeline view of a KeyframeEditor: one row of keyframes per animated thing and a row of
 * events, with the playhead. A click moves the playhead and selects the keyframe under it;
 * the toolbar plays, records, adds keyframes for the selection and deletes the selected keyframe.
 */
public class KeyframeEditorPane extends JPanel implements KeyframeEditor.UI {

    /**
     * Pixels per frame; at 10 frames per second, one second spans 80 px after the name column.
     */
    private static final int FRAME_WIDTH = 8;
    private static final int ROW_HEIGHT = 20;
    private static final int NAME_WIDTH = 140;
    /**
     * Timer period; each tick passes 40 / 1000 = 0.04 s to editor.update.
     */
    private static final int TICK_MS = 40;

    private final KeyframeEditor editor;
    private final Timeline timeline = new Timeline();
    private final JLabel frameLabel = new JLabel();
    private final JToggleButton playButton = new JToggleButton(KeyframeI18N.get("Play"));
    private final JToggleButton recButton = new JToggleButton(KeyframeI18N.get("Record"));
    private final Timer timer;
    /**
     * Set on mouse press, drawn orange, and cleared after deletion.
     */
    private Keyframe selectedKeyframe;

    public KeyframeEditorPane(KeyframeEditor editor) {
        super(new BorderLayout());
        this.editor = editor;
        // The editor gets this pane as its UI, and any keyframe or event change in the model
        // triggers a full refresh.
        editor.ui = this;
        editor.model.addListener(model -> updateAll());

        // The timer stops itself once playback is no longer playing, so it does not keep ticking
        // after a non-looping end.
        timer = new Timer(TICK_MS, e -> {
            editor.update(TICK_MS / 1000f);
            if (!editor.playback.playing) {
                ((Timer) e.getSource()).stop();
            }
        });

        JButton toStart = new JButton(KeyframeI18N.get("To_Start"));
        toStart.addActionListener(e -> editor.setFrame(0));
        // Editor play state and timer are started and stopped together, so ticks only run while
        // playing.
        playButton.addActionListener(e -> {
            if (playButton.isSelected()) {
                editor.play();
                timer.start();
            } else {
                editor.pause();
                timer.stop();
            }
        });
        recButton.addActionListener(e -> editor.setRecMode(recButton.isSelected()));
        JButton addKeyframe = new JButton(KeyframeI18N.get("Add_Keyframe"));
        addKeyframe.addActionListener(e -> editor.addKeyframeToSelection());
        JButton deleteKeyframe = new JButton(KeyframeI18N.get("Delete_Keyframe"));
        // Selection is cleared after deleting, so the removed keyframe is not highlighted or
        // deleted twice.
        deleteKeyframe.addActionListener(e -> {
            if (selectedKeyframe != null) {
                editor.deleteKeyframe(selectedKeyframe);
                selectedKeyframe = null;
            }
        });

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(toStart);
        toolBar.add(playButton);
        toolBar.add(recButton);
        toolBar.addSeparator();
        toolBar.add(addKeyframe);
        toolBar.add(deleteKeyframe);
        toolBar.addSeparator();
        toolBar.add(frameLabel);

        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(timeline), BorderLayout.CENTER);
        // Runs last, after every component exists, so the label and toggles start in step with the
        // editor.
        updateAll();
    }

    public KeyframeEditor getEditor() {
        return editor;
    }

    @Override
    public void updateAll() {
        // Example: frame 12 at time 1.2 shows the localized "Frame" text followed by "12 (1.2 s)".
        frameLabel.setText(KeyframeI18N.get("Frame") + " " + editor.getFrame()
                + String.format(" (%.1f s)", editor.getTime()));
        // setSelected fires no ActionEvent, so syncing the toggles does not call play, pause or
        // setRecMode again.
        playButton.setSelected(editor.playback.playing);
        recButton.setSelected(editor.inRecMode());
        // Revalidation is needed because the preferred size depends on the last frame, the
        // playhead and the row count.
        timeline.revalidate();
        timeline.repaint();
    }

    /** The rows: names to the left, frames running to the right. */
    private class Timeline extends JComponent {

        Timeline() {
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // The selection is picked before the playhead moves; pressing where there is
                    // no keyframe clears it.
                    selectedKeyframe = keyframeAt(e.getX(), e.getY());
                    moveTo(e);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    moveTo(e);
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        private void moveTo(MouseEvent e) {
            // Presses in the name column leave the playhead where it is.
            if (e.getX() >= NAME_WIDTH) {
                editor.setFrame(frameAt(e.getX()));
            }
        }

        /**
         * Rounds to the nearest frame: x = 165 gives 25 / 8 = 3.125, so frame 3; x = 168 gives
         * 3.5, so frame 4.
         */
        private int frameAt(int x) {
            return Math.round((x - NAME_WIDTH) / (float) FRAME_WIDTH);
        }

        private int xOf(int frame) {
            return NAME_WIDTH + frame * FRAME_WIDTH;
        }

        private Keyframe keyframeAt(int x, int y) {
            List<AnimateableWrapper> wrappers = editor.model.getObjects();
            // Row 0 is the seconds scale, so y = 45 gives 2 - 1 = 1, the second wrapper; the
            // events row and anything below give null.
            int row = y / ROW_HEIGHT - 1;
            if (row < 0 || row >= wrappers.size()) {
                return null;
            }
            for (Keyframe keyframe : wrappers.get(row)) {
                // The hit tolerance is 5 px, the diamond's radius; where two keyframes' hit areas
                // overlap, the first in iteration order wins.
                if (Math.abs(xOf(keyframe.getFrame()) - x) <= FRAME_WIDTH / 2 + 1) {
                    return keyframe;
                }
            }
            return null;
        }

        @Override
        public Dimension getPreferredSize() {
            KeyframeModel model = editor.model;
            // Adds 5 seconds of frames past the later of the last frame and the playhead. Example:
            // last frame 30 gives 80 frames, so 140 + 640 = 780 px wide; the height adds 2 rows
            // for the scale and the events.
            int frames = Math.max(model.getLastFrame(), editor.getFrame()) + 5 * model.getFramesPerSecond();
            return new Dimension(xOf(frames), (model.getObjects().size() + 2) * ROW_HEIGHT);
        }

        @Override
        protected void paintComponent(Graphics g) {
            KeyframeModel model = editor.model;
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            // seconds scale
            g.setColor(Color.GRAY);
            // One tick per second; integer division labels them 0s, 1s, and so on.
            for (int frame = 0; xOf(frame) < getWidth(); frame += model.getFramesPerSecond()) {
                g.drawLine(xOf(frame), ROW_HEIGHT - 5, xOf(frame), getHeight());
                g.drawString(frame / model.getFramesPerSecond() + "s", xOf(frame) + 2, ROW_HEIGHT - 6);
            }
            List<AnimateableWrapper> wrappers = model.getObjects();
            for (int row = 0; row < wrappers.size(); row++) {
                // Wrapper i is drawn at (i + 1) * ROW_HEIGHT, matching the row arithmetic in
                // keyframeAt.
                int y = (row + 1) * ROW_HEIGHT;
                g.setColor(Color.BLACK);
                g.drawString(wrappers.get(row).toString(), 4, y + ROW_HEIGHT - 6);
                for (Keyframe keyframe : wrappers.get(row)) {
                    g.setColor(keyframe == selectedKeyframe ? Color.ORANGE : Color.DARK_GRAY);
                    g.fillPolygon(diamond(xOf(keyframe.getFrame()), y + ROW_HEIGHT / 2));
                }
            }
            int eventY = (wrappers.size() + 1) * ROW_HEIGHT;
            g.setColor(Color.BLACK);
            g.drawString(KeyframeI18N.get("Events"), 4, eventY + ROW_HEIGHT - 6);
            g.setColor(Color.BLUE);
            for (EventWrapper event : model.getEvents()) {
                g.fillRect(xOf(event.getFrame()) - 2, eventY + 4, 5, ROW_HEIGHT - 8);
            }
            g.setColor(editor.inRecMode() ? Color.RED : Color.MAGENTA);
            // Uses the time rather than the frame, so the playhead moves smoothly between frames;
            // time 1.25 gives 140 + 100 = 240.
            int x = NAME_WIDTH + Math.round(editor.getTime() * model.getFramesPerSecond() * FRAME_WIDTH);
            g.drawLine(x, 0, x, getHeight());
        }

        private Polygon diamond(int x, int y) {
            // With FRAME_WIDTH 8 the radius is 5, so each diamond is 10 px across.
            int r = FRAME_WIDTH / 2 + 1;
            return new Polygon(new int[] { x, x + r, x, x - r }, new int[] { y - r, y, y + r, y }, 4);
        }
    }
}
