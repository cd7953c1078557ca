/*
 * 8-byte floating-point variable stored in PcData at this variable's offset, read and written
 * through the shared converter.
 */
package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;

@PaStruct(name = "~float64")
public class PcDouble extends PcVariable
{
    private static final int SIZE = 8;

    public PcDouble(String name, PcData data, int clsid) {
        super(name, data, clsid);
    }

    public PcDouble(String name) {
        super(name, SIZE);
    }

    /**
     * The initial write needs the current thread registered as writer; otherwise the error is
     * printed and the value is not stored.
     */
    public PcDouble(String name, double value)
    {
        super(name, SIZE);
        try {
            value(Double.valueOf(value));
        } catch (PcWriteVariableException ex) {
            IPcPrintMessage.errorMessage(IPcPrintMessage.createVariableContext(), ex.getMessage());
        }
    }

    @PaField
    public final double value() throws PcReadVariableException {
        return PcData.convert().toDouble(__data().getValueAt(__offset(), SIZE));
    }

    /**
     * The boxed Double parameter is what lets PcTestData find this setter with getMethod("value",
     * Double.class).
     */
    @PaField
    public final void value(Double value) throws PcWriteVariableException {
        __data().setValueAt(__offset(), PcData.convert().fromDouble(value));
    }
}
