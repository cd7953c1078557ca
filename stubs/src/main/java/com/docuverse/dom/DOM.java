/*
 * Stand-in for the docuverse DOM writer (com.docuverse.dom), which no registry serves: it hands the
 * writing of a DOM document to the JDK's own XML transformer.
 */
package com.docuverse.dom;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes DOM documents as UTF-8 XML text, elements one after another with no whitespace added
 * between them, so a reader gets back exactly the nodes that were written.
 */
public class DOM {

    /** Writes the document to the stream and flushes it; the stream stays open. */
    public void writeDocument(Document document, OutputStream out) throws IOException {
        write(document, new StreamResult(out));
        out.flush();
    }

    /** Writes the document to the writer and flushes it; the writer stays open. */
    public void writeDocument(Document document, Writer out) throws IOException {
        write(document, new StreamResult(out));
        out.flush();
    }

    private void write(Document document, StreamResult result) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(new DOMSource(document), result);
        } catch (TransformerException e) {
            throw new IOException("Could not write the document: " + e.getMessage(), e);
        }
    }
}
