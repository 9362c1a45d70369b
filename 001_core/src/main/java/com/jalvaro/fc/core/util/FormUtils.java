package com.jalvaro.fc.core.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormUtils {

  /**
   * For an XDP or xfa:datasets document, a new document whose root is the form's data root; any
   * other document is returned as it is.
   */
  public static Document getSubmissionDataDocument(Document document) {
    Element dataRoot = getRootDataElement(document);
    if (dataRoot == null) {
      return document;
    }
    // A fresh document, so the result no longer carries the wrapper around the data.
    Document dataDocument = document.getImplementation().createDocument(null, null, null);
    // importNode with deep true copies the whole subtree; the input document is left untouched.
    dataDocument.appendChild(dataDocument.importNode(dataRoot, true));
    return dataDocument;
  }

  /** The first element under xfa:data, or null when there is none. */
  public static Element getRootDataElement(Document document) {
    // Matches the qualified name, so the prefix has to be exactly "xfa".
    NodeList dataElements = document.getElementsByTagName("xfa:data");
    if (dataElements.getLength() > 0) {
      // Only the first xfa:data is used; text and comments before the data root are skipped.
      for (Node node = dataElements.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          return (Element) node;
        }
      }
    }
    return null;
  }
}
