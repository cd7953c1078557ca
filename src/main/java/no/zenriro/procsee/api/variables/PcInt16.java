package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;

/**
 * 2-byte int16 value stored at __offset() in its PcData.
 */
@PaStruct(name = "~int16")
public class PcInt16 extends PcVariable
{
    private static final int SIZE = 2;

    public PcInt16(String name, PcData data, int clsid)
    {
        super(name, data, clsid);
    }

    public PcInt16(String name) {
        super(name, SIZE);
    }

    public PcInt16(String name, short value)
    {
        super(name, SIZE);
        // A failed write is printed rather than thrown, so construction always completes.
        try
        {
            value(Short.valueOf(value));
        } catch (PcWriteVariableException ex) {
            IPcPrintMessage.errorMessage(IPcPrintMessage.createVariableContext(), ex.getMessage());
        }
    }

    @PaField
    public final short value() throws PcReadVariableException
    {
        return PcData.convert().toShort(__data().getValueAt(__offset(), SIZE));
    }

    /**
     * The boxed Short parameter is required, because test data finds this setter with
     * getMethod("value", Short.class).
     */
    @PaField
    public final void value(Short value) throws PcWriteVariableException
    {
        __data().setValueAt(__offset(), PcData.convert().fromShort(value));
    }
}
