package com.jalvaro.fc.core.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads the SystemProfile that the server puts into a form's data. */
public class SystemProfileHelper {

  private final Document document;

  public SystemProfileHelper(Document document) {
    this.document = document;
  }

  /** The text of SystemProfile/RequestLogKey, or null when the data holds none. */
  public String getRequestLogKey() {
    // Every SystemProfile is searched in document order at any depth; the first RequestLogKey
    // child wins.
    NodeList profiles = document.getElementsByTagName("SystemProfile");
    for (int i = 0; i < profiles.getLength(); i++) {
      for (Node node = profiles.item(i).getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node.getNodeType() == Node.ELEMENT_NODE && "RequestLogKey".equals(node.getNodeName())) {
          // Trimmed, so whitespace around the key in the XML does not stop the lookup.
          return node.getTextContent().trim();
        }
      }
    }
    return null;
  }
}
