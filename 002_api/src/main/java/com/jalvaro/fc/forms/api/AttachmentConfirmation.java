/*
 * Plain data holder that pairs an attachment key with a hash string, read and written through
 * bean-style getters and setters.
 */
package com.jalvaro.fc.forms.api;

public class AttachmentConfirmation {

  private String attachmentKey;
  private String attachmentHash;

  public String getAttachmentKey() {
    return attachmentKey;
  }

  public void setAttachmentKey(String attachmentKey) {
    this.attachmentKey = attachmentKey;
  }

  public String getAttachmentHash() {
    return attachmentHash;
  }

  public void setAttachmentHash(String attachmentHash) {
    this.attachmentHash = attachmentHash;
  }

}
