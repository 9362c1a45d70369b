/*
 * Holds a receipt as a raw byte array, storing and returning the given array reference without
 * copying it.
 */
package com.jalvaro.fc.forms.api;

public class Receipt {

  private byte[] pdfDocumentBytes;

  public byte[] getPdfDocumentBytes() {
    return pdfDocumentBytes;
  }

  public void setPdfDocumentBytes(byte[] pdfDocumentBytes) {
    this.pdfDocumentBytes = pdfDocumentBytes;
  }

}
