/*
 * Read-only view of a required attachment's settings. Both flags read false unless the stored
 * value is exactly Boolean.TRUE, so null counts as false. maxSize is an Integer that may be null,
 * and mimeOrFileTypes is returned as a single string without being split.
 */
package com.jalvaro.fc.core.entity;

/** An attachment that a form asks for, and how it is to be submitted. */
public class RequiredAttachment extends BaseEntity {

  public String getAttachmentName() {
    return (String) readProperty("attachmentName");
  }

  public String getDocumentCode() {
    return (String) readProperty("documentCode");
  }

  public String getDocumentTypeName() {
    return (String) readProperty("documentTypeName");
  }

  public Integer getMaxSize() {
    return (Integer) readProperty("maxSize");
  }

  public String getMimeOrFileTypes() {
    return (String) readProperty("mimeOrFileTypes");
  }

  public boolean isRequired() {
    return Boolean.TRUE.equals(readProperty("required"));
  }

  public boolean isSubmittedManually() {
    return Boolean.TRUE.equals(readProperty("submittedManually"));
  }

  public String getSubmitMethod() {
    return (String) readProperty("submitMethod");
  }
}
