/*
 * Pulls rows out of an XML string with XPath. One expression selects the record elements, and a
 * map from keys to relative paths selects each record's values. The text is parsed namespace-aware
 * from its UTF-8 bytes, and external entities resolve to empty input. An optional second
 * expression reads one integer into a caller's one-element array. Any exception is logged and the
 * rows collected so far are returned, so callers get a possibly partial or empty list instead of
 * an error.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLWrapper {

    private static final String TAG = XMLWrapper.class.getName();

	/**
	 * Same as the five-argument form with no count lookup, so no integer is read.
	 */
	public static ArrayList<Map> parseXml(String xml, String elementPath, Map<String, String> pathes) {
		return parseXml(xml, elementPath, pathes, null, null);
	}

    /**
     * Parses the xml and returns one map per element matched by elementsPath, holding the text
     * of each path in fieldIds (relative to that element) under its key, or "" if not found.
     * If fieldsValues and resultNumber are given, resultNumber[0] gets the integer found at
     * the fieldsValues path, or -1.
     */
    public static ArrayList<Map> parseXml(String xml, String elementsPath, Map<String, String> fieldIds,
                                          String fieldsValues, int[] resultNumber) {
		ArrayList<Map> result = new ArrayList<Map>();
		try {
			byte[] bytesArray = xml.getBytes("UTF-8");
			InputStream inputStream = new ByteArrayInputStream(bytesArray);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			// external entities are never loaded
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document document = db.parse(inputStream);
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xp = xpf.newXPath();
			XPathExpression elementXpathExpression;
			elementXpathExpression = xp.compile(elementsPath);

			if (fieldsValues != null && resultNumber != null) {
				// Set before evaluation, so the caller sees -1 when the node is missing or when
				// Integer.parseInt or the Element cast fails and the exception is caught below.
				resultNumber[0] = -1;

				XPathExpression expressionNumber = xp.compile(fieldsValues);

				Element element = (Element) expressionNumber.evaluate(document, XPathConstants.NODE);
				if (element != null) {
					String string = element.getTextContent();
					int integer = Integer.parseInt(string);
					resultNumber[0] = integer;
				}
			}

			NodeList elementNodes = (NodeList) elementXpathExpression.evaluate(document, XPathConstants.NODESET);
			for (int i = 0; i < elementNodes.getLength(); i++) {
				Iterator<Map.Entry<String, String>> iterator = fieldIds.entrySet().iterator();
				Map<String, String> map = new HashMap<String, String>();
				while (iterator.hasNext()) {
					Map.Entry<String, String> pair = iterator.next();
					String idFieldId = pair.getKey();
					String idFieldPath = pair.getValue();
					// XPath positions start at 1, hence i + 1. The parentheses apply the index to
					// the whole node set. For example, "//item" at i = 0 with path "name" gives
					// "(//item)[1]/name".
					XPathExpression expr = xp.compile("(" + elementsPath + ")[" + (i + 1) + "]/" + idFieldPath);

					// Only the first matching node is used. A result that is not an Element, such
					// as an attribute, makes the cast throw and ends parsing.
					Element idElement = (Element) expr.evaluate(document, XPathConstants.NODE);
					if (idElement != null) {
						String idString = idElement.getTextContent();
						map.put(idFieldId, idString);
					} else {
						// A missing field becomes an empty string, so every row map holds every
						// key of fieldIds.
						map.put(idFieldId, "");
					}
				}
				result.add(map);
			}
		} catch (Exception e) {
			Log.e(TAG, "XML parse error", e);
		}
		return result;
	}
}
