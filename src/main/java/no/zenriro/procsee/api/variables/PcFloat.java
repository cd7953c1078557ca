/*
 * 4-byte floating-point variable stored in PcData at this variable's offset, read and written
 * through the shared converter.
 */
package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;

@PaStruct(name = "~float32")
public class PcFloat extends PcVariable
{
    private static final int SIZE = 4;

    public PcFloat(String name, PcData data, int clsid)
    {
        super(name, data, clsid);
    }

    public PcFloat(String name) {
        super(name, SIZE);
    }

    /**
     * The initial write needs the current thread registered as writer; otherwise the error is
     * printed and the value is not stored.
     */
    public PcFloat(String name, float value)
    {
        super(name, SIZE);
        try
        {
            value(Float.valueOf(value));
        } catch (PcWriteVariableException ex) {
            IPcPrintMessage.errorMessage(IPcPrintMessage.createVariableContext(), ex.getMessage());
        }
    }

    @PaField
    public final float value() throws PcReadVariableException
    {
        return PcData.convert().toFloat(__data().getValueAt(__offset(), SIZE));
    }

    /**
     * The boxed Float parameter is what lets PcTestData find this setter with getMethod("value",
     * Float.class).
     */
    @PaField
    public final void value(Float value) throws PcWriteVariableException
    {
        __data().setValueAt(__offset(), PcData.convert().fromFloat(value));
    }
}
