/*
 * Wraps a native byte buffer through IPcNative and gates access by thread: static state records
 * which threads may read and the single thread that may write, and each get or set checks the
 * calling thread first. A thread must call addReadThread or addWriteThread before touching any
 * instance. The native buffer is released once, by destroy or by finalization.
 */
package no.zenriro.procsee.api.variables;

import java.util.HashSet;

import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.misc.convert.IPcConvertFactory;
import no.zenriro.procsee.api.internal.misc.convert.IPiConvert;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

public class PcData
{
    /**
     * Native handle; set to zero by destroy, which makes later destroy calls do nothing.
     */
    private long                           mNativeId;
    private int                            mSize;
    /**
     * Passed to IPcNative.SbSend after every write; starts at 0 and is set through sti(int).
     */
    private int                            mSTI;
    /**
     * Threads allowed to read, and also the lock guarding mWriteThread.
     */
    private static final HashSet<Thread>   mReadThreadMap = new HashSet<Thread>();
    /**
     * The one thread allowed to write; static, so it applies to every buffer.
     */
    private static Thread                  mWriteThread   = null;
    private static IPiConvert              mConvert       = IPcConvertFactory.create();

    /**
     * Adopts an existing native handle without allocating a new buffer.
     */
    private PcData(long nativeId, int size)
    {
        mNativeId = nativeId;
        mSize     = size;
        mSTI      = 0;
    }

    public PcData(int size)
    {
        mSize      = size;
        mSTI       = 0;
        mNativeId  = IPcNative.PcDataCtor(mSize);
    }

    @Override
    public void finalize() {
        try
        {
            super.finalize();
        } catch (Throwable ex) {
            // Fall through
        }
        destroy();
    }

    public void destroy() {
        if (mNativeId != 0) {
            IPcNative.PcDataDtor(mNativeId);
            mNativeId = 0;
        }
    }

    public void initialize(byte[] initValues)
    {
        IPcNative.PcDataInitialize(mNativeId, initValues);
    }

    /**
     * Order is thread check, native store, then the send; a refused write throws before the buffer
     * changes.
     */
    public void setValueAt(int offset, byte[] value) throws PcWriteVariableException
    {
        checkWriteAccess();
        IPcNative.PcDataSetValueAt(mNativeId, offset, value);
        IPcNative.SbSend(mSTI);
    }

    public byte[] getValueAt(int offset, int size) throws PcReadVariableException
    {
        checkReadAccess();
        return IPcNative.PcDataGetValueAt(mNativeId, offset, size);
    }

    long nativeId()
    {
        return mNativeId;
    }

    void sti(int vsti)
    {
        mSTI = vsti;
    }

    public int size()
    {
        return mSize;
    }

    public int sti()
    {
        return mSTI;
    }

    public static void addReadThread()
    {
        synchronized (mReadThreadMap) {
            mReadThreadMap.add(Thread.currentThread());
        }
    }

    public static void removeReadThread()
    {
        synchronized (mReadThreadMap)
        {
            mReadThreadMap.remove(Thread.currentThread());
        }
    }

    /**
     * The writer is also added as a reader so it can read back what it writes; a later call from
     * another thread takes over the writer slot.
     */
    public static void addWriteThread()
    {
        synchronized (mReadThreadMap) {
            Thread thread = Thread.currentThread();
            mReadThreadMap.add(thread);
            mWriteThread = thread;
        }
    }

    public static void removeWriteThread()
    {
        synchronized (mReadThreadMap)
        {
            mReadThreadMap.remove(Thread.currentThread());
            mWriteThread = null;
        }
    }

    public void checkWriteAccess() throws PcWriteVariableException
    {
        synchronized (mReadThreadMap)
        {
            if (mWriteThread != Thread.currentThread())
            {
                throw new PcWriteVariableException();
            }
        }
    }

    public void checkReadAccess() throws PcReadVariableException {
        synchronized (mReadThreadMap) {
            if (!mReadThreadMap.contains(Thread.currentThread())) {
                throw new PcReadVariableException();
            }
        }
    }

    public static IPiConvert convert()
    {
        return mConvert;
    }
}
