/*
 * Edits splash images live, with a property panel on the right for texts and fonts and a preview
 * on the left. Each edit runs apply, which reads all four properties, renders a splash through
 * SplashImageCreator with no logo, and hands the result to ImagePanel for painting.
 */
package no.zenriro.hvrc.utils.splashimage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.ui.PropertyOwnerPanel;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class SplashImageEditor extends JPanel {

    private final SplashProperties properties = PropertyOwnerFactory.create(SplashProperties.class);
    public final PropertyOwnerPanel propertyOwnerPanel;
    /**
     * A blank placeholder that the constructor's first apply replaces.
     */
    public final ImagePanel imagePanel = new ImagePanel(new BufferedImage(400, 300, BufferedImage.TYPE_3BYTE_BGR));

    public SplashImageEditor() {
        // The panel calls apply on edits, so the preview tracks each property change.
        propertyOwnerPanel = new PropertyOwnerPanel(() -> apply(), properties);
        propertyOwnerPanel.setPreferredSize(new Dimension(250, 1));
        // Runs once before the layout is built, so a rendered splash shows before any edit.
        apply();
        setLayout(new BorderLayout());
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            imagePanel,
            new JScrollPane(propertyOwnerPanel)), BorderLayout.CENTER);
    }

    public static void main(String[] args) {
        UIUtils.showComponentInJFrame(new SplashImageEditor());
    }

    private void apply() {
        Font titleFont = properties.titleFont.get();
        Font contentFont = properties.contentFont.get();
        // The title text and font fill the taller white area, and the content text and font fill
        // the narrow gray band below it.
        imagePanel.setImage(SplashImageCreator.createDefaultSplash(
            properties.titleText.get(), titleFont,
            properties.contentText.get(), contentFont,
            null));
    }

    public static class SplashProperties extends DefaultPropertyOwner {

        /**
         * These defaults are what the first render shows.
         */
        public final Property<String> titleText = addObjectProperty("TitleText", "Simulation Editor");
        public final Property<String> contentText = addObjectProperty("ContentText", "Simulation Editor for Interactive 3D Training Environments");
        public final Property<Font> titleFont = addObjectProperty("TitleFont", new Font("Lucida Sans", Font.BOLD, 12));
        public final Property<Font> contentFont = addObjectProperty("ContentFont", new Font("Verdana", Font.BOLD, 12));
    }

    static class ImagePanel extends JPanel {
        public BufferedImage image;
        
        public ImagePanel(BufferedImage image) {
            this.image = image;
        }
        
        @Override
        public Dimension getPreferredSize() {
            // The preferred size is the current image's size, so the split pane sizes the preview
            // to fit the image.
            return getImageSize();
        }
        
        public Dimension getImageSize() {
            return new Dimension(image.getWidth(), image.getHeight());
        }

        @Override
        public void paintComponent(Graphics g) {
            System.out.println("paint image");
            // Drawn unscaled at the top left corner.
            g.drawImage(image, 0, 0, null);
        }
        
        public void setImage(BufferedImage image) {
            this.image = image;
            // Repaints so that the new image appears without waiting for another paint request.
            repaint();
        }
    }
}
