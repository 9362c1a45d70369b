package com.jalvaro.fc.core.entity;

/** One attachment of a submission, answering a required attachment with an upload. */
public class Attachment extends BaseEntity {

  public String getAttachmentKey() {
    return (String) readProperty("attachmentKey");
  }

  /**
   * May be null: an attachment can be stored with only its key.
   */
  public RequiredAttachment getRequiredAttachment() {
    return (RequiredAttachment) readProperty("requiredAttachment");
  }

  public FileUpload getFileUpload() {
    return (FileUpload) readProperty("fileUpload");
  }
}
