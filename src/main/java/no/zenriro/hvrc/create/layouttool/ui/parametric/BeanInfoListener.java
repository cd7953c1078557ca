package no.zenriro.hvrc.create.layouttool.ui.parametric;

/**
 * Notified with the cell position and new value of a changed bean property.
 */
public interface BeanInfoListener {
    void beanPropertyChanged(int row, int column, Object value);
}
