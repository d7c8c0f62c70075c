package it.mp.calendar.sync.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses a reply into a DOM without namespace processing, so node names keep their "t:" and "m:"
 * prefixes.
 */
public class XMLDOMParser {

    public Document getDocument(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
