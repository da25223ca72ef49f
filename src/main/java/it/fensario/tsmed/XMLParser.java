package it.fensario.tsmed;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the XML replies. Not namespace-aware: tags are matched by their qualified name,
 * prefix included ("ns2:nre").
 */
public class XMLParser {

    private static final String TAG = "XMLParser";

    public XMLParser() {
    }

    /** Returns the DOM of the given XML text, or null when it cannot be parsed. */
    public Document getDomElement(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            InputSource is = new InputSource(new StringReader(xml));
            return dbf.newDocumentBuilder().parse(is);
        } catch (Exception e) {
            Log.i(TAG, "getDomElement " + e.getMessage());
            return null;
        }
    }

    /** Text of the first descendant of item with that tag, "" if there is none. */
    public String getValue(Element item, String tag) {
        NodeList n = item.getElementsByTagName(tag);
        if (n.getLength() == 0)
            return "";
        return n.item(0).getTextContent();
    }
}
