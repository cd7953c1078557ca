/*
 * Prints a panel exactly two scaled pages high into an image graphics, and checks that page 1
 * exists and page 2 does not.
 */
package no.zenriro.hvrc.utils.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class PrintUtilitiesTest {

    @Test
    void componentOfExactlyTwoScaledPagesPrintsTwoPages() {
        JPanel panel = new JPanel();
        panel.setSize(400, 1944); // two pages: a 648-point letter page at scale 1.5 is 972 high
        PrintUtilities printer = new PrintUtilities(panel);
        PageFormat page = new PageFormat();
        BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        // The result for page 0 is not checked; the call only mirrors a print job asking for page
        // 0 first.
        printer.print(image.createGraphics(), page, 0); // as a print job does, page 0 first
        assertEquals(Printable.PAGE_EXISTS, printer.print(image.createGraphics(), page, 1));
        // 1944 / 972 is exactly 2, so a rounding step must not add a third page.
        assertEquals(Printable.NO_SUCH_PAGE, printer.print(image.createGraphics(), page, 2));
    }
}
