/*
 * Static helpers that turn a Document into a byte array and wrap strings or bytes as Documents.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;

import java.io.UnsupportedEncodingException;

public class DocumentUtils {

  /**
   * Reads the whole document into an array sized from its length, in reads of at most 2048 bytes,
   * then releases it; e.g. 5000 bytes take reads of 2048, 2048 and 904.
   */
  public static byte[] toByteArray(Document document) {
    int buffSize = 2048;

    int docLength = (int) document.length();
    byte[] byteDoc = new byte[docLength];
    int pos = 0;
    while (docLength > 0) {
      int toRead = (buffSize < docLength) ? buffSize : docLength;
      int bytesRead = document.read(pos, byteDoc, pos, toRead);
      // On a failed read the document is released before throwing, just as on success.
      if (bytesRead == -1) {
        document.doneReading();
        document.dispose();
        throw new RuntimeException("Data retrieval failed!");
      }
      pos += bytesRead;
      docLength -= bytesRead;
    }

    document.doneReading();
    document.dispose();
    return byteDoc;
  }

  public static Document createDocument(String xmlData) {
    return createDocument(xmlData, "utf-8");
  }

  /**
   * UnsupportedEncodingException is wrapped in a RuntimeException; with the default utf-8 it
   * cannot occur, since Java requires UTF-8 support.
   */
  public static Document createDocument(String xmlData, String encoding) {
    try {
      return new Document(xmlData.getBytes(encoding));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static Document createDocument(byte[] data) {
    return new Document(data);
  }
}
