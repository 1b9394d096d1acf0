/*
 * Reads values from the customer XML file by a dotted path. getCustomerInstance parses the file
 * again on every call, so the shared instance reflects the file's current content, and a failed
 * parse keeps the last good document. search walks down from the root element one token at a time,
 * and get returns the value of the found node's first child.
 */
package com.sec.knox.switcher;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CscParser {
    private final String TAG = "CscParser";
    private static CscParser sCustomerInstance;
    private Document mDocument;

    /**
     * Synchronized so creating and reloading the shared instance cannot overlap between threads.
     */
    public static synchronized CscParser getCustomerInstance() {
        if (sCustomerInstance == null) {
            sCustomerInstance = new CscParser();
            sCustomerInstance.load("/system/csc/customer.xml");
        } else {
            sCustomerInstance.load("/system/csc/customer.xml");
        }

        return sCustomerInstance;
    }

    public CscParser() {
        mDocument = null;
    }

    /**
     * Returns true only when the file exists and parses; on any failure mDocument is left as it
     * was, so a previously loaded tree survives.
     */
    public boolean load(String filename) {
        DocumentBuilder db;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not expand entity references from the parsed file.
            factory.setExpandEntityReferences(false);
            db = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            Log.e(TAG, "ParserConfigurationException occured: " + ex.getMessage());
            return false;
        }

        File file = new File(filename);
        if (file.exists()) {
            try {
                mDocument = db.parse(file);
                return true;
            } catch (SAXException ex) {
                Log.e(TAG, "SAXException occured: " + ex.getMessage());
            } catch (IOException ex) {
                Log.e(TAG, "IOException occured: " + ex.getMessage());
            }
        }

        Log.d(TAG, "File didn't exist");
        return false;
    }

    public boolean isLoaded() {
        return (mDocument != null);
    }

    public String get(String name) {
        Node node = search(name);
        // Returns the first child's node value, which is the text for an element holding text; an
        // empty element or a missing path gives null.
        return (node != null && node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : null);
    }

    /**
     * The path is matched below the root element, not including it. For "A.B.C" it finds child A
     * of the root, then B under A, then C under B, and stops with null once a step has no match.
     * The document must already be loaded.
     */
    public Node search(String name) {
        if (name != null) {
            Element root = mDocument.getDocumentElement();
            Node node = root;
            StringTokenizer st = new StringTokenizer(name, ".");
            while (st.hasMoreTokens()) {
                String key = st.nextToken();
                if (node == null)
                    return null;

                node = search(node, key);
            }
            return node;
        }

        return null;
    }

    private Node search(Node parent, String name) {
        if (parent == null) {
            return null;
        }

        NodeList list = parent.getChildNodes();

        if (list != null) {
            int length = list.getLength();
            for (int i = 0; i < length; i++) {
                Node n = list.item(i);
                // The first child with a matching name wins, so later siblings with the same name
                // are never reached.
                if (n.getNodeName().equals(name)) {
                    return n;
                }
            }
        }

        return null;
    }
}
