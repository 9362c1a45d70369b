package com.jalvaro.fc.forms.api;

/**
 * One attachment of a submission: its key, file name and data. The getter and setter share the
 * array and do not copy it.
 */
public class Attachment {

  /**
   * All three fields start null and no setter checks its value, so empty or null keys and names
   * are kept as given.
   */
  private String attachmentKey;
  private String fileName;
  private byte[] fileDataBytes;

  public String getAttachmentKey() {
    return attachmentKey;
  }

  public void setAttachmentKey(String attachmentKey) {
    this.attachmentKey = attachmentKey;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public byte[] getFileDataBytes() {
    return fileDataBytes;
  }

  public void setFileDataBytes(byte[] fileDataBytes) {
    this.fileDataBytes = fileDataBytes;
  }

}
