package no.zenriro.procsee.api.internal.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implementation of a free threaded message queue.
 * The messages will not be executed on the UI thread.
 */
public class IPcFreeThreadedMessageQueue implements IPiMessageQueue {
    private IPcFreeThread mThread; 
    private LinkedBlockingQueue<IPiMessageEntry> mQueue = new LinkedBlockingQueue<IPiMessageEntry>();
    /**
     * Creates the queue
     */
    public IPcFreeThreadedMessageQueue() {
        mThread = new IPcFreeThread();
        mThread.start();
    }
    
    /**
     * Adds a new message entry to the queue
     * @param me The message entry.
     */
    public void add(final IPiMessageEntry me) {
        mQueue.add(me);
    }
    
    /**
     * A single thread runs the entries one at a time, in the order they were added.
     */
    private class IPcFreeThread extends Thread {
        public void run() {
            boolean running = true;
            
            while (running) {
                try {
                    // take() blocks while the queue is empty.
                    IPiMessageEntry me = mQueue.take();
                    // An exception from one entry is caught, so the loop goes on with the next.
                    me.execute();
                } catch (Exception ex) {
                    //TODO We don't know how to handle this yet
                    ex.printStackTrace();
                }
            }
        }
    }
}
