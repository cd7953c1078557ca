package no.zenriro.hvrc.utils.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/** Restricts input to ints in a given range. */
public class IntTextField extends JTextField {
    
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;
    
    public IntTextField(int value, int minValue, int maxValue) {
        // While the super constructor runs, both range fields still hold 0, since field
        // initializers run after it.
        super("" + value);
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The range is not yet set while the super constructor inserts the text
        setValue(value);
    }
    
    @Override
    protected Document createDefaultModel() {
        return new IntTextDocument();
    }
    
    public void setValue(int value) {
        setText("" + value);
    }
    
    /**
     * Returns 0 when the field is empty or not a number.
     */
    public int getValue() {
        try {
            return Integer.parseInt(getText());
        } catch(NumberFormatException e) {
            return 0;
        }
    }
    
    // Restricts input in the text field to integers within the allowed range
    class IntTextDocument extends PlainDocument {

        @Override
        public void insertString(int offset, String value, AttributeSet attribs) throws BadLocationException {
            if(value == null) {
                return;
            }
            String oldValue = this.getText(0, this.getLength());
            String newValue = oldValue.substring(0, offset) + value + oldValue.substring(offset);
            try {
                int intValue = Integer.parseInt(newValue);
                if(canReachRange(intValue, newValue.startsWith("-"))) {
                    super.insertString(offset, value, attribs);
                }
            } catch(NumberFormatException e) {
                if(newValue.equals("-") && minValue < 0) {
                    super.insertString(offset, value, attribs);
                }
            }
        }

        // True if the typed number, possibly extended with more digits, can end up within the range
        private boolean canReachRange(int intValue, boolean negative) {
            for(long p = 1; p <= 1000000000L; p *= 10) {
                long low = negative ? intValue * p - (p - 1) : intValue * p;
                long high = negative ? intValue * p : intValue * p + (p - 1);
                if(low <= maxValue && high >= minValue) {
                    return true;
                }
            }
            return false;
        }
    }
}
