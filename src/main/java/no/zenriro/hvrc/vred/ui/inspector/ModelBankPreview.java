/*
 * Lays out model icons in a grid that wraps to the width of the enclosing scroll pane's viewport.
 * getPreferredSize chooses the column count dim and the height, and doLayout places icons row by
 * row using that stored dim. Gaps of HGAP lie between icons and around the edges.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

public class ModelBankPreview extends JPanel implements Scrollable
{

	int HGAP = 10;
	private int iconWidth;
	int dim = 1;

	public ModelBankPreview(int iconWidth)
	{
		super();
		this.iconWidth = iconWidth;
	}

	
	@Override
	public Dimension getPreferredSize()
	{
		int viewportWidth = Integer.MAX_VALUE;
		if (getParent() instanceof JViewport &&
				getParent().getParent() instanceof JScrollPane)
		{
			viewportWidth = ((JViewport) getParent()).getVisibleRect().width;
		}

		this.dim = 1;
		// Example: icon width 64, HGAP 10, viewport 300: getWidth(3)=232<300, getWidth(4)=306, so
		// dim stays 3.
		while (getWidth(dim+1) < viewportWidth)
		{
			dim++;
		}


		int width = getWidth(dim);
		// Example: 7 icons with dim 3: 7/3=2, and the remainder adds a row, giving 3 rows and a
		// height of 3*64+10*4=232.
		int rows = Math.max(1, getComponentCount()/dim);
		if (getComponentCount() > dim && getComponentCount() % dim != 0)
			rows++;
		int height = rows * iconWidth + HGAP*(rows+1);
		Insets in = getInsets();
		return new Dimension(width+in.left+in.right, height+in.top+in.bottom);
	}

	/**
	 * Return width of ModelBank if dim icons are one row
	 * @param dim number of icons in the row
	 * @return the width including gaps
	 */
	private int getWidth(int dim) {
		return (iconWidth * dim) + HGAP*(dim + 1);
	}


	@Override
	public void doLayout()
	{

		int y = HGAP;
		int i = 0;
		while (i < getComponentCount())
		{
			int x = HGAP;
			// Counts down the columns left in this row; at zero the inner loop breaks and a new
			// row starts.
			int col = this.dim;
			while (i < getComponentCount())
			{
				Component c = getComponent(i);
				c.setBounds(x, y, c.getPreferredSize().width, c.getPreferredSize().height);
				x = x + iconWidth + HGAP;
				i++;
				col--;
				if (col <= 0)
				{
					break;
				}
			}
			// Rows advance by the icon width, so icons are taken to be square.
			y += iconWidth + HGAP;
		}
	}


	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}


	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction)
	{
		return iconWidth;
	}


	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}


	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		return false;
	}


	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction)
	{
		return iconWidth;
	}

}
