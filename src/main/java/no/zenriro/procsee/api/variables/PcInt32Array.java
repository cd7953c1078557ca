/*
 * Array of 32-bit integers laid out back to back in one PcData, each index checked by __verify
 * before access.
 */
package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcIndexOutOfRangeException;
import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.variables.IPcSimpleArrayVariable;

@PaStruct(name = "~int32#")
public class PcInt32Array extends IPcSimpleArrayVariable
{
    private static final int SIZE = 4;

    public PcInt32Array(String name, int length, PcData data, int clsid)
    {
        super(name, length, data, clsid);
    }

    public PcInt32Array(String name, int length)
    {
        super(name, length, SIZE);
    }

    /**
     * Element class PcTestData reads to choose an Integer generator and the setter value(int,
     * Integer).
     */
    @Override
    public Class __base() {
        return Integer.class;
    }

    /**
     * Index ix sits SIZE * ix bytes past the start, so ix 2 reads bytes 8 to 11.
     */
    @PaField
    public final int value(int ix) throws PcReadVariableException, PcIndexOutOfRangeException {
        __verify(ix);
        return PcData.convert().toInteger(__data().getValueAt(__offset() + SIZE * ix, SIZE));
    }

    /**
     * PcTestData calls this with rising indexes; the exception from __verify ends its fill loop.
     */
    @PaField
    public final void value(int ix, Integer value) throws PcWriteVariableException, PcIndexOutOfRangeException {
        __verify(ix);
        __data().setValueAt(__offset() + SIZE * ix, PcData.convert().fromInteger(value));
    }
}
