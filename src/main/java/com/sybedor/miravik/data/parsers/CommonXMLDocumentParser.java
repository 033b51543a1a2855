package com.sybedor.miravik.data.parsers;

import com.sybedor.miravik.utils.LvmLogger;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses XML text into a DOM document.
 */
public final class CommonXMLDocumentParser {

    private CommonXMLDocumentParser() {
    }

    /**
     * The factory is not namespace aware, so an xmlns declaration stays readable as an ordinary
     * attribute. Text that does not parse is logged and gives null.
     */
    public static Document convertStringToXMLDocument(String xmlString) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlString)));
        } catch (Exception e) {
            LvmLogger.logError("Could not parse XML document " + e.getMessage());
            return null;
        }
    }
}
