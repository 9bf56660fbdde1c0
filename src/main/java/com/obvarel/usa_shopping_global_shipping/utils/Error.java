/*
 * Wraps an error code and message taken from the first code and message elements of an XML body,
 * with a fixed fallback pair when parsing fails. A separate static helper flattens an exception's
 * stack trace into one string. Only the message is readable through a getter.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Deprecated
public class Error {

    public static final String TAG = Error.class.getName();
    private String code = "";
    private String error = "";


    public Error(String code, String error) {
        this.code = code;
        this.error = error;
    }

    public static String getExceptionDetails(Exception ex) {

        StackTraceElement[] stack = ex.getStackTrace();
        String error = "";

        for (int i = 0; i < stack.length; i++) {
            error += stack[i].getClassName() + " " + stack[i].getMethodName() + " line " + stack[i].getLineNumber() + ";";
        }

        return error;
    }

    public static Error GetErrorFromXML(String xml) {
        Error e;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not expand entity references from the input
            factory.setExpandEntityReferences(false);
            DocumentBuilder db = factory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));

            Document doc = db.parse(is);
            // Searches the whole document and uses only the first match. If no such element
            // exists, item(0) is null, reading its text throws, and the catch below returns the
            // fallback Error.
            NodeList list = doc.getElementsByTagName("code");
            String code = "";
            String desc = "";
            Element element = null;

            if (list != null) {
                element = (Element) list.item(0);
                code = element.getTextContent();
            }

            list = doc.getElementsByTagName("message");

            if (list != null) {
                element = (Element) list.item(0);
                desc = element.getTextContent();
            }

            e = new Error(code, desc);

        } catch (Exception ex) {
            Log.e(TAG, "On parse error message", ex);
            e = new Error("666", "Unexpected error");
        }

        return e;
    }

    public String getError() {
        return error;
    }
}
