/*
 * Fixed-length variable base: keeps an element count beside the inherited storage and can lay one
 * typed element object per index over that storage.
 */
package no.zenriro.procsee.api.variables;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import no.zenriro.procsee.api.exceptions.PcIndexOutOfRangeException;
import no.zenriro.procsee.api.internal.messageoutput.IPcPrintMessage;

public class PcArrayVariable extends PcVariable
{
    protected int mLength;

    protected PcArrayVariable(String name, int length, PcData data, int clsid)
    {
        super(name, data, clsid);
        mLength = length;
    }

    /**
     * Storage is sized as length times elementSize, e.g. 3 elements of 8 bytes give 24.
     */
    protected PcArrayVariable(String name, int length, int elementSize)
    {
        super(name, length * elementSize);
        mLength = length;
    }

    protected void __verify(int ix) throws PcIndexOutOfRangeException
    {
        __verify(ix, mLength);
    }

    /**
     * All elements share one PcData at consecutive offsets, e.g. 0, 8 and 16 for three 8-byte
     * elements. With createData, a scratch instance named "" supplies the element size and fresh
     * storage replaces the current one; otherwise the size is the byte size divided by the count.
     * T needs public constructors (String) and (PcData, int); any failure, including a zero count
     * without createData, prints an error and returns null.
     */
    protected <T extends PcVariable> T[] __createArray(boolean createData, Class<T> theType)
    {
        try {
            T[] array = (T[]) Array.newInstance(theType, mLength);

            int elemSize;
            if (createData)
            {
                Constructor<T> ctor = theType.getConstructor(String.class);
                T inst = ctor.newInstance("");
                elemSize = inst.__size();
                __data(new PcData(elemSize * mLength));
            }
            else
            {
                elemSize = __size() / mLength;
            }
            Constructor<T> ctor = theType.getConstructor(PcData.class, int.class);
            int offset = 0;
            for (int i = 0; i < mLength; i += 1)
            {
                array[i] = ctor.newInstance(__data(), offset);
                offset += elemSize;
            }

            return array;
        } catch (Exception ex) {
            IPcPrintMessage.errorMessage(IPcPrintMessage.createVariableContext(), ex.getMessage());
        }
        return null;
    }
}
