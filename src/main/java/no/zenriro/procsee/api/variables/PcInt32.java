package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;

/**
 * 4-byte int32 value stored at __offset() in its PcData.
 */
@PaStruct(name = "~int32")
public class PcInt32 extends PcVariable
{
    private static final int SIZE = 4;

    public PcInt32(String name, PcData data, int clsid)
    {
        super(name, data, clsid);
    }

    public PcInt32(String name) {
        super(name, SIZE);
    }

    public PcInt32(String name, int value)
    {
        super(name, SIZE);
        // A failed write is printed rather than thrown, so construction always completes.
        try
        {
            value(Integer.valueOf(value));
        } catch (PcWriteVariableException ex) {
            IPcPrintMessage.errorMessage(IPcPrintMessage.createVariableContext(), ex.getMessage());
        }
    }

    @PaField
    public final int value() throws PcReadVariableException
    {
        return PcData.convert().toInteger(__data().getValueAt(__offset(), SIZE));
    }

    /**
     * The boxed Integer parameter is required, because test data finds this setter with
     * getMethod("value", Integer.class).
     */
    @PaField
    public final void value(Integer value) throws PcWriteVariableException
    {
        __data().setValueAt(__offset(), PcData.convert().fromInteger(value));
    }
}
