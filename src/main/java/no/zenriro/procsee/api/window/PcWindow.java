/*
 * Backs PgWindow with AWT Scrollbar controls. The constructor passes a vertical and a horizontal
 * bar to the base class and registers the window as listener on both. The overrides turn the base
 * class's scroll position and range calls into calls on those bars.
 */
package no.zenriro.procsee.api.window;

import java.awt.Scrollbar;

public final class PcWindow extends PgWindow<Scrollbar> {

  // **********
  // Constructors
  // -------------------------
  /**
   * Creates a new PcWindow.
   */
  public PcWindow() {
    super( new Scrollbar(Scrollbar.VERTICAL), new Scrollbar(Scrollbar.HORIZONTAL) );

    // Registering the window means user scrolling on either bar reaches the window's adjustment
    // handler.
    mVerticalScrollBar.addAdjustmentListener( this );
    mHorizontalScrollBar.addAdjustmentListener( this );
  }

  // **********
  // PgWindow implementation
  // -------------------------

  @Override
  protected void setVerticalScrollBarValues(final int value, final int visibleAmount, final int maximum) {
    // The minimum is always 0. AWT clamps the value to maximum minus visibleAmount, so value 90,
    // visibleAmount 20 and maximum 100 gives 80.
    mVerticalScrollBar.setValues(value, visibleAmount, 0, maximum);
  }

  @Override
  protected void setHorizontalScrollBarValues(final int value, final int visibleAmount, final int maximum) {
    mHorizontalScrollBar.setValues( value, visibleAmount, 0, maximum );
  }

  @Override
  protected void setVerticalScrollBarValue(final int value) {
    mVerticalScrollBar.setValue( value );
  }

  @Override
  protected void setHorizontalScrollBarValue(final int value) {
    mHorizontalScrollBar.setValue( value );
  }

  @Override
  protected int getVerticalScrollBarValue() {
    return mVerticalScrollBar.getValue();
  }

  @Override
  protected int getHorizontalScrollBarValue() {
    return mHorizontalScrollBar.getValue();
  }
}
