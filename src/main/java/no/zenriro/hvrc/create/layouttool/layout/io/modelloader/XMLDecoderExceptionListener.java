/*
 * Reports each exception an XMLDecoder passes in by printing a notice and stack trace, only when
 * the DEBUG flag is set.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.modelloader;

import java.beans.ExceptionListener;

import no.zenriro.hvrc.create.core.about.CREATEVersion;

@Deprecated
class XMLDecoderExceptionListener implements ExceptionListener {
    @Override
    public void exceptionThrown(Exception e) {
        if (CREATEVersion.DEBUG) {
            System.err.println(" exception thrown from xmlDecoder");
            e.printStackTrace();
        }
    }

}
