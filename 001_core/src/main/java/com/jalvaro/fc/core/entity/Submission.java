/*
 * A form submission: its key, form, user, stored data and attachments, with setters for the
 * receipt status, render duration and render time. Writes stay in the object context until it is
 * committed, as SubmissionStatusService.updateStatus does.
 */
package com.jalvaro.fc.core.entity;

import java.util.Date;
import java.util.List;

public class Submission extends BaseEntity {

  public String getSubmitKey() {
    return (String) readProperty("submitKey");
  }

  /** True once the receipt service has stored the receipt. */
  public boolean isReceiptCompleted() {
    // Compares against the exact string "Completed", so any other status, a different letter case,
    // or null all give false.
    return "Completed".equals(readProperty("receiptStatus"));
  }

  public void setReceiptStatus(String receiptStatus) {
    writeProperty("receiptStatus", receiptStatus);
  }

  public void setReceiptRenderDuration(Integer receiptRenderDuration) {
    writeProperty("receiptRenderDuration", receiptRenderDuration);
  }

  public void setReceiptRenderTime(Date receiptRenderTime) {
    writeProperty("receiptRenderTime", receiptRenderTime);
  }

  public SubmissionData getSubmissionData() {
    return (SubmissionData) readProperty("submissionData");
  }

  public Form getForm() {
    return (Form) readProperty("form");
  }

  public UserAccount getUser() {
    return (UserAccount) readProperty("user");
  }

  @SuppressWarnings("unchecked")
  public List<Attachment> getAttachments() {
    return (List<Attachment>) readProperty("attachments");
  }
}
