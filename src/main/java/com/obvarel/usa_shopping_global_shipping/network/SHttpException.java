/*
 * Exception for an HTTP error whose body is an XML error document; parseXml reads the first code
 * and message elements into a new instance, while setHttpCode records the HTTP status separately.
 */
package com.obvarel.usa_shopping_global_shipping.network;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SHttpException extends Exception {
    public static final String TAG = SHttpException.class.getSimpleName();

    private int httpCode;
    private Integer snappiiCode;
    private String snappiiMessage;

    public SHttpException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Returns null instead of throwing when parsing fails, as with malformed XML, a missing
     * element or a non-integer code; for example, a body with code 42 and message "Bad" gives
     * detail message and snappiiMessage "Bad" and code 42.
     */
    public static SHttpException parseXml(InputStream inStr) {
        SHttpException snappiiException = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            // reject DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inStr);
            NodeList codeNode = doc.getElementsByTagName("code");
            NodeList messageNode = doc.getElementsByTagName("message");
            // item(0) is null when the element is absent, and Integer.valueOf rejects non-numeric
            // text; both end in the catch below.
            Integer snappiiCode = Integer.valueOf(codeNode.item(0).getTextContent());
            String snappiiMessage = messageNode.item(0).getTextContent();
            snappiiException = new SHttpException(snappiiMessage);
            snappiiException.setSnappiiCode(snappiiCode);
            snappiiException.setSnappiiMessage(snappiiMessage);
        } catch (Exception e) {
            Log.e(TAG, "on Parse SHttpException", e);
        }
        return snappiiException;
    }

    public Integer getSnappiiCode() {
        return snappiiCode;
    }

    public void setSnappiiCode(int snappiiCode) {
        this.snappiiCode = snappiiCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public String getSnappiiMessage() {
        return snappiiMessage;
    }

    public void setSnappiiMessage(String snappiiMessage) {
        this.snappiiMessage = snappiiMessage;
    }
}
