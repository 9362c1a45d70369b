/*
 * An uploaded file's name, description and stored bytes. isDeleted is true only when the stored
 * flag is exactly Boolean.TRUE, so a null flag reads as not deleted.
 */
package com.jalvaro.fc.core.entity;

public class FileUpload extends BaseEntity {

  public String getFileName() {
    return (String) readProperty("fileName");
  }

  public String getDescription() {
    return (String) readProperty("description");
  }

  public boolean isDeleted() {
    return Boolean.TRUE.equals(readProperty("deleted"));
  }

  public FileUploadData getFileUploadData() {
    return (FileUploadData) readProperty("fileUploadData");
  }
}
