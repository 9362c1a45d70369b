/*
 * Helpers over the JDK's DOM and transform APIs: they parse a string into a namespace-aware
 * Document, serialise a node back to text, and add or update child elements. Parse failures come
 * out as IllegalArgumentException and serialisation failures as IllegalStateException, and each
 * keeps the original exception as its cause.
 */
package com.jalvaro.core.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtils {

  /** Parses the XML namespace aware; XML that cannot be parsed gives IllegalArgumentException. */
  public static Document parseDocumentFromString(String xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness fills in each node's namespace URI and local name, which a non-aware
      // parser leaves null.
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      // Every failure is wrapped with the parser's message, including the one a null string
      // causes, so callers catch a single unchecked type.
      throw new IllegalArgumentException("Could not parse XML: " + e.getMessage(), e);
    }
  }

  /** Serialises the node without an XML declaration. */
  public static String toString(Node node) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new IllegalStateException("Could not serialise XML: " + e.getMessage(), e);
    }
  }

  public static Element createChildElement(Element parent, String name) {
    // The owner document creates the child, with no namespace, and it goes after any existing
    // children of the parent.
    Element child = parent.getOwnerDocument().createElement(name);
    parent.appendChild(child);
    return child;
  }

  /** Sets the text of the parent's child element of that name, creating the child if needed. */
  public static void setChildElementValue(Element parent, String name, String value) {
    Element child = null;
    // Only direct children are searched, and the loop stops at the first element whose node name,
    // prefix included, matches. For <a><b><c/></b></a>, asking a for c finds nothing, so a new c
    // is appended to a.
    for (Node node = parent.getFirstChild(); node != null && child == null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
        child = (Element) node;
      }
    }
    if (child == null) {
      child = createChildElement(parent, name);
    }
    // setTextContent replaces all of the child's content, nested elements included, with one text
    // node.
    child.setTextContent(value);
  }
}
