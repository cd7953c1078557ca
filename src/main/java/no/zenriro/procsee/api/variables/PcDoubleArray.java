/*
 * Array of 8-byte floating-point values laid out back to back in one PcData, each index checked by
 * __verify before access.
 */
package no.zenriro.procsee.api.variables;

import no.zenriro.procsee.api.exceptions.PcIndexOutOfRangeException;
import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.variables.IPcSimpleArrayVariable;

@PaStruct(name = "~float64#")
public class PcDoubleArray extends IPcSimpleArrayVariable
{
    private static final int SIZE = 8;

    public PcDoubleArray(String name, int length, PcData data, int clsid)
    {
        super(name, length, data, clsid);
    }

    public PcDoubleArray(String name, int length)
    {
        super(name, length, SIZE);
    }

    /**
     * Element class PcTestData reads to choose a Double generator and the setter value(int,
     * Double).
     */
    @Override
    public Class __base() {
        return Double.class;
    }

    /**
     * Index ix sits SIZE * ix bytes past the start, so ix 2 reads bytes 16 to 23.
     */
    @PaField
    public final double value(int ix) throws PcReadVariableException, PcIndexOutOfRangeException {
        __verify(ix);
        return PcData.convert().toDouble(__data().getValueAt(__offset() + SIZE * ix, SIZE));
    }

    /**
     * PcTestData calls this with rising indexes; the exception from __verify ends its fill loop.
     */
    @PaField
    public final void value(int ix, Double value) throws PcWriteVariableException, PcIndexOutOfRangeException
    {
        __verify(ix);
        __data().setValueAt(__offset() + SIZE * ix, PcData.convert().fromDouble(value));
    }
}
