/*
 * Callback that reports a loader failure as an integer type code, of which TIME_OUT is the only
 * one defined.
 */
package no.zenriro.hvrc.create.layouttool.layout.io;

public interface LoadErrorListener {
   public static final int TIME_OUT = 1;
   
   public void loaderError (int type);
}
