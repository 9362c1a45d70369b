package com.jalvaro.fc.core.entity;

import java.nio.charset.StandardCharsets;

/** The submitted form data and the receipt rendered for it. */
public class SubmissionData extends BaseEntity {

  public byte[] getSubmissionData() {
    return (byte[]) readProperty("submissionData");
  }

  /** The submitted data as UTF-8 text. */
  public String getSubmissionDataString() {
    // Assumes the bytes were stored as UTF-8; a null array throws NullPointerException.
    return new String(getSubmissionData(), StandardCharsets.UTF_8);
  }

  public byte[] getReceiptData() {
    return (byte[]) readProperty("receiptData");
  }

  public void setReceiptData(byte[] receiptData) {
    writeProperty("receiptData", receiptData);
  }
}
