package no.zenriro.hvrc.create.layouttool.ui.parametric;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

import no.zenriro.hvrc.create.core.table.JColorTableX;
import no.zenriro.hvrc.utils.table.Color3fRenderer;
import no.zenriro.hvrc.utils.table.ColorRenderer;

public class JParametricTable extends JColorTableX {


    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

        final Component component = super.prepareRenderer(renderer, row, column);

        //colour renderers keep their own background in the value column
        if (component.getClass() == ColorRenderer.class || component.getClass() == Color3fRenderer.class) {
            // Colour cells keep the swatch background in the value column and only blank the text,
            // so no value string is drawn over the colour.
            if (column == 1) {
                if (component instanceof JLabel) {
                    ((JLabel) component).setText(" ");
                }
            } else {
                drawColourOnComponent(component, row, column);
            }

            return component;
        }

        // When printing, stripes and selection colours are dropped so every row prints on the
        // plain table background.
        if (isPrinting) {
            component.setBackground(this.getBackground());
        } else {
            drawColourOnComponent(component, row, column);
        }

        return component;
    }

    /**
     * @param component the visual component to give colour to depending on if it is selected or not
     * @param row the row of the cell
     * @param column the column of the cell
     */
    private void drawColourOnComponent(final Component component, final int row, final int column) {
        // Even rows are striped unless selected, and selection colours always take precedence over
        // the stripe.
        if (row % 2 == 0 && !isCellSelected(row,column)) {
            component.setBackground(stripeColour);
        } else if (isCellSelected(row,column)) {
            component.setBackground(getSelectionBackground());
            component.setForeground(getSelectionForeground());
        } else {
            component.setBackground(getBackground());
            component.setForeground(getForeground());
        }
    }
}
