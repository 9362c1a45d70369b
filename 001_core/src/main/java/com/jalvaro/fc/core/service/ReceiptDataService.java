package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.Submission;

public class ReceiptDataService extends BaseService {

  /** The receipt stored with the submission's data. */
  public byte[] getReceiptPdf(Submission submission) {
    // Null when no receipt is stored; fails when the submission has no data object.
    return submission.getSubmissionData().getReceiptData();
  }
}
