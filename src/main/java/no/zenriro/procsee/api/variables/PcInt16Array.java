/*
 * Array of 16-bit integers laid out back to back in one PcData, each index checked by __verify
 * before access.
 */
package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcIndexOutOfRangeException;
import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.variables.IPcSimpleArrayVariable;

@PaStruct(name = "~int16#")
public class PcInt16Array extends IPcSimpleArrayVariable
{
    private static final int SIZE = 2;

    public PcInt16Array(String name, int length, PcData data, int clsid)
    {
        super(name, length, data, clsid);
    }

    public PcInt16Array(String name, int length)
    {
        super(name, length, SIZE);
    }

    /**
     * Element class PcTestData reads to choose a Short generator and the setter value(int, Short).
     */
    @Override
    public Class __base() {
        return Short.class;
    }

    /**
     * Index ix sits SIZE * ix bytes past the start, so ix 3 reads bytes 6 and 7.
     */
    @PaField
    public final short value(int ix) throws PcReadVariableException, PcIndexOutOfRangeException {
        __verify(ix);
        return PcData.convert().toShort(__data().getValueAt(__offset() + SIZE * ix, SIZE));
    }

    /**
     * PcTestData calls this with rising indexes; the exception from __verify ends its fill loop.
     */
    @PaField
    public final void value(int ix, Short value) throws PcWriteVariableException, PcIndexOutOfRangeException {
        __verify(ix);
        __data().setValueAt(__offset() + SIZE * ix, PcData.convert().fromShort(value));
    }
}
