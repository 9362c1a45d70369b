/*
 * Answers a submission with its key, a hash string and a list of AttachmentConfirmation entries,
 * all held as plain bean state.
 */
package com.jalvaro.fc.forms.api;

import java.util.List;

public class SubmissionConfirmation {

  private String submissionKey;
  private String submissionHash;
  /**
   * Stays null until it is set, and the list reference is stored and returned as is, not copied.
   */
  private List<AttachmentConfirmation> attachmentConfirmationList;

  public String getSubmissionKey() {
    return submissionKey;
  }

  public void setSubmissionKey(String submissionKey) {
    this.submissionKey = submissionKey;
  }

  public String getSubmissionHash() {
    return submissionHash;
  }

  public void setSubmissionHash(String submissionHash) {
    this.submissionHash = submissionHash;
  }

  public List<AttachmentConfirmation> getAttachmentConfirmationList() {
    return attachmentConfirmationList;
  }

  public void setAttachmentConfirmationList(List<AttachmentConfirmation> attachmentConfirmationList) {
    this.attachmentConfirmationList = attachmentConfirmationList;
  }

}
