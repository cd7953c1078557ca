/*
 * Lays out a single column of three rows: an angle spinner, a fixed-size panel showing a diagram
 * image, and a transparency check box, with tooltip and label text read from the measure resource
 * bundle. The spinner and check box are exposed through getters, which ViewAngleDialog uses to
 * attach its change listeners to them. The spinner allows 0 to 360 in steps of 1, starting at 120.
 * The inner ImageDrawingPanel loads the image once when it is constructed and draws it centred
 * each time it paints.
 */
package no.zenriro.hvrc.create.util.measure.viewangle.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Panel with settings for the viewangle tool.
 *
 *
 */
public class ViewAnglePanel extends JPanel {
    private JSpinner angleSpinner;
    private JCheckBox checkbox;
    private JPanel diagramPanel;

    /**
     * Creates new form ViewAnglePanel
     */
    public ViewAnglePanel() {
        initComponents();
    }

    public JSpinner getJSpinner() {
        return angleSpinner;
    }

    public JCheckBox getCheckBox() {
        return checkbox;
    }

    private void initComponents() {
        angleSpinner = new JSpinner();
        diagramPanel = new JPanel();
        diagramPanel.add(new ImageDrawingPanel());
        checkbox = new JCheckBox();

        setLayout(new GridBagLayout());

        // *****************************
        // configure the spinner model
        // ****************************
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(120.0,
                0.0, 360.0,
                1.0);

        // configure the spinner its model
        angleSpinner.setModel(spinnerModel);

        // set tooltip text for spinner
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure");
        angleSpinner.setToolTipText(bundle.getString("Set_view_angle"));

        // configure spinner
        angleSpinner.setPreferredSize(new Dimension(60, 24));
        // A fresh constraints object is used for each component so no setting carries over. The
        // spinner keeps the default relative position, which as the first component puts it in the
        // top cell, with 4 pixels above and below.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(angleSpinner, gridBagConstraints);

        // configure diagramPanel
        diagramPanel.setMinimumSize(new Dimension(200, 180));
        // The diagram area is pinned to 200 by 180 pixels. Its default flow layout holds the
        // ImageDrawingPanel at that panel's preferred size.
        diagramPanel.setPreferredSize(new Dimension(200, 180));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        add(diagramPanel, gridBagConstraints);

        checkbox.setText(bundle.getString("Transparent"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(checkbox, gridBagConstraints);
    }


    class ImageDrawingPanel extends JPanel {
        BufferedImage image;
        int width, height;

        public ImageDrawingPanel() {
            loadImage();
            this.width = image.getWidth();
            this.height = image.getHeight();
        }

        @Override
        protected void paintComponent(final Graphics gra) {
            super.paintComponent(gra);
            final Graphics2D gra2 = (Graphics2D) gra;
            gra2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                  RenderingHints.VALUE_ANTIALIAS_ON);
            final int w = getWidth();
            final int h = getHeight();
            // These offsets centre the image: in a 200-pixel-wide panel with a 160-pixel image, x
            // is (200 - 160) / 2 = 20. A panel smaller than the image gives a negative offset that
            // crops both sides evenly.
            final int x = (w - this.width) / 2;
            final int y = (h - this.height) / 2;
            gra2.drawImage(this.image, x, y, this);
        }

        @Override
        public Dimension getPreferredSize() {
            // Reports the image's own size so the enclosing layout sizes this panel to fit the
            // image exactly.
            return new Dimension(this.width, this.height);
        }

        private void loadImage() {
            try {
                image = ImageIO.read(ClassLoader.getSystemResource("no/zenriro/hvrc/create/util/measure/viewangle/ui/images/propsdiagram.png"));
            } catch (MalformedURLException mue) {
                System.err.println("url: " + mue.getMessage());
            } catch (IOException ioe) {
                System.err.println("read: " + ioe.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
